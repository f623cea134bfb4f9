/*
 * Builds and checks the parts of the snapshot that AgeSync saves and the UI lists: the account id
 * and identity, the subscriptions (key, name, status, expires) and each subscription's profile
 * catalog ("profiles", each with a name and an outbound or a balance).
 */
package com.melneno.network

import org.json.JSONArray
import org.json.JSONObject

object SnapshotState {
    /**
     * The account's id as text; an account without one is refused.
     */
    fun account(account: JSONObject): String {
        require(account.has("id")) { "Сервер не передал аккаунт" }
        return account.get("id").toString()
    }

    fun identity(account: JSONObject): JSONObject = JSONObject()
        .put("id", account(account))
        .put("name", account.optString("name", account.optString("email")))
        .put("auth_method", account.optString("auth_method"))
        .put("browser_login", account.optString("browser_login"))

    /**
     * Keys go into request paths, so only letters, digits, '-' and '_' pass.
     */
    fun subscriptions(items: JSONArray): JSONArray = JSONArray().also { out ->
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val key = item.getString("key")
            require(key.matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "Неверный ключ подписки" }
            out.put(JSONObject()
                .put("key", key)
                .put("name", item.optString("name", key).take(120))
                .put("status", item.optString("status"))
                .put("expires", item.optString("expires")))
        }
    }

    fun catalog(config: JSONObject): JSONObject {
        val profiles = config.getJSONArray("profiles")
        for (index in 0 until profiles.length()) {
            val profile = profiles.getJSONObject(index)
            require(profile.optString("name").isNotBlank() &&
                (profile.optJSONObject("outbound") != null || profile.optJSONObject("balance") != null)) {
                "Неверный профиль подписки"
            }
        }
        return config
    }

    /**
     * A snapshot of the same account and origin keeps its catalogs and revision; another account's
     * is replaced. data, when given, becomes the catalog of key.
     */
    fun local(old: JSONObject?, user: JSONObject, origin: String, items: JSONArray, key: String?, data: JSONObject?): JSONObject {
        val account = account(user)
        val same = old != null && old.optString("account") == account && old.optString("origin") == origin
        val profiles = (if (same) old?.optJSONObject("profiles") else null) ?: JSONObject()
        if (key != null && data != null) profiles.put(key, catalog(data))
        return JSONObject()
            .put("account", account)
            .put("identity", identity(user))
            .put("origin", origin)
            .put("revision", if (same) old!!.optLong("revision") else 0L)
            .put("subscriptions", subscriptions(items))
            .put("profiles", profiles)
    }

    /**
     * The profiles of one subscription, from its catalog in the snapshot.
     */
    fun profiles(snapshot: JSONObject?, key: String): List<JSONObject> {
        val profiles = snapshot?.optJSONObject("profiles")?.optJSONObject(key)?.optJSONArray("profiles") ?: return emptyList()
        return (0 until profiles.length()).map(profiles::getJSONObject)
    }
}
