/*
 * The app's start: the main screen built with AgeUi on a FrameLayout. It shows the tunnel status,
 * the account's sync state, the subscriptions with their chosen profile and routing, and opens
 * sheets for login (a WebView at UrlPolicy.BASE), per-app routes, direct-app autopause, latency,
 * app updates, diagnostics and the theme.
 */
package com.melneno.network

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every screen change goes through render, which clears the page and rebuilds it from the stored
 * snapshot, the "sync" and "push" preferences and TunnelState, so it can run at any time. The
 * AgeSync and TunnelState listeners, the probe callback and each finished action call it again.
 * The chosen profile is kept only as the string "subscription key/profile name" in the "ui"
 * preferences; render marks it, connect looks it up again and starts AgeVpnService, and pending
 * carries the start intent across the VPN consent screen. Login adds a WebView over the page, and
 * signedIn removes it once the account answers. Update offers come from the start-up check or from
 * the update notification's intent.
 */
class MainActivity : Activity() {
    lateinit var ui: AgeUi
    private lateinit var host: FrameLayout
    /**
     * Built on first use, which must come after onCreate has set ui, since the column comes from
     * it; it is the one container that render clears and refills.
     */
    private val page by lazy { ui.column() }
    /**
     * Non-null only while the login WebView is shown; signedIn uses it to finish a login only
     * once.
     */
    private var web: WebView? = null
    /**
     * Holds the VPN start intent while the consent screen is open; onActivityResult takes it and
     * clears it.
     */
    private var pending: Intent? = null
    /**
     * Read anew on each use; it holds the "theme" and "selection" keys.
     */
    private val settings get() = getSharedPreferences("ui", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any use of UrlPolicy.BASE, which login loads.
        UrlPolicy.initialize(this)
        host = FrameLayout(this)
        setContentView(host)
        ui = AgeUi(host)
        // "system" and any unknown value find no entry, so themeOverride becomes null.
        ui.themeOverride = themes[settings.getString("theme", "system")]
        // The login WebView is later added to host on top of this ScrollView.
        host.addView(ScrollView(this).apply { addView(page) })
        // Both listeners now point at this activity, and each update rebuilds the page.
        AgeSync.listener = { render() }
        TunnelState.listener = { render() }
        AgeSync.configureFirebase(this, null)
        // A periodic sync is scheduled only when a snapshot exists, that is, after a login.
        if (SecureSnapshot(this).read() != null) AgeSync.schedule(this)
        AppUpdates.schedule(this)
        // Asks only while the permission is not granted, with request code 1.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // The page is drawn before any update sheet is offered.
        render()
        // When the intent came from the update notification, update has already offered or
        // checked, so the start-up check runs only otherwise, and it prompts only when
        // shouldPrompt agrees.
        if (!update(intent)) AppUpdates.check(this) { release, _ ->
            if (release != null && AppUpdates.shouldPrompt(this, release)) offer(release)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity gets an intent while it is already open; the same update path handles it,
        // and the result is ignored here.
        update(intent)
    }

    fun render() {
        // Reapplied on each render because theme() may have changed the colors.
        host.setBackgroundColor(ui.bg)
        // Without this, each render would stack a second copy of the page.
        page.removeAllViews()
        page.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(24))
        val snapshot = SecureSnapshot(this).read()
        val sync = getSharedPreferences("sync", Context.MODE_PRIVATE)
        ui.append(page, ui.text("AGE", 28, true))
        ui.gap(page)
        ui.card(page).also { card ->
            ui.append(card, ui.text(TunnelState.status, 17, true))
            snapshot?.optJSONObject("identity")?.let { ui.append(card, ui.text("Аккаунт: " + it.optString("name"), 14)) }
            // orEmpty turns a stored null into "", so isNotBlank below is enough.
            val error = sync.getString("error", "").orEmpty()
            val push = getSharedPreferences("push", Context.MODE_PRIVATE).getString("error", "").orEmpty()
            // A login request outranks the sync error, so only one of the two lines is shown.
            if (sync.getBoolean("needs_login", false)) ui.append(card, ui.text("Войдите в аккаунт, чтобы обновить подписки", 14))
            else if (error.isNotBlank()) ui.append(card, ui.text("Ошибка обновления: $error", 14))
            // The push error is shown apart from the sync state.
            if (push.isNotBlank()) ui.append(card, ui.text(push, 13))
        }
        ui.gap(page)
        // The login action appears when there is no snapshot yet or when the server asked for a
        // new login.
        if (snapshot == null || sync.getBoolean("needs_login", false)) {
            ui.append(page, ui.action("Войти", primary = true) { login() })
            ui.gap(page)
        }
        val subscriptions = snapshot?.optJSONArray("subscriptions") ?: JSONArray()
        for (index in 0 until subscriptions.length()) {
            val item = subscriptions.getJSONObject(index)
            val key = item.getString("key")
            ui.card(page).also { card ->
                ui.append(card, ui.text(item.optString("name"), 17, true))
                ui.append(card, ui.text("Статус: ${item.optString("status")} · до ${item.optString("expires")}", 13))
                // Any failure while reading the routing title shows a dash instead of breaking the
                // page.
                ui.append(card, ui.text("Маршрутизация: " + runCatching { RoutingStore(this).title(key) }.getOrDefault("—"), 13))
                val profiles = SnapshotState.profiles(snapshot, key)
                if (profiles.isNotEmpty()) {
                    ui.gap(card, 10)
                    // Compares "key/name" strings: for key "main" and profile "Баланс" the match
                    // is "main/Баланс"; -1 when the selection belongs to another subscription or
                    // none is set.
                    val chosen = profiles.indexOfFirst { selection(key, it) == settings.getString("selection", "") }
                    val label = if (chosen >= 0) "Профиль: " + profiles[chosen].optString("name") else "Выбрать профиль"
                    // Only the chosen profile's action gets the id, so that choose() can find the
                    // new view after render and animate it.
                    ui.append(card, ui.action(label) { choose(key, profiles) }.apply { if (chosen >= 0) id = R.id.age_selection_animator })
                }
            }
            ui.gap(page)
        }
        // Disconnect is offered while a start or switch is still under way too, not only once the
        // tunnel runs.
        if (TunnelState.active || TunnelState.working) {
            ui.append(page, ui.action("Отключить", primary = true) { AgeVpnService.requestStop() })
        } else if (settings.getString("selection", "").orEmpty().isNotEmpty()) {
            ui.append(page, ui.action("Подключить", primary = true) { connect() })
        }
        ui.gap(page)
        // Each title is paired with its action; the theme title shows the current setting.
        listOf(
            "Обновить подписки" to { refresh() },
            "Приложения" to { apps() },
            "Автопауза для Direct" to { autopause() },
            "Проверить обновление" to { checkUpdate() },
            "Диагностика" to { ui.message(TunnelDiagnostics.lines(this).joinToString("\n").ifEmpty { "Записей нет" }, "Диагностика") },
            "Тема: " + mapOf("system" to "системная", "dark" to "тёмная", "light" to "светлая")[settings.getString("theme", "system")] to { theme() },
            "Выйти" to { logout() },
        ).forEach { (title, run) ->
            ui.append(page, ui.action(title) { run() })
            ui.gap(page, 8)
        }
    }

    /**
     * Two profiles with the same name in one subscription give the same selection, and the first
     * of them wins everywhere.
     */
    private fun selection(key: String, profile: JSONObject) = key + "/" + profile.optString("name")

    private fun choose(key: String, profiles: List<JSONObject>) {
        // A latency label is added only for profiles with an outbound and no balance; the others
        // show their name alone.
        val names = profiles.map { it.optString("name") + if (it.has("outbound") && !it.has("balance")) " · " + AgeProbe.label(this, it, PROBE_URL) else "" }
        val selected = profiles.indexOfFirst { selection(key, it) == settings.getString("selection", "") }
        // Starts measuring the subscription's profiles; each callback redraws the page.
        AgeProbe.start(this, profiles, PROBE_URL) { render() }
        ui.choose("Профиль", names, selected, { profiles[it].has("outbound") }) { index ->
            settings.edit().putString("selection", selection(key, profiles[index])).commit()
            render()
            // The view with this id exists only after the render above.
            findViewById<View>(R.id.age_selection_animator)?.let(ui::enter)
            // A running tunnel switches to the new profile at once.
            if (TunnelState.active || TunnelState.working) connect()
        }
    }

    fun connect() {
        val snapshot = SecureSnapshot(this).read()
        // The stored selection, "key/name", which each subscription's profiles are checked
        // against.
        val wanted = settings.getString("selection", "")
        val subscriptions = snapshot?.optJSONArray("subscriptions") ?: JSONArray()
        for (index in 0 until subscriptions.length()) {
            val key = subscriptions.getJSONObject(index).getString("key")
            // Subscriptions without a matching profile are skipped; the first match is used.
            val profile = SnapshotState.profiles(snapshot, key).firstOrNull { selection(key, it) == wanted } ?: continue
            // The service gets the outbound as JSON text, plus the key of the subscription whose
            // routing applies.
            val intent = Intent(this, AgeVpnService::class.java)
                .putExtra("outbound", profile.getJSONObject("outbound").toString())
                .putExtra("name", profile.optString("name"))
                .putExtra("routingKey", key)
                .putExtra("selection", wanted)
            // A balance travels as a separate extra only when the profile has one.
            profile.optJSONObject("balance")?.let { intent.putExtra("balance", it.toString()) }
            // prepare returns null when consent is already given, and otherwise an intent for the
            // system consent screen.
            val consent = VpnService.prepare(this)
            if (consent == null) AgeVpnService.requestStart(this, intent)
            else { pending = intent; startActivityForResult(consent, VPN_CONSENT) }
            // Only the first matching profile is started.
            return
        }
        // Reached when no subscription has the selected profile, including when there is no
        // snapshot.
        ui.message("Выберите профиль подписки")
    }

    @Deprecated("Activity result of the VPN consent screen")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // pending is cleared on any result, so a later result can't start an old intent; with
        // nothing pending there is nothing to do.
        val intent = pending.also { pending = null } ?: return
        // The service starts only when the answer is for the consent request and consent was
        // granted.
        if (requestCode == VPN_CONSENT && resultCode == RESULT_OK) AgeVpnService.requestStart(this, intent)
    }

    private fun login() {
        // Cookies are accepted, so the session cookie set by the login page is kept.
        CookieManager.getInstance().setAcceptCookie(true)
        val view = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Internal links stay in the WebView; allowed external ones open outside.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    // Returning false lets the WebView load internal pages itself.
                    if (UrlPolicy.internal(url)) return false
                    // An allowed external link opens in another app, and a failure to open it is
                    // ignored.
                    if (UrlPolicy.external(url)) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    // Every URL that isn't internal is kept out of the WebView, whether it was
                    // allowed or not.
                    return true
                }

                // Each request goes to Api.localPage; a null result lets the WebView load it as
                // usual.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) = Api.localPage(request)

                override fun onPageFinished(view: WebView, url: String) {
                    // Runs after every internal page, the login form itself included; signedIn
                    // ignores answers without an account.
                    if (UrlPolicy.internal(url)) signedIn()
                }
            }
        }
        web = view
        // Laid over the whole page until signedIn removes it.
        host.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The login starts at the origin's root page.
        view.loadUrl(UrlPolicy.BASE + "/")
    }

    /**
     * After each internal page the account is asked for; once it answers, the login is done.
     */
    private fun signedIn() {
        // Taken before the request and passed to saveLocal together with its answer.
        val generation = AgeSync.generation(this)
        Api.request("/api/me") { user, _ ->
            if (user == null || web == null) return@request
            web?.let(host::removeView)
            web = null
            val old = SecureSnapshot(this).read()
            // The old snapshot's subscriptions are kept until the refresh below replaces them.
            AgeSync.saveLocal(this, generation, user, old?.optJSONArray("subscriptions") ?: JSONArray())
            AgeSync.schedule(this)
            refresh()
        }
    }

    private fun refresh() {
        // AgeSync.refresh blocks, so it runs off the main thread, and the page is redrawn on the
        // UI thread afterwards.
        Thread {
            // Failures are swallowed here; render shows what AgeSync stored in the "sync"
            // preferences.
            runCatching { AgeSync.refresh(applicationContext, force = true) }
            runOnUiThread { render() }
        }.start()
    }

    private fun logout() {
        // The tunnel is stopped first, then stored data, cookies and the selection are cleared.
        AgeVpnService.requestStop()
        AgeSync.clear(this)
        CookieManager.getInstance().removeAllCookies(null)
        // Without a selection, render no longer offers Connect.
        settings.edit().remove("selection").commit()
        render()
    }

    private fun apps() {
        val routes = AppRoutes(this)
        // The app list is read once, when the sheet opens.
        val apps = routes.installed()
        val titles = mapOf("default" to "По умолчанию", "vpn" to "Через VPN", "direct" to "Напрямую", "conflict" to "Конфликт правил")
        ui.sheet("Приложения", "Напрямую — в обход VPN") { root ->
            apps.forEach { app ->
                val locked = routes.locked(app, apps)
                // routes.selected can also report "conflict", which has a title but can't be
                // chosen.
                val state = titles[routes.selected(app, apps)] + if (locked != null) " · закреплено" else ""
                ui.append(root, ui.action("${app.label}\n$state") {
                    if (locked != null) return@action ui.message("Правило закреплено администратором")
                    val values = listOf("default", "vpn", "direct")
                    // For "conflict", indexOf gives -1, so no choice is preselected.
                    ui.choose(app.label, values.map { titles.getValue(it) }, values.indexOf(routes.selected(app, apps))) {
                        // A refused change shows its error message.
                        runCatching { routes.set(app, apps, values[it]) }.onFailure { error -> ui.message(error.message.orEmpty()) }
                    }
                })
                ui.gap(root, 8)
            }
        }
    }

    private fun autopause() {
        // Both states are read once, when the sheet opens.
        val permitted = DirectPauseService.permitted(this)
        val enabled = DirectPauseService.enabled(this)
        ui.sheet("Автопауза", "Подключение отключается, пока открыто приложение из списка «Напрямую».") { root ->
            ui.append(root, ui.text(if (!permitted) "Нужен доступ к истории использования" else if (enabled) "Включена" else "Выключена", 15, true))
            ui.gap(root)
            ui.append(root, ui.action(if (!permitted) "Открыть настройки доступа" else if (enabled) "Выключить" else "Включить", primary = true) {
                // The sheet closes before acting, so reopening it shows the new state.
                ui.dismiss()
                // Without usage access the button opens the system settings, and a failure to open
                // them is ignored.
                if (!permitted) runCatching { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
                else DirectPauseService.setEnabled(this, !enabled)
            })
        }
    }

    private fun checkUpdate() {
        // force runs the check now; an error, no newer release and a newer release each get their
        // own answer.
        AppUpdates.check(this, force = true) { release, error ->
            when {
                error != null -> ui.message(error.message ?: "Не удалось проверить обновление")
                release == null -> ui.message("Установлена последняя версия")
                else -> offer(release)
            }
        }
    }

    /**
     * Opened from the update notification: offers the cached release, or checks again.
     */
    private fun update(intent: Intent?): Boolean {
        // Any intent without a true "app-update" extra, null included, is left alone.
        if (intent?.getBooleanExtra("app-update", false) != true) return false
        // A cached release is offered without asking the network again, and a full check runs only
        // without one.
        AppUpdates.cached(this)?.let(::offer) ?: checkUpdate()
        return true
    }

    private fun offer(release: AndroidRelease) {
        ui.sheet("Доступна версия ${release.name}", release.notes) { root ->
            ui.append(root, ui.action("Скачать", primary = true) {
                ui.dismiss()
                // Opens the release's download address in a browser, and a failure shows its
                // message.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdates.browserUrl(this, release)))) }
                    .onFailure { ui.message(it.message.orEmpty()) }
            })
            ui.gap(root, 8)
            // Closes the sheet and defers the offer through AppUpdates.
            ui.append(root, ui.action("Напомнить завтра") { ui.dismiss(); AppUpdates.defer(this) })
        }
    }

    private fun theme() {
        // Cycles system → dark → light → system.
        val next = mapOf("system" to "dark", "dark" to "light", "light" to "system").getValue(settings.getString("theme", "system")!!)
        settings.edit().putString("theme", next).commit()
        // The new override applies on the render that follows.
        ui.themeOverride = themes[next]
        render()
    }

    companion object {
        /**
         * The request code that onActivityResult checks for the consent screen.
         */
        const val VPN_CONSENT = 7
        /**
         * The address the profile probes request, used by the chooser and by the tests.
         */
        const val PROBE_URL = "https://www.gstatic.com/generate_204"
        /** The theme setting as AgeUi.themeOverride: "system" is null. */
        private val themes = mapOf("dark" to true, "light" to false)
    }
}
