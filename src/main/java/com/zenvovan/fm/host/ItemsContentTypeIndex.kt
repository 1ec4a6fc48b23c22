/*
 * Turns an item-based content type function into a lookup by list index.
 */
package com.zenvovan.fm.host

class ItemsContentTypeIndex(
    private val contentType: (CallInItem) -> Any?,
    private val items: List<CallInItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
