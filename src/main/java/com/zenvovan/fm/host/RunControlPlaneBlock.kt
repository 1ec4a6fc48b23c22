/*
 * Runs a blocking block on the IO dispatcher, suspending the caller until it returns.
 */
package com.zenvovan.fm.host

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runControlPlaneBlock(block: () -> Unit) {
  withContext(Dispatchers.IO) { block() }
}
