package com.zenvovan.fm.host

/**
 * A trade signal.
 *
 * @property price   entry price, or `null` if none.
 * @property lang    language tag of the `text`.
 * @property sl      stop-loss, or `null` for none.
 * @property tp      take-profit targets. Empty = no target.
 */
data class RadioSignal(
    val id: String,
    val symbol: String,
    val action: String,
    val price: Double?,
    val lang: String,
    val text: String,
    val at: Long,
    val sl: Double? = null,
    val tp: List<Double> = emptyList(),
)
