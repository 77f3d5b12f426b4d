/*
 * Checks that an unpaid game, once its first cell is open, is cut off by the Purchase screen,
 * whose Back returns to the main menu.
 */
import org.junit.Test;

public class DemoLimitTest extends HeadlessGame
{
    @Test
    public void unpaidPlayEndsInThePurchaseScreenOnceTheClockReachesDemoTime() throws Exception
    {
        // The test descriptor sets DemoTime to 2 seconds.
        start("DCField", "src/test/resources/demo.jad");
        toMainMenu(false);
        GameBoard board = newGame();
        open(getInt(board, "cursorX"), getInt(board, "cursorY"));
        backFromSdkScreen("Purchase");
        waitForScreen(2);
    }
}
