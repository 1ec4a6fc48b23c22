package com.zenvovan.fm.host

/** Raised when the playlist rejects a track. */
class MusicUrlException(message: String) : IllegalArgumentException(message)
