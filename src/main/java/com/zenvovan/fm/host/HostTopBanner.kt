/*
 * Above the tabs, shows a banner for a newer version whenever the update check has returned a
 * notice, and then always shows the Internet status strip. A loop fetches the notice on the IO
 * dispatcher at once and then every UpdateCheck.PERIOD_MS. The loop restarts whenever the window
 * language changes, so the notice text follows the language.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Above the tabs: the update banner when the feed has a newer version (checked at start and
 *  every [UpdateCheck.PERIOD_MS]), then the Internet address strip. */
@Composable
fun HostTopBanner(app: HostApp) {
    val lang = app.uiLang
    var notice by remember { mutableStateOf<UpdateCheck.Notice?>(null) }
    // Keyed on lang: a language change cancels the loop and fetches again at once in the new
    // language.
    LaunchedEffect(lang) {
        while (true) {
            // A failed check keeps the last notice.
            withContext(Dispatchers.IO) { UpdateCheck.fetch(lang = lang) }?.let { notice = it }
            delay(UpdateCheck.PERIOD_MS)
        }
    }
    val uri = LocalUriHandler.current
    // There is no banner until a fetch returns a notice. Once set, the notice stays, because
    // nothing here sets it back to null.
    notice?.let { n ->
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The version goes into the localized message, and the notes, when present, follow
            // after a dash.
            Text(
                HostStrings.t(lang, "update.available", n.version) + (n.notes?.let { " - $it" } ?: ""),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            // safeLink already dropped any link off the trusted hosts.
            n.url?.let { u ->
                TextButton(onClick = { runCatching { uri.openUri(u) } }) { Text(HostStrings.t(lang, "update.open")) }
            }
        }
    }
    // Drawn whether or not a banner shows, from the shared tunnel status.
    InternetStrip(HostInternet.status)
}
