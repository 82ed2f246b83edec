package snr.keikopos.global

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText

private val Recompose = staticCompositionLocalOf { 0 }
private val recompositions = mutableIntStateOf(0)

/** Sets [content] under a value that [waitForText] changes to compose all of it again. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.setTestContent(content: @Composable () -> Unit) =
    setContent { CompositionLocalProvider(Recompose provides recompositions.intValue, content = content) }

/**
 * Waits for [text] on screen. The test host resumes the screens' effects on worker threads (the
 * program resumes them on the UI thread), so a state an effect writes after a database call while
 * the screen is being composed can miss its recomposition; each look that does not find the text
 * composes the content again.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 20_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        .also { found -> if (!found) recompositions.intValue++ }
}
