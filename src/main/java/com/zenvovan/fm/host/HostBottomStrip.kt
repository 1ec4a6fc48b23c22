package com.zenvovan.fm.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** The message strip under the tabs: the live station's messages for listeners, minus the ones
 *  the operator closed (kept across starts by [HostMessages.ClosedStore]). */
@Composable
fun HostBottomStrip(app: HostApp) {
    val store = remember { HostMessages.ClosedStore() }
    var closed by remember { mutableStateOf(store.load()) }
    var all by remember { mutableStateOf<List<ListenerMessage>>(emptyList()) }
    val box = app.runtime?.server?.messages
    // The box is filled by the heartbeat thread, so it is read again every few seconds.
    LaunchedEffect(box) {
        all = emptyList()
        while (box != null) {
            all = box.all()
            delay(3_000)
        }
    }
    HostMessagesStrip(HostMessages.visible(all, closed), onClose = { id ->
        closed = closed + id
        store.save(closed)
    })
}
