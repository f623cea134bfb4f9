/*
 * Keeps the last 100 diagnostic lines, each with its time, in private preferences for the UI.
 */
package com.melneno.network

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All lines are stored as one newline-joined string under "lines": record rewrites it whole and
 * lines splits it back, so a text that contains a newline comes back as several lines.
 */
object TunnelDiagnostics {
    private const val LIMIT = 100

    @Synchronized
    fun record(context: Context, text: String) {
        val line = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date()) + " " + text
        // With 100 lines stored, adding one drops the oldest; @Synchronized stops two records from
        // losing each other's line.
        val kept = (lines(context) + line).takeLast(LIMIT)
        preferences(context).edit().putString("lines", kept.joinToString("\n")).commit()
    }

    fun lines(context: Context): List<String> =
        preferences(context).getString("lines", null)?.split("\n") ?: emptyList()

    private fun preferences(context: Context) =
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
}
