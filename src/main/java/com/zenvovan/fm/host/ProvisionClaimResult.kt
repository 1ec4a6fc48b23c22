package com.zenvovan.fm.host

/**
 * Configuration returned by a successful claim: the tunnel identity, its
 * credentials JSON, and the webhook token together with its [tokenEpoch].
 */
data class ProvisionClaimResult(
    val hostname: String,
    val tunnelName: String,
    val tunnelUuid: String,
    val credentialsJson: String,
    val webhookToken: String,
    val tokenEpoch: Int,
)
