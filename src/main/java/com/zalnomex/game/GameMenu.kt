/*
 * Shows a timed splash image, then a menu with a single PLAY button that asks the host to switch
 * to the game screen. Initialize must run before Resize, Render or Destroy, because it creates the
 * stage, skin, atlas, textures and sprite batch they use. Render advances a clock by the capped
 * frame time. It draws only the splash until the clock passes the delay, then draws the background
 * and the scene2d stage. Destroy disposes the stage, skin, atlas, batch and both textures that
 * Initialize created.
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class GameMenu : ScreenTemplate() {
    private lateinit var opts : Map<String,Any>
    private var screenw: Float = 0f
    private var screenh: Float = 0f

    /**
     * Frame time for the current frame, capped at 1/30 s; Render sets it and draw passes it to the
     * stage.
     */
    private var delta = 0.0f
    /**
     * Seconds accumulated from capped frame times since the screen was created, compared against
     * splashDelay.
     */
    private var clock = 0.0f

    private lateinit var stage : Stage
    private lateinit var mainTable : Table
    private lateinit var skin : Skin
    private lateinit var atlas: TextureAtlas
    private var splashDelay: Float = 0f

    private lateinit var imgSplash: Texture
    private lateinit var imgBkg: Texture

    private lateinit var batchSprite: SpriteBatch
    private var settings : Preferences? = null

    override fun Resize(width: Int, height: Int) {
        screenw = width.toFloat()
        screenh = height.toFloat()
        stage.viewport.update(width, height, true)
    }

    override fun Initialize(screenSettings: Preferences, screenOpts: Map<String, Any>?) {

        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()

        if (C.DEV) Gdx.app.log(C.APPNAME, "SCREEN SIZE : " + screenw + " x " + screenh)

        settings = screenSettings
        // A null options map becomes an empty one, so opts is always initialized.
        opts = screenOpts ?: mutableMapOf()

        // create the batch that handles sprites
        batchSprite = SpriteBatch()

        imgSplash = Texture("images/splash.jpg")
        // The splash stays up for 2 s of accumulated clock time, not wall time, because each frame
        // adds at most 1/30 s.
        splashDelay = 2f

        imgBkg = Texture("images/background.jpg")

        stage = Stage()
        // Routing input to the stage lets the PLAY button receive touches and clicks.
        Gdx.input.inputProcessor = stage

        atlas = TextureAtlas("ui/glassy2/glassy-ui.atlas")
        skin = Skin(Gdx.files.internal("ui/glassy2/glassy-ui.json"))
        // Atlas regions are added so the skin's drawables can resolve against the glassy UI atlas.
        skin.addRegions(atlas)

        mainTable = Table()

        mainTable.originX = 0.0f
        mainTable.originY = 0.0f
        mainTable.setX(0.0f)
        mainTable.setY(0.0f)
        mainTable.setWidth(screenw)
        mainTable.setHeight(screenh)
        mainTable.defaults().pad(10f)


        val btn = TextButton("PLAY", skin)
        btn.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
               // Asks the host to replace this screen with the game screen; if no callback was
               // assigned, the ?. call does nothing.
               setScreen?.invoke("game", null)
            }
        })
        // The button's width is half the screen width measured during Initialize, and its height
        // is a fixed 120.
        mainTable.add(btn).size(screenw/2, 120f).pad(10f)
        mainTable.row()
        stage.addActor(mainTable)



    }

    override fun Destroy() {
        stage.dispose()
        skin.dispose()
        atlas.dispose()
        batchSprite.dispose()
        imgSplash.dispose()
        imgBkg.dispose()
    }

    override fun Render() {

        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        // Capping means a long stall, such as a 0.5 s frame, advances the clock and the stage by
        // only about 0.033 s.
        delta = Math.min(1f / 30f, Gdx.graphics.deltaTime)

        clock += delta
        // For example, at 60 fps each frame adds about 0.0167 s, so roughly 120 frames show the
        // splash before the menu appears.
        if (splashDelay > clock) {
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT )
            batchSprite.begin()
            batchSprite.draw(imgSplash, 0f, 0f, screenw, screenh)
            batchSprite.end()
            // The early return skips drawing the background and the stage while the splash is
            // shown.
            return
        }

        handleInput()
        logic()
        draw()
    }

    private fun draw() {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT )

        // start the batch running to draw the picture
        batchSprite.begin()

        // tell the batch to draw the texture scaled to the screen dimensions
        batchSprite.draw(imgBkg, 0f, 0f, screenw, screenh)

        // end the sprite batch
        batchSprite.end()

        // The stage is updated and drawn after the background batch ends, so the UI appears on top
        // of the background.
        stage.act(delta)
        stage.draw()

    }

    private fun handleInput() {

    }

    private fun logic() {

    }
}
