/*
 * Imports a license typed by the user. Parsing and saving run on the IO dispatcher. Success clears
 * the typed login, passes on the merged config and logs it. Failure shows and logs the exception
 * message.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitTypedHostLicense(
  login: String,
  number: String,
  onChange: (StationConfig) -> Unit,
  log: (String) -> Unit,
  typedLoginState: MutableState<String>,
  errorState: MutableState<String?>,
  busyState: MutableState<Boolean>,
) {
  // runCatching also turns the prefix-mismatch exception into the failure path.
  runCatching { withContext(Dispatchers.IO) { parseTypedHostLicense(login, number) } }
    .onSuccess { merged ->
      typedLoginState.value = ""
      onChange(merged)
      log("Imported license ${merged.licenseNumber} (prefix ${merged.licensePrefix}) from typed login")
    }
    .onFailure { e ->
      errorState.value = e.message ?: "import failed"
      log("License import failed: ${e.message}")
    }
  // Busy clears after either outcome.
  busyState.value = false
}
