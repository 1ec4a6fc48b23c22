/*
 * Turns an item-based key function into a lookup by list index.
 */
package com.zenvovan.fm.host

class ItemsKeyIndex(
    private val key: (CallInItem) -> Any,
    private val items: List<CallInItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
