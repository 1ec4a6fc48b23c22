package com.zenvovan.fm.host

/**
 * One announcement line. [at] is epoch millis; [voice] is empty unless set.
 */
data class Announcement(val signal: Signal, val lang: String, val text: String,
                        val at: Long = System.currentTimeMillis(),
                        val voice: String = "", val test: Boolean = false)
