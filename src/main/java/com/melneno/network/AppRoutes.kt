/*
 * Decides per app whether traffic goes through the VPN or bypasses it by combining an
 * administrator policy with local choices. The policy lives in cachedPolicy and changes only
 * through sync. Local choices live in per-account preferences. Both are keyed by package name but
 * always resolved over every package sharing a UID. excluded turns them into the package set that
 * apply passes to the VPN builder. set and sync notify DirectPauseService, and set also asks
 * AgeVpnService to reapply routes.
 */
package com.melneno.network

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import org.json.JSONArray
import org.json.JSONObject

class AppRoutes(private val context: Context) {

    /**
     * Administrator policy with "vpn" and "direct" arrays of package patterns; empty when nothing
     * is stored, so no app is pinned.
     */
    private var cachedPolicy = SecureSnapshot(context, "app-routes").read() ?: JSONObject()

    private val localPreferences by lazy {
        // The preference file name depends on the stored account, so each account keeps separate
        // local choices; it is resolved once on first use.
        val account = SecureSnapshot(context).read()?.optString("account") ?: "anonymous"
        context.getSharedPreferences("app-routes-${RoutingStore.hash(account)}", Context.MODE_PRIVATE)
    }

    private fun policy(): JSONObject = cachedPolicy

    private fun preferences(): SharedPreferences = localPreferences

    /**
     * A trailing ".*" matches by prefix including the dot: "com.foo.*" matches "com.foo.bar" but
     * not "com.foo" itself.
     */
    private fun matches(pattern: String, name: String): Boolean = pattern == name || pattern.endsWith(".*") && name.startsWith(pattern.dropLast(1))

    /**
     * "vpn" is checked before "direct", so a name listed in both resolves to "vpn".
     */
    private fun pinned(name: String, policy: JSONObject): String? = listOf("vpn", "direct").firstOrNull { route ->
        val array = policy.optJSONArray(route) ?: return@firstOrNull false
        (0 until array.length()).any { matches(array.getString(it), name) }
    }

    fun installed(): List<App> {
        return context.packageManager.getInstalledApplications(0)
            .filter { it.uid != android.os.Process.myUid() }
            .map { application ->
                App(
                    label = context.packageManager.getApplicationLabel(application).toString(),
                    packageName = application.packageName,
                    uid = application.uid,
                    system = application.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                )
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }

    fun locked(app: App, apps: List<App>): String? {
        val policy = policy()
        // Example: two packages sharing a UID, one pinned "vpn" and one "direct", give "conflict";
        // with no pins the result is null.
        val routes = apps.filter { it.uid == app.uid }.mapNotNull { pinned(it.packageName, policy) }.toSet()
        return if (routes.size > 1) "conflict" else routes.firstOrNull()
    }

    fun selected(app: App, apps: List<App>): String {
        // A pinned route, including "conflict", overrides any local choice.
        locked(app, apps)?.let { return it }
        return apps.filter { it.uid == app.uid }
            .map { preferences().getString(it.packageName, "default") }
            .toSet()
            .let {
                // When choices differ within a UID, "direct" beats "vpn", which beats "default".
                when {
                    it.contains("direct") -> "direct"
                    it.contains("vpn") -> "vpn"
                    else -> "default"
                }
            }
    }

    fun set(app: App, apps: List<App>, value: String) {
        require(value in setOf("default", "vpn", "direct"))
        if (locked(app, apps) != null) error("Правило закреплено администратором")
        val preferences = preferences()
        val saved = preferences.edit().apply {
            // Every package of the UID is written, so selected and excluded agree; "default"
            // removes the key instead of storing it.
            apps.filter { it.uid == app.uid }.forEach { stored ->
                if (value == "default") remove(stored.packageName) else putString(stored.packageName, value)
            }
        }.commit()
        // commit is synchronous, so the services notified below read the saved values; a failed
        // write throws here.
        check(saved)
        DirectPauseService.policyChanged()
        AgeVpnService.reapplyAppRoutes()
    }

    fun excluded(apps: List<App> = installed()): Set<String> {
        val policy = policy()
        val preferences = preferences()
        // The app's own package is always excluded.
        val excluded = mutableSetOf(context.packageName)
        apps.groupBy { it.uid }.values.forEach { group ->
            val routes = group.mapNotNull { pinned(it.packageName, policy) }.toSet()
            // Conflicting pins throw instead of picking one; sync relies on this to reject a
            // policy.
            if (routes.size > 1) error("Конфликт правил администратора у приложений с общим UID")
            // An administrator rule wins over the local choice for the whole UID
            val direct = if (routes.isNotEmpty()) routes.first() == "direct"
            else group.any { preferences.getString(it.packageName, "default") == "direct" }
            if (direct) excluded += group.map { it.packageName }
        }
        return excluded
    }

    fun apply(builder: VpnService.Builder): Set<String> {
        val excluded = excluded()
        excluded.forEach { packageName ->
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: PackageManager.NameNotFoundException) {
                // Packages that are not installed are skipped
            }
        }
        return excluded
    }

    fun sync(rules: JSONObject?): Boolean {
        if (rules == null) return false
        val next = JSONObject()
        // Both keys are always written, with a missing list becoming empty, so policies can be
        // compared by their string form.
        listOf("vpn", "direct").forEach { route ->
            val array = rules.optJSONArray(route) ?: JSONArray()
            require(array.length() <= 500)
            (0 until array.length()).forEach {
                // Each entry must be a dotted name with at least two segments, optionally ending
                // in ".*"; a bad entry or more than 500 entries throws before anything changes.
                require(array.getString(it).matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+(\\.\\*)?")))
            }
            next.put(route, array)
        }
        if (policy().toString() == next.toString()) return false
        val previous = cachedPolicy
        cachedPolicy = next
        // Trial run on installed apps: if the new policy conflicts for a shared UID, the previous
        // policy is restored and the error propagates unsaved.
        try {
            excluded()
        } catch (error: Exception) {
            cachedPolicy = previous
            throw error
        }
        SecureSnapshot(context, "app-routes").save(next)
        cachedPolicy = next
        DirectPauseService.policyChanged()
        return true
    }

    data class App(val label: String, val packageName: String, val uid: Int, val system: Boolean)
}
