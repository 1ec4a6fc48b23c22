package com.zenvovan.fm.host

/** Display names of the supported host languages, keyed by language code. */
val LANG_NAMES: Map<String, String> = mapOf(
    "en" to "English",
    "ur" to "\u0627\u0631\u062f\u0648 Urdu",
    "hi" to "\u0939\u093f\u0928\u094d\u0926\u0940 Hindi",
)
