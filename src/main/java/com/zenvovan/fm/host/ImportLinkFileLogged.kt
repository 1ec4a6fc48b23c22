/*
 * Imports a link file, posting each of its log messages to the observable log list.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun importLinkFileLogged(logs: SnapshotStateList<String>): StationConfig? =
  PlugAndPlay.importLinkFile { m -> HostLogLines.postAppend(logs, m, HostUiErrors::onUi) }
