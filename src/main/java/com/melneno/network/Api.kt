/*
 * Sends JSON requests to the server on a two-thread pool and delivers each result to a callback on
 * the main thread. Before success is reported, any Set-Cookie headers from the response are stored
 * in CookieManager and flushed. In debug builds, handlers installed through installLocalQa can
 * take over both native requests and page loads. blocking wraps requestAt for worker threads by
 * waiting on a latch.
 */
package com.melneno.network

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Api {
    /**
     * With two threads, at most two requests do network I/O at once and later ones wait in the
     * queue.
     */
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Debug-only replacement for requestAt. When it is set, requests never reach the network.
     */
    private var localNative: ((String, JSONObject?, (JSONObject?, Exception?) -> Unit) -> Unit)? = null
    private var localPage: ((WebResourceRequest) -> WebResourceResponse?)? = null

    fun installLocalQa(native: (String, JSONObject?, (JSONObject?, Exception?) -> Unit) -> Unit, page: (WebResourceRequest) -> WebResourceResponse?) {
        // check throws IllegalStateException in release builds, so these handlers can be installed
        // only in debug.
        check(BuildConfig.DEBUG)
        localNative = native
        localPage = page
    }

    fun request(path: String, body: JSONObject? = null, done: (JSONObject?, Exception?) -> Unit) =
        requestAt(UrlPolicy.BASE, path, body, true, done)

    fun requestAt(base: String, path: String, body: JSONObject?, sendCookies: Boolean, done: (JSONObject?, Exception?) -> Unit) {
        if (BuildConfig.DEBUG) localNative?.let { return it(path, body, done) }
        // The path must start with /api/ and contain no ".." or query string. Otherwise require
        // throws on the caller's thread before anything is queued.
        require(path.startsWith("/api/") && !path.contains("..") && !path.contains("?"))
        require(UrlPolicy.publicOrigin(base))
        // The cookie is read on the calling thread for the base origin, not inside the pool task.
        val cookie = if (sendCookies) CookieManager.getInstance().getCookie(base) else null
        pool.execute {
            var out: JSONObject? = null; var err: Exception? = null; var setCookies: List<String> = emptyList(); var c: HttpURLConnection? = null
            try {
                c = (URL(base + path).openConnection() as HttpURLConnection).apply {
                    // For example, "/api/x/profiles" gets a 45 s read timeout, and every other
                    // path gets 20 s.
                    connectTimeout = 15_000; readTimeout = if (path.endsWith("/profiles")) 45_000 else 20_000
                    // Redirects are not followed, so a 3xx status goes down the error branch as an
                    // ApiError.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "AGE-Android/${BuildConfig.VERSION_NAME}")
                    if (cookie != null) setRequestProperty("Cookie", cookie)
                }
                if (body != null) {
                    c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = c.responseCode
                // Non-2xx bodies come from errorStream, which may be null and then yields empty
                // bytes. Reading throws once more than 1 shl 20 = 1,048,576 bytes are buffered.
                val bytes = (if (code in 200..299) c.inputStream else c.errorStream)?.use { s ->
                    ByteArrayOutputStream().also { b -> val data = ByteArray(8192); while (true) { val n = s.read(data); if (n < 0) break; b.write(data, 0, n); if (b.size() > (1 shl 20)) throw Exception("Ответ сервера слишком большой") } }.toByteArray()
                } ?: ByteArray(0)
                if (bytes.size > (1 shl 20)) throw Exception("Ответ сервера слишком большой")
                val text = String(bytes, Charsets.UTF_8)
                // An unparseable body becomes an empty object, so the error path uses its fallback
                // message with the status code.
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                if (code !in 200..299) throw ApiError(code, json.optString("detail", "Сервер недоступен: HTTP $code"))
                // A successful response must be valid JSON
                JSONObject(text)
                // The header name is matched case-insensitively, and all of its values are
                // collected.
                setCookies = c.headerFields.filterKeys { it.equals("Set-Cookie", true) }.flatMap { it.value }
                out = json
            } catch (e: Exception) { err = e }
            finally { c?.disconnect() }
            // Errors are reported at once and skip cookie storage.
            main.post {
                if (err != null) return@post done(null, err)
                // Cookies are stored one at a time through CookieSequence. Success is reported
                // only after all of them are stored and flushed.
                CookieSequence.write(setCookies, { value, next -> CookieManager.getInstance().setCookie(base, value) { next(it) } }) { ok ->
                    if (!ok) done(null, Exception("Android не сохранил сессию. Повторите вход."))
                    else { CookieManager.getInstance().flush(); done(out, null) }
                }
            }
        }
    }

    fun blocking(path: String, body: JSONObject? = null, base: String = UrlPolicy.BASE, sendCookies: Boolean = true): JSONObject {
        // The callback is posted to the main looper, so waiting on the main thread would never
        // receive it.
        check(Looper.myLooper() != Looper.getMainLooper())
        val latch = CountDownLatch(1); var result: JSONObject? = null; var failure: Exception? = null
        requestAt(base, path, body, sendCookies) { data, error -> result = data; failure = error; latch.countDown() }
        // The 75 s limit covers the longest case: a 15 s connect plus a 45 s read.
        if (!latch.await(75, TimeUnit.SECONDS)) throw Exception("Истекло время обновления")
        failure?.let { throw it }
        return result ?: throw Exception("Нет ответа сервера")
    }

    /**
     * Release builds always return null here.
     */
    fun localPage(request: WebResourceRequest): WebResourceResponse? = if (BuildConfig.DEBUG) localPage?.invoke(request) else null
}
