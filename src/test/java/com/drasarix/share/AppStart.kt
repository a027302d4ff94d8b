package com.drasarix.share

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the host's part (Android is Robolectric here) and no more. Creates the real
 * ShareApplication, launches MainActivity as the launcher would, taps Allow on each permission the
 * app asks for, follows the activity the app starts, then prints that screen and writes its PNG.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.boot()
        val main = Host.launchMain()
        Host.answerPermissions(main)
        val started = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen: Activity = if (started?.component == null) main else
            Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
        Host.idle()

        val root = screen.window.decorView
        println("Screen: ${screen.javaClass.simpleName}  title: ${screen.title}")
        Host.texts(root).filter { it.isNotEmpty() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${png.absolutePath}")
    }
}
