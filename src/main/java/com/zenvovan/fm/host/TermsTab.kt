/*
 * Shows the station's terms from the loaded config and, when termsEditable is set, lets the host
 * edit them and write them back to the config file. A save reloads the file-backed config, and
 * that reload also resets the edit buffer, because the buffer is keyed on the saved text.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Terms tab: the terms the portal gives this station; editable and saved when the portal
 *  allows it ([StationConfig.termsEditable]). */
@Composable
fun TermsTab(app: HostApp) {
    val c = app.cfg
    // Because this state is keyed on termsText, any reload that changes the saved terms drops the
    // local draft and starts again from the file.
    var text by remember(c.termsText) { mutableStateOf(c.termsText) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(L("Terms"), style = MaterialTheme.typography.titleLarge)
        if (c.termsEditable) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 200.dp))
            // The button is enabled only while the draft differs from the loaded text. reloadCfg
            // runs after a failed save as well as after a successful one.
            Button(enabled = text != c.termsText, onClick = {
                runCatching { StationConfig.save(StationConfig.load(app.configFile).copy(termsText = text), app.configFile) }
                    .onSuccess { app.log("Terms saved") }
                    .onFailure { app.log("Could not save the terms: ${it.message}") }
                app.reloadCfg()
            }) { Text(L("Save terms")) }
        } else {
            Text(c.termsText.ifBlank { L("No terms yet: they come from the portal once the station is linked.") })
        }
    }
}
