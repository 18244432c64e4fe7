// Stand-in for Compose Android's AndroidView (Compose's desktop jars lack it): the view is made once
// with the composition's Context and updated on each recomposition, and a plain dark placeholder
// takes its place on screen, since the desktop renderer cannot draw Android views.
package androidx.compose.ui.viewinterop

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (android.content.Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    Box(modifier.background(Color(0xFF202124)))
}
