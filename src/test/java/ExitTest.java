/*
 * Answers the sound prompt with no, exits from the main menu with the right soft key and reads
 * back the saved settings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest extends HeadlessGame
{
    @Test
    public void soundNoThenExitEndsTheMidletWithItsSettingsSaved() throws Exception
    {
        start();
        toMainMenu(false);
        assertEquals(0, GameScreen.getSoundEnabled());
        assertEquals(-1, GameScreen.musicResource);
        Thread loop = (Thread) getStatic(DChocMIDlet.class, "gameThread");
        rightSoftKey();
        waitFor("the game loop to end", () -> !loop.isAlive());
        // Record 1 of store s holds the byte 0 first, then a true boolean.
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(record("s")));
        assertEquals(0, settings.readByte());
        assertTrue(settings.readBoolean());
    }
}
