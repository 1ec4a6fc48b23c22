package com.zenvovan.fm.host

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the row's on/off button: what pressing it does. */
@Composable
internal fun PasscodeButtonContent(p: HostPasscode) {
    Text(if (p.enabled) "Disable" else "Enable")
}
