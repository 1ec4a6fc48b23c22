package com.zenvovan.fm.host

/**
 * Accepts a passcode when any of the wrapped verifiers accepts it.
 */
class AnyOfPasscodes(private val list: List<PasscodeVerifier>) : PasscodeVerifier {
  /**
   * An empty list accepts nothing. Checking stops at the first verifier that accepts.
   */
  override fun check(passcode: String?) = list.any { it.check(passcode) }
}
