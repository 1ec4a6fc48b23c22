package com.zenvovan.fm.host

/**
 * Loads the station config fresh on every call and pairs it with c0.
 */
internal suspend fun portalLinkConfig(c0: String) = PlugAndPlay.pair(StationConfig.load(), c0)
