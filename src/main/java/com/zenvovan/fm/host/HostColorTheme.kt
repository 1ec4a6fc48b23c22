package com.zenvovan.fm.host

/** Acento de color del Host. */
enum class HostColorTheme { GOLD, TEAL, VIOLET, EMBER }
