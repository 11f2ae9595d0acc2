package com.lorvolia.corona

import android.app.Activity
import com.lorvolia.corona.testing.StubBackend
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README "Start"): stubs/backend is started, the manifest's LAUNCHER activity is
 * resolved and started as a launcher starts it, and what the screen shows is printed and drawn to
 * target/screenshots/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchAppTest {

    @Test
    fun launchApp() {
        StubBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // Resolved from the manifest rather than named, so the test follows whichever activity is
        // marked LAUNCHER.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no launcher activity in the manifest", intent)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<out Activity>
        // Passing the launch intent gives the activity the same intent a launcher would send.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // the screen settles: the onboarding pages arrive from the backend
        val settled = System.currentTimeMillis() + 3_000
        // Backend replies arrive on other threads. Idling the main looper every 20 ms for 3
        // seconds lets their callbacks run before the screen is read.
        while (System.currentTimeMillis() < settled) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val texts = Screenshots.visibleTexts(activity)
        val png = Screenshots.capture(activity, "launch")
        println("Launched ${cls.name} in ${app.javaClass.name} against ${StubBackend.url}")
        println("The screen shows:\n  " + texts.joinToString("\n  "))
        println("Screenshot: ${png.absolutePath}")
        // Fails when no visible view carries text, such as a blank window.
        assertTrue(texts.isNotEmpty())
    }
}
