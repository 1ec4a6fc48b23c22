package com.zenvovan.fm.host

import kotlin.text.Charsets

// Minimal HTTP seam for the AI client.
interface AiHttp {
    /** [errorClass] is a diagnostic label only. */
    class Resp(
        val code: Int,
        val body: ByteArray,
        val errorClass: String? = null,
    ) {
        /**
         * Bytes are decoded as UTF-8, and invalid sequences are replaced rather than thrown.
         */
        val text: String get() = body.toString(Charsets.UTF_8)
    }

    fun get(
        url: String,
        headers: Map<String, String>,
    ): Resp

    fun post(
        url: String,
        headers: Map<String, String>,
        json: String,
    ): Resp
}
