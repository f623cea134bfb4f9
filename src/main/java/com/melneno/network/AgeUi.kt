/*
 * Builds a themed, code-only UI on a host FrameLayout and manages one modal sheet at a time.
 * Colour getters are re-read on every access from themeOverride or the system night mode, so views
 * built after a theme change get the new palette while existing views keep theirs. Small factory
 * helpers create text, buttons, fields, cards and spacers sized through dp. sheet() clears
 * leftover exit animations, drops the current overlay without animating it and adds a dimmed
 * overlay holding a card. The card then either slides in beside the previous card or rises into
 * place. dismiss() detaches the overlay, fades it when allowed and runs the stored cancel
 * callback, and message() and choose() are ready-made sheets built on both.
 */
package com.melneno.network

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class AgeUi(private val host: FrameLayout) {
    private val context = host.context
    /** null = follow system; true/false = forced dark/light. */
    var themeOverride: Boolean? = null
    /**
     * When no override is set, only the night bits of uiMode decide, so a night-mode change is
     * seen the next time a colour is read.
     */
    val dark get() = themeOverride ?: ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    /**
     * Each colour getter parses its string again on every read, so the result always matches the
     * current value of dark.
     */
    val bg get() = Color.parseColor(if (dark) "#1D1719" else "#F5F4F2")
    val surface get() = Color.parseColor(if (dark) "#2B2024" else "#FFFFFF")
    val fieldColor get() = Color.parseColor(if (dark) "#392B31" else "#FAF6F7")
    val ink get() = Color.parseColor(if (dark) "#F8EFF1" else "#29292D")
    val muted get() = Color.parseColor(if (dark) "#C3ADB6" else "#77666F")
    val line get() = Color.parseColor(if (dark) "#594048" else "#DED2D6")
    val accent get() = Color.parseColor(if (dark) "#A7364D" else "#BE263C")
    val accentText get() = Color.parseColor(if (dark) "#F0B1C0" else "#A02A42")

    /**
     * overlay is the live sheet, departing is a dismissed sheet that is still fading out, outgoing
     * is the wrapper that holds a previous card while it slides away, and cancel belongs to the
     * live sheet only.
     */
    private var overlay: FrameLayout? = null
    private var departing: FrameLayout? = null
    private var outgoing: FrameLayout? = null
    private var cancel: (() -> Unit)? = null

    /**
     * A sheet that is only fading out in departing does not count.
     */
    fun hasSheet(): Boolean = overlay != null

    /**
     * This is false when the system animator duration scale is zero; every animation in this class
     * is then skipped.
     */
    fun motion(): Boolean = ValueAnimator.areAnimatorsEnabled()

    fun enter(view: View) {
        // Offsets are reset first so that a cancelled earlier entrance cannot leave the view
        // half-shifted or transparent.
        view.animate().cancel()
        view.alpha = 1f
        view.translationY = 0f
        if (!motion()) return
        view.translationY = dp(20).toFloat()
        view.animate().translationY(0f)
            .setDuration(ExpoMotion.DURATION)
            .setInterpolator(ExpoMotion)
            .start()
    }

    /**
     * The result is truncated, not rounded: 20 at a density of 2.625 gives 52.5, which becomes 52
     * px.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun shape(color: Int, radius: Int = 8, stroke: Boolean = true): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            // The stroke takes the line colour of the theme that is current when the drawable is
            // built.
            if (stroke) setStroke(dp(1), line)
        }

    fun column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun text(value: String, size: Int = 15, strong: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(ink)
        setLineSpacing(dp(4).toFloat(), 1f)
        if (strong) setTypeface(typeface, Typeface.BOLD)
    }

    fun gap(parent: LinearLayout, size: Int = 14) {
        // The spacer is 1 px wide and only its height matters in a vertical parent.
        parent.addView(View(context), LinearLayout.LayoutParams(1, dp(size)))
    }

    fun action(value: String, primary: Boolean = false, run: () -> Unit): TextView =
        text(value, 14, true).apply {
            gravity = Gravity.CENTER
            minHeight = dp(52)
            setPadding(dp(18), dp(13), dp(18), dp(13))
            setTextColor(if (primary) Color.parseColor("#FFF7F8") else ink)
            background = shape(if (primary) accent else surface, radius = 6)
            isClickable = true
            isFocusable = true
            ExpoMotion.press(this)
            // Clicks run only while the view is enabled; dismiss() disables every view in a sheet,
            // so a closing sheet cannot fire its actions again.
            setOnClickListener { if (isEnabled) run() }
            setOnFocusChangeListener { _, focused -> alpha = if (focused) 0.80f else 1f }
        }

    fun append(parent: LinearLayout, view: View, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        parent.addView(view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (height >= 0) dp(height) else height
        ))
    }

    /**
     * Adds a bold title, an 8dp gap and a 56dp single-line field to parent, and returns the field
     * so callers can read it.
     */
    fun field(parent: LinearLayout, title: String, hint: String, secret: Boolean = false): EditText {
        append(parent, text(title, 12, true))
        gap(parent, 8)
        val field = EditText(context).apply {
            this.hint = hint
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 16f
            background = shape(fieldColor, radius = 6)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or
                (if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // Typed values are kept out of autofill and saved view state.
            isSaveEnabled = false
            // The background is rebuilt on every focus change: unfocused fields get the default
            // 1dp line stroke from shape(), and focused fields replace it with a 2dp accent
            // stroke.
            setOnFocusChangeListener { _, focused ->
                background = shape(fieldColor, radius = 6).apply {
                    if (focused) setStroke(dp(2), accent)
                }
            }
        }
        parent.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
        return field
    }

    /**
     * The card adds itself to parent before it is returned, so callers only fill it.
     */
    fun card(parent: LinearLayout): LinearLayout = column().apply {
        setPadding(dp(22), dp(22), dp(22), dp(22))
        background = shape(surface, radius = 8)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun shade(layer: FrameLayout, to: Int, duration: Long) {
        // If the background is not a ColorDrawable, from equals to and the animation just holds
        // the target colour.
        val from = (layer.background as? ColorDrawable)?.color ?: to
        if (!motion()) {
            layer.setBackgroundColor(to)
            return
        }
        ValueAnimator.ofArgb(from, to).apply {
            this.duration = duration
            addUpdateListener { layer.setBackgroundColor(it.animatedValue as Int) }
        }.start()
    }

    /** Dimmed modal card whose scrollable content is capped to 65 % of the host height. */
    fun sheet(title: String, description: String = "", onCancel: (() -> Unit)? = null, fill: (LinearLayout) -> Unit) {
        // A screen change arriving mid-dismiss must continue from the
        // visible shade, otherwise replacing overlay alone snaps the dim to zero.
        val liveShade = (overlay ?: departing)?.let { (it.background as? ColorDrawable)?.color } ?: 0
        // Leftover exit animations are cancelled and their views removed here, because a cancelled
        // ViewPropertyAnimator does not run its withEndAction.
        departing?.let { gone -> gone.getChildAt(0)?.animate()?.cancel(); host.removeView(gone) }
        departing = null
        outgoing?.let { gone -> gone.getChildAt(0)?.animate()?.cancel(); host.removeView(gone) }
        outgoing = null
        // Under FLAG_SECURE the previous sheet is not carried into the transition.
        val secured = (((context as? Activity)?.window?.attributes?.flags ?: 0)
            and WindowManager.LayoutParams.FLAG_SECURE) != 0
        // The current card is reused for a sideways handoff only when animations are on and the
        // window is not secured.
        val previousPage = overlay?.getChildAt(0)
            ?.takeIf { motion() && !secured && overlay != null }
        // Screen positions are captured before dismiss() detaches the old overlay, because they
        // could not be read afterwards.
        val pageLocation = IntArray(2)
        val hostLocation = IntArray(2)
        previousPage?.getLocationOnScreen(pageLocation)
        host.getLocationOnScreen(hostLocation)
        // The old sheet is removed at once and its cancel callback is dropped without being
        // invoked.
        dismiss(invokeCancel = false, animate = false)
        cancel = onCancel
        val content = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#B8100B0E"))
            setPadding(dp(16), dp(24), dp(16), dp(24))
            isClickable = true
            // With motion on, the overlay starts from the shade that was visible and shade() later
            // animates it to the full dim; without motion it stays at full dim.
            if (motion()) setBackgroundColor(liveShade)
        }
        val card = column().apply {
            background = shape(surface, radius = 8)
            elevation = dp(18).toFloat()
            setPadding(dp(22), dp(22), dp(22), dp(22))
            isClickable = true
            val heading = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(title, 22, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The close button dismisses with invokeCancel left true, so onCancel runs.
                val close = action("×", false) { dismiss() }.apply {
                    contentDescription = "Закрыть окно"
                }
                addView(close, LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginStart = dp(12) })
            }
            addView(heading)
            gap(this, 20)
            val body = column()
            if (description.isNotBlank()) {
                val note = text(description, 14).apply { setTextColor(muted) }
                append(body, note)
                gap(body, 20)
            }
            fill(body)
            val scroll = object : ScrollView(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // Before the host is laid out its height is 0, so the screen height is used
                    // instead; for example, a 2000 px host caps content at 1300 px.
                    val root = when {
                        host.height > 0 -> host.height
                        else -> context.resources.displayMetrics.heightPixels
                    }
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        (root * 0.65).toInt(),
                        MeasureSpec.AT_MOST
                    ))
                }
            }.apply {
                isFillViewport = false
                isVerticalScrollBarEnabled = false
                addView(body)
            }
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        content.addView(card, FrameLayout.LayoutParams(
            minOf(context.resources.displayMetrics.widthPixels - dp(32), dp(580)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        // A tap on the dimmed area dismisses the sheet and runs onCancel. The card's empty
        // listener consumes taps so they never reach the overlay.
        content.setOnClickListener { dismiss() }
        card.setOnClickListener { }
        overlay = content
        host.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The handoff needs a card that has been measured; with width 0 it is skipped, and the
        // card then appears without any entrance animation.
        if (previousPage != null && previousPage.width > 0) {
            previousPage.animate().cancel()
            previousPage.translationX = 0f
            previousPage.translationY = 0f
            (previousPage.parent as? ViewGroup)?.removeView(previousPage)
            val leaving = FrameLayout(context).apply {
                addView(previousPage, FrameLayout.LayoutParams(previousPage.width, previousPage.height).apply {
                    leftMargin = pageLocation[0] - hostLocation[0] - host.paddingLeft
                    topMargin = pageLocation[1] - hostLocation[1] - host.paddingTop
                })
            }
            host.addView(leaving, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // The wrapper is tracked so that a further sheet() call can remove it before this
            // slide ends.
            outgoing = leaving
            // The new card starts 24dp to the right and slides into place while the old card
            // drifts 20dp left and fades out.
            card.translationX = dp(24).toFloat()
            afterLayout(card) {
                shade(content, Color.parseColor("#B8100B0E"), 240)
                card.animate().translationX(0f).setStartDelay(0)
                    .setDuration(ExpoMotion.DURATION).setInterpolator(ExpoMotion).start()
                previousPage.animate().translationX(-dp(20).toFloat()).alpha(0f)
                    .setStartDelay(0).setDuration(240)
                    .setInterpolator(PathInterpolator(0.22f, 0.45f, 0.30f, 1f))
                    .withEndAction {
                        host.removeView(leaving)
                        // The identity check keeps a newer handoff's wrapper from being cleared by
                        // this older end action.
                        if (outgoing === leaving) outgoing = null
                    }
                    .start()
            }
        } else if (motion()) {
            // Without a previous card, the new card starts 24dp lower and slightly smaller, then
            // grows into place.
            card.translationY = dp(24).toFloat()
            card.scaleX = 0.975f
            card.scaleY = 0.975f
            afterLayout(card) {
                shade(content, Color.parseColor("#B8100B0E"), 240)
                card.animate().translationY(0f).scaleX(1f).scaleY(1f).setStartDelay(0)
                    .setDuration(ExpoMotion.DURATION).setInterpolator(ExpoMotion).start()
            }
        }
    }

    /**
     * Runs a one-shot callback just before the next frame, once layout has given sizes. It is
     * skipped if the view was detached in the meantime.
     */
    private fun afterLayout(view: View, run: () -> Unit) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
                if (view.isAttachedToWindow) run()
                // Returning true lets the frame draw normally.
                return true
            }
        })
    }

    fun dismiss(invokeCancel: Boolean = true, animate: Boolean = true): Boolean {
        // Returns false when no sheet is shown, so a second call, or a call during a fade, does
        // nothing.
        val popup = overlay ?: return false
        val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        input.hideSoftInputFromWindow(popup.windowToken, 0)
        // overlay is cleared before any animation starts, so hasSheet() is false at once and
        // sheet() will not reuse a closing card.
        overlay = null
        popup.disableRecursively()
        popup.setOnClickListener(null)
        popup.animate().cancel()
        val card = popup.getChildAt(0)
        card.animate().cancel()
        // Removal is immediate when the caller asks for it, when animations are off, or when
        // FLAG_SECURE is set.
        if (!animate || !motion() ||
            (((context as? Activity)?.window?.attributes?.flags ?: 0)
                and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            host.removeView(popup)
        } else {
            // The fading sheet is tracked so that sheet() can continue from its dim and remove it
            // early.
            departing = popup
            shade(popup, 0, 220)
            card.animate().translationY(dp(18).toFloat()).scaleX(0.98f).scaleY(0.98f).alpha(0f)
                .setStartDelay(0).setDuration(180)
                .setInterpolator(PathInterpolator(0.40f, 0f, 1f, 1f))
                .withEndAction {
                    host.removeView(popup)
                    if (departing === popup) departing = null
                }
                .start()
        }
        // cancel is cleared before the callback runs, so a callback that opens a new sheet keeps
        // that sheet's own onCancel.
        val callback = cancel
        cancel = null
        if (invokeCancel) callback?.invoke()
        return true
    }

    private fun View.disableRecursively() {
        isEnabled = false
        isClickable = false
        // Child views are visited depth-first, so no nested button in a closing sheet stays
        // clickable.
        if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).disableRecursively()
    }

    /**
     * Shows selectable text with one primary button that closes the sheet and runs no cancel
     * callback.
     */
    fun message(value: String, title: String = "Сообщение") {
        sheet(title) { root ->
            append(root, text(value, 15).apply { setTextIsSelectable(true) })
            gap(root, 22)
            append(root, action("Понятно", primary = true) { dismiss() })
        }
    }

    /**
     * Each row is highlighted and gets a filled marker only when its index equals selected; an
     * out-of-range selected marks nothing.
     */
    fun choose(title: String, names: List<String>, selected: Int, enabled: (Int) -> Boolean = { true }, picked: (Int) -> Unit) {
        sheet(title) { root ->
            names.forEachIndexed { index, name ->
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(16), dp(16), dp(16), dp(16))
                    background = shape(if (index == selected) fieldColor else surface, radius = 6)
                    addView(text(name, 15, index == selected), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(text(if (index == selected) "●" else "○", 20).apply {
                        setTextColor(accent)
                        setPadding(dp(16), 0, 0, 0)
                    })
                    // Rows for which enabled returns false are dimmed to 0.65, cannot take focus
                    // and get no click listener.
                    alpha = if (enabled(index)) 1f else 0.65f
                    isFocusable = enabled(index)
                    isClickable = enabled(index)
                    // The sheet is closed without onCancel before picked runs, so picked may open
                    // a new sheet.
                    if (enabled(index)) setOnClickListener { dismiss(invokeCancel = false); picked(index) }
                }
                append(root, row)
                gap(root, 10)
            }
        }
    }
}
