/*
 * Starts the game once, goes to the main menu, and in test name order checks How to play and its
 * topics, a long page's scrolling, About, the sound option and touch input. Each test ends back on
 * screen 2 so the next can begin there. Keys go in as raw codes through key, and menu state is
 * read from private fields with the reflection helpers get and getInt.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and its pages, as DCField builds them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends HeadlessGame
{
    /**
     * Raw negative key codes that the menu takes as up, down and fire, as the asserts below show.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(false);
    }

    @Test
    public void a_arrowsMoveTheHighlightAndFireOpensHowToPlayAndItsTopics() throws Exception
    {
        Menu main = game.menus[2];
        assertEquals(0, main.selectedId);
        // The main menu has items 0 to 6, so UP from 0 wraps to 6; the two DOWN presses then go 6
        // to 0 to 1, How to play.
        key(UP);
        assertEquals("the highlight wraps round", 6, main.selectedId);
        key(DOWN);
        key(DOWN);
        assertEquals(1, main.selectedId);
        key(FIRE);
        waitForScreen(12);
        // Topics 0, 1 and 2 open screens 16, 17 and 18.
        for (int topic = 0; topic < 3; topic++)
        {
            choose(topic);
            waitForScreen(16 + topic);
            // Back, soft key 5, returns to the topics with the chosen one still highlighted.
            rightSoftKey();
            waitForScreen(12);
            assertEquals(topic, game.menus[12].selectedId);
        }
        rightSoftKey();
        waitForScreen(2);
    }

    @Test
    public void b_aLongPageScrollsWithTheKeysAndNoFurtherThanItsEnd() throws Exception
    {
        choose(1);
        waitForScreen(12);
        choose(0);
        waitForScreen(16);
        Menu page = game.menus[16];
        // maxScroll stays 0 until the page has been laid out, so scrolling waits for it to become
        // positive.
        waitFor("the page to be drawn", () -> getInt(page, "maxScroll") > 0);
        key(Canvas.KEY_NUM8);
        assertTrue(getInt(page, "scroll") > 0);
        // Forty more presses overshoot the page, so scroll must stop at maxScroll; KEY_NUM2 then
        // scrolls back up.
        for (int i = 0; i < 40; i++)
        {
            key(Canvas.KEY_NUM8);
        }
        assertEquals(getInt(page, "maxScroll"), getInt(page, "scroll"));
        key(Canvas.KEY_NUM2);
        assertTrue(getInt(page, "scroll") < getInt(page, "maxScroll"));
        rightSoftKey();
        waitForScreen(12);
        rightSoftKey();
        waitForScreen(2);
    }

    @Test
    public void c_aboutShowsItsPictureAndText() throws Exception
    {
        choose(3);
        waitForScreen(15);
        Menu about = game.menus[15];
        // Item 2 of About's texts is string 21, and row 1 of its pictures has an image in slot 0.
        assertEquals(GameScreen.readString(21), ((String[]) get(about, "texts"))[2]);
        assertNotNull(((Object[][]) get(about, "pictures"))[1][0]);
        rightSoftKey();
        waitForScreen(2);
    }

    @Test
    public void d_theSoundOptionStepsAndStartsOrStopsTheMusic() throws Exception
    {
        choose(2);
        waitForScreen(13);
        Menu options = game.menus[13];
        // Item 0 is sound at 0, off; KEY_NUM5 steps it to 1, which also turns sound on, starts
        // music resource 0x20000 and sets item 2 of the pause menu to match.
        assertEquals(0, options.getValue(0));
        key(Canvas.KEY_NUM5);
        waitFor("sound on", () -> options.getValue(0) == 1 && GameScreen.getSoundEnabled() > 0
                && GameScreen.musicResource == 0x20000);
        assertEquals(1, game.menus[8].getValue(2));
        // The left soft key steps the value back to 0, turning sound off and setting musicResource
        // to -1.
        leftSoftKey();
        waitFor("sound off", () -> options.getValue(0) == 0 && GameScreen.getSoundEnabled() == 0
                && GameScreen.musicResource == -1);
        rightSoftKey();
        waitForScreen(2);
    }

    @Test
    public void e_aTapHighlightsAnItemAndASecondTapChoosesIt() throws Exception
    {
        Menu main = game.menus[2];
        // A row is the font height plus 4 pixels, so y lands 2 pixels into row 3, About; with a
        // 16-pixel font that is listTop + 62.
        int rowHeight = ((javax.microedition.lcdui.Font) get(main, "font")).getHeight() + 4;
        int y = getInt(main, "listTop") + 3 * rowHeight + 2;
        // The press only highlights row 3; the release on the highlighted row chooses it and opens
        // screen 15.
        display().pointerPressed(40, y);
        waitFor("the highlight", () -> main.selectedId == 3);
        display().pointerReleased(40, y);
        waitForScreen(15);
        rightSoftKey();
        waitForScreen(2);
    }
}
