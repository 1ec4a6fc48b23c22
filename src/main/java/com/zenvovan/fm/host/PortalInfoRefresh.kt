package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend call behind the refresh button: re-reads the link info from Firestore
 *  and hands the result to [onChange]. */
internal class PortalInfoRefresh(
    private val onChange: (StationConfig) -> Unit,
    private val log: (String) -> Unit,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // Firestore is read off the caller's dispatcher; a thrown error is only logged, not shown
        // to the user.
        runCatching { withContext(Dispatchers.IO) { loadPortalInfo() } }
            .onSuccess {
                onChange(it)
                log("Portal info refreshed")
            }
            .onFailure { log("Refresh failed: ${it.message}") }
        // Released after either outcome.
        busy.value = false
    }
}
