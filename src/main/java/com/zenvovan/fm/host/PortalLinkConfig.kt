package com.zenvovan.fm.host

/**
 * Loads the station config fresh on every call and pairs it with [code].
 */
internal suspend fun portalLinkConfig(code: String) = PlugAndPlay.pair(StationConfig.load(), code)
