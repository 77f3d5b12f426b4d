/*
 * Plays Easy boards through the headless game and reads their cells by reflection. The masks used
 * here treat 0x40 as a mine, 0x80 as an opened cell, 0x20 as a flag and 0x10 as a cell outside the
 * playfield. The tests run in name order and share one game, so each test starts from whatever the
 * test before it left. ab plays on a's board, b loses that board and starts another, and c wins
 * it. ca and d each start a new game from the main menu.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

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
    /**
     * Runs once for the class and answers the sound prompt with no, so the first test starts at
     * the main menu.
     */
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
        // mode is 0 on a board that has not been opened yet (b checks this) and 1 once play has
        // begun.
        waitFor("play to begin", () -> getInt(board(), "mode") == 1);
        // The first open clears the 3x3 block around it of mines, so the empty cell opens its
        // neighbours with it.
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
            {
                int value = cell(x + dx, y + dy);
                assertEquals(0, value & 0x40);
                assertEquals(0x80, value & 0x80);
            }
        }
        // openedCount is read from the board's own counter, not from the cell bits checked above.
        assertTrue(getInt(board(), "openedCount") >= 4);
    }

    @Test
    public void ab_theLeftSoftKeyFlagsAndAnOpenedNumberWithItsFlagsOpensTheRest() throws Exception
    {
        byte[] meta = (byte[]) get(board(), "cellMeta");
        int cols = GameBoard.boardCols;
        for (int i = 0; i < meta.length; i++)
        {
            int x = i % cols;
            int y = i / cols;
            // Skips every cell except an opened cell inside the playfield with a non-zero cellMeta
            // that still has a covered mine-free neighbour.
            if ((cell(x, y) & 0x90) != 0x80 || meta[i] == 0 || !hasCoveredSafeNeighbour(x, y))
            {
                continue;
            }
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    int mx = x + dx;
                    int my = y + dy;
                    // Each neighbouring mine gets a flag from the left soft key, and each press
                    // adds exactly one to flagsPlaced.
                    if ((cell(mx, my) & 0x40) != 0)
                    {
                        int flags = getInt(board(), "flagsPlaced");
                        moveTo(mx, my);
                        leftSoftKey();
                        waitFor("the flag", () -> (cell(mx, my) & 0x20) != 0);
                        assertEquals(flags + 1, getInt(board(), "flagsPlaced"));
                    }
                }
            }
            moveTo(x, y);
            // Key code 53 is the 5 key, which fires on the opened number now that all its mines
            // are flagged.
            key(53);
            waitFor("the neighbours to open", () -> !hasCoveredSafeNeighbour(x, y));
            return;
        }
        fail("no opened number next to a covered safe cell");
    }

    private static boolean hasCoveredSafeNeighbour(int x, int y) throws Exception
    {
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
            {
                if ((cell(x + dx, y + dy) & 0xd0) == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void b_openingAMineEndsTheGameAndSoftKey1PlaysAgain() throws Exception
    {
        // find(true) gives the first covered, unflagged mine in row order.
        int[] mine = find(true);
        moveTo(mine[0], mine[1]);
        key(53);
        // The probe effect runs to its end, then the game is over and the loss message scrolls.
        waitFor("the game to end", () -> getInt(game, "boardMode") == 4);
        assertTrue((Boolean) get(game, "messageShowing"));
        int timer = getInt(game, "messageTimer");
        waitFor("the message to scroll", () -> getInt(game, "messageTimer") > timer);
        GameBoard lost = board();
        leftSoftKey();
        // Comparing against the lost board's reference shows the left soft key built a new board
        // rather than keeping the old one.
        waitFor("a new board", () -> board() != lost && game.m_gameState == 5);
        assertEquals(0, getInt(board(), "mode"));
    }

    @Test
    public void c_openingEverySafeCellWins() throws Exception
    {
        // This first open lands on b's new board, so it is safe as test a shows. find(false) is
        // asked again after each open because one open can flood many cells.
        open(getInt(board(), "cursorX"), getInt(board(), "cursorY"));
        for (int[] safe = find(false); safe != null; safe = find(false))
        {
            open(safe[0], safe[1]);
        }
        waitFor("the win", () -> getInt(game, "boardMode") == 5);
        assertTrue((Boolean) get(game, "messageShowing"));
        // Soft key 51 goes back to the main menu.
        rightSoftKey();
        waitForScreen(2);
    }

    @Test
    public void ca_aFirstOpenThatOpensEverySafeCellWins() throws Exception
    {
        GameBoard board = newGame();
        byte[] meta = (byte[]) get(board, "cellMeta");
        Method loadBoard = GameBoard.class.getDeclaredMethod("loadBoard", byte[].class);
        loadBoard.setAccessible(true);
        // Holding the game's lock keeps a game update from seeing half-rewritten cells; waitFor
        // relies on the same lock.
        synchronized (game)
        {
            // The 13 mines lie together in the last playable cells, away from the cursor.
            int mines = 13;
            // Walks down from the last cell with mines at 13. The first 13 playable cells met,
            // which are the last 13, get bit 0x40, and every earlier playable cell has it cleared.
            // All cellMeta entries are zeroed before loadBoard gets the cells.
            for (int i = board.cells.length - 1; i >= 0; i--)
            {
                meta[i] = 0;
                if ((board.cells[i] & 0x10) == 0)
                {
                    board.cells[i] = (byte) ((board.cells[i] & ~0x40) | (mines-- > 0 ? 0x40 : 0));
                }
            }
            loadBoard.invoke(board, board.cells);
        }
        open(getInt(board, "cursorX"), getInt(board, "cursorY"));
        // No covered safe cell is left after one open, so the flood from the cursor reached all of
        // them.
        assertNull(find(false));
        waitFor("the win", () -> getInt(game, "boardMode") == 5);
        rightSoftKey();
        waitForScreen(2);
    }

    @Test
    public void d_aTapMovesTheCursorAndASecondTapOpens() throws Exception
    {
        GameBoard board = newGame();
        int x = getInt(board, "cursorX") + 2;
        int y = getInt(board, "cursorY") + 1;
        // Cells are 14 pixels square, the view offsets are shifted right by 8 into pixels, and
        // adding 7 aims at the cell's centre. For example, x 5 with viewX 512 gives 70 - 2 + 7 =
        // 75.
        int px = x * 14 - (getInt(board, "viewX") >> 8) + 7;
        int py = y * 14 - (getInt(board, "viewY") >> 8) + board.offsetY + 7;
        tap(px, py);
        waitFor("the cursor", () -> getInt(board, "cursorX") == x && getInt(board, "cursorY") == y);
        // The first tap only moves the cursor, so the cell is still covered.
        assertEquals(0, cell(x, y) & 0x80);
        tap(px, py);
        waitFor("the cell to open", () -> (cell(x, y) & 0x80) != 0);
    }

    @Test
    public void e_aLoopingSpriteWrapsAndAnotherFinishesOnItsLastFrame() throws Exception
    {
        // The probe effect: four frames of 100 ms.
        Sprite probe = ((Sprite[]) get(game, "objects"))[13];
        // Both copies share the probe's frames and times but keep their own frame, clock and
        // finished flag.
        Sprite looping = new Sprite(probe, true);
        Sprite once = new Sprite(probe, false);
        // Starting at frame 0, 350 ms passes three 100 ms frames (350, 250, 150) and leaves 50 ms
        // on frame 3.
        looping.update(350);
        once.update(350);
        assertEquals(3, getInt(once, "frame"));
        // This makes 150 ms on the last frame, so the looping copy wraps to frame 0 and the other
        // finishes.
        looping.update(100);
        once.update(100);
        assertEquals(0, getInt(looping, "frame"));
        assertFalse(looping.isFinished());
        assertEquals(3, getInt(once, "frame"));
        assertTrue(once.isFinished());
        // A finished sprite ignores updates until setFrame clears finished.
        once.update(1000);
        assertEquals(3, getInt(once, "frame"));
        once.setFrame(0);
        assertFalse(once.isFinished());
    }
}
