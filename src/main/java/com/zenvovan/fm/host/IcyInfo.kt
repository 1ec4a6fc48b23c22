package com.zenvovan.fm.host

/**
 * Metadata for the public stream's response HEADERS: name, genre,
 * description. The now-playing title is sent in-band instead
 * (see [IcyMetaOutputStream]).
 */
object IcyInfo {
    const val GENRE = "News/Talk"

    fun headers(station: String): List<Pair<String, String>> {
        // CR/LF become spaces so the name cannot split the header line. Blank input becomes the
        // default name, and the result is capped at 120 chars.
        val name = station.replace(Regex("[\\r\\n]"), " ").trim().ifEmpty { Product.DEFAULT_STATION }.take(120)
        return listOf(
            "icy-name" to name,
            "icy-genre" to GENRE,
            "icy-description" to "$name - live market announcements",
            // Not listed in public directories.
            "icy-pub" to "0",
        )
    }
}
