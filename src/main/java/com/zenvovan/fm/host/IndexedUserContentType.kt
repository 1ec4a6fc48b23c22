/*
 * Maps a list index to the content type of the user at that index, using the captured list and
 * function.
 */
package com.zenvovan.fm.host

internal class IndexedUserContentType(private val contentType: (ChatUser) -> Any?, private val items: List<ChatUser>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
