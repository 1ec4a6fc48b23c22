package com.zenvovan.fm.host

/** The Host's colour accent. */
enum class HostColorTheme { GOLD, TEAL, VIOLET, EMBER }
