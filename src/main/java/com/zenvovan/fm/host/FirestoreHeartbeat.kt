package com.zenvovan.fm.host

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Periodically writes this host's live state to Firestore. Runs on a single
 * daemon thread; failures are logged and swallowed (best-effort).
 *
 * [changed] triggers an immediate write when live state changes.
 */
class FirestoreHeartbeat(
    private val fs: FirestoreControlPlane,
    private val companyId: String?,
    private val state: () -> HostLiveState,
    private val log: (String) -> Unit = {},
    fixedPeriodSec: Long? = null,
    /** Per-beat PUBLIC-listener channel: (stationId, resellerId) or (null,null). */
    private val publicInfo: () -> Pair<String?, String?> = { null to null },
    /** Receives the reseller brand name read from Firestore (null when it has none). */
    private val onBrand: (String?) -> Unit = {},
    /** Receives new listener messages found on a beat. */
    private val onMessages: (List<ListenerMessage>) -> Unit = {},
) : AutoCloseable {
    /** Lower bound for the listener-messages query; starts one week back. */
    @Volatile
    private var msgSince = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "arz-fs-heartbeat").apply { isDaemon = true } }
    /** Reseller id from the link info, cached once known. */
    @Volatile
    private var resellerCache: String? = null
    /** Signature of the last published live addresses; republished only when it changes. */
    @Volatile var lastLive: Triple<List<String>, String?, Int>? = null
        private set
    @Volatile var lastOk: Long = 0
        private set
    @Volatile var lastError: String? = null
        private set
    @Volatile var beats: Int = 0
        private set
    /** Signature of the last public-stations write: (stationId, live). */
    @Volatile var lastPublic: Any? = null
        private set

    // Falls back to 300 seconds when reading the configured interval throws.
    val periodSec: Long = fixedPeriodSec
        ?: runCatching { fs.heartbeatSec(companyId) }.getOrDefault(FirestoreControlPlane.DEFAULT_HEARTBEAT_SEC)

    init {
        // Zero initial delay, so the first beat runs as soon as the object is built.
        exec.scheduleAtFixedRate({ beat() }, 0L, periodSec, TimeUnit.SECONDS)
    }

    data class HostLiveState(
        val status: String,
        val listeners: Int,
        val languages: List<String>,
        val address: String?,
        val hint: String?,
        val version: String = HOST_VERSION,
        val addresses: List<String> = listOfNotNull(address),
        val publicAddress: String? = null,
        val port: Int = 0,
        val hostAds: List<String>? = null,
        val stationName: String = Product.DEFAULT_STATION,
        val online: List<ListenerPresence.Online>? = null,
        val roster: List<Pair<String, String>>? = null,
        val lastSignal: Pair<Long, String>? = null,
    )

    /** Force a best-effort Firestore beat RIGHT NOW. Call when the host's live
     *  state CHANGES. */
    fun changed() {
        exec.execute { beat() }
    }

    @Synchronized // tick and changed() must not FirestoreControlPlane.heartbeat at once
    private fun beat() {
        try {
            val s = state()
            // A throw here skips everything below for this beat, including the beats count.
            fs.heartbeat(s.status, s.listeners, s.languages, s.address, s.hint, s.version, s.hostAds, s.online, s.roster, s.lastSignal)
            beats++
            lastOk = System.currentTimeMillis()
            // Listener messages for the reseller, newer than msgSince.
            (publicInfo().second ?: resellerCache
                ?: runCatching { fs.linkInfo().resellerId }.getOrNull()?.also { resellerCache = it })?.let { rid ->
                runCatching { fs.listenerMessages(rid, msgSince) }
                    .onSuccess { l ->
                        if (l.isNotEmpty()) {
                            // The bound never moves backwards; the next query starts at the newest
                            // message time seen.
                            msgSince = maxOf(msgSince, l.maxOf { it.at })
                            onMessages(l)
                        }
                    }
                    .onFailure { log("firebase: messages check failed (${it.message})") }
            }
            val live = Triple(s.addresses, s.publicAddress, s.port)
            // With no addresses at all nothing is published and lastLive stays unchanged, so the
            // first non-empty set is still sent.
            if (live != lastLive && (s.addresses.isNotEmpty() || s.publicAddress != null)) {
                fs.publishLive(s.addresses, s.publicAddress, s.port)
                // Set only after publishLive returns, so a failed publish is retried on the next
                // beat.
                lastLive = live
            }
            val (sid, rid0) = publicInfo()
            if (sid != null) {
                // beats was already incremented above, so the forced rewrite lands on beats 1, 13,
                // 25 and so on, including the first successful beat.
                val key = listOf(sid, live)
                // Rewritten on change, and forced every 12th beat.
                if (key != lastPublic || beats % 12 == 1) {
                    val rid = rid0 ?: resellerCache
                        ?: runCatching { fs.linkInfo().resellerId }.getOrNull()?.also { resellerCache = it }
                    // No brand read happens when neither a reseller id nor a company id is known;
                    // onBrand is then not called.
                    val read = if (rid == null && companyId == null) null
                        else runCatching { fs.adminBrand(rid, companyId) }
                    // A failed brand read skips onBrand and leaves the station name at
                    // stationName.
                    if (read != null && read.isSuccess) onBrand(read.getOrNull()?.name)
                    val admin = read?.getOrNull()
                    // Station name: the brand name when set, else the host's own name.
                    val named = FirestoreControlPlane.Brand(
                        admin?.name?.trim()?.takeIf { it.isNotEmpty() } ?: s.stationName,
                        admin?.logoUrl,
                        admin?.primary,
                        admin?.secondary,
                    )
                    fs.publishPublic(sid, s.addresses, s.publicAddress, s.port, named, s.languages)
                    lastPublic = key
                }
            }
            // Recovery is logged only after a recorded failure.
            if (lastError != null) log("firebase: heartbeat OK")
            lastError = null
        } catch (e: Exception) {
            // Log a failure only when its message differs from the last one.
            if (lastError != e.message)
                log("firebase: heartbeat failed (${e.message})")
            lastError = e.message
        }
    }

    // Interrupts a running beat and drops queued changed() beats.
    override fun close() { exec.shutdownNow() }
}
