/*
 * Playback phases of the local radio player: CONNECTING while fetching, PLAYING once audio starts,
 * otherwise IDLE.
 */
package com.zenvovan.fm.host

enum class LocalRadioState { IDLE, CONNECTING, PLAYING }
