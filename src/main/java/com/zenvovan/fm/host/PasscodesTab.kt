/*
 * Issues, lists, toggles and revokes listener passcodes. Every change runs through passcodesIo,
 * which does the work on the IO dispatcher with busy on and then re-reads the config file into the
 * local cfg state. An effect sees the new cfg, pokes the address publisher and reloads app.cfg.
 * The service gets lambdas that read app.cfg each time they are called, so a later link or unlink
 * is seen without rebuilding it. A freshly issued code is shown in readable form until Hide is
 * pressed or another code is issued.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Passcodes tab: issue a passcode with a label, show it, turn it off/on, revoke it. The
 *  listener gate re-reads the config file, so every change holds at once. */
@Composable
fun PasscodesTab(app: HostApp) {
    val file = app.configFile
    val scope = rememberCoroutineScope()
    val log: (String) -> Unit = remember(app) { app::log }
    // Built once per config file; Firestore is offered only while app.cfg is linked, otherwise the
    // lambda yields null.
    val svc = remember(file) {
        HostPasscodeService(file, { app.cfg.takeIf { it.firebaseLinked }?.firestore() }, { app.cfg.firebaseResellerId })
    }
    // The passcode key is loaded once per config file from the service's key file and is handed to
    // every row.
    val key = remember(file) { PasscodeCrypto.loadKey(svc.keyFile) }
    // A local copy of the config that only passcodesIo replaces; the list below is drawn from it,
    // not from app.cfg.
    val cfg = remember { mutableStateOf(app.cfg) }
    val busy = remember { mutableStateOf(false) }
    val shown = remember { mutableStateOf<String?>(null) }
    val label = remember { mutableStateOf("") }

    // Each change re-reads the file into cfg: tell the address publisher and the window.
    LaunchedEffect(cfg.value) {
        // On first composition cfg holds app.cfg itself, so nothing is poked. After a reload both
        // match again, so each change is acted on once.
        if (cfg.value != app.cfg) {
            app.runtime?.addressPublisher?.poke()
            app.reloadCfg()
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L("Passcodes"), style = MaterialTheme.typography.titleLarge)
        Text(L("Listeners join with a passcode you issue here. Changes hold at once, without a restart."),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(label.value, { label.value = it }, label = { Text(L("Label")) },
                modifier = Modifier.weight(1f), singleLine = true, colors = hostTextFieldColors())
            // The label is trimmed here, before the block runs on the IO dispatcher. If issue
            // throws, passcodesIo logs the failure and the shown code and the label field keep
            // their old values.
            Button(enabled = !busy.value, onClick = {
                val l = label.value.trim()
                passcodesIo(scope, busy, file, log, cfg) {
                    val code = svc.issue(l)
                    shown.value = PasscodeFormat.pretty(code)
                    label.value = ""
                    // An empty label logs "Passcode issued"; a label of "Desk" logs "Passcode
                    // issued (Desk)".
                    log("Passcode issued" + if (l.isEmpty()) "" else " ($l)")
                }
            }) { Text(L("Issue passcode")) }
        }
        // The code remains visible and selectable for copying until Hide clears it or the next
        // issue replaces it.
        shown.value?.let { code ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SelectionContainer { Text(code, style = MaterialTheme.typography.headlineSmall) }
                TextButton(onClick = { shown.value = null }) { Text(L("Hide")) }
            }
        }
        // Comes from the reloaded local cfg, so a passcode added on disk appears after the
        // change's re-read.
        val list = cfg.value.passcodes
        if (list.isEmpty()) Text(L("No passcodes yet."), style = MaterialTheme.typography.bodySmall)
        // Called through its own type: handed over as a function value it lacks the composer
        // arguments and fails at run time.
        val content = PasscodeItemContent(list, key, file, scope, log, svc, shown, busy, cfg)
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by passcode id, so enabling, disabling or revoking one row keeps the
            // others' state in place.
            items(
                count = list.size,
                key = ItemKeyAt({ (it as HostPasscode).id }, list),
                contentType = ItemContentTypeAt(NullContentType, list),
            ) { content(this, it) }
        }
    }
}
