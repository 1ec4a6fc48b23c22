package com.zenvovan.fm.host

/** Validates the passcodes listeners join with. */
interface PasscodeVerifier {
    /** Whether [passcode] is accepted. */
    fun check(passcode: String?): Boolean
}
