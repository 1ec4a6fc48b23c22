package com.zenvovan.fm.host

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Asks the operator for a `host.license` file; null when cancelled. */
internal fun pickHostLicenseFile(): File? {
  val dialog = FileDialog(null as Frame?, "Choose the host.license file", FileDialog.LOAD)
  // Modal: returns once the operator picks a file or cancels.
  dialog.isVisible = true
  return dialog.file?.let { File(dialog.directory, it) }
}
