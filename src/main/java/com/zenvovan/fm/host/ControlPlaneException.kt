package com.zenvovan.fm.host

/** A control-plane failure; [status] is the HTTP status, or 0 when the control plane was unreachable. */
class ControlPlaneException(val status: Int, message: String) : Exception(message)
