/*
 * Describes an Android app release as JSON. parse checks a server reply against protocol 1, the
 * expected package id, numeric and text bounds and a public origin, and returns null when no
 * update is offered. json writes it back with an apk path built from the version code.
 */
package com.melneno.network

import android.os.Build
import org.json.JSONObject

data class AndroidRelease(val code: Long, val name: String, val size: Long, val sha: String, val notes: String, val minSdk: Int, val origin: String) {
    fun path() = "/api/mobile/releases/android/apk/$code"

    fun json() = JSONObject().put("protocol", 1).put("available", true)
        .put("package_id", BuildConfig.APPLICATION_ID).put("version_code", code).put("version_name", name)
        .put("size", size).put("sha256", sha).put("notes", notes).put("min_sdk", minSdk)
        .put("origin", origin).put("apk_path", path())

    companion object {
        fun parse(data: JSONObject, origin: String, packageId: String): AndroidRelease? {
            // A missing or non-boolean "available" throws instead of being read as "no update".
            val available = data.opt("available") as? Boolean
                ?: throw IllegalArgumentException("Сервер не передал описание обновления")
            if (!available) {
                // With no update, "protocol" is optional, but if present it must be 1.
                if (data.has("protocol")) require(data.num("protocol") == 1L) { "Неверный протокол обновления" }
                return null
            }
            require(data.num("protocol") == 1L && data.text("package_id") == packageId) { "Неверное описание обновления" }
            val code = data.num("version_code")
            val size = data.num("size")
            val sha = data.text("sha256")
            val name = data.text("version_name")
            val notes = if (data.has("notes")) data.text("notes") else ""
            val minSdk = data.num("min_sdk")
            // Bounds: code from 1 to Int.MAX_VALUE - 1, size from 1 KiB to 150 MiB, a 64-character
            // lowercase hex sha, and minSdk from Android Q up to 1000.
            require(code in 1 until Int.MAX_VALUE &&
                size in 1024..150 * 1024 * 1024L &&
                sha.matches(Regex("[a-f0-9]{64}")) &&
                name.length in 1..80 &&
                name.isNotBlank() &&
                name.any(Char::isISOControl).not() &&
                notes.length <= 4000 &&
                minSdk in Build.VERSION_CODES.Q.toLong()..1000L) { "Неверное описание обновления" }
            // The server's apk_path must equal the path built from code, e.g. code 42 gives
            // "/api/mobile/releases/android/apk/42".
            require(UrlPolicy.publicOrigin(origin) &&
                data.text("apk_path") == "/api/mobile/releases/android/apk/$code") { "Неверный адрес обновления" }
            return AndroidRelease(code, name, size, sha, notes, minSdk.toInt(), origin)
        }

        // Only Int or Long values count, so 1.0 or "1" throws.
        private fun JSONObject.num(name: String) = when (val value = opt(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("Неверное описание обновления: $name")
        }

        private fun JSONObject.text(name: String) = opt(name) as? String
            ?: throw IllegalArgumentException("Неверное описание обновления: $name")
    }
}
