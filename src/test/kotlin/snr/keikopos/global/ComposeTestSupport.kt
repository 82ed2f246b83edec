/*
 * Provides helpers for Compose UI tests: a runner whose screen effects run on a
 * StandardTestDispatcher, a content setter that wraps the screen in a composition local tied to a
 * shared counter, and a text wait that raises that counter on every miss. Changing the provided
 * value recomposes the whole content, so waitForText's retries only have an effect on content set
 * through setTestContent.
 */
package snr.keikopos.global

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runInternalSkikoComposeUiTest
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * A static local, so any new value recomposes everything under its provider and not just its
 * readers; nothing reads it, and its value only serves to trigger that.
 */
private val Recompose = staticCompositionLocalOf { 0 }
/**
 * Shared by every test in the process and only ever incremented; its absolute value means nothing,
 * only a change in it matters.
 */
private val recompositions = mutableIntStateOf(0)

/**
 * runComposeUiTest with the screens' effects resumed on the test's UI thread, as the program does.
 * The plain host resumes them on the thread that ends a database call, and a list written there
 * while its screen was being measured stayed empty (the till's item picker showing no rows).
 */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
fun runScreenTest(block: suspend ComposeUiTest.() -> Unit) =
    runInternalSkikoComposeUiTest(coroutineDispatcher = StandardTestDispatcher(), block = block)

/** Sets [content] under a value that [waitForText] changes to compose all of it again. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.setTestContent(content: @Composable () -> Unit) =
    setContent { CompositionLocalProvider(Recompose provides recompositions.intValue, content = content) }

/**
 * Waits for [text] on screen. A state that a view model writes from its own worker thread while
 * the screen is being composed can miss its recomposition in the test host; each look that does
 * not find the text composes the content again.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 20_000) {
    // A poll that finds no matching node raises the counter, which recomposes the content before
    // the next poll; a match ends the wait, and 20 seconds without one makes waitUntil throw.
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        .also { found -> if (!found) recompositions.intValue++ }
}
