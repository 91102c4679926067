package com.zalnomex.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector3
import com.zalnomex.game.Desktop.await
import com.zalnomex.game.Desktop.onRender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWKeyCallback
import kotlin.math.abs
import com.badlogic.gdx.utils.Array as GdxArray

/**
 * The GameScreen is itself the input processor, so becoming the processor marks the end of the
 * splash.
 */
fun gameScreen(): GameScreen {
    await { Gdx.input.inputProcessor is GameScreen }
    return onRender { Gdx.input.inputProcessor as GameScreen }
}

/**
 * This reads the screen's current logic object, which restart and rotation replace; tests read it
 * again after either.
 */
val GameScreen.logic get() = field<MinesweeperLogic>("minesweeperLogic")

/** Touches the screen where cell (r, c) shows; the camera mirrors x, so it projects the cell. */
fun GameScreen.press(r: Int, c: Int, button: Int = Input.Buttons.LEFT, release: Boolean = true) = onRender {
    val w = Gdx.graphics.width.toFloat()
    val h = Gdx.graphics.height.toFloat()
    // The cell's centre in world space, taken from its model's transform.
    val p = field<Array<Array<ModelInstance>>>("cellInstances")[r][c].transform.getTranslation(Vector3())
    // The board's viewport leaves out the header: the top in portrait, the left in landscape
    val header = C.HEADER_RATIO
    // The viewport used for projection leaves out the header. In a 540 x 960 portrait window it
    // spans y from 0 to 864, below a 96 px header.
    if (h > w) field<Camera>("cam").project(p, 0f, 0f, w, h - h * header)
    else field<Camera>("cam").project(p, w * header, 0f, w - w * header, h)
    val x = p.x.toInt()
    // project gives y up from the bottom, while touch events count y down from the top.
    val y = (h - p.y).toInt()
    Gdx.input.inputProcessor.touchDown(x, y, 0, button)
    // With release false the finger stays down, which longPress needs.
    if (release) Gdx.input.inputProcessor.touchUp(x, y, 0, button)
}

/** A touch at (x, y) with y up, as the screen draws. */
fun touch(x: Float, y: Float) = onRender {
    // This is the same y-up to y-down flip that press does.
    val screenY = Gdx.graphics.height - y.toInt()
    Gdx.input.inputProcessor.touchDown(x.toInt(), screenY, 0, Input.Buttons.LEFT)
    Gdx.input.inputProcessor.touchUp(x.toInt(), screenY, 0, Input.Buttons.LEFT)
}

/** Holds cell (r, c) past the long press, then moves the finger drag px and lets go. */
fun GameScreen.longPress(r: Int, c: Int, drag: Int = 0) {
    press(r, c, release = false)
    // The screen detects the long press in its frames, so the test sleeps past the duration with a
    // margin and then waits for the flag.
    Thread.sleep(C.LONG_PRESS_DURATION_MILLIS + 250)
    await { isLongPressDetected }
    onRender {
        // The drag is measured from the first touch, so drag = 0 lets go in place.
        Gdx.input.inputProcessor.touchDragged(initialTouchX + drag, initialTouchY, 0)
        Gdx.input.inputProcessor.touchUp(initialTouchX + drag, initialTouchY, 0, Input.Buttons.LEFT)
    }
}

/**
 * Every (row, column) of the grid, row by row.
 */
fun MinesweeperLogic.cells() = grid.indices.flatMap { r -> grid[r].indices.map { c -> r to c } }

class GameTest {
    @Test
    fun splashForTwoSecondsThenTheGameThenACleanExit() = Desktop.run { game ->
        val started = System.currentTimeMillis()
        // The splash is the first active screen.
        assertTrue(onRender { game.field<ScreenTemplate>("activeScreen") } is SplashScreen)
        val screen = gameScreen()
        // 1900 ms leaves some slack under the two-second splash.
        assertTrue(System.currentTimeMillis() - started >= 1900)
        // The game screen registers itself to hear orientation changes.
        assertSame(screen, game.orientationListener)
        assertTrue(screen.field<FogBackground>("fogBackground").field<ShaderProgram>("shaderProgram").isCompiled)
        // 540 x 960: the header takes 96 of the height, cells are 54 wide, about 1/8 are mines
        assertEquals(listOf(10, 16, 20), listOf(screen.GRID_COLS, screen.GRID_ROWS, onRender { screen.logic.bombsRemaining }))
    }

    @Test
    fun tapsRevealFlagLoseRestartAndWin() = Desktop.run { game ->
        val screen = gameScreen()
        // var, because restarting replaces the logic object.
        var logic = onRender { screen.logic }
        val grid = logic.grid
        // A numbered safe cell opens only itself, so exactly one cell is revealed.
        val numbered = logic.cells().first { (r, c) -> !grid[r][c].isMine && grid[r][c].mineCountAround > 0 }
        screen.press(numbered.first, numbered.second)
        assertEquals(1, logic.cellsRevealed)
        assertTrue(logic.gameStarted)
        // A zero cell floods its neighbours, so more than one more cell opens.
        val zero = logic.cells().first { (r, c) -> !grid[r][c].isMine && grid[r][c].mineCountAround == 0 }
        screen.press(zero.first, zero.second)
        assertTrue(logic.cellsRevealed > 2)

        val (r, c) = logic.cells().first { (r, c) -> !grid[r][c].isRevealed }
        val flags = { onRender { grid[r][c].isFlagged to logic.bombsRemaining } }
        // The long press flags the cell and drops the counter from 20 to 19. The flag's sphere
        // shows up in a later frame.
        screen.longPress(r, c)
        assertEquals(true to 19, flags())
        await { screen.field<Map<Pair<Int, Int>, ModelInstance>>("flaggedSphereInstances").containsKey(r to c) }
        // The right button toggles the flag directly, with no hold.
        screen.press(r, c, Input.Buttons.RIGHT)
        assertEquals(false to 20, flags())
        screen.press(r, c, Input.Buttons.RIGHT)
        assertEquals(true to 19, flags())
        // Moving the finger after the flag toggled reveals nothing on release
        screen.longPress(r, c, drag = 20)
        assertEquals(false to 20, flags())
        assertFalse(grid[r][c].isRevealed)

        // Counters persist in settings across runs, so only the increase is checked.
        val losses = game.settings.getInteger("losses", 0)
        val mine = logic.cells().first { (r, c) -> grid[r][c].isMine }
        // Touching a mine loses the game and shows every mine.
        screen.press(mine.first, mine.second)
        assertTrue(logic.gameOver && !logic.gameWon)
        assertTrue(logic.cells().filter { (r, c) -> grid[r][c].isMine }.all { (r, c) -> grid[r][c].isRevealed })
        await { game.settings.getInteger("losses", 0) == losses + 1 }

        // The restart rectangle is in y-up coordinates, which is what touch takes.
        val rect = onRender { screen.restartButtonRect }
        touch(rect.x + rect.width / 2, rect.y + rect.height / 2)
        logic = onRender { screen.logic }
        assertFalse(logic.gameOver)
        assertEquals(0, logic.cellsRevealed)

        val wins = game.settings.getInteger("wins", 0)
        // This is a fresh board with no flags, so flagging exactly its mines wins without a
        // reveal.
        logic.cells().filter { (r, c) -> logic.grid[r][c].isMine }.forEach { (r, c) -> screen.press(r, c, Input.Buttons.RIGHT) }
        assertTrue(logic.gameWon)
        await { game.settings.getInteger("wins", 0) == wins + 1 }
        // The half second lets more frames pass while the game stays over.
        Thread.sleep(500)
        // Counted once each, however many frames the game stays over
        assertEquals(listOf(wins + 1, losses + 1), listOf("wins", "losses").map { game.settings.getInteger(it, 0) })
    }

    @Test
    fun fogNoiseStaysInRangeLeftOfZero() {
        // 300 x-values left of zero times 20 y-values gives 6000 samples, each of which must stay
        // within [-1, 1].
        for (x in -300 until 0) for (y in -10 until 10) assertTrue(abs(PerlinNoise.noise(x * 0.037f, y * 0.41f)) <= 1f)
    }

    @Test
    fun rotationKeepsTheBoardAndKeyIInspects() = Desktop.run {
        val screen = gameScreen()
        val grid = onRender { screen.logic.grid }
        // A numbered safe cell, so the one reveal opens only this cell.
        val (sr, sc) = screen.logic.cells().first { (r, c) -> !grid[r][c].isMine && grid[r][c].mineCountAround > 0 }
        screen.press(sr, sc)
        val (fr, fc) = screen.logic.cells().first { (r, c) -> !grid[r][c].isRevealed }
        screen.press(fr, fc, Input.Buttons.RIGHT)

        // The meshes are kept so the test can check that they are released once the board is
        // rebuilt.
        val oldMeshes = onRender { screen.field<List<ModelInstance>>("instances").flatMap { it.model.meshes } }
        // Landscape 960 x 540 gives 16 columns and 10 rows.
        onRender { Gdx.graphics.setWindowedMode(960, 540) }
        await { screen.GRID_COLS == 16 && screen.GRID_ROWS == 10 }
        // The old board's models were disposed, so libGDX no longer manages their meshes
        @Suppress("UNCHECKED_CAST")
        val managed = onRender { (Mesh::class.java.getDeclaredField("meshes").apply { isAccessible = true }.get(null) as Map<Application, GdxArray<Mesh>>).getValue(Gdx.app) }
        assertTrue(oldMeshes.none { managed.contains(it, true) })
        // The 16 x 10 board turns into 10 x 16: (r, c) goes to (c, 15 - r)
        val turned = onRender { screen.logic }
        // For example, a cell revealed at (2, 3) is found at (3, 13).
        assertTrue(turned.grid[sc][15 - sr].isRevealed)
        assertTrue(turned.grid[fc][15 - fr].isFlagged)
        // One revealed cell and 19 bombs remaining carry over unchanged.
        assertEquals(listOf(1, 19), listOf(turned.cellsRevealed, turned.bombsRemaining))

        val pressI = { onRender {
            val window = (Gdx.graphics as Lwjgl3Graphics).window.windowHandle
            // The GLFW key callback is invoked directly, as a key press of I.
            Gdx.input.field<GLFWKeyCallback>("keyCallback").invoke(window, GLFW.GLFW_KEY_I, 0, GLFW.GLFW_PRESS, 0)
        } }
        pressI()
        await { Gdx.input.inputProcessor is CameraInputController }
        val cam = screen.field<Camera>("cam")
        onRender { cam.position.set(30f, 60f, 30f) }
        pressI()
        await { Gdx.input.inputProcessor === screen }
        assertEquals(Vector3(0f, 100f, 0f), cam.position)
        // Both resizes kept the flag's sphere on screen
        await {
            val spheres = screen.field<Map<Pair<Int, Int>, ModelInstance>>("flaggedSphereInstances")
            spheres.keys == setOf(fc to 15 - fr) && screen.field<List<ModelInstance>>("instances").containsAll(spheres.values)
        }
    }
}
