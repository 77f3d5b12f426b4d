/**
 * The game as a paying player has it. The SDK stand-in always answers unpaid; only the tests
 * answer paid, through this class.
 */
public class PaidField extends DCField
{
    public int getGameMode()
    {
        return 1;
    }
}
