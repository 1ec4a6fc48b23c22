/*
 * Turns a per-message content-type function into a lookup by list index, reading the message at
 * that index in the captured list.
 */
package com.zenvovan.fm.host

internal class IndexedMessageContentType(
    private val contentType: (ChatMessage?) -> Any?,
    private val items: List<ChatMessage?>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
