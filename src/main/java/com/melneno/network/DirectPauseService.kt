/*
 * Pauses the VPN while an app from the excluded package set is in the foreground and restarts it
 * with the saved tunnel intent after the user has left that app. The ticker polls usage events on
 * a worker thread and feeds them into visible. Each result is posted to the main thread through
 * applySample, where decide passes it to DirectPauseState. A shared epoch counter ties each tunnel
 * to one session: arm and disarm advance it, version holds the epoch this instance attached with,
 * and any work tagged with an older epoch is dropped. finishMonitor is terminal, and a stopped
 * instance never restarts its loop.
 */
package com.melneno.network

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * Tick fields such as cursor, packages and policyChecked are only touched on the worker thread.
 * The volatile flags are read across threads.
 */
class DirectPauseService : Service() {
    private val worker = HandlerThread("age-direct-pause")
    private lateinit var background: Handler
    private val state = DirectPauseState()
    private val visible = VisibleActivities()
    private var saved: Intent? = null
    @Volatile private var version = 0L
    private var accountGeneration = 0L
    private var cursor = 0L
    private var packages = emptySet<String>()
    private var policyChecked = 0L
    @Volatile private var policyDirty = true
    @Volatile private var stopped = false
    private var loopStarted = false

    private val ticker = object : Runnable {
        override fun run() {
            if (stopped) return
            // The epoch is captured before the slow work starts, so a result computed under an
            // epoch that has since changed is discarded by applySample.
            val observed = epoch.get()
            try {
                // The reschedule happens on the worker even after fail is posted; once fail has
                // finished the monitor, the next tick returns at the stopped check.
                if (!permitted(this@DirectPauseService)) return applySample(observed) {
                    fail("Автопауза остановлена: разрешите доступ к истории использования в AGE")
                }.also { background.postDelayed(this, 400) }
                val power = getSystemService(PowerManager::class.java)
                val locked = getSystemService(KeyguardManager::class.java).isKeyguardLocked
                // With the screen off or the keyguard shown, decide(null, false) clears any
                // running resume countdown but never pauses or resumes. Polling slows to 1.5 s.
                if (!power.isInteractive || locked) return applySample(observed) {
                    decide(null, false)
                }.also { background.postDelayed(this, 1500) }

                val now = System.currentTimeMillis()
                // The excluded set is reloaded when policyChanged flagged it or it is over 5 s
                // old. Removing the own package means this app's screens never trigger a pause.
                if (policyDirty || now - policyChecked > 5000) {
                    packages = AppRoutes(this@DirectPauseService).excluded() - packageName
                    policyChecked = now
                    policyDirty = false
                }
                val usage = getSystemService(UsageStatsManager::class.java)
                // The first query looks back 60 s. Later windows start one second before the
                // previous end, so events in that overlap are fed to visible twice.
                val events = usage.queryEvents(if (cursor == 0L) now - 60000 else cursor, now)
                // One Event object is reused and refilled by each getNextEvent call.
                val item = UsageEvents.Event()
                events?.let {
                    while (it.hasNextEvent()) {
                        it.getNextEvent(item)
                        val activityPackage = item.packageName ?: continue
                        // System UI and the android package are skipped, so shades and system
                        // dialogs do not change the visible set.
                        if (activityPackage == "com.android.systemui" || activityPackage == "android") continue
                        val activity = "$activityPackage/${item.className}"
                        when (item.eventType) {
                            UsageEvents.Event.ACTIVITY_RESUMED -> visible.resumed(activity, activityPackage)
                            UsageEvents.Event.ACTIVITY_STOPPED -> visible.stopped(activity)
                            UsageEvents.Event.DEVICE_SHUTDOWN -> visible.reset()
                        }
                    }
                    cursor = now - 1000
                }
                // A null event stream yields a null sample, which decide treats as no information
                // rather than as leaving.
                val sample = events?.let { visible.direct(packages) }
                applySample(observed) { decide(sample, true) }
            } catch (e: Exception) {
                applySample(observed) { fail("Автопауза остановлена. Откройте AGE для проверки разрешений") }
                background.postDelayed(this, 400)
                return
            }
            if (!stopped) {
                background.postDelayed(this, 400)
            }
        }
    }

    /**
     * current lets the companion functions reach this running instance.
     */
    override fun onCreate() {
        super.onCreate()
        worker.start()
        background = Handler(worker.looper)
        current = WeakReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Calling notice before any early return makes a service launched with
        // startForegroundService enter the foreground even when it is about to stop.
        notice(state.paused)
        val tunnel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent?.getParcelableExtra("tunnel", Intent::class.java)
        else
            @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>("tunnel")
        // This is the notification's stop action: it stops the VPN and ends monitoring.
        if (intent?.action == "STOP") {
            AgeVpnService.requestStop()
            finishMonitor()
            return START_NOT_STICKY
        }
        val token = intent?.getLongExtra("epoch", -1L) ?: -1L
        // A start carrying an outdated or missing token (-1) is ignored when this instance is
        // already attached to the current epoch, so the live session is not torn down.
        if (token != epoch.get() && saved != null && version == epoch.get()) return START_NOT_STICKY
        // Any other mismatch, a missing tunnel, the feature being off or the usage permission
        // being absent ends the monitor.
        if (tunnel == null || token != epoch.get() || !enabled(this) || !permitted(this)) {
            finishMonitor()
            return START_NOT_STICKY
        }
        attach(tunnel, token)
        return START_NOT_STICKY
    }

    private fun attach(tunnel: Intent, token: Long) {
        // A copy of the tunnel intent is kept, and each resume copies it again.
        saved = Intent(tunnel)
        version = token
        accountGeneration = AgeSync.generation(this)
        state.arm()
        notice(false)
        // Repeated attach calls only re-arm the state and update version; the ticker is posted
        // once per instance.
        if (!loopStarted) {
            loopStarted = true
            background.post(ticker)
        }
    }

    // Runs the action on the main thread only while the sampled epoch is still the current one.
    private fun applySample(token: Long, action: () -> Unit) {
        // The version check also drops samples after a newer attach on this instance.
        main.post { if (stopped || version != token || epoch.get() != token) return@post; action() }
    }

    private fun decide(direct: Boolean?, interactive: Boolean) {
        if (stopped || version != epoch.get()) return
        // If the account generation changed, the monitor ends without restarting the tunnel.
        if (accountGeneration != AgeSync.generation(this)) return finishMonitor()
        if (!enabled(this)) return disableAndResume()
        // elapsedRealtime is monotonic, so the settle delay is unaffected by wall-clock changes.
        when (state.update(direct, interactive, SystemClock.elapsedRealtime())) {
            DirectPauseState.Action.PAUSE -> {
                AgeVpnService.requestStop(false)
                TunnelState.update("Автопауза · приложение Direct")
                TunnelDiagnostics.record(this, "Автопауза: служба отключена для приложения Direct")
                notice(true)
            }
            // resume can call fail, which stops the monitor; notice is skipped then so the
            // foreground notification is not posted again.
            DirectPauseState.Action.RESUME -> resume().also { if (!stopped) notice(false) }
            DirectPauseState.Action.NONE -> Unit
        }
    }

    private fun resume() {
        val tunnel = saved ?: return
        if (accountGeneration != AgeSync.generation(this)) return fail("Для возобновления подключения откройте AGE")
        // A non-null prepare result means VPN consent is needed again, which only the app UI can
        // obtain.
        if (VpnService.prepare(this) != null) return fail("Для возобновления подключения откройте AGE")
        try {
            AgeVpnService.requestStart(this, Intent(tunnel), false)
        } catch (e: Exception) {
            fail("Android отложил подключение. Откройте AGE, чтобы продолжить")
        }
    }

    private fun disableAndResume() {
        if (state.paused) resume()
        finishMonitor()
    }

    private fun notice(paused: Boolean) {
        // Re-creating a channel with an existing ID is allowed, so this can run on every notice
        // call.
        val channel = NotificationChannel("age_direct_pause", "Автопауза AGE", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // Request codes 11 and 12 differ from 13 in fail, so their pending intents stay separate.
        val open = PendingIntent.getActivity(this, 11,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopIntent = Intent(this, DirectPauseService::class.java).setAction("STOP")
        val stop = PendingIntent.getService(this, 12, stopIntent, PendingIntent.FLAG_IMMUTABLE)
        val built = Notification.Builder(this, "age_direct_pause")
            .setSmallIcon(R.drawable.age_mark)
            .setContentTitle(if (paused) "AGE · автопауза" else "AGE · автопауза включена")
            .setContentText(if (paused) "Подключение отключено. Возобновится после выхода из Direct." else "Для приложений Direct подключение будет временно отключаться.")
            .setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить подключение", stop).build())
            .build()
        // Android 14 and later require a foreground service type, here special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(SERVICE_ID, built, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(SERVICE_ID, built)
    }

    private fun fail(message: String) {
        if (stopped) return
        TunnelDiagnostics.record(this, "Автопауза: требуется действие пользователя")
        // paused is read before finishMonitor clears the state.
        val paused = state.paused
        finishMonitor()
        // The status text is replaced only when this service had paused the tunnel or no tunnel is
        // active, so a running tunnel's status stays.
        if (paused || !TunnelState.active) TunnelState.update(message)
        val open = PendingIntent.getActivity(this, 13,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val warning = Notification.Builder(this, "age_direct_pause")
            .setSmallIcon(R.drawable.age_mark).setContentTitle("AGE · проверьте подключение")
            .setContentText(message).setContentIntent(open).setAutoCancel(true).build()
        // The warning uses its own ID, so stopForeground(REMOVE) in finishMonitor does not remove
        // it.
        getSystemService(NotificationManager::class.java).notify(DIAGNOSTICS_ID, warning)
    }

    /**
     * The stopped flag makes repeat calls no-ops. current is cleared only if it still points to
     * this instance.
     */
    private fun finishMonitor() {
        if (stopped) return
        stopped = true
        saved = null
        state.stop()
        background.removeCallbacksAndMessages(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (current.get() === this) current.clear()
        stopSelf()
    }

    override fun onDestroy() {
        finishMonitor()
        // Pending ticks were removed by finishMonitor first, then the worker thread is quit.
        worker.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): Nothing? = null

    companion object {
        private const val SERVICE_ID = 11
        private const val DIAGNOSTICS_ID = 12
        /**
         * The epoch is shared across instances; tokens start at 1, so -1 never matches.
         */
        private val epoch = AtomicLong()
        private val main = Handler(Looper.getMainLooper())
        private var current = WeakReference<DirectPauseService?>(null)
        internal var qaObserver: ((String) -> Unit)? = null

        fun enabled(context: Context) =
            context.getSharedPreferences("direct-pause", Context.MODE_PRIVATE).getBoolean("enabled", false)

        /**
         * Only MODE_ALLOWED counts, so a default or ignored mode reads as not permitted.
         */
        fun permitted(context: Context): Boolean {
            val appOps = context.getSystemService(AppOpsManager::class.java)
            val mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.packageName)
            return mode == AppOpsManager.MODE_ALLOWED
        }

        fun setEnabled(context: Context, value: Boolean) {
            context.getSharedPreferences("direct-pause", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", value).commit()
            if (!value) current.get()?.disableAndResume()
        }

        fun arm(context: Context, tunnel: Intent) {
            if (!enabled(context) || !permitted(context)) return
            // Each arm starts a new epoch, which invalidates samples and queued starts from
            // earlier ones.
            val token = epoch.incrementAndGet()
            current.get()?.let { it.attach(tunnel, token); return }
            try {
                context.startForegroundService(Intent(context, DirectPauseService::class.java)
                    .putExtra("tunnel", Intent(tunnel)).putExtra("epoch", token))
            } catch (e: Exception) {
                TunnelDiagnostics.record(context, "Автопауза не запущена: откройте AGE и проверьте разрешения")
            }
        }

        /**
         * Advancing the epoch alone makes pending samples and starts stale. Off the main thread,
         * the posted stop runs only if no later arm or disarm advanced the epoch again.
         */
        fun disarm() {
            val token = epoch.incrementAndGet()
            if (Looper.myLooper() == Looper.getMainLooper()) current.get()?.finishMonitor()
            else main.post {
                if (epoch.get() == token) current.get()?.finishMonitor()
            }
        }
        fun paused() = current.get()?.state?.paused == true
        fun policyChanged() { current.get()?.policyDirty = true }
    }
}
