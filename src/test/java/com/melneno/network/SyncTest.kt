package com.melneno.network

import android.os.Looper
import android.webkit.CookieManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import android.net.VpnService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The device part of VpnService.Builder: the JVM lacks Android's numeric address parser and Robolectric the package service that VpnService.Builder uses. */
@Implements(VpnService.Builder::class)
class BuilderShadow {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(address: String, prefix: Int) = real
    @Implementation fun addRoute(address: String, prefix: Int) = real
    @Implementation fun addDnsServer(address: String) = real
    @Implementation fun addDisallowedApplication(name: String) = real
    /** A file stands in for the device's tun interface. */
    @Implementation fun establish(): android.os.ParcelFileDescriptor = android.os.ParcelFileDescriptor.open(
        java.io.File.createTempFile("tun", null), android.os.ParcelFileDescriptor.MODE_READ_WRITE)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BuilderShadow::class])
class SyncTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.getSharedPreferences("api", 0).edit().putString("origin", "https://api.age.test").commit()
        UrlPolicy.initialize(app)
    }

    /** What the login WebView does: posts the form and keeps the session cookie. */
    private fun signIn() {
        val c = URL(UrlPolicy.BASE + "/login").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("login=demo&password=demo".toByteArray()) }
        assertEquals(303, c.responseCode)
        CookieManager.getInstance().setCookie(UrlPolicy.BASE, c.getHeaderField("Set-Cookie"))
    }

    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }.apply { start() }
        while (thread.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
        return result!!.getOrThrow()
    }

    @Test
    fun withoutSessionRefreshAsksForLogin() {
        CookieManager.getInstance().removeAllCookies(null)
        val error = runCatching { offMain { AgeSync.refresh(app, force = true) } }.exceptionOrNull()
        assertEquals(401, (error as ApiError).code)
        assertTrue(app.getSharedPreferences("sync", 0).getBoolean("needs_login", false))
    }

    @Test
    fun refreshStoresSubscriptionsAndLogoutClears() {
        signIn()
        assertTrue(offMain { AgeSync.refresh(app, force = true) })
        val snapshot = SecureSnapshot(app).read()!!
        assertEquals("1001", snapshot.getString("account"))
        // Firebase starts from the bootstrap's config; with no Google servers here the token fails.
        val push = app.getSharedPreferences("push", 0)
        assertEquals("age-local", JSONObject(push.getString("config", "{}")!!).getString("project_id"))
        offMain { Thread.sleep(500) }
        assertTrue(push.getString("error", "")!!.startsWith("Не получен токен Firebase"))
        assertEquals(2, snapshot.getJSONArray("subscriptions").length())
        val profiles = SnapshotState.profiles(snapshot, "main")
        assertEquals("Нидерланды", profiles[0].getString("name"))
        assertEquals("Правила AGE", RoutingStore(app).title("main"))

        // Connect from the main screen with the chosen profile.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.getSharedPreferences("ui", 0).edit().putString("selection", "main/Баланс").commit()
        activity.connect()
        // The user grants the VPN consent screen.
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, android.app.Activity.RESULT_OK, null) }
        Robolectric.buildService(AgeVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        for (i in 0 until 300) { shadowOf(Looper.getMainLooper()).idle(); if (TunnelState.active) break; Thread.sleep(10) }
        assertTrue(TunnelDiagnostics.lines(app).joinToString(), TunnelState.active)
        assertEquals("main/Баланс", TunnelState.selection)
        assertTrue(AgeVpnService.requestStop())
        offMain { Thread.sleep(300) }
        assertEquals("Отключено", TunnelState.status)

        // A push message queues the push refresh.
        Robolectric.buildService(AgePushService::class.java).create().get()
            .onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle()))
        val work = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("age-refresh-now").get()
        assertEquals(1, work.size)

        AgeSync.clear(app)
        assertEquals(null, SecureSnapshot(app).read())
        assertEquals(1L, AgeSync.generation(app))
    }
}
