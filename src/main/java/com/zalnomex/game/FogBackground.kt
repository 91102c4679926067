/*
 * Draws an animated fog backdrop. init builds a 512x512 grayscale noise texture on the CPU and
 * compiles the fog shader from internal assets. update accumulates elapsed time, and render
 * stretches the texture over the screen through that shader, passing time and the fog values from
 * C as uniforms. init must run before any other call, since the batch, texture and shader are
 * lateinit; dispose frees all three.
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.MathUtils

class FogBackground {
    private lateinit var spriteBatch: SpriteBatch
    private lateinit var fogTexture: Texture
    private lateinit var shaderProgram: ShaderProgram
    private var time = 0f

    fun init() {
        spriteBatch = SpriteBatch()

        val size = 512
        val pixmap = Pixmap(size, size, Pixmap.Format.RGBA8888)

        for (y in 0 until size) {
            for (x in 0 until size) {
                // Implement Fractal Brownian Motion (FBM) for Perlin noise
                var frequency = 0.02f
                var amplitude = 1f
                var total = 0f
                var maxValue = 0f

                // Four octaves with amplitude halving and frequency doubling: weights 1, 0.5, 0.25
                // and 0.125 sum to a maxValue of 1.875, and frequencies run from 0.02 to 0.16.
                for (i in 0 until 4) {
                    total += PerlinNoise.noise(x * frequency, y * frequency) * amplitude
                    maxValue += amplitude
                    amplitude *= 0.5f
                    frequency *= 2f
                }

                var value = total / maxValue
                // Normalize value to be in the 0-1 range
                value = (value + 1f) / 2f
                // Increase the contrast to make the fog more defined
                value = value * value * value
                // Cubing pushes mid tones down, e.g. 0.5 becomes 0.125; the clamp keeps the
                // channel in [0,1] if the noise strays outside [-1,1].
                value = MathUtils.clamp(value, 0f, 1f)

                pixmap.setColor(value, value, value, 1f)
                pixmap.drawPixel(x, y)
            }
        }

        fogTexture = Texture(pixmap)
        fogTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge)
        // The texture has already taken the pixels, so the CPU pixmap is released.
        pixmap.dispose()

        val vertexShader = Gdx.files.internal("shaders/fog.vert").readString()
        val fragmentShader = Gdx.files.internal("shaders/fog.frag").readString()

        shaderProgram = ShaderProgram(vertexShader, fragmentShader)

        // A failed compile is only logged; init still finishes and render will use the uncompiled
        // program.
        if (!shaderProgram.isCompiled) {
            Gdx.app.error("FogBackground", "Shader compilation failed: ${shaderProgram.log}")
        }
    }

    fun update(delta: Float) {
        time += delta
    }

    fun render() {
        spriteBatch.begin()
        spriteBatch.shader = shaderProgram

        shaderProgram.setUniformf("u_time", time)
        shaderProgram.setUniformf("u_fogColorMultiplier", C.FOG_COLOR_MULTIPLIER_R, C.FOG_COLOR_MULTIPLIER_G, C.FOG_COLOR_MULTIPLIER_B)
        shaderProgram.setUniformf("u_fogAlpha", C.FOG_ALPHA)
        shaderProgram.setUniformf("u_zoomFactor", C.FOG_ZOOM_FACTOR)

        // Drawn in pixel coordinates, which match the screen only while resize has set the
        // projection to the current size.
        spriteBatch.draw(fogTexture, 0f, 0f, Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())

        spriteBatch.end()
        // Restores the batch's default shader after the fog pass.
        spriteBatch.shader = null
    }

    fun resize(width: Int, height: Int) {
        spriteBatch.projectionMatrix.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())
    }

    fun dispose() {
        spriteBatch.dispose()
        fogTexture.dispose()
        shaderProgram.dispose()
    }
}
