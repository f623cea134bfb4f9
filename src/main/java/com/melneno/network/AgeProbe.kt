/*
 * Measures the delay of each proxy profile's outbound to a given URL and caches the result in the
 * "latency" shared preferences under a key built from the profile and the URL. start skips
 * profiles that have no outbound or have a balance, marks each key in the shared busy set and runs
 * measure on one of two worker threads. After a run, the worker stores the time, the milliseconds
 * and the error text, clears the key, and posts the callback to the main thread. label reads this
 * cache back, showing a checking text while a key is busy and a dash once an entry is older than
 * ten minutes.
 */
package com.melneno.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

object AgeProbe {
    private val workers = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val busy = ConcurrentHashMap.newKeySet<String>()

    /**
     * The key uses only the outbound's string form and the URL, so profiles with identical
     * outbounds share one cache entry and one busy slot.
     */
    fun key(profile: JSONObject, url: String) = RoutingStore.hash("${profile.optJSONObject("outbound")}$url")
    fun running(profile: JSONObject, url: String) = profile.has("outbound") && busy.contains(key(profile, url))
    fun anyRunning() = busy.isNotEmpty()

    fun label(context: Context, profile: JSONObject, url: String): String {
        if (running(profile, url)) return "Проверка…"
        val data = context.getSharedPreferences("latency", Context.MODE_PRIVATE)
        val cacheKey = key(profile, url)
        val time = data.getLong("at-$cacheKey", 0)
        // 600_000 ms is ten minutes; a missing entry has time 0, so it reads as stale.
        if (System.currentTimeMillis() - time > 600_000) return "—"
        val value = data.getLong("ms-$cacheKey", -1)
        // A failed run stores -1, so it falls through to the saved error text.
        return if (value >= 0) "$value мс" else data.getString("error-$cacheKey", "Нет ответа") ?: "Нет ответа"
    }

    fun measure(profile: JSONObject, url: String): Long {
        require(!profile.has("balance")) { "Выберите отдельный сервер" }
        val target = URI(url)
        // Only http or https URLs with a host and no user info pass; otherwise this throws, and
        // start records the message as an error.
        require(target.scheme in setOf("http", "https") && !target.host.isNullOrBlank() && target.userInfo == null)
        // The config holds only a reparsed copy of this profile's outbound, with logging off.
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("outbounds", JSONArray().put(JSONObject(profile.getJSONObject("outbound").toString())))
        // A negative delay becomes an exception, so callers learn of failure only through the
        // catch.
        return Libv2ray.measureOutboundDelay(config.toString(), url).also { require(it >= 0) }
    }

    fun start(context: Context, profiles: List<JSONObject>, url: String, updated: () -> Unit) {
        profiles.forEach {
            if (!it.has("outbound") || it.has("balance")) return@forEach
            val cacheKey = key(it, url)
            // add returns false for a key that is already being measured, so duplicate profiles or
            // repeated calls never queue a second run.
            if (!busy.add(cacheKey)) return@forEach
            workers.execute {
                var error = "Нет ответа"
                val value = try {
                    NativeCore.initialize(context)
                    measure(it, url)
                } catch (e: Exception) {
                    // The error category comes from substrings of the lowercased message; for
                    // example, "context deadline exceeded" maps to the timeout text.
                    val text = e.message?.lowercase().orEmpty()
                    error = when {
                        "timeout" in text || "deadline" in text -> "Тайм-аут"
                        "certificate" in text || "tls" in text -> "Ошибка TLS"
                        "config load" in text -> "Ошибка профиля"
                        else -> "Нет ответа на проверку"
                    }
                    -1L
                }
                context.getSharedPreferences("latency", Context.MODE_PRIVATE).edit()
                    .putLong("at-$cacheKey", System.currentTimeMillis()).putLong("ms-$cacheKey", value).putString("error-$cacheKey", error)
                    .apply()
                // The key is cleared after apply, so a label refresh from the posted callback
                // reads the new values.
                busy.remove(cacheKey)
                main.post(updated)
            }
        }
        // This immediate post lets the UI show the checking label for keys that were just marked
        // busy.
        main.post(updated)
    }
}
