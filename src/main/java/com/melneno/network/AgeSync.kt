/*
 * Keeps the account's subscriptions, profiles and routing in step with the server, and stores the
 * result as a local snapshot. WorkManager requests from schedule and enqueue lead to refresh.
 * refresh holds a process-wide lock while it calls bootstrap and check, may move to a new origin,
 * and downloads profiles for each active or pending subscription. Routes and the snapshot are
 * written under snapshotGate, and only if the "generation" counter in the "sync" preferences still
 * has the value read when the refresh began. clear bumps that counter, so writes from any refresh
 * or saveLocal already in flight are thrown away. The UI hears of results through listener on the
 * main thread.
 */
package com.melneno.network

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object AgeSync {
    /**
     * Serializes refresh: a normal call gives up at once if another refresh holds it, while a
     * forced call waits up to 60 seconds.
     */
    private val lock = ReentrantLock()
    /**
     * Guards the generation check and the snapshot write as one step, so clear cannot slip in
     * between them.
     */
    private val snapshotGate = Any()
    /**
     * A single slot: assigning replaces any earlier listener. It is posted to the main looper
     * after a successful refresh or a 401.
     */
    var listener: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Starts at 0, and in this object only clear raises it.
     */
    fun generation(context: Context): Long =
        context.getSharedPreferences("sync", Context.MODE_PRIVATE).getLong("generation", 0L)

    /**
     * The caller passes the generation it read earlier. If clear has run since, nothing is written
     * and the result is false. Otherwise the current snapshot is merged through
     * SnapshotState.local, with UrlPolicy.BASE as the origin.
     */
    fun saveLocal(
        context: Context,
        expected: Long,
        user: JSONObject,
        items: JSONArray,
        key: String? = null,
        data: JSONObject? = null,
    ): Boolean = synchronized(snapshotGate) {
        // A cleared snapshot bumps the generation; stale writers must not restore it.
        if (generation(context) != expected) {
            false
        } else {
            val snapshot = SecureSnapshot(context)
            snapshot.save(SnapshotState.local(snapshot.read(), user, UrlPolicy.BASE, items, key, data))
            true
        }
    }

    /**
     * Creates a random UUID on first use and stores it with commit, so later calls return the same
     * value.
     */
    fun id(context: Context): String {
        val preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
        return preferences.getString("id", null) ?: UUID.randomUUID().toString()
            .also { preferences.edit().putString("id", it).commit() }
    }

    /**
     * In the model string, every character outside printable ASCII (space to tilde) becomes '?',
     * and the result is cut to 80 characters.
     */
    fun device(context: Context) = JSONObject()
        .put("installation_id", id(context))
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".replace(Regex("[^ -~]"), "?").take(80))

    /**
     * WorkManager does not allow a shorter period than 15 minutes. KEEP leaves an already queued
     * periodic job alone, so calling this again does not reset its timing.
     */
    fun schedule(context: Context) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val work = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "age-refresh-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    /**
     * A push request is expedited, and runs as normal work when the expedited quota is used up.
     * APPEND_OR_REPLACE chains a push request after pending work. KEEP drops a non-push request if
     * one is already queued.
     */
    fun enqueue(context: Context, push: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<RefreshWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putBoolean("push", push).build())
        if (push) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        WorkManager.getInstance(context).enqueueUniqueWork(
            "age-refresh-now",
            if (push) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            request.build(),
        )
    }
    /**
     * A non-null value is cached and then used. With null, the cached config is used instead, and
     * with no cache the method returns. A changed configuration does not replace a default app
     * that is already initialized.
     */
    fun configureFirebase(context: Context, value: JSONObject?) {
        try {
            val preferences = context.getSharedPreferences("push", Context.MODE_PRIVATE)
            value?.let { preferences.edit().putString("config", it.toString()).commit() }
            val configuration = value ?: preferences.getString("config", null)
                ?.let(::JSONObject) ?: return
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder()
                        .setApplicationId(configuration.getString("app_id"))
                        .setApiKey(configuration.getString("api_key"))
                        .setProjectId(configuration.getString("project_id"))
                        .setGcmSenderId(configuration.getString("sender_id"))
                        .build(),
                )
            }
            // Clears the previous message; a failed token fetch below sets it again.
            preferences.edit().putString("error", "").apply()
            val messaging = FirebaseMessaging.getInstance()
            messaging.setAutoInitEnabled(true)
            // The token arrives asynchronously. Only a token that differs from the stored one is
            // saved and triggers a non-push refresh.
            messaging.token
                .addOnSuccessListener { token ->
                    if (preferences.getString("token", null) != token) {
                        preferences.edit().putString("token", token).commit()
                        enqueue(context)
                    }
                }
                .addOnFailureListener {
                    preferences.edit().putString(
                        "error",
                        "Не получен токен Firebase. Проверьте Google Play Services и подключение.",
                    ).apply()
                }
        } catch (error: Exception) {
            // Also reached when one of the four keys is missing, because getString throws
            // JSONException.
            context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString(
                "error",
                "Не удалось инициализировать Firebase. Фоновая проверка доступна.",
            ).apply()
        }
    }

    /**
     * Returns false when the lock is not obtained or clear ran in between, and true on success.
     * Any other failure is recorded in preferences and rethrown.
     */
    fun refresh(context: Context, force: Boolean = false): Boolean {
        if (if (force) !lock.tryLock(60, TimeUnit.SECONDS) else !lock.tryLock()) return false
        try {
            val snapshotStore = SecureSnapshot(context)
            val syncPreferences = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
            // Captured before any network call, so every later check spots a clear made during
            // this refresh.
            val generation = syncPreferences.getLong("generation", 0L)
            val bootstrap = Api.blocking("/api/mobile/sync/bootstrap")
            // Stores Firebase config before the request is built, so a token saved by an earlier
            // run can go into fcm_token. The token fetch itself finishes later.
            configureFirebase(context, bootstrap.optJSONObject("firebase"))
            val previous = snapshotStore.read()
            val request = device(context)
                .put("routing_supported", true)
                .put("revision", previous?.optLong("revision") ?: 0L)
                .also { payload ->
                    context.getSharedPreferences("push", Context.MODE_PRIVATE)
                        .getString("token", null)?.let { payload.put("fcm_token", it) }
                }
            // A var, because it is asked again after a migration.
            var check = Api.blocking("/api/mobile/sync/check", request)
            val account = Api.blocking("/api/me")
            SnapshotState.account(account)
            // The server may move this installation to another origin; verify the account there first.
            check.optJSONObject("migration")?.let { migration ->
                val target = migration.getString("api_base")
                // A failed require throws IllegalArgumentException, which ends up in the catch
                // below with the generic error text. The origin stays uncommitted.
                require(UrlPolicy.publicOrigin(target))
                val migrate = Api.blocking(
                    "/api/mobile/sync/migrate",
                    JSONObject()
                        .put("installation_id", id(context))
                        .put("ticket", migration.getString("ticket")),
                    target,
                    false,
                )
                require(migrate.optBoolean("ok") && migrate.optInt("version") == 4)
                // The account at the new origin must match the current one in id, auth_method and
                // browser_login before the switch is kept.
                val verification = Api.blocking("/api/me", null, target, true)
                require(
                    verification.optLong("id") == account.optLong("id") &&
                        verification.optString("auth_method") == account.optString("auth_method") &&
                        verification.optString("browser_login") == account.optString("browser_login"),
                )
                // Committed only after every check has passed. The repeated check passes no
                // explicit origin.
                UrlPolicy.commit(context, target)
                check = Api.blocking("/api/mobile/sync/check", request)
            }
            configureFirebase(context, check.optJSONObject("firebase"))
            val state = snapshotStore.read()
            val accountId = SnapshotState.account(account)
            val routingPolicy = check.optJSONObject("routing_policy")
            // Empty when there is no policy. optString on the stored snapshot also gives "" for a
            // missing stamp, so both cases compare equal.
            val policyStamp = routingPolicy?.optString("stamp").orEmpty()
            // Profiles are downloaded again only when something changed or the snapshot is older than 15 minutes.
            val unchanged = !force && state != null &&
                state.optString("account") == accountId &&
                state.optString("origin") == UrlPolicy.BASE &&
                state.optString("routing_stamp") == policyStamp &&
                state.optLong("revision") == check.optLong("revision") &&
                state.optString("fingerprint") == check.optString("fingerprint") &&
                System.currentTimeMillis() - state.optLong("updated") < 15 * 60_000L
            if (!unchanged) {
                val subscriptions = SnapshotState.subscriptions(
                    check.getJSONObject("subscriptions").getJSONArray("items"),
                )
                val catalogs = JSONObject()
                val preparedRoutes = linkedMapOf<String, JSONObject>()
                for (index in 0 until subscriptions.length()) {
                    val item = subscriptions.getJSONObject(index)
                    // Other statuses stay in subscriptions but get no profile catalog.
                    if (item.optString("status") !in setOf("active", "pending")) continue
                    val key = item.getString("key")
                    val config = Api.blocking(
                        "/api/mobile/subscriptions/$key/profiles",
                        device(context).put("os_version", Build.VERSION.RELEASE.take(20)),
                    )
                    SnapshotState.catalog(config)
                    val routing = RoutingStore(context)
                    // Routes are prepared here outside the gate, and committed only after every
                    // download has succeeded.
                    preparedRoutes[key] = routing.prepareSync(
                        config.optString("routing"),
                        routingPolicy,
                    )
                    catalogs.put(key, config)
                }
                synchronized(snapshotGate) {
                    // Returns from refresh itself. The finally block still unlocks, and the
                    // prepared routes are never committed.
                    if (syncPreferences.getLong("generation", 0L) != generation) return false
                    preparedRoutes.forEach { (key, prepared) ->
                        RoutingStore(context).commitPrepared(key, prepared)
                    }
                    snapshotStore.save(
                        JSONObject()
                            .put("account", accountId)
                            .put("identity", SnapshotState.identity(account))
                            .put("origin", UrlPolicy.BASE)
                            .put("revision", check.getLong("revision"))
                            .put("routing_stamp", policyStamp)
                            .put("fingerprint", check.getString("fingerprint"))
                            .put("updated", System.currentTimeMillis())
                            .put("subscriptions", subscriptions)
                            .put("profiles", catalogs),
                    )
                }
            }
            // Checked again, because clear may run after the gate is released. In that case app
            // routes and the ack are skipped.
            if (syncPreferences.getLong("generation", 0L) != generation) return false
            if (AppRoutes(context).sync(routingPolicy?.optJSONObject("app_routes"))) {
                // Posted to the main looper, so the VPN service is touched on the UI thread.
                main.post { AgeVpnService.reapplyAppRoutes() }
            }
            // Sent even when the download was skipped, and reports the revision just checked.
            Api.blocking(
                "/api/mobile/sync/ack",
                JSONObject()
                    .put("installation_id", id(context))
                    .put("revision", check.getLong("revision")),
            )
            syncPreferences.edit()
                .putLong("success", System.currentTimeMillis())
                .putString("error", "")
                .putBoolean("needs_login", false)
                .commit()
            main.post { listener?.invoke() }
            return true
        } catch (error: Exception) {
            // A 401 sets needs_login and wakes the listener, so the UI can ask for a login. Any
            // other error is kept as it is.
            val failure = if (error is ApiError && error.code == 401) {
                context.getSharedPreferences("sync", Context.MODE_PRIVATE)
                    .edit().putBoolean("needs_login", true).commit()
                main.post { listener?.invoke() }
                ApiError(401, "Войдите в аккаунт, чтобы обновить подписки. Сохранённые данные доступны.")
            } else {
                error
            }
            // An ApiError is stored as its HTTP code, anything else as a generic message. The
            // exception is then rethrown to the caller.
            context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit()
                .putString("error", if (failure is ApiError) "HTTP ${failure.code}" else "Нет связи или ошибка обновления")
                .apply()
            throw failure
        } finally {
            lock.unlock()
        }
    }

    /**
     * Bumping the generation makes a refresh already running discard its result. Only the one-off
     * request is cancelled; the periodic job stays scheduled.
     */
    fun clear(context: Context) {
        synchronized(snapshotGate) {
            val preferences = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
            preferences.edit().putLong("generation", preferences.getLong("generation", 0L) + 1).commit()
            SecureSnapshot(context).clear()
        }
        WorkManager.getInstance(context).cancelUniqueWork("age-refresh-now")
    }
    fun notification(context: Context, text: String) {
        // On API 33 and above, without the permission the method returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val channel = NotificationChannel("age-updates", "Обновления подписки", NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // The PendingIntent request code and the notification id are both fixed at 41, so each new
        // notification replaces the last one.
        val intent = PendingIntent.getActivity(
            context,
            41,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, "age-updates")
            .setSmallIcon(R.drawable.age_mark)
            .setContentTitle("AGE")
            .setContentText(text)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(41, notification)
    }
}
