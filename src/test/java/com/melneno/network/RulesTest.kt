package com.melneno.network

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun link(json: String) = "happ://routing/add/" + Base64.getEncoder().encodeToString(json.toByteArray())
    private fun xray() = JSONObject().put("inbounds", JSONArray().put(JSONObject().put("tag", "tun")))
        .put("outbounds", JSONArray().put(JSONObject().put("protocol", "vless")))

    @Test
    fun routingLinkDecodesAndApplies() {
        val profile = HappRouting.decode(link("""{"RouteOrder":"block-proxy-direct","DirectIp":["10.0.0.0/8"],"ProxySites":["domain:example.org"]}"""))
        val rules = HappRouting.apply(xray(), profile).getJSONObject("routing").getJSONArray("rules")
        assertEquals("tun", rules.getJSONObject(0).getJSONArray("inboundTag").getString(0))
        val ip = (0 until rules.length()).map(rules::getJSONObject).first { it.has("ip") && it.optString("outboundTag") == "direct" && it.getJSONArray("ip").getString(0) == "10.0.0.0/8" }
        assertEquals("direct", ip.getString("outboundTag"))
    }

    @Test
    fun badRoutingLinksAreRefused() {
        listOf("https://x", "happ://routing/add/!!", link("""{"DomainStrategy":"Other"}"""), link("""{"RouteOrder":"proxy-direct"}"""),
            link("""{"DirectSites":["ext:file.dat:x"]}"""), link("""{"RemoteDNSType":"Other"}""")).forEach {
            assertTrue(it, runCatching { HappRouting.decode(it) }.isFailure)
        }
    }

    @Test
    fun balancerTakesProxyRules() {
        val config = HappRouting.apply(xray(), HappRouting.decode(link("{}")))
        AgeBalancer.apply(config, JSONObject("""{"strategy":"leastPing","outbounds":[{"tag":"b-2","protocol":"vless"}]}"""))
        val routing = config.getJSONObject("routing")
        assertEquals("balance", routing.getJSONArray("balancers").getJSONObject(0).getString("tag"))
        val last = routing.getJSONArray("rules").let { it.getJSONObject(it.length() - 1) }
        assertEquals("balance", last.getString("balancerTag"))
        assertTrue(config.has("observatory"))
        assertEquals(xray().toString(), AgeBalancer.apply(xray(), null).toString())
    }

    @Test
    fun urlPolicyKeepsOriginRules() {
        assertTrue(UrlPolicy.publicOrigin("https://api.age.test"))
        assertFalse(UrlPolicy.publicOrigin("https://api.age.test:8443"))
        assertFalse(UrlPolicy.publicOrigin("http://api.age.test"))
        assertTrue(UrlPolicy.external("tg://resolve?domain=x"))
        assertFalse(UrlPolicy.external("file:///etc/passwd"))
    }
}
