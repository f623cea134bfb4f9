/*
 * Maps visible screen keys to packages; direct says whether any is in a given set, or null when
 * none are tracked.
 */
package com.melneno.network

class VisibleActivities {
    private val visible = mutableMapOf<String, String>()

    fun resumed(key: String, pkg: String) { visible[key] = pkg }

    fun stopped(key: String) { visible.remove(key) }

    fun reset() = visible.clear()

    fun direct(packages: Set<String>): Boolean? {
        if (visible.isEmpty()) return null
        return visible.values.any { it in packages }
    }
}
