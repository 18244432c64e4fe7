// Stand-in for androidx.activity.compose.setContent: the content is hosted in a Compose
// ImageComposeScene (Compose's desktop renderer) the size of the activity's screen, and the scene
// is driven on the main looper, so the real composables run, recompose and draw.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    val scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
    composeScene = scene
    val main = Handler(Looper.getMainLooper())
    val frame = object : Runnable {
        override fun run() {
            if (composeScene !== scene) return
            Snapshot.sendApplyNotifications()
            if (scene.hasInvalidations()) scene.render(System.nanoTime())
            main.postDelayed(this, FRAME_MS)
        }
    }
    scene.render(System.nanoTime())
    main.post(frame)
}

private const val FRAME_MS = 16L
