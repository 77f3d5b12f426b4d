/*
 * Keeps no state: the constructor accepts a Font and stores nothing.
 */
import javax.microedition.lcdui.Font;

public final class FontHolder {

    public FontHolder(Font font) {
    }
}
