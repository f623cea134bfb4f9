/*
 * Decides when to pause and resume. A direct sample pauses at once, but resuming needs non-direct
 * samples spanning settleMs, with the countdown starting at the first such sample. For example,
 * with settleMs 1000 and the state paused, samples at 0, 400 and 1200 ms give NONE, NONE, RESUME.
 * A null or non-interactive sample restarts the countdown.
 */
package com.melneno.network

class DirectPauseState(private val settleMs: Long = 1000) {
    enum class Action { NONE, PAUSE, RESUME }

    var armed = false
        private set
    var paused = false
        private set
    /**
     * This holds the time of the first non-direct sample since the pause, or null when no
     * countdown is running.
     */
    private var leavingSince: Long? = null

    fun arm() {
        armed = true
        paused = false
        leavingSince = null
    }

    fun stop() {
        armed = false
        paused = false
        leavingSince = null
    }

    fun update(direct: Boolean?, interactive: Boolean, now: Long): Action {
        if (!armed) return Action.NONE
        // An unknown or non-interactive sample never changes paused; it only drops the countdown.
        if (!interactive || direct == null) {
            leavingSince = null
            return Action.NONE
        }
        if (direct) {
            leavingSince = null
            if (!paused) {
                paused = true
                return Action.PAUSE
            }
            return Action.NONE
        }
        // Leaving matters only while paused.
        if (!paused) return Action.NONE
        val start = leavingSince
        if (start == null) {
            leavingSince = now
            return Action.NONE
        }
        // A gap just under settleMs keeps the pause; the sample that reaches it resumes and resets
        // the countdown.
        if (now - start < settleMs) return Action.NONE
        paused = false
        leavingSince = null
        return Action.RESUME
    }
}
