/*
 * Runs the email-and-password portal link on the IO dispatcher and writes the outcome back into
 * Compose state. On success it clears the typed password, hands the new config to onChange and
 * logs it; on failure it stores the message in error. Either way busy is reset last.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend call behind Link Portal: link with the email + password, clear the
 *  password, report the result, and release the button. */
internal class PortalEmailLink(
    private val pw: String,
    private val email: MutableState<String>,
    private val onChange: (StationConfig) -> Unit,
    private val log: (String) -> Unit,
    private val password: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // runCatching sends any exception thrown by linkPortal to onFailure instead of out of run.
        runCatching { withContext(Dispatchers.IO) { linkPortal(pw, email) } }
            .onSuccess { config ->
                password.value = ""
                onChange(config)
                log("Linked to the portal as ${config.firebaseEmail} " +
                    "(${config.firebaseResellerName ?: "reseller"})")
            }
            .onFailure { error ->
                this.error.value = error.message ?: "link failed"
                log("Portal link failed: ${error.message}")
            }
        busy.value = false
    }
}
