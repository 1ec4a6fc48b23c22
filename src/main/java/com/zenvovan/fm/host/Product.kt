package com.zenvovan.fm.host

/** Identity strings shown to people. */
object Product {
    /** The app's name. */
    const val APP_NAME = "FM Radio Host"

    /** The publisher name. */
    const val PUBLISHER = "Radio Host"

    /** Station name used when no other name is set. */
    const val DEFAULT_STATION = "Online Radio"

    /**
     * The name a listener sees: the trimmed [portalBrand] when it is non-blank,
     * else the trimmed [localName], else [DEFAULT_STATION].
     */
    fun shownName(portalBrand: String?, localName: String): String {
        val remote = portalBrand?.trim()
        // A blank portal brand trims to empty and falls through to the local name.
        if (!remote.isNullOrEmpty()) return remote
        val local = localName.trim()
        // A blank local name also trims to empty, giving DEFAULT_STATION.
        return local.ifEmpty { DEFAULT_STATION }
    }
}
