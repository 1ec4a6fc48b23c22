package com.zenvovan.fm.host

/**
 * The state of the Cloudflare tunnel and its public URL.
 */
data class TunnelStatus(
    val state: State = State.OFF,
    val url: String? = null,
    val detail: String = "",
    val named: Boolean = false,
    val verified: Boolean = false,
) {
    enum class State { OFF, STARTING, CONNECTING, ONLINE, RETRYING, UNAVAILABLE }

    /**
     * ONLINE without a URL is not live; named and verified do not affect it.
     */
    val live get() = state == State.ONLINE && url != null
}
