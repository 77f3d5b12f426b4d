/*
 * Opens main menu items 4 to 6, each showing an MScreen form whose title is titles[item - 4], and
 * goes back to screen 2. It then calls the SMS callbacks directly: sendingSMS, smsSendEnd and
 * eventAction, then Back through the game's commandAction, which returns to the game's canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class PurchaseTest extends HeadlessGame
{
    @Test
    public void thePurchaseItemsAndTheSdkCallsReachTheStandInAndComeBack() throws Exception
    {
        start();
        toMainMenu(false);
        String[] titles = { "Unlock code", "Purchase", "Purchase help" };
        for (int item = 4; item <= 6; item++)
        {
            choose(item);
            backFromSdkScreen(titles[item - 4]);
            waitForScreen(2);
        }
        assertEquals("Score", game.getHighscoreTables()[0][0]);
        assertEquals("250", game.getFormattedScore(0, 1, 250));
        game.sendingSMS();
        backFromSdkScreen("Sending SMS");
        // smsSendEnd leads to the screen titled "SMS sent", whose private back command, taken from
        // MenuController.screen, is then passed to the game.
        game.smsSendEnd(null);
        waitFor("the SMS sent screen", () -> "SMS sent".equals(current().getTitle()));
        game.eventAction(0, "sent");
        game.commandAction((Command) get(MenuController.screen, "back"));
        waitFor("the game's canvas", () -> current() == GameScreen.instance);
        waitForScreen(2);
    }
}
