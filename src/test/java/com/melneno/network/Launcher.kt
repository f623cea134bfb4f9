package com.melneno.network

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command of the README, not part of the test run: Robolectric stands in for the device.
 * MainActivity runs against the server stand-in as a user drives it (sign in, profile, connect);
 * the main screen is printed after each step and saved as target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : JobsTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "Запуск")
        // The update offer that the start shows is closed.
        if ("×" in texts(activity.window.decorView)) click(activity, "×")
        loggedIn(activity)
        show(activity, "Вход и обновление подписок")
        click(activity, "Выбрать профиль")
        click(activity, "Баланс")
        show(activity, "Профиль выбран")
        connect(activity)
        until { "Отключить" in texts(activity.window.decorView) }
        show(activity, "Подключение")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun show(activity: Activity, step: String) = println("== $step\n" + texts(activity.window.decorView).joinToString("\n"))
}
