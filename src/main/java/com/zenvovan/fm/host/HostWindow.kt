/*
 * Starts the desktop host and builds its window. main runs the host either under the supervisor or
 * directly; runHost installs error handling, takes the single-instance lock, starts the start-up
 * work in the background and opens the window. HostApp keeps runtime, cfg and prefs in Compose
 * state, so changing one recomposes what reads it. HostScreen stacks the update banner, the tab
 * row, the chosen tab beside the radio panel, and the activity log, and ThemeTab edits the window
 * preferences.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import kotlin.system.exitProcess

/** What the window's tabs share: the station file, the running station and the activity log. */
class HostApp(val configFile: File = StationConfig.defaultFile()) {
    /** Activity log, newest first. */
    val logs: SnapshotStateList<String> = mutableStateListOf()
    /** The running station; null while stopped. */
    var runtime: HostRuntime? by mutableStateOf(null)
    /**
     * Loaded once at construction; after that only reloadCfg refreshes it, so code that saves
     * station.json calls reloadCfg for the window to show the change.
     */
    var cfg: StationConfig by mutableStateOf(loadCfg())
    var prefs: UiPrefs by mutableStateOf(HostUiStore.load())
    /** The window language. */
    val uiLang: String get() = HostStrings.normalize(prefs.uiLanguage)

    /**
     * Hands the message and the logs list to HostLogLines together with the UI error handler.
     */
    fun log(message: String) = HostLogLines.postAppend(logs, message, HostUiErrors::onUi)

    fun reloadCfg() { cfg = loadCfg() }

    /**
     * Any failure in load gives a default StationConfig, so the window still opens.
     */
    private fun loadCfg(): StationConfig = runCatching { StationConfig.load(configFile) }.getOrElse { StationConfig() }

    /** Saves [next] and applies it to the window at once. */
    fun savePrefs(next: UiPrefs) {
        // prefs is set even when saving fails, so the window follows the choice for this run, and
        // only the log shows that it was not stored.
        runCatching { HostUiStore.save(next) }.onFailure { log("Could not save window settings: ${it.message}") }
        prefs = next
    }
}

/** The tabs, in the order of HostStrings' `nav.*` keys. */
private val TABS = listOf("station", "portal", "link", "passcodes", "music", "test", "callin", "chat", "ads",
    "terms", "theme", "ai", "schedule")

fun main(args: Array<String>) {
    // With the supervisor flag among the arguments, the process runs the host through
    // HostSupervisor.run and exits with the code it returns. Otherwise the host runs directly in
    // this process.
    if (HostSupervisor.FLAG in args) exitProcess(HostSupervisor.run(args) { runHost(args) })
    runHost(args)
}

@OptIn(ExperimentalComposeUiApi::class)
private fun runHost(args: Array<String>) {
    HostUiErrors.installDefault()
    val app = HostApp()
    // The lock is taken with the configured port. A null lock means this instance prints that the
    // app is already running and exits with code 2.
    val lock = HostSingleton.acquireDefault(app.cfg.port)
    if (lock == null) {
        System.err.println("${Product.APP_NAME} is already running.")
        exitProcess(2)
    }
    HostSupervisor.startAliveTicks()
    runCatching { HostAutoStart.syncFromPrefs() }
    // Start-up tasks run on a daemon thread, so the window opens without waiting for them and the
    // JVM can exit while they still run. A failure there is only logged.
    Thread({ runCatching { hostStartTasks(app) }.onFailure { HostUiErrors.log(it, "start") } }, "arz-start")
        .apply { isDaemon = true }.start()
    application {
        // The window starts minimized when HostAutoStart.wantsMinimized says so for these
        // arguments.
        val state = rememberWindowState(
            placement = WindowPlacement.Floating,
            size = DpSize(1280.dp, 860.dp),
            isMinimized = HostAutoStart.wantsMinimized(args),
        )
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides HostUiErrors.factory) {
            // Closing stops the station with any error ignored, then releases the instance lock,
            // then ends the application.
            Window(
                onCloseRequest = { runCatching { app.stop() }; lock.close(); exitApplication() },
                state = state,
                title = Product.APP_NAME,
            ) {
                HostStudioTheme(app.prefs.dark, themeOf(app.prefs)) {
                    // A right-to-left window language flips the layout of the whole screen.
                    val dir = if (HostStrings.isRtl(app.uiLang)) LayoutDirection.Rtl else LayoutDirection.Ltr
                    CompositionLocalProvider(LocalLayoutDirection provides dir) { HostScreen(app) }
                }
            }
        }
    }
}

/**
 * An unknown or missing theme name falls back to GOLD.
 */
private fun themeOf(p: UiPrefs): HostColorTheme =
    HostColorTheme.entries.firstOrNull { it.name == p.theme } ?: HostColorTheme.GOLD

@Composable
private fun HostScreen(app: HostApp) {
    var tab by remember { mutableStateOf("station") }
    // Only white-label resellers see the AI Room.
    val tabs = TABS.filter { it != "ai" || AiMasterRoom.visible(app.cfg) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        HostTopBanner(app)
        // If the chosen tab is not in the filtered list, indexOf gives -1, which is clamped to 0
        // so the row always gets a valid index.
        ScrollableTabRow(selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0), edgePadding = 8.dp) {
            tabs.forEach { key ->
                Tab(selected = tab == key, onClick = { tab = key }, text = { Text(HostStrings.t(app.uiLang, "nav.$key")) })
            }
        }
        Row(Modifier.weight(1f)) {
            Box(Modifier.weight(1f)) {
                HostMainColumn(content = {
                    when (tab) {
                        "station" -> StationTab(app)
                        "portal" -> PortalTab(app)
                        "link" -> LinkTab(app)
                        "passcodes" -> PasscodesTab(app)
                        "music" -> MusicTab(app)
                        "test" -> TestTab(app)
                        "callin" -> CallInTab(app)
                        "chat" -> ChatboxTab(app)
                        "ads" -> AdsTab(app)
                        "terms" -> TermsTab(app)
                        "theme" -> ThemeTab(app)
                        "ai" -> AiRoomScreen(app.cfg, app::log)
                        "schedule" -> ScheduleScreen(app.uiLang, app::log)
                    }
                }, bottom = { HostBottomStrip(app) })
            }
            // The radio panel sits right of the tab content outside the tab switch, so it stays
            // composed whichever tab is chosen.
            RadioPanelSide(app)
        }
        // The activity log: what the station and the tabs report, newest first.
        Column(Modifier.fillMaxWidth().height(110.dp).padding(horizontal = 16.dp, vertical = 4.dp)
            .verticalScroll(rememberScrollState())) {
            HostLogLines.view(app.logs, 100).forEach {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Dark or light, the colour theme, the window language and start-with-Windows; each saved at once. */
@Composable
private fun ThemeTab(app: HostApp) {
    val p = app.prefs
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip saves a copy of the current prefs with one field changed, and savePrefs
            // applies it at once even if saving fails.
            FilterChip(p.dark, { app.savePrefs(p.copy(dark = true)) }, { Text(L("Dark")) })
            FilterChip(!p.dark, { app.savePrefs(p.copy(dark = false)) }, { Text(L("Light")) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HostColorTheme.entries.forEach { t ->
                FilterChip(themeOf(p) == t, { app.savePrefs(p.copy(theme = t.name)) }, { Text(t.name) })
            }
        }
        Text(HostStrings.t(app.uiLang, "lang.title"), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HostStrings.LANGS.forEach { (code, name) ->
                FilterChip(app.uiLang == code, { app.savePrefs(p.copy(uiLanguage = code)) }, { Text(name) })
            }
        }
        Text(HostStrings.t(app.uiLang, "lang.note"), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Start-with-Windows goes through HostAutoStart, and the prefs it returns become the
            // window's. If it throws, only startWithWindows changes. This path sets prefs directly
            // rather than through savePrefs.
            Checkbox(p.startWithWindows, { on ->
                app.prefs = runCatching { HostAutoStart.setEnabled(on) }.getOrElse { p.copy(startWithWindows = on) }
            }, colors = hostCheckboxColors())
            Text(L("Start with Windows"))
        }
    }
}
