package dev.evdebex.connected.srt

import android.opengl.GLES20
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal fun linkProgram(vertexSrc: String, fragmentSrc: String): Int {
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
    val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    // The program keeps its attached shaders, so GL defers their deletion until the program is
    // deleted.
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    // Throws IllegalStateException with the GL info log if linking fails.
    check(status[0] != 0) { "program link failed: ${GLES20.glGetProgramInfoLog(program)}" }
    return program
}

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
 * GL reads this memory directly, so it must be direct and in native byte order. Each float takes 4
 * bytes, so 8 values allocate 32 bytes. The position is reset so GL reads from the first value.
 */
internal fun floatBufferOf(vararg values: Float): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(values); (this as Buffer).position(0) }
