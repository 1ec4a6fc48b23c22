/*
 * Shows the Link tab, which has two parts: a pairing-code form handled by PortalLinkPairing, and a
 * licence section that either imports a host.license file or submits a typed Host login and
 * licence number. Each button clears its own error, sets its own busy flag and launches the work
 * in this composition's scope. Nothing here sets busy back to false, so the launched work is
 * handed those same state holders. Any config the work produces goes through adoptLinkedConfig,
 * which saves it and reloads app.cfg.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The Link tab: link with a pairing code from the portal, and import the Host licence from a
 *  `host.license` file or by typing the Host login and licence number. */
@Composable
fun LinkTab(app: HostApp) {
    val scope = rememberCoroutineScope()
    // c holds app.cfg as read in this composition, so the linked and licence lines show whatever
    // the config held when the tab last recomposed.
    val c = app.cfg
    val code = remember { mutableStateOf("") }
    // pairError uses an empty string for no error, while licError uses null, so the two error
    // lines below test them differently.
    val pairError = remember { mutableStateOf("") }
    val pairBusy = remember { mutableStateOf(false) }
    val login = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val licError = remember { mutableStateOf<String?>(null) }
    val licBusy = remember { mutableStateOf(false) }
    // Every config from pairing or from a licence import is saved through adoptLinkedConfig with
    // this tab's scope, so the fixed-address claim that may follow a new link is launched there
    // too.
    val onChange: (StationConfig) -> Unit = { app.adoptLinkedConfig(it, scope) }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(L("Pairing code"), style = MaterialTheme.typography.titleLarge)
        if (c.firebaseLinked) Text(L("Linked to the portal") + " (${c.firebaseResellerName ?: "reseller"})")
        Text(L("Make a pairing code in the portal and type it here. A zenvovan-link file in Downloads is applied at start."),
            style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(code.value, { code.value = it }, label = { Text(L("Pairing code")) }, singleLine = true)
        // Stays disabled while a pairing runs or while the code is blank; a code of only spaces
        // counts as blank.
        Button(enabled = !pairBusy.value && code.value.isNotBlank(), onClick = {
            pairError.value = ""
            pairBusy.value = true
            scope.launch { PortalLinkPairing(code.value, onChange, app::log, code, pairError, pairBusy).run() }
        }) { Text(L("Link with code")) }
        // Empty means no error, so the red line appears only once a failure text has been written.
        if (pairError.value.isNotEmpty()) Text(pairError.value, color = MaterialTheme.colorScheme.error)

        Text(L("Host licence"), style = MaterialTheme.typography.titleLarge)
        // With a licence number stored, this reads "Licence <number> (prefix <prefix>)"; with none
        // it shows the no-licence line, whatever the prefix holds.
        Text(c.licenseNumber?.let { L("Licence") + " $it (" + L("prefix") + " ${c.licensePrefix})" } ?: L("No licence on this Host yet."))
        // Both licence actions share licBusy, so a file import and a typed save can never run at
        // the same time.
        OutlinedButton(enabled = !licBusy.value, onClick = {
            licError.value = null
            licBusy.value = true
            scope.launch { finishHostLicenseImport(onChange, c, app::log, licError, licBusy) }
        }) { Text(L("Import host.license")) }
        OutlinedTextField(login.value, { login.value = it }, label = { Text(L("Host login (####-passcode)")) }, singleLine = true)
        OutlinedTextField(number.value, { number.value = it }, label = { Text(L("Licence number (AH-YYYYMM-######)")) }, singleLine = true)
        // Needs both fields non-blank; the login state itself is passed along as well as its text,
        // so the submitting code can write back to the field.
        Button(enabled = !licBusy.value && login.value.isNotBlank() && number.value.isNotBlank(), onClick = {
            licError.value = null
            licBusy.value = true
            scope.launch { submitTypedHostLicense(login.value, number.value, onChange, app::log, login, licError, licBusy) }
        }) { Text(L("Save licence")) }
        // null hides the line; any text written by either licence action shows here in the error
        // colour.
        licError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
