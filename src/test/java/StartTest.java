/*
 * Starts the default game on screen 0 and answers yes to sound through both splashes, after which
 * sound is on and music resource 0x20000 plays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends HeadlessGame
{
    @Test
    public void soundYesLeadsThroughBothSplashesToTheMainMenuWithMusic() throws Exception
    {
        start();
        assertEquals(0, game.currentScreen);
        toMainMenu(true);
        assertTrue(GameScreen.getSoundEnabled() > 0);
        assertEquals(0x20000, GameScreen.musicResource);
    }
}
