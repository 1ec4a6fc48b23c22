/*
 * Ends a player effect by stopping the local radio player on disposal.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.DisposableEffectResult

private class LocalRadioPlayerDisposable(private val player: LocalRadioPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
