/*
 * Tracks Android releases served from UrlPolicy.BASE. check fetches and caches the release
 * description, cached rebuilds it from preferences, and browserUrl validates a release before
 * building its download address. One preferences file holds the cache and the timestamps for
 * checks, prompts, notifications and deferral. enqueue and schedule run AppUpdateWorker through
 * WorkManager once a network is connected.
 */
package com.melneno.network

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object AppUpdates {
    /**
     * A single thread runs checks one after another, so overlapping checks never write the cache
     * at the same time.
     */
    private val pool = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private const val dayMs = 24 * 60 * 60 * 1000L

    @Throws(JSONException::class)
    fun browserUrl(context: Context, release: AndroidRelease): String {
        // The release must come from the current base address and come back unchanged after a
        // round trip through json() and parse. Otherwise require throws IllegalArgumentException
        // with this message.
        require(release.origin == UrlPolicy.BASE
                && AndroidRelease.parse(release.json(), release.origin, context.packageName) == release) {
            "Адрес или описание обновления изменились. Повторите проверку."
        }
        // Codes up to the installed VERSION_CODE are also filtered out in cached and check.
        require(release.code > BuildConfig.VERSION_CODE) { "Эта версия уже установлена" }
        require(Build.VERSION.SDK_INT >= release.minSdk) { "Для этой версии нужен более новый Android" }
        // trimEnd drops every trailing slash of the origin before path() is appended.
        return release.origin.trimEnd('/') + release.path()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)

    fun cached(context: Context): AndroidRelease? {
        try {
            val saved = prefs(context).getString("release", null) ?: return null
            val json = JSONObject(saved)
            if (json.optString("origin") != UrlPolicy.BASE) return null
            return AndroidRelease.parse(json, UrlPolicy.BASE, context.packageName)
                ?.takeIf { it.code > BuildConfig.VERSION_CODE }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * done gets either a release, which is null when there is no newer one, or an error. A cache
     * hit calls it synchronously on the caller's thread; otherwise it is posted to the main
     * thread.
     */
    fun check(context: Context, force: Boolean = false, done: (AndroidRelease?, Exception?) -> Unit) {
        val app = context.applicationContext
        val saved = prefs(app)
        // Skips the network while the last check used the same base and is under six hours old,
        // unless force is set. For example, a check 5 hours ago returns cached(app), while one 7
        // hours ago triggers a refetch.
        if (!force && saved.getString("checked-origin", null) == UrlPolicy.BASE &&
            System.currentTimeMillis() - saved.getLong("checked", 0L) < 6 * 60 * 60 * 1000L) {
            done(cached(app), null)
            return
        }
        pool.execute {
            val origin = UrlPolicy.BASE
            try {
                val json = Api.blocking("/api/mobile/releases/android", null, origin, false)
                val release = AndroidRelease.parse(json, origin, app.packageName)
                    ?.takeIf { it.code > BuildConfig.VERSION_CODE }
                // The service address changed while the request was running
                if (origin != UrlPolicy.BASE) {
                    main.post { done(null, Exception("Адрес сервиса обновлён. Повторите проверку.")) }
                    return@execute
                }
                // Storing a null release removes the key, so cached returns null until a newer
                // release is seen.
                saved.edit()
                    .putString("checked-origin", origin)
                    .putLong("checked", System.currentTimeMillis())
                    .putString("release", release?.json()?.toString())
                    .apply()
                main.post { done(release, null) }
            } catch (e: Exception) {
                main.post { done(null, e) }
            }
        }
    }

    /**
     * With no deferral stored the value reads as 0, so this stays false until defer is called.
     */
    fun deferred(context: Context) =
        System.currentTimeMillis() < prefs(context).getLong("defer", 0L)

    fun defer(context: Context) {
        prefs(context).edit().putLong("defer", System.currentTimeMillis() + dayMs).apply()
    }

    /**
     * This has a side effect: returning true records the code and time. For example, after a
     * prompt at noon the same code gets false at 13:00 and true after noon the next day. A
     * different code prompts at once.
     */
    fun shouldPrompt(context: Context, release: AndroidRelease): Boolean {
        val saved = prefs(context)
        val now = System.currentTimeMillis()
        if (deferred(context)) return false
        if (saved.getLong("prompt-code", 0L) == release.code &&
            now - saved.getLong("prompt-at", 0L) < dayMs) return false
        saved.edit().putLong("prompt-code", release.code).putLong("prompt-at", now).apply()
        return true
    }

    fun notify(context: Context, release: AndroidRelease) {
        // These early returns record nothing, so the release can still be notified on a later
        // call.
        if (Build.VERSION.SDK_INT < release.minSdk || deferred(context)) return
        val saved = prefs(context)
        // Each release code is notified once; the code is saved only after the notification is
        // posted.
        if (saved.getLong("notified", 0L) == release.code) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "age-app-updates",
                "Новые версии AGE",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // Tapping reopens MainActivity with the app-update extra. FLAG_UPDATE_CURRENT refreshes
        // any earlier pending intent with request code 51.
        val open = PendingIntent.getActivity(
            context,
            51,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("app-update", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            51,
            Notification.Builder(context, "age-app-updates")
                .setSmallIcon(R.drawable.age_mark)
                .setContentTitle("Доступна новая версия AGE")
                .setContentText("${release.name} · нажмите, чтобы обновиться")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
        saved.edit().putLong("notified", release.code).apply()
    }

    /**
     * KEEP leaves an immediate check that is already queued or running in place and drops the new
     * request.
     */
    fun enqueue(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "age-app-update-now",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(AppUpdateWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
        )
    }

    fun schedule(context: Context) {
        // KEEP preserves an existing 12-hour schedule, so repeated calls do not reset its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "age-app-update-check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(AppUpdateWorker::class.java, 12L, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
        )
    }
}
