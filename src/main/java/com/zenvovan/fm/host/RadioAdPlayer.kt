package com.zenvovan.fm.host

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Composable ad video. While [controller] is playing, frames are captured on the
 * JavaFX thread and shown; when playback stops the last frame is cleared.
 */
@Composable
fun RadioAdMediaPanel(
    controller: AdMediaController,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn until the JavaFX runtime reports it has started.
    val ready = remember { JavaFxAds.ensureStarted() }
    val frame = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on controller so a new controller gets its own pump.
    val pump = remember(controller) {
        FramePump<ImageBitmap>(
            post = { r -> JavaFxAds.runLater { r.run() } },
            capture = { controller.captureFrame() },
        )
    }
    // Keyed on controller too, so a new controller restarts the loop with its own pump.
    LaunchedEffect(ready, controller) {
        if (!ready) return@LaunchedEffect
        controller.ensureView()
        while (isActive) {
            if (controller.isPlaying) {
                // The identity check skips a state write, and so a recomposition, when the pump
                // returns the same bitmap.
                pump.tick()?.let { if (it !== frame.value) frame.value = it }
            } else if (frame.value != null) {
                // Runs once per stop, since this branch needs a non-null frame.
                frame.value = null
                pump.clear()
            }
            // 66 ms gives roughly 15 polls per second.
            delay(66)
        }
    }
    if (!ready) return
    frame.value?.let { bmp ->
        Image(
            bitmap = bmp,
            contentDescription = "Ad",
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
