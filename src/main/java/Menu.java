import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen of the game's menus: a heading, then a list of items to choose from (layout 0), or a
 * page of text and pictures (layout 1) or a text box (layout 2) that wraps and scrolls. Items are
 * kept by id, and an id added again replaces its item. Keys, taps and soft keys leave one pending
 * action, which update hands out once: {0, soft-key id} or {1, item action}.
 */
public final class Menu
{
    private static final int LAYOUT_LIST = 0;
    private static final int ITEM_SELECTABLE = 0;
    private static final int MARGIN = 4;

    public int width;
    public int height;
    public int backgroundColor;
    /**
     * Id of the highlighted item, -1 for none.
     */
    public int selectedId = -1;

    private int layout;
    private int align;
    private String heading;

    // Per item id: kind (-1 for no item), text, pictures, action, option values and the value shown.
    private int[] kinds;
    private String[] texts;
    private Image[][] pictures;
    private int[] actions;
    private String[][] values;
    private int[] valueIndex;

    private int leftSoftKey = -1;
    private int rightSoftKey = -1;
    private int[] pending;

    // A list scrolls by rows, a page by pixels up to maxScroll; lines holds a page's wrapped text
    // lines and pictures.
    private int scroll;
    private int maxScroll;
    private Vector lines;
    // Where draw put the first list row, for taps.
    private int listTop;

    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * align takes Graphics anchor bits: HCENTER centres each line, VCENTER centres a short page.
     */
    public void setLayout(int kind, int slots, int align)
    {
        layout = kind;
        this.align = align;
        kinds = new int[slots];
        texts = new String[slots];
        pictures = new Image[slots][];
        actions = new int[slots];
        values = new String[slots][];
        valueIndex = new int[slots];
        for (int i = 0; i < slots; i++)
        {
            kinds[i] = -1;
        }
    }

    /**
     * The heading.
     */
    public void addItem(String text, Image[] images, int style)
    {
        heading = text;
    }

    /**
     * kind 0 can be chosen and gives its action; kind 1 is text or pictures.
     */
    public void addItem(int id, int kind, String text, Image[] images, int action)
    {
        kinds[id] = kind;
        texts[id] = text;
        pictures[id] = images;
        actions[id] = action;
        values[id] = null;
    }

    /**
     * An option that shows label and values[value]; choosing it steps the value, then gives the
     * action.
     */
    public void addItem(int id, String label, Image[] images, String[] values, Image[] valueImages,
            int action)
    {
        addItem(id, ITEM_SELECTABLE, label, images, action);
        this.values[id] = values;
        valueIndex[id] = 0;
    }

    public int getValue(int id)
    {
        return valueIndex[id];
    }

    public void setValue(int id, int value)
    {
        valueIndex[id] = value;
    }

    public void setSelected(int id)
    {
        selectedId = id;
    }

    /**
     * side 0 is the left soft key, 1 the right; id -1 leaves that side empty.
     */
    public void setSoftKey(int id, int side)
    {
        if (side == 0)
        {
            leftSoftKey = id;
        }
        else
        {
            rightSoftKey = id;
        }
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        if (layout != LAYOUT_LIST)
        {
            lines = new Vector();
            for (int id = 0; id < kinds.length; id++)
            {
                if (texts[id] != null)
                {
                    wrap(texts[id], width - 2 * MARGIN);
                }
                for (int i = 0; pictures[id] != null && i < pictures[id].length; i++)
                {
                    lines.addElement(pictures[id][i]);
                }
            }
        }
    }

    private void wrap(String text, int maxWidth)
    {
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = "";
            int i = start;
            while (i < end)
            {
                int space = text.indexOf(' ', i);
                if (space < 0 || space > end)
                {
                    space = end;
                }
                String word = text.substring(i, space);
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(longer) > maxWidth)
                {
                    lines.addElement(line);
                    line = word;
                }
                else
                {
                    line = longer;
                }
                i = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        int top = y + MARGIN;
        if (heading != null)
        {
            g.setFont(headingFont);
            g.setColor(0xffffff);
            g.drawString(heading, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += headingFont.getHeight() + MARGIN;
        }
        // The soft keys are drawn over the bottom bar.
        int bottom = y + height - GameScreen.getBarHeight();
        g.setFont(font);
        if (layout == LAYOUT_LIST)
        {
            drawList(g, x, top, bottom);
        }
        else
        {
            drawPage(g, x, top, bottom);
        }
    }

    private void drawList(Graphics g, int x, int top, int bottom)
    {
        int rowHeight = rowHeight();
        int rows = Math.max(1, (bottom - top) / rowHeight);
        int selected = rowOf(selectedId);
        if (selected >= 0 && selected < scroll)
        {
            scroll = selected;
        }
        else if (selected >= scroll + rows)
        {
            scroll = selected - rows + 1;
        }
        listTop = top;
        int row = 0;
        for (int id = 0; id < kinds.length; id++)
        {
            if (kinds[id] == -1)
            {
                continue;
            }
            if (row >= scroll && row < scroll + rows)
            {
                int rowY = top + (row - scroll) * rowHeight;
                if (id == selectedId)
                {
                    g.setColor(0xfcac01);
                    g.fillRect(x + 2, rowY, width - 4, rowHeight);
                    g.setColor(0x000000);
                }
                else
                {
                    g.setColor(0xffffff);
                }
                String text = texts[id];
                if (values[id] != null)
                {
                    text += ": " + values[id][valueIndex[id]];
                }
                drawLine(g, text, x, rowY + MARGIN / 2);
            }
            row++;
        }
    }

    private void drawPage(Graphics g, int x, int top, int bottom)
    {
        int lineHeight = lineHeight();
        int total = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            total += heightOf(lines.elementAt(i), lineHeight);
        }
        maxScroll = Math.max(0, total - (bottom - top));
        int lineY = top - scroll;
        if (total < bottom - top && (align & Graphics.VCENTER) != 0)
        {
            lineY = top + (bottom - top - total) / 2;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.size(); i++)
        {
            Object line = lines.elementAt(i);
            int h = heightOf(line, lineHeight);
            if (lineY >= top && lineY + h <= bottom)
            {
                if (line instanceof Image)
                {
                    g.drawImage((Image) line, x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    drawLine(g, (String) line, x, lineY);
                }
            }
            lineY += h;
        }
    }

    // Height of a list row, and of a line of text on a page.
    private int rowHeight()
    {
        return font.getHeight() + MARGIN;
    }

    private int lineHeight()
    {
        return font.getHeight() + 2;
    }

    private static int heightOf(Object line, int lineHeight)
    {
        return line instanceof Image ? ((Image) line).getHeight() + 2 : lineHeight;
    }

    private void drawLine(Graphics g, String text, int x, int y)
    {
        if ((align & Graphics.HCENTER) != 0)
        {
            g.drawString(text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.drawString(text, x + MARGIN * 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Position of an item among the shown rows, or -1.
    private int rowOf(int id)
    {
        int row = 0;
        for (int i = 0; i < kinds.length; i++)
        {
            if (kinds[i] == -1)
            {
                continue;
            }
            if (i == id)
            {
                return row;
            }
            row++;
        }
        return -1;
    }

    /**
     * eventType 3 is a soft-key id, where 0 chooses the highlighted item; presses (0) and repeats
     * (2) move the highlight or scroll a page, and fire chooses.
     */
    public void handleKey(int key, int eventType)
    {
        if (eventType == 3)
        {
            if (key == 0)
            {
                choose();
            }
            else
            {
                pending = new int[] { 0, key };
            }
            return;
        }
        if (eventType != 0 && eventType != 2)
        {
            return;
        }
        int mapped = GameScreen.mapKey(key);
        if (mapped == Canvas.KEY_NUM2 || mapped == Canvas.KEY_NUM8)
        {
            int step = mapped == Canvas.KEY_NUM2 ? -1 : 1;
            if (layout == LAYOUT_LIST)
            {
                moveHighlight(step);
            }
            else
            {
                scroll = Math.max(0, Math.min(maxScroll, scroll + step * lineHeight()));
            }
        }
        else if (mapped == Canvas.KEY_NUM5 && eventType == 0)
        {
            choose();
        }
    }

    // The next selectable item in that direction, wrapping round.
    private void moveHighlight(int step)
    {
        int id = selectedId;
        for (int i = 0; i < kinds.length; i++)
        {
            id = (id + step + kinds.length) % kinds.length;
            if (isSelectable(id))
            {
                selectedId = id;
                return;
            }
        }
    }

    private boolean isSelectable(int id)
    {
        return id >= 0 && id < kinds.length && kinds[id] == ITEM_SELECTABLE;
    }

    private void choose()
    {
        if (!isSelectable(selectedId))
        {
            return;
        }
        if (values[selectedId] != null)
        {
            valueIndex[selectedId] = (valueIndex[selectedId] + 1) % values[selectedId].length;
        }
        pending = new int[] { 1, actions[selectedId] };
    }

    /**
     * A press on an item highlights it; a release on the highlighted item chooses it as the select
     * key does.
     */
    public void handlePointer(int x, int y, int eventType)
    {
        if (layout != LAYOUT_LIST || y < listTop)
        {
            return;
        }
        int row = (y - listTop) / rowHeight() + scroll;
        for (int id = 0; id < kinds.length; id++)
        {
            if (isSelectable(id) && rowOf(id) == row)
            {
                if (eventType == 0)
                {
                    selectedId = id;
                }
                else if (eventType == 1 && id == selectedId)
                {
                    DChocMIDlet.getInstance().keyEventOccurred(0, 3);
                }
                return;
            }
        }
    }

    public int[] update(int delta)
    {
        int[] action = pending;
        pending = null;
        return action;
    }

    /**
     * Keeps the highlight set by the caller, or highlights the first item that can be chosen,
     * scrolls to the top and puts this menu's soft keys on the screen.
     */
    public void reset()
    {
        if (!isSelectable(selectedId))
        {
            selectedId = -1;
            moveHighlight(1);
        }
        scroll = 0;
        GameScreen.clearSoftKeys();
        if (leftSoftKey != -1)
        {
            GameScreen.setSoftKey(leftSoftKey, 1);
        }
        if (rightSoftKey != -1)
        {
            GameScreen.setSoftKey(rightSoftKey, 2);
        }
    }

    public void release()
    {
        kinds = null;
        texts = null;
        pictures = null;
        actions = null;
        values = null;
        valueIndex = null;
        heading = null;
        lines = null;
    }
}
