/*
 * Holds the app's single API origin, starting from a built-in default and replaced by a checked
 * value loaded in initialize or set by commit. Both paths keep only https plus the lowercased
 * host, and internal compares URLs against that host.
 */
package com.melneno.network

import android.content.Context
import java.net.URI

object UrlPolicy {
    private var origin = "https://api.service.example"

    val BASE: String get() = origin
    /**
     * Recomputed from origin on every read, so internal follows any later initialize or commit.
     */
    val HOST: String? get() = URI(origin).host

    fun initialize(context: Context) {
        val saved = context.getSharedPreferences("api", Context.MODE_PRIVATE)
            .getString("origin", null) ?: return
        if (publicOrigin(saved)) {
            origin = "https://${URI(saved).host!!.lowercase()}"
        }
    }

    // Accepts only a bare https origin on a public-looking host name (no path, query, credentials or odd port).
    fun publicOrigin(value: String): Boolean = try {
        val uri = URI(value)
        val host = uri.host.orEmpty()
        uri.scheme == "https" && uri.userInfo == null && uri.query == null && uri.fragment == null &&
        uri.port in setOf(-1, 443) && uri.path in setOf("", "/") &&
        host.matches(Regex("[A-Za-z0-9][A-Za-z0-9.-]*\\.[A-Za-z][A-Za-z0-9-]*")) &&
        !host.lowercase().endsWith(".local") && !host.lowercase().endsWith(".internal") &&
        value.length <= 300
    } catch (_: Exception) { false }

    fun commit(context: Context, value: String) {
        // A rejected value throws IllegalArgumentException before origin or storage changes.
        require(publicOrigin(value))
        origin = "https://${URI(value).host!!.lowercase()}"
        // commit() writes synchronously, so the new origin is stored once this returns.
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("origin", origin).commit()
    }

    fun internal(value: String): Boolean = try {
        val uri = URI(value)
        // A missing port (-1) and an explicit 443 count as the same origin.
        uri.scheme == "https" && uri.host == HOST && (uri.port == -1 || uri.port == 443) && uri.userInfo == null
    } catch (_: Exception) { false }

    // Links allowed to leave the app: plain https, Telegram resolve links and known client import schemes.
    fun external(value: String): Boolean = try {
        val uri = URI(value)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null ||
            uri.scheme == "tg" && uri.host == "resolve" ||
            uri.scheme in setOf("happ", "incy") && uri.host in setOf("crypt5", "crypt", "crypt1", "add")
    } catch (_: Exception) { false }
}
