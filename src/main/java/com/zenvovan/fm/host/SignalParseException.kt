/*
 * Thrown by SignalParser when a body is rejected, carrying the reason.
 */
package com.zenvovan.fm.host

class SignalParseException(msg: String) : Exception(msg)
