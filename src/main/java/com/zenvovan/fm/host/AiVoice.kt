/*
 * Holds one voice entry as plain strings: id, display name and gender.
 */
package com.zenvovan.fm.host

data class AiVoice(val id: String, val name: String, val gender: String)
