/*
 * Imports a host license from disk, asking the user to pick a file only when the default import
 * returns null.
 */
package com.zenvovan.fm.host

internal suspend fun importHostLicenseFromDisk(log: (String) -> Unit): StationConfig? {
  var imported = HostLicense.importFromDisk(log = log)
  if (imported == null) {
    pickHostLicenseFile()?.let { file ->
      imported = HostLicense.importFromDisk(picked = file, log = log)
    }
  }
  return imported
}
