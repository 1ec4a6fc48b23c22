package com.zenvovan.fm.host

/**
 * One subscription: [pull] returns the encoded frame for a given integer
 * argument, [release] unregisters it.
 */
class MusicSubscription(val pull: (Int) -> ByteArray, val release: () -> Unit)
