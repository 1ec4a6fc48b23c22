/*
 * A click handler that revokes one passcode by its id and runs that work through passcodesIo with
 * the shared holders.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class RevokePasscodeAction(
    private val svc: HostPasscodeService,
    private val p: HostPasscode,
    private val log: (String) -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val file: File,
    private val cfg: MutableState<StationConfig>,
) : () -> Unit {
    override fun invoke() {
        // The success message is logged only after revoke returns without throwing.
        passcodesIo(scope, busy, file, log, cfg) { svc.revoke(p.id); log("Passcode revoked") }
    }
}
