package com.melneno.network

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object HappRouting {
    fun decode(link: String): JSONObject {
        require(link.length <= 262_144) { "Слишком большая маршрутизация" }
        if (link == "happ://routing/off") return JSONObject().put("disabled", true)
        val prefix = listOf("happ://routing/add/", "happ://routing/onadd/").firstOrNull(link::startsWith)
            ?: throw IllegalArgumentException("Нужна корректная ссылка маршрутизации")
        val parsed = try {
            val raw = Base64.getDecoder().decode(link.removePrefix(prefix)).toString(Charsets.UTF_8)
            JSONObject(raw)
        } catch (e: Exception) {
            throw IllegalArgumentException("Некорректная ссылка маршрутизации")
        }
        require(parsed.optString("FakeDNS", "false") in setOf("false", "0", "")) {
            "FakeDNS пока не поддерживается. Выберите профиль без FakeDNS."
        }
        require(parsed.optString("DomainStrategy", "IPIfNonMatch") in setOf("AsIs", "IPIfNonMatch", "IPOnDemand")) {
            "Неизвестная стратегия доменов"
        }
        val order = parsed.optString("RouteOrder", "block-proxy-direct").split('-')
        require(order.size == 3 && order.toSet() == setOf("block", "proxy", "direct")) {
            "Неизвестный порядок маршрутов"
        }
        listOf("Direct", "Proxy", "Block").forEach { group ->
            listOf("Sites", "Ip").forEach { kind ->
                val values = parsed.optJSONArray(group + kind) ?: JSONArray()
                require(values.length() <= 10_000) { "Слишком много правил" }
                for (index in 0 until values.length()) {
                    val value = values.getString(index)
                    require(value.isNotBlank() && value.length <= 2048 && value.all { it.code >= 32 }) { "Некорректное правило маршрутизации" }
                    require(!value.startsWith("ext:")) { "Внешние файлы правил не поддерживаются" }
                }
            }
        }
        listOf("Remote", "Domestic").forEach {
            require(parsed.optString(it + "DNSType", "DoH") in setOf("DoH", "DoU")) { "Не поддерживается тип DNS" }
        }
        return parsed
    }

    fun values(profile: JSONObject, key: String): List<String> {
        val array = profile.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).map(array::getString)
    }

    fun needs(profile: JSONObject, kind: String) = listOf("Direct", "Proxy", "Block").any { group ->
        values(profile, group + if (kind == "geosite") "Sites" else "Ip").any { it.startsWith("$kind:") }
    }

    private fun rules(profile: JSONObject, key: String, file: String?) = JSONArray(values(profile, key).map { value ->
        when {
            value.startsWith("geosite:") || value.startsWith("geoip:") -> {
                requireNotNull(file) { "Геобаза ещё не загружена" }
                "$file:${value.substringAfter(':')}"
            }
            else -> value
        }
    })

    private fun dnsAddress(profile: JSONObject, kind: String): String {
        val type = profile.optString(kind + "DNSType", "DoH")
        val serverIp = profile.optString(kind + "DNSIP", if (kind == "Remote") "1.1.1.1" else "8.8.8.8")
        return when {
            type == "DoH" -> profile.optString(
                kind + "DNSDomain",
                if (kind == "Remote") "https://cloudflare-dns.com/dns-query" else "https://dns.google/dns-query"
            ).also { require(it.startsWith("https://")) { "Нужен HTTPS-адрес DoH" } }
            type == "DoT" -> "tls://$serverIp"
            else -> serverIp.also { require(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(it)) { "Нужен IP-адрес DNS" } }
        }
    }

    fun apply(config: JSONObject, profile: JSONObject?, geoip: String? = null, geosite: String? = null): JSONObject {
        if (profile == null || profile.optBoolean("disabled")) return config
        val outbounds = config.getJSONArray("outbounds")
        outbounds.getJSONObject(0).put("tag", "proxy")
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject().put("domainStrategy", "UseIP")))
        outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", JSONObject()))
        outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))

        val rules = JSONArray()
        rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("tun")).put("port", "53").put("outboundTag", "dns-out"))
        val domesticDns = dnsAddress(profile, "Domestic")
        val remoteDns = dnsAddress(profile, "Remote")
        val domesticIp = profile.optString("DomesticDNSIP", "8.8.8.8")
        if (domesticIp.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) {
            rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("dns-query")).put("ip", JSONArray().put(domesticIp)).put("outboundTag", "direct"))
        }
        rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("dns-query")).put("outboundTag", "proxy"))
        val order = profile.optString("RouteOrder", "block-proxy-direct").split('-')
        order.forEach { tag ->
            val title = tag.replaceFirstChar(Char::uppercaseChar)
            listOf(Triple("Sites", "domain", geosite), Triple("Ip", "ip", geoip)).forEach { (kind, field, file) ->
                val entries = rules(profile, title + kind, file)
                if (entries.length() > 0) rules.put(JSONObject().put("type", "field").put(field, entries).put("outboundTag", tag))
            }
        }
        rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", if (profile.optString("GlobalProxy", "true") == "false") "direct" else "proxy"))
        config.put("routing", JSONObject().put("domainStrategy", profile.optString("DomainStrategy", "IPIfNonMatch")).put("rules", rules))

        val dns = JSONObject().put("tag", "dns-query").put("queryStrategy", "UseIP").put("hosts", profile.optJSONObject("DnsHosts") ?: JSONObject())
        val servers = JSONArray()
        rules(profile, "ProxySites", geosite).takeIf { it.length() > 0 }?.let { servers.put(JSONObject().put("address", remoteDns).put("domains", it).put("skipFallback", true)) }
        rules(profile, "DirectSites", geosite).takeIf { it.length() > 0 }?.let { servers.put(JSONObject().put("address", domesticDns).put("domains", it).put("skipFallback", true)) }
        servers.put(JSONObject().put("address", remoteDns))
        config.put("dns", dns.put("servers", servers))
        config.getJSONArray("inbounds").getJSONObject(0).put("sniffing", JSONObject().put("enabled", true).put("routeOnly", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))
        return config
    }
}
