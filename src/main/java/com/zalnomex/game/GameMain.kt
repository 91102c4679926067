/*
 * Runs the libGDX game lifecycle by passing render, resize and dispose calls to one active screen
 * at a time. create must run first, because it sets up the shared settings, batch and asset
 * manager and then opens the splash screen.
 */
package com.zalnomex.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.g2d.SpriteBatch

class GameMain(val opts : Map<String,Any>) : Game() {
    lateinit var batch : SpriteBatch
    lateinit var assetManager : AssetManager
    lateinit var settings : Preferences
    var orientationListener : OrientationListener? = null

    private val APPNAME = C.APPNAME

    private var activeScreen : ScreenTemplate? = null

    /**
     * Destroys the current screen before building the next one, and any name other than the three
     * listed falls back to the menu. The new screen receives this method as its callback so it can
     * ask for the next switch, then initializes with the shared settings.
     */
    internal fun setScreen(screen: String, screenOpts: Map<String, Any>?) {
        activeScreen?.Destroy()

        activeScreen = when(screen) {
            "instructions" -> InstructionScreen()
            "game" -> GameScreen()
            "splash" -> SplashScreen()
            else -> GameMenu()
        }

        activeScreen?.setScreen = this::setScreen
        activeScreen?.Initialize(settings, screenOpts)
    }

    override fun create() {
        Gdx.app.logLevel = Application.LOG_DEBUG
        settings = Gdx.app.getPreferences("Game-Settings")
        batch = SpriteBatch()
        assetManager = AssetManager()

        setScreen("splash", null)
    }

    override fun render() {
        activeScreen?.Render()
    }

    override fun resize(width: Int, height: Int) {
        activeScreen?.Resize(width, height)
    }

    /**
     * The active screen is destroyed first, then the shared batch and asset manager are released.
     */
    override fun dispose() {
        activeScreen?.Destroy()
        batch.dispose()
        assetManager.dispose()
    }
}
