/*
 * Ignores its argument and always returns null, whatever item is passed in.
 */
package com.zenvovan.fm.host

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
