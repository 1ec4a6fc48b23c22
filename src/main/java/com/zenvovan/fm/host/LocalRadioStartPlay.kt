package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

/**
 * Runs on the caller's thread, unlike playOnIo; volume precedes play.
 */
private fun startPlay(
    player: LocalRadioPlayer,
    port: Int,
    code: String,
    volume: MutableState<Int>,
    bump: () -> Int,
) {
    player.setVolumePercent(volume.value)
    player.play("http://127.0.0.1:$port", code) { bump() }
}
