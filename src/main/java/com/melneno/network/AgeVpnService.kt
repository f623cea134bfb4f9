/*
 * Runs a VPN service that builds a tun interface and passes its file descriptor, with a generated
 * JSON config, to the libv2ray core. Each connect or switch request becomes an Attempt tagged with
 * a number from the shared requests counter, and onStartCommand drops any intent whose number is
 * not the newest. Slow setup and core shutdown run in order on one shared background thread, and
 * results are posted back to the main thread only while latest() still holds. A three-second
 * health loop ends the tunnel if the core stops, and a debounced check reconnects when the app
 * route set changes.
 */
package com.melneno.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

class AgeVpnService : VpnService() {
    /**
     * Holds the state of one connection: a copy of its intent, its sequence number, the core
     * controller, the tun descriptor and the package set that AppRoutes applied to the builder.
     */
    private class Attempt(val intent: Intent, val sequence: Long) {
        val cancelled = AtomicBoolean(false)
        var controller: CoreController? = null
        var tun: ParcelFileDescriptor? = null
        var appPackages: Set<String>? = null
        val fdLock = Any()
        /**
         * Sets cancelled before taking fdLock, so a setup that has not yet entered the lock fails
         * its check(latest) there, while a setup already holding the lock finishes and has its new
         * tun closed here; a null tun is skipped and close errors are ignored.
         */
        fun cancel() {
            cancelled.set(true)
            synchronized(fdLock) {
                try {
                    tun?.close()
                } catch (_: Exception) {
                }
                tun = null
            }
        }

        /**
         * Callers run this on the serial executor, so stopping a core is ordered with the
         * startLoop calls queued on the same thread.
         */
        fun releaseCore() {
            try {
                controller?.stopLoop()
            } catch (_: Exception) {
            }
            controller = null
        }
    }

    /**
     * Volatile because latest() reads it from the serial thread while the main thread replaces it.
     */
    @Volatile private var attempt: Attempt? = null
    private val packages = AppPackageReceiver()
    private val lifecycle = Handler(Looper.getMainLooper())
    /**
     * Lazy, so getSystemService runs only after the service has a context, not during
     * construction.
     */
    private val networks by lazy { getSystemService(ConnectivityManager::class.java) }

    /**
     * Only writes diagnostics; losing or gaining a network does not restart the tunnel.
     */
    private val networkObserver = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = networks.getNetworkCapabilities(network)
            // A network with both Wi-Fi and cellular transports is reported as Wi-Fi because that
            // branch is tested first.
            val type = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ->
                    "мобильная"
                else -> "другая"
            }
            TunnelDiagnostics.record(this@AgeVpnService, "Доступна сеть: $type")
        }

        override fun onLost(network: Network) {
            TunnelDiagnostics.record(this@AgeVpnService, "Потеряна сеть Android")
        }
    }

    // True only while this attempt is still the newest, uncancelled request of the live service.
    private fun latest(value: Attempt) =
        current.get() === this && attempt === value &&
            value.sequence == requests.get() && !value.cancelled.get()

    override fun onCreate() {
        super.onCreate()
        // Published so the companion functions and the reapply runnable can reach this live
        // instance.
        current = WeakReference(this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        // The flag overload exists from API 33; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packages, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(packages, filter)
        }
        // NOT_VPN keeps this callback from reporting the tunnel's own network.
        networks.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            networkObserver
        )
        lifecycle.postDelayed(health, 3_000)
        TunnelDiagnostics.record(this, "Служба создана")
    }

    // Periodic check that the core is still running while the tunnel is reported active.
    private val health = object : Runnable {
        // Comparing isRunning with false means a null controller, which is the case before the
        // core is created, never triggers the shutdown.
        override fun run() {
            val active = attempt
            if (active != null && latest(active) && TunnelState.active &&
                active.controller?.isRunning == false
            ) {
                TunnelDiagnostics.record(this@AgeVpnService, "Ядро остановилось без команды пользователя")
                DirectPauseService.disarm()
                cancelTunnel("Сетевое ядро остановилось. Подключитесь повторно.")
                stopSelf()
            }
            // Reposts itself on every run; only onDestroy's removeCallbacksAndMessages ends the
            // loop.
            lifecycle.postDelayed(this, 3_000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Matches the action of the notification's stop button.
        if (intent?.action == "STOP") {
            requestStop()
            return START_NOT_STICKY
        }
        // A null intent or one without an outbound starts nothing.
        val outbound = intent?.getStringExtra("outbound") ?: return START_NOT_STICKY
        val name = intent.getStringExtra("name")?.take(100) ?: "AGE"
        showNotification("Подключение…")
        // Intents from requestStart carry a number; a plain start gets a fresh one. Example:
        // requestStart sends 5, but a later request raises the counter to 6 before this runs, so 5
        // != 6 and the intent is dropped.
        val sequence = if (intent.hasExtra("sequence")) {
            intent.getLongExtra("sequence", -1)
        } else {
            requests.incrementAndGet()
        }
        // A newer request has already superseded this one.
        if (sequence != requests.get()) {
            // With no live attempt, removes the notification shown above and stops only this
            // startId, so later starts are not ended.
            if (attempt == null) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        // The old attempt is cancelled before the new one is published, and its core release is
        // queued before the new setup task, so the old core stops before the new one starts.
        val old = attempt
        old?.cancel()
        val active = Attempt(Intent(intent), sequence)
        attempt = active
        old?.let { value -> serial.execute { value.releaseCore() } }
        val status = if (old == null) {
            "Подключение · $name"
        } else {
            "Переключение · $name"
        }
        TunnelState.update(status, working = true)
        showNotification(status)

        serial.execute {
            // Skips setup when a newer request or a stop arrived while this task waited in the
            // queue.
            if (!latest(active)) return@execute
            try {
                NativeCore.initialize(this)
                val routing = RoutingStore(this)
                    .forTunnel(intent.getStringExtra("routingKey").orEmpty())
                val outboundJson = JSONObject(outbound)
                // Any other protocol throws IllegalArgumentException, which the catch below turns
                // into a failed connection.
                require(
                    outboundJson.optString("protocol") in setOf("vless", "hysteria")
                )
                val tun = synchronized(active.fdLock) {
                    check(latest(active))
                    // One /30 IPv4 and one /126 IPv6 address with default routes for both families
                    // send all traffic into the interface, apart from changes AppRoutes makes; the
                    // set it returns is what reapply later compares against AppRoutes.excluded().
                    val builder = Builder()
                        .setSession("AGE · $name")
                        .setMtu(1500)
                        .addAddress("172.19.0.1", 30)
                        .addAddress("fdfe:dcba:9876::1", 126)
                        .addRoute("0.0.0.0", 0)
                        .addRoute("::", 0)
                        .addDnsServer("1.1.1.1")
                        .addDnsServer("2606:4700:4700::1111")
                        .setBlocking(false)
                        .setMetered(false)
                    active.appPackages = AppRoutes(this).apply(builder)
                    (builder.establish()
                        ?: throw Exception("Разрешение службы не получено"))
                        .also { active.tun = it }
                }
                // The core config has logging off, one tun inbound with the same 1500 MTU, only
                // the supplied outbound, and outbound uplink and downlink counters; HappRouting
                // and AgeBalancer then modify this object in place.
                val xray = JSONObject()
                    .put("log", JSONObject().put("loglevel", "none"))
                    .put(
                        "inbounds",
                        JSONArray().put(
                            JSONObject()
                                .put("tag", "tun")
                                .put("protocol", "tun")
                                .put(
                                    "settings",
                                    JSONObject().put("name", "age-tun").put("mtu", 1500)
                                )
                        )
                    )
                    .put("outbounds", JSONArray().put(outboundJson))
                    .put("stats", JSONObject())
                    .put(
                        "policy",
                        JSONObject().put(
                            "system",
                            JSONObject()
                                .put("statsOutboundUplink", true)
                                .put("statsOutboundDownlink", true)
                        )
                    )
                // routing may be null, and blank geo file names are passed as null.
                HappRouting.apply(
                    xray,
                    routing,
                    routing?.optString("_geoipFile")?.takeIf(String::isNotBlank),
                    routing?.optString("_geositeFile")?.takeIf(String::isNotBlank)
                )
                // A malformed balance extra throws JSONException, which is handled like any other
                // setup failure.
                AgeBalancer.apply(
                    xray,
                    intent.getStringExtra("balance")?.let(::JSONObject)
                )
                val controller = Libv2ray.newCoreController(object : CoreCallbackHandler {
                    override fun startup(): Long = 0
                    override fun shutdown(): Long = 0
                    override fun onEmitStatus(code: Long, status: String?): Long = 0
                })
                // Stored before startLoop so that a releaseCore queued behind this task stops this
                // core.
                active.controller = controller
                controller.startLoop(xray.toString(), tun.fd)
                // If the attempt was superseded during startup, the task exits quietly; whoever
                // cancelled it has already queued releaseCore.
                if (!latest(active)) return@execute
                check(controller.isRunning) { "Не удалось запустить сетевое ядро" }
                // Running state and the notification are updated on the main thread, and only if
                // the attempt is still the newest.
                Handler(Looper.getMainLooper()).post {
                    if (latest(active)) {
                        TunnelState.update("Туннель включён · $name", true)
                        TunnelDiagnostics.record(this, "Туннель запущен")
                        showNotification(name)
                    }
                }
            } catch (error: Exception) {
                // Only the exception class name is recorded.
                TunnelDiagnostics.record(this, "Ошибка запуска: ${error.javaClass.simpleName}")
                // A failure of a superseded attempt is ignored, so it cannot tear down its
                // replacement.
                Handler(Looper.getMainLooper()).post {
                    if (latest(active)) {
                        DirectPauseService.disarm()
                        cancelTunnel("Не удалось подключиться. Проверьте профиль и доступность сервера.")
                        stopSelf(startId)
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun showNotification(message: String) {
        // Called on every status change; the same channel id and notification id 10 keep a single
        // foreground notification that is replaced each time.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("age_vpn", "Подключение AGE", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The stop button sends STOP to this service, which onStartCommand turns into requestStop.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, AgeVpnService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "age_vpn")
            .setSmallIcon(R.drawable.age_mark)
            .setContentTitle("Сетевая инфраструктура AGE")
            .setContentText(message)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
        // API 34 requires a foreground service type, here special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(10, notification)
        }
    }

    /**
     * With no attempt, only updates the status text, and only if this is the current instance.
     */
    private fun cancelTunnel(message: String = "Отключено") {
        val old = attempt ?: run {
            if (current.get() === this) {
                TunnelState.update(message)
            }
            return
        }
        attempt = null
        // Captured so a request made after this cancel keeps its own status. Example: the counter
        // is 7 here, requestStart raises it to 8 before the post runs, and the final message is
        // skipped.
        val targetSequence = requests.get()
        old.cancel()
        TunnelState.update("Отключение…", working = true)
        stopForeground(STOP_FOREGROUND_REMOVE)
        serial.execute {
            old.releaseCore()
            Handler(Looper.getMainLooper()).post {
                if (
                    requests.get() == targetSequence &&
                    (current.get() === this && attempt == null || current.get() == null)
                ) {
                    TunnelState.update(message)
                }
            }
        }
    }

    /**
     * Raising the counter makes every pending start stale before the tunnel is cancelled.
     */
    override fun onRevoke() {
        DirectPauseService.disarm()
        TunnelDiagnostics.record(this, "Android отозвал разрешение службы")
        requests.incrementAndGet()
        cancelTunnel("Разрешение службы отозвано")
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        unregisterReceiver(packages)
        networks.unregisterNetworkCallback(networkObserver)
        lifecycle.removeCallbacksAndMessages(null)
        TunnelDiagnostics.record(this, "Служба завершена")
        // Runs before current is cleared; its posted check also accepts a null current, so the
        // final message still shows.
        cancelTunnel()
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (current.get() === this) current.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by all instances so that core starts and stops never overlap.
         */
        private val serial: ExecutorService = Executors.newSingleThreadExecutor()
        private var current = WeakReference<AgeVpnService?>(null)
        /**
         * Increases on every start, stop or revoke; an attempt is live only while its sequence
         * equals this value.
         */
        private val requests = AtomicLong()
        private val policyHandler = Handler(Looper.getMainLooper())
        private val reapply = Runnable {
            val service = current.get() ?: return@Runnable
            val active = service.attempt ?: return@Runnable
            if (active.cancelled.get()) return@Runnable
            serial.execute {
                // If the exclusion list cannot be computed, the running tunnel is kept.
                val changed = try {
                    AppRoutes(service).excluded() != active.appPackages
                } catch (_: Exception) {
                    TunnelDiagnostics.record(
                        service,
                        "Конфликт маршрутов UID: действующий туннель сохранён"
                    )
                    false
                }
                if (changed) {
                    policyHandler.post {
                        // Rechecked on the main thread, because a stop or newer request may have
                        // arrived while the comparison ran.
                        if (!service.latest(active)) return@post
                        TunnelDiagnostics.record(
                            service,
                            "Изменились маршруты пакетов: переподключение"
                        )
                        // requestStart overwrites the copied sequence extra with a new number and
                        // arms DirectPauseService again by default.
                        requestStart(service, Intent(active.intent))
                    }
                }
            }
        }
        /**
         * Debounces: each call restarts the 650 ms delay, so three package broadcasts within that
         * time lead to one check.
         */
        fun reapplyAppRoutes() {
            policyHandler.removeCallbacks(reapply)
            policyHandler.postDelayed(reapply, 650)
        }

        /**
         * Returns a copy, so callers cannot change the stored intent.
         */
        fun currentIntent(): Intent? =
            current.get()?.attempt?.intent?.let(::Intent)

        fun requestStart(context: Context, intent: Intent, trackDirectPause: Boolean = true) {
            if (trackDirectPause) DirectPauseService.arm(context, intent)
            TunnelDiagnostics.record(context, "Запрос запуска/переключения службы")
            // The number written here is how onStartCommand recognises the newest request.
            intent.putExtra("sequence", requests.incrementAndGet())
            TunnelState.selection = intent.getStringExtra("selection").orEmpty()
            TunnelState.update("Подключение · ${intent.getStringExtra("name")}", working = true)
            context.startForegroundService(intent)
        }

        /**
         * Raises the counter first so that queued setups and posted results become stale; returns
         * false when no service instance is alive.
         */
        fun requestStop(userInitiated: Boolean = true): Boolean {
            if (userInitiated) DirectPauseService.disarm()
            requests.incrementAndGet()
            val service = current.get() ?: run {
                TunnelState.update("Отключено")
                return false
            }
            TunnelDiagnostics.record(service, "Отключение по команде пользователя")
            // cancelTunnel and stopSelf always run on the main thread, posting there when called
            // from elsewhere.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                service.cancelTunnel()
                service.stopSelf()
            } else {
                Handler(Looper.getMainLooper()).post {
                    service.cancelTunnel()
                    service.stopSelf()
                }
            }
            return true
        }
    }
}
