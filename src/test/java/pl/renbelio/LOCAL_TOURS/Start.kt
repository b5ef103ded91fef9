/*
 * The launcher class is not named in the code; it is looked up at run time from the package's
 * launch intent. The texts are gathered by walking the view tree, and the native graphics mode
 * makes drawing the decor view produce real pixels for the saved image.
 */
package pl.renbelio.LOCAL_TOURS

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (not a test: `mvn -q test -Dtest=Start`): launches the manifest's MAIN/LAUNCHER
 * activity, prints the texts it shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest's launcher entry; with none, it is null and the
        // double bang fails the run.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(launcher, intent).setup().get().window.decorView
        shadowOf(getMainLooper()).idle()
        fun texts(view: View): List<String> = when {
            // isShown is false if this view or any ancestor is not visible, so hidden branches
            // contribute no text.
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            // An empty TextView reports its hint instead, so empty input fields still show what
            // they ask for; with no hint it adds an empty string.
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
            else -> emptyList()
        }
        println("${launcher.simpleName} shows: ${texts(screen)}")
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target folder has to exist there.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
