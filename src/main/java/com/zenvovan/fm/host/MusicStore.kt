package com.zenvovan.fm.host

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The persisted media playlist (`music.json`): the tracks, the player
 * volume, the playing flag and the current track index. All state sits
 * behind one lock; readers take consistent snapshots through it.
 */
class MusicStore(private val file: File?) {

    private val tracks = mutableListOf<MusicTrack>()

    /** 0..100. */
    @Volatile var volume: Int = 80
        private set

    /** Whether the player is running; persisted. */
    @Volatile var playing: Boolean = true
        private set

    /** Index into [tracks] of the CURRENT (resume) track; clamped on use. */
    @Volatile var index: Int = 0
        private set

    /** Fired after the track list or the current index changes. */
    @Volatile var onChanged: () -> Unit = {}

    /** Consistent copy of the current track order (empty when nothing queued). */
    @Synchronized
    fun snapshot(): List<MusicTrack> = tracks.toList()

    fun rows(): List<MusicRow> {
        val snap = snapshot()
        // -1 when empty, so no row is marked current.
        val current = if (snap.isEmpty()) -1 else index.coerceIn(0, snap.lastIndex)
        return snap.mapIndexed { i, t ->
            MusicRow(
                i + 1,
                t.id,
                MusicUrls.label(t.url),
                i == current
            )
        }
    }

    fun status(error: String?): MusicStatus {
        val snap = snapshot()
        val current = if (snap.isEmpty()) -1 else index.coerceIn(0, snap.lastIndex)
        return MusicStatus(
            if (current < 0) 0 else current + 1,
            snap.size,
            snap.getOrNull(current)?.let { MusicUrls.label(it.url) },
            playing,
            volume,
            error
        )
    }

    /** Validates and appends; 50-track cap. Returns the stored track. */
    fun add(raw: String): MusicTrack {
        // Validation runs before taking the lock; a rejected URL throws without touching the list.
        val url = MusicUrls.check(raw)
        val track = synchronized(this) {
            if (tracks.size >= MusicUrls.MAX_TRACKS) throw MusicUrlException("Playlist is full (50 tracks)")
            var id = newId()
            // An 8-character id can repeat, so it is redrawn until no queued track has it.
            while (tracks.any { it.id == id }) id = newId()
            MusicTrack(id, url).also {
                tracks.add(it)
                saveLocked()
            }
        }
        // Listeners run after the lock is released, so they can call back into the store.
        onChanged()
        return track
    }

    /** Removes the track at [i]; the resume index follows its song. */
    fun removeAt(i: Int) {
        synchronized(this) {
            if (i !in tracks.indices) return
            tracks.removeAt(i)
            // The resume index follows its song: a later current track shifts down by one. If the
            // current track itself was removed, the next song takes its slot, or play wraps to 0
            // when it was last (5 tracks, index 4, remove 4 → index 0).
            index = when {
                tracks.isEmpty() -> 0
                index > i -> index - 1
                index >= tracks.size -> 0
                else -> index
            }
            saveLocked()
        }
        onChanged()
    }

    /** Swaps the track at [i] with the one at [i] + [delta]; no-op when either is out of range. */
    fun move(i: Int, delta: Int) {
        synchronized(this) {
            val j = i + delta
            if (i !in tracks.indices || j !in tracks.indices) return
            tracks[i] = tracks[j].also { tracks[j] = tracks[i] }
            // The current marker travels with the swapped song, so moving the playing track keeps
            // it current.
            index = when (index) {
                i -> j
                j -> i
                else -> index
            }
            saveLocked()
        }
        onChanged()
    }

    /** Makes the next track current, wrapping around at the end. */
    fun advance() {
        synchronized(this) {
            if (tracks.isEmpty()) return
            // Wraps at the end: 3 tracks, index 2 → 0.
            index = (index + 1) % tracks.size
            saveLocked()
        }
        onChanged()
    }

    /** Sets the volume (clamped to 0..100); saved to disk only when [persist]. */
    fun setVolume(v: Int, persist: Boolean = false) {
        // Without persist only the in-memory value changes; the next save writes it anyway.
        volume = v.coerceIn(0, 100)
        if (persist) synchronized(this) { saveLocked() }
    }

    /** Sets the playing flag and persists it. */
    fun setPlaying(p: Boolean) {
        playing = p
        synchronized(this) { saveLocked() }
    }

    /**
     * Callers already hold this monitor; JVM monitors are reentrant, so this does not block.
     */
    @Synchronized
    private fun saveLocked() {
        val target = file ?: return // no file path → in-memory only
        val text = json.encodeToString(
            MusicFile.serializer(),
            MusicFile(tracks.toList(), volume, playing, index)
        )
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(text)
        // File.renameTo cannot overwrite an existing file, so the target is
        // deleted first; if the delete or the rename fails, the text is
        // written straight into the target instead.
        if (!target.exists() || target.delete()) {
            if (!tmp.renameTo(target)) {
                target.writeText(text)
                tmp.delete()
            }
        } else {
            target.writeText(text)
            tmp.delete()
        }
    }

    companion object {
        private val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /** `music.json` in [config]'s directory; null when there is no path. */
        fun fileBeside(config: File?): File? =
            config?.absoluteFile?.parentFile?.let { File(it, "music.json") }

        /** Loads and sanitizes the given file (missing or unreadable → empty store). */
        fun load(file: File?): MusicStore {
            val store = MusicStore(file)
            if (file == null || !file.isFile) return store
            val parsed = try {
                // A leading byte-order mark is stripped so a file saved with one still parses.
                json.decodeFromString(MusicFile.serializer(), file.readText().removePrefix("\uFEFF"))
            } catch (_: Exception) {
                return store
            }
            // Re-validate every entry, give blank or duplicate ids fresh ones,
            // cap at 50 tracks, and clamp the record.
            val kept = ArrayList<MusicTrack>(parsed.tracks.size)
            val seen = HashSet<String>()
            for (t in parsed.tracks) {
                if (kept.size >= MusicUrls.MAX_TRACKS) break
                val url = runCatching { MusicUrls.check(t.url) }.getOrNull() ?: continue
                val id = t.id.ifBlank { newId() }.let { candidate ->
                    var cand = candidate
                    // A fresh id is drawn until it is unused within this load; duplicates keep
                    // their URL under a new id.
                    while (!seen.add(cand)) cand = newId()
                    cand
                }
                kept.add(MusicTrack(id, url))
            }
            synchronized(store) {
                store.tracks.addAll(kept)
                store.volume = parsed.volume.coerceIn(0, 100)
                store.playing = parsed.playing
                store.index = if (kept.isEmpty()) 0 else parsed.index.coerceIn(0, kept.lastIndex)
                // The file is rewritten only when tracks were dropped or volume or index had to be
                // clamped.
                if (kept.size != parsed.tracks.size ||
                    store.volume != parsed.volume ||
                    store.index != parsed.index
                ) {
                    store.saveLocked()
                }
            }
            return store
        }

        /** First 8 characters of a random UUID. */
        private fun newId(): String = UUID.randomUUID().toString().substring(0, 8)
    }
}
