package app.ui.resume

import a2.i_2
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import b0.x1_2
import com.summitgames.rummy.R
import o0.b_2
import app.ui.sizing.SizeScale
import t0.c2_2
import u1.c0_2

@Composable
fun ResumeView() {
    // Fills all the space it is given, painting the background behind the text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c2_2.b.a()),
        contentAlignment = b_2.a.d()
    ) {
        x1_2.b(
            text = stringResource(id = R.string.RESUMING),
            fontSize = SizeScale.scaleByDensity(20).sp,
            fontWeight = c0_2.b.e(),
            textAlign = i_2.b.a(),
            color = c2_2.b.i()
        )
    }
}
