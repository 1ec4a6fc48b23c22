/*
 * Serializable UI preferences whose defaults apply to any missing field.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

@Serializable
data class UiPrefs(
  val dark: Boolean = true,
  val theme: String = "GOLD",
  val startWithWindows: Boolean = true,
  val uiLanguage: String = "en",
)
