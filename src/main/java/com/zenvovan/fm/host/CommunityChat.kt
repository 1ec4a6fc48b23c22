package com.zenvovan.fm.host

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * The station-run community chat: a rolling public transcript plus private
 * host↔listener threads, persisted to disk when a directory is given.
 *
 * Concurrency: this class owns its own monitor; public state-changing and
 * state-reading calls are synchronized on it.
 *
 * Persistence: one JSON file (chat.json) in [dir]. Listener presence updates
 * are throttled to bound disk churn; messages and admin actions are written
 * right away, and [flush] writes anything still pending.
 */
class CommunityChat(
    /** Where chat.json + admin key live; null = keep everything in memory only. */
    val dir: File?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxMessages: Int = 3000,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    private val file: File? = dir?.let { File(it, "chat.json") }
    private var state: ChatState = load()
    private val limiter = ChatRateLimiter(clock)
    private var lastSave = 0L
    private var dirty = false
    @Volatile
    private var memKey: String? = null

    // ---- persistence ----

    private fun load(): ChatState {
        val f = file ?: return ChatState()
        if (!f.isFile) return ChatState()
        return runCatching { json.decodeFromString(ChatState.serializer(), f.readText()) }
            .getOrElse {
                // Corrupt file: keep it aside for inspection and start clean
                // rather than refusing to run the station over chat history.
                runCatching { f.copyTo(File(f.parentFile, "chat.broken-${System.currentTimeMillis()}.json"), overwrite = true) }
                ChatState()
            }
    }

    private fun save(force: Boolean = true) {
        val f = file ?: return
        val now = clock()
        // Only unforced saves are throttled, to one per 60,000 ms; a skipped write sets dirty so
        // that flush() can persist it later.
        if (!force && now - lastSave < 60_000L) {
            dirty = true
            return
        }
        runCatching {
            f.parentFile?.mkdirs()
            // The state is written to a temp file and then moved over chat.json, so a failed write
            // leaves the last good file in place.
            val tmp = File(f.parentFile, "chat.json.tmp")
            tmp.writeText(json.encodeToString(ChatState.serializer(), state))
            // Atomic replace where the FS supports it, plain replace otherwise.
            runCatching {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse { Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // lastSave and dirty are updated only after the move succeeds; a failed write, forced or
            // not, leaves dirty set so that flush() tries it again.
            lastSave = now
            dirty = false
        }.onFailure { dirty = true }
    }

    /** Flush any throttled-but-unwritten state. */
    @Synchronized
    fun flush() {
        if (dirty) save()
    }

    // ---- admin key ----

    /** Secret guarding the host chat controls; stored as admin.key beside the
     * chat data and created on first use. */
    @Synchronized
    fun getAdminKey(): String {
        memKey?.let { return it }
        val f = dir?.let { File(it, "admin.key") }
        // A stored key that is shorter than 16 characters after trimming is ignored and replaced
        // with a new one.
        val existing = if (f != null && f.isFile) {
            runCatching { f.readText().trim() }.getOrNull()
                ?.takeIf { it.length >= 16 }
        } else null
        val k = existing ?: newKey().also { key ->
            if (f != null) {
                runCatching {
                    f.parentFile?.mkdirs()
                    f.writeText(key)
                    // Read and write access is first removed for everyone and then granted to the
                    // owner only.
                    f.setReadable(false, false); f.setReadable(true, true)
                    f.setWritable(false, false); f.setWritable(true, true)
                }
                // If the write fails we still hand back an in-memory key for
                // this session — better than locking the operator out.
            }
        }
        memKey = k
        return k
    }

    private fun newKey(): String {
        val raw = PasscodeFormat.random(16)
        // The 16 characters become four groups of 4 joined by dashes.
        return raw.chunked(4).joinToString("-")
    }

    @Synchronized
    fun newAdminKey(): String {
        val k = newKey()
        val f = dir?.let { File(it, "admin.key") }
        if (f != null) runCatching { f.parentFile?.mkdirs(); f.writeText(k) }
        memKey = k
        return k
    }

    fun checkAdmin(key: String?): Boolean {
        if (key == null) return false
        // An empty key after normalizing is rejected before any comparison is made.
        val a = PasscodeFormat.normalize(key)
        if (a.isEmpty()) return false
        val b = PasscodeFormat.normalize(getAdminKey()).toByteArray()
        // MessageDigest.isEqual is used so the comparison time does not depend on where the keys
        // first differ.
        return MessageDigest.isEqual(a.toByteArray(), b)
    }

    // ---- state accessors ----

    val rev: Long
        @Synchronized get() = state.rev

    @Synchronized fun users(): List<ChatUser> =
        state.users.sortedByDescending { it.lastSeen }

    @Synchronized fun user(id: String): ChatUser? = state.users.find { it.id == id }

    @Synchronized fun online(windowMs: Long = 120_000L): Int {
        val cut = clock() - windowMs
        // Removed users never count as online. For example, with now = 1,000,000 and the default
        // window, anyone last seen at 880,000 or later counts.
        return state.users.count { it.lastSeen >= cut && !it.removed }
    }

    /** Replaces the user with the same id (or adds it) at the end of the list. */
    private fun putUser(u: ChatUser) {
        // A replaced user moves to the end of the list.
        state = state.copy(users = state.users.filter { it.id != u.id } + u)
    }

    // This only computes the next rev; the caller must store it in state.
    private fun nextRev(): Long = state.rev + 1

    @Synchronized
    fun touch(id: String, label: String, name: String?): ChatUser {
        val now = clock()
        val prev = state.users.find { it.id == id }
        // A blank name keeps the previous name, or falls back to the cleaned label for a first
        // visit.
        val cleanName = if (name.isNullOrBlank()) prev?.name ?: ChatRules.cleanName(label)
                        else ChatRules.cleanName(name, prev?.name ?: "Listener")
        // firstSeen is set only when the user is first created.
        val u = (prev ?: ChatUser(id = id, firstSeen = now)).copy(
            name = cleanName,
            label = label.take(60),
            lastSeen = now,
        )
        putUser(u)
        // Pure presence updates go through the throttle, while a new user or a changed name or
        // label is written at once.
        save(force = prev == null || prev.name != u.name || prev.label != u.label)
        return u
    }

    // ---- posting ----

    private fun append(m: ChatMessage): ChatMessage {
        var msgs = state.messages + m
        // For example, with maxMessages = 3000 a 3001st message drops the single oldest one.
        if (msgs.size > maxMessages) {
            // Drop the oldest to stay within maxMessages.
            msgs = msgs.drop(msgs.size - maxMessages)
        }
        state = state.copy(rev = m.rev, messages = msgs)
        save()
        return m
    }

    /** id = base36 wall-ms + 5 random lowercase chars. */
    private fun newId(): String {
        // For example, 1,000,000 ms becomes "lfls" in base 36.
        val base = clock().toString(36)
        return "$base${PasscodeFormat.random(5).lowercase()}"
    }

    /** A listener posts publicly or, with [toHost], privately to the host. */
    @Synchronized
    fun post(userId: String, text: String, toHost: Boolean = false): ChatResult {
        // A listener must have called touch() before posting.
        val u = state.users.find { it.id == userId }
            ?: return ChatResult.Rejected(403, "Open the chat first", "unknown")
        if (u.removed) return ChatResult.Rejected(403, "You were removed from this chat by the station", "removed")
        val now = clock()
        if (u.mutedUntil > now) return ChatResult.Rejected(403, "You are muted by the station", "muted")
        val clean = ChatRules.cleanText(text)
        if (clean.isEmpty()) return ChatResult.Rejected(400, "Empty message", "empty")
        if (ChatRules.hasLink(clean)) return ChatResult.Rejected(400, "Links are not allowed in the chat", "link")
        // The limiter returns null when the post is allowed; "slow" means too fast, and any other
        // code is treated as a repeat.
        limiter.check(userId, clean)?.let {
            return ChatResult.Rejected(
                429,
                if (it == "slow") "You are sending too fast, wait a moment" else "Same message already sent",
                it,
            )
        }
        val msg = ChatMessage(
            id = newId(),
            rev = nextRev(),
            at = now,
            fromId = u.id,
            fromName = u.name,
            role = ChatRules.ROLE_LISTENER,
            text = ChatRules.mask(clean),
            to = if (toHost) ChatRules.TO_HOST else null,
        )
        // Posting also counts as being seen.
        putUser(u.copy(lastSeen = now, posts = u.posts + 1))
        return ChatResult.Ok(append(msg))
    }

    /** The host speaks publicly (to=null) or privately to one listener (to=id). */
    @Synchronized
    fun hostPost(fromName: String, text: String, to: String? = null): ChatResult {
        val clean = ChatRules.cleanText(text)
        if (clean.isEmpty()) return ChatResult.Rejected(400, "Empty message", "empty")
        // A blank target or "host" makes the post public.
        val target = to?.takeIf { it.isNotBlank() && it != ChatRules.TO_HOST }
        val targetUser = target?.let { id ->
            state.users.find { it.id == id }
                ?: return ChatResult.Rejected(404, "No such listener", "unknown")
        }
        val msg = ChatMessage(
            id = newId(),
            rev = nextRev(),
            at = clock(),
            fromId = "station",
            fromName = Regex("\\s+").replace(fromName, " ").trim().take(40).ifBlank { "Station" },
            role = ChatRules.ROLE_HOST,
            text = clean,
            to = target,
            toName = targetUser?.name,
        )
        return ChatResult.Ok(append(msg))
    }

    // ---- moderation ----

    /** Blank a message for everyone and mark it deleted (a tombstone). */
    @Synchronized
    fun delete(id: String): Boolean {
        // A message that is already deleted returns false, so deleting twice never bumps rev.
        val m = state.messages.find { it.id == id && !it.deleted } ?: return false
        val rev = nextRev()
        state = state.copy(
            rev = rev,
            messages = state.messages.map { if (it.id == id) m.copy(rev = rev, text = "", deleted = true) else it },
        )
        save()
        return true
    }

    @Synchronized
    fun deleteAllFrom(userId: String): Int {
        var n = 0
        // Each blanked message gets its own rev. For example, from rev 10, three messages become
        // 11, 12 and 13, and state.rev ends at 13.
        var rev = state.rev
        val msgs = state.messages.map {
            if (it.fromId == userId && !it.deleted) {
                rev += 1; n++
                it.copy(rev = rev, text = "", deleted = true)
            } else it
        }
        if (n == 0) return 0
        state = state.copy(rev = rev, messages = msgs)
        save()
        return n
    }

    /** Mute for [minutes] (0 / negative = until the host unmutes). */
    @Synchronized
    fun mute(userId: String, minutes: Long): Boolean {
        val u = state.users.find { it.id == userId } ?: return false
        // For example, 5 minutes sets mutedUntil to now + 300,000.
        val until = if (minutes <= 0) ChatRules.FOREVER else clock() + minutes * 60_000L
        putUser(u.copy(mutedUntil = until))
        // rev is bumped without a message so that pollers comparing rev still notice user changes.
        state = state.copy(rev = nextRev())
        save()
        return true
    }

    @Synchronized
    fun unmute(userId: String): Boolean {
        val u = state.users.find { it.id == userId } ?: return false
        putUser(u.copy(mutedUntil = 0))
        state = state.copy(rev = nextRev())
        save()
        return true
    }

    @Synchronized
    fun remove(userId: String): Boolean {
        val u = state.users.find { it.id == userId } ?: return false
        putUser(u.copy(removed = true))
        state = state.copy(rev = nextRev())
        save()
        return true
    }

    @Synchronized
    fun restore(userId: String): Boolean {
        val u = state.users.find { it.id == userId } ?: return false
        // Restoring also clears any mute.
        putUser(u.copy(removed = false, mutedUntil = 0))
        state = state.copy(rev = nextRev())
        save()
        return true
    }

    // ---- delta views ----

    /** What one listener may see: all public messages, plus the host↔them DM
     * thread; host DMs addressed to someone else are never returned. */
    @Synchronized fun listenerView(userId: String, since: Long, max: Int = 200): List<ChatMessage> {
        val mine = state.messages.filter { visibleTo(it, userId) }
        // A first load (since <= 0) hides tombstones. A delta includes them, so clients can blank
        // messages they already hold, and it allows up to twice max.
        return if (since <= 0) mine.filterNot { it.deleted }.takeLast(max)
        else mine.filter { it.rev > since }.sortedBy { it.rev }.takeLast(max * 2)
    }

    fun visibleTo(m: ChatMessage, userId: String): Boolean =
        when {
            m.to == null -> true
            m.to == userId -> true
            // A listener also sees their own private messages to the host.
            m.fromId == userId && m.to == ChatRules.TO_HOST -> true
            else -> false
        }

    @Synchronized fun adminView(since: Long, max: Int = 500): List<ChatMessage> =
        if (since <= 0) state.messages.filterNot { it.deleted }.takeLast(max)
        else state.messages.filter { it.rev > since }.sortedBy { it.rev }.takeLast(max * 2)

    /** Copy of the full transcript. */
    @Synchronized fun all(): List<ChatMessage> = state.messages.toList()

    companion object {
        /** A `chat/` dir beside the default station config file. */
        fun defaultDir(): File = File(StationConfig.defaultFile().absoluteFile.parentFile, "chat")

        /** Where the chat for a given station config should live. */
        fun dirBeside(stationFile: File?): File? =
            stationFile?.absoluteFile?.parentFile?.let { File(it, "chat") }
    }
}
