/**
 * The game's tables. objectTable gives, for each object index that is queued for loading, its
 * animation id (-1 for none), the resource it is cut from and whether it loops. levelTable gives,
 * for each theme, its tile sheet, music, tool box fill colour, text box colour, an unused column,
 * and from column 5 the object indices of the theme's sprites; columns 15, 18-22, 24 and 25 name
 * the HUD background, bar end, time-bar icon, flag-bar icon, digit font, panel, bar and frame.
 */
public final class GameData
{
    private static final int TILE_SHEET = 0x10001;
    private static final int SPRITE_SHEET = 0x10002;
    private static final int GAME_MUSIC = 0x20001;

    public static final int[][] objectTable = new int[171][];

    // The four themes share one row; the level number alone changes their border pattern.
    private static final int[] THEME = {
        TILE_SHEET, GAME_MUSIC, 0x30475d, 0x19a3af, 0,
        163, 163, 163, 163, 163, 163, 163, 163, 163, 163,
        163, 163, 163, 164, 165, 166, 167, 168, 163, 169, 170 };

    public static final int[][] levelTable = { THEME, THEME, THEME, THEME };

    static
    {
        // Board sprites 0-22 are animations 0-22; the cursor, cell marks and flag and mine sprites
        // loop, the effects from 10 on play once.
        for (int i = 0; i <= 22; i++)
        {
            objectTable[i] = new int[] { i, SPRITE_SHEET, i < 10 ? 1 : 0 };
        }
        objectTable[158] = new int[] { 23, SPRITE_SHEET, 0 };
        objectTable[159] = new int[] { 24, SPRITE_SHEET, 0 };
        // Objects queued for the menus have no sprite.
        for (int i = 139; i <= 162; i++)
        {
            if (objectTable[i] == null)
            {
                objectTable[i] = new int[] { -1, -1, 0 };
            }
        }
        // HUD sprites 163-170 are animations 25-32.
        for (int i = 163; i <= 170; i++)
        {
            objectTable[i] = new int[] { i - 138, SPRITE_SHEET, 0 };
        }
    }
}
