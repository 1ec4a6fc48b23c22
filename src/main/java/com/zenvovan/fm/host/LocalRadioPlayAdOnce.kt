/*
 * Plays an ad spot's audio a single time from its URL.
 */
package com.zenvovan.fm.host

internal fun playAdOnce(current: AdSpot) {
    RadioAdAudio.playOnce(current.url)
}
