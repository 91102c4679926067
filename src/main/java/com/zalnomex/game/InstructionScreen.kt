/*
 * Shows a welcome message and a green START label, and switches to the "game" screen when the
 * label is tapped. Initialize builds the batch, the fonts, the text layouts and a touch handler.
 * Render draws both texts and, each frame, moves the START hit box to where the label was drawn.
 * Resize rebuilds the fonts and layouts at the new height. Destroy frees the batch and fonts. The
 * hit box stays zero-sized until the first Render, so taps before then never match.
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Align

class InstructionScreen : ScreenTemplate() {
    private lateinit var font: BitmapFont
    private lateinit var startButtonFont: BitmapFont
    private lateinit var spriteBatch: SpriteBatch
    private lateinit var instructionLayout: GlyphLayout
    private lateinit var startButtonLayout: GlyphLayout
    /**
     * Hit area of the START label in bottom-up screen coordinates, rewritten by every Render call.
     */
    private lateinit var startButtonRect: Rectangle
    private lateinit var settings: Preferences
    private lateinit var opts: Map<String, Any?>
    /**
     * Wrap width of the welcome text, 80% of screen width, also used to center it: at 1000 px wide
     * it wraps at 800 and starts at x = 100.
     */
    private var targetWidth: Float = 0f

    override fun Initialize (settings: Preferences, opts: Map<String, Any>?) {
        this.settings = settings
        this.opts = opts ?: mutableMapOf()
        
        spriteBatch = SpriteBatch()
        targetWidth = Gdx.graphics.width * 0.8f

        val fontGenerator = FreeTypeFontGenerator(Gdx.files.internal("fonts/arialbd.ttf"))
        val fontParams = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            // Heights scale the font: 3% of 1080 px is 32.4, truncated to 32 px, and the button
            // font's 6% gives 64 px.
            size = (Gdx.graphics.height * 0.03f).toInt()
            color = Color.WHITE
        }
        font = fontGenerator.generateFont(fontParams)
        val fontParams2 = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = (Gdx.graphics.height * 0.06f).toInt()
            color = Color.GREEN
        }
        startButtonFont = fontGenerator.generateFont(fontParams2)
        // The fonts are already generated, so the generator can be freed here.
        fontGenerator.dispose()

        instructionLayout = GlyphLayout(font, "Welcome to the game!", Color.WHITE, targetWidth, Align.center, true)

        startButtonLayout = GlyphLayout(startButtonFont, "START")
        startButtonRect = Rectangle(0f, 0f, 0f, 0f)

        Gdx.input.inputProcessor = object : InputAdapter() {
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                // Touch Y grows downward; flip it into the batch's coordinate space
                val touchY = Gdx.graphics.height - screenY.toFloat()
                if (startButtonRect.contains(screenX.toFloat(), touchY)) {
                    setScreen?.invoke("game", null)
                }
                // Returning true consumes every touch, even those outside the label.
                return true
            }
        }
    }

    override fun Render () {
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.2f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        spriteBatch.begin()
        
        // BitmapFont draws from the top of the text, so adding the layout height centers the block
        // vertically before the 50 px lift: at 1080 px high with a 40 px layout, y = 560 + 50 =
        // 610.
        font.draw(spriteBatch, instructionLayout, (Gdx.graphics.width - targetWidth) / 2, (Gdx.graphics.height + instructionLayout.height) / 2f + 50f)

        val buttonY = (Gdx.graphics.height - startButtonLayout.height) / 2f - 100f
        val buttonX = (Gdx.graphics.width - startButtonLayout.width) / 2f
        startButtonFont.draw(spriteBatch, startButtonLayout, buttonX, buttonY)
        // The rectangle's origin is its bottom-left, so its y is the label's top minus its height.
        startButtonRect.set(buttonX, buttonY - startButtonLayout.height, startButtonLayout.width, startButtonLayout.height)

        spriteBatch.end()
    }

    override fun Resize(width: Int, height: Int) {
        // Keeps batch units equal to pixels so the flipped touch Y matches the drawn positions.
        spriteBatch.projectionMatrix.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())
        
        val scale = height.toFloat()
        // Old fonts are freed before new ones are made, and both layouts are rebuilt below so they
        // stop using the freed fonts.
        font.dispose()
        startButtonFont.dispose()
        
        val fontGenerator = FreeTypeFontGenerator(Gdx.files.internal("fonts/arialbd.ttf"))
        val fontParams = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = (scale * 0.03f).toInt()
            color = Color.WHITE
        }
        font = fontGenerator.generateFont(fontParams)
        val fontParams2 = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = (scale * 0.06f).toInt()
            color = Color.GREEN
        }
        startButtonFont = fontGenerator.generateFont(fontParams2)
        fontGenerator.dispose()

        targetWidth = Gdx.graphics.width * 0.8f
        instructionLayout.setText(font, "Welcome to the game!", Color.WHITE, targetWidth, Align.center, true)
        startButtonLayout.setText(startButtonFont, "START")
    }

    /**
     * Frees the batch and both current fonts, which were created in Initialize or by the last
     * Resize.
     */
    override fun Destroy () {
        spriteBatch.dispose()
        font.dispose()
        startButtonFont.dispose()
    }
}
