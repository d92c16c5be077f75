/*
 * The puzzle itself: a GLSurfaceView that is its own OpenGL ES 2.0 renderer. It makes the external
 * texture that the camera fills, and draws that image upright, centre-cropped and, for the front
 * camera, mirrored, cut into shards. The puzzle state and touch handling are plain Kotlin on the UI
 * thread; the GL thread only draws that state, under the shards' lock. Positions are fractions of
 * the view, y pointing down.
 */
package com.bravotec.game

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.MotionEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot
import kotlin.math.min
import kotlin.random.Random

class MirrorSurfaceView(context: Context) : GLSurfaceView(context), GLSurfaceView.Renderer {
    var onCameraTextureReady: ((SurfaceTexture) -> Unit)? = null
    var onSelect: (() -> Unit)? = null
    var onSnap: (() -> Unit)? = null
    var onSolved: (() -> Unit)? = null

    /**
     * One piece of the reflection. The outline holds its corners at home as x, y pairs; dx and dy
     * are how far it lies from home, and depth scales its parallax while it is loose.
     */
    internal class Shard(val outline: FloatArray, val depth: Float) {
        var dx = 0f
        var dy = 0f
        var locked = false
        val homeX = outline.filterIndexed { i, _ -> i % 2 == 0 }.average().toFloat()
        val homeY = outline.filterIndexed { i, _ -> i % 2 == 1 }.average().toFloat()
    }

    /** In drawing order: the last is on top. */
    internal val shards = ArrayList<Shard>()
    internal var torchMode = false
    /** The shard last picked up; in torch mode the light follows it. */
    internal var torchShard: Shard? = null
    private var held: Shard? = null
    private var lastX = 0f
    private var lastY = 0f
    private var solved = false
    internal var parallaxX = 0f
    internal var parallaxY = 0f
    internal var glitchesEnabled = true
    private var glitchUntil = 0L
    private var nextGlitch = 0L
    internal var frontCamera = true
    internal var cameraWidth = 0
    internal var cameraHeight = 0
    internal var cameraRotation = 0

    private var surfaceTexture: SurfaceTexture? = null
    private var program = 0
    private var texMatrixHandle = 0
    private var lightHandle = 0
    private var glitchHandle = 0
    private var edgeHandle = 0
    private val texMatrix = FloatArray(16)
    // Room for one shard of at most four corners, each x, y, s, t.
    private val vertices = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    init {
        setEGLContextClientVersion(2)
        setRenderer(this)
        renderMode = RENDERMODE_WHEN_DIRTY
        newPuzzle(0)
    }

    /** 0 cuts 16 large shards, 1 cuts 39, and any other value is the 39-shard cut in torch mode. */
    fun newPuzzle(difficulty: Int) {
        synchronized(shards) {
            shards.clear()
            // A 4 by 4 grid, or a 5 by 5 grid with 14 of its cells cracked in two.
            if (difficulty == 0) cut(4, 4, 0) else cut(5, 5, 14)
            torchMode = difficulty != 0 && difficulty != 1
            torchShard = null
            held = null
            solved = false
        }
        requestRender()
    }

    private fun cut(cols: Int, rows: Int, cracks: Int) {
        // Inner grid points are jittered by up to a quarter cell, so the cells become uneven
        // shards; points on the border stay on it.
        fun coordinate(i: Int, n: Int) = (i + if (i in 1 until n) (Random.nextFloat() - 0.5f) / 2 else 0f) / n
        val grid = Array(cols + 1) { i -> Array(rows + 1) { j -> floatArrayOf(coordinate(i, cols), coordinate(j, rows)) } }
        val cracked = (0 until cols * rows).shuffled().take(cracks).toSet()
        for (cell in 0 until cols * rows) {
            val i = cell % cols
            val j = cell / cols
            val corners = listOf(grid[i][j], grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1])
            if (cell in cracked) {
                add(corners[0], corners[1], corners[2])
                add(corners[0], corners[2], corners[3])
            } else add(*corners.toTypedArray())
        }
    }

    /** Adds a shard scattered to a spot well inside the view and at least a fifth of it from home. */
    private fun add(vararg corners: FloatArray) {
        val shard = Shard(corners.reduce { a, b -> a + b }, 0.3f + 0.7f * Random.nextFloat())
        do {
            shard.dx = 0.15f + 0.7f * Random.nextFloat() - shard.homeX
            shard.dy = 0.15f + 0.7f * Random.nextFloat() - shard.homeY
        } while (hypot(shard.dx, shard.dy) < 0.2f)
        shards += shard
    }

    /** Where a shard is drawn now: its own offset, plus the parallax shift while it is loose. */
    private fun offsetX(shard: Shard) = shard.dx + if (shard.locked) 0f else parallaxX * shard.depth * PARALLAX
    private fun offsetY(shard: Shard) = shard.dy + if (shard.locked) 0f else parallaxY * shard.depth * PARALLAX

    private fun contains(shard: Shard, x: Float, y: Float): Boolean {
        val px = x - offsetX(shard)
        val py = y - offsetY(shard)
        val o = shard.outline
        var inside = false
        var j = o.size - 2
        for (i in o.indices step 2) {
            if ((o[i + 1] > py) != (o[j + 1] > py) && px < (o[j] - o[i]) * (py - o[i + 1]) / (o[j + 1] - o[i + 1]) + o[i]) inside = !inside
            j = i
        }
        return inside
    }

    /** The centre of the light in torch mode: the torch shard's centre, or the view's before one is picked. */
    internal fun light(): FloatArray = torchShard?.let { floatArrayOf(it.homeX + offsetX(it), it.homeY + offsetY(it)) } ?: floatArrayOf(0.5f, 0.5f)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0 || height == 0) return false
        val x = event.x / width
        val y = event.y / height
        synchronized(shards) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val shard = shards.lastOrNull { !it.locked && contains(it, x, y) } ?: return false
                    shards.remove(shard)
                    shards += shard
                    held = shard
                    torchShard = shard
                    onSelect?.invoke()
                }
                MotionEvent.ACTION_MOVE -> held?.let {
                    it.dx += x - lastX
                    it.dy += y - lastY
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> held?.let { release(it) }
            }
            lastX = x
            lastY = y
        }
        requestRender()
        return true
    }

    /** Snaps the shard home when it lies within 6% of the view's shorter side of it; the last snap solves the puzzle. */
    private fun release(shard: Shard) {
        held = null
        if (hypot(offsetX(shard) * width, offsetY(shard) * height) > SNAP * min(width, height)) return
        shard.dx = 0f
        shard.dy = 0f
        shard.locked = true
        onSnap?.invoke()
        if (!solved && shards.all { it.locked }) {
            solved = true
            onSolved?.invoke()
        }
    }

    /** Each of x and y lies in -1..1. */
    fun setParallax(x: Float, y: Float) {
        parallaxX = x
        parallaxY = y
        requestRender()
    }

    fun setGlitchesEnabled(on: Boolean) {
        glitchesEnabled = on
    }

    /** True mirrors the image like a mirror, as the front camera's feed should be. */
    fun setFrontCamera(front: Boolean) {
        frontCamera = front
        requestRender()
    }

    /** The camera buffer's size and the clockwise turn that makes it upright. */
    fun setCameraGeometry(width: Int, height: Int, rotationDegrees: Int) {
        cameraWidth = width
        cameraHeight = height
        cameraRotation = rotationDegrees
        requestRender()
    }

    /**
     * The glitch strength for this frame: every 2.5 to 7.5 s a burst of 80 to 300 ms, with a new
     * random strength each frame, and 0 between bursts or while glitches are off.
     */
    private fun glitch(now: Long): Float {
        if (!glitchesEnabled) return 0f
        if (now >= nextGlitch) {
            glitchUntil = now + 80 + Random.nextInt(220)
            nextGlitch = now + 2500 + Random.nextInt(5000)
        }
        return if (now < glitchUntil) 0.4f + 0.6f * Random.nextFloat() else 0f
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        program = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER to FRAGMENT_SHADER)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            GLES20.glAttachShader(program, shader)
        }
        GLES20.glBindAttribLocation(program, 0, "aPos")
        GLES20.glBindAttribLocation(program, 1, "aTex")
        GLES20.glLinkProgram(program)
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")
        lightHandle = GLES20.glGetUniformLocation(program, "uLight")
        glitchHandle = GLES20.glGetUniformLocation(program, "uGlitch")
        edgeHandle = GLES20.glGetUniformLocation(program, "uEdge")
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        val texture = SurfaceTexture(ids[0]).apply { setOnFrameAvailableListener { requestRender() } }
        surfaceTexture = texture
        onCameraTextureReady?.invoke(texture)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val texture = surfaceTexture ?: return
        texture.updateTexImage()
        texture.getTransformMatrix(texMatrix)
        GLES20.glClearColor(0.03f, 0.04f, 0.05f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0)
        GLES20.glUniform2f(glitchHandle, glitch(SystemClock.uptimeMillis()), Random.nextFloat())
        synchronized(shards) {
            val light = light()
            GLES20.glUniform3f(lightHandle, light[0] * 2 - 1, 1 - light[1] * 2, if (torchMode) 1f else 0f)
            // Locked shards lie underneath; loose ones keep their order above them, outlined.
            for (shard in shards.sortedBy { !it.locked }) draw(shard)
        }
    }

    private fun draw(shard: Shard) {
        val corners = shard.outline.size / 2
        val x = offsetX(shard)
        val y = offsetY(shard)
        vertices.clear()
        for (k in 0 until corners) {
            val u = shard.outline[2 * k]
            val v = shard.outline[2 * k + 1]
            vertices.put((u + x) * 2 - 1).put(1 - (v + y) * 2)
            putTexCoord(u, v)
        }
        vertices.position(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices)
        vertices.position(2)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glUniform1f(edgeHandle, 0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, corners)
        if (!shard.locked) {
            GLES20.glUniform1f(edgeHandle, 1f)
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, corners)
        }
    }

    /**
     * Maps a home point of the view to the camera buffer: mirrored for the front camera, cropped
     * about the centre to the view's aspect, then turned back by the camera's rotation. The
     * texture's t axis points up.
     */
    private fun putTexCoord(u: Float, v: Float) {
        var x = if (frontCamera) 1 - u else u
        var y = v
        val turned = cameraRotation % 180 != 0
        val imageWidth = if (turned) cameraHeight else cameraWidth
        val imageHeight = if (turned) cameraWidth else cameraHeight
        if (imageWidth > 0 && imageHeight > 0 && width > 0 && height > 0) {
            val ratio = (imageWidth.toFloat() / imageHeight) / (width.toFloat() / height)
            if (ratio > 1) x = 0.5f + (x - 0.5f) / ratio else y = 0.5f + (y - 0.5f) * ratio
        }
        val (bufferX, bufferY) = when (cameraRotation) {
            90 -> y to 1 - x
            180 -> 1 - x to 1 - y
            270 -> 1 - y to x
            else -> x to y
        }
        vertices.put(bufferX).put(1 - bufferY)
    }

    companion object {
        private const val SNAP = 0.06f
        /** How far, as a fraction of the view, the deepest loose shard moves at full tilt. */
        private const val PARALLAX = 0.04f

        private const val VERTEX_SHADER = """
            attribute vec2 aPos;
            attribute vec2 aTex;
            uniform mat4 uTexMatrix;
            varying vec2 vTex;
            varying vec2 vPos;
            void main() {
                gl_Position = vec4(aPos, 0.0, 1.0);
                vPos = aPos;
                vTex = (uTexMatrix * vec4(aTex, 0.0, 1.0)).xy;
            }"""

        // uLight is the torch's centre and whether torch mode is on; uGlitch the glitch strength
        // and a seed; uEdge draws a loose shard's outline.
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uCamera;
            uniform vec3 uLight;
            uniform vec2 uGlitch;
            uniform float uEdge;
            varying vec2 vTex;
            varying vec2 vPos;
            void main() {
                if (uEdge > 0.5) { gl_FragColor = vec4(0.45, 0.85, 1.0, 1.0); return; }
                float band = floor(vPos.y * 24.0 + uGlitch.y * 97.0);
                vec2 t = vTex + vec2((fract(sin(band * 12.9898) * 43758.5453) - 0.5) * 0.1 * uGlitch.x, 0.0);
                vec4 color = texture2D(uCamera, t);
                color.r = texture2D(uCamera, t + vec2(0.015 * uGlitch.x, 0.0)).r;
                if (uLight.z > 0.5) color.rgb *= clamp(1.0 - distance(vPos, uLight.xy) / 0.6, 0.04, 1.0);
                gl_FragColor = color;
            }"""
    }
}
