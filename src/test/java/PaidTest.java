/*
 * Starts PaidField, whose getGameMode returns 1, with the regular descriptor and runs the paid
 * paths in test name order on one shared game. A new game asks for the timer, then the difficulty.
 * The timed board scores and counts down, and an armed action fires on a long fire press. Leaving
 * to the menu saves the game, Continue restores it, a win turns time left into score, and bonus
 * events flag a mine or give time back. Each test plays on from the board the one before left, so
 * the order cannot change.
 */
import static org.junit.Assert.*;


import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game for a paying player: timer and difficulty, timed play, the saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidTest extends HeadlessGame
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start("PaidField", "src/main/jad/field.jad");
        toMainMenu(false);
    }

    /**
     * Writes an int field through the reflection helper field, so a test can arm a state directly
     * instead of playing for it.
     */
    private static void set(Object owner, String name, int value) throws Exception
    {
        field(owner, name).setInt(owner, value);
    }

    @Test
    public void a_newGameAsksForTheTimerThenTheDifficulty() throws Exception
    {
        // The paid main menu carries four entries in its kinds array.
        assertEquals(4, ((int[]) get(game.menus[2], "kinds")).length);
        // Item 0 opens the timer screen (4), item 1 there opens difficulty (5), and item 1 there
        // gives a timed board with 40 mines.
        choose(0);
        waitForScreen(4);
        choose(1);
        waitForScreen(5);
        choose(1);
        waitFor("play", () -> game.m_gameState == 5 && board() != null);
        assertEquals(40, getInt(board(), "totalMines"));
        assertTrue((Boolean) get(board(), "timed"));
    }

    @Test
    public void b_openedCellsScoreAgainstTheClock() throws Exception
    {
        // Opening the cell under the cursor scores at once, and the remaining time must then drop
        // while the test waits.
        open(getInt(board(), "cursorX"), getInt(board(), "cursorY"));
        assertTrue(board().score > 0);
        int left = board().remainingTime();
        waitFor("the clock", () -> board().remainingTime() < left);
    }

    @Test
    public void c_aLongFirePressUsesTheArmedMark() throws Exception
    {
        // find(true) gives the x and y of a mine, and the cursor is moved onto it.
        int[] mine = find(true);
        moveTo(mine[0], mine[1]);
        GameBoard board = board();
        set(board, "pendingAction", 1);
        set(board, "cooldownEnd", getInt(board, "elapsedTicks") + 20000);
        // With pendingAction 1 and cooldownEnd 20000 ticks ahead, fire is held for more than 800
        // elapsed ticks before release, which counts as a long press.
        display().keyPressed(Canvas.KEY_NUM5);
        int pressed = getInt(board, "elapsedTicks");
        waitFor("a long press", () -> getInt(board, "elapsedTicks") - pressed > 800);
        display().keyReleased(Canvas.KEY_NUM5);
        // The mark flags the mine under the cursor and is spent.
        waitFor("the flag", () -> (cell(mine[0], mine[1]) & 0x20) != 0);
        // No flag was placed before this test, so flagsPlaced is exactly 1; cell bit 0x20 is the
        // flag.
        assertEquals(0, board.pendingAction);
        assertEquals(1, getInt(board, "flagsPlaced"));
    }

    @Test
    public void d_exitToMenuSavesTheGameAndContinueRestoresIt() throws Exception
    {
        // Cells and score are copied before leaving; the right soft key opens the pause menu (8),
        // and again leaves to the main menu (2), which writes record "f".
        byte[] cells = board().cells.clone();
        int score = board().score;
        rightSoftKey();
        waitForScreen(8);
        rightSoftKey();
        waitForScreen(2);
        assertNotNull(record("f"));
        // With a save present, New game opens screen 3, where item 1 continues and item 0 starts
        // fresh.
        choose(0);
        waitForScreen(3);
        choose(1);
        waitFor("play", () -> game.m_gameState == 5 && board() != null);
        assertArrayEquals(cells, board().cells);
        assertEquals(score, board().score);
        assertTrue((Boolean) get(board(), "timed"));
    }

    @Test
    public void e_aTimedWinTurnsTheTimeLeftIntoScore() throws Exception
    {
        // Leaves once more and starts fresh with timer item 1 and difficulty item 0, waiting until
        // the new board's mode is 0.
        rightSoftKey();
        waitForScreen(8);
        rightSoftKey();
        waitForScreen(2);
        choose(0);
        waitForScreen(3);
        choose(0);
        waitForScreen(4);
        choose(1);
        waitForScreen(5);
        choose(0);
        waitFor("play", () -> game.m_gameState == 5 && board() != null && getInt(board(), "mode") == 0);
        open(getInt(board(), "cursorX"), getInt(board(), "cursorY"));
        // Keeps opening the cells that find(false) reports safe until none is left or the board's
        // mode reaches 2.
        for (int[] safe = find(false); safe != null && getInt(board(), "mode") < 2; safe = find(false))
        {
            open(safe[0], safe[1]);
        }
        // boardMode 3 on the game marks the win.
        waitFor("the win", () -> getInt(game, "boardMode") == 3);
        int score = board().score;
        int left = board().remainingTime();
        // After the win the time left counts down while the score rises.
        waitFor("the time left to be counted", () -> board().remainingTime() < left);
        assertTrue(board().score > score);
        assertEquals(3, getInt(game, "boardMode"));
    }

    @Test
    public void f_bonusEffectsFlagACoveredMineOrGiveTimeBack() throws Exception
    {
        // The left soft key on the win screen starts a new board.
        leftSoftKey();
        waitFor("a new board", () -> game.m_gameState == 5 && getInt(game, "boardMode") == 0);
        GameBoard board = board();
        open(getInt(board, "cursorX"), getInt(board, "cursorY"));
        // applyEvent is private, so it is reached by reflection and called with 0, 0 and an event
        // kind.
        Method applyEvent = GameBoard.class.getDeclaredMethod("applyEvent", int.class, int.class, int.class);
        applyEvent.setAccessible(true);
        int flags = getInt(board, "flagsPlaced");
        synchronized (game)
        {
            // Effect 3 (event kind 12) flags a random covered mine.
            applyEvent.invoke(board, 0, 0, 12);
        }
        assertEquals(flags + 1, getInt(board, "flagsPlaced"));
        // Every flagged cell (bit 0x20) must also have bit 0x40, and their count must equal flags
        // + 1, so the new flag sits on a mine.
        int flaggedMines = 0;
        for (int i = 0; i < board.cells.length; i++)
        {
            if ((board.cells[i] & 0x20) != 0)
            {
                assertTrue("a flag on a mine", (board.cells[i] & 0x40) != 0);
                flaggedMines++;
            }
        }
        assertEquals(flags + 1, flaggedMines);
        // More than 1000 of timeUsed must pass first, so there is time to give back.
        waitFor("some time used", () -> getInt(board, "timeUsed") > 1000);
        int used;
        // Reading timeUsed and applying the event under the same lock keeps the clock from moving
        // between them.
        synchronized (game)
        {
            used = getInt(board, "timeUsed");
            // Effect 0 (event kind 9) gives back the time used, 20 s at most.
            applyEvent.invoke(board, 0, 0, 9);
        }
        waitFor("the time given back", () -> getInt(board, "timeUsed") < used);
    }
}
