/*
 * Immutable serializable record of one signal, with required id, source, symbol and action plus
 * optional price, target and ticket fields.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their defaults, so a missing receivedAt becomes the local
 * decode time.
 */
@Serializable
data class Signal(
    val id: String,
    val source: String,
    val symbol: String,
    val action: String,
    val price: Double? = null,
    val sl: Double? = null,
    val tp: List<Double> = emptyList(),
    val timeframe: String? = null,
    val comment: String? = null,
    val receivedAt: Long = System.currentTimeMillis(),
    val openPrice: Double? = null,
    val closedSide: String? = null,
    val ticket: String? = null,
)
