// The Android host for running the app here (no device or emulator can be had): MainActivity
// launched under Robolectric, with a back camera registered as a device stand-in, the relay origin
// taken from -Dconnected.relay, and the screen written to a PNG once a second until stopped.
// Started by `mvn test -Dtest=RunApp` (see README); surefire's normal run leaves it out.
package host

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import dev.evdebex.connected.AppStore
import dev.evdebex.connected.MainActivity
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        addBackCamera(app, "0", 4.3f)
        AppStore(app).relayOrigin = System.getProperty("connected.relay", "http://localhost:8080")
        val png = File(System.getProperty("connected.png", "connected-screen.png"))
        val seconds = Integer.getInteger("connected.seconds", 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Connected is running; its screen is written to ${png.absolutePath}")
        val started = System.currentTimeMillis()
        while (seconds == 0 || System.currentTimeMillis() - started < seconds * 1000L) {
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val scene = activity.composeScene ?: break
            png.writeBytes(scene.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        }
    }

    companion object {
        /** A device stand-in: one back-facing lens with [focalLength] mm, as a phone reports it. */
        fun addBackCamera(context: Context, id: String, focalLength: Float) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLength))
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        }
    }
}
