/*
 * Starts a game with one opened cell and tests in name order on that game: the pause menu's help
 * page, sound item and resume, which keeps the same board; then leaving to the menu, which saves
 * record "f" and drops the board. The last test starts a new game, enters a six-key sequence that
 * opens a text box with string 55, and uses star to turn the mine display on and off.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu during play, and the key sequence.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends HeadlessGame
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(false);
        newGame();
        open(getInt(board(), "cursorX"), getInt(board(), "cursorY"));
    }

    @Test
    public void a_pauseOffersHelpSoundAndResume() throws Exception
    {
        GameBoard board = board();
        // The right soft key opens the pause menu (8): item 0 resumes, 1 opens help (9), 2 steps
        // sound.
        rightSoftKey();
        waitForScreen(8);
        choose(1);
        waitForScreen(9);
        // Soft key 7 goes back from the help page to the pause menu.
        rightSoftKey();
        waitForScreen(8);
        choose(2);
        waitFor("sound on", () -> GameScreen.getSoundEnabled() > 0 && game.menus[8].getValue(2) == 1);
        // The left soft key steps sound back off.
        leftSoftKey();
        waitFor("sound off", () -> GameScreen.getSoundEnabled() == 0);
        choose(0);
        waitFor("play", () -> game.m_gameState == 5);
        assertSame(board, board());
    }

    @Test
    public void b_exitToMenuSavesTheGame() throws Exception
    {
        rightSoftKey();
        waitForScreen(8);
        rightSoftKey();
        waitForScreen(2);
        assertNotNull(record("f"));
        assertNull(board());
    }

    @Test
    public void c_theKeySequenceShowsItsTextThenStarFlipsTheMineDisplay() throws Exception
    {
        newGame();
        open(getInt(board(), "cursorX"), getInt(board(), "cursorY"));
        // These six keys pressed during play open the text box of menu 11.
        int[] sequence = { Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM5, Canvas.KEY_NUM8,
                Canvas.KEY_NUM9, Canvas.KEY_NUM3 };
        for (int i = 0; i < sequence.length; i++)
        {
            key(sequence[i]);
        }
        waitFor("the text box", () -> (Boolean) get(game, "toolBoxOpen"));
        assertEquals(GameScreen.readString(55), ((String[]) get(game.menus[11], "texts"))[0]);
        leftSoftKey();
        waitFor("the text box to close", () -> !(Boolean) get(game, "toolBoxOpen"));
        // Each star press flips minesShown on the board.
        key(Canvas.KEY_STAR);
        waitFor("the mine display", () -> (Boolean) get(board(), "minesShown"));
        key(Canvas.KEY_STAR);
        waitFor("the mine display back", () -> !(Boolean) get(board(), "minesShown"));
    }
}
