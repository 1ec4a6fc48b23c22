/*
 * Holds a chat outcome: either an accepted message, or a rejection with a numeric code, error and
 * reason.
 */
package com.zenvovan.fm.host

sealed class ChatResult {
    data class Ok(val message: ChatMessage) : ChatResult()
    data class Rejected(val code: Int, val error: String, val reason: String) : ChatResult()
}
