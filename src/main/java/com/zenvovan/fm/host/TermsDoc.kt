/*
 * Holds terms text and its update time as a serializable record.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
internal data class TermsDoc(val text: String = "", val updatedAt: Long = 0)
