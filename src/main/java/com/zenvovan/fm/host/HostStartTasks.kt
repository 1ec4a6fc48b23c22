package com.zenvovan.fm.host

import kotlinx.coroutines.runBlocking

/**
 * Start-up work of the window, run once on an IO thread: a portal link file found in the usual
 * download places is applied (and deleted), then a linked station claims its fixed address once.
 */
fun hostStartTasks(app: HostApp) {
    runBlocking {
        if (importLinkFileLogged(app.logs) != null) app.reloadCfg()
        if (claimProvisionForConfig(StationConfig.load(app.configFile), app.logs) != null) app.reloadCfg()
    }
}
