package com.zenvovan.fm.host

/**
 * A station's credentials and its listener cap.
 */
data class Registration(
    val stationId: String,
    val stationSecret: String,
    val maxListeners: Int,
)
