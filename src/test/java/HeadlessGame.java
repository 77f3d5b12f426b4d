import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator's Headless does, in this JVM, and drives it through the
 * host's display: key presses and taps reach GameScreen as the host hands them on.
 */
public abstract class HeadlessGame
{
    protected static DCField game;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    protected static DCField start(String midlet, String descriptor) throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet,
                "--propertiesjad", descriptor });
        waitFor("the MIDlet to start", () -> DChocMIDlet.getInstance() != null);
        game = (DCField) DChocMIDlet.getInstance();
        waitFor("the first menu", () -> game.m_gameState == 2);
        return game;
    }

    protected static DCField start() throws Exception
    {
        return start("DCField", "src/main/jad/field.jad");
    }

    protected static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            if (condition.holds())
            {
                // Lets a game update that is under way finish first.
                synchronized (DChocMIDlet.getInstance())
                {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    protected static void key(int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(40);
    }

    protected static void leftSoftKey() throws Exception
    {
        key(-6);
    }

    protected static void rightSoftKey() throws Exception
    {
        key(-7);
    }

    protected static void tap(int x, int y) throws Exception
    {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(40);
    }

    /**
     * From the sound prompt to the main menu, skipping both splashes with a key.
     */
    protected static void toMainMenu(boolean sound) throws Exception
    {
        waitFor("the sound prompt", () -> game.currentScreen == 0);
        if (sound)
        {
            leftSoftKey();
        }
        else
        {
            rightSoftKey();
        }
        waitFor("the developer splash", () -> game.m_gameState == 9);
        key(Canvas.KEY_NUM1);
        waitFor("the publisher splash", () -> game.m_gameState == 10);
        key(Canvas.KEY_NUM1);
        waitFor("the main menu", () -> game.m_gameState == 2 && game.currentScreen == 2);
    }

    /**
     * Moves the highlight of the current menu to an item and chooses it with fire.
     */
    protected static void choose(int id) throws Exception
    {
        Menu menu = game.menus[game.currentScreen];
        for (int i = 0; i < 10 && menu.selectedId != id; i++)
        {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
    }

    protected static void waitForScreen(int screen) throws Exception
    {
        waitFor("screen " + screen, () -> game.m_gameState == 2 && game.currentScreen == screen);
    }

    protected static Field field(Object owner, String name) throws Exception
    {
        Class type = owner.getClass();
        while (type.getSuperclass() != DChocMIDlet.class && type.getSuperclass() != Object.class)
        {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Object get(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    protected static Object getStatic(Class owner, String name) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static int getInt(Object owner, String name) throws Exception
    {
        return ((Integer) get(owner, name)).intValue();
    }

    protected static GameBoard board() throws Exception
    {
        return (GameBoard) get(game, "game");
    }

    /**
     * New game from the main menu, as an unpaid player gets it: an Easy board at once.
     */
    protected static GameBoard newGame() throws Exception
    {
        choose(0);
        waitFor("play", () -> game.m_gameState == 5 && board() != null);
        return board();
    }

    protected static int cell(int x, int y) throws Exception
    {
        return board().cells[y * GameBoard.boardCols + x] & 0xff;
    }

    /**
     * Moves the cursor with the 4, 6, 2 and 8 keys.
     */
    protected static void moveTo(int x, int y) throws Exception
    {
        GameBoard board = board();
        while (getInt(board, "cursorX") != x || getInt(board, "cursorY") != y)
        {
            int cx = getInt(board, "cursorX");
            int cy = getInt(board, "cursorY");
            key(cx < x ? Canvas.KEY_NUM6 : cx > x ? Canvas.KEY_NUM4 : cy < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
    }

    /**
     * Fire pressed and released at the cursor, and the board's next ticks.
     */
    protected static void open(int x, int y) throws Exception
    {
        moveTo(x, y);
        // A fire press needs the board's clock to have started.
        waitFor("the board's clock", () -> getInt(board(), "elapsedTicks") > 0);
        key(Canvas.KEY_NUM5);
        waitFor("the cell to open", () -> (cell(x, y) & 0x80) != 0);
    }

    /**
     * The first covered, unflagged cell inside the playfield that is (or is not) a mine, as {x, y}.
     */
    protected static int[] find(boolean mine) throws Exception
    {
        for (int y = 0; y < GameBoard.boardRows; y++)
        {
            for (int x = 0; x < GameBoard.boardCols; x++)
            {
                int value = cell(x, y);
                if ((value & 0xb0) == 0 && ((value & 0x40) != 0) == mine)
                {
                    return new int[] { x, y };
                }
            }
        }
        return null;
    }

    protected static Displayable current()
    {
        return Display.getDisplay(game).getCurrent();
    }

    /**
     * Waits for the SDK stand-in's screen with this title, then takes its Back command as the
     * host does: on the left soft key's press, whose release then reaches the game's canvas.
     */
    protected static void backFromSdkScreen(String title) throws Exception
    {
        waitFor("the SDK screen " + title, () -> title.equals(current().getTitle()));
        Command back = (Command) get(MenuController.screen, "back");
        display().commandAction(back, current());
        waitFor("the game's canvas", () -> current() == GameScreen.instance);
        display().keyReleased(-6);
        Thread.sleep(300);
        assertSame(GameScreen.instance, current());
    }

    protected static byte[] record(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
