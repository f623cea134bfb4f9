/*
 * Turns a balance profile into an Xray balancer: the balance's own outbounds join the config, a
 * balancer "balance" selects over the tags it names with its strategy, and every rule that went
 * to "proxy" goes to the balancer. A null balance leaves the config as it is.
 */
package com.melneno.network

import org.json.JSONArray
import org.json.JSONObject

object AgeBalancer {
    fun apply(xray: JSONObject, balance: JSONObject?): JSONObject {
        if (balance == null) return xray
        val outbounds = xray.getJSONArray("outbounds")
        val extra = balance.optJSONArray("outbounds") ?: JSONArray()
        for (index in 0 until extra.length()) outbounds.put(extra.getJSONObject(index))
        // Without HappRouting the first outbound has no tag yet.
        if (!outbounds.getJSONObject(0).has("tag")) outbounds.getJSONObject(0).put("tag", "proxy")
        val selector = balance.optJSONArray("selector") ?: JSONArray().also { tags ->
            tags.put("proxy")
            for (index in 0 until extra.length()) tags.put(extra.getJSONObject(index).getString("tag"))
        }
        require(selector.length() > 0) { "Пустой балансировщик" }
        val strategy = balance.optString("strategy", "random")
        require(strategy in setOf("random", "roundRobin", "leastPing", "leastLoad")) { "Неизвестная стратегия балансировки" }
        val routing = xray.optJSONObject("routing") ?: JSONObject().put(
            "rules",
            JSONArray().put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy")),
        ).also { xray.put("routing", it) }
        val rules = routing.getJSONArray("rules")
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            if (rule.optString("outboundTag") == "proxy") {
                rule.remove("outboundTag")
                rule.put("balancerTag", "balance")
            }
        }
        routing.put("balancers", JSONArray().put(
            JSONObject().put("tag", "balance").put("selector", selector).put("strategy", JSONObject().put("type", strategy)),
        ))
        // The ping-based strategies read their measurements from the observatory.
        if (strategy == "leastPing" || strategy == "leastLoad") {
            xray.put("observatory", JSONObject().put("subjectSelector", selector))
        }
        return xray
    }
}
