package com.zenvovan.fm.host

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * Single-instance guard for the host: an exclusive file lock, refused while a healthy host
 * already answers on [port].
 */
class HostSingleton(
    private val lockFile: File,
    private val port: Int = 8787,
    private val health: () -> Boolean = { isHostListening(port) },
) : AutoCloseable {
    private var raf: RandomAccessFile? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /** True once we hold the exclusive lock. */
    val acquired: Boolean get() = lock != null

    /**
     * Try to acquire. If a host is already healthy on [port], return false.
     * Otherwise take the OS file lock; false if another holder has it or on any error.
     */
    fun tryAcquire(): Boolean {
        // A healthy host on the port refuses the slot before the lock is tried, even if that host
        // uses another lock file.
        if (health()) return false
        lockFile.parentFile?.mkdirs()
        // Errors such as an I/O failure or an overlapping lock in this JVM fall to the catch and
        // give false.
        var r: RandomAccessFile? = null
        return try {
            r = RandomAccessFile(lockFile, "rw")
            val ch = r.channel
            val lk = ch.tryLock()
            // A null from tryLock means another process holds the lock. Nothing is kept, so close
            // both here.
            if (lk == null) { ch.close(); r.close(); false }
            else { raf = r; channel = ch; lock = lk; true }
        } catch (_: Exception) { runCatching { r?.close() }; close(); false }
    }

    /** Release the lock and close the file so the next host can take it. */
    override fun close() {
        // Each step is guarded so one failure doesn't skip the rest, and a repeated close() is
        // harmless.
        runCatching { lock?.release() }; lock = null
        runCatching { channel?.close() }; channel = null
        runCatching { raf?.close() }; raf = null
    }

    companion object {
        /** Lock file for the host slot, under [home]. */
        fun defaultLockFile(home: File = File(System.getProperty("user.home"))): File {
            return File(home, ".zenvovan-fm/host.lock")
        }

        /** A host holding the default lock file for [port], or null if it could not be acquired. */
        fun acquireDefault(port: Int = 8787): HostSingleton? {
            val s = HostSingleton(defaultLockFile(), port)
            return if (s.tryAcquire()) s else { s.close(); null }
        }

        /**
         * Is a healthy host ALREADY listening on [port]? Probes GET /health on the loopback host and
         * requires the body to carry the "ok" token plus "candidate" or "station", so an unrelated
         * process on that port is ignored.
         */
        fun isHostListening(port: Int, opener: (String) -> String? = { HostSingleton.httpGet(it) }): Boolean {
            if (port !in 1..65535) return false
            val body = opener("http://127.0.0.1:$port/health") ?: return false
            // These are plain substring checks, so a body like {"ok":true,"station":1} passes.
            return body.contains("\"ok\"") && (body.contains("\"candidate\"") || body.contains("\"station\""))
        }

        /** Tiny blocking GET via HttpURLConnection; null on any failure or non-200 response. */
        fun httpGet(url: String, timeoutMs: Int = 300): String? = runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
            // Redirects are not followed, so a 3xx counts as failure.
            c.instanceFollowRedirects = false; c.requestMethod = "GET"; c.useCaches = false
            try { if (c.responseCode != 200) null else c.inputStream.bufferedReader().use { it.readText() } }
            finally { c.disconnect() }
        }.getOrNull()
    }
}
