/*
 * Renders the resume view on its own and checks that the localized resuming text is on screen,
 * using the application context to look the string up.
 */
package app.ui.resume

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.summitgames.rummy.R
import android.content.Context
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResumeViewTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsTheResumingText() {
        rule.setContent { ResumeView() }
        val text = ApplicationProvider.getApplicationContext<Context>().getString(R.string.RESUMING)
        rule.onNodeWithText(text).assertExists()
    }
}
