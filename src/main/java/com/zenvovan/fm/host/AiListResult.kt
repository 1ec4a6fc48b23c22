package com.zenvovan.fm.host

/** A list of provider items with an optional default, and whether the list came from the provider. */
data class AiListResult<T>(
    val status: AiKeyStatus,
    val items: List<T>,
    val default: T?,
    val fromProvider: Boolean,
)
