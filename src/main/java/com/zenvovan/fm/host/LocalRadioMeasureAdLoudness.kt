/*
 * Measures an ad spot's loudness by handing its URL to AdLoudness.
 */
package com.zenvovan.fm.host

internal fun measureAdLoudness(current: AdSpot) = AdLoudness.measureUrl(current.url)
