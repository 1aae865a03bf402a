/*
 * Shows progress while something loads, reading the shared AppViewModel only for its theme colour.
 * Padding and font size pass through scaleByDensity before becoming dp and sp.
 */
package app.ui.loading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R

/** The loading content: a spinner in the theme's colour over the word "Loading", centred in its space. */
@Composable
fun LoadingView(appViewModel: AppViewModel) {
    // The positional arguments are modifier, vertical arrangement, then horizontal alignment, so
    // the spinner and label sit in the middle both ways.
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        // themeColor() is a derived State from the settings, so reading .value here redraws the
        // spinner when the theme changes.
        CircularProgressIndicator(color = appViewModel.themeColor().value)
        Text(stringResource(R.string.LOADING), Modifier.padding(12.scaleByDensity().dp), fontSize = 18.scaleByDensity().sp)
    }
}
