/*
 * Checks moves between the game, the menu and the instructions in the desktop window. The active
 * screen is read by reflection, and the buttons are touched where each screen places them.
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.zalnomex.game.Desktop.await
import com.zalnomex.game.Desktop.onRender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest {
    /**
     * activeScreen is read on the render thread.
     */
    private fun GameMain.screen() = onRender { field<ScreenTemplate>("activeScreen") }

    @Test
    fun theMenuOpensFromTheGameAndPlayStartsIt() = Desktop.run { game ->
        val started = gameScreen()
        onRender { started.gotoMenu() }
        val menu = game.screen() as GameMenu
        val stage = menu.field<Stage>("stage")
        // PLAY is the first child of the stage's first table.
        val play = onRender { (stage.actors.first() as Table).children.first() as TextButton }
        assertEquals("PLAY", play.text.toString())
        // The button is laid out once the 2 s splash is over
        val shown = System.currentTimeMillis()
        await { play.x > 0 }
        // The button gets an x once it is laid out, at least 1.5 s after the menu showed.
        assertTrue(System.currentTimeMillis() - shown >= 1500)
        val centre = onRender { stage.stageToScreenCoordinates(play.localToStageCoordinates(Vector2(play.width / 2, play.height / 2))) }
        // stageToScreenCoordinates gives y down, while touch takes y up, so y is flipped back.
        touch(centre.x, Gdx.graphics.height - centre.y)
        await { Gdx.input.inputProcessor is GameScreen }
    }

    @Test
    fun instructionsStartTheGameOnlyFromStart() = Desktop.run { game ->
        gameScreen()
        onRender { game.setScreen("instructions", null) }
        val instructions = game.screen() as InstructionScreen
        val start = instructions.field<Rectangle>("startButtonRect")
        await { start.width > 0 }
        // A touch outside the start button leaves the instructions showing.
        touch(10f, 10f)
        assertTrue(game.screen() is InstructionScreen)
        touch(start.x + start.width / 2, start.y + start.height / 2)
        await { Gdx.input.inputProcessor is GameScreen }
    }
}
