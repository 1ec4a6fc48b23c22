/*
 * Runs a provision claim on the given config, posting its messages to the log list; returns the
 * claimed config or null.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun claimProvisionForConfig(
  c: StationConfig,
  logs: SnapshotStateList<String>,
): StationConfig? =
  ProvisionClaim.tryClaim(c) { m -> HostLogLines.postAppend(logs, m, HostUiErrors::onUi) }
