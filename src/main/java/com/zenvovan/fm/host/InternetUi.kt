/*
 * Renders the Host's Internet address in two Compose forms: a full card and a compact one-line
 * strip for the Host screen. Both read the url, live and named flags from TunnelStatus. The card
 * takes its headline, phone steps and webhook text from InternetPublish. When the caller passes
 * both cfg and onChangeAddress, the card adds a fixed-address editor. The editor keeps its own
 * field state, sends trimmed input to onChangeAddress, and stays open showing the returned message
 * until the callback returns null.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Card showing the Internet address of this Host, with a copy button,
 * upload state, phone steps and the webhook line. When [cfg] and
 * [onChangeAddress] are given, it also lets the user edit a fixed address.
 */
@Composable
fun InternetCard(
    status: TunnelStatus,
    enabled: Boolean,
    live: Boolean,
    webhookPort: Int,
    modifier: Modifier = Modifier,
    upload: String? = null,
    cfg: StationConfig? = null,
    // Returns an error message, or null when the address was accepted.
    onChangeAddress: ((tunnelName: String?, hostname: String?) -> String?)? = null,
) {
    val clip = LocalClipboardManager.current
    val url = status.url
    // Keyed on url, so when the tunnel gets a new address the button label goes back from "Copied"
    // to "Copy address".
    var copied by remember(url) { mutableStateOf(false) }

    // The border turns to the primary colour only while status.live is true; otherwise it uses the
    // outline colour.
    OutlinedCard(
        modifier = modifier.fillMaxWidth(),
        border = BorderStroke(
            2.dp,
            if (status.live) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
        ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    L("INTERNET — phones anywhere (no Firebase, no same Wi-Fi)"),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    when {
                        // The go-live prompt takes priority only when the station is enabled but
                        // not live; every other mix of flags gets its text from
                        // InternetPublish.headline.
                        !live && enabled -> "Go live to publish this station on the Internet."
                        else -> InternetPublish.headline(status, enabled)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (status.live) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                )
                // While no address exists, everything tied to it is skipped: the address text, the
                // copy button, the upload note and the phone steps. The webhook line below still
                // shows.
                if (url != null) {
                    // Wrapping the address in a SelectionContainer lets the user select it by
                    // hand, in addition to using the copy button.
                    SelectionContainer {
                        Text(
                            url,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Copies the url captured in this composition. The copied flag then stays
                        // true until url changes and the remember key resets it.
                        Button(onClick = {
                            clip.setText(AnnotatedString(url))
                            copied = true
                        }) { Text(if (copied) L("Copied") else L("Copy address")) }
                        // The note about a new address on each start appears only for tunnels that
                        // are not named.
                        if (!status.named) {
                            Text(
                                L("New address each time the Host starts — uploaded automatically, nothing to share."),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // A non-null upload message stays hidden while the tunnel is still connecting;
                    // it shows only once status.live is true.
                    if (upload != null && status.live) {
                        Text(
                            upload,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    Text(
                        InternetPublish.phoneSteps(url),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    InternetPublish.webhookLine(webhookPort),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Fixed address editor, shown only when the caller manages the address.
                if (cfg != null && onChangeAddress != null) {
                    // These states are remembered inside the if, so they are forgotten when cfg or
                    // the callback becomes null. The editor then reopens closed and without an
                    // error.
                    var editing by remember { mutableStateOf(false) }
                    // Keyed on the stored hostname, so a change to cfg resets the field to the new
                    // value and drops any unsaved typing; a null value shows as an empty field.
                    var hostField by remember(cfg.tunnelHostname) { mutableStateOf(cfg.tunnelHostname.orEmpty()) }
                    var nameField by remember(cfg.tunnelName) { mutableStateOf(cfg.tunnelName.orEmpty()) }
                    var addrError by remember { mutableStateOf<String?>(null) }
                    // Derived only from the stored hostname; when this is null, the saved-address
                    // line below is not shown.
                    val fixed = TunnelUrl.namedUrl(cfg.tunnelHostname)

                    // With a named tunnel the saved address is described as the one in use.
                    // Otherwise it is described as saved but waiting, while the quick tunnel shown
                    // above carries traffic.
                    if (fixed != null && !editing) {
                        Text(
                            if (status.named) {
                                "Fixed address: " + fixed + " (named tunnel - this address does not change on restart)"
                            } else {
                                "Fixed address saved: " + fixed + " - it becomes live after the one-time Cloudflare sign-in on this PC; until then the free quick tunnel above is used. Restarts never change the saved address."
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    if (!editing) {
                        // Opening the editor clears any error left from an earlier failed save.
                        TextButton(onClick = {
                            editing = true
                            addrError = null
                        }) {
                            Text(L("SET FIXED ADDRESS"))
                        }
                    } else {
                        // Both fields are single-line, so the typed value cannot contain line
                        // breaks.
                        OutlinedTextField(
                            value = hostField,
                            onValueChange = { hostField = it },
                            label = { Text(L("Your domain (e.g. station.example)")) },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = nameField,
                            onValueChange = { nameField = it },
                            label = { Text(L("Tunnel name (optional — needed for a fixed address)")) },
                            singleLine = true,
                        )
                        // The error is shown only after a failed save and stays until the next
                        // open or the next successful save.
                        addrError?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Blank or whitespace-only input is passed as null. For example, "  "
                            // becomes null and " station.example " becomes "station.example". A
                            // null result closes the editor; any other result is shown as the
                            // error and the editor stays open.
                            Button(onClick = {
                                val err = onChangeAddress(
                                    nameField.trim().ifBlank { null },
                                    hostField.trim().ifBlank { null },
                                )
                                if (err == null) {
                                    editing = false
                                } else {
                                    addrError = err
                                }
                            }) { Text(L("SAVE")) }
                            // Cancel only closes the editor: the fields keep their unsaved text
                            // until the config values change. The error is cleared the next time
                            // the editor opens.
                            TextButton(onClick = { editing = false }) { Text(L("CANCEL")) }
                        }
                        // This note appears only while editing, next to the save controls, and
                        // explains why a saved address may not take effect at once.
                        Text(
                            L("Saving a fixed address needs the one-time Cloudflare sign-in on this PC (free). Until then this Host keeps using the free quick tunnel, and the saved address is kept for when the sign-in is done."),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // The join link as a QR code, for a phone's camera.
            if (url != null) {
                Image(
                    remember(url) { Qr.bitmap(TunnelUrl.appLink(url)) },
                    contentDescription = L("QR code"),
                    modifier = Modifier.size(160.dp),
                )
            }
        }
    }
}

/** Compact Host-screen strip: just the link plus a copy button.
 *  Renders nothing at all until an address exists. */
@Composable
fun InternetStrip(status: TunnelStatus, modifier: Modifier = Modifier) {
    // The early return means the strip composes nothing, not even an empty row, until the tunnel
    // reports an address.
    val url = status.url ?: return
    val clip = LocalClipboardManager.current
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An address can exist before the tunnel is live, so the label tells the live state apart
        // from the connecting state.
        Text(
            if (status.live) L("Internet:") else L("Internet (connecting):"),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        // weight(1f) gives the address whatever width the label and the button leave. maxLines = 1
        // keeps the strip to a single row even for long addresses.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(url, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // Unlike the card, the strip's copy button gives no copied feedback; its label never
        // changes.
        TextButton(onClick = { clip.setText(AnnotatedString(url)) }) { Text(L("COPY")) }
    }
}
