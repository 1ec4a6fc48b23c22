package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Turns a passcode off (or back on) in the config file; listeners with it are refused while off. */
internal class TogglePasscodeAction(
    private val file: File,
    private val p: HostPasscode,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val log: (String) -> Unit,
    private val cfg: MutableState<StationConfig>,
) : () -> Unit {
    override fun invoke() {
        passcodesIo(scope, busy, file, log, cfg) {
            StationConfig.save(HostPasscodeStore.setEnabled(StationConfig.load(file), p.id, !p.enabled), file)
            log(if (p.enabled) "Passcode disabled" else "Passcode enabled")
        }
    }
}
