/*
 * Process-wide tunnel status shown by the UI: the status text, whether the tunnel runs (active),
 * whether a change is under way (working) and the selected profile. listener hears of each update
 * on the main thread.
 */
package com.melneno.network

import android.os.Handler
import android.os.Looper

object TunnelState {
    private val main = Handler(Looper.getMainLooper())
    @Volatile var status = "Отключено"
        private set
    @Volatile var active = false
        private set
    @Volatile var working = false
        private set
    @Volatile var selection = ""
    var listener: (() -> Unit)? = null

    fun update(status: String, active: Boolean = false, working: Boolean = false) {
        this.status = status
        this.active = active
        this.working = working
        main.post { listener?.invoke() }
    }
}
