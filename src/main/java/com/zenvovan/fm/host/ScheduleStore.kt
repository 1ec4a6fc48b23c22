/*
 * Holds schedule entries in memory and, when a file is given, mirrors them to JSON on disk. Reads
 * re-parse the file only when its modification time differs from the stamp, so outside edits are
 * picked up. Saves write a temp file, move it over the target and record the new stamp. Add and
 * remove read and then save in two separate locked calls.
 */
package com.zenvovan.fm.host

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ScheduleStore(private val file: File?) {

  private var cached: List<ScheduleEntry> = emptyList()
  private var stamp: Long = -1L


  @Synchronized
  fun entries(): List<ScheduleEntry> {
    val f = file ?: return cached
    // A missing file gives stamp 0 and an empty list, and the initial -1 forces the first load.
    val t = if (f.isFile) f.lastModified() else 0L
    if (t != stamp) {
      stamp = t
      // On a read or parse failure the previous entries are kept.
      runCatching {
        cached = if (t == 0L) emptyList()
        else json.decodeFromString<ScheduleFile>(f.readText()).entries
      }
    }
    return cached
  }

  @Synchronized
  fun save(list: List<ScheduleEntry>) {
    cached = list
    val f = file ?: return
    f.parentFile?.mkdirs()
    val tmp = File(f.parentFile, "${f.name}.tmp")
    tmp.writeText(json.encodeToString(ScheduleFile(entries = list)))
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    stamp = f.lastModified()
  }

  fun add(e: ScheduleEntry) {
    if (!e.valid()) throw IllegalArgumentException("invalid schedule entry")
    save(entries().filterNot { it.id == e.id }.plus(e))
  }

  fun remove(id: String) = save(entries().filterNot { it.id == id })

  fun newId(): String = "s" + (System.nanoTime() and 0xffffffffL).toString(36)

  companion object {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }


    fun fileBeside(configFile: File?): File? =
      configFile?.absoluteFile?.parentFile?.let { File(it, "schedule.json") }
  }
}
