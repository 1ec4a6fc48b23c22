package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import java.io.File
import kotlinx.coroutines.delay

/** The window's Internet tunnel: the running one, if any, and its last status (Compose state). */
object HostInternet {
    var status: TunnelStatus by mutableStateOf(TunnelStatus())
    @Volatile internal var tunnel: CloudflareTunnel? = null
}

/**
 * Publishes the live station [rt] on the Internet when `internetPublish` is on: starts the tunnel
 * against its tunnel port (the named tunnel once one is set up, e.g. by a provision claim), and
 * hands each live address to the runtime (which uploads it to the relay) and to station.json.
 */
fun HostApp.startInternet(rt: HostRuntime) {
    val port = rt.server.publicPort
    if (!rt.cfg.internetPublish || port == null) return
    // Read from the file, so a named tunnel claimed since the window opened is used.
    val c = runCatching { StationConfig.load(configFile) }.getOrDefault(rt.cfg)
    stopInternet()
    HostInternet.tunnel = CloudflareTunnel(
        log = ::log,
        onStatus = { s ->
            HostInternet.status = s
            if (s.live) {
                rt.internetUrl = s.url
                if (InternetPublish.persist(configFile, s) != null) reloadCfg()
            }
        },
        pidFile = File(Cloudflared.dataDir(configFile), "cloudflared.pid"),
    ).also { it.ensure(port, InternetPublish.namedTunnel(c)) }
}

/** Ends the tunnel process; its status goes back to OFF. */
fun HostApp.stopInternet() {
    HostInternet.tunnel?.close()
    HostInternet.tunnel = null
}

/** The Station tab's Internet card: the address with its QR code, the relay upload state and
 *  Change address (saved to station.json; used from the next go-live). */
@Composable
fun StationInternetCard(app: HostApp) {
    val rt = app.runtime
    val linked = app.cfg.firebaseLinked
    // The publisher's upload state is plain fields, so it is re-read every few seconds.
    val upload by produceState(InternetPublish.uploadLine(rt?.addressPublisher, linked), rt, linked) {
        while (true) { value = InternetPublish.uploadLine(rt?.addressPublisher, linked); delay(2_000) }
    }
    // Read at go-live: the tunnel follows a change from the next start.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(app.cfg.internetPublish, { on ->
            runCatching {
                StationConfig.save(StationConfig.load(app.configFile).copy(internetPublish = on), app.configFile)
                app.reloadCfg()
            }.onFailure { app.log("Could not save: ${it.message}") }
        }, colors = hostCheckboxColors())
        Text(L("Publish on the Internet"))
    }
    InternetCard(
        status = HostInternet.status,
        enabled = app.cfg.internetPublish,
        live = rt != null,
        webhookPort = rt?.server?.port ?: app.cfg.port,
        upload = upload,
        cfg = app.cfg,
        onChangeAddress = { name, host ->
            val next = InternetPublish.changeAddress(StationConfig.load(app.configFile), name, host)
            if (next == null) L("This is not a usable address, e.g. radio.example.com")
            else runCatching {
                StationConfig.save(next, app.configFile)
                app.reloadCfg()
                app.log("Internet address saved: ${TunnelUrl.namedUrl(next.tunnelHostname) ?: "quick tunnel"}")
            }.exceptionOrNull()?.message
        },
    )
}
