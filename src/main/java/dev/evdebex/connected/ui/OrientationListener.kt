/*
 * Turns raw sensor angles into the nearest quarter-turn rotation and stores it counter-clockwise
 * in shared Compose state. Unknown angles leave the previous value in place.
 */
package dev.evdebex.connected.ui

import android.content.Context
import android.view.OrientationEventListener
import androidx.compose.runtime.MutableIntState

class OrientationListener internal constructor(
    context: Context,
    private val physicalRotation: MutableIntState,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // Snap to the nearest quarter turn, then store it counter-clockwise.
        val rounded = ((orientation + 45) / 90) * 90 % 360
        // For example, 100 degrees rounds to 90 and is stored as 270, while 350 rounds to 360,
        // wraps to 0 and is stored as 0.
        physicalRotation.intValue = (360 - rounded) % 360
    }
}
