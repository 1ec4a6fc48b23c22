package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend call behind pairing: link with the typed pairing code, clear it,
 *  report success or the error, and release the button. */
internal class PortalLinkPairing(
    private val pairCode: String,
    private val onChange: (StationConfig) -> Unit,
    private val log: (String) -> Unit,
    private val code: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // The network call runs on the IO dispatcher, and any exception it throws lands in
        // onFailure rather than escaping run.
        runCatching { withContext(Dispatchers.IO) { portalLinkConfig(pairCode) } }
            .onSuccess { config ->
                code.value = ""
                onChange(config)
                log("Linked to the portal with a pairing code (${config.firebaseResellerName ?: "reseller"})")
            }
            .onFailure { error ->
                this.error.value = error.message ?: "pairing failed"
                log("Pairing failed: ${error.message}")
            }
        // Runs after either outcome, so the button is released whether pairing succeeded or
        // failed.
        busy.value = false
    }
}
