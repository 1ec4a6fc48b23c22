package com.zenvovan.fm.host

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicReference
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.image.WritablePixelFormat
import javafx.scene.layout.StackPane
import javafx.scene.media.AudioTrack
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle

/** Plays an ad's hosted media in-app, with volume mapped to the shared ad loudness.
 *  Renders into an off-screen JavaFX Stage and mirrors frames out via [captureFrame] for the
 *  Compose overlay. [adGain] is set externally (the measured loudness gain). */
class AdMediaController {

    @Volatile private var player: MediaPlayer? = null
    @Volatile private var stage: Stage? = null
    @Volatile private var view: MediaView? = null
    @Volatile private var root: StackPane? = null

    @Volatile var volumePercent: Int = 80   // perceptual slider 0..100
    @Volatile var adGain: Double = AdLoudness.UNKNOWN_GAIN  // set per-ad from the measured loudness
    @Volatile var speechDuck: Boolean = false   // host is speaking → duck the ad bed
    @Volatile var hasAudio: Boolean = false     // true once the loaded media has an audio track
        private set

    /** Final player volume = perceptual slider × measured loudness gain × (ducked while speaking). */
    fun effectiveVolume(): Double = AdLoudness.volume(volumePercent, adGain, speechDuck)

    fun setVolume(pct: Int) { volumePercent = pct.coerceIn(0, 100); applyVolume() }

    /** Ducks the ad bed while the host talks and restores it afterwards. The ad keeps playing
     *  underneath, only its volume changes. */
    fun duckForSpeech(on: Boolean) {
        // An unchanged flag returns early and queues no volume update.
        if (speechDuck == on) return
        speechDuck = on
        applyVolume()
    }
    fun applyVolume() {
        val v = effectiveVolume()
        // The volume is computed on the calling thread and only written to the player on the
        // JavaFX thread.
        JavaFxAds.runLater { player?.volume = v }
    }

    var onEnded: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onPlaying: (() -> Unit)? = null   // fires once the media is ready and playback is started (on the JavaFX thread)
    /**
     * This is true as soon as a player is assigned, before it is ready or audible.
     */
    val isPlaying: Boolean get() = player != null

    /** Latest rendered frame (scene snapshot) as a Compose image, updated by [captureFrame]. */
    val frameBitmap = AtomicReference<ImageBitmap?>(null)
    private val frameBuf = AtomicReference<BufferedImage?>(null)

    /** Creates the hidden stage/view once (idempotent). */
    fun ensureView(width: Double = 640.0, height: Double = 360.0) {
        if (!JavaFxAds.ensureStarted()) return
        JavaFxAds.runLater {
            // The check runs on the JavaFX thread, so overlapping calls create only one stage.
            if (view != null) return@runLater
            val mv = MediaView().apply { isPreserveRatio = true; isSmooth = true }
            val pane = StackPane(mv).apply { StackPane.setAlignment(mv, Pos.CENTER) }
            mv.fitWidthProperty().bind(pane.widthProperty())
            mv.fitHeightProperty().bind(pane.heightProperty())
            val sc = Scene(pane, width, height, Color.web("#0B1B3A"))
            val st = Stage().apply {
                initStyle(StageStyle.UTILITY)
                opacity = 0.0; x = -4000.0; y = -4000.0   // hidden — never visible
                scene = sc; show()
            }
            view = mv; root = pane; stage = st
        }
    }

    /** Plays [url] on the JavaFX thread. Returns immediately; failures route to [onError]+[onEnded]. */
    fun play(url: String) {
        if (!JavaFxAds.ensureStarted()) { onError?.invoke("JavaFX media not available"); return }
        ensureView()
        val queued = JavaFxAds.runLater {
            // Any previous player is released first, while the stage and view are kept for reuse.
            stopInternal(keepStage = true)
            runCatching {
                val mp = MediaPlayer(Media(url))
                mp.volume = effectiveVolume()
                // Autoplay stays off so playback starts in onReady only after the volume and view
                // are set.
                mp.isAutoPlay = false
                hasAudio = false
                mp.setOnReady {
                    // If the track list can't be read, the media is assumed to have audio.
                    hasAudio = runCatching { mp.media.tracks.any { it is AudioTrack } }
                        .getOrNull() ?: true
                    mp.volume = effectiveVolume()   // re-read: a slider/duck change while loading applies now
                    view?.mediaPlayer = mp
                    mp.play()
                    onPlaying?.invoke()
                }
                mp.setOnEndOfMedia { onEnded?.invoke() }
                mp.setOnError { onError?.invoke(mp.error?.message ?: "media error"); onEnded?.invoke() }
                player = mp
                view?.mediaPlayer = mp
            }.onFailure { e -> onError?.invoke(e.message ?: "play failed"); onEnded?.invoke() }
        }
        // When runLater could not queue the task, both callbacks fire on the calling thread
        // instead.
        if (!queued) { onError?.invoke("video engine stopped"); onEnded?.invoke() }
    }

    fun stop() { JavaFxAds.runLater { stopInternal(keepStage = true) } }
    fun dispose() { JavaFxAds.runLater { stopInternal(keepStage = false) } }

    private fun stopInternal(keepStage: Boolean) {
        // A failing stop or dispose still lets the state below be cleared.
        player?.runCatching { stop(); dispose() }
        player = null
        hasAudio = false
        view?.mediaPlayer = null
        // Clearing the frame keeps a stopped ad's last image from being shown.
        frameBitmap.set(null)
        if (!keepStage) {
            stage?.runCatching { close() }
            stage = null; view = null; root = null
        }
    }

    /** Snapshots the current scene into [frameBitmap] (call on the JavaFX thread). Returns the
     *  new frame, the previous one if no view exists yet, or null on failure. */
    fun captureFrame(): ImageBitmap? {
        val pane = root ?: return frameBitmap.get()
        return try {
            // A null snapshot returns null and leaves frameBitmap unchanged.
            val snap = pane.snapshot(null, null) ?: return null
            // The minimum of 1 keeps the buffer and pixel array from getting a zero size.
            val w = snap.width.toInt().coerceAtLeast(1)
            val h = snap.height.toInt().coerceAtLeast(1)
            var buf = frameBuf.get()
            // The buffer is reused across frames and only reallocated when the snapshot size
            // changes.
            if (buf == null || buf.width != w || buf.height != h) {
                buf = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { frameBuf.set(it) }
            }
            // A fresh array is allocated on every call, e.g. 230,400 ints for 640×360.
            val pixels = IntArray(w * h)
            snap.pixelReader.getPixels(0, 0, w, h,
                WritablePixelFormat.getIntArgbInstance(), pixels, 0, w)
            // Any exception here leaves frameBitmap as it was.
            buf.setRGB(0, 0, w, h, pixels, 0, w)
            buf.toComposeImageBitmap().also { frameBitmap.set(it) }
        } catch (_: Throwable) { null }
    }
}
