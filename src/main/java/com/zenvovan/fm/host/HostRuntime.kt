package com.zenvovan.fm.host

import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Owns the running host: the HTTP server, its channels, the heartbeats, and clean teardown. */
class HostRuntime(
    cfg: StationConfig,
    tts: TtsEngine = defaultTts(),
    /** Explicit passcode verifier; null → a reloading set over [configFile],
     *  else the config's own verifier. */
    verifier: PasscodeVerifier? = null,
    lanAddrs: List<String> = if (cfg.lanListeners) Lan.addresses() else emptyList(),
    /** The config file: live config, passcodes, ads, call-ins and the short id
     *  sit beside it. Null when there is none. */
    configFile: File? = null,
    /** UDP port for LAN discovery. */
    udpPort: Int = Discovery.UDP_PORT,
    /** Advertise the station over mDNS. */
    mdnsEnabled: Boolean = true,
    /** Stand up the music [MusicController]; also the default for [callInAuto]
     *  and [stationWelcome]. */
    enableMusic: Boolean = false,
    /** The music store; when null (and music is on) one is loaded beside the config file. */
    musicStore: MusicStore? = null,
    /** Opens music tracks; defaults to an HTTP opener. */
    musicOpener: TrackOpener? = null,
    /** Air call-ins automatically. */
    callInAuto: Boolean = enableMusic,
    /** HTTP client for the auto call-in air; defaults to a JDK client with a 45 s timeout. */
    callInHttp: AiHttp? = null,
    /** Greet listeners when a channel starts. */
    stationWelcome: Boolean = enableMusic,
) : AutoCloseable {
    val cfg = cfg
    init { AnnouncementLevel.percent = cfg.announcementVolumePercent }
    val tts: TtsEngine = PronouncingTts.wrap(tts)
    /**
     * A passed store turns music on even when enableMusic is false. callInAuto, stationWelcome and
     * musicActive still follow enableMusic, not whether music exists.
     */
    val music: MusicController? = if (!enableMusic && musicStore == null) null else
        MusicController(musicStore ?: MusicStore.load(MusicStore.fileBeside(configFile)),
            musicOpener ?: HttpTrackOpener())
    private val langSource = LiveLanguages(cfg, configFile)
    /**
     * ffmpeg is looked up only when encoded outputs are configured. Without it, mp3/hls stays off.
     */
    private val ffmpeg = if (cfg.encodedOutputs) Ffmpeg.find() else null

    /**
     * A StreamEncoder that fails to build gives that broadcaster no encoder. Channel creation
     * still goes ahead.
     */
    val channels = ChannelManager(
        enabled = langSource::get,
        idleGraceMs = cfg.idleGraceMs,
        encoderFactory = ffmpeg?.let { f ->
            { b: Broadcaster -> runCatching { StreamEncoder(b, f) }.getOrNull() }
        },
        // With music on, every broadcaster carries the music feed at the store's volume.
        broadcasterFactory = {
            val m = music
            if (m == null) Broadcaster()
            else Broadcaster(music = m.bus.subscribe(),
                volumePercent = { m.store.volume })
        },
        defaultLang = { cfg.legacyDefaultLanguage },
    )
    val signals = SignalService(tts, channels,
        opens = TradeOpenBook.of(configFile))

    /** Live view of the config file. */
    private val liveCfg = LiveConfig(cfg, configFile)

    /** Ad videos in an `ads` folder beside the config; null when there is no
     *  config file. */
    val adsDir: File? = configFile?.absoluteFile?.parentFile?.let {
        // A failed mkdirs is ignored, so the folder may still be missing.
        File(it, "ads").also { d -> runCatching { d.mkdirs() } }
    }

    /** Call-in spool beside the config, else a fresh temp folder. */
    val callInDir: File = CallInQueue.dirBeside(configFile)
        ?: File(System.getProperty("java.io.tmpdir"), "station-call-in-${System.nanoTime()}")

    /**
     * The server starts inside this initializer. Channel log lines are routed to it only after
     * start returns.
     */
    val server = HostServer(cfg, signals, channels,
        // Explicit verifier wins; else a live-reloading set over the config
        // file; else the config's own verifier.
        verifier ?: (configFile?.let(::ReloadingPasscodes) ?: cfg.verifier()),
        encodedOutputs = ffmpeg != null, liveConfig = liveCfg::get,
        adsDir = adsDir, callIns = CallInQueue(callInDir),
        chat = CommunityChat(CommunityChat.dirBeside(configFile))).start(lanAddrs)
        .also { s -> channels.log = { s.log(it) } }
        // Read the chat admin key once at startup; failures are ignored.
        .also { s -> runCatching { s.chat.getAdminKey() } }

    /** The station-wide auto call-in air; null when [callInAuto] is off. */
    val callInAir: CallInAutoAir? = if (!callInAuto) null else
        server.callIns.let { queue ->
            // Beside the config file, else beside the default config.
            val configDir = (configFile?.absoluteFile?.parentFile
                ?: StationConfig.defaultFile().absoluteFile.parentFile)!!
            CallInAutoAir(queue, channels, tts,
                keysDir = configDir,
                http = callInHttp ?: JdkAiHttp(Duration.ofSeconds(45)),
                station = { SpokenBrand.stationName(liveCfg.get()) },
                whiteLabel = { SpokenBrand.isWhiteLabel(liveCfg.get()) },
                log = { server.log(it) })
        }

    /** The station-entry greeting, spoken when a channel starts; a failing
     *  greeting never stops the channel. */
    val welcome: StationWelcome? = if (!stationWelcome) null else
        StationWelcome(liveCfg::get, { l, t -> signals.say(l, t) }).also { w ->
            channels.onStart = { lang -> runCatching { w.onChannelStart(lang) } }
        }

    /**
     * Discovery runs only when the server bound at least one LAN address. A responder that cannot
     * start is logged and left off instead of failing the host.
     */
    val udpResponder: UdpResponder? = if (server.lanBound.isEmpty()) null else runCatching {
        UdpResponder({ server.stationLabel() }, server.port, udpPort,
            languages = { channels.enabledLanguages() },
            log = { server.log(it) })
    }.onFailure { server.log("LAN discovery (UDP $udpPort) off: ${it.message}") }.getOrNull()

    val mdns: MdnsAdvertiser? = if (server.lanBound.isEmpty() || !mdnsEnabled) null
    else MdnsAdvertiser(server.stationLabel(), server.port, lanAddrs) { server.log(it) }

    /** The addresses the server bound on the LAN, as URLs. */
    val lanUrls: List<String>
        get() = server.lanBound.map { "http://$it" }

    /** The LAN URLs that serve right now: when bound to 0.0.0.0 every current address
     *  serves; otherwise only the bound addresses whose IP is still current. */
    fun reachableLanUrls(current: List<String> = Lan.addresses()): List<String> =
        if (cfg.mainBindAddress == "0.0.0.0") current.map { "http://$it:${server.port}" }
        else server.lanBound.filter { b -> current.any { b.startsWith("$it:") } }
            .map { "http://$it" }

    /**
     * Both addressPublisher and firestoreHeartbeat are declared further down, so a set made during
     * construction reads them as null and the safe calls skip them.
     */
    @Volatile var internetUrl: String? = null
        set(v) {
            // Compare before assigning, so setting the same address again neither logs nor
            // re-uploads it. Setting null clears the address quietly.
            val changed = v != field; field = v
            if (changed && v != null) {
                server.log("Internet address: $v — uploading it so phones join with the passcode only")
                // Hand the new address to the publisher ...
                runCatching { addressPublisher?.setUrl(v) }
                // ... and beacon the change.
                runCatching { firestoreHeartbeat?.changed() }
            }
        }

    /** The station's short id, from the config; a Firebase-linked station
     *  without one mints one and saves it to the config file. */
    private val shortId: String? = if (!cfg.firebaseLinked) cfg.hostShortId else
        cfg.hostShortId ?: PasscodeFormat.newShortId().also { id ->
            if (configFile != null) runCatching {
                // Reload before saving so the write keeps the file's other fields. If the save
                // fails, the minted id is used for this run only and is minted again next start.
                StationConfig.save(StationConfig.load(configFile).copy(hostShortId = id), configFile)
            }
        }

    // The config file, for live reads.
    private val cfgFile: File? = configFile

    // Re-read the short id from the file on demand; fall back to the startup one.
    private fun currentShortId(): String? = cfgFile?.let { runCatching { StationConfig.load(it).hostShortId }.getOrNull() } ?: shortId

    /** Firestore heartbeat for Firebase-linked stations: beacons the live state,
     *  saves a new token, adopts a portal brand rename and collects operator
     *  messages. Null otherwise. */
    val firestoreHeartbeat: FirestoreHeartbeat? = if (!cfg.firebaseLinked) null else {
        // Each new token is merged into a fresh load of the file, like the short id.
        val plane = cfg.firestore { t -> if (configFile != null) runCatching {
            StationConfig.save(StationConfig.load(configFile).copy(firebaseRefreshToken = t), configFile)
        } }
        FirestoreHeartbeat(
            fs = plane,
            companyId = cfg.firebaseCompanyId,
            state = ::liveState,
            log = { server.log(it) },
            publicInfo = { currentShortId() to cfg.firebaseResellerId },
            // Save the portal's brand name to the config, only when it changed.
            onBrand = { name ->
                if (configFile != null) runCatching {
                    val c = StationConfig.load(configFile)
                    // Trimmed, with blank treated as no brand: "  North  " saves "North", and " "
                    // clears the stored name.
                    val next = name?.trim()?.takeIf { it.isNotEmpty() }
                    // Saving only on a real change avoids rewriting the config file on every beat.
                    if (c.portalBrandName != next)
                        StationConfig.save(c.copy(portalBrandName = next), configFile)
                }
                Unit
            },
            onMessages = { m ->
                server.messages.add(m)
                if (m.isNotEmpty()) server.log("messages: ${m.size} new for listeners")
            })
    }

    // Every 30 s, beacon at once when the LAN addresses or the ads folder changed.
    private val addrWatch = firestoreHeartbeat?.let { hb ->
        var last = reachableLanUrls()
        var lastAds = Ads.folder(adsDir)
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "arz-addr-watch").apply { isDaemon = true } }
            .also { exec ->
                exec.scheduleWithFixedDelay({
                    // A task that throws stops a fixed-delay schedule from running again, so every
                    // tick is wrapped to keep the watch alive.
                    runCatching {
                        val now = reachableLanUrls()
                        // Lists compare in order, so the same URLs in a new order also count as a
                        // change and beacon.
                        if (now != last) { last = now; server.log("LAN address changed: $now"); hb.changed() }
                        val ads = Ads.folder(adsDir)
                        if (ads != lastAds) { lastAds = ads; server.log("ads folder: ${ads.size} video(s)"); hb.changed() }
                    }
                }, 30, 30, TimeUnit.SECONDS)
            }
    }

    /** Publishes the station's address to the configured relay (https, or a
     *  local relay on http://127.0.0.1); null when none is set. */
    val addressPublisher: AddressPublisher? = cfg.addressRelay.trim().takeIf { it.startsWith("https://") || it.startsWith("http://127.0.0.1") }
        ?.let { relay ->
            // live read — console passcode edits reach the relay
            AddressPublisher(relay,
                codes = { val c = liveCfg.get(); Pair(c.hostShortId ?: currentShortId(), AddressPublisher.plainCodes(c, cfgFile)) },
                log = { server.log(it) })
        }

    /** The control-plane heartbeat, for control-plane-linked stations that are
     *  not Firebase-linked. */
    val heartbeat: Heartbeat? = if (!cfg.controlPlaneLinked || cfg.firebaseLinked) null
    else {
        // controlPlaneLinked holds only when the URL, station id and secret are all set, so these
        // never throw.
        val client = ControlPlaneClient(cfg.controlPlaneUrl!!)
        Heartbeat(client, cfg.stationId!!, cfg.stationSecret!!, announcerLanguage = cfg.legacyDefaultLanguage) { server.log(it) }
    }

    // Log the music player's events.
    init { music?.player?.onEvent = { server.log("music: $it") } }

    /** Persisted listener counts, sampled once a minute; every fifth sample is
     *  saved, and [close] saves the rest. */
    val stats = ListenerStats(ListenerStats.fileBeside(configFile))
    /**
     * Unsaved samples since the last fifth are kept in memory until close saves them.
     */
    private val statsTimer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "arz-stats").apply { isDaemon = true }
    }.also { exec ->
        var n = 0
        exec.scheduleWithFixedDelay({
            // Wrapped for the same reason as the address watch. n only advances after a sample
            // succeeds, so a save comes every fifth successful sample, which is about five
            // minutes.
            runCatching {
                stats.sample(channels.listenerCounts())
                n++
                if (n % 5 == 0) stats.save()
            }
        }, 60, 60, TimeUnit.SECONDS)
    }

    /** Runs the scheduled tasks; `musicActive` tells it whether music is on. */
    val schedule: ScheduleRunner = ScheduleRunner(
        ScheduleStore(ScheduleStore.fileBeside(configFile)),
        say = { lang, text -> signals.say(lang, text) },
        activeLanguages = channels::enabledLanguages,
        music = music,
        log = { server.log(it) },
        musicActive = enableMusic)

    init {
        server.stats = stats
        // Gives a label only while a track is playing; otherwise null.
        server.nowPlayingTrack = { music?.store?.status(null)?.takeIf { it.playing }?.label }
        server.diagnostics = {
            val c = liveCfg.get()
            Diagnostics.report(linkedMapOf(
                "station" to server.stationLabel(),
                "main port" to "${server.port} (bind ${cfg.mainBindAddress})",
                "internet publish" to if (cfg.internetPublish) "on (local port ${server.publicPort})" else "off",
                "internet address" to (internetUrl ?: c.publicUrl ?: "none yet"),
                "lan" to server.lanBound.joinToString().ifEmpty { "off" },
                "languages" to channels.enabledLanguages().joinToString(),
                "listeners" to "${channels.totalListeners()} of ${cfg.maxListeners} (${channels.listenerCounts()})",
                "mp3/hls (ffmpeg)" to if (ffmpeg != null) "on" else "off",
                "music" to (music?.let { m -> m.store.status(m.player.error) }
                    ?.let { "${it.count} tracks, playing=${it.playing}, error=${it.error ?: "none"}" } ?: "off"),
                "firebase linked" to cfg.firebaseLinked.toString(),
                "stats" to stats.todayLine(),
            ), Diagnostics.tail(HostUiErrors.file(configFile ?: StationConfig.defaultFile()), 60))
        }
    }

    private fun liveState(): FirestoreHeartbeat.HostLiveState {
        // A runtime internet address set on this object wins over the config's publicUrl.
        val pub = internetUrl ?: cfg.publicUrl
        val addrs = liveAddresses(pub, reachableLanUrls())
        // Live read of the config file, so a rename reaches the beacon without a restart.
        val shown = cfgFile?.let { runCatching { StationConfig.load(it).displayName }.getOrNull() } ?: cfg.displayName
        // An unreadable live config means no passcodes, so presence reports nobody online.
        val pass = runCatching { liveCfg.get().passcodes }.getOrDefault(emptyList())
        // Window in ms is two heartbeat periods. The default 300 s period gives 2 * 300 * 1000 =
        // 600 000 ms, so a passcode seen in the last ten minutes counts as online.
        val window = 2 * (firestoreHeartbeatPeriodSec ?: 300) * 1000
        return FirestoreHeartbeat.HostLiveState(
            status = "online", listeners = channels.totalListeners(),
            languages = channels.enabledLanguages(),
            address = addrs.joinToString(",").ifEmpty { null },
            hint = if (server.lanBound.isNotEmpty()) "lan" else null,
            addresses = addrs, publicAddress = pub,
            port = server.port,
            hostAds = Ads.folder(adsDir),
            stationName = shown,
            online = server.presence.online(pass, window),
            roster = server.presence.roster(pass),
            lastSignal = signals.lastSignal)
    }

    /**
     * Null when there is no Firestore heartbeat, and then liveState falls back to 300 s.
     */
    private val firestoreHeartbeatPeriodSec: Long? get() = firestoreHeartbeat?.periodSec

    /**
     * Scheduled work and timers stop before the services they call. The server closes after the
     * beacons and discovery that advertise it. Channels close before music, because every
     * broadcaster subscribes to the music bus.
     */
    override fun close() {
        schedule.close()
        statsTimer.shutdownNow(); runCatching { stats.save() }
        callInAir?.close()
        addressPublisher?.close(); heartbeat?.close(); addrWatch?.shutdownNow(); firestoreHeartbeat?.close()
        udpResponder?.close(); mdns?.close()
        server.close()
        channels.close(); music?.close()
    }
}
