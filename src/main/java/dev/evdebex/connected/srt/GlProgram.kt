/*
 * Links a vertex and fragment shader into a program and caches its id with its attribute and
 * uniform locations. Names the shaders lack resolve to -1, as uTexMatrix does for the overlay
 * shaders.
 */
package dev.evdebex.connected.srt

import android.opengl.GLES20

internal class GlProgram(vertexSrc: String, fragmentSrc: String) {
    val id: Int = linkProgram(vertexSrc, fragmentSrc)
    val aPosition: Int = GLES20.glGetAttribLocation(id, "aPosition")
    val aTexCoord: Int = GLES20.glGetAttribLocation(id, "aTexCoord")
    val uTexMatrix: Int = GLES20.glGetUniformLocation(id, "uTexMatrix")
    val uCropScale: Int = GLES20.glGetUniformLocation(id, "uCropScale")
    val uTexture: Int = GLES20.glGetUniformLocation(id, "uTexture")
}
