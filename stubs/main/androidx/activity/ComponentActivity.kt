// Stand-in for androidx.activity's ComponentActivity (not served for plain Maven): an Activity
// whose Compose content (see setContent) lives in [composeScene], closed when it is destroyed.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    /** The scene that setContent hosts this activity's content in; a host reads its frames and semantics. */
    var composeScene: ImageComposeScene? = null

    override fun onDestroy() {
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}
