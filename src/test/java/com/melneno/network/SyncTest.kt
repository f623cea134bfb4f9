package com.melneno.network

import android.os.Looper
import android.webkit.CookieManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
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
        assertEquals(2, snapshot.getJSONArray("subscriptions").length())
        val profiles = SnapshotState.profiles(snapshot, "main")
        assertEquals("Нидерланды", profiles[0].getString("name"))
        assertEquals("Правила AGE", RoutingStore(app).title("main"))

        AgeSync.clear(app)
        assertEquals(null, SecureSnapshot(app).read())
        assertEquals(1L, AgeSync.generation(app))
    }
}
