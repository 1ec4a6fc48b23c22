package com.zenvovan.fm.host

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * THE HOST SIDE of the address relay: posts the relay messages for every
 * enabled passcode of this Host, together with the Host's current tunnel
 * origin, to the relay topic of the Host's short id, and republishes them
 * once [refreshMs] has passed. A failed upload is retried after the retry
 * interval.
 *
 * Network-silent until a tunnel exists ([setUrl]); the periodic tick is cheap
 * (builds nothing unless due).
 */
class AddressPublisher(
    private val base: String,
    private val codes: () -> Pair<String?, List<String>>, // shortId, plain codes
    private val log: (String) -> Unit = {},
    private val post: (url: String, body: String) -> Int = ::httpPost,
    private val clock: () -> Long = { System.currentTimeMillis() },
    val refreshMs: Long = 3 * 3600_000L,
    private val retryMs: Long = 30_000,
    tickSec: Long = 30,
) : AutoCloseable {
    private val keys = ConcurrentHashMap<String, ByteArray>() // normalized passcode → relay key, derived once
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "arz-address-upload").apply { isDaemon = true }
    }

    @Volatile private var url: String? = null
    @Volatile var lastOkAt: Long = 0
        private set
    @Volatile var lastError: String? = null
        private set
    /** How many ACTIVE passcodes the last successful upload carried (0 before). */
    @Volatile var uploadedFor: Int = 0
        private set
    /** Successful uploads made for this publisher's whole life. */
    @Volatile var uploads: Int = 0
        private set
    @Volatile private var lastKey: Any? = null
    @Volatile private var lastTry: Long = 0
    @Volatile private var lastTriedKey: Any? = null

    init {
        // A tickSec of 0 or less disables the periodic check. runCatching keeps one failing run
        // from cancelling later scheduled runs.
        if (tickSec > 0) exec.scheduleWithFixedDelay(
            { runCatching { sync(false) } }, tickSec, tickSec, TimeUnit.SECONDS)
    }

    fun getUrl(): String? = url

    /** Tunnel origin changed. When it differs from the previous one, an
     *  upload is forced on the publisher thread. */
    fun setUrl(u: String?) {
        // Clearing the origin also counts as a change, but sync returns at once while url is null.
        val changed = u != url
        url = u
        if (changed) exec.execute { runCatching { sync(true) } }
    }

    /** Passcodes changed — resync on the publisher thread. */
    fun poke() {
        exec.execute { runCatching { sync(false) } }
    }

    // Synchronized because the tick, setUrl, poke and direct callers may all run sync at once.
    @Synchronized
    fun sync(force: Boolean) {
        val u = url ?: return
        val (shortId, plain) = codes()
        // Failure states are NON-fatal here — but a silent skip is how a Host
        // ends up with expiring addresses nobody notices, so they ARE logged
        // once when they appear.
        if (shortId == null) {
            if (lastError != "no short id") {
                lastError = "no short id"; log("address upload: no passcodes on this Host yet")
            }
            return
        }
        // Only 14-character codes under this Host's short id count. Sorting and dedup keep the key
        // unchanged when the same codes arrive in a different order.
        val active = plain
            .map(AddressRelay::normalize)
            .filter { it.length == 14 && it.startsWith(AddressRelay.normalize(shortId)) }
            .distinct().sorted()
        if (active.isEmpty()) {
            if (lastError != "no passcodes") {
                lastError = "no passcodes"
                log("address upload: create a passcode on the Passcodes tab, then phones join with it")
            }
            return
        }
        val hashes = active.map { sha256(it) }
        // Holds passcode hashes, not plain codes. Triple and List compare by content, so an equal
        // set matches the previous key.
        val key = Triple(u, shortId, hashes)
        val now = clock()
        // After a failure with this same key, only the retry interval gates the next attempt. A
        // changed key (new origin, short id or passcode set) is due at once, because it no longer
        // matches lastTriedKey.
        val lastTriedFailed = lastError != null && key == lastTriedKey
        val due = force || (if (lastTriedFailed) now - lastTry >= retryMs
        else key != lastKey || now - lastOkAt >= refreshMs)
        if (!due) return
        // Relay keys are cached per passcode so each one is derived only once.
        lastTry = now
        lastTriedKey = key
        val topic = AddressRelay.topic(shortId)
        val msgs = AddressRelay.messages(shortId, active, u, now) { h ->
            keys.getOrPut(h) { AddressRelay.key(h, shortId) }
        }
        // An exception from post counts as status 0, so a network error fails the whole upload
        // like a rejected message.
        val statuses = msgs.map { body ->
            runCatching { post("${base.trimEnd('/')}/$topic", body) }.getOrDefault(0)
        }
        // Every message must be accepted, and the key is only committed on
        // FULL success so a partial upload is retried.
        if (!statuses.all { it in 200..299 }) {
            // "relay HTTP 0" means the post threw rather than the relay answering.
            val e = "relay HTTP ${statuses.firstOrNull { it !in 200..299 }}"
            if (lastError != e) log("address upload failed ($e); retrying in ${retryMs / 1000} s")
            lastError = e
            return
        }
        // Evaluated before lastKey is overwritten. A first upload or any change of key makes this
        // true.
        val firstOk = lastOkAt == 0L || key != lastKey
        lastKey = key
        lastOkAt = now
        uploadedFor = active.size
        uploads++
        // The INFO line fires on the first success, on every change and after
        // a failure — a pure refresh stays silent in the host's log.
        if (firstOk || lastError != null) {
            log("Internet address uploaded for ${active.size} passcode(s): phones join with the passcode only")
        }
        lastError = null
    }

    override fun close() {
        exec.shutdownNow()
    }

    companion object {
        private val http: HttpClient by lazy {
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10)).build()
        }

        fun httpPost(url: String, body: String): Int =
            http.send(
                HttpRequest.newBuilder(URI(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("content-type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.discarding()
            ).statusCode()

        /** The Host's enabled passcodes in plain text, revealed with the key
         *  in passcodes.key next to the config file. */
        fun plainCodes(c: StationConfig, configFile: File?): List<String> {
            val dir = configFile?.absoluteFile?.parentFile ?: return emptyList()
            val kf = File(dir, "passcodes.key").takeIf(File::isFile) ?: return emptyList()
            val k = runCatching { PasscodeCrypto.loadKey(kf) }.getOrNull() ?: return emptyList()
            return c.passcodes.filter { it.enabled }
                .mapNotNull { ph -> HostPasscodeStore.reveal(ph, k) }
        }
    }
}
