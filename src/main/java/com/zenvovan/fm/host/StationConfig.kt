package com.zenvovan.fm.host

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * load compares instances of this data class structurally to decide whether the file needs
 * rewriting, so every field takes part in that check.
 */
@Serializable
data class StationConfig(
    val name: String = Product.DEFAULT_STATION,
    val languages: List<String> = listOf("en"),
    /** On-air language code, or the sentinel `auto`. Defaults to the first entry of [languages]
     *  that [Announcer] supports, else English. */
    val announcerLanguage: String = languages.firstOrNull { it in Announcer.languages } ?: "en",
    /** Languages considered when [announcerLanguage] is `auto`; see [enabledAnnouncerLanguages]. */
    val enabledLanguages: List<String> = listOf("en", "ur", "hi"),
    val idleGraceMs: Long = 3000,
    val webhookToken: String = java.util.UUID.randomUUID().toString().replace("-", ""),
    val port: Int = 8787,
    val bindAddress: String = "127.0.0.1",
    val maxListeners: Int = 50,
    val passcodeHashes: List<String> = emptyList(),
    val controlPlaneUrl: String? = null,
    val stationId: String? = null,
    val stationSecret: String? = null,
    val publicUrl: String? = null,
    val lanListeners: Boolean = false,
    val allowRemoteWebhook: Boolean = false,
    val encodedOutputs: Boolean = true,
    val ads: List<String> = emptyList(),
    val defaultAds: List<String> = emptyList(),
    val adSpots: List<AdSpot> = emptyList(),
    /** Where ads come from; `none` by default. */
    val adsSource: String = "none",
    val resellerWhiteLabel: Boolean = false,
    val companyWhiteLabel: Boolean = false,
    val termsText: String = "",
    val termsEditable: Boolean = false,
    /** `node` (default) or `firebase`; see [firebaseLinked]. */
    val controlPlaneMode: String = "node",
    val firebaseProjectId: String = "your-firebase-project-id",
    val firebaseApiKey: String? = null,
    val firebaseHostUid: String? = null,
    val firebaseRefreshToken: String? = null,
    val firebaseCompanyId: String? = null,
    val firebaseEmail: String? = null,
    val firebaseCompanyName: String? = null,
    val firebaseResellerName: String? = null,
    val portalBrandName: String? = null,
    val firebaseLanguages: List<String> = emptyList(),
    val firebaseResellerId: String? = null,
    val hostShortId: String? = null,
    val passcodes: List<HostPasscode> = emptyList(),
    val pendingDecrements: Int = 0,
    val licenseNumber: String? = null,
    val licensePrefix: String? = null,
    val internetPublish: Boolean = true,
    /** Pinned local port for the tunnel; 0 = not pinned, see [wantedTunnelPort]. */
    val tunnelLocalPort: Int = 0,
    val tunnelName: String? = null,
    val tunnelHostname: String? = null,
    val tunnelUuid: String? = null,
    val lastInternetUrl: String? = null,
    val addressRelay: String = "https://ntfy.sh",
    val provisioningClaimed: Boolean = false,
    /** Announcement playback loudness in percent. */
    val announcementVolumePercent: Int = AnnouncementLevel.DEFAULT_PERCENT,
    /** Marks that the one-time volume migration in [Companion.louderDefaultOnce] has been applied. */
    val announcementVolumeRev: Int = 1,
) {
    /** Firebase mode with an API key, refresh token and host UID all present. */
    val firebaseLinked: Boolean get() =
        controlPlaneMode == "firebase" && firebaseApiKey != null && firebaseRefreshToken != null && firebaseHostUid != null

    /** The Firestore control plane for this host; [onRefresh] is handed to it as its refresh callback. */
    fun firestore(onRefresh: (String) -> Unit = {}): FirestoreControlPlane =
        FirestoreControlPlane(firebaseProjectId, firebaseApiKey!!, firebaseRefreshToken, onRefreshToken = onRefresh)

    /** Accepts a passcode if any source does: host-side passcodes, the local hashes, and, when
     *  linked, Firestore or else the control plane. */
    fun verifier(): PasscodeVerifier =
        AnyOfPasscodes(listOf(HostSidePasscodes(hostShortId, passcodes), LocalPasscodes(passcodeHashes)) +
            if (firebaseLinked)
                listOf(FirestorePasscodes(firestore(), { firebaseHostUid!! }))
            else if (controlPlaneUrl != null && stationId != null)
                listOf(ControlPlanePasscodes(controlPlaneUrl, stationId))
            else emptyList())

    /** The name shown for this station, as decided by [SpokenBrand]. */
    val displayName: String get() = SpokenBrand.shown(this)

    /** The lower-cased on-air language; `auto` is kept, unsupported values fall back to English. */
    val onAirLanguage: String get() =
        announcerLanguage.lowercase().let { if (it == "auto" || it in Announcer.languages) it else "en" }

    /** A concrete [Announcer.languages] entry, never the `auto` sentinel. */
    val legacyDefaultLanguage: String get() =
        onAirLanguage.takeIf { it in Announcer.languages } ?: "en"

    /** The enabled languages that [Announcer] supports, lower-cased and distinct; English if none remain. */
    val enabledAnnouncerLanguages: List<String> get() =
        enabledLanguages.map { it.lowercase() }
            .filter { it in Announcer.languages }
            .distinct()
            .ifEmpty { listOf("en") }

    /** Loopback when [lanListeners] is on, otherwise [bindAddress]. */
    val mainBindAddress: String get() = if (lanListeners) "127.0.0.1" else bindAddress

    /** The pinned [tunnelLocalPort] if set, else port + 1 when that is a valid port, else 0. */
    val wantedTunnelPort: Int
        get() = tunnelLocalPort.takeIf { it > 0 }
            ?: if (port in 1..65534) port + 1 else 0

    // This also needs the secret, whereas verifier falls back to the control plane with only the
    // URL and station id.
    val controlPlaneLinked: Boolean
        get() = controlPlaneUrl != null && stationId != null && stationSecret != null

    companion object {
        // encodeDefaults so the saved file lists every field, not only the ones that differ from the defaults.
        private val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun defaultFile(): File =
            File(System.getProperty("user.home"), ".radiohost/station.json")

        fun load(f: File = defaultFile()): StationConfig {
            // First run: write a default config so the file exists.
            if (!f.exists()) {
                // An empty token replaces the random default so that WebhookTokenStore.ensure
                // supplies it, as on the load path below.
                val c = WebhookTokenStore.ensure(StationConfig(webhookToken = ""), f)
                save(c, f)
                return c
            }
            // Strip a UTF-8 byte-order mark, which the JSON parser rejects.
            val text = f.readText().removePrefix("\uFEFF")
            // Malformed JSON throws here and the exception leaves load. Keys this class does not
            // declare are dropped by ignoreUnknownKeys and are not written back by a later save.
            val c = json.decodeFromString<StationConfig>(text)
            // A missing or blank token in the file must not be replaced by the randomly generated
            // default, so hand an empty token to WebhookTokenStore.ensure instead.
            val raw = runCatching {
                ((json.parseToJsonElement(text) as? JsonObject)?.get("webhookToken") as? JsonPrimitive)?.content
            }.getOrNull()?.takeIf { it.isNotBlank() }
            // The token is settled before the volume migration, and both work from the same file
            // text read above.
            val ensured = louderDefaultOnce(
                WebhookTokenStore.ensure(if (raw == null) c.copy(webhookToken = "") else c, f),
                text)
            // Write back only when something changed.
            if (ensured != c) save(ensured, f)
            // The returned config is the ensured one, whether or not it differed from the file.
            return ensured
        }

        /** For a file without `announcementVolumeRev`: raise a volume of 100 to 130 once and set the
         *  revision, so later values of 100 are kept. */
        fun louderDefaultOnce(c: StationConfig, fileText: String): StationConfig {
            // The decoded config always reports revision 1 through its default, so the raw file
            // text is checked instead. A file that already names the key keeps its volume as is.
            if (hasKey(fileText, "announcementVolumeRev")) return c
            // Example: a file without the key and a volume of 100 comes back as 130 with revision
            // 1, while a volume of 80 stays 80. Since save writes defaults, the key is then in the
            // file and this never runs for it again.
            return c.copy(
                announcementVolumePercent = if (c.announcementVolumePercent == AnnouncementLevel.OLD_DEFAULT_PERCENT)
                    AnnouncementLevel.DEFAULT_PERCENT else c.announcementVolumePercent,
                announcementVolumeRev = 1)
        }

        /**
         * A parsed value that is not a JSON object counts as lacking the key; only a parse failure
         * counts as having it.
         */
        private fun hasKey(text: String, key: String): Boolean =
            runCatching { (json.parseToJsonElement(text) as? JsonObject)?.containsKey(key) == true }
                .getOrDefault(true) // unparseable text counts as having the key

        fun save(c: StationConfig, f: File = defaultFile()) {
            f.parentFile.mkdirs()
            f.writeText(json.encodeToString(c))
            // The mirror runs after the write, so the mirrored token is the one just saved.
            WebhookTokenStore.mirror(f, c.webhookToken)
        }
    }
}
