/*
 * Builds a license from the typed login and number, checks that the prefixes match, then merges it
 * into the loaded config and saves it.
 */
package com.zenvovan.fm.host

internal suspend fun parseTypedHostLicense(login: String, number: String): StationConfig {
  val (prefix, secret) = HostLicense.parseLogin(login)
  val entered = HostLicense.build(number, secret)
  // A mismatch throws before anything is saved.
  if (entered.prefix != prefix) {
    throw IllegalArgumentException(
      "Prefix must be the last four digits of the license (${entered.prefix})",
    )
  }
  val merged = HostLicense.apply(StationConfig.load(), entered)
  StationConfig.save(merged)
  return merged
}
