/*
 * Runs a 3D minesweeper round on a libGDX screen. Resize splits the screen into a header strip and
 * a game area, sizes a grid of box cells to fit, and rebuilds MinesweeperLogic, carrying the
 * previous board over through its JSON export and import. Each Render frame draws the fog
 * background, refreshes the restart hit area and records a finished round once. Then draw()
 * recolours every cell from the logic grid, adds or removes flag and mine spheres, and overlays
 * counts, timer and end-of-round text in 2D. Touches pick cells through the camera: a tap reveals,
 * a long press or right click flags, and a tap on the restart area after game over calls Reset.
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.math.collision.BoundingBox
import com.badlogic.gdx.math.collision.Ray
import com.badlogic.gdx.utils.Timer
import kotlin.math.min

/**
 * Acts as its own input processor, and receives orientation changes so Resize can mirror the
 * imported board after a counter-clockwise turn.
 */
class GameScreen : ScreenTemplate(), InputProcessor, OrientationListener {

    // Model Batch for rendering 3D objects
    private lateinit var batchModel: ModelBatch
    private lateinit var modelBuilder: ModelBuilder
    private lateinit var environment: Environment
    private lateinit var cam: OrthographicCamera
    /**
     * Non-null only while inspect mode is on; handleInput creates it on entering that mode and
     * drops it on leaving.
     */
    private var camController: CameraInputController? = null
    private var camFov = 68.0f
    private var camDist = 3.0f
    private var camHeight = 2.0f
    private val playerStart = Vector3(0f, 0f, 0f)
    /**
     * While true, every touch handler returns false at once, so taps neither reveal nor flag
     * cells.
     */
    private var inspectMode = false
    /**
     * Frame time as clamped in Render, at most 1/30 s.
     */
    private var delta = 0f
    /**
     * Sum of clamped frame times; Reset sets it back to zero.
     */
    private var clock = 0f
    /**
     * Everything ModelBatch draws each frame: the cell boxes plus any flag and mine spheres.
     * Models are disposed through this list, so code that removes a sphere from it must dispose
     * that sphere's model itself.
     */
    private val instances: MutableList<ModelInstance> = mutableListOf()
    private var fogBackground: FogBackground? = null // Animated background effect

    private var touchDownTime: Long = 0
    /**
     * Screen coordinates of the latest touchDown, read by the long-press task and by touchDragged
     * to measure movement.
     */
    internal var initialTouchX: Int = 0
    internal var initialTouchY: Int = 0
    /**
     * Set by the long-press task when it toggled a flag, so touchUp skips the reveal; touchDown
     * clears it.
     */
    internal var isLongPressDetected: Boolean = false

    internal var gameStarted: Boolean = false
    private val LOG_TAG = "GameScreen"

    // Minesweeper specific variables
    private lateinit var minesweeperLogic: MinesweeperLogic
    /**
     * Grid size, recomputed by every Resize from the game area and kept at least 1.
     */
    internal var GRID_COLS: Int = 0
    internal var GRID_ROWS: Int = 0
    // Cell size for the 3D grid, calculated from the screen size
    internal var CELL_SIZE = 0f
    private var NUM_MINES: Int = 0 // Number of mines in the game (will be calculated after grid size is set)

    private lateinit var spriteBatch: SpriteBatch // For 2D text rendering (mine counts, score)
    private lateinit var numberFont: BitmapFont // Font for mine count numbers
    private lateinit var scoreFont: BitmapFont // Font for the remaining bombs display
    private lateinit var smallFont: BitmapFont // Much smaller font for win/loss records and timer
    private lateinit var gameOverFont: BitmapFont // Font for "GAME OVER" message
    private lateinit var scoreLayout: GlyphLayout
    /**
     * Kept from Initialize; an empty map when null is passed.
     */
    private lateinit var opts: Map<String, Any>
    /**
     * Persistent store holding the "wins" and "losses" counters.
     */
    private lateinit var settings : Preferences

    private var screenw = 0f
    internal var screenh = 0f

    private lateinit var shapeRenderer: ShapeRenderer

    // Cell models for 3D rendering
    private lateinit var cellInstances: Array<Array<ModelInstance>>

    // Store mine sphere models to cleanly remove them when needed
    private val flaggedSphereInstances: MutableMap<Pair<Int, Int>, ModelInstance> = mutableMapOf()
    /**
     * Both sphere maps are keyed by (row, column), and each value is also an entry in instances.
     */
    private val mineSphereInstances: MutableMap<Pair<Int, Int>, ModelInstance> = mutableMapOf() // Track mine spheres for revealed mines
    private lateinit var coinSound: Sound
    /**
     * Reset sets it back to false for the next round.
     */
    private var scoreSubmitted = false // To prevent multiple submissions

    /**
     * In bottom-left-origin screen pixels, and set by updateUiElements only while the round is
     * over; handleUiTouch flips touch y to match.
     */
    internal lateinit var restartButtonRect: Rectangle // For detecting tap to restart
    // Header size, split off the screen along its longer side
    private var headerWidth = 0f
    /**
     * Portrait gives the full width by screenh times C.HEADER_RATIO across the top; landscape
     * gives that share of the width by the full height down the left.
     */
    private var headerHeight = 0f

    /**
     * Last direction reported by onOrientationChanged; Resize reads it to choose the mirror mode
     * when importing the old board.
     */
    private var lastRotation: RotationDirection = RotationDirection.NONE

    // Implement orientation listener
    override fun onOrientationChanged(rotationDirection: RotationDirection) {
        // Store the rotation direction for state preservation
        lastRotation = rotationDirection
    }

     /**
      * Rebuilds everything tied to screen size: fonts, header split, camera viewport, grid size,
      * the logic object and all cell models. Since grid size follows the screen, a rotation can
      * change the row and column counts. The old board is therefore carried over through
      * exportGameStateAsJson and importGameStateFromJson rather than kept as is.
      */
     override fun Resize(width: Int, height: Int) {
        screenw = width.toFloat()
        screenh = height.toFloat()

        // Dispose existing fonts before regenerating
        if (::scoreFont.isInitialized) scoreFont.dispose()
        if (::smallFont.isInitialized) smallFont.dispose()
        if (::gameOverFont.isInitialized) gameOverFont.dispose()
        if (::numberFont.isInitialized) numberFont.dispose()

        // Create font of different sizes
        val fontGenerator = FreeTypeFontGenerator(Gdx.files.internal("fonts/arialbd.ttf"))

        // scoreFont (larger)
        val scoreFontParameter = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            // Sizes scale with the shorter screen side. At 1080 px, 0.08 gives an 86 px score
            // font, 0.05 a 54 px small font and 0.04 a 43 px number font.
            size = (min(width, height) * 0.08f).toInt()
            color = Color.SKY
            this.borderColor = Color.GRAY
            this.borderWidth = 2.5f
            shadowColor = Color(0f, 0f, 0f, 0.7f)
            shadowOffsetX = 3
            shadowOffsetY = 3
        }
        scoreFont = fontGenerator.generateFont(scoreFontParameter)

        // smallFont (smaller)
        val smallFontParameter = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = (min(width, height) * 0.05f).toInt()
            color = Color.SKY
            this.borderColor = Color.GRAY
            this.borderWidth = 2.5f
            shadowColor = Color(0f, 0f, 0f, 0.7f)
            shadowOffsetX = 3
            shadowOffsetY = 3
        }
        smallFont = fontGenerator.generateFont(smallFontParameter)

        // Number font for mine counts (smaller, sharper rendering)
        val numberFontParameter = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = (min(width, height) * 0.04f).toInt()
            this.borderWidth = 1f
            this.borderColor = Color.DARK_GRAY
            shadowColor = Color(0f, 0f, 0f, 0f)
        }
        numberFont = fontGenerator.generateFont(numberFontParameter)

        // Separate generator for the timeburner font
        val timeBurnerFontGenerator = FreeTypeFontGenerator(Gdx.files.internal("fonts/timeburnerbold.ttf"))
        val gameOverFontParameter = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            // 0.1 of a 1080 px shorter side gives a 108 px end-of-round font.
            size = (min(width, height) * 0.1f).toInt()
            borderWidth = 4f
            borderColor = Color.BLACK
        }
        gameOverFont = timeBurnerFontGenerator.generateFont(gameOverFontParameter)
        // The generated fonts live on in the fields and are disposed on the next Resize or in
        // Destroy.
        fontGenerator.dispose()
        timeBurnerFontGenerator.dispose()

        scoreLayout = GlyphLayout()

        // Portrait only when taller than wide; a square screen takes the landscape layout.
        val vertical = screenh > screenw
        if (vertical) {
            // header bar on top
            headerWidth = screenw
            headerHeight = screenh * C.HEADER_RATIO
        } else {
            // header bar on the left
            headerWidth = screenw * C.HEADER_RATIO
            headerHeight = screenh
        }

        // The game area is the screen without the header
        var gameWidth = screenw
        var gameHeight = screenh
        // Only the side the header lies along shrinks: landscape loses headerWidth from the width,
        // portrait loses headerHeight from the height.
        if (!vertical) gameWidth -= headerWidth
        if (vertical) gameHeight -= headerHeight

        // draw() replaces this full-screen viewport each frame, narrowing it to the game area for
        // the 3D pass.
        Gdx.gl.glViewport(0, 0, width, height) // Use the screen dimensions for the viewport
        cam.viewportWidth = gameWidth
        cam.viewportHeight = gameHeight

        // Recalculate grid dimensions based on new screen size
        CELL_SIZE = min(gameWidth, gameHeight) * 0.1f
        // Cells are a tenth of the shorter game side, so that side holds ten cells. Example: a
        // 1080 by 1600 game area gives CELL_SIZE 108, 10 columns and 14 rows (1600 / 108 = 14.8,
        // truncated). NUM_MINES is then 140 / 8 = 17 by integer division.
        GRID_COLS = (gameWidth / CELL_SIZE).toInt()
        GRID_ROWS = (gameHeight / CELL_SIZE).toInt()

        // Ensure at least one cell
        if (GRID_COLS < 1) GRID_COLS = 1
        if (GRID_ROWS < 1) GRID_ROWS = 1

        // Calculate number of mines dynamically based on new grid size
        NUM_MINES = (GRID_COLS * GRID_ROWS) / 8 // Roughly 1/8th of the cells are mines

        // Update logic for new grid size
        var olds: String? = null
        // The board is exported before the logic object is replaced. On the first call from
        // Initialize there is nothing to carry over, so the new logic starts fresh.
        if (::minesweeperLogic.isInitialized) olds = minesweeperLogic.exportGameStateAsJson()
        minesweeperLogic = MinesweeperLogic(GRID_ROWS, GRID_COLS, NUM_MINES)
        if (olds != null ) {
            var mirror = 0
            // mirror is 1 only after a counter-clockwise rotation and 0 otherwise; the import
            // decides how to use it.
            if (lastRotation == RotationDirection.COUNTER_CLOCKWISE) mirror = 1
            minesweeperLogic.importGameStateFromJson(olds, mirror)
        }

        // Recalculate and update all model positions for the new grid
        cellInstances = Array(GRID_ROWS) { Array(GRID_COLS) { createCellModel(Color.GRAY) } }

        // Dispose the old models, then clear and re-add all instances to the rendering list
        instances.forEach { it.model.dispose() }
        // Each cell and sphere owns its own Model built by ModelBuilder, so the models are
        // disposed before the list is cleared.
        instances.clear()
        // The spheres went with instances, so draw() adds them again.
        flaggedSphereInstances.clear()
        mineSphereInstances.clear()
        // These starting centres sit half a cell in from the grid's edges, so the grid is centred
        // on the origin. With 10 columns of 108, startX is -540 + 54 = -486 and the last column
        // lands at +486.
        val startX = -(GRID_COLS * CELL_SIZE) / 2f + CELL_SIZE / 2f
        val startZ = -(GRID_ROWS * CELL_SIZE) / 2f + CELL_SIZE / 2f

        for (r in 0 until GRID_ROWS) {
            for (c in 0 until GRID_COLS) {
                val x = startX + c * CELL_SIZE
                val z = startZ + r * CELL_SIZE
                // Columns run along x and rows along z, all on the y = 0 plane.
                cellInstances[r][c].transform.setTranslation(x, 0f, z)
                instances.add(cellInstances[r][c])
            }
        }

        // Reposition the camera for the new orthographic view
        cam.position.set(0f, 100f, 0f)
        // The camera sits above the grid and looks straight down the y axis; with an orthographic
        // projection, the height only has to stay between near and far. Setting up to +z before
        // update makes rows with larger z appear higher on screen.
        cam.lookAt(0f, 0f, 0f)
        cam.up.set(0f, 0f, 1f)
        cam.update()

        // update fogBackground as well
        fogBackground?.resize(width, height)
    }

    /**
     * Creates the renderers, camera, sound and batches, then calls Resize once at the current
     * size. That call builds the fonts, grid, logic and cell models, which the first Render and
     * the first touch need.
     */
    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()

        this.settings = settings
        this.opts = opts ?: mutableMapOf()
        // This screen receives input itself until inspect mode swaps in a CameraInputController.
        Gdx.input.setInputProcessor(this)

        // Set up orientation listener
        (Gdx.app.applicationListener as? GameMain)?.orientationListener = this

        // --- Initialize all LibGDX components ---
        batchModel = ModelBatch()
        modelBuilder = ModelBuilder()

        // Load the background effect resources
        fogBackground = FogBackground()
        fogBackground?.init()

        environment = Environment().apply {
            set(ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1f))
        }
        // Two directional lights from opposite sides over a 0.4 ambient base shade the box faces
        // unevenly.
        environment.add(DirectionalLight().set(0.8f, 0.8f, 0.8f, 1f, -0.8f, -0.2f))
        environment.add(DirectionalLight().set(0.4f, 0.4f, 0.4f, -1f, -0.2f, -0.1f))

        // Orthographic Camera
        cam = OrthographicCamera(screenw, screenh)
        // The viewport size here is provisional; Resize sets it to the game area and repositions
        // the camera.
        cam.lookAt(0f, 0f, 0f)
        cam.near = 0.1f
        cam.far = 2000f
        cam.update()

        coinSound = Gdx.audio.newSound(Gdx.files.internal("sounds/coin.ogg"))

        // UI elements
        restartButtonRect = Rectangle()

        spriteBatch = SpriteBatch()

        shapeRenderer = ShapeRenderer()

        // Resize uses cam and modelBuilder, so this call must stay after they are created.
        Resize(Gdx.graphics.width, Gdx.graphics.height)
    }

    /**
     * Input y runs down from the top, while restartButtonRect uses SpriteBatch coordinates with y
     * running up, so y is flipped. On a 1920 px tall screen, a touch at y 100 tests 1820. Returns
     * true only when a finished round was restarted, which stops touchUp there.
     */
    fun handleUiTouch(x: Int, y: Int) : Boolean {
        val touch = screenh - y
        if (minesweeperLogic.gameOver && restartButtonRect.contains(x.toFloat(), touch)) {
            Reset()
            return true
        }
        return false
    }

    /**
     * Adds one to the persisted loss count at most once per round. handleInput calls this every
     * frame while the round is over, and scoreSubmitted blocks the repeats until Reset clears it.
     * flush writes the change out at once.
     */
    private fun gameOver() {
        if (!scoreSubmitted) {
            var losses = settings.getInteger("losses", 0)
            losses++
            settings.putInteger("losses", losses)
            settings.flush()
            Debug.log(LOG_TAG, "Losses: " + losses)
            scoreSubmitted = true
        }
    }

    /**
     * Same once-per-round guard as gameOver, applied to the wins counter.
     */
    private fun gameWin() {
        if (!scoreSubmitted) {
            var wins = settings.getInteger("wins", 0)
            wins++
            settings.putInteger("wins", wins)
            settings.flush()
            Debug.log(LOG_TAG, "Wins: " + wins)
            scoreSubmitted = true
        }
    }

    /**
     * Resize() rebuilds the logic by importing the old state, and resetGame() then clears it, so
     * this order gives a fresh board.
     */
    fun Reset() {
        scoreSubmitted = false
        clock = 0f
        Resize(Gdx.graphics.width, Gdx.graphics.height)
        minesweeperLogic.resetGame()
    }

    /**
     * Clears the board before asking the host to show the "menu" screen. When no setScreen
     * callback is set, no switch happens, but the board is still cleared.
     */
    fun gotoMenu() {
        // Go to menu screen
        minesweeperLogic.resetGame()
        setScreen?.invoke("menu", null)
    }

    /**
     * Builds a single-colour texture from an image's shape. For each pixel, the low byte of the
     * RGBA8888 value from getPixel (its alpha) is kept, and the colour is replaced by the given
     * one. Fully transparent pixels are skipped and stay blank. Both pixmaps are disposed once the
     * texture has been created.
     */
    private fun createColoredTexture(path: String, color: Color): Texture {
        val pixmap = Pixmap(Gdx.files.internal(path))
        val coloredPixmap = Pixmap(pixmap.width, pixmap.height, pixmap.format)
        for (y in 0 until pixmap.height) {
            for (x in 0 until pixmap.width) {
                val alpha = pixmap.getPixel(x, y) and 0xff
                if (alpha > 0) {  // Only color non-transparent pixels
                    coloredPixmap.setColor(color.r, color.g, color.b, alpha / 255f)
                    coloredPixmap.drawPixel(x, y)
                }
            }
        }
        val texture = Texture(coloredPixmap)
        pixmap.dispose()
        coloredPixmap.dispose()
        return texture
    }

    /**
     * Each call builds a new Model, owned by the returned instance and disposed through instances.
     * The blending attribute lets draw() give a cell a translucent diffuse colour. At 0.9 of
     * CELL_SIZE, boxes leave a gap between neighbours, 10.8 units for 108-unit cells.
     */
    private fun createCellModel(color: Color): ModelInstance {
        val material = Material(
            ColorAttribute.createDiffuse(color),
            BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f)
        )

        // Cell model is a slightly smaller box to show distinct cells
        val model = modelBuilder.createBox(
            CELL_SIZE * 0.9f, CELL_SIZE * 0.9f, CELL_SIZE * 0.9f,
            material,
            (VertexAttributes.Usage.Position or VertexAttributes.Usage.ColorUnpacked or VertexAttributes.Usage.Normal).toLong()
        )
        return ModelInstance(model)
    }

    /**
     * The sphere is 0.4 of a cell across, with 20 by 20 segments. Like a cell, each sphere owns
     * its own Model, which must be disposed by whatever removes it from instances.
     */
    private fun createSphereModel(color: Color): ModelInstance {
        val material = Material(
            ColorAttribute.createDiffuse(color),
            BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f)
        )
        val model = modelBuilder.createSphere(
            CELL_SIZE * 0.4f, CELL_SIZE * 0.4f, CELL_SIZE * 0.4f,
            20, 20,
            material,
            (VertexAttributes.Usage.Position or VertexAttributes.Usage.ColorUnpacked or VertexAttributes.Usage.Normal).toLong()
        )
        return ModelInstance(model)
    }

    /**
     * Spheres live in instances, so disposing that list frees cell and sphere models alike. Fonts
     * and batches are lateinit, so this expects Initialize to have run.
     */
    override fun Destroy() {
        batchModel.dispose()
        instances.forEach { it.model.dispose() }
        instances.clear()
        coinSound.dispose()
        spriteBatch.dispose()
        shapeRenderer.dispose()
        numberFont.dispose()
        scoreFont.dispose()
        smallFont.dispose()
        gameOverFont.dispose()
        fogBackground?.dispose()
    }

    /**
     * Repeats draw()'s placement of the "Tap to Restart" line so the tap area follows the text.
     * BitmapFont draws with y at the top of the text, so the rectangle reaches down from y by the
     * text height, padded by 10 px on every side.
     */
    private fun updateUiElements() {
        // Keep the restart tap area under the "Tap to Restart" text
        if (minesweeperLogic.gameOver) {
            val message = if (minesweeperLogic.gameWon) "YOU WIN" else "GAME OVER"
            val messageLayout = GlyphLayout(gameOverFont, message)
            val tapLayout = GlyphLayout(smallFont, "Tap to Restart")
            val y = (screenh + messageLayout.height)/2 - messageLayout.height / 2f - 0.06f * screenh - tapLayout.height/2
            val x = (screenw - tapLayout.width) / 2f
            restartButtonRect.set(x - 10f, y - tapLayout.height - 10f, tapLayout.width + 2 * 10f, tapLayout.height + 2 * 10f)
        }
    }

    /**
     * Each frame reads the screen size, clamps delta and clears the screen. It then draws the
     * background, updates the restart rectangle, handles the inspect toggle and end-of-round
     * bookkeeping, and finally draws the board and overlays.
     */
    override fun Render() {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        // Long frames are capped at 1/30 s, so a 0.1 s hitch adds only 0.033 to clock and to the
        // fog update.
        delta = min(1f / 30f, Gdx.graphics.deltaTime)
        clock += delta
        Gdx.gl.glViewport(0, 0, screenw.toInt(), screenh.toInt())
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.2f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

        // update & render background
        fogBackground?.update(delta)
        fogBackground?.render()
        updateUiElements()

        handleInput()
        draw()
    }

    // Update logic methods
    private fun handleInput() {
        // Adding key listener for toggling inspect mode
        if (Gdx.input.isKeyJustPressed(Input.Keys.I)) {
            inspectMode = !inspectMode
            if (inspectMode) {
                if (camController == null) camController = CameraInputController(cam).apply {
                    Gdx.input.inputProcessor = this
                }
            } else {
                if (camController != null) {
                    Gdx.input.inputProcessor = this
                    camController = null
                    Resize(Gdx.graphics.width, Gdx.graphics.height)
                }
            }
        }
        // Checked every frame, so gameWin and gameOver rely on scoreSubmitted to count a round
        // only once.
        if (minesweeperLogic.gameOver) {
            if (minesweeperLogic.gameWon) gameWin() else gameOver()
            return
        }
    }

    /**
     * Runs two passes. The 3D pass narrows the viewport to the game area, syncs each cell's colour
     * and spheres with the logic grid, and renders all instances. The 2D pass returns to the full
     * screen for the header, the game-over dimming, the mine counts, the bomb counter, the timer
     * and the end-of-round text.
     */
    private fun draw() {
        // --- 3D Game World Rendering ---
        val vertical = screenh > screenw
        // Landscape puts the header on the left, so the game area starts at headerWidth. Portrait
        // puts it on top, so the game area keeps x 0 and loses the top strip. touchDown and
        // touchUp compute the same rectangle for picking.
        val viewportX = if (vertical) 0f else headerWidth
        val viewportY = 0f
        var viewportWidth = if (vertical) screenw else screenw - headerWidth
        var viewportHeight = if (vertical) screenh - headerHeight else screenh

        Gdx.gl.glViewport(viewportX.toInt(), viewportY.toInt(), viewportWidth.toInt(), viewportHeight.toInt())
        cam.viewportWidth = viewportWidth
        cam.viewportHeight = viewportHeight
        cam.update()

        // BLENDING: needed for the semi-transparent cell materials
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        // DEPTH TEST: enabled for the 3D rendering
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST)

        batchModel.begin(cam)
        // The timer is updated once per drawn frame, inside the 3D batch.
        minesweeperLogic.updateTimer()

        // Update cell colors based on revealed/flagged state
        for (r in 0 until GRID_ROWS) {
            for (c in 0 until GRID_COLS) {
                val cell = minesweeperLogic.grid[r][c]
                val instance = cellInstances[r][c]
                // Each cell has its own Material, so changing its diffuse colour affects only that
                // cell.
                val material = instance.materials.first()
                val cellKey = Pair(r,c)
                val newColor = when {
                    // The colour is chosen in this order: revealed, then flagged, then hidden. A
                    // flag sphere goes away once its cell is revealed or unflagged, and the map
                    // check lets a mine sphere be added only once.
                    cell.isRevealed -> {
                        // Remove flag sphere when cell is revealed, if it exists.
                        flaggedSphereInstances.remove(cellKey)?.let { instances.remove(it); it.model.dispose() }

                        when {
                            cell.isMine -> {
                                // If it's a mine and we haven't added a sphere, add it.
                                if (!mineSphereInstances.containsKey(cellKey)) {
                                    val sphere = createSphereModel(Color.RED)
                                    val position = Vector3()
                                    instance.transform.getTranslation(position)
                                    // The sphere centre sits above the box top: half the 0.9 box
                                    // height plus 0.1 of a cell, 48.6 + 10.8 = 59.4 units for
                                    // 108-unit cells.
                                    sphere.transform.setTranslation(position.x, position.y + (CELL_SIZE * 0.9f / 2f) + CELL_SIZE * 0.1f, position.z)
                                    mineSphereInstances[cellKey] = sphere
                                    instances.add(sphere)
                                }
                                // Make the base cell semi-transparent to show the sphere inside.
                                Color(0.7f, 0.3f, 0.3f, 0.7f) // Reddish transparent color
                            }
                            cell.mineCountAround > 0 -> {
                                // If it was a mine sphere, remove it.
                                mineSphereInstances.remove(cellKey)?.let { instances.remove(it); it.model.dispose() }
                                Color.GRAY // Numbered cells are solid gray
                            }
                            else -> {
                                // An empty, safe cell.
                                mineSphereInstances.remove(cellKey)?.let { instances.remove(it); it.model.dispose() }
                                Color(0.3f, 0.3f, 0.4f, 0.7f) // Make it semi-transparent, this one is for empty cells.
                            }
                        }
                    }
                    cell.isFlagged -> {
                        // Add a flag sphere on top of the cell if it has none yet.
                        if (!flaggedSphereInstances.containsKey(cellKey)) {
                            val sphere = createSphereModel(Color.ORANGE)
                            val position = Vector3()
                            instance.transform.getTranslation(position)
                            sphere.transform.setTranslation(position.x, position.y + (CELL_SIZE * 0.9f / 2f) + CELL_SIZE * 0.1f, position.z)
                            flaggedSphereInstances[cellKey] = sphere
                            instances.add(sphere)
                        }
                        // Make the base cell semi-transparent to show the sphere inside
                        Color(0.7f, 0.7f, 0.7f, 0.9f)
                    }
                    else -> {
                        // Unrevealed, unflagged cell.
                        flaggedSphereInstances.remove(cellKey)?.let { instances.remove(it); it.model.dispose() }
                        Color.LIGHT_GRAY
                    }
                }
                // Setting a new diffuse ColorAttribute replaces the material's previous one of the
                // same type.
                material.set(ColorAttribute.createDiffuse(newColor))
            }
        }

        // Render all model instances in a single batch
        batchModel.render(instances, environment)
        batchModel.end()

        // --- 2D Score/Timer Rendering ---
        Gdx.gl.glViewport(0, 0, screenw.toInt(), screenh.toInt())

        // Shapes and text use pixel coordinates over the whole screen, with the origin at the
        // bottom left.
        spriteBatch.projectionMatrix.setToOrtho2D(0f, 0f, screenw, screenh)

        val padding = 20f
        scoreLayout.setText(scoreFont, minesweeperLogic.bombsRemaining.toString())
        val timeText = minesweeperLogic.getFormattedTime()
        val timeLayout = GlyphLayout(smallFont, timeText)
        
        // One card size fits the wider and taller of the two texts, plus 20 px padding on each
        // side, and serves both the counter and the timer.
        val cardWidth = maxOf(scoreLayout.width, timeLayout.width) + padding * 2
        val cardHeight = maxOf(scoreLayout.height, timeLayout.height) + padding * 2
        var offsetx = 0f
        var countx = 0f
        var county = 0f
        var timex = 0f
        var timey = 0f
        // Portrait puts the counter card at the left and the timer at the right, both centred
        // vertically in the top header. Landscape centres both horizontally in the left header,
        // with the counter at the top and the timer one card below.
        if (vertical) {
            county = screenh - headerHeight + (headerHeight - cardHeight) / 2f
            timex = screenw - cardWidth
            timey = screenh - headerHeight + (headerHeight - cardHeight) / 2f
        } else {
            county = screenh - cardHeight
            timex = (headerWidth - cardWidth) / 2f
            offsetx = (headerWidth - cardWidth) / 2f
            timey = screenh - cardHeight * 2f
        }
        // Text is centred in its card. The text height is added because BitmapFont draws from the
        // top of the glyphs. With a 126 px card and 86 px text, the text top lands (86 + 126) / 2
        // = 106 above the card bottom, leaving 20 px above and below.
        countx = offsetx + (cardWidth - scoreLayout.width) / 2f
        county = county + (scoreLayout.height + cardHeight) / 2f
        timex = timex + (cardWidth - timeLayout.width) / 2f
        timey = timey + (timeLayout.height + cardHeight) / 2f
        
        // BLENDING: Explicitly set blending state before rendering 2D shapes
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)

        // Disable depth test for UI rendering
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST)
        
        // 2D Shape Rendering (for backgrounds)
        shapeRenderer.projectionMatrix = spriteBatch.projectionMatrix
        // The filled pass draws a faint 0.1-alpha header tint, then a 0.6-alpha full-screen dim
        // once the round is over, beneath the end text drawn later.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.setColor(0f, 0f, 0f, 0.1f)
        if (vertical) {
            shapeRenderer.rect(0f, screenh - headerHeight, screenw, headerHeight)
        } else {
            shapeRenderer.rect(0f, 0f, headerWidth, screenh)
        }
        
        // Overlay for "Game Over" state
        if (minesweeperLogic.gameOver) {
            shapeRenderer.setColor(0f, 0f, 0f, 0.6f) // Semi-transparent overlay
            shapeRenderer.rect(0f, 0f, screenw, screenh)
        }

        shapeRenderer.end()
        // The outline pass traces the header border in dark grey.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line)
        shapeRenderer.setColor(Color.DARK_GRAY)
        if (vertical) {
            shapeRenderer.rect(0f, screenh - headerHeight, screenw, headerHeight)
        } else {
            shapeRenderer.rect(0f, 0f, headerWidth, screenh)
        }
        shapeRenderer.end()

        // re-enable depth test
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST)

        // --- 2D Sprite Batch Rendering (for all text) ---
        spriteBatch.begin()
        // Counts are drawn only for revealed, mine-free cells with a count above zero. Each cell
        // centre is projected to the screen through the same game-area viewport as the 3D pass,
        // and the text is centred on that point.
        for (r in 0 until GRID_ROWS) {
            for (c in 0 until GRID_COLS) {
                val cell = minesweeperLogic.grid[r][c]
                if (cell.isRevealed && !cell.isMine && cell.mineCountAround > 0) {
                    val cellModel = cellInstances[r][c]
                    val worldPos = Vector3()
                    cellModel.transform.getTranslation(worldPos)
                    val screenPos = cam.project(worldPos, viewportX, viewportY, viewportWidth, viewportHeight)
                    
                    val mineCountText = cell.mineCountAround.toString()
                    val textLayout = GlyphLayout(numberFont, mineCountText)
                    val textX = screenPos.x - textLayout.width / 2f
                    val textY = screenPos.y + textLayout.height / 2f
                    // Colour by count: 1 green, 2 blue, 3 orange, 4 or more red.
                    when (cell.mineCountAround) {
                        1 -> numberFont.color = Color.GREEN
                        2 -> numberFont.color = Color.BLUE
                        3 -> numberFont.color = Color.ORANGE
                        else -> numberFont.color = Color.RED
                    }
                        // The count colour is saved, dimmed to 40% alpha once the round is over,
                        // and restored after drawing.
                        val originalColor = numberFont.color.cpy()
                    if (minesweeperLogic.gameOver) {
                        numberFont.color = numberFont.color.cpy().mul(1f, 1f, 1f, 0.4f)
                    }

                    numberFont.draw(spriteBatch, mineCountText, textX, textY)
                    numberFont.color = originalColor
                }
            }
        }
        
        // Draw score counter text
        scoreFont.draw(spriteBatch, minesweeperLogic.bombsRemaining.toString(), countx, county)
        smallFont.draw(spriteBatch, timeText, timex, timey)

        // The end text is laid out around the screen's middle. The message top is at (screenh +
        // message height) / 2, the win and loss record sits one gap above it, and the restart line
        // one gap below. The gap is 6% of the screen height, 115 px on a 1920 px screen.
        if (minesweeperLogic.gameOver) {
            val message = if (minesweeperLogic.gameWon) "YOU WIN!" else "GAME OVER"
            val messageLayout = GlyphLayout(gameOverFont, message)
            val restart = "Tap to Restart"
            val tapLayout = GlyphLayout(smallFont, restart)
            val gap = 0.06f * screenh
            val y = (screenh + messageLayout.height) / 2 - messageLayout.height / 2f - gap - tapLayout.height / 2
            // Read from settings every frame; handleInput runs before draw in Render, so the
            // totals already include the round just recorded.
            val wins = settings.getInteger("wins", 0)
            val losses = settings.getInteger("losses", 0)
            val winslosses = "Wins $wins    Losses $losses"
            val winsLossesLayout = GlyphLayout(smallFont, winslosses)
            val xwl = (screenw - winsLossesLayout.width) / 2f
            val ywl = messageLayout.height / 2f + (screenh + messageLayout.height) / 2 + gap
            smallFont.draw(spriteBatch, winslosses, xwl, ywl)
            val x = (screenw - messageLayout.width) / 2f
            
            // Set color based on win/loss
            if (minesweeperLogic.gameWon) {
                gameOverFont.color = Color.GREEN
            } else {
                gameOverFont.color = Color.RED
            }
            
            gameOverFont.draw(spriteBatch, message, x, (screenh + messageLayout.height) / 2)

            val x2 = (screenw - tapLayout.width) / 2f
            smallFont.draw(spriteBatch, restart, x2, y)
        }
        spriteBatch.end()
    }

    /**
     * Remembers where the touch began. A right click flags the first cell whose box the pick ray
     * hits, vibrating 50 ms when toggleFlag returns true, and returns true even on a miss. Any
     * other button schedules the long-press task and leaves the reveal to touchUp.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        if (inspectMode) return false
        initialTouchX = screenX
        initialTouchY = screenY
        isLongPressDetected = false
        
        val vertical = screenh > screenw
        // Same game-area viewport as draw(), so picking matches what is on screen.
        val viewportX = if (vertical) 0f else headerWidth
        val viewportY = 0f
        val viewportWidth = if (vertical) screenw else screenw - headerWidth
        val viewportHeight = if (vertical) screenh - headerHeight else screenh

        val touchVec = Vector3(screenX.toFloat(), screenY.toFloat(), 0f)
        cam.unproject(touchVec, viewportX, viewportY, viewportWidth, viewportHeight)
        
        if (button == Input.Buttons.RIGHT) {
            val pickRay = cam.getPickRay(screenX.toFloat(), screenY.toFloat(), viewportX, viewportY, viewportWidth, viewportHeight)
            for (r in 0 until GRID_ROWS) {
                for (c in 0 until GRID_COLS) {
                    val instance = cellInstances[r][c]
                    val cellBounds = BoundingBox()
                    instance.model.calculateBoundingBox(cellBounds)
                    // Bounds come out in model space and are moved into world space by the cell's
                    // transform before the ray test.
                    val transformedBounds = cellBounds.mul(instance.transform)

                    if (Intersector.intersectRayBoundsFast(pickRay, transformedBounds)) {
                        if (!minesweeperLogic.gameOver) {
                            if (minesweeperLogic.toggleFlag(r, c)) {
                                Gdx.input.vibrate(50)
                            }
                        }
                        return true // Handled right-click
                    }
                }
            }
            return true
        }

        // Start long press timer
        longPressTask = Timer.schedule(object : Timer.Task() {
            // Fires after the scheduled delay unless touchUp or a drag cancels it first. It
            // unprojects the starting point and finds the first cell whose CELL_SIZE square on the
            // x-z plane contains it. This is a rectangle test rather than a ray, and the squares
            // also cover the gaps between boxes, so a long press between cells still selects one.
            override fun run() {
                val vec = Vector3(initialTouchX.toFloat(), initialTouchY.toFloat(), 0f)
                cam.unproject(vec, viewportX, viewportY, viewportWidth, viewportHeight)

                for (r in 0 until GRID_ROWS) {
                    for (c in 0 until GRID_COLS) {
                        val cellPos = Vector3()
                        cellInstances[r][c].transform.getTranslation(cellPos)
                        val left = cellPos.x - CELL_SIZE / 2f
                        val right = cellPos.x + CELL_SIZE / 2f
                        val bottom = cellPos.z - CELL_SIZE / 2f
                        val top = cellPos.z + CELL_SIZE / 2f

                        if (vec.x >= left && vec.x <= right && vec.z >= bottom && vec.z <= top) {
                            if (!minesweeperLogic.gameOver) {
                                if (minesweeperLogic.toggleFlag(r, c)) {
                                    Gdx.input.vibrate(50)
                                }
                                // A long press was successfully handled as a flag toggle.
                                // Set the flag to true here so touchUp knows to do nothing.
                                isLongPressDetected = true
                            }
                            return // Exit after finding the touched cell
                        }
                    }
                }
            }
        }, C.LONG_PRESS_DURATION_MILLIS / 1000f)
        return true
    }

    /**
     * Pending long-press task from the latest touchDown; touchUp and touchDragged cancel it.
     */
    private var longPressTask: Timer.Task? = null

    /**
     * Order matters here. The long-press task is cancelled first, and a flag it already set
     * suppresses the reveal. Right clicks were handled in touchDown. A restart tap is tried before
     * the game-over check so it works on a finished round. Otherwise the first cell the pick ray
     * hits is revealed, and the result says whether any cell was hit.
     */
    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        if (inspectMode) return false
        longPressTask?.cancel()
        if (isLongPressDetected) {
            return true // Don't reveal the cell
        }
        if (button == Input.Buttons.RIGHT) return true    
        if (handleUiTouch(screenX, screenY)) return true
        if (minesweeperLogic.gameOver) return false

        val vertical = screenh > screenw
        val viewportX = if (vertical) 0f else headerWidth
        val viewportY = 0f
        val viewportWidth = if (vertical) screenw else screenw - headerWidth
        val viewportHeight = if (vertical) screenh - headerHeight else screenh

        val pickRay: Ray = cam.getPickRay(screenX.toFloat(), screenY.toFloat(), viewportX, viewportY, viewportWidth, viewportHeight)
        var cellTouched = false

        for(r in 0 until GRID_ROWS) {
            for(c in 0 until GRID_COLS) {
                val instance = cellInstances[r][c]
                val cellBounds = BoundingBox()
                instance.model.calculateBoundingBox(cellBounds)
                val transformedBounds = cellBounds.mul(instance.transform)
                
                if(Intersector.intersectRayBoundsFast(pickRay, transformedBounds)) {
                    // Only reached if it wasn't a long-press that toggled a flag.
                    minesweeperLogic.revealCell(r,c)
                    cellTouched = true
                    // The break leaves the column loop and the check below leaves the row loop, so
                    // at most one cell is revealed per tap.
                    break
                }
            }
            if(cellTouched) break
        }
        
        return cellTouched
    }
    
    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        if (inspectMode) return false
        // Cancel long press if the finger moves too much
        val deltaX = Math.abs(screenX - initialTouchX)
        val deltaY = Math.abs(screenY - initialTouchY)
        // More than 10 px on either axis turns the press into a drag and cancels a pending long
        // press; one that already flagged still keeps touchUp from revealing.
        if (deltaX > 10 || deltaY > 10) { // 10 pixels of movement is a good threshold
            longPressTask?.cancel()
        }
        return false
    }
    override fun keyDown(keycode: Int): Boolean { return false }
    override fun keyUp(keycode: Int): Boolean { return false }
    override fun keyTyped(character: Char): Boolean { return false }
    override fun mouseMoved(screenX: Int, screenY: Int): Boolean { return false }
    override fun scrolled(amountX: Float, amountY: Float): Boolean { return false }
    override fun touchCancelled(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean { return false; }
}
