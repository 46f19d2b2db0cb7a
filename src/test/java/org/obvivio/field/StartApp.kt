package org.obvivio.field

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): starts the stand-in portal, points the
 * portal setting at it, launches MainActivity, lets the startup film play, and writes what the screen
 * shows to target/start/screen.png (Robolectric's native graphics) and target/start/screen.txt.
 * Its name keeps it out of the ordinary test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val screen = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { screen.draw(Canvas(picture)) }
        File(out, "screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "screen.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString() + "\n")
        println("The app reached: see ${out.absolutePath}/screen.png and screen.txt (portal ${app.portal.baseUrl})")
    }
}
