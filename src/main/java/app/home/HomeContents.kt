package app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import com.summitgames.rummy.R

/** About the game, over the home screen: what it is, and the way to the release notes. A tap elsewhere closes it. */
@Composable
fun AboutContent(appViewModel: AppViewModel) {
    Panel(stringResource(R.string.GAME_NAME), appViewModel::onBackPressed) {
        Label(stringResource(R.string.ABOUT_TEXT))
        Text(stringResource(R.string.RELEASE_NOTES), Modifier.clickable { appViewModel.setScreen(AppScreen.ReleaseNotes) },
            color = appViewModel.themeColor().value, fontSize = 18.scaleByDensity().sp, fontWeight = FontWeight.Bold)
    }
}

/** What is new in this version, over the home screen. A tap closes it. */
@Composable
fun ReleaseNotesContent(appViewModel: AppViewModel) {
    Panel(stringResource(R.string.RELEASE_NOTES), appViewModel::onBackPressed) {
        Label(stringResource(R.string.RELEASE_NOTES_TEXT))
    }
}

/** In place of the home screen's tiles when the server asks for a newer version of the app. */
@Composable
fun UpdateRequiredContent(appViewModel: AppViewModel) {
    Panel(stringResource(R.string.UPDATE_REQUIRED), null) {
        Label(stringResource(R.string.UPDATE_REQUIRED_TEXT))
    }
}

/** A black panel in the middle of the screen; with [onClose], over a dark veil that a tap closes. */
@Composable
private fun Panel(title: String, onClose: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    val veil = if (onClose == null) Modifier else Modifier.background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onClose)
    Box(Modifier.fillMaxSize().then(veil), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.6f).background(Color.Black, RoundedCornerShape(16.dp)).padding(24.scaleByDensity().dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = Color.White, fontSize = 24.scaleByDensity().sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun Label(text: String) {
    Text(text, Modifier.padding(vertical = 16.scaleByDensity().dp), color = Color.White, fontSize = 16.scaleByDensity().sp, textAlign = TextAlign.Center)
}
