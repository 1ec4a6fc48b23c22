/*
 * Starts the local radio player on the IO dispatcher, applying the stored volume before playing
 * the loopback stream with the current passcode.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playOnIo(
    player: LocalRadioPlayer,
    port: Int,
    volume: MutableState<Int>,
    passcode: MutableState<String>,
    bump: () -> Int,
) {
    withContext(Dispatchers.IO) {
        player.volumePercent = volume.value
        player.play("http://127.0.0.1:$port", passcode.value) { bump() }
    }
}
