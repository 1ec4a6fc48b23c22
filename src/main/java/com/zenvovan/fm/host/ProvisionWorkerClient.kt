package com.zenvovan.fm.host

/**
 * Thin interface over the provisioning HTTP client, so callers can be tested
 * without a live worker.
 */
interface ProvisionWorkerClient {
    /** Claims the provisioning configuration using the given ID token. */
    fun claim(idToken: String): ProvisionClaimResult
}
