package com.bravitix.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the "update ready" notification ([AppUpdater]): a tap installs the downloaded update.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_INSTALL_UPDATE) AppUpdater.installCachedUpdate(context)
    }

    companion object {
        const val ACTION_INSTALL_UPDATE = "com.bravitix.client.ACTION_INSTALL_UPDATE"
    }
}
