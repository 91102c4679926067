/*
 * Tests MinesweeperLogic on boards built by hand. board places mines at each '*' and sets every
 * safe cell's count with minesAround, so reveals, floods, wins and losses can be traced cell by
 * cell. Only resetDealsTheMinesAndTheirCounts uses the random deal, with a fixed seed. The tests
 * also cover the flag counter, the timer and its 99-minute limit, and JSON export and import
 * between same-shaped, turned and square boards.
 */
package com.zalnomex.game

import com.badlogic.gdx.math.MathUtils
import com.zalnomex.game.MinesweeperLogic.Cell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MinesweeperLogicTest {
    /**
     * Counts the eight neighbours of (r, c) that are mines. Callers make isMine false outside the
     * board. On the wall, (1, 1) touches (0, 2), (1, 2) and (2, 2), which gives 3.
     */
    private fun minesAround(r: Int, c: Int, isMine: (Int, Int) -> Boolean) =
        (r - 1..r + 1).sumOf { i -> (c - 1..c + 1).count { j -> (i != r || j != c) && isMine(i, j) } }

    /** A board with its mines at the '*' of the rows. */
    private fun board(vararg rows: String) = MinesweeperLogic(rows.size, rows[0].length, rows.sumOf { it.count { c -> c == '*' } }).apply {
        val isMine = { r: Int, c: Int -> rows.getOrNull(r)?.getOrNull(c) == '*' }
        for (r in rows.indices) for (c in rows[r].indices) {
            // Mines carry a count of 0.
            grid[r][c] = Cell(isMine = isMine(r, c), mineCountAround = if (isMine(r, c)) 0 else minesAround(r, c, isMine))
        }
    }

    // Two safe columns on each side of a wall of three mines
    private fun wall() = board("..*..", "..*..", "..*..")

    /**
     * The set of revealed coordinates.
     */
    private fun MinesweeperLogic.revealed() = grid.indices.flatMap { r -> grid[r].indices.filter { grid[r][it].isRevealed }.map { r to it } }.toSet()

    @Test
    fun resetDealsTheMinesAndTheirCounts() {
        // The seed makes the deal repeatable. The reveal and flag before the reset check that
        // resetGame clears them.
        MathUtils.random.setSeed(7)
        val logic = MinesweeperLogic(6, 5, 9)
        logic.revealCell(0, 0)
        logic.toggleFlag(5, 4)
        logic.resetGame()
        val cells = logic.grid.flatten()
        assertEquals(9, cells.count { it.isMine })
        assertTrue(cells.none { it.isRevealed || it.isFlagged })
        assertEquals(listOf(9, 0), listOf(logic.bombsRemaining, logic.cellsRevealed))
        assertFalse(logic.gameStarted || logic.gameOver)
        for (r in 0 until 6) for (c in 0 until 5) if (!logic.grid[r][c].isMine) {
            // Every safe cell's count must match its mined neighbours.
            assertEquals(minesAround(r, c) { i, j -> logic.grid.getOrNull(i)?.getOrNull(j)?.isMine == true }, logic.grid[r][c].mineCountAround)
        }
    }

    @Test
    fun revealOpensNumbersAloneAndFloodsZerosAroundFlags() {
        val logic = wall()
        // (1, 3) borders the wall, so it opens alone.
        logic.revealCell(1, 3)
        assertEquals(setOf(1 to 3), logic.revealed())
        assertTrue(logic.toggleFlag(1, 1))
        // A flagged cell doesn't open.
        logic.revealCell(1, 1)
        // Column 0 is all zeros. Column 1 holds counts 2, 3 and 2. The flood from (0, 0) opens
        // column 0 plus (0, 1) and (2, 1), and skips the flagged (1, 1).
        logic.revealCell(0, 0)
        // The flood stops at the numbered column and passes the flag by
        assertEquals(setOf(1 to 3, 0 to 0, 1 to 0, 2 to 0, 0 to 1, 2 to 1), logic.revealed())
        // 6 is (1, 3) plus the five flooded cells.
        assertEquals(6, logic.cellsRevealed)
        assertTrue(logic.grid[1][1].isFlagged)
        assertFalse(logic.gameOver)
    }

    @Test
    fun aMineLosesAndShowsEveryMineThenNothingOpens() {
        val logic = wall()
        // All three mines show, while cellsRevealed stays at 1.
        logic.revealCell(0, 2)
        assertTrue(logic.gameOver && !logic.gameWon)
        assertEquals(setOf(0 to 2, 1 to 2, 2 to 2), logic.revealed())
        assertEquals(1, logic.cellsRevealed)
        // Once the game is over, neither revealing nor flagging changes anything.
        logic.revealCell(0, 0)
        assertFalse(logic.toggleFlag(0, 4))
        assertEquals(setOf(0 to 2, 1 to 2, 2 to 2), logic.revealed())
    }

    @Test
    fun revealingEverySafeCellOrFlaggingExactlyTheMinesWins() {
        val revealing = wall()
        // (0, 0) opens the six left cells. The six right cells are still shut.
        revealing.revealCell(0, 0)
        assertFalse(revealing.gameOver)
        // 15 cells minus 3 mines leaves 12 safe cells, all open now, so the game is won.
        revealing.revealCell(0, 4)
        assertTrue(revealing.gameOver && revealing.gameWon)

        val flagging = wall()
        // One wrong flag plus the three mines gives 3 - 4 = -1 remaining, and no win.
        assertTrue(flagging.toggleFlag(0, 0))
        (0..2).forEach { flagging.toggleFlag(it, 2) }
        assertEquals(-1, flagging.bombsRemaining)
        assertFalse(flagging.gameOver)
        // Removing the wrong flag leaves exactly the mines flagged, so the game is won.
        assertTrue(flagging.toggleFlag(0, 0))
        assertEquals(0, flagging.bombsRemaining)
        assertTrue(flagging.gameOver && flagging.gameWon)
    }

    @Test
    fun flagsMoveTheCounterAndSkipRevealedCells() {
        val logic = wall()
        // Each toggle moves the counter by one: 3 to 2, then back to 3.
        assertTrue(logic.toggleFlag(0, 4))
        assertEquals(2, logic.bombsRemaining)
        assertTrue(logic.toggleFlag(0, 4))
        assertEquals(3, logic.bombsRemaining)
        logic.revealCell(0, 3)
        // A revealed cell refuses a flag and leaves the counter alone.
        assertFalse(logic.toggleFlag(0, 3))
        assertEquals(3, logic.bombsRemaining)
    }

    @Test
    fun theClockRunsFromTheFirstRevealAndEndsTheGameAfter99Minutes() {
        val logic = wall()
        // The clock doesn't start before the first reveal.
        logic.updateTimer()
        assertEquals(0L to false, logic.startTime to logic.gameStarted)
        logic.revealCell(0, 3)
        assertTrue(logic.gameStarted && logic.startTime > 0)
        // 754,000 ms is 754 s, which is 12 min 34 s.
        logic.startTime -= 754_000
        logic.updateTimer()
        assertEquals("12:34", logic.getFormattedTime())
        // Another 5,941 s makes 6,695 s, about 111 minutes, which is past the limit, so the game
        // is lost.
        logic.startTime -= 5941_000
        logic.updateTimer()
        assertTrue(logic.gameOver && !logic.gameWon)
    }

    @Test
    fun exportAndImportKeepTurnOrRefuseTheBoard() {
        val played = wall()
        // The reveal opens six cells and the flag leaves 2 bombs, matching what import restores
        // below.
        played.revealCell(0, 0)
        played.toggleFlag(1, 4)
        val json = played.exportGameStateAsJson()

        val same = MinesweeperLogic(3, 5, 3)
        same.importGameStateFromJson(json)
        assertEquals(played.grid.map { it.toList() }, same.grid.map { it.toList() })
        assertEquals(listOf(2, 6), listOf(same.bombsRemaining, same.cellsRevealed))
        assertTrue(same.gameStarted)

        // 3 x 5 into 5 x 3: (r, c) goes to (4 - c, r)
        val turned = MinesweeperLogic(5, 3, 3)
        turned.importGameStateFromJson(json)
        // For example, (0, 0) lands at (4, 0) and (2, 4) lands at (0, 2).
        for (r in 0 until 3) for (c in 0 until 5) assertEquals(played.grid[r][c], turned.grid[4 - c][r])

        // A square board comes back as it was, not turned
        val square = board("*..", "...", "...")
        square.toggleFlag(0, 1)
        val back = MinesweeperLogic(3, 3, 1)
        back.importGameStateFromJson(square.exportGameStateAsJson())
        assertEquals(square.grid.map { it.toList() }, back.grid.map { it.toList() })

        // A 4 x 4 board matches neither 3 x 5 nor 5 x 3, so the import is refused.
        assertThrows(IllegalArgumentException::class.java) { MinesweeperLogic(4, 4, 3).importGameStateFromJson(json) }
    }
}
