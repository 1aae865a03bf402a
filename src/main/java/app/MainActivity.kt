package app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.display.ScreenScale
import app.viewmodel.AppViewModel
import rummy.ui.AppView

/** The app's activity: it sets the screen's scale, makes the app's state, loads the player's profile and shows the app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A phone 360 dp across (its smaller side) is the scale of 1.
        ScreenScale.instance.scale = resources.configuration.smallestScreenWidthDp / 360f
        val appViewModel = AppViewModel(applicationContext)
        appViewModel.loadGameInfo()
        setContent { AppView(appViewModel) }
    }
}
