import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play on the Easy board that New game builds for an unpaid player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest extends HeadlessGame
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(false);
    }

    @Test
    public void a_firstOpenIsSafeAndFloodsAnEmptyArea() throws Exception
    {
        newGame();
        assertEquals(13, getInt(board(), "totalMines"));
        int x = getInt(board(), "cursorX");
        int y = getInt(board(), "cursorY");
        open(x, y);
        waitFor("play to begin", () -> getInt(board(), "mode") == 1);
        // The first open clears the 3x3 block around it, so an empty area opens with it.
        assertTrue(getInt(board(), "openedCount") >= 9);
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
            {
                assertEquals(0, cell(x + dx, y + dy) & 0x40);
            }
        }
    }

    @Test
    public void b_openingAMineEndsTheGameAndSoftKey1PlaysAgain() throws Exception
    {
        int[] mine = find(true);
        moveTo(mine[0], mine[1]);
        key(53);
        // The probe effect runs to its end, then the game is over and the loss message scrolls.
        waitFor("the game to end", () -> getInt(game, "levelType") == 4);
        assertTrue((Boolean) get(game, "messageShowing"));
        int timer = getInt(game, "messageTimer");
        waitFor("the message to scroll", () -> getInt(game, "messageTimer") > timer);
        GameBoard lost = board();
        leftSoftKey();
        waitFor("a new board", () -> board() != lost && game.m_gameState == 5);
        assertEquals(0, getInt(board(), "mode"));
    }

    @Test
    public void c_openingEverySafeCellWins() throws Exception
    {
        open(getInt(board(), "cursorX"), getInt(board(), "cursorY"));
        for (int[] safe = find(false); safe != null; safe = find(false))
        {
            open(safe[0], safe[1]);
        }
        waitFor("the win", () -> getInt(game, "levelType") == 5);
        assertTrue((Boolean) get(game, "messageShowing"));
        // Soft key 51 goes back to the main menu.
        rightSoftKey();
        waitForScreen(2);
    }
}
