/*
 * A plain serializable record of one ad spot, with no behavior of its own.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with keys missing, and kind falls back
 * to "video".
 */
@Serializable
data class AdSpot(
    val id: String = "",
    val url: String = "",
    val kind: String = "video",
    val title: String = "",
    val liveAt: Long = 0,
    val targets: List<String> = emptyList(),
)
