/*
 * Robolectric tests that drive MainActivity, the services, the receivers and the WorkManager jobs
 * against the server at the origin set in host(). Before each test, host() points the app at that
 * origin and makes WorkManager run jobs synchronously. The helpers sign in over HTTP, run blocking
 * work off the main thread while idling the main looper, and start the services the app queued.
 * The steps build on each other: loggedIn signs in and waits for the profiles, and connected then
 * chooses the balance profile and connects it through connect. After each test, stop() stops the
 * tunnel.
 */
package com.melneno.network

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The device part of VpnService.Builder: the JVM lacks Android's numeric address parser and Robolectric the package service that VpnService.Builder uses. */
@Implements(VpnService.Builder::class)
class BuilderShadow {
    /**
     * The Builder this shadow belongs to; each replaced method returns it, so chained builder
     * calls go on.
     */
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(address: String, prefix: Int) = real
    @Implementation fun addRoute(address: String, prefix: Int) = real
    @Implementation fun addDnsServer(address: String) = real
    @Implementation fun addDisallowedApplication(name: String) = real
    /** A file stands in for the device's tun interface. */
    @Implementation fun establish(): android.os.ParcelFileDescriptor = android.os.ParcelFileDescriptor.open(
        File.createTempFile("tun", null), android.os.ParcelFileDescriptor.MODE_READ_WRITE)
}

/** A view tree, parents first. */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** Every text that a view tree shows. */
fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

/** The jobs against the server stand-in, from MainActivity and the components the manifest declares. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BuilderShadow::class])
open class JobsTest {
    /**
     * A fresh getter call on each use, returning Robolectric's application.
     */
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * One controller per service class name, kept for the whole test, as runServices uses it.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Before
    fun host() {
        // With the synchronous executor, a job runs on the thread that meets its constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Set before UrlPolicy.initialize, so that UrlPolicy.BASE becomes this origin.
        app.getSharedPreferences("api", 0).edit().putString("origin", "https://api.age.test").commit()
        UrlPolicy.initialize(app)
        // Granted so that MainActivity doesn't ask for the permission at start.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        // Runs after every test, including tests that never started the tunnel.
        AgeVpnService.requestStop()
        // Waits 300 ms off the main thread while the main looper is idled, so the stop's posted
        // work can run.
        offMain { Thread.sleep(300) }
    }

    /** What the login WebView does: posts the form and keeps the session cookie. */
    protected fun signIn() {
        // Posts the login form directly, without a WebView.
        val c = URL(UrlPolicy.BASE + "/login").openConnection() as HttpURLConnection
        // Redirects are off, so the 303 and its Set-Cookie header can be read from this response.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("login=demo&password=demo".toByteArray()) }
        assertEquals(303, c.responseCode)
        // The session cookie goes into CookieManager, so later requests in the test run signed in.
        CookieManager.getInstance().setCookie(UrlPolicy.BASE, c.getHeaderField("Set-Cookie"))
    }

    /**
     * Blocking work runs on its own thread while the main looper keeps running what gets posted to
     * it, such as TunnelState updates and runOnUiThread blocks.
     */
    protected fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }.apply { start() }
        while (thread.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // A last idle runs whatever the thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle()
        // An exception thrown by the block is rethrown on the calling thread.
        return result!!.getOrThrow()
    }

    protected fun until(done: () -> Boolean) {
        // Polls up to 300 times with 10 ms sleeps and returns quietly on timeout, so callers
        // assert afterwards.
        for (i in 0 until 300) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    }

    /** Android runs each service the app starts: one instance per class, as the system keeps it. */
    @Suppress("UNCHECKED_CAST")
    protected fun runServices() {
        while (true) {
            // Drains every start request the app queued, including ones queued by services started
            // here.
            val intent = shadowOf(app).nextStartedService ?: return
            // A second start of the same class goes to the instance that already runs, as
            // onStartCommand on a running service.
            services.getOrPut(intent.component!!.className) {
                // startCommand gets flags 0 and start id 1.
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * Registers a package with the given uid, so that the package manager lists it.
     */
    private fun install(name: String, uid: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().also { it.packageName = name; it.uid = uid }
    })

    protected fun click(activity: Activity, text: String) {
        // Needs a TextView whose text is exactly the given one, and throws when there is none.
        val view = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        // A list row takes the click for the text it shows.
        generateSequence<View>(view) { it.parent as? View }.first { it.isClickable }.performClick()
        // Runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the main screen and signs in on its login page; MainActivity then syncs the subscriptions. */
    protected fun loggedIn(activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): MainActivity {
        // The login action adds the WebView that the next line finds.
        click(activity, "Войти")
        // The login page posts its form; the WebView then finishes an internal page.
        val web = views(activity.window.decorView).filterIsInstance<WebView>().first()
        // The form is posted outside the WebView, and its cookie is shared through CookieManager.
        signIn()
        // Calling onPageFinished directly leads to signedIn, which asks for the account and
        // refreshes on a background thread.
        shadowOf(web).webViewClient.onPageFinished(web, UrlPolicy.BASE + "/")
        // The profile button appears only once the snapshot holds a catalog for the chosen
        // subscription and the page has been redrawn.
        until { "Выбрать профиль" in texts(activity.window.decorView) }
        return activity
    }

    /** Signs in, chooses the balance profile and connects it from the main screen. */
    private fun connected(): MainActivity {
        val activity = loggedIn()
        click(activity, "Выбрать профиль")
        // "Баланс" is a profile of the "main" subscription; the tests expect the selection
        // "main/Баланс".
        click(activity, "Баланс")
        connect(activity)
        return activity
    }

    /** Connects the chosen profile from the main screen, granting the VPN consent. */
    protected fun connect(activity: MainActivity) {
        click(activity, "Подключить")
        // When connect went through the consent screen, granting it here leads onActivityResult to
        // request the start.
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
        // Starts AgeVpnService from the start request that requestStart queued.
        runServices()
        // The service records the start once the tunnel is up; a direct app may pause it right after.
        until { "Туннель запущен" in TunnelDiagnostics.lines(app).joinToString() }
        val log = TunnelDiagnostics.lines(app).joinToString()
        // The whole log is the failure message.
        assertTrue(log, "Туннель запущен" in log)
    }

    @Test
    fun mainScreenShowsStatus() {
        // A fresh activity with nothing stored.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = texts(activity.window.decorView)
        // Without a snapshot, the login action shows together with TunnelState's default status.
        assertTrue(texts.toString(), "Войти" in texts && "Отключено" in texts)
    }

    @Test
    fun withoutSessionRefreshAsksForLogin() {
        // Without the session cookie the server refuses the refresh.
        CookieManager.getInstance().removeAllCookies(null)
        val error = runCatching { offMain { AgeSync.refresh(app, force = true) } }.exceptionOrNull()
        // The refusal comes back as ApiError with code 401.
        assertEquals(401, (error as ApiError).code)
        // The refresh also records that a login is needed, which render shows.
        assertTrue(app.getSharedPreferences("sync", 0).getBoolean("needs_login", false))
    }

    @Test
    fun refreshStoresSubscriptionsAndStartsPush() {
        // After loggedIn the snapshot and the routing are stored.
        loggedIn()
        val snapshot = SecureSnapshot(app).read()!!
        // The account id is stored as text.
        assertEquals("1001", snapshot.getString("account"))
        assertEquals(2, snapshot.getJSONArray("subscriptions").length())
        assertEquals("Нидерланды", SnapshotState.profiles(snapshot, "main")[0].getString("name"))
        assertEquals("Правила AGE", RoutingStore(app).title("main"))
        // Firebase starts from the bootstrap's config; with no Google servers here the token fails.
        val push = app.getSharedPreferences("push", 0)
        assertEquals("age-local", JSONObject(push.getString("config", "{}")!!).getString("project_id"))
        // Gives the token attempt time to fail before its error is read.
        offMain { Thread.sleep(500) }
        assertTrue(push.getString("error", "")!!.startsWith("Не получен токен Firebase"))

        // A push message queues the push refresh, which syncs and tells the user once a network is there.
        Robolectric.buildService(AgePushService::class.java).create().get()
            .onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle()))
        // onMessageReceived queued exactly one unique job under this name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("age-refresh-now").get().single()
        // Meeting the constraints runs the job at once on the offMain thread, thanks to the
        // synchronous executor.
        offMain { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id) }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41)
        // The job's notification carries this text.
        assertEquals("Данные подписки обновлены", shown.extras.getString("android.text"))
    }

    @Test
    fun connectShowsDiagnosticsAndLogoutClears() {
        val activity = connected()
        // The service keeps the selection it was started with.
        assertEquals("main/Баланс", TunnelState.selection)
        click(activity, "Диагностика")
        // The diagnostics sheet lists the start request that the service recorded.
        assertTrue("Запрос запуска/переключения службы" in texts(activity.window.decorView).joinToString())
        // Closes the diagnostics sheet, so the logout action can be clicked.
        click(activity, "Понятно")
        click(activity, "Выйти")
        // Logout stops the tunnel first; the status changes only once the stop has gone through.
        until { TunnelState.status == "Отключено" }
        assertEquals("Отключено", TunnelState.status)
        // The snapshot is gone, so read returns null.
        assertEquals(null, SecureSnapshot(app).read())
        // One logout has raised the generation to 1.
        assertEquals(1L, AgeSync.generation(app))
        assertTrue("Войти" in texts(activity.window.decorView))
    }

    @Test
    fun installedPackageReappliesAppRoutes() {
        connected()
        // The server's policy sends this app past the tunnel; installing it reconnects the tunnel without it.
        install("org.example.bank", 10100)
        // The broadcast reaches AppPackageReceiver, which asks the running service to check its
        // app routes again.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.bank")))
        // Moves the main looper's clock forward by 700 ms, so work posted with a delay up to that
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        until { "Изменились маршруты пакетов: переподключение" in TunnelDiagnostics.lines(app).joinToString() }
        assertTrue(TunnelDiagnostics.lines(app).joinToString(), "Изменились маршруты пакетов: переподключение" in TunnelDiagnostics.lines(app).joinToString())
        val routes = AppRoutes(app)
        // The installed app is now among the apps excluded from the tunnel.
        assertTrue("org.example.bank" in routes.excluded())
    }

    @Test
    fun directAppPausesTunnel() {
        // Grants usage access, which DirectPauseService.permitted checks.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        DirectPauseService.setEnabled(app, true)
        install("org.example.bank", 10100)
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("org.example.bank", System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        connected()
        // The pause comes after the tunnel starts, as connect's wait allows.
        until { DirectPauseService.paused() }
        assertTrue(DirectPauseService.paused())
        assertTrue("Автопауза: служба отключена для приложения Direct" in TunnelDiagnostics.lines(app).joinToString())
    }

    @Test
    fun probeMeasuresProfiles() {
        // Choosing a profile measures the subscription's profiles.
        click(loggedIn(), "Выбрать профиль")
        val profiles = SnapshotState.profiles(SecureSnapshot(app).read()!!, "main")
        // A copy of the first profile with port 1, so its probe gets no answer.
        val closed = JSONObject(profiles[0].toString()).apply {
            getJSONObject("outbound").getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("port", 1)
        }
        // Only the changed copy is measured here; the original was measured when the chooser
        // opened.
        AgeProbe.start(app, listOf(closed), MainActivity.PROBE_URL) {}
        // Waits until no probe is running.
        until { !AgeProbe.anyRunning() }
        // A profile that answered shows its time in milliseconds.
        assertTrue(AgeProbe.label(app, profiles[0], MainActivity.PROBE_URL).endsWith(" мс"))
        assertEquals("Нет ответа на проверку", AgeProbe.label(app, closed, MainActivity.PROBE_URL))
        // A balance profile is not measured.
        assertEquals("—", AgeProbe.label(app, profiles[1], MainActivity.PROBE_URL))
        // Whether or not it has an outbound, the balance profile reads as a dash.
        assertEquals("—", AgeProbe.label(app, JSONObject(profiles[1].toString()).apply { remove("outbound") }, MainActivity.PROBE_URL))
    }

    @Test
    fun updateIsOfferedAndNotified() {
        // The main screen checks at start and offers the new release.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // onCreate's start-up check finds release 1.1.7 and offers it in a sheet.
        until { "Доступна версия 1.1.7" in texts(first.window.decorView) }
        assertTrue("Доступна версия 1.1.7" in texts(first.window.decorView))
        val release = AppUpdates.cached(app)!!
        // The download address is built from the origin and the release.
        assertEquals("https://api.age.test/api/mobile/releases/android/apk/22", AppUpdates.browserUrl(app, release))

        // The check it scheduled notifies; the notification reopens the main screen on the offer.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("age-app-update-check").get().single()
        offMain { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id) }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(51)
        // The notification's content intent carries the update extra, so this activity offers the
        // cached release at start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        assertTrue("Доступна версия 1.1.7" in texts(activity.window.decorView))
        // Deferring is recorded through AppUpdates and read back below.
        click(activity, "Напомнить завтра")
        assertTrue(AppUpdates.deferred(app))
    }

    @Test
    fun migrationMovesToTheNewOrigin() {
        // The server's data file, read relative to the working directory; the finally block
        // restores its text.
        val data = File("target/server/data.json")
        val kept = data.readText()
        try {
            // Inserts a "migrate_to" field before "app_routes" in the first place it occurs.
            data.writeText(kept.replaceFirst("\"app_routes\"", "\"migrate_to\": \"api2.age.test\", \"app_routes\""))
            signIn()
            // The refresh succeeds and follows the migration.
            assertTrue(offMain { AgeSync.refresh(app, force = true) })
        } finally {
            data.writeText(kept)
        }
        // The new origin is applied in memory and stored in the "api" preferences.
        assertEquals("https://api2.age.test", UrlPolicy.BASE)
        assertEquals("https://api2.age.test", app.getSharedPreferences("api", 0).getString("origin", null))
    }

    @Test
    fun apiErrorsCarryTheServersDetail() {
        signIn()
        // An unknown subscription key gets a 404 carrying the server's message.
        val error = runCatching { offMain { Api.blocking("/api/mobile/subscriptions/none/profiles", JSONObject()) } }.exceptionOrNull() as ApiError
        assertEquals(404, error.code)
        assertEquals("Подписка не найдена", error.message)
        // A path with "..", a path outside /api/ and a path with a query are each refused with
        // IllegalArgumentException before any request.
        listOf("/api/../login", "/login", "/api/me?x=1").forEach {
            assertTrue(it, runCatching { Api.request(it) { _, _ -> } }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
