/*
 * Outcome of adding a call-in: item with position, or rejection.
 */
package com.zenvovan.fm.host

sealed class CallInAdd {
    data class Ok(val item: CallInItem, val position: Int) : CallInAdd()
    data class Rejected(val code: Int, val error: String) : CallInAdd()
}
