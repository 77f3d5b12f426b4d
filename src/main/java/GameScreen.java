/*
 * A single GameCanvas that forwards key, pointer, paint and visibility events to the DChocMIDlet,
 * plus static helpers for resource packs, localized strings, soft keys, MIDI music and record
 * storage. A resource id packs a pack number in its upper 16 bits and an entry index in its lower
 * 16. loadResource caches one pack's bytes in resourceData, and readEntry slices an entry out of
 * them using the pack's offset table. setMidlet must run first, because it creates the shared
 * instance that resource loading, painting and players depend on. loadResources must run before
 * any soft key or bar height call, because it builds the soft key table and the font.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener 
{
    //<editor-fold defaultstate="collapsed" desc="Constants">

    private static final int RECORD_ID = 1;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Static Fields">
    public static Display display = null;

    /**
     * When true, playMusic does nothing even if soundEnabled is nonzero.
     */
    public static boolean soundDisabled = false;
    public static boolean menuShown = false;
    private static DChocMIDlet midlet;
    /**
     * hideNotify pauses the MIDlet only while this is false; setFullScreen stores the opposite of
     * its argument here.
     */
    private static boolean fullScreen;
    /**
     * Set by setFullScreen(true) so the showNotify that follows clears it instead of calling
     * startApp.
     */
    private static boolean autoPaused;
    /**
     * Menu id shown on the left soft key, or -1 when the side is empty; the right-side fields
     * follow the same rule.
     */
    private static int leftSoftKey;
    private static String leftSoftLabel;
    private static Image leftSoftIcon;
    private static int leftSoftPriority;
    private static int rightSoftKey;
    private static String rightSoftLabel;
    private static Image rightSoftIcon;
    private static int rightSoftPriority;

    /**
     * Keyed by menu id with a tag in the top byte: no tag for the label resource, 0x1000000 for
     * the label string, 0x2000000 for the icon, 0x3000000 for the priority.
     */
    private static Hashtable softKeys;

    private static Font font;

    /**
     * True only while refreshScreen is inside repaint and serviceRepaints, so only those paints
     * draw the game.
     */
    private static boolean rendering;
    /**
     * Canvas size recorded by the first refreshScreen; later calls compare against it.
     */
    private static int preFullWidth, preFullHeight;

    private static Player pendingPlayer;

    private static Player player;
    private static int playerState;

    /**
     * Zero means sound is off; setSoundEnabled(0) also stops the current player.
     */
    private static int soundEnabled;
    public static int musicResource;
    /**
     * Loop count saved by playMusic, reused when resumeMusic rebuilds a closed player.
     */
    private static int loopCounter;

    /**
     * Chooses the pack source in loadResource: 0 reads a bundled resource file, 1 reads the record
     * store of the same name.
     */
    private static int resourceMode;
    private static String resourceName;
    private static byte[] resourceData;
    /**
     * Locale index placed into string pack file names by readString.
     */
    private static int locale;
    private static String[] allLanguageNames;
    /**
     * One row per locale: strings 0 and 3 of that locale.
     */
    private static String[][] locales;
    /**
     * Eight slots filled from the "p" file; slot i holds the string with id i + 1.
     */
    private static String[] allStrings;
    public static GameScreen instance;

    public static Image menubg = null;
    //</editor-fold>
  

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    private boolean isFirstRun = true;
    
    public GameScreen() 
    {
        // False lets key events reach keyPressed and the other key callbacks.
        super(false);
        
        try
        {
            // On failure the error is only printed and menubg stays null.
            menubg = Image.createImage("/menubg.png");
        }
        catch (Exception e) 
        {
            System.out.println("menubg load error:" + e);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Methods">
    public final void showNotify() {
        // A visibility change caused by setFullScreen(true) is absorbed here once instead of
        // restarting the MIDlet.
        if (!autoPaused) {
            try {
                midlet.startApp();
            } catch (Throwable e) {
            }
        } else {
            autoPaused = false;
        }
    }

    public final void hideNotify() {
        try {
            if (!fullScreen) {
                midlet.pauseApp();
            }
        } catch (Throwable e) {
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Interface Methods">
    public final void keyPressed(int keyCode) {
        // This reduces to keyCode != -6 || leftSoftKey == -1. So code -6 with a left key assigned
        // sends that menu id as event type 3, and -7 does the same for the right key. Every other
        // key goes out raw as type 0, a press.
        if (keyCode != -6 && keyCode != -6 || leftSoftKey == -1) {
            if (keyCode != -7 && keyCode != -7 || rightSoftKey == -1) {
                midlet.keyEventOccurred(keyCode, 0);
            } else {
                midlet.keyEventOccurred(rightSoftKey, 3);
            }
        } else {
            midlet.keyEventOccurred(leftSoftKey, 3);
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases and repeats send the raw code, even for the soft keys, as types 1 and 2.
        midlet.keyEventOccurred(keyCode, 1);
    }

    public final void keyRepeated(int keyCode) {

        midlet.keyEventOccurred(keyCode, 2);
    }

    public final void pointerPressed(int x, int y) {
        midlet.pointerEventOccurred(x, y, 0);
    }

    public final void pointerReleased(int x, int y) {
        midlet.pointerEventOccurred(x, y, 1);
    }

    public final void paint(Graphics g) {
          // Only the first paint draws the loading screen: a fixed 128 by 160 fill with "Loading"
          // centred at x 64, y 70.
          if (isFirstRun) {
            isFirstRun = false;
            
            g.setColor(0xFFFCAC01);
            g.fillRect(0, 0,
                128,
                160);

            g.setColor(0x000000);
            g.drawString("Loading",
                    64,
                    70,

                    Graphics.TOP | Graphics.HCENTER);
        }
        
        // System-triggered repaints outside refreshScreen add nothing over whatever is already
        // shown.
        if(rendering) {
            midlet.doDraw(g);
            drawSoftKeys(g);
        }
    }

    public final void playerUpdate(Player player, String evt, Object evtData) {
    }

    public static byte[] readData(int resource) {
        byte[] data = null;
        if (resource != -1) {
            // Example: 0x00020005 gives pack 2 and entry 5 from file "r2". Pack 0 names the file
            // after the entry itself, so 7 reads entry 7 of file "7".
            int resourcePack = resource >>> 16;
            int entryId = resource & 65535;
            String fileName;
            if (resourcePack == 0) {
                fileName = "" + entryId;
            } else {

                fileName = "r" + resourcePack;
            }
            loadResource(fileName);
            data = readEntry(entryId);
        }

        return data;
    }

    public static void loadResources() {
        allStrings = new String[8];

        try {
            // The "p" file is a run of (byte id, UTF string) pairs read until end of stream. A
            // missing file or any other error is swallowed and leaves the slots null.
            DataInputStream stream = new DataInputStream(
                    GameScreen.instance.getClass().getResourceAsStream("p"));

            try {
                while (true) {
                    byte id = stream.readByte();
                    allStrings[id - 1] = stream.readUTF();
                }
            } catch (EOFException ex) {
                stream.close();
            }
        } catch(Exception ex) {
        }

        if (AppSettings.multiLanguage) {
            int count = 0;
            String nextLang;
            Vector vec = new Vector();
            String lang = null;
            // Probes locales 0, 1, 2 and so on until string 1 is missing, collecting strings 0, 1
            // and 3 of each as a triple. This relies on readString returning null on failure.
            do {
                setLocaleIndex(count);
                nextLang = readString(1);
                if (nextLang != null) {
                    ++count;
                    vec.addElement(readString(0));
                    vec.addElement(nextLang);
                    vec.addElement(readString(3));
                }
            } while (nextLang != null);

            locales = new String[count][2];
            allLanguageNames = new String[count];

            int offset = 0;
            int matchIndex = 0;
            for (int i = 0; i < count; ++i) {
                locales[i][0] = (String) vec.elementAt(offset++);
                allLanguageNames[i] = (String) vec.elementAt(offset++);

                // The locale whose name equals string id 7 from "p" becomes current; if none
                // matches, locale 0 is used.
                if (allLanguageNames[i].equals(allStrings[6])) {
                    matchIndex = i;
                }
                locales[i][1] = (String) vec.elementAt(offset++);
            }

            setLocaleIndex(matchIndex);
        } else {
            allLanguageNames = new String[1];
            // Reads from locale 0 unless a locale was already set, since setLocaleIndex is ignored
            // in this mode.
            allLanguageNames[0] = readString(1);
        }

        softKeys = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Used for the soft key labels and for getBarHeight.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void setLocaleIndex(int index) {
        if (AppSettings.multiLanguage) {
            locale = index;
        }
    }

    public static String[][] getLanguageTable() {
        if (AppSettings.multiLanguage) {
            return locales;
        } else {
            return null;
        }
    }

    public static void playMusic(int resource, int loops) {
        if (soundEnabled != 0 && resource != -1 && !soundDisabled) {
            // Any playing track is closed before the new one starts, so only one player is kept.
            stopPlayer();
            loopCounter = loops;
            player = startPlayer(resource, loops);
            musicResource = resource;
        }
    }

    public static String readString(int resource) {
        String text = null;
        if (resource == -1) {
            return null;
        } else {
            try {

                int resourcePack = resource >>> 16;
                int entryId = resource & 65535;
                // Example: locale 1 and resource 0x00030002 read entry 2 of the file named
                // languageCode followed by "1_3". The entry holds a length-prefixed modified UTF-8
                // string. Any failure yields null.
                String fileName = AppSettings.languageCode + locale + "_" + resourcePack;
                loadResource(fileName);

                byte[] data = readEntry(entryId);
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(data));

                text = in.readUTF();
                in.close();
            } catch (Exception error) {

            }
            return text;
        }
    }

    public static void addSoftKey(int menu, int label, Image icon, int priority) {
        // The label resource id, the resolved label text, the optional icon and the priority are
        // stored under the tagged keys read by setSoftKey.
        softKeys.put(new Integer(menu), new Integer(label));
        softKeys.put(new Integer(0x1000000 | menu), readString(label));
        if (icon != null) {
            softKeys.put(new Integer(0x2000000 | menu), icon);
        }

        softKeys.put(new Integer(0x3000000 | menu), new Integer(priority));
    }

    /**
     * key 0 picks a side automatically, 1 forces left and any other value forces right. Priority 0
     * or 1 takes the left side, displacing a left key of higher priority value or else going
     * right. Higher priorities go right when it is empty, displace a right key of lower value, or
     * else go left.
     */
    public static void setSoftKey(int menu, int key) {
        String label = (String) softKeys.get(new Integer(0x1000000 | menu));
        Image icon = (Image) softKeys.get(new Integer(0x2000000 | menu));
        // The menu must have been registered by addSoftKey first; otherwise unboxing the missing
        // priority throws NullPointerException.
        int priority = ((Integer) softKeys.get(new Integer(0x3000000 | menu))).intValue();
        int set = 1;
        int oldMenu = -1;
        if (key == 0) {
            if (priority == 0 || priority == 1) {
                if (leftSoftKey != -1) {
                    if (priority < leftSoftPriority) {
                        oldMenu = leftSoftKey;
                    } else {
                        set = 0;
                    }
                }
            } else if (rightSoftKey == -1) {
                set = 0;
            } else if (priority > rightSoftPriority) {
                oldMenu = rightSoftKey;
                set = 0;
            }
            if (oldMenu != -1) {
                // Clearing empties both sides. Example: left holds priority 1 and a new priority 0
                // arrives with key 0. The old menu is re-placed on the right with key 3 and the
                // new one takes the left.
                clearSoftKeys();
                if (set != 0) {
                    setSoftKey(oldMenu, 3);
                } else {
                    setSoftKey(oldMenu, 1);
                }
            }
        } else if (key != 1) {
            set = 0;
        }

        if (set != 0) {
            leftSoftKey = menu;
            leftSoftIcon = icon;
            leftSoftLabel = label;
            leftSoftPriority = priority;
        } else {
            rightSoftKey = menu;
            rightSoftIcon = icon;
            rightSoftLabel = label;
            rightSoftPriority = priority;
        }
    }

    public static void clearSoftKeys() {
        leftSoftKey = -1;
        leftSoftIcon = null;
        leftSoftLabel = null;
        rightSoftKey = -1;
        rightSoftIcon = null;
        rightSoftLabel = null;
    }

    public static Image loadImage(int resource) {
        Image image = null;
        if (resource != -1) {
            byte[] data = readData(resource);
            // Throws if readData returns null, for example when the pack failed to load.
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    public static DataInputStream openStream(int resource) {
        if (resource != -1) {
            byte[] data = readData(resource);
            return new DataInputStream(new ByteArrayInputStream(data));
        } else {
            return null;
        }
    }

    public static void refreshScreen() {
        rendering = true;
        GameScreen.instance.repaint();
        // serviceRepaints blocks until paint has run, so the rendering flag covers exactly that
        // paint.
        GameScreen.instance.serviceRepaints();
        rendering = false;

        // The first call records the size. Every later call whose size differs sends app event 4,
        // since the stored size is never updated.
        if (preFullWidth == 0 && preFullHeight == 0) {
            preFullWidth = getScreenWidth();
            preFullHeight = getScreenHeight();
        } else if (preFullWidth != getScreenWidth() || preFullHeight != getScreenHeight()) {
            midlet.appEventOccurred(4);
        }
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            // Null data just removes the store.
            if (data == null) RecordStore.deleteRecordStore(name);
        } catch (Exception error) {

        }

        if (data != null) {
            RecordStore store = null;
            try {
                // The data is record 1, the only record, which is what readRecord reads. It is
                // replaced in place, so a write that fails leaves the old data.
                store = RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
                else store.setRecord(RECORD_ID, data, 0, data.length);
            } catch (Exception error) {
            } finally {
                // store is still null when opening failed; the resulting exception is swallowed.
                try { store.closeRecordStore(); } catch (Exception error) { }
            }
        }
    }

    public static byte[] readRecord(String name) {
        RecordStore store = null;

        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Returns null when the store does not exist or has no record 1.
            data = store.getRecord(RECORD_ID);
        } catch (Exception error) {
        } finally {
            try { store.closeRecordStore(); } catch (Exception error) { }
        }

        return data;
    }

    public static void stopPlayer() {
        closePlayer(player);
        musicResource = -1;
        player = null;
    }

    public static void releasePendingPlayer() {
        closePlayer(pendingPlayer);
        pendingPlayer = null;
    }

    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Exception error) {
            }
        }
    }

    private static Player createPlayer(int resource) {
        Player p = null;
        try {

            // The resource bytes are played as MIDI. The listener is the shared instance, whose
            // playerUpdate ignores every event.
            p = Manager.createPlayer(new ByteArrayInputStream(
                    readData(resource)), "audio/midi");
            p.addPlayerListener(instance);
        } catch (Exception ex) {
            p = null;
        }

        return p;
    }

    private static Player startPlayer(int resource, int loops) {
        Player p = null;
        try {
            p = createPlayer(resource);
            // If createPlayer returned null, this throws, the error is swallowed and null is
            // returned.
            if (p.getState() != Player.PREFETCHED) {
                p.prefetch();
            }
            // Per MMAPI, -1 loops indefinitely and a positive count plays that many times.
            p.setLoopCount(loops);
            p.start();
        } catch (Exception error) {
        }
        return p;
    }

    public static void resumeMusic() {
        // A closed player is rebuilt from the resource and loop count saved by playMusic.
        if (soundEnabled != 0 && player != null) {
            try {
                if (player.getState() == Player.CLOSED) {
                    player = startPlayer(musicResource, loopCounter);
                } else {
                    player.start();
                }
            } catch (Exception error) {
            }
        }
    }

    public static void stopMusic() {
        // The player is kept, not closed, so resumeMusic can start it again.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception error) {
            }
        }
    }

    public static int getPlayerState() {
        return playerState;
    }

    public static void setPlayerState(int state) {
        playerState = state;
        // State 0 also closes and drops the pending player.
        if (playerState == 0) {
            releasePendingPlayer();
        }
    }

    public static int getSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(int enabled) {
        soundEnabled = enabled;
        if (soundEnabled == 0) {
            stopPlayer();
        }

    }

    public static void setFullScreen(boolean fullScreen) {
        instance.setFullScreenMode(fullScreen);
        if (fullScreen) {
            // Turning full-screen mode on sets this field false and re-shows the canvas.
            // autoPaused is set first, so the resulting showNotify does not call startApp.
            GameScreen.fullScreen = false;
            autoPaused = true;
            display.setCurrent(instance);
        } else {
            GameScreen.fullScreen = true;
        }
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    private static byte[] readEntry(int entryId) {
        int dataSize = resourceData.length;
        // Pack layout: bytes 0–3 hold the total size, bytes 4–7 the entry count, then 4-byte
        // absolute offsets from byte 8. Entry 2's offset sits at bytes 16–19, and its size is
        // entry 3's offset minus its own. The last entry runs to the end of the data.
        int entryCount = readInt(4);
        int dataOffset = readInt(4 + 4 + entryId * 4);
        int entrySize;
        if (entryId == entryCount - 1) {
            entrySize = dataSize - dataOffset;
        } else {
            int nextDataOffset = readInt(4 + 4 + entryId * 4 + 4);
            entrySize = nextDataOffset - dataOffset;
        }

        byte[] data = new byte[entrySize];
        System.arraycopy(resourceData, dataOffset, data, 0, entrySize);
        return data;
    }

    private static int readInt(int offset) {
        int b1 = resourceData[offset] & 255;
        int b2 = resourceData[offset + 1] & 255;
        int b3 = resourceData[offset + 2] & 255;
        int b4 = resourceData[offset + 3] & 255;
        // Big-endian: bytes 00 00 01 2C give 300.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    public static int getBarHeight() {
        // Font height plus three 2-pixel margins.
        return font.getHeight() + 2 + 2 + 2;
    }

    private static void drawSoftKeys(Graphics g) {
        // Text baselines and icon bottoms sit 2 pixels above the canvas bottom.
        int y = getScreenHeight() - 2;
        g.setFont(font);
        if (leftSoftKey != -1) {
            if (leftSoftIcon != null) {
                g.drawImage(leftSoftIcon, 2, y - leftSoftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                // label with a black outline, white text on top
                int h1 = y - 1;
                int layout = Graphics.BOTTOM | Graphics.LEFT;

                g.setColor(0);//0x00000000
                // Four black copies offset one pixel around (3, h1) form the outline.
                g.drawString(leftSoftLabel, 2, h1, layout);
                g.drawString(leftSoftLabel, 3, h1 - 1, layout);
                g.drawString(leftSoftLabel, 4, h1, layout);
                g.drawString(leftSoftLabel, 3, h1 + 1, layout);

                g.setColor(0xffffff);
                g.drawString(leftSoftLabel, 3, h1, layout);
            }
        }

        if (rightSoftKey != -1) {
            if (rightSoftIcon != null) {
                g.drawImage(rightSoftIcon, getScreenWidth() - 2
                        - rightSoftIcon.getWidth(), y - rightSoftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                // The label's right edge lands at width minus 2, mirroring the left label's
                // 2-pixel inset.
                int w = getScreenWidth() - 2;
                int h;
                int flags;

                h = y - 1;
                w--;
                flags = Graphics.BOTTOM | Graphics.RIGHT;

                g.setColor(0);
                g.drawString(rightSoftLabel, w, h, flags);
                g.drawString(rightSoftLabel, w + 1, h - 1, flags);
                g.drawString(rightSoftLabel, w + 2, h, flags);
                g.drawString(rightSoftLabel, w + 1, h + 1, flags);

                g.setColor(0xffffff);
                g.drawString(rightSoftLabel, w + 1, h, flags);
            }

        }
    }

    private static void loadResource(String resourceName) {
        // Only one pack is cached, so alternating between two packs reloads each one on every
        // switch.
        if (resourceName.equals(GameScreen.resourceName)) {
            return;
        }
        GameScreen.resourceName = resourceName;

        try {
            int dataCount;
            switch (resourceMode) {
                case 0:
                    resourceData = new byte[4];
                    InputStream in = instance.getClass().getResourceAsStream(resourceName);
                    in.read(resourceData, 0, 4);

                    // the first four bytes hold the total size of the pack
                    dataCount = readInt(0);
                    int totalLength = 4;

                    // read may return fewer bytes than asked, so it repeats until dataCount bytes
                    // are filled.
                    for (resourceData = new byte[dataCount]; totalLength < dataCount;
                            totalLength += in.read(resourceData, totalLength,
                                    dataCount - totalLength)) {
                    }
                    in.close();
                    break;
                case 1:
                    resourceData = readRecord(resourceName);
                    break;
            }
        } catch (Exception error) {
            // Clearing the name makes the next request for this pack try again.
            GameScreen.resourceName = null;
            resourceData = null;
        }
    }

    public static String getString(int index) {
        // Index runs from 1 to 8 and matches the ids in the "p" file.
        return allStrings[index - 1];
    }

    public static int mapKey(int keyCode) {
        // Digit, star and pound codes pass through unchanged.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                || keyCode == Canvas.KEY_STAR
                || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }

        int gameAction = 0;
        try {
            gameAction = instance.getGameAction(keyCode);
        } catch (Exception e) {
        }

        // FIRE and the four directions map to keypad 5, 2, 8, 4 and 6. Other game actions, and
        // codes with no game action, return 0.
        if (gameAction != 0) {
            int key = 0;
            if (gameAction == Canvas.FIRE) {
                key = Canvas.KEY_NUM5;
            } else if (gameAction == Canvas.UP) {
                key = Canvas.KEY_NUM2;
            } else if (gameAction == Canvas.DOWN) {
                key = Canvas.KEY_NUM8;
            } else if (gameAction == Canvas.LEFT) {
                key = Canvas.KEY_NUM4;
            } else if (gameAction == Canvas.RIGHT) {
                key = Canvas.KEY_NUM6;
            }
            return key;
        }

        return 0;
    }

    public static void clearCache() {
        // Forces the next resource request to reload its pack.
        resourceName = null;
        resourceData = null;
    }

    public static void setMidlet(DChocMIDlet midlet) {
        // The canvas is created only once; later calls just rebind the MIDlet and Display.
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        GameScreen.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    //</editor-fold>
}
