package com.zenvovan.fm.host

/** One Host-authored passcode as *seen by the UI / export*, with how often it
 *  has been used and its use limit. */
data class IssuedPasscode(
    val id: String,
    val passcode: String,
    val used: Int,
    val max: Int,
)
