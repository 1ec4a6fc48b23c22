/*
 * Holds two things. adoptLinkedConfig is shared by the portal actions: it saves a returned config,
 * reloads the window's copy, and, only on a change from unlinked to linked, runs the fixed-address
 * claim on the IO dispatcher. PortalTab shows either the linked details with Refresh and Unlink,
 * or an email and password form that starts PortalEmailLink. Refresh and sign-in both feed their
 * results back through onChange into adoptLinkedConfig.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Saves a config the portal actions returned and reloads the window's copy. When it is a new link,
 * the fixed-address claim is tried next (it does nothing once claimed or when not linked).
 */
internal fun HostApp.adoptLinkedConfig(next: StationConfig, scope: CoroutineScope) {
    // Must be read before saving and reloading, because reloadCfg replaces cfg and the check below
    // would then see the new state.
    val wasLinked = cfg.firebaseLinked
    // A failed save is only logged; reloadCfg still runs and picks up whatever the file holds.
    runCatching { StationConfig.save(next, configFile) }.onFailure { log("Could not save the station settings: ${it.message}") }
    reloadCfg()
    // The test uses next, not the reloaded cfg. Going from unlinked to linked launches the claim,
    // while a refresh of an already linked config does not.
    if (next.firebaseLinked && !wasLinked) scope.launch(Dispatchers.IO) {
        // The config is reloaded again only when the claim returns something.
        if (claimProvisionForConfig(next, logs) != null) reloadCfg()
    }
}

/** The Portal tab: link this station to the web portal with the Host login, see what it is linked
 *  to, refresh that from the portal, or unlink back to local mode. */
@Composable
fun PortalTab(app: HostApp) {
    val scope = rememberCoroutineScope()
    val c = app.cfg
    // The email field starts from the saved email so a re-link needs only the password; the
    // password always starts empty.
    val email = remember { mutableStateOf(c.firebaseEmail ?: "") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val onChange: (StationConfig) -> Unit = { app.adoptLinkedConfig(it, scope) }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(L("Portal"), style = MaterialTheme.typography.titleLarge)
        if (c.firebaseLinked) {
            Text(L("Linked to the portal as") + " ${c.firebaseEmail ?: c.firebaseHostUid}")
            Text(L("Company") + ": ${c.firebaseCompanyName ?: "-"}")
            Text(L("Reseller") + ": ${c.firebaseResellerName ?: "-"}")
            Text(L("Brand") + ": ${c.portalBrandName ?: "-"}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh shares busy with sign-in, so portal actions on this tab never overlap.
                Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { PortalInfoRefresh(onChange, app::log, busy).run() }
                }) { Text(L("Refresh")) }
                // Reads the config fresh from the file rather than using c, and saves the unlinked
                // copy directly. It does not go through adoptLinkedConfig, so no claim follows,
                // and the window is reloaded whether or not the save worked.
                OutlinedButton(enabled = !busy.value, onClick = {
                    runCatching { StationConfig.save(HostLink.unlink(StationConfig.load(app.configFile)), app.configFile) }
                        .onSuccess { app.log("Unlinked from the portal; the station runs in local mode") }
                        .onFailure { app.log("Unlink failed: ${it.message}") }
                    app.reloadCfg()
                }) { Text(L("Unlink")) }
            }
        } else {
            Text(L("Sign in with the Host login your reseller gave you."), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(email.value, { email.value = it }, label = { Text(L("Email")) }, singleLine = true)
            OutlinedTextField(
                password.value, { password.value = it }, label = { Text(L("Password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            // The password is passed as its current text; the email, password, error and busy
            // states are passed as holders for the launched work to use.
            Button(enabled = !busy.value, onClick = {
                error.value = ""
                busy.value = true
                scope.launch { PortalEmailLink(password.value, email, onChange, app::log, password, error, busy).run() }
            }) { Text(L("Link Portal")) }
        }
        // Shown in both branches, but only the sign-in form writes to error here.
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // runtime is non-null while the station is on air, when a link change does not reach the
        // running station yet.
        if (app.runtime != null) {
            Text(L("A link change applies the next time the station goes live."), style = MaterialTheme.typography.bodySmall)
        }
    }
}
