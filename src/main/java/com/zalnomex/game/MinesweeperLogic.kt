package com.zalnomex.game

import com.badlogic.gdx.math.MathUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * placeMines keeps drawing until numMines distinct cells hold mines, so numMines must not exceed
 * rows * cols.
 */
class MinesweeperLogic(private val rows: Int, private val cols: Int, private val numMines: Int) {
    data class Cell(
        var isMine: Boolean = false,
        var isRevealed: Boolean = false,
        var isFlagged: Boolean = false,
        var mineCountAround: Int = 0
    )

    enum class CellState {
        COVERED,
        REVEALED,
        FLAGGED
    }

    // Game state
    val grid = Array(rows) { Array(cols) { Cell() } }
    /**
     * This is numMines minus the flags placed, so it goes negative when there are more flags than
     * mines.
     */
    var bombsRemaining = numMines
    /**
     * Each cell is counted once, because revealCell returns early for cells already revealed.
     * Mines shown after a loss are not counted.
     */
    var cellsRevealed = 0
    var gameStarted = false
    var gameOver = false
    var gameWon = false
    var startTime = 0L
    var elapsedTime = 0L

    // Constructor with initialization
    init {
        resetGame()
    }

    fun resetGame() {
        // Initialize grid
        for (i in 0 until rows) {
            for (j in 0 until cols) {
                grid[i][j] = Cell()
            }
        }

        // Reset state and place mines randomly
        bombsRemaining = numMines
        cellsRevealed = 0
        gameStarted = false
        gameOver = false
        gameWon = false
        startTime = 0
        elapsedTime = 0
        placeMines()
        calculateMineCounts()
    }

    private fun placeMines() {
        var minesPlaced = 0
        while (minesPlaced < numMines) {
            // MathUtils.random(n) includes n, so rows - 1 gives rows 0 to rows - 1.
            val row = MathUtils.random(rows - 1)
            val col = MathUtils.random(cols - 1)
            // An already mined cell is redrawn, so exactly numMines distinct cells end up mined.
            if (!grid[row][col].isMine) {
                grid[row][col].isMine = true
                minesPlaced++
            }
        }
    }

    private fun calculateMineCounts() {
        for (i in 0 until rows) {
            for (j in 0 until cols) {
                // Mine cells keep a count of 0. revealCell reads the count only for non-mine
                // cells.
                if (!grid[i][j].isMine) {
                    grid[i][j].mineCountAround = countAdjacentMines(i, j)
                }
            }
        }
    }

    /**
     * Edge cells have fewer neighbours: a corner checks three cells and an edge cell checks five.
     */
    private fun countAdjacentMines(row: Int, col: Int): Int {
        var count = 0
        for (i in -1..1) {
            for (j in -1..1) {
                if (i == 0 && j == 0) continue
                val newRow = row + i
                val newCol = col + j
                if (newRow in 0 until rows && newCol in 0 until cols && grid[newRow][newCol].isMine) {
                    count++
                }
            }
        }
        return count
    }

    fun revealCell(row: Int, col: Int) {
        // This early return stops the flood fill from revisiting cells and double counting them.
        // Flagged cells are never opened, not even by the flood fill.
        if (gameOver || grid[row][col].isRevealed || grid[row][col].isFlagged) {
            return
        }

        // The timer starts on the first reveal, not on construction or reset.
        if (!gameStarted) {
            gameStarted = true
            startTime = System.currentTimeMillis()
        }

        // The cell is marked before recursing, so neighbours that flood back treat it as revealed.
        grid[row][col].isRevealed = true
        cellsRevealed++

        if (grid[row][col].isMine) {
            gameOver = true
            gameWon = false
            // Reveal all mines
            for (i in 0 until rows) {
                for (j in 0 until cols) {
                    if (grid[i][j].isMine) {
                        grid[i][j].isRevealed = true
                    }
                }
            }
        } else if (grid[row][col].mineCountAround == 0) {
            // Auto-reveal neighbors if no mines around
            for (i in -1..1) {
                for (j in -1..1) {
                    if (i == 0 && j == 0) continue
                    val newRow = row + i
                    val newCol = col + j
                    if (newRow in 0 until rows && newCol in 0 until cols && !grid[newRow][newCol].isRevealed) {
                        revealCell(newRow, newCol)
                    }
                }
            }
        }

        // This also runs after every recursive reveal. The !gameOver guards keep the first result
        // from being changed.
        checkWinCondition()
    }

    fun toggleFlag(row: Int, col: Int): Boolean {
        if (gameOver || grid[row][col].isRevealed) {
            return false
        }

        grid[row][col].isFlagged = !grid[row][col].isFlagged
        if (grid[row][col].isFlagged) {
            bombsRemaining--
        } else {
            bombsRemaining++
        }

        checkWinCondition()
        return true
    }

    private fun checkWinCondition() {
        // Classic win condition: all non-mine cells are revealed
        val nonMineCells = (cols * rows) - numMines
        // Requiring !gameOver stops a loss from being turned into a win.
        if (cellsRevealed == nonMineCells && !gameOver) {
            gameWon = true
            gameOver = true
        }

        // Flag-based win condition: all mines are correctly flagged and no incorrect flags
        var correctlyFlaggedMines = 0
        var totalFlags = 0
        
        for (i in 0 until rows) {
            for (j in 0 until cols) {
                if (grid[i][j].isFlagged) {
                    totalFlags++
                    if (grid[i][j].isMine) {
                        correctlyFlaggedMines++
                    }
                }
            }
        }
        
        // Win if all mines are flagged correctly and no wrong flags
        if (correctlyFlaggedMines == numMines && totalFlags == numMines && !gameOver) {
            gameWon = true
            gameOver = true
        }
    }

    fun updateTimer() {
        if (gameStarted && !gameOver) {
            // This counts whole seconds since the first reveal.
            elapsedTime = (System.currentTimeMillis() - startTime) / 1000
            if (elapsedTime > 5940) { // 99 minutes in seconds
                // Passing the limit ends the game as a loss.
                gameOver = true
                gameWon = false
            }
        }
    }

    fun getFormattedTime(): String {
        // Example: 754 seconds formats as "12:34".
        val minutes = elapsedTime / 60
        val seconds = elapsedTime % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Exports the current game state to JSON format
     * @return JSON string representation of the game state
     */
    fun exportGameStateAsJson(): String {
        val gson = Gson()
        val gameStateMap = mapOf(
            "rows" to rows,
            "cols" to cols,
            "numMines" to numMines,
            "bombsRemaining" to bombsRemaining,
            "cellsRevealed" to cellsRevealed,
            "gameStarted" to gameStarted,
            "gameOver" to gameOver,
            "gameWon" to gameWon,
            "elapsedTime" to elapsedTime,
            "grid" to grid.map { row ->
                row.map { cell ->
                    mapOf(
                        "isMine" to cell.isMine,
                        "isRevealed" to cell.isRevealed,
                        "isFlagged" to cell.isFlagged,
                        "mineCountAround" to cell.mineCountAround
                    )
                }
            }
        )
        return gson.toJson(gameStateMap)
    }

    /**
     * Imports game state from JSON format
     * Note: startTime is reset to current system time, so timer will start fresh from zero
     * @param json JSON string representation of the game state
     * @param rotationDirection not used; the rotation is derived from the stored grid dimensions
     * @throws IllegalArgumentException if JSON grid dimensions don't match current grid dimensions
     */
    fun importGameStateFromJson(json: String, rotationDirection: Int = 0) {
        val gson = Gson()
        // Gson parses numbers in an untyped Map as Double, so counts are cast to Number and
        // converted.
        val gameStateMap = gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)

        // Reset startTime to current time instead of preserving from JSON
        startTime = System.currentTimeMillis()
        // A missing key or a value of the wrong type makes these casts throw.
        bombsRemaining = (gameStateMap["bombsRemaining"] as Number).toInt()
        cellsRevealed = (gameStateMap["cellsRevealed"] as Number).toInt()
        gameStarted = gameStateMap["gameStarted"] as Boolean
        gameOver = gameStateMap["gameOver"] as Boolean
        gameWon = gameStateMap["gameWon"] as Boolean
        elapsedTime = (gameStateMap["elapsedTime"] as Number).toLong()

        // Import the grid separately
        @Suppress("UNCHECKED_CAST")
        val jsonGrid = gameStateMap["grid"] as List<List<Map<String, Any>>>
        
        // Validate grid dimensions match current grid dimensions
        val jsonRows = jsonGrid.size
        // An empty grid list throws here, before the dimension check.
        val jsonCols = jsonGrid[0].size
        
        // Check for both normal and inverted (rotated) dimensions
        val validNormal = (jsonRows == rows && jsonCols == cols)
        // A square grid passes both checks and is copied as is.
        val validInverted = (jsonRows == cols && jsonCols == rows)

        if (!validNormal && !validInverted)
            throw IllegalArgumentException("JSON grid dimensions do not match current grid dimensions")

        // Import the grid with appropriate rotation mapping
        for (i in jsonGrid.indices) {
            // Every stored row is read with the width of the first row.
            for (j in 0 until jsonGrid[0].size) {
                val cellData = jsonGrid[i][j]
                
                // Determine the target coordinates based on the stored dimensions
                val targetRow: Int
                val targetCol: Int
                
                if (!validNormal) {
                    // Inverted dimensions: rotate the stored grid into place
                    if (jsonCols > jsonRows) {
                        // Counterclockwise: (row, col) → (jsonCols-1-col, row)
                        targetRow = jsonCols - 1 - j
                        targetCol = i
                    } else {
                        // Clockwise: (row, col) → (col, jsonRows-1-row)
                        targetRow = j
                        targetCol = jsonRows - 1 - i
                    }
                } else {
                    // For valid normal dimensions copy as is
                    targetRow = i
                    targetCol = j
                }

                // Only the fields are overwritten, so the existing Cell objects stay.
                // mineCountAround comes from the JSON and is not recalculated.
                grid[targetRow][targetCol].isMine = cellData["isMine"] as Boolean
                grid[targetRow][targetCol].isRevealed = cellData["isRevealed"] as Boolean
                grid[targetRow][targetCol].isFlagged = cellData["isFlagged"] as Boolean
                grid[targetRow][targetCol].mineCountAround = (cellData["mineCountAround"] as Number).toInt()
            }
        }
    }
}
