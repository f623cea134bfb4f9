/*
 * Writes values one at a time through an asynchronous writer, starting each only after the
 * previous one succeeds. It stops at the first failure, and an empty list succeeds at once.
 */
package com.melneno.network

object CookieSequence {
    fun write(
        values: List<String>,
        writer: (String, (Boolean) -> Unit) -> Unit,
        done: (Boolean) -> Unit
    ) {
        fun writeNext(index: Int) {
            if (index == values.size) {
                done(true)
            } else {
                writer(values[index]) { saved ->
                    if (saved) writeNext(index + 1) else done(false)
                }
            }
        }
        writeNext(0)
    }
}
