import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own sprite (not lcdui's): frames of one size cut from a sheet, each shown for its own
 * time. A looping sprite wraps to its first frame; another stops on its last frame and is then
 * finished. loadAll reads the animation table; sheets are kept once per resource until
 * releaseAll.
 */
public final class Sprite
{
    /**
     * Resource of the animation table: a short count, then for each animation a short frame count
     * n, shorts y, width, height and baseline, and n shorts of frame times in ms. The frames of an
     * animation stand side by side from the left edge of the sheet at row y.
     */
    private static final int ANIMATIONS = 0x10000;

    // For each animation id: y, width, height, baseline, then the frame times.
    private static int[][] animations;
    private static Hashtable sheets = new Hashtable();

    private Image[] frames;
    private int[] times;
    private int baseline;
    private boolean loop;
    private int frame;
    private int elapsed;
    private boolean finished;

    private Sprite(Image[] frames, int[] times, int baseline)
    {
        this.frames = frames;
        this.times = times;
        this.baseline = baseline;
    }

    /**
     * A sprite playing the frames of a loaded animation from its first frame.
     */
    public Sprite(Sprite animation, boolean loop)
    {
        this(animation.frames, animation.times, animation.baseline);
        this.loop = loop;
    }

    public static void loadAll() throws IOException
    {
        DataInputStream in = GameScreen.openStream(ANIMATIONS);
        animations = new int[in.readShort()][];
        for (int i = 0; i < animations.length; i++)
        {
            int[] animation = new int[4 + in.readShort()];
            for (int j = 0; j < animation.length; j++)
            {
                animation[j] = in.readShort();
            }
            animations[i] = animation;
        }
        in.close();
    }

    public static void releaseAll()
    {
        sheets.clear();
    }

    /**
     * The sheet image of a resource, read once until releaseAll.
     */
    public static Image load(int resource, int flags)
    {
        Integer key = new Integer(resource);
        Image sheet = (Image) sheets.get(key);
        if (sheet == null)
        {
            sheet = GameScreen.loadImage(resource);
            sheets.put(key, sheet);
        }
        return sheet;
    }

    /**
     * The animation ids[0] cut from the sheet of a resource.
     */
    public static Sprite load(int resource, int[] ids, int flags)
    {
        Image sheet = load(resource, flags);
        int[] animation = animations[ids[0]];
        Image[] frames = new Image[animation.length - 4];
        int[] times = new int[frames.length];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = Image.createImage(sheet, i * animation[1], animation[0], animation[1],
                    animation[2], 0);
            times[i] = animation[4 + i];
        }
        return new Sprite(frames, times, animation[3]);
    }

    /**
     * Moves on by delta ms, through as many frames as that covers.
     */
    public void update(int delta)
    {
        if (finished)
        {
            return;
        }
        elapsed += delta;
        while (elapsed >= times[frame])
        {
            elapsed -= times[frame];
            if (frame < frames.length - 1)
            {
                frame++;
            }
            else if (loop)
            {
                frame = 0;
            }
            else
            {
                finished = true;
                return;
            }
        }
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Jumps to frame n and plays on from there.
     */
    public void setFrame(int n)
    {
        frame = n;
        elapsed = 0;
        finished = false;
    }

    public void paint(Graphics g, int x, int y)
    {
        g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth()
    {
        return frames[0].getWidth();
    }

    public int getHeight()
    {
        return frames[0].getHeight();
    }

    public int getBaseline()
    {
        return baseline;
    }

    public void release()
    {
        frames = null;
        times = null;
    }
}
