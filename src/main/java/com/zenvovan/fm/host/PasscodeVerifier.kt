package com.zenvovan.fm.host

/** Validates hotspot-scanner passcodes. */
interface PasscodeVerifier {
    /** Whether [passcode] is accepted. */
    fun check(passcode: String?): Boolean
}
