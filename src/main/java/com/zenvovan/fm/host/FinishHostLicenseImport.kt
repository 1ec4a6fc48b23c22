/*
 * Completes a host license import. The license is read on the IO dispatcher, and any result goes
 * to onChange. With no result, an error is set only if none exists and the config lacks a license
 * number.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishHostLicenseImport(
  onChange: (StationConfig) -> Unit,
  cfg: StationConfig,
  log: (String) -> Unit,
  errorState: MutableState<String?>,
  busyState: MutableState<Boolean>,
) {
  val imported = withContext(Dispatchers.IO) { importHostLicenseFromDisk(log) }
  if (imported != null) {
    onChange(imported)
  } else if (errorState.value == null && cfg.licenseNumber.isNullOrBlank()) {
    errorState.value = "No host.license file found"
  }
  // Busy is cleared on every path so the UI is released.
  busyState.value = false
}
