/*
 * Shows the logo centered on a black background, then asks setScreen for the "game" screen after
 * two seconds. Initialize creates the batch, texture and timer task that Render and Destroy use,
 * so it must run first.
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Timer

class SplashScreen : ScreenTemplate() {

    private lateinit var batch: SpriteBatch
    private lateinit var splashTexture: Texture
    /**
     * Kept so Destroy can cancel the pending switch if this screen is torn down before it fires.
     */
    private var splashTimer: Timer.Task? = null

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        batch = SpriteBatch()
        splashTexture = Texture(Gdx.files.internal("images/logo2.png"))

        splashTimer = Timer.schedule(object : Timer.Task() {
            override fun run() {
                // When setScreen is null, the switch is skipped.
                setScreen?.invoke("game", null)
            }
        }, 2f)
    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batch.begin()

        val screenW = Gdx.graphics.width.toFloat()
        val screenH = Gdx.graphics.height.toFloat()
        val texW = splashTexture.width.toFloat()
        val texH = splashTexture.height.toFloat()

        // Logo spans a third of the screen width, keeps its aspect ratio and is centered
        val drawW = screenW / 3
        // Dividing by the width-to-height ratio keeps proportions: a 1200-wide screen and a
        // 400x200 texture give 400x200.
        val drawH = drawW / (texW / texH)

        val x = (screenW - drawW) / 2
        val y = (screenH - drawH) / 2

        batch.draw(splashTexture, x, y, drawW, drawH)

        batch.end()
    }

    override fun Resize(width: Int, height: Int) {}

    override fun Destroy() {
        splashTexture.dispose()
        batch.dispose()
        splashTimer?.cancel()
    }
}
