package com.zenvovan.fm.host

/** Reads this host's portal link info from Firestore and merges it into the saved config. */
internal fun loadPortalInfo(): StationConfig {
    val config = StationConfig.load()
    val info = config.firestore().linkInfo()
    // Reloads the saved config on every call, so the link info merges over the current saved copy.
    return config.withPortal(info)
}
