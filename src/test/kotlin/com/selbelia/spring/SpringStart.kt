package com.selbelia.spring

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager

/**
 * The start command: starts the stand-in backend on loopback, launches MainActivity under Robolectric
 * pointed at it, waits for the first screen (the intro with its sign-in choices), prints the texts it
 * shows and saves a picture of it as target/spring-start.png.
 *
 * mvn -o test -Dtest=SpringStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpringStart {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        // The device has no system Credential Manager service, so sign-in goes to the stand-in provider.
        ShadowServiceManager.setServiceAvailability("credential", false)
        val baseUrl = TestBackend.start()
        run {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitForText(composeRule, "Continue with Google")
            println("Spring started against $baseUrl; the first screen shows:")
            screenTexts(composeRule).forEach { println("  $it") }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/spring-start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
    }

    companion object {
        /** Lets the main looper's clock run (the splash waits on it) until [text] is on screen. */
        fun waitForText(rule: ComposeTestRule, text: String, timeout: Duration = Duration.ofSeconds(20)) =
            waitUntil(rule, timeout) { text in screenTexts(rule) }

        /** Lets the main looper's clock run and Compose settle until [condition] holds. */
        fun waitUntil(rule: ComposeTestRule, timeout: Duration = Duration.ofSeconds(20), condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeout.toMillis()
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "Timed out; the screen shows ${screenTexts(rule)}" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                rule.waitForIdle()
                Thread.sleep(20)
            }
        }

        /** Every text on screen, dialogs included, in drawing order. */
        fun screenTexts(rule: ComposeTestRule): List<String> {
            fun collect(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) } +
                    node.children.flatMap(::collect)
            return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap(::collect)
        }
    }
}
