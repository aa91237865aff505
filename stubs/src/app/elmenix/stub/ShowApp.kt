// The start runner: opens MainActivity under Robolectric against the local stand-in server, prints the screen's texts and saves target/app-screen.png.
package app.elmenix.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.elmenix.android.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    val server = StubServer().start()
    System.setProperty("elmenix.origin", server.origin)
    System.setProperty("elmenix.media", server.origin + "/")
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
    println("stand-in server: ${server.origin}")
    val result = JUnitCore.runClasses(ShowAppRun::class.java)
    result.failures.forEach { println("FAILED ${it.testHeader}\n${it.trace}") }
    server.stop()
    exitProcess(if (result.wasSuccessful() && result.runCount > 0) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35])
class ShowAppRun {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // The app's startup animations never end, so the clock is driven by hand: about 5 s of app
        // time, with real pauses for the server's replies.
        rule.mainClock.autoAdvance = false
        repeat(50) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(40)
            rule.waitForIdle()
        }
        val nodes = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes(atLeastOneRootRequired = false)
        val texts = nodes.flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        println("---- texts on screen (${texts.size}) ----")
        texts.forEach { println(it) }
        println("---- end of texts ----")
        // PixelCopy in Robolectric's hardware mode (set in main) draws the window's decor view with
        // render nodes too, which a software Canvas refuses (blurred or layered parts of the app).
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        rule.runOnUiThread { PixelCopy.request(rule.activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper())) }
        rule.waitForIdle()
        if (copied != PixelCopy.SUCCESS) rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/app-screen.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height}: $file")
    }
}
