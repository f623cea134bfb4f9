/*
 * Runs AgeSync.refresh as a WorkManager job and passes it the "push" input flag. When a push run
 * completes, it stores the time under "applied" and posts a notification.
 */
package com.melneno.network

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class RefreshWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val completed = AgeSync.refresh(applicationContext, inputData.getBoolean("push", false))
            if (completed && inputData.getBoolean("push", false)) {
                applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                    .putLong("applied", System.currentTimeMillis()).apply()
                AgeSync.notification(applicationContext, "Данные подписки обновлены")
            }
            if (completed) Result.success() else Result.retry()
        } catch (exception: Exception) {
            // Exceptions are retried while runAttemptCount is below 4, so the fifth failing
            // attempt ends in failure.
            if (runAttemptCount < 4) Result.retry() else Result.failure()
        }
    }
}
