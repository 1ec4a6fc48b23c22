package com.zenvovan.fm.host

/**
 * The station-entry greeting: when a language channel starts, [say] speaks
 * [SpokenBrand.welcome] for the station's current name in that language.
 */
class StationWelcome(
    private val cfg: () -> StationConfig,
    private val say: (lang: String, text: String) -> Unit,
) {
    fun onChannelStart(lang: String) {
        say(lang, SpokenBrand.welcome(SpokenBrand.stationName(cfg()), lang))
    }
}
