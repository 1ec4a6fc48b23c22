package com.zenvovan.fm.host

import kotlinx.coroutines.CoroutineScope

/** Wraps a plain block as a coroutine body that simply runs it. */
internal fun passcodesIoBlock(block: () -> Unit): suspend CoroutineScope.() -> Unit = { block() }
