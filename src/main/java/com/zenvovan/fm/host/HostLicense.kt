/*
 * Generates, checks and round-trips host license data: a number of the form AH-YYYYMM-six digits,
 * whose last four digits become a login prefix joined to a passcode as the host login. Both build
 * and parse return a FilePayload whose prefix and hostLogin are recomputed from the number and
 * passcode, so what write emits parses back to an equal payload. importFromDisk loads the station
 * config, takes a picked file or the newest candidate from findFiles over searchDirs, parses it,
 * merges it through apply and saves only when the config changed. One SecureRandom backs every
 * generated passcode and digit string.
 */
package com.zenvovan.fm.host

import java.io.File
import java.io.FileFilter
import java.security.SecureRandom
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Host license import/export.
 *
 * Writes and reads the **JSON** `host.license` file and implements the
 * license number + passcode scheme (both end in the same [hostLogin] format).
 *
 *   License number : `AH-YYYYMM-483219` (last-4 derive the login prefix)
 *   Prefix         : last four digits = the login prefix
 *   Host Passcode  : random token
 *   Host Login     : `####-passcode`        (e.g. `2786-gau1cj17`)
 */
object HostLicense {
    /** Default on-disk name of the license file. */
    const val FILE_NAME = "host.license"
    /**
     * write puts this into every file, and parse rejects any file whose "kind" differs.
     */
    const val KIND = "zenvovan-host-license"
    const val PREFIX_LEN = 4

    /**
     * Anchored, so parseNumber's trimmed, uppercased text must match whole; "ah-202611-482719 " is
     * accepted as "AH-202611-482719".
     */
    private val NUMBER = Regex("""^AH-(\d{6})-(\d{6})$""")
    /**
     * The passcode part is greedy, so hyphens stay in it: "2786-ab-c" splits into "2786" and
     * "ab-c".
     */
    private val LOGIN = Regex("""^(\d{4})-(.+)$""")
    private val rnd = SecureRandom()

    /**
     * Whether built or parsed, hostLogin always equals hostLogin(prefix, hostPasscode).
     */
    data class FilePayload(
        val licenseNumber: String,
        val prefix: String,
        val hostPasscode: String,
        val hostLogin: String,
        val radioPasscode: String? = null,
        val stationName: String? = null,
        val issuedAt: String? = null,
    ) {
        /** Digits-only license number (for comparisons/keys). */
        val digits: String get() = HostLicense.digits(licenseNumber)
    }

    // --- License number / passcode scheme ------------------------------------

    /** `AH-<YYYYMM>-<6 digits>`. */
    fun generateNumber(yearMonth: String = currentYearMonth(),
                       unique6: String = randomDigits(6)): String {
        // Defaults are evaluated per call, so each call without arguments draws fresh random
        // digits.
        require(yearMonth.matches(Regex("""\d{6}"""))) { "yearMonth must be YYYYMM" }
        require(unique6.matches(Regex("""\d{6}"""))) { "unique part must be 6 digits" }
        return "AH-$yearMonth-$unique6"
    }

    /**
     * The month is taken in a fixed zone, so near a month boundary it can differ from the
     * machine's local month; March 2026 formats as "202603".
     */
    fun currentYearMonth(zone: ZoneId = ZoneId.of("America/Toronto")): String {
        val ym = YearMonth.from(ZonedDateTime.now(zone))
        return "%04d%02d".format(ym.year, ym.monthValue)
    }

    /** Strip a license number to its digits. */
    fun digits(number: String): String = number.filter { it.isDigit() }

    /** Login prefix = last four digits of the license number. */
    fun prefix(number: String): String {
        // Example: "AH-202611-482719" gives digits "202611482719" and prefix "2719".
        val d = digits(number)
        require(d.length >= PREFIX_LEN) { "license number has no digits" }
        return d.takeLast(PREFIX_LEN)
    }

    /** Host Login = `prefix-passcode` (e.g. `2786-gau1cj17`). */
    fun hostLogin(prefix: String, passcode: String): String {
        // Non-digits are dropped first, so "27-86" is accepted as "2786"; anything but exactly
        // four digits fails.
        val p = digits(prefix)
        require(p.length == PREFIX_LEN) { "prefix must be $PREFIX_LEN digits" }
        require(passcode.isNotBlank()) { "host passcode is required" }
        return "$p-$passcode"
    }

    /** Split a Host Login into `(prefix, passcode)`, or throw. */
    fun parseLogin(login: String): Pair<String, String> {
        val m = LOGIN.matchEntire(login.trim())
            ?: throw IllegalArgumentException("Host login must be ####-passcode")
        val prefix = m.groupValues[1]
        // Trimming the whole login first means "2786-   " no longer matches the regex; this trim
        // only cleans space after the hyphen.
        val passcode = m.groupValues[2].trim()
        require(passcode.isNotEmpty()) { "Host login is missing the passcode" }
        return prefix to passcode
    }

    /**
     * The returned uppercase form is the canonical number that apply compares against.
     */
    fun parseNumber(number: String): String {
        val n = number.trim().uppercase()
        require(NUMBER.matches(n)) { "License number must look like AH-202611-482719" }
        return n
    }

    /** Random host passcode (letters and digits, without look-alike characters). */
    fun generatePasscode(len: Int = 8): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        // Each character is an independent uniform pick by index into the alphabet.
        return (1..len).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
    }

    /**
     * Adding 0..9 to '0' yields a digit character; leading zeros are kept, so "004217" is
     * possible.
     */
    fun randomDigits(len: Int): String =
        (1..len).map { ('0' + rnd.nextInt(10)) }.joinToString("")

    // --- JSON file -----------------------------------------------------------

    fun build(licenseNumber: String, hostPasscode: String,
              radioPasscode: String? = null, stationName: String? = null,
              issuedAt: String? = null): FilePayload {
        // Blank optional strings become null here, so write leaves those keys out.
        val n = parseNumber(licenseNumber)
        val pre = prefix(n)
        return FilePayload(n, pre, hostPasscode, hostLogin(pre, hostPasscode),
            radioPasscode?.takeIf { it.isNotBlank() }, stationName?.takeIf { it.isNotBlank() },
            issuedAt)
    }

    fun write(payload: FilePayload): String {
        val o = buildJsonObject {
            put("v", 1)
            put("kind", KIND)
            put("licenseNumber", payload.licenseNumber)
            put("prefix", payload.prefix)
            put("hostLogin", payload.hostLogin)
            put("hostPasscode", payload.hostPasscode)
            payload.radioPasscode?.let { put("radioPasscode", it) }
            payload.stationName?.let { put("stationName", it) }
            payload.issuedAt?.let { put("issuedAt", it) }
        }
        // Optional keys are present only when non-null; "v" is always 1.
        return Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), o)
    }

    fun parse(text: String): FilePayload {
        // A leading byte-order mark, as some editors save, would otherwise make the JSON parser
        // fail.
        val raw = text.removePrefix("\uFEFF").trim()
        // Malformed JSON or a non-object top level both surface as IllegalArgumentException.
        val o = runCatching { Json.parseToJsonElement(raw).jsonObject }
            .getOrElse { throw IllegalArgumentException("not a host.license file") }
        if (o.optionalString("kind") != KIND)
            throw IllegalArgumentException("not a Northwind host.license file")
        val n = parseNumber(o.optionalString("licenseNumber")
            ?: throw IllegalArgumentException("licenseNumber missing"))
        val pre = prefix(n)
        // A missing prefix key counts as the computed one; a present one must match.
        if ((o.optionalString("prefix") ?: pre) != pre)
            throw IllegalArgumentException("prefix does not match the last four digits of the license")
        // Without hostPasscode, the passcode half of hostLogin is used instead.
        val pass = o.optionalString("hostPasscode")
            ?: o.optionalString("hostLogin")?.let { parseLogin(it).second }
            ?: throw IllegalArgumentException("hostPasscode missing")
        // When hostLogin is absent it is synthesized, so the two checks below pass; a stored login
        // must agree in both prefix and passcode.
        val login = o.optionalString("hostLogin") ?: hostLogin(pre, pass)
        val (lp, lc) = parseLogin(login)
        if (lp != pre) throw IllegalArgumentException("hostLogin prefix does not match the license")
        if (lc != pass) throw IllegalArgumentException("hostLogin does not match hostPasscode")
        return FilePayload(n, pre, pass, hostLogin(pre, pass),
            o.optionalString("radioPasscode"), o.optionalString("stationName"),
            o.optionalString("issuedAt"))
    }

    // --- Disk discovery + import --------------------------------------------

    /** Places to scan for a `host.license` file. */
    fun searchDirs(): List<File> {
        val home = File(System.getProperty("user.home"))
        val appDir = runCatching {
            // The code source location may be unavailable or not a file URI; runCatching turns
            // that into null, which listOfNotNull drops.
            File(HostLicense::class.java.protectionDomain.codeSource.location.toURI()).parentFile
        }.getOrNull()
        return listOfNotNull(
            appDir,
            File(System.getProperty("user.dir")),
            File(home, "Downloads"),
            File(home, "Desktop"),
            StationConfig.defaultFile().parentFile,
        ).distinct()
    }

    /** Files in [dirs] that look like a `host.license`, newest first. Cheap: small files, no recursion. */
    fun findFiles(dirs: List<File> = searchDirs()): List<File> = dirs
        .flatMap { d ->
            d.listFiles(FileFilter { f ->
                f.isFile && f.length() in 1L until 64_000L && looksLikeLicenseName(f.name)
            })?.toList() ?: emptyList()
        }
        .sortedByDescending { it.lastModified() }

    fun looksLikeLicenseName(name: String): Boolean {
        val n = name.lowercase()
        // Case-insensitive: "Host.License", "host.license.json" and "host (1).license" all
        // qualify.
        return n == FILE_NAME || n == "$FILE_NAME.json"
            || (n.startsWith("host") && (n.endsWith(".license") || n.endsWith(".license.json")))
    }

    /** Apply a payload onto the existing config, or throw if bound to a different license. */
    fun apply(cfg: StationConfig, payload: FilePayload): StationConfig {
        val current = cfg.licenseNumber
        // The stored number goes through parseNumber too, so a malformed stored value throws here.
        if (!current.isNullOrBlank() && parseNumber(current) != payload.licenseNumber)
            throw IllegalArgumentException("This Host is already bound to license $current")
        // The station name changes only when the payload carries a non-blank one.
        return cfg.copy(
            name = payload.stationName?.takeIf { it.isNotBlank() } ?: cfg.name,
            licenseNumber = payload.licenseNumber,
            licensePrefix = payload.prefix,
        )
    }

    fun importFile(file: File): FilePayload = parse(file.readText())

    /** Pick up a `host.license` from disk and apply it; null if none is found, nothing changed or the import failed. */
    fun importFromDisk(cfgFile: File = StationConfig.defaultFile(),
                       dirs: List<File> = searchDirs(),
                       picked: File? = null,
                       log: (String) -> Unit = {}): StationConfig? {
        val cfg = StationConfig.load(cfgFile)
        // An explicitly picked file wins; otherwise only the newest candidate is tried, with no
        // fallback to older ones.
        val file = picked ?: findFiles(dirs).firstOrNull() ?: return null
        return try {
            val payload = importFile(file)
            val next = apply(cfg, payload)
            // Data-class equality means the same license and prefix are already applied, so
            // nothing is saved.
            if (next == cfg) {
                log("License ${payload.licenseNumber} already on this Host (prefix ${payload.prefix})"); null
            } else {
                StationConfig.save(next, cfgFile)
                log("Imported license ${payload.licenseNumber} (prefix ${payload.prefix}) from ${file.name}")
                next
            }
        } catch (e: Exception) {
            // Parse, binding and save failures all end here: logged, null returned.
            log("License import failed: ${e.message}"); null
        }
    }

    /**
     * A missing key, JSON null or blank string gives null; an object or array under the key makes
     * jsonPrimitive throw.
     */
    private fun JsonObject.optionalString(k: String): String? =
        this[k]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
}
