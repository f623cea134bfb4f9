package com.melneno.network

import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun host() {
        // Robolectric starts no content providers, so WorkManager's own start is done here.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun mainScreenShowsStatus() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), "Войти" in texts && "Отключено" in texts)
    }
}
