/*
 * Keeps a queue of listener-uploaded audio questions as files in a directory, with a JSON index
 * (queue.json) that is rewritten after every change. The constructor creates the directory and
 * loads the index; add checks an upload's size, header, duration, queue caps and per-listener
 * upload rate, then writes the audio file, puts the new item first, trims the list to MAX_STORED
 * and saves. markDone, setNote and delete change one entry and save again. The item list and the
 * upload timestamps are shared state, and every public method reads or changes them under one
 * lock; upload timestamps live only in memory.
 */
package com.zenvovan.fm.host

import java.io.File
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The clock is injectable so the upload window can be tested; windowMs defaults to 600,000 ms, so
 * a listener gets 5 accepted uploads per 10 minutes.
 */
class CallInQueue
    constructor(
        val dir: File,
        private val clock: () -> Long = { System.currentTimeMillis() },
        val maxPending: Int = 40,
        val maxPendingPerListener: Int = 3,
        val maxUploadsPerWindow: Int = 5,
        val windowMs: Long = 10 * 60_000L,
        val maxBytes: Int = MAX_BYTES,
        val maxDurationMs: Long = MAX_DURATION_MS,
        val minDurationMs: Long = MIN_DURATION_MS,
    ) {
        companion object {
            const val MAX_BYTES = 1_200_000
            const val MAX_DURATION_MS = 30_000L
            const val MIN_DURATION_MS = 400L
            /**
             * Upper bound on stored items of any status, enforced at the end of add.
             */
            const val MAX_STORED = 100
            const val QUEUE_FILE = "queue.json"

            /** `call-in/` lives next to the default station file. */
            fun defaultDir(): File = File(StationConfig.defaultFile().absoluteFile.parentFile, "call-in")

            /** `call-in/` beside a (possibly relocated) station file.
             * Null if [stationFile] has no parent.
             */
            fun dirBeside(stationFile: File?): File? = stationFile?.absoluteFile?.parentFile?.let { File(it, "call-in") }

            /**
             * Anything outside en, ur and hi falls back to en, including null and differently
             * cased codes such as "EN".
             */
            fun normalizeLang(v: String?): String = if (v != null && v in listOf("en", "ur", "hi")) v else "en"

            /**
             * Trims the ends, turns each run of control characters into one space, keeps 40
             * characters, and uses "Listener" if nothing is left; for example "  Ali\tKhan "
             * becomes "Ali Khan".
             */
            fun sanitizeName(v: String): String =
                v
                    .trim()
                    .replace(Regex("[\\x00-\\x1F]+"), " ")
                    .take(40)
                    .ifBlank { "Listener" }

            /** File names we WRITE are `c<hex/uuid>.<ext>`, `<ext>` supported. */
            fun safeFileName(name: String): Boolean = Regex("c[a-zA-Z0-9]{8,32}\\.(wav|m4a|aac|3gp|mp3)").matches(name)

            /**
             * Inputs under 12 bytes are refused. It accepts ID3, OggS, RIFF or fLaC at the start,
             * ftyp at offset 4, or an MPEG frame sync.
             */
            fun looksLikeAudio(b: ByteArray): Boolean {
                if (b.size < 12) return false
                val h4 = String(b, 0, 4, Charsets.ISO_8859_1)
                // An ID3 tag is "ID3" followed by a version byte.
                if (h4.startsWith("ID3") || h4 == "OggS" || h4 == "RIFF" || h4 == "fLaC") return true
                // ISO-BMFF: bytes 4..7 = "ftyp"
                if (b.size >= 8 && String(b, 4, 4, Charsets.ISO_8859_1) == "ftyp") return true
                // MPEG audio frame sync
                val b0 = b[0].toInt() and 0xff
                val b1 = b[1].toInt() and 0xff
                // Frame sync means the first byte is 0xFF and the top four bits of the second are
                // set; for example FF FB passes.
                return b0 == 0xff && (b1 and 0xf0) == 0xf0
            }

            fun extensionFor(
                contentType: String?,
                audio: ByteArray,
            ): String {
                // Media-type parameters are dropped, so "Audio/MPEG; rate=8000" becomes
                // "audio/mpeg" and maps to mp3; a null type becomes empty and goes straight to the
                // header sniff.
                val t = contentType?.substringBefore(';')?.trim()?.lowercase() ?: ""
                // The order of checks matters: "audio/mp4" matches the m4a branch, and unmatched
                // types such as audio/ogg fall to the sniff, which yields wav for anything that is
                // not RIFF or ftyp.
                return when {
                    "wav" in t -> "wav"
                    "mp4" in t || "m4a" in t || "aac" in t -> "m4a"
                    "3gpp" in t || "3gp" in t -> "3gp"
                    "mpeg" in t || "mp3" in t -> "mp3"
                    // No usable content type: sniff the header.
                    String(audio, 0, 4.coerceAtMost(audio.size), Charsets.ISO_8859_1) == "RIFF" -> "wav"
                    audio.size >= 8 && String(audio, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "m4a"
                    else -> "wav"
                }
            }

            /** Estimate for WAV from the header, 0 elsewhere. */
            fun estimateDurationMs(
                audio: ByteArray,
                ext: String = "wav",
            ): Long {
                // Returns 0 for other extensions, for data shorter than the 44-byte canonical
                // header, and for data that does not start with RIFF.
                if (ext != "wav" || audio.size < 44 || String(audio, 0, 4, Charsets.ISO_8859_1) != "RIFF") return 0L
                // The sample rate sits at offset 24 of the header; rates outside 1,000 to 96,000
                // Hz are treated as unreadable.
                val rate = u32(audio, 24).toInt()
                if (rate < 1000 || rate > 96000) return 0L
                // Only the low byte of the channel count (offset 22) and of bits per sample
                // (offset 34) is read; they are raised to at least 1 and 8.
                val ch = (audio[22].toInt() and 0xff).coerceAtLeast(1)
                val bits = (audio[34].toInt() and 0xff).coerceAtLeast(8)
                // Everything after byte 44 is counted as sample data.
                val data = (audio.size - 44).coerceAtLeast(0)
                val bytesPerSec = rate * ch * (bits / 8)
                // Worked example: 16 kHz mono 16-bit gives 32,000 bytes per second, so a
                // 320,044-byte file gives 320,000 × 1000 / 32,000 = 10,000 ms.
                return if (bytesPerSec <= 0) 0L else data * 1000L / bytesPerSec
            }

            // Little-endian unsigned 32-bit read.
            private fun u32(
                b: ByteArray,
                off: Int,
            ): Long =
                (b[off].toLong() and 0xff) or
                    ((b[off + 1].toLong() and 0xff) shl 8) or
                    ((b[off + 2].toLong() and 0xff) shl 16) or
                    ((b[off + 3].toLong() and 0xff) shl 24)
        }

        // Guards both items and uploads; each public method takes it.
        private val lock = Any()
        // Newest first, because add inserts at index 0.
        private var items: MutableList<CallInItem> = mutableListOf()

        // Rate‑limit memory (in‑memory only, not persisted).
        private val uploads = mutableMapOf<String, MutableList<Long>>()

        init {
            dir.mkdirs()
            // A missing or unparsable index gives an empty queue.
            synchronized(lock) { items = load().toMutableList() }
        }

        // Returns a copy, so callers can iterate without holding the lock.
        fun list(): List<CallInItem> = synchronized(lock) { items.toList() }

        fun pending(): List<CallInItem> = list().filter { it.status == CallInStatus.PENDING }

        fun get(id: String): CallInItem? = synchronized(lock) { items.firstOrNull { it.id == id } }

        // ── Validation at the trust boundary ──
        fun add(
            audio: ByteArray,
            contentType: String?,
            listenerId: String,
            listenerName: String,
            language: String,
            durationMs: Long,
            channel: String? = null,
        ): CallInAdd =
            synchronized(lock) {
                // Inputs are normalized before any check, so stored values are always cleaned.
                val lang = normalizeLang(language)
                val name = sanitizeName(listenerName)
                // Blank ids share the "unknown" key, so those uploads share one per-listener cap
                // and one rate window.
                val idKey = listenerId.trim().ifBlank { "unknown" }.take(40)
                // Size is checked first (HTTP-style 413), before the header sniff (400).
                if (audio.size > maxBytes) return CallInAdd.Rejected(413, "too large")
                if (!looksLikeAudio(audio)) return CallInAdd.Rejected(400, "not audio")
                // Negative values become 0 and count as unreported. Anything over 120 s is clamped
                // to 120 000 ms, which still fails the default 30 s maximum. An unreported duration
                // is estimated from a WAV header and checked the same way.
                val dur = durationMs.coerceIn(0L, 120_000L).takeIf { it > 0 }
                    ?: estimateDurationMs(audio, extensionFor(contentType, audio))
                // A duration of 0 means none is known (no WAV header to read), so it skips the
                // minimum check.
                if (dur in 1 until minDurationMs) return CallInAdd.Rejected(400, "too short")
                // Examples: a reported 200 ms is too short, 45,000 ms is too long, and an m4a with
                // no reported duration estimates to 0 and passes both checks.
                if (dur > maxDurationMs) return CallInAdd.Rejected(400, "too long")

                // Queue cap (globally + per listener).
                if (items.count { it.status == CallInStatus.PENDING } >= maxPending) {
                    // Only pending items count toward the cap, so done items never block uploads.
                    return CallInAdd.Rejected(429, "queue full")
                }
                if (items.count { it.status == CallInStatus.PENDING && it.listenerId == idKey } >= maxPendingPerListener) {
                    return CallInAdd.Rejected(429, "too many waiting questions from this listener")
                }
                // Per-listener rate limit — uploads over a simple time window.
                val now = clock()
                // The map gains one entry per distinct listener key; only its timestamp lists are
                // pruned.
                val recent = uploads.getOrPut(idKey) { mutableListOf() }
                // Timestamps that fall outside the window are dropped before counting.
                recent.removeAll { it < now - windowMs }
                if (recent.size >= maxUploadsPerWindow) {
                    return CallInAdd.Rejected(429, "too many questions, try again later")
                }

                // The id is "c" plus 16 hex characters, which matches safeFileName, so load will
                // accept the file later.
                val id = "c" + UUID.randomUUID().toString().replace("-", "").take(16)
                val ext = extensionFor(contentType, audio)
                val file = File(dir, "$id.$ext")
                // The audio is written before the item is listed, so if the write throws, nothing
                // is added or saved.
                file.writeBytes(audio)
                val item =
                    CallInItem(
                        id = id,
                        listenerId = idKey,
                        listenerName = name,
                        language = lang,
                        at = now,
                        durationMs = dur,
                        file = file,
                        status = CallInStatus.PENDING,
                        channel = channel?.takeIf { it in listOf("en", "ur", "hi") },
                    )
                items.add(0, item)
                // Rolling cap — discard the oldest DONES (then oldest overall).
                while (items.size > MAX_STORED) {
                    // The list runs newest first, so indexOfLast finds the oldest done item; with
                    // none done, the last item, the oldest overall, is removed. For example, 101
                    // pending items lose the one at index 100.
                    val idx = items.indexOfLast { it.status == CallInStatus.DONE }.takeIf { it >= 0 } ?: (items.size - 1)
                    val old = items.removeAt(idx)
                    old.file.delete()
                }
                // Only accepted uploads are recorded, so rejected attempts do not use up the
                // window.
                recent += now
                save()
                // The pending count includes the item just added.
                CallInAdd.Ok(item, items.count { it.status == CallInStatus.PENDING })
            }

        fun markDone(
            id: String,
            note: String? = null,
        ): Boolean =
            synchronized(lock) {
                val i = items.indexOfFirst { it.id == id }
                if (i < 0) return false
                // An item already done with no new note is not saved again. Otherwise the note is
                // cut to 200 characters, and a null note keeps the existing one.
                if (items[i].status == CallInStatus.DONE && note == null) return true
                items[i] = items[i].copy(status = CallInStatus.DONE, note = note?.take(200) ?: items[i].note)
                save()
                true
            }

        fun setNote(
            id: String,
            note: String,
        ): Boolean =
            synchronized(lock) {
                val i = items.indexOfFirst { it.id == id }
                if (i < 0) return false
                // Changes only the note and leaves the status as it is.
                items[i] = items[i].copy(note = note.take(200))
                save()
                true
            }

        fun delete(id: String): Boolean =
            synchronized(lock) {
                // An unknown id returns false; otherwise the entry and its audio file are removed
                // together.
                val item = items.firstOrNull { it.id == id } ?: return false
                items.removeAll { it.id == id }
                item.file.delete()
                save()
                true
            }

        // Called only with the lock held; it rewrites the whole index from the in-memory list.
        private fun save() {
            dir.mkdirs()
            val json =
                buildJsonObject {
                    putJsonArray("items") {
                        for (it in items) {
                            addJsonObject {
                                put("id", it.id)
                                put("listenerId", it.listenerId)
                                put("listenerName", it.listenerName)
                                put("language", it.language)
                                put("at", it.at)
                                put("durationMs", it.durationMs)
                                // Only the bare file name is stored, and load resolves it against
                                // dir.
                                put("file", it.file.name)
                                // Status is written in lowercase; load treats any value other than
                                // "done" (in any case) as pending.
                                put("status", it.status.name.lowercase())
                                // Only write optional fields when present.
                                it.channel?.let { ch -> put("channel", ch) }
                                // An empty note is left out, and load restores it as "".
                                if (it.note.isNotEmpty()) put("note", it.note)
                            }
                        }
                    }
                }.toString()
            File(dir, QUEUE_FILE).writeText(json)
        }

        private fun load(): List<CallInItem> {
            val f = File(dir, QUEUE_FILE)
            if (!f.isFile) return emptyList()
            val root =
                runCatching { Json.parseToJsonElement(f.readText()).jsonObject }.getOrNull()
                    ?: return emptyList()
            val arr = root["items"]?.jsonArray ?: return emptyList()
            return arr.mapNotNull { el ->
                val o = el.jsonObject
                val name = o["file"]?.jsonPrimitive?.content ?: return@mapNotNull null
                // The name pattern has no slash, so an entry can only refer to a file directly
                // inside dir; entries that fail the pattern are dropped.
                if (!safeFileName(name)) return@mapNotNull null
                val audio = File(dir, name)
                // Entries whose audio file no longer exists are dropped.
                if (!audio.isFile) return@mapNotNull null
                // A missing id drops the entry; other missing fields get defaults, and a channel
                // outside en, ur and hi becomes null.
                CallInItem(
                    id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                    listenerId = o["listenerId"]?.jsonPrimitive?.content ?: "unknown",
                    listenerName = o["listenerName"]?.jsonPrimitive?.content ?: "Listener",
                    language = normalizeLang(o["language"]?.jsonPrimitive?.content),
                    at = o["at"]?.jsonPrimitive?.longOrNull ?: 0L,
                    durationMs = o["durationMs"]?.jsonPrimitive?.longOrNull ?: 0L,
                    file = audio,
                    status = if (o["status"]?.jsonPrimitive?.content.equals("done", true)) CallInStatus.DONE else CallInStatus.PENDING,
                    channel = o["channel"]?.jsonPrimitive?.contentOrNull?.takeIf { it in listOf("en", "ur", "hi") },
                    note = o["note"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        }
    }
