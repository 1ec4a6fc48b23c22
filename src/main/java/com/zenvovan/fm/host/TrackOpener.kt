package com.zenvovan.fm.host

/** Turns a URL into a streaming [TrackSource]. */
fun interface TrackOpener { fun open(url: String): TrackSource
    /** Cancels opening; does nothing by default. */
    fun cancel() {}
}
