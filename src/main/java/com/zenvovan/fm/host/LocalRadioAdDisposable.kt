/*
 * Ends an ad effect by disposing its media controller, then reporting the ad as no longer audible.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.DisposableEffectResult

private class LocalRadioAdDisposable(
    private val controller: AdMediaController,
    private val onAdAudible: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
        onAdAudible(false)
    }
}
