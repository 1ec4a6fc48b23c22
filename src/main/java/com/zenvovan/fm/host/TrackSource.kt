package com.zenvovan.fm.host

import java.io.Closeable

/** Streams one audio track's bytes. */
interface TrackSource : Closeable {
    /** Reads up to [len] bytes into [buf] at [off]. */
    fun read(buf: ByteArray, off: Int, len: Int): Int
}
