package com.zenvovan.fm.host

import java.io.File

/**
 * Claims a named tunnel and hostname from the provisioning worker, saves the
 * tunnel credentials and the updated StationConfig, and marks the claim at the
 * portal. Any failure is logged and leaves the config untouched.
 */
object ProvisionClaim {
    /** The provisioning worker. */
    const val WORKER_BASE = "https://claims.example"

    /** Claims only when Firebase is linked, nothing was claimed yet and no
     *  tunnel credentials are stored. */
    fun shouldClaim(cfg: StationConfig, hasCredentials: Boolean): Boolean =
        cfg.firebaseLinked && !cfg.provisioningClaimed && !hasCredentials

    /**
     * Attempt the claim. Returns the updated config when the host adopted a
     * fixed address (already saved to [cfgFile]), or null when nothing was
     * done (pre-gate fails, or the claim failed — such failures are logged
     * via [log]).
     */
    fun tryClaim(
        cfg: StationConfig,
        cfgFile: File = StationConfig.defaultFile(),
        client: ProvisionWorkerClient = HttpProvisionWorkerClient(),
        home: File = File(System.getProperty("user.home")),
        idToken: () -> String = { cfg.firestore().idToken() },
        markClaimed: (String) -> Unit = { rid ->
            cfg.firestore().markProvisioningClaimed(rid)
        },
        log: (String) -> Unit = { },
    ): StationConfig? {
        // When Cloudflared reports named tunnel credentials under [home], no claim is requested.
        if (!shouldClaim(cfg, Cloudflared.hasNamedCredentials(home))) return null
        // Without a reseller id there is nothing to mark at the portal, so no claim is made.
        val resellerId = cfg.firebaseResellerId ?: return null
        // Any exception thrown in this block, including file write errors, is logged and turned
        // into a null result.
        return runCatching {
            val result = client.claim(idToken())
            // A null from changeAddress becomes an exception, so a rejected hostname stops the
            // claim before any file is written.
            val updated = cfg.copy(webhookToken = result.webhookToken)
                .let { InternetPublish.changeAddress(it, result.tunnelName,
                                                     result.hostname) }
                ?: throw ControlPlaneException(0, "worker returned an invalid hostname")
            val credDir = File(home, ".cloudflared").apply { mkdirs() }
            File(credDir, "${result.tunnelUuid}.json")
                .writeText(result.credentialsJson)
            val new = updated.copy(tunnelUuid = result.tunnelUuid, provisioningClaimed = true)
            // With provisioningClaimed saved as true, shouldClaim blocks later attempts even if
            // the portal mark below fails.
            StationConfig.save(new, cfgFile)
            // A failed portal mark is only logged; the saved config is still returned.
            runCatching { markClaimed(resellerId) }.onFailure {
                log("provisioning: claim saved locally; portal mark failed " +
                    "(${it.message})")
            }
            log("provisioning: fixed address claimed: https://${result.hostname}")
            new
        }.onFailure {
            log("provisioning: claim not completed (${it.message}); " +
                "continuing as rc14, will retry next start")
        }.getOrNull()
    }
}
