package com.zenvovan.fm.host

import java.io.Closeable

/** Web-driven music engine: one player + the bus it feeds. */
class MusicController(val store: MusicStore, opener: TrackOpener = HttpTrackOpener()) : Closeable {
    val player = MusicPlayer(store, opener)
    val bus = MusicBus(player)
    /**
     * A render failing after the player closes becomes silence in the bus loop.
     */
    override fun close() { player.close(); bus.close() }
}
