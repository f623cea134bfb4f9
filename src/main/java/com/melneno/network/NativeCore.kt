/*
 * Prepares the Xray core once per process: the core reads its geo and routing files from the
 * directory named by XRAY_LOCATION_ASSET, which is the app's files directory, where RoutingStore
 * keeps them.
 */
package com.melneno.network

import android.content.Context
import android.system.Os

object NativeCore {
    @Volatile private var ready = false

    @Synchronized
    fun initialize(context: Context) {
        if (ready) return
        val assets = context.applicationContext.filesDir.apply { mkdirs() }
        Os.setenv("XRAY_LOCATION_ASSET", assets.absolutePath, true)
        ready = true
    }
}
