/*
 * Opens one cell on a new game, then drives the emulator's MIDlet lifecycle: a pause and restart
 * during play lands on the pause menu (screen 8), resuming keeps the same board, and destroyApp
 * writes records "s" and "f".
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LeaveTest extends HeadlessGame
{
    @Test
    public void aSystemPauseDuringPlayOpensThePauseMenuAndDestroySavesGameAndSettings() throws Exception
    {
        start();
        toMainMenu(false);
        GameBoard board = newGame();
        open(getInt(board, "cursorX"), getInt(board, "cursorY"));
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        host.startApp();
        waitForScreen(8);
        choose(0);
        waitFor("play", () -> game.m_gameState == 5);
        assertSame(board, board());
        host.destroyApp(true);
        assertNotNull(record("s"));
        byte[] saved = record("f");
        // Record "f" holds one byte per cell plus 27 more, so a board of n cells saves n + 27
        // bytes.
        assertEquals(board.cells.length, saved.length - 27);
    }
}
