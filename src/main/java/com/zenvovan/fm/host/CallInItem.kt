package com.zenvovan.fm.host

import java.io.File

/** One listener call-in in the queue; saved in `call-in/queue.json` with its audio [file] beside it. */
data class CallInItem(
    val id: String,
    val listenerId: String,
    val listenerName: String,
    val language: String,
    val at: Long,
    val durationMs: Long,
    val file: File,
    val status: CallInStatus,
    /** Announcer channel the listener asked for, if any. */
    val channel: String? = null,
    val note: String = "",
)
