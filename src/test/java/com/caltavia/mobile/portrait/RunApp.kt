/*
 * Runs the player under Robolectric for run.seconds of wall time, 300 by default, printing the
 * screen texts whenever they change and saving a screenshot once a second.
 */
package com.caltavia.mobile.portrait

import android.graphics.Bitmap
import android.graphics.Canvas
import com.caltavia.mobile.portrait.ui.PlayerActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Not a test: the app's start (see the README), in step with real time for -Drun.seconds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val start = System.currentTimeMillis()
        var last: List<String>? = null
        // Twenty 50 ms ticks make one second, so the default gives 6000 ticks.
        for (tick in 1..Integer.getInteger("run.seconds", 300) * 20) {
            step(0)
            // Sleeps until each tick's wall-clock deadline, so the run does not drift; a late tick
            // sleeps zero.
            Thread.sleep(maxOf(0, start + tick * 50L - System.currentTimeMillis()))
            val texts = screenTexts(activity)
            if (texts != last) println("[${tick / 20}s] screen: $texts")
            last = texts
            if (tick % 20 == 0) {
                val view = activity.window.decorView
                // The class's native graphics mode is what lets the decor view draw real pixels
                // into this bitmap.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
