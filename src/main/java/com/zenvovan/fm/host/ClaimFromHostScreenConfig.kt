/*
 * Tries a provision claim with the config currently held in the screen state, posting each claim
 * message to the log list and returning the claimed config or null.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun claimFromHostScreenConfig(
  cfgState: MutableState<StationConfig>,
  logs: SnapshotStateList<String>,
): StationConfig? =
  ProvisionClaim.tryClaim(cfgState.value) { m -> HostLogLines.postAppend(logs, m, HostUiErrors::onUi) }
