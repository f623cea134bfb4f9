/*
 * Runs an automatic update check as background work, blocking until the AppUpdates.check callback
 * fires and notifying about any returned release. It succeeds only when the callback arrives
 * within 90 seconds without an error; otherwise it requests a retry.
 */
package com.melneno.network

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AppUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val done = CountDownLatch(1)
        var failed: Any? = null
        val app = applicationContext
        AppUpdates.check(app) { release, error ->
            failed = error
            if (release != null) AppUpdates.notify(app, release)
            done.countDown()
        }
        return if (done.await(90, TimeUnit.SECONDS) && failed == null) Result.success() else Result.retry()
    }
}
