/*
 * Robolectric runs StartActivity through its full setup on a 360 x 640 dp screen with native
 * graphics. The test then draws the window's decor view into a bitmap of the same size and writes
 * it out as a PNG.
 */
package io.dordavan.com.coloringbook

import android.graphics.Bitmap
import android.graphics.Canvas
import io.dordavan.com.coloringbook.activities.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start, not a test: draws the launcher screen to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Launch {
    @Test
    fun start() {
        val decor = Robolectric.buildActivity(StartActivity::class.java).setup().get().window.decorView
        // createBitmap throws for a zero width or height, so this relies on setup() having laid
        // out the decor view.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The relative path resolves against the test run's working directory, and the stream
        // throws if the target folder is missing.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
