package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs a passcode change off the UI thread: busy is on while it runs, a failure is logged, and
 * [cfg] is re-read from [file] afterwards either way.
 */
internal fun passcodesIo(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    file: File,
    log: (String) -> Unit,
    cfg: MutableState<StationConfig>,
    block: () -> Unit,
) {
    busy.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO, passcodesIoBlock(block)) }
            .onFailure { log("Passcodes: ${it.message}") }
        cfg.value = withContext(Dispatchers.IO) { runCatching { StationConfig.load(file) }.getOrDefault(cfg.value) }
        busy.value = false
    }
}
