/*
 * Robolectric tests that check the app's rule-keeping parts against fixed inputs: routing links,
 * the balancer, URL origin checks, the cookie write chain, per-app routes, the direct-pause
 * countdown, update prompts and release parsing. Each test builds its own inputs, and most failure
 * cases use runCatching, so a refused input passes as a failure rather than ending the test. The
 * UrlPolicy and AppRoutes tests read back what was stored through the application context, and
 * this shows that their state persists.
 */
package com.melneno.network

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The JSON text is Base64-encoded with the standard padded alphabet and placed after the
     * routing prefix; HappRouting.decode is expected to reverse this.
     */
    private fun link(json: String) = "happ://routing/add/" + Base64.getEncoder().encodeToString(json.toByteArray())
    /**
     * A new minimal config is built on each call, with one inbound tagged tun and one vless
     * outbound, so calls that change it leave other uses untouched.
     */
    private fun xray() = JSONObject().put("inbounds", JSONArray().put(JSONObject().put("tag", "tun")))
        .put("outbounds", JSONArray().put(JSONObject().put("protocol", "vless")))

    @Test
    fun routingLinkDecodesAndApplies() {
        val profile = HappRouting.decode(link("""{"RouteOrder":"block-proxy-direct","DirectIp":["10.0.0.0/8"],"ProxySites":["domain:example.org"]}"""))
        val rules = HappRouting.apply(xray(), profile).getJSONObject("routing").getJSONArray("rules")
        assertEquals("tun", rules.getJSONObject(0).getJSONArray("inboundTag").getString(0))
        // The direct IP rule is found by its content rather than its position, because RouteOrder
        // decides where it lands.
        val ip = (0 until rules.length()).map(rules::getJSONObject).first { it.has("ip") && it.optString("outboundTag") == "direct" && it.getJSONArray("ip").getString(0) == "10.0.0.0/8" }
        assertEquals("direct", ip.getString("outboundTag"))
    }

    @Test
    fun badRoutingLinksAreRefused() {
        // Each link breaks one rule: a wrong scheme, a payload that is not Base64, an unknown
        // DomainStrategy, a RouteOrder with only two parts, an ext: site entry, and an unknown
        // RemoteDNSType. The link itself serves as the assertion message.
        listOf("https://x", "happ://routing/add/!!", link("""{"DomainStrategy":"Other"}"""), link("""{"RouteOrder":"proxy-direct"}"""),
            link("""{"DirectSites":["ext:file.dat:x"]}"""), link("""{"RemoteDNSType":"Other"}""")).forEach {
            assertTrue(it, runCatching { HappRouting.decode(it) }.isFailure)
        }
    }

    @Test
    fun balancerTakesProxyRules() {
        // The empty profile {} decodes without error, so the balancer is tested on top of the
        // default routing.
        val config = HappRouting.apply(xray(), HappRouting.decode(link("{}")))
        AgeBalancer.apply(config, JSONObject("""{"strategy":"leastPing","outbounds":[{"tag":"b-2","protocol":"vless"}]}"""))
        val routing = config.getJSONObject("routing")
        assertEquals("balance", routing.getJSONArray("balancers").getJSONObject(0).getString("tag"))
        // The balancer rule is expected last, so it takes the traffic that no earlier rule
        // matched.
        val last = routing.getJSONArray("rules").let { it.getJSONObject(it.length() - 1) }
        assertEquals("balance", last.getString("balancerTag"))
        assertTrue(config.has("observatory"))
        // With a null balancer the config must come back unchanged, compared as JSON text.
        assertEquals(xray().toString(), AgeBalancer.apply(xray(), null).toString())
    }

    @Test
    fun urlPolicyKeepsOriginRules() {
        assertTrue(UrlPolicy.publicOrigin("https://api.age.test"))
        assertFalse(UrlPolicy.publicOrigin("https://api.age.test:8443"))
        assertFalse(UrlPolicy.publicOrigin("http://api.age.test"))
        assertTrue(UrlPolicy.external("tg://resolve?domain=x"))
        assertFalse(UrlPolicy.external("file:///etc/passwd"))
        UrlPolicy.commit(RuntimeEnvironment.getApplication(), "https://API.age.test/")
        assertTrue(UrlPolicy.internal("https://api.age.test:443/login"))
        assertFalse(UrlPolicy.internal("https://other.age.test/login"))
        // The refused commit leaves the stored origin as it was.
        assertTrue(runCatching { UrlPolicy.commit(RuntimeEnvironment.getApplication(), "https://x.local") }.isFailure)
        assertEquals("https://api.age.test", RuntimeEnvironment.getApplication().getSharedPreferences("api", 0).getString("origin", null))
    }

    @Test
    fun cookieSequenceStopsAtFirstFailure() {
        val written = mutableListOf<String>()
        var result: Boolean? = null
        // The writer records each value and reports failure only for b, so c is never written and
        // the result is false.
        CookieSequence.write(listOf("a", "b", "c"), { value, next -> written += value; next(value != "b") }) { result = it }
        assertEquals(listOf("a", "b"), written)
        assertEquals(false, result)
        // An empty list finishes with true and never calls the writer.
        CookieSequence.write(emptyList(), { _, _ -> error("no write") }) { result = it }
        assertEquals(true, result)
    }

    @Test
    fun appRoutesResolveOverSharedUid() {
        val context = RuntimeEnvironment.getApplication()
        // A and B share UID 10200, so a choice for one must apply to both.
        val apps = listOf(AppRoutes.App("A", "org.a.one", 10200, false), AppRoutes.App("B", "org.a.two", 10200, false), AppRoutes.App("C", "org.c.app", 10300, false))
        apps.forEach { app -> shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = app.packageName
            applicationInfo = ApplicationInfo().also { it.packageName = app.packageName; it.uid = app.uid }
        }) }
        val routes = AppRoutes(context)
        routes.set(apps[0], apps, "direct")
        assertEquals("direct", routes.selected(apps[1], apps))
        assertEquals(setOf(context.packageName, "org.a.one", "org.a.two"), routes.excluded())

        // An administrator pin, by prefix, wins for the whole UID and locks the local choice.
        assertTrue(routes.sync(JSONObject("""{"vpn":["org.a.*"]}""")))
        assertEquals("vpn", routes.locked(apps[1], apps))
        assertEquals(setOf(context.packageName), routes.excluded())
        assertTrue(runCatching { routes.set(apps[0], apps, "default") }.isFailure)
        // A bad entry or a conflict within a UID is refused and the previous policy stays.
        assertTrue(runCatching { routes.sync(JSONObject("""{"direct":["bad"]}""")) }.isFailure)
        assertTrue(runCatching { routes.sync(JSONObject("""{"vpn":["org.a.one"],"direct":["org.a.two"]}""")) }.isFailure)
        // A fresh AppRoutes reads the stored policy, which shows that the pin survived both
        // refused syncs.
        assertEquals("vpn", AppRoutes(context).locked(apps[0], apps))
        assertEquals("default", routes.selected(apps[2], apps))
    }

    @Test
    fun directPauseWaitsToResume() {
        // The countdown is 1000 ms. After the locked screen at 600, it starts again at 700, so
        // 1699 stays NONE and 1700 gives RESUME.
        val state = DirectPauseState(1000)
        // Until arm is called, a paused condition gives no action.
        assertEquals(DirectPauseState.Action.NONE, state.update(true, true, 0))
        state.arm()
        assertEquals(DirectPauseState.Action.PAUSE, state.update(true, true, 0))
        assertEquals(DirectPauseState.Action.NONE, state.update(false, true, 100))
        // A locked screen restarts the countdown.
        assertEquals(DirectPauseState.Action.NONE, state.update(false, false, 600))
        assertEquals(DirectPauseState.Action.NONE, state.update(false, true, 700))
        assertEquals(DirectPauseState.Action.NONE, state.update(false, true, 1699))
        assertEquals(DirectPauseState.Action.RESUME, state.update(false, true, 1700))
    }

    @Test
    fun updatePromptsOncePerReleaseUntilDeferred() {
        val context = RuntimeEnvironment.getApplication()
        val release = AndroidRelease(22, "1.1.7", 4096, "a".repeat(64), "", 29, "https://api.age.test")
        assertTrue(AppUpdates.shouldPrompt(context, release))
        assertFalse(AppUpdates.shouldPrompt(context, release))
        // A new version code prompts again, but defer silences later releases.
        assertTrue(AppUpdates.shouldPrompt(context, release.copy(code = 23)))
        AppUpdates.defer(context)
        assertFalse(AppUpdates.shouldPrompt(context, release.copy(code = 24)))
    }

    @Test
    fun releaseParsingChecksEveryField() {
        val release = AndroidRelease(22, "1.1.7", 4096, "a".repeat(64), "", 29, "https://api.age.test")
        val id = "com.melneno.network.preview"
        // parse(json()) must rebuild an equal release.
        assertEquals(release, AndroidRelease.parse(release.json(), release.origin, id))
        assertEquals(null, AndroidRelease.parse(JSONObject("""{"available":false}"""), release.origin, id))
        // Each case breaks one field: a protocol on an unavailable release, an empty object, a
        // different package id, an uppercase sha256, a version_code given as a string, and an
        // apk_path that names another version.
        listOf("""{"available":false,"protocol":2}""", "{}", release.json().put("package_id", "other.app").toString(),
            release.json().put("sha256", "A".repeat(64)).toString(), release.json().put("version_code", "22").toString(),
            release.json().put("apk_path", "/api/mobile/releases/android/apk/23").toString()).forEach {
            assertTrue(it, runCatching { AndroidRelease.parse(JSONObject(it), release.origin, id) }.isFailure)
        }
        // An http origin is refused even when the body is valid.
        assertTrue(runCatching { AndroidRelease.parse(release.json(), "http://api.age.test", id) }.isFailure)
    }
}
