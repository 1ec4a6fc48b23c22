package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

/** Links the saved station config to the portal with the entered email and password. */
internal fun linkPortal(pw: String, email: MutableState<String>): StationConfig =
    HostLink.link(StationConfig.load(), email.value, pw)
