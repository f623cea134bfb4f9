/*
 * Hears packages being added, removed or replaced while the VPN service runs, and has the service
 * check its per-app routes again.
 */
package com.melneno.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppPackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AgeVpnService.reapplyAppRoutes()
    }
}
