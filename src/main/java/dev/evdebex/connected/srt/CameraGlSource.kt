/*
 * Streams a back Camera2 lens into a SurfaceTexture bound to an external OES texture. On a
 * dedicated GL thread it redraws each frame, rotated and center-cropped, into up to two EGL window
 * surfaces: the encoder input, with the overlay blended on top and the camera timestamp as
 * presentation time, and the preview. Camera2 calls run on a second handler thread, and public
 * methods only write volatile fields and post work. start sets up EGL and the surfaces before
 * opening the camera, stop closes the camera before releasing GL, and a generation counter makes
 * stale camera callbacks close their device.
 */
package dev.evdebex.connected.srt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Compiles both shader stages and links them into a new program, throwing IllegalStateException
 * with the GL info log if compiling or linking fails. The shader objects are flagged for deletion
 * right after linking; GL keeps them alive while attached, so the returned program stays usable.
 */
internal fun linkProgram(vertexSrc: String, fragmentSrc: String): Int {
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
    val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    check(status[0] != 0) { "program link failed: ${GLES20.glGetProgramInfoLog(program)}" }
    return program
}

/**
 * Returns the shader handle only when GL_COMPILE_STATUS is non-zero; otherwise check throws with
 * the compiler log, and linkProgram lets that propagate to its caller.
 */
private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    check(status[0] != 0) { "shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}" }
    return shader
}

/**
 * GL reads vertex arrays from native memory, so the buffer is direct and in native byte order at 4
 * bytes per float. The position is rewound after put; otherwise a later read would start past the
 * last written value.
 */
internal fun floatBufferOf(vararg values: Float): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(values); (this as Buffer).position(0) }


/** [FrameSource] backed by the Camera2 API, rendered through its own GL context. */
class CameraGlSource : FrameSource {

    private lateinit var appContext: Context
    private lateinit var cameraManager: CameraManager

    /**
     * Both handler threads are created in start. Every EGL and GL call in this class runs on the
     * GL thread's looper, since the context is made current only there.
     */
    private var glThread: HandlerThread? = null
    private var glHandler: Handler? = null
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null

    // EGL/GL state — owned exclusively by the GL thread.
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    private var pbufferSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var encoderEglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var previewEglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var attachedEncoderSurface: Surface? = null
    private var attachedPreviewSurface: Surface? = null

    private var cameraProgram: GlProgram? = null
    private var overlayProgram: GlProgram? = null
    private lateinit var quadPositions: FloatBuffer
    private lateinit var quadTexCoords: FloatBuffer
    private var oesTextureId: Int = 0
    private var overlayTextureId: Int = 0
    /**
     * Written on the GL thread in setupGl and releaseGl, but also read on the camera thread in
     * openCamera to resize its buffer, hence volatile.
     */
    @Volatile private var surfaceTexture: SurfaceTexture? = null
    private var uploadedOverlay: Bitmap? = null
    private val texMatrix = FloatArray(16)

    // Cross-thread state.
    @Volatile private var desiredEncoderSurface: Surface? = null
    @Volatile private var desiredPreviewSurface: Surface? = null
    @Volatile private var overlayBitmap: Bitmap? = null
    @Volatile private var releasing: Boolean = false

    // Torch: native Camera2 flash first, another back lens's flash as a fallback.
    @Volatile private var torchAvailable: Boolean = false
    @Volatile private var fallbackTorchId: String? = null
    @Volatile private var fallbackTorchOn: Boolean = false
    private var torchOn: Boolean = false

    // Camera2 — touched only on the camera handler.
    private var cameraGeneration: Int = 0
    /**
     * Created on the GL thread from the SurfaceTexture, and read on the camera thread as the only
     * capture target of the session and the request.
     */
    @Volatile private var cameraSurface: Surface? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Camera id paired with its shortest focal length, sorted ascending, so index 0 is the widest
     * back lens.
     */
    private var backCameras: List<Pair<String, Float>> = emptyList()
    private var currentCameraId: String? = null
    private var currentCharacteristics: CameraCharacteristics? = null
    /**
     * Sensor orientation minus device rotation, normalized to 0..359; for example, sensor 90 and
     * device rotation 270 give ((90 - 270) % 360 + 360) % 360 = 180.
     */
    @Volatile private var contentRotationDegrees: Int = 0
    private var deviceRotationDegrees: Int = 0
    @Volatile private var rotationOffsetDegrees: Int = 0
    /**
     * Normalized to 0..359, so -90 becomes 270 and 450 becomes 90. No work is posted because
     * drawCameraQuad reads the field on every frame.
     */
    override fun setRotationOffset(degrees: Int) {
        rotationOffsetDegrees = ((degrees % 360) + 360) % 360
    }

    /** Source frame, oriented per the sensor/display-rotation mapping (updated on open). */
    @Volatile private var srcWidth: Int = 1280
    @Volatile private var srcHeight: Int = 720

    // Requested parameters.
    private var camWidth = 1280
    private var camHeight = 720
    private var fps = 30

    // Scratch matrices (GL thread).
    private val drawMatrix = FloatArray(16)
    private val uvMatrix = FloatArray(16)

    /**
     * Counts camera draws so the orientation log line is written only on every 150th draw.
     */
    private var debugFrameCount = 0

    override fun start(
        context: Context,
        width: Int,
        height: Int,
        fps: Int,
        ultrawide: Boolean,
        deviceRotationDegrees: Int,
    ) {
        // Throws while a GL thread from an earlier start still exists.
        check(glThread == null) { "CameraGlSource is single-use — one instance per session" }
        appContext = context.applicationContext
        cameraManager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // For example, a 720x1280 request yields camWidth 1280 and camHeight 720.
        camWidth = maxOf(width, height)   // landscape buffer; rotation corrects orientation
        camHeight = minOf(width, height)
        this.fps = fps
        this.deviceRotationDegrees = ((deviceRotationDegrees % 360) + 360) % 360
        // Until a camera reports in, assume the requested (already-correct) orientation.
        srcWidth = camWidth
        srcHeight = camHeight
        // Enumerated on the calling thread before any handler exists, so pickCamera can read the
        // list from start, from setLens and from the camera thread.
        backCameras = enumerateBackCameras()

        glThread = HandlerThread("connected.gl").also { it.start() }
        glHandler = Handler(glThread!!.looper)
        cameraThread = HandlerThread("connected.camera").also { it.start() }
        cameraHandler = Handler(cameraThread!!.looper)

        // Order matters inside this task. The SurfaceTexture and cameraSurface exist only after
        // setupGl, and the camera session needs cameraSurface, so the camera open is posted from
        // here rather than from start. If setup throws, the camera is never opened and no frame is
        // ever drawn.
        glHandler?.post {
            try {
                setupGl()
            } catch (t: Exception) {
                Log.e(TAG, "GL setup failed", t)
                return@post
            }
            applyTargetSurfaces()
            cameraHandler?.post { openCamera(pickCamera(ultrawide)) }
        }
    }

    /**
     * Only the desired surface is recorded on the caller's thread; the GL thread swaps the EGL
     * surfaces. Before start the handler is null, and the stored surface is picked up by the
     * applyTargetSurfaces call that follows setupGl.
     */
    override fun setPreviewSurface(surface: Surface?) {
        desiredPreviewSurface = surface
        glHandler?.post { applyTargetSurfaces() }
    }

    override fun setEncoderSurface(surface: Surface?) {
        desiredEncoderSurface = surface
        glHandler?.post { applyTargetSurfaces() }
    }

    /**
     * No post is needed: drawOverlayQuad reads the field on the next encoder frame. It uploads
     * only when the reference differs from the last upload, so new drawing into the same Bitmap
     * object is not re-uploaded.
     */
    override fun setOverlay(bitmap: Bitmap?) {
        overlayBitmap = bitmap
    }

    /**
     * The target id is resolved on the calling thread, but the comparison with currentCameraId and
     * the close and reopen happen on the camera thread, so picking the lens already open does
     * nothing.
     */
    override fun setLens(ultrawide: Boolean) {
        val handler = cameraHandler ?: return
        val target = pickCamera(ultrawide)
        handler.post {
            if (!releasing && target != currentCameraId) {
                closeCamera()
                openCamera(target)
            }
        }
    }

    /**
     * When the current lens has a flash, this returns true at once and the torch changes later,
     * when the camera thread rebuilds the repeating request. Otherwise the flash of another back
     * lens is switched directly through CameraManager; the result is false when there is no such
     * lens or setTorchMode throws.
     */
    override fun setTorch(on: Boolean): Boolean {
        if (torchAvailable) {
            cameraHandler?.post {
                torchOn = on
                applyRepeatingRequest()
            }
            return true
        }
        val flashId = fallbackTorchId ?: return false
        return runCatching {
            cameraManager.setTorchMode(flashId, on)
            fallbackTorchOn = on
            true
        }.getOrDefault(false)
    }

    /**
     * Setting releasing first makes drawFrame, applyTargetSurfaces, openCamera and the camera
     * callbacks bail out, and a second stop returns at once.
     */
    override fun stop() {
        if (releasing) return
        releasing = true
        if (fallbackTorchOn) {
            runCatching { fallbackTorchId?.let { cameraManager.setTorchMode(it, false) } }
            fallbackTorchOn = false
        }

        // quitSafely still runs messages that are already due, so closeCamera executes before the
        // looper exits. The join waits up to 2 seconds for that before GL teardown is queued.
        cameraHandler?.post { closeCamera() }
        cameraThread?.quitSafely()
        runCatching { cameraThread?.join(2000) }
        cameraThread = null
        cameraHandler = null

        // releaseGl is posted before quitSafely so it runs as the GL thread's last due task.
        glHandler?.post { releaseGl() }
        glThread?.quitSafely()
        glThread = null
        glHandler = null
    }

    // ── GL thread ──────────────────────────────────────────────────────────────

    private fun setupGl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // Initializes the default display; version receives the EGL major and minor numbers, which
        // are not used further.
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "eglInitialize failed" }

        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder input Surface
        // can accept. When no such config exists, an ordinary RGBA8888 config is used instead.
        eglConfig = chooseEglConfig(recordable = true) ?: chooseEglConfig(recordable = false)
        checkNotNull(eglConfig) { "no usable EGLConfig" }

        val contextAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttrs, 0
        )
        check(eglContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }

        // A 1x1 pbuffer lets the context be current when no window surface is attached, both for
        // texture updates and while window surfaces are destroyed.
        val pbufferAttrs = intArrayOf(
            EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
        )
        pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, pbufferAttrs, 0)
        makeCurrent(pbufferSurface)

        // Four clip-space corners drawn as a triangle strip cover the whole viewport; the texture
        // coordinates list the matching corners of the 0..1 range in the same order.
        quadPositions = floatBufferOf(
            -1f, -1f,  1f, -1f,  -1f, 1f,  1f, 1f
        )
        quadTexCoords = floatBufferOf(
            0f, 0f,  1f, 0f,  0f, 1f,  1f, 1f
        )
        cameraProgram = GlProgram(VERTEX_CAMERA, FRAGMENT_CAMERA)
        overlayProgram = GlProgram(VERTEX_OVERLAY, FRAGMENT_OVERLAY)

        oesTextureId = genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        overlayTextureId = genTexture(GLES20.GL_TEXTURE_2D)

        // The frame listener is delivered on glHandler, so drawFrame runs on the thread that owns
        // the context. The buffer size set here is replaced in openCamera by the size the camera
        // actually supports.
        val texture = SurfaceTexture(oesTextureId).also {
            it.setDefaultBufferSize(camWidth, camHeight)
            it.setOnFrameAvailableListener({ drawFrame() }, glHandler)
        }
        surfaceTexture = texture
        cameraSurface = Surface(texture)
    }

    /**
     * Surfaces are compared by identity and only the one that changed is rebuilt; a null desired
     * surface just destroys the old one. If window-surface creation fails, the new Surface is
     * still recorded as attached with EGL_NO_SURFACE, so frames skip it until a different Surface
     * is set.
     */
    private fun applyTargetSurfaces() {
        if (releasing || eglContext == EGL14.EGL_NO_CONTEXT) return
        if (desiredEncoderSurface !== attachedEncoderSurface) {
            destroyEglSurface(encoderEglSurface)
            encoderEglSurface = EGL14.EGL_NO_SURFACE
            val encoder = desiredEncoderSurface
            attachedEncoderSurface = encoder
            encoder?.let { encoderEglSurface = createWindowSurface(it) }
        }
        if (desiredPreviewSurface !== attachedPreviewSurface) {
            destroyEglSurface(previewEglSurface)
            previewEglSurface = EGL14.EGL_NO_SURFACE
            val preview = desiredPreviewSurface
            attachedPreviewSurface = preview
            preview?.let { previewEglSurface = createWindowSurface(it) }
        }
    }

    /**
     * Runs once per camera frame. The pbuffer is made current before updateTexImage because the
     * OES texture must be latched with this context current, even when no window surface exists.
     */
    private fun drawFrame() {
        if (releasing) return
        val texture = surfaceTexture ?: return
        makeCurrent(pbufferSurface)
        try {
            texture.updateTexImage()
        } catch (t: Exception) {
            Log.w(TAG, "updateTexImage failed", t)
            return
        }
        texture.getTransformMatrix(texMatrix)
        // Nanosecond camera timestamp of the latched frame. It is handed only to the encoder, so
        // output timing follows capture time.
        val presentationTimeNs = texture.timestamp

        if (encoderEglSurface != EGL14.EGL_NO_SURFACE) {
            val ok = renderTo(encoderEglSurface, drawOverlay = true, presentationTimeNs)
            if (!ok) {
                // Encoder surface died (e.g. during teardown) — detach so we stop trying.
                Log.w(TAG, "encoder surface swap failed — detaching")
                destroyEglSurface(encoderEglSurface)
                encoderEglSurface = EGL14.EGL_NO_SURFACE
                attachedEncoderSurface = null
            }
        }
        // The preview gets neither the overlay nor a presentation time; a failed swap detaches it
        // the same way as the encoder surface.
        if (previewEglSurface != EGL14.EGL_NO_SURFACE) {
            val ok = renderTo(previewEglSurface, drawOverlay = false, null)
            if (!ok) {
                destroyEglSurface(previewEglSurface)
                previewEglSurface = EGL14.EGL_NO_SURFACE
                attachedPreviewSurface = null
            }
        }
    }

    /**
     * Returns false when EGL reports a zero or negative size, which a failed querySurface also
     * yields, or when eglSwapBuffers fails; drawFrame then destroys and detaches that target.
     */
    private fun renderTo(target: EGLSurface, drawOverlay: Boolean, presentationTimeNs: Long?): Boolean {
        makeCurrent(target)
        val w = querySurface(target, EGL14.EGL_WIDTH)
        val h = querySurface(target, EGL14.EGL_HEIGHT)
        if (w <= 0 || h <= 0) return false
        GLES20.glViewport(0, 0, w, h)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        drawCameraQuad(w, h)
        if (drawOverlay) drawOverlayQuad()
        if (presentationTimeNs != null) {
            EGLExt.eglPresentationTimeANDROID(eglDisplay, target, presentationTimeNs)
        }
        return EGL14.eglSwapBuffers(eglDisplay, target)
    }

    /**
     * Worked example: contentRotationDegrees 90, offset 0 and an unrotated SurfaceTexture
     * transform give r = 90. With a 1280x720 source and a 1280x720 target, the rotated output
     * spans 720 by 1280, so fill = min(1280/720, 720/1280) = 0.5625. The sampled region is then
     * 720x405 source pixels before rotation; after the 90-degree turn it spans 405x720, filling
     * the 720 source rows exactly and cropping the sides.
     */
    private fun drawCameraQuad(dstWidth: Int, dstHeight: Int) {
        val prog = cameraProgram ?: return

        // Degrees the OES texture is already rotated by (via SurfaceTexture transform).
        val texRotation = ((Math.toDegrees(
            atan2((-texMatrix[1]).toDouble(), texMatrix[0].toDouble())
        ) / 90.0).roundToInt() * 90) % 360
        // atan2 on the transform's first column gives the embedded rotation, snapped to a multiple
        // of 90; for example, texMatrix[0] = 0 and texMatrix[1] = -1 give atan2(1, 0) = 90. A -90
        // result becomes 270 here.
        val texRotMod = ((texRotation % 360) + 360) % 360
        // Correct orientation for this mapping, minus what the OES transform applies.
        val r = (((contentRotationDegrees + rotationOffsetDegrees - texRotMod) % 360) + 360) % 360
        // When the transform already rotates by 90 or 270, the buffer's width and height are read
        // swapped, so the source sizes are in the transformed orientation.
        val swapped = texRotMod % 180 != 0

        val srcW = if (swapped) srcHeight.toFloat() else srcWidth.toFloat()
        val srcH = if (swapped) srcWidth.toFloat() else srcHeight.toFloat()
        val outW = dstWidth.toFloat()
        val outH = dstHeight.toFloat()
        // Fill the output, cropping the center (center-crop / CSS object-fit: cover).
        val rotSwapped = r % 180 != 0
        val effW = if (rotSwapped) outH else outW
        val effH = if (rotSwapped) outW else outH
        // fill is the number of source pixels per output pixel that keeps the whole output
        // covered. Taking the smaller ratio makes one axis match the source exactly while the
        // other is cropped.
        val fill = minOf(srcW / effW, srcH / effH)

        // Chronological, row-vector matrices are interpreted right-to-left:
        //   rect  = S_uv * R * S_px * T_center   (output-UV -> centered source px)
        //   uv    = M(texMatrix) * T_back * S_texel * rect
        Matrix.setIdentityM(uvMatrix, 0)
        // Matrix.translateM, scaleM and rotateM post-multiply, so a texture coordinate passes
        // through these steps from bottom to top: shifted to center, scaled to output pixels,
        // rotated, scaled to source texels, then shifted back. multiplyMM then applies the
        // SurfaceTexture transform last.
        Matrix.translateM(uvMatrix, 0, 0.5f, 0.5f, 0f)      // recenter
        Matrix.scaleM(uvMatrix, 0, 1f / srcW, 1f / srcH, 1f) // to source texels
        Matrix.rotateM(uvMatrix, 0, r.toFloat(), 0f, 0f, 1f) // orient + crop into source
        Matrix.scaleM(uvMatrix, 0, outW * fill, outH * fill, 1f) // to output pixels
        Matrix.translateM(uvMatrix, 0, -0.5f, -0.5f, 0f)     // uncenter
        Matrix.multiplyMM(drawMatrix, 0, texMatrix, 0, uvMatrix, 0)

        // The counter advances once per target drawn, so with both encoder and preview attached it
        // logs on every 75th camera frame.
        if (debugFrameCount++ % 150 == 0) {
            Log.i(
                TAG,
                "drawCam rot=$r(content=$contentRotationDegrees off=$rotationOffsetDegrees " +
                    "stEmb=$texRotMod) src=${srcW.toInt()}x${srcH.toInt()} dst=" +
                    "${dstWidth}x$dstHeight fill=$fill " +
                    "st=[${texMatrix[0]},${texMatrix[1]},${texMatrix[4]},${texMatrix[5]}," +
                    "${texMatrix[12]},${texMatrix[13]}]"
            )
        }

        GLES20.glUseProgram(prog.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        GLES20.glUniform1i(prog.uTexture, 0)
        GLES20.glUniformMatrix4fv(prog.uTexMatrix, 1, false, drawMatrix, 0)
        // The crop step in VERTEX_CAMERA is neutralized with 1,1 because the crop is already
        // folded into drawMatrix.
        GLES20.glUniform2f(prog.uCropScale, 1f, 1f)
        drawQuad(prog)
    }

    /**
     * Called only for the encoder target.
     */
    private fun drawOverlayQuad() {
        val prog = overlayProgram ?: return
        val bitmap = overlayBitmap
        if (bitmap == null || bitmap.isRecycled) return

        // Uploads only when the overlay reference changed. A failed upload skips the overlay for
        // this frame and, since uploadedOverlay is unchanged, retries on the next one. The overlay
        // is stretched over the whole viewport whatever its aspect ratio.
        if (bitmap !== uploadedOverlay) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureId)
            runCatching { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0) }
                .onFailure { Log.w(TAG, "overlay upload failed", it); return }
            uploadedOverlay = bitmap
        }

        GLES20.glUseProgram(prog.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureId)
        GLES20.glUniform1i(prog.uTexture, 0)
        // Blending is on only around this draw, so the camera quad of the next frame is written
        // opaque.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA) // premultiplied alpha
        drawQuad(prog)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Buffer positions are rewound before each pointer call because the pointer starts at the
     * buffer's current position. The attribute arrays are disabled afterwards so the next program
     * starts from a clean state.
     */
    private fun drawQuad(p: GlProgram) {
        quadPositions.position(0)
        GLES20.glEnableVertexAttribArray(p.aPosition)
        GLES20.glVertexAttribPointer(p.aPosition, 2, GLES20.GL_FLOAT, false, 0, quadPositions)
        quadTexCoords.position(0)
        GLES20.glEnableVertexAttribArray(p.aTexCoord)
        GLES20.glVertexAttribPointer(p.aTexCoord, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(p.aPosition)
        GLES20.glDisableVertexAttribArray(p.aTexCoord)
    }

    /**
     * A null return and an exception both become EGL_NO_SURFACE, which callers treat as no target
     * attached.
     */
    private fun createWindowSurface(surface: Surface): EGLSurface {
        return try {
            EGL14.eglCreateWindowSurface(
                eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0
            ) ?: EGL14.EGL_NO_SURFACE
        } catch (e: Exception) {
            Log.e(TAG, "eglCreateWindowSurface failed", e)
            EGL14.EGL_NO_SURFACE
        }
    }

    /**
     * The pbuffer is made current first, so the surface being destroyed is not bound to the
     * context at that moment.
     */
    private fun destroyEglSurface(surface: EGLSurface) {
        if (surface == EGL14.EGL_NO_SURFACE) return
        makeCurrent(pbufferSurface)
        EGL14.eglDestroySurface(eglDisplay, surface)
    }

    /**
     * Failure is only logged and the caller goes on drawing; for window targets, the following
     * size query or swap is what reports the problem.
     */
    private fun makeCurrent(surface: EGLSurface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            Log.e(TAG, "eglMakeCurrent failed: 0x${Integer.toHexString(EGL14.eglGetError())}")
        }
    }

    /**
     * The array starts at 0, so a failed query returns 0.
     */
    private fun querySurface(surface: EGLSurface, what: Int): Int {
        val out = IntArray(1)
        EGL14.eglQuerySurface(eglDisplay, surface, what, out, 0)
        return out[0]
    }

    /**
     * Requests RGBA8888, OpenGL ES 2 and support for both window and pbuffer surfaces. It takes
     * only the first matching config, or returns null when none matches or the call fails.
     */
    private fun chooseEglConfig(recordable: Boolean): EGLConfig? {
        val attrs = mutableListOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT
        )
        if (recordable) {
            attrs += EGLExt.EGL_RECORDABLE_ANDROID
            attrs += 1
        }
        attrs += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val num = IntArray(1)
        val ok = EGL14.eglChooseConfig(
            eglDisplay, attrs.toIntArray(), 0, configs, 0, 1, num, 0
        )
        return if (ok && num[0] > 0) configs[0] else null
    }

    /**
     * Clamp-to-edge wrapping is set for both targets; external OES textures accept only that wrap
     * mode.
     */
    private fun genTexture(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    /**
     * The frame listener is cleared first so no further drawFrame is queued during teardown.
     * Window surfaces are destroyed while the pbuffer is current, then the context is unbound and
     * the pbuffer and context are destroyed. The camera's Surface and the SurfaceTexture are
     * released last.
     */
    private fun releaseGl() {
        runCatching { surfaceTexture?.setOnFrameAvailableListener(null) }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            destroyEglSurface(encoderEglSurface)
            encoderEglSurface = EGL14.EGL_NO_SURFACE
            attachedEncoderSurface = null
            destroyEglSurface(previewEglSurface)
            previewEglSurface = EGL14.EGL_NO_SURFACE
            attachedPreviewSurface = null
            EGL14.eglMakeCurrent(
                eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
            )
            if (pbufferSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, pbufferSurface)
                pbufferSurface = EGL14.EGL_NO_SURFACE
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext)
                eglContext = EGL14.EGL_NO_CONTEXT
            }
            EGL14.eglReleaseThread()
            eglDisplay = EGL14.EGL_NO_DISPLAY
        }
        cameraSurface?.release()
        cameraSurface = null
        surfaceTexture?.release()
        surfaceTexture = null
        uploadedOverlay = null
    }

    // ── Camera ─────────────────────────────────────────────────────────────────

    private fun enumerateBackCameras(): List<Pair<String, Float>> {
        return cameraManager.cameraIdList.mapNotNull { id ->
            val ch = runCatching { cameraManager.getCameraCharacteristics(id) }.getOrNull()
                ?: return@mapNotNull null
            if (ch.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) {
                return@mapNotNull null
            }
            val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?.minOrNull() ?: return@mapNotNull null
            id to focal
        }.sortedBy { it.second } // shortest focal length (ultrawide) first
    }

    /**
     * Index 0 is the widest lens, and the standard choice is index 1, the next shortest focal
     * length. For example, back cameras sorted as (A, 2.2), (B, 4.7), (C, 9.0) give A for
     * ultrawide and B otherwise. A single back camera serves both choices; with none, the first id
     * of any facing is used. No camera at all throws IllegalStateException, on the caller's thread
     * when reached from setLens.
     */
    private fun pickCamera(ultrawide: Boolean): String {
        val pick = when {
            ultrawide -> backCameras.firstOrNull()
            else -> backCameras.getOrNull(1) ?: backCameras.firstOrNull()
        }
        return pick?.first
            ?: cameraManager.cameraIdList.firstOrNull()
            ?: error("no camera available")
    }

    /**
     * Runs on the camera thread. It records the lens, derives rotation, torch and buffer size from
     * its characteristics, and then opens the device asynchronously.
     */
    private fun openCamera(cameraId: String) {
        if (releasing) return
        currentCameraId = cameraId
        val ch = runCatching { cameraManager.getCameraCharacteristics(cameraId) }.getOrNull()
        currentCharacteristics = ch

        // 90 is assumed when the characteristics cannot be read.
        val sensorOrientation = ch?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        contentRotationDegrees = (((sensorOrientation - deviceRotationDegrees) % 360) + 360) % 360

        torchAvailable = ch?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        // The fallback is the first other back lens, in focal-length order, that reports a flash.
        fallbackTorchId = if (!torchAvailable) {
            backCameras.firstOrNull { (id, _) ->
                id != cameraId && runCatching {
                    cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }.getOrDefault(false)
            }?.first
        } else null
        // Reset the fallback torch when this lens has its own flash or no fallback lens remains.
        if (fallbackTorchOn && (torchAvailable || fallbackTorchId == null)) {
            runCatching { fallbackTorchId?.let { cameraManager.setTorchMode(it, false) } }
            fallbackTorchOn = false
        }

        // The chosen size becomes srcWidth and srcHeight for the GL thread's crop math and sets
        // the SurfaceTexture's buffer size. Without characteristics, the requested landscape size
        // is used.
        val size = ch?.let { chooseSize(it, camWidth, camHeight) } ?: Size(camWidth, camHeight)
        srcWidth = size.width
        srcHeight = size.height
        surfaceTexture?.setDefaultBufferSize(size.width, size.height)

        Log.i(
            TAG,
            "openCamera id=$cameraId sensor=$sensorOrientation deviceRot=$deviceRotationDegrees " +
                "contentRot=$contentRotationDegrees src=${size.width}x${size.height} " +
                "cam=${camWidth}x$camHeight"
        )

        // Captured by the callbacks below. onDisconnected and onError always close their device
        // but clear the fields only for the current generation, so a late error from an old device
        // cannot wipe the new one.
        val generation = ++cameraGeneration
        try {
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    if (releasing || generation != cameraGeneration) {
                        device.close()
                        return
                    }
                    cameraDevice = device
                    createSession(device, generation)
                }

                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    if (generation == cameraGeneration) {
                        cameraDevice = null
                        captureSession = null
                    }
                }

                override fun onError(device: CameraDevice, error: Int) {
                    Log.e(TAG, "camera error $error")
                    device.close()
                    if (generation == cameraGeneration) {
                        cameraDevice = null
                        captureSession = null
                    }
                }
            }, cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "openCamera failed", e)
        }
    }

    /**
     * Uses the single SurfaceTexture-backed Surface as the only output, and creates no session
     * without it. A configure failure is only logged, leaving the device open with no session and
     * no frames.
     */
    @Suppress("DEPRECATION")
    private fun createSession(device: CameraDevice, generation: Int) {
        val surface = cameraSurface ?: return
        try {
            device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    if (releasing || generation != cameraGeneration) {
                        session.close()
                        return
                    }
                    captureSession = session
                    applyRepeatingRequest()
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(TAG, "capture session configure failed")
                }
            }, cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "createCaptureSession failed", e)
        }
    }

    /**
     * Rebuilt from scratch on each session configuration and each torch change. It does nothing
     * until the device, the session and the surface all exist.
     */
    private fun applyRepeatingRequest() {
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        val surface = cameraSurface ?: return
        try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            request.addTarget(surface)
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFpsRange())
            request.set(
                CaptureRequest.FLASH_MODE,
                if (torchOn && torchAvailable) CaptureRequest.FLASH_MODE_TORCH
                else CaptureRequest.FLASH_MODE_OFF
            )
            session.setRepeatingRequest(request.build(), null, cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "setRepeatingRequest failed", e)
        }
    }

    /** Pick an AE target range containing the requested fps, else the one with the highest upper bound. */
    private fun chooseFpsRange(): Range<Int> {
        // Without characteristics, a fixed fps..fps range is requested.
        val ranges = currentCharacteristics
            ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return Range(fps, fps)
        // For fps 30 and ranges [15,30], [30,30], [7,30] and [24,60], the scores are 15, 0, 23 and
        // 30006, so [30,30] wins. The factor of 1000 makes the distance of the upper bound
        // outweigh the distance of the lower bound.
        return ranges
            .filter { it.lower <= fps && fps <= it.upper }
            // Among ranges containing our fps, prefer the one whose upper bound is closest to it.
            .minByOrNull { (it.upper - fps) * 1000 + (fps - it.lower) }
            ?: ranges.maxByOrNull { it.upper }
            ?: Range(fps, fps)
    }

    /** Exact size if offered, else the same-aspect size nearest in area, else the nearest in area overall. */
    private fun chooseSize(ch: CameraCharacteristics, width: Int, height: Int): Size {
        val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Size(width, height)
        val sizes = map.getOutputSizes(SurfaceTexture::class.java)?.toList()
            ?: return Size(width, height)
        // For a 1280x720 request with 1920x1080, 960x540 and 1440x1080 offered, there is no exact
        // match. Both 16:9 sizes pass the cross-multiplied aspect test, and 960x540 wins with an
        // area difference of 403200 against 1152000.
        val exact = sizes.firstOrNull { it.width == width && it.height == height }
        if (exact != null) return exact
        val sameAspect = sizes.filter { it.width * height == it.height * width }
        val target = (sameAspect.ifEmpty { sizes })
            .minByOrNull { kotlin.math.abs(it.width * it.height - width * height) }
        return target ?: Size(width, height)
    }

    /**
     * The session is closed before the device, and each close swallows exceptions so a dead device
     * does not stop teardown.
     */
    private fun closeCamera() {
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
    }

    companion object {
        private const val TAG = "Connected"

        /**
         * uCropScale scales texture coordinates around the center before uTexMatrix is applied;
         * drawCameraQuad always passes 1,1.
         */
        private const val VERTEX_CAMERA = """attribute vec4 aPosition;
attribute vec4 aTexCoord;
uniform mat4 uTexMatrix;
uniform vec2 uCropScale;
varying vec2 vTexCoord;
void main() {
    gl_Position = aPosition;
    vec2 centered = (aTexCoord.xy - 0.5) * uCropScale + 0.5;
    vTexCoord = (uTexMatrix * vec4(centered, 0.0, 1.0)).xy;
}"""

        /**
         * Sampling a camera SurfaceTexture needs the external-image extension and a
         * samplerExternalOES.
         */
        private const val FRAGMENT_CAMERA = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTexCoord;
uniform samplerExternalOES uTexture;
void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }"""

        /**
         * The y flip puts the bitmap's first row, uploaded at t = 0, at the top of the quad.
         */
        private const val VERTEX_OVERLAY = """attribute vec4 aPosition;
attribute vec4 aTexCoord;
varying vec2 vTexCoord;
void main() {
    gl_Position = aPosition;
    vTexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
}"""

        private const val FRAGMENT_OVERLAY = """precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;
void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }"""
    }
}
