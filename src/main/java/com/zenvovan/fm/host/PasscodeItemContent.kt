/*
 * Renders one lazy-list row for a host passcode: its label, or "-" when blank, with an on/OFF
 * marker, then Show, toggle and Revoke buttons. Each button's click handler is an action object
 * held by remember, so it is rebuilt only when the keys listed for that button change. The row
 * reads busy to disable the toggle and Revoke buttons, and hands the shown, busy and cfg holders
 * to the actions.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PasscodeItemContent(
    private val items: List<HostPasscode>,
    private val key: ByteArray,
    private val file: File,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
    private val svc: HostPasscodeService,
    private val shown: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val cfg: MutableState<StationConfig>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items, so the list driving the lazy layout has to be this
        // same list, or this throws.
        val p = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text(
                text = "${p.label.ifBlank { "-" }}  ${
                    if (p.enabled)
                        "on" else "OFF"
                }",
                modifier = Modifier.padding(top = 12.dp).width(220.dp)
            )
            // Show stays enabled while busy is true; only the on/off and Revoke buttons are gated on it.
            TextButton(
                onClick = remember(p, key) {
                    // Keyed only on p and key, so a different shown holder passed later is not
                    // picked up until one of those changes.
                    ShowPasscodeAction(p, key, shown)
                },
                content = { Text("Show") }
            )
            TextButton(
                onClick = remember(scope, log, file, p) {
                    // busy and cfg are not remember keys; the action keeps the holders it was
                    // built with until scope, log, file or p change.
                    TogglePasscodeAction(file, p, scope, busy, log, cfg)
                },
                enabled = !busy.value,
                content = { PasscodeButtonContent(p) }
            )
            TextButton(
                onClick = remember(scope, log, file, svc, p) {
                    RevokePasscodeAction(svc, p, log, scope, busy, file, cfg)
                },
                enabled = !busy.value,
                content = { Text("Revoke") }
            )
        }
    }
}
