package com.zenvovan.fm.host

import java.io.File

/**
 * Issues/revokes the client [HostPasscode]s, mirroring their count to the reseller via
 * [FirestoreControlPlane].
 *
 * Issue bumps the reseller counter (if linked) before the new record is saved. Revoke drops
 * the record, queues a pending `-1` (if linked) and then tries to pay it via [flushPending].
 */
class HostPasscodeService(
    private val file: File,
    private val fs: () -> FirestoreControlPlane?,
    private val resellerId: () -> String?,
) {
    val keyFile: File get() = File(file.parentFile, "passcodes.key")

    /** Mint a new passcode labeled [label]; returns the plaintext code for the Host to show. */
    fun issue(label: String): String {
        val c = StationConfig.load(file)
        if (c.firebaseLinked) {
            val f = fs() ?: throw ControlPlaneException(0, "not linked")
            val r = resellerId() ?: throw ControlPlaneException(0, "no reseller for this Host")
            // The counter is raised before saving, so if issuing or saving below fails, the
            // reseller count stays one higher than the stored passcodes.
            f.adjustIssued(r, +1)
        }
        val (next, code) = HostPasscodeStore.issue(c, label, PasscodeCrypto.loadKey(keyFile))
        StationConfig.save(next, file)
        return code
    }

    /** Drops the record with [id] (if any), queues a reseller `-1` when linked, then flushes. */
    fun revoke(id: String) {
        val c = StationConfig.load(file)
        // An unknown or already revoked id returns here, so repeating a revoke never queues a
        // second decrement.
        if (c.passcodes.none { it.id == id }) return
        val next = HostPasscodeStore.revoke(c, id)
        // Unlinked Hosts queue nothing, but the record is dropped either way.
        StationConfig.save(next.copy(pendingDecrements = next.pendingDecrements + if (next.firebaseLinked) 1 else 0), file)
        flushPending()
    }

    /**
     * Carries pending `-1`s onto the reseller counter. A `-1` is dropped only once the
     * decrement succeeded; the first failure stops the pass and keeps the rest pending.
     */
    fun flushPending() {
        var c = StationConfig.load(file)
        val f = if (c.firebaseLinked) fs() else null
        val r = resellerId()
        // Without a control plane or reseller id, the pending count stays saved for a later flush.
        while (c.pendingDecrements > 0 && f != null && r != null) {
            runCatching { f.adjustIssued(r, -1) }.onFailure { return }
            // Reload so exactly one pending decrement is dropped from the current config.
            val fresh = StationConfig.load(file)
            // The floor at zero covers another flush lowering the count in between.
            c = fresh.copy(pendingDecrements = (fresh.pendingDecrements - 1).coerceAtLeast(0))
            StationConfig.save(c, file)
        }
    }
}
