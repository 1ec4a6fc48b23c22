/*
 * Shows the live server's call-in queue and, when the station runs the auto on-air helper, its
 * switch, status line and key field. The queue comes from the running server and is not built
 * here; when there is none, the tab shows a go-live hint and stops. A polling effect refreshes the
 * item list and the status every two seconds. The per-item content object receives the same item
 * state and message line this tab reads.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay

/** Re-reads the queue into the list the tab shows. */
fun refreshCallInQueue(queue: CallInQueue, itemsState: MutableState<List<CallInItem>>) {
    // Replaces the whole list with what queue.list() returns, so a removed or changed item shows
    // on the next pass.
    itemsState.value = queue.list()
}

/** Call-in tab: the listeners' recorded questions, with Play on this PC, Done and Delete,
 *  and the auto on-air switch that answers them with AI. */
@Composable
fun CallInTab(app: HostApp) {
    val runtime = app.runtime
    // The queue the server writes to: a second CallInQueue on the same folder would overwrite its queue.json.
    val queue = runtime?.server?.callIns
    // Early return: nothing below is composed while there is no queue.
    if (queue == null) {
        Text(L("The station is not live. Go live on the Station tab to take call-ins."),
            style = MaterialTheme.typography.bodyMedium)
        return
    }
    val air = runtime.callInAir
    val scope = rememberCoroutineScope()
    val format = remember { SimpleDateFormat("dd MMM HH:mm:ss") }
    // Keyed on queue, so a new server's queue gets a fresh list instead of the old one.
    val itemsState = remember(queue) { mutableStateOf(queue.list()) }
    val line = remember { mutableStateOf("") }
    // The switch, status and key flag are seeded from air and seeded again when air changes. A
    // null air gives off, an empty status and no key.
    val auto = remember(air) { mutableStateOf(air?.settings?.autoOnAir == true) }
    val status = remember(air) { mutableStateOf(air?.status.orEmpty()) }
    val hasKey = remember(air) { mutableStateOf(air?.brain?.hasKey() == true) }
    val typedKey = remember { mutableStateOf("") }

    // New calls come in over HTTP: re-read the queue and the auto-air status every few seconds.
    LaunchedEffect(queue, air) {
        while (true) {
            refreshCallInQueue(queue, itemsState)
            status.value = air?.status.orEmpty()
            // The effect restarts when queue or air changes and ends when the tab leaves
            // composition, so polling runs only while the tab is shown.
            delay(2_000)
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L("Call-ins"), style = MaterialTheme.typography.titleLarge)
        if (air == null) {
            Text(L("Auto on-air is not running on this station."), style = MaterialTheme.typography.bodySmall)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The switch calls setAutoOnAir first and only then moves its own state.
                Switch(checked = auto.value, onCheckedChange = { on ->
                    air.setAutoOnAir(on)
                    auto.value = on
                })
                Text(L("Auto on-air: play each question and answer it with AI") +
                    " (${L("up to")} ${air.settings.maxAiPerDay} ${L("a day")})")
            }
            Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = typedKey.value,
                    onValueChange = { typedKey.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(if (hasKey.value) L("Gemini API key (saved)") else L("Free Gemini API key")) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = hostTextFieldColors(),
                )
                // Save is enabled only for a non-blank key. After saving, the field is cleared and
                // the saved flag is read back from the brain rather than assumed, so the label
                // says saved only when hasKey reports it.
                Button(enabled = typedKey.value.isNotBlank(), onClick = {
                    air.keys.save(AiProvider.GEMINI, typedKey.value)
                    typedKey.value = ""
                    hasKey.value = air.brain.hasKey()
                    app.log("call-in: Gemini key saved")
                }) { Text(L("Save key")) }
            }
        }
        // line is handed to the item content below and is shown here whenever it is not empty.
        if (line.value.isNotEmpty()) Text(line.value, style = MaterialTheme.typography.bodySmall)
        val items = itemsState.value
        if (items.isEmpty()) Text(L("No call-ins yet."), style = MaterialTheme.typography.bodyMedium)
        // Built on each composition from the current items. It receives the scope, the log, the
        // queue, line and itemsState, which is the same state this tab reads and shows.
        val content = CallInItemContent(items, format, scope, app::log, queue, line, itemsState)
        // Rows are keyed by call-in id and typed by status, so a row keeps its identity when items
        // above it are removed, and PENDING and DONE rows are reused separately.
        LazyColumn(Modifier.weight(1f)) {
            // Called as a member: handed over as the function value itself, the Compose compiler's
            // composable invoke is not reached (AbstractMethodError on Function4.invoke).
            items(items.size, key = ItemsKeyIndex({ it.id }, items), contentType = ItemsContentTypeIndex({ it.status }, items)) {
                content(this, it)
            }
        }
    }
}
