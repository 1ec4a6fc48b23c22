package com.zenvovan.fm.host

import java.io.File

/**
 * A passcode allow-list read from a file and **re-read when it changes** — so passcodes
 * can be added/removed while the host server runs, no restart needed.
 *
 * Detection is on-access against the file's `lastModified` and size: [check] re-stats
 * the file at most once per [pollMs] and reloads it only on a change — so there is no
 * background thread.
 *
 * A reload that fails to parse is ignored: the last good set is kept.
 *
 * Loading is synchronous and briefly blocking, so always *construct* this off the UI/main
 * thread (e.g. inside `withContext(Dispatchers.IO)`).
 */
class ReloadingPasscodes(
    private val file: File,
    private val pollMs: Long = 500,
    private val onChange: (StationConfig) -> Unit = {},
) : PasscodeVerifier {

    @Volatile private var lastMod: Long = -1
    @Volatile private var lastLen: Long = -1
    @Volatile private var lastPoll: Long = 0
    // This empty set stays in place if the first load fails.
    @Volatile private var delegate: PasscodeVerifier = LocalPasscodes(emptyList())

    init { reload(force = true) }

    /** Re-read the file if it changed. No-op (keeps the current set) if unreadable/invalid. */
    @Synchronized
    fun reload(force: Boolean = false) {
        val mod = file.lastModified()
        val len = file.length()
        // A changed size or modification time triggers a reload.
        if (!force && mod == lastMod && len == lastLen) return
        runCatching { StationConfig.load(file) }.onSuccess { cfg ->
            delegate = cfg.verifier()
            // The stamps advance only after a successful parse, so a broken file is re-parsed on
            // every poll until it loads.
            lastMod = mod
            lastLen = len
            onChange(cfg)
        }
    }

    override fun check(passcode: String?): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastPoll >= pollMs) {
            // Stamped before reloading, so other callers in the same window skip the stat.
            lastPoll = now
            reload()
        }
        return delegate.check(passcode)
    }
}
