// The Android host for running the app here (no device or emulator can be had): MainActivity
// launched under Robolectric, with a back camera registered as a device stand-in (and EGL's
// constants set as a device sets them), the relay origin
// taken from -Dconnected.relay, and the screen written to a PNG once a second until stopped.
// Started by `mvn test -Dtest=RunApp` (see README); surefire's normal run leaves it out.
package host

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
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
        setEglConstants()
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
        /**
         * Android fills EGL14's EGL_NO_* constants in its native class init, which Robolectric does
         * not run; the host sets them as the device would, so GL code can be built here.
         */
        fun setEglConstants() {
            fun <T> handle(type: Class<T>): T = type.getDeclaredConstructor(Long::class.javaPrimitiveType).run {
                isAccessible = true
                newInstance(0L)
            }
            EGL14::class.java.getField("EGL_NO_DISPLAY").set(null, handle(EGLDisplay::class.java))
            EGL14::class.java.getField("EGL_NO_CONTEXT").set(null, handle(EGLContext::class.java))
            EGL14::class.java.getField("EGL_NO_SURFACE").set(null, handle(EGLSurface::class.java))
        }

        /** A device stand-in: one back-facing lens with [focalLength] mm, as a phone reports it. */
        fun addBackCamera(context: Context, id: String, focalLength: Float) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLength))
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        }
    }
}
