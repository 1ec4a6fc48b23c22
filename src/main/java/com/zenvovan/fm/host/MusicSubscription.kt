package com.zenvovan.fm.host

/**
 * One subscription: [pull] returns a PCM chunk of the given number of
 * bytes, [release] unregisters it.
 */
class MusicSubscription(val pull: (Int) -> ByteArray, val release: () -> Unit)
