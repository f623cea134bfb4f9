/*
 * Keeps routing rules for each key and fetches the geoip and geosite data files those rules need.
 * prepareSync decodes a link taken from the policy or from the bundled asset, and downloads the
 * data files. commitPrepared stores the result under a hashed slot, and forTunnel reads it back,
 * or the bundled rules, for a tunnel. Every download goes through download, which checks each
 * redirect hop and caps both size and time. One process-wide lock orders preparing, saving and
 * tunnel reads.
 */
package com.melneno.network

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

class RoutingStore(private val context: Context) {
    companion object {
        /**
         * The lock lives in the companion, so every RoutingStore instance shares it.
         */
        private val gate = Any()

        fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        fun download(initial: String, limit: Int): ByteArray {
            var current = initial
            // Six requests are allowed, so at most five redirects are followed; a sixth redirect
            // response leaves the loop and throws.
            repeat(6) {
                val uri = runCatching { URI(current) }
                    .getOrElse { throw IllegalArgumentException("Неверный адрес маршрутизации") }
                if (uri.scheme != "https" || uri.host.isNullOrBlank() ||
                    uri.userInfo != null || uri.fragment != null
                ) {
                    throw IllegalArgumentException("Для загрузки нужен HTTPS-адрес без пароля")
                }
                // Redirects are followed by hand so that every hop is checked again.
                val redirect = (URL(current).openConnection() as HttpURLConnection).run {
                    instanceFollowRedirects = false
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("User-Agent", "AGE-Android/0.10")
                    try {
                        if (responseCode in setOf(301, 302, 303, 307, 308)) {
                            // return@run only hands the next address to the loop, resolved against
                            // the current URI so relative Locations work. The return of the body
                            // further down leaves download itself, because run and repeat are
                            // inline.
                            return@run getHeaderField("Location")?.let { uri.resolve(it).toString() }
                                ?: throw Exception("Пустой адрес перенаправления")
                        }
                        if (responseCode != 200) {
                            throw IllegalArgumentException("Не удалось загрузить маршрутизацию или геобазу: HTTP $responseCode")
                        }
                        // A missing Content-Length reads as -1 and passes this check, so the byte
                        // count in the read loop is what really enforces the limit.
                        if (contentLengthLong > limit) {
                            throw IllegalArgumentException("Геобаза превышает допустимый размер")
                        }
                        val output = ByteArrayOutputStream()
                        val started = System.currentTimeMillis()
                        inputStream.use { input ->
                            val chunk = ByteArray(32 * 1024)
                            while (true) {
                                val count = input.read(chunk)
                                if (count < 0) break
                                if (output.size() + count > limit) {
                                    throw IllegalArgumentException("Загрузка превышает допустимый размер")
                                }
                                // The 180-second budget is checked only after a read returns, so
                                // one stalled read can still take up to readTimeout before the
                                // check runs.
                                if (System.currentTimeMillis() - started >= 180_000) {
                                    throw IllegalArgumentException("Истекло время загрузки геобазы")
                                }
                                output.write(chunk, 0, count)
                            }
                        }
                        return output.toByteArray()
                    } finally {
                        disconnect()
                    }
                }
                current = redirect
            }
            throw IllegalArgumentException("Слишком много перенаправлений")
        }
    }

    /**
     * Hashing gives every key a fixed-length hex file name, whatever characters the key holds.
     */
    private fun slot(key: String): String = hash(key)

    private fun load(key: String): JSONObject? = SecureSnapshot(context, "routing-" + slot(key)).read()

    private fun defaultLink(): String =
        context.assets.open("age-routing.happ").bufferedReader().use { it.readText().trim() }

    /**
     * A stored snapshot is used only if it carries managed true. Otherwise the bundled rules are
     * decoded fresh on each call and not saved.
     */
    private fun effective(key: String): JSONObject {
        val stored = load(key)
        return if (stored?.optBoolean("managed") == true) {
            stored
        } else {
            HappRouting.decode(defaultLink()).put("managed", true)
        }
    }

    fun managed(key: String): Boolean = true

    fun title(key: String): String {
        val value = effective(key)
        return if (value.optBoolean("disabled")) {
            "Отключена администратором"
        } else {
            value.optString("Name", "Правила AGE").take(120)
        }
    }

    /**
     * Holds the lock while decoding and downloading, so a concurrent forTunnel or commit waits
     * until the data files are in place.
     */
    fun prepareSync(providerLink: String, policy: JSONObject?): JSONObject {
        synchronized(gate) {
            val link = if (policy != null && policy.optBoolean("managed")) {
                policy.getString("link")
            } else {
                defaultLink()
            }
            return HappRouting.decode(link).also { value ->
                prepare(value)
                value.put("source_hash", hash(link)).put("managed", true)
            }
        }
    }

    /**
     * Writes to the same "routing-" slot that load reads, so the next effective call for this key
     * returns this value whenever it has managed true.
     */
    fun commitPrepared(key: String, value: JSONObject) {
        synchronized(gate) { SecureSnapshot(context, "routing-" + slot(key)).save(value) }
    }

    fun sync(key: String, providerLink: String, policy: JSONObject?) {
        commitPrepared(key, prepareSync(providerLink, policy))
    }

    /**
     * With refresh off, existing data files are reused whatever their age; a download happens only
     * when a file is missing or shorter than 8 bytes.
     */
    fun forTunnel(key: String): JSONObject =
        synchronized(gate) { effective(key).also { prepare(it, refresh = false) } }

    private fun prepare(value: JSONObject, refresh: Boolean = true) {
        // Disabled rules need no data files, so nothing is fetched and no file keys are added.
        if (value.optBoolean("disabled")) return
        listOf("geoip", "geosite").forEach { kind ->
            if (!HappRouting.needs(value, kind)) return@forEach
            val source = value.optString(if (kind == "geoip") "Geoipurl" else "Geositeurl")
                .ifBlank { "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/$kind.dat" }
            // A changed URL or LastUpdated gives a new 24-hex stamp and therefore a new file name,
            // so a file is only reused for the same source and version.
            val stamp = hash(source + ":" + value.optString("LastUpdated")).take(24)
            val output = File(context.filesDir, "$kind-$stamp.dat")
            // 7L * 86_400_000 is 604,800,000 ms, or seven days, and this age test applies only
            // when refresh is true.
            if (!output.exists() || output.length() < 8L ||
                (refresh && System.currentTimeMillis() - output.lastModified() > 7L * 86_400_000)
            ) {
                try {
                    val bytes = download(source, 64 * 1024 * 1024)
                    // The payload is validated before anything touches disk, so a bad response
                    // leaves the previous file untouched.
                    if (bytes.size < 8 || bytes[0] != 0x0A.toByte()) {
                        throw IllegalArgumentException("Сервер вернул неверный формат геобазы")
                    }
                    val temporary = File.createTempFile(".geo-", ".part", context.filesDir)
                    try {
                        temporary.outputStream().use {
                            it.write(bytes)
                            it.fd.sync()
                        }
                        if (!temporary.renameTo(output)) {
                            throw IllegalStateException("Не удалось сохранить геобазу")
                        }
                    } finally {
                        // After a successful rename the temporary name is gone, so this only
                        // removes a leftover part file when writing or renaming failed.
                        temporary.delete()
                    }
                } catch (exception: Exception) {
                    // An older usable copy is kept when the refresh fails.
                    if (!(output.isFile && output.length() >= 8L)) throw exception
                }
            }
            // Only the bare file name is recorded, so it is relative to filesDir.
            value.put("_${kind}File", output.name)
        }
    }

}
