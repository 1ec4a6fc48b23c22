package com.zenvovan.fm.host

/** Translates an English host phrase through [HostPhrases] using its default language. */
fun L(english: String): String = HostPhrases.tr(english)

/** English host phrases. No phrase table ships, so each phrase shows as written. */
object HostPhrases {
    fun tr(english: String): String = english
}
