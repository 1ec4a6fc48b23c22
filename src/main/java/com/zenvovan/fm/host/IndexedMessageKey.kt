/*
 * Turns a per-message key function into a lookup by list index; an index outside the list throws.
 */
package com.zenvovan.fm.host

internal class IndexedMessageKey(private val key: (ChatMessage?) -> Any, private val items: List<ChatMessage?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
