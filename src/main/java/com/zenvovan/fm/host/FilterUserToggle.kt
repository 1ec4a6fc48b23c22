/*
 * Toggles the message filter between one user's id and no filter, so pressing the same user twice
 * clears it.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

internal class FilterUserToggle(private val user: ChatUser, private val filterState: MutableState<String?>) : () -> Unit {
  override fun invoke() {
    filterState.value = if (filterState.value == user.id) null else user.id
  }
}
