/*
 * Applies the stored volume, then plays the loopback stream with the given code on the caller's
 * thread.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

internal fun startPlay(
    player: LocalRadioPlayer,
    port: Int,
    code: String,
    volume: MutableState<Int>,
    bump: () -> Int,
) {
    player.volumePercent = volume.value
    player.play("http://127.0.0.1:$port", code) { bump() }
}
