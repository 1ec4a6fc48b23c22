package com.zenvovan.fm.host

/** Translates an English host phrase through [HostPhrases] using its default language. */
fun L(english: String): String = HostPhrases.tr(english)
