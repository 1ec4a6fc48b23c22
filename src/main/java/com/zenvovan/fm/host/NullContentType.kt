/*
 * A content-type function that ignores its item and always returns null.
 */
package com.zenvovan.fm.host

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
