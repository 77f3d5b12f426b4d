/*
 * Drives the game through its language list, with the descriptor whose file name ends in
 * platform7, in test name order so each test starts where the one before stopped. Test a picks
 * German on the first-start list and checks the soft key, strings, menus, purchase text and record
 * "s". Test b resets the locale and replays the start event, expecting the saved choice to be used
 * without the list. Test c reopens the list from Options, goes back to English and checks the
 * record again.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Platform 7: the language list on the first start and from Options.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest extends HeadlessGame
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start("DCField", "src/main/jad/field-platform7.jad");
    }

    /**
     * Reads record "s" and skips a byte, a boolean and an int, so the second int comes back; the
     * reads must follow the record's layout or another field is returned.
     */
    private static int storedLanguage() throws Exception
    {
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(record("s")));
        settings.readByte();
        settings.readBoolean();
        settings.readInt();
        return settings.readInt();
    }

    @Test
    public void a_firstStartShowsTheListWhichRelabelsAtOnceAndSavesTheChoice() throws Exception
    {
        // On a first start the game opens on screen 14, the same screen Options opens in test c,
        // with the English label.
        assertEquals(14, game.currentScreen);
        assertEquals("Select", getStatic(GameScreen.class, "leftSoftLabel"));
        // KEY_NUM8 moves the highlight to item 1; the soft key relabels before any choice is
        // confirmed, so waitFor polls for it.
        key(Canvas.KEY_NUM8);
        waitFor("the soft key in German", () -> "Wählen".equals(getStatic(GameScreen.class, "leftSoftLabel")));
        key(Canvas.KEY_NUM5);
        // All strings and menus come back in the chosen locale, then the sound prompt follows.
        waitForScreen(0);
        assertEquals("Neues Spiel", GameScreen.readString(16));
        assertEquals("Ton einschalten?", ((String[]) get(game.menus[0], "texts"))[0]);
        // Index 1, the item reached by one KEY_NUM8 press, is what the record now holds.
        assertEquals(1, storedLanguage());
        assertEquals("Spiel kaufen", MenuController.purchaseText);
    }

    @Test
    public void b_theNextStartReadsTheSavedLanguageAndSkipsTheList() throws Exception
    {
        // Holding the game's monitor keeps the locale reset and the start event together, apart
        // from other code that synchronizes on game.
        synchronized (game)
        {
            // As a new process would, begin in the first locale; the start event reads record "s".
            GameScreen.setLocaleIndex(0);
            game.appEventOccurred(DChocMIDlet.APP_EVENT_START);
        }
        // State 2 on screen 0 is reached without screen 14, so the German string proves the locale
        // came from record "s".
        waitFor("the sound prompt", () -> game.m_gameState == 2 && game.currentScreen == 0);
        assertEquals("Neues Spiel", GameScreen.readString(16));
    }

    @Test
    public void c_optionsOffersTheListAgainAndItsChoiceReturnsToOptions() throws Exception
    {
        toMainMenu(false);
        // Main menu item 5 is still German from test a.
        assertEquals("Spiel kaufen", ((String[]) get(game.menus[2], "texts"))[5]);
        // Item 2 opens Options (screen 13); there, item 4 opens the language list (screen 14).
        choose(2);
        waitForScreen(13);
        choose(4);
        waitForScreen(14);
        assertEquals("Sprache", get(game.menus[14], "heading"));
        // The highlight starts at 0, English, not at the stored 1, so KEY_NUM5 picks English.
        assertEquals(0, game.menus[14].selectedId);
        key(Canvas.KEY_NUM5);
        // Chosen from Options, the list returns to screen 13 rather than to the sound prompt, with
        // right soft key 5 as Back.
        waitFor("options in English", () -> game.m_gameState == 2 && game.currentScreen == 13
                && "Options".equals(get(game.menus[13], "heading"))
                && getStatic(GameScreen.class, "rightSoftKey").equals(5));
        assertEquals(0, storedLanguage());
        assertEquals("Buy the game", MenuController.purchaseText);
        // Back from Options returns to the main menu.
        rightSoftKey();
        waitForScreen(2);
    }
}
