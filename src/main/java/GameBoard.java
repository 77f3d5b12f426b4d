/*
 * Runs a minesweeper-style board: a grid of cell bytes padded with a border ring, a parallel array
 * of neighbour counts, random layout generation or loading of saved cells, cursor and pointer
 * input, cell opening with flood fill, random bonus effects, and drawing through a wrapping tile
 * cache. Input handlers only record request flags or tap times, and advance() acts on them on the
 * next tick. advance() also glides the fixed-point cursor toward its target, runs timers, shake
 * and sprite effects, and returns the current mode. paint and paintHud draw the board and the
 * counters; a key passed to setState is latched by paint and handed out once by consumeAction.
 * Every helper shares cells and cellMeta, indexed y*boardCols+x, and border cells (bit 0x10) are
 * never playable.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{
  /**
   * Pixel size of one board cell; the constructors also pass it as tileW and tileH, so
   * pixel-to-cell divisions use either value.
   */
  private static final int CELL = 14;

  /**
   * advance() returns one of these; MODE_NEW lasts until the first cell is opened, and the first
   * open also clears the area around it.
   */
  private static final int MODE_NEW = 0;
  private static final int MODE_PLAY = 1;
  private static final int MODE_DEAD = 2;
  private static final int MODE_WIN = 3;
  private static final int MODE_OVER = 4;
  private static final int MODE_DONE = 5;

  /**
   * Values of pendingAction, armed by triggerEvent on rolls 1 and 2 and spent by
   * applyPendingAction while the cooldown runs.
   */
  private static final int ACTION_MARK = 1;
  private static final int ACTION_BOMB = 2;

  private static final int KEY_UP = 50;
  private static final int KEY_LEFT = 52;
  private static final int KEY_FIRE = 53;
  private static final int KEY_RIGHT = 54;
  private static final int KEY_DOWN = 56;
  private static final int KEY_STAR = 42;

  /**
   * While timeBonusLeft is positive, each advance call takes TIME_BONUS_STEP_MS off both timeUsed
   * and timeBonusLeft, whatever the frame delta, so a full 20000 gives 20000 back to the remaining
   * time over 40 calls.
   */
  private static final int TIME_BONUS_MS = 20000;
  private static final int TIME_BONUS_STEP_MS = 500;
  /**
   * A second fire press or tap within this many ticks counts as a double tap; a recorded tap older
   * than this becomes a long-press request.
   */
  private static final int DOUBLE_TAP_MS = 750;

  // Cell bits: 0x07 tile variant, 0x08 bonus cell, 0x10 border, 0x20 flag, 0x40 mine, 0x80 opened.
  public byte[] cells;
  // Meta bits: 0x7f adjacent count, 0x80 next to a bonus cell.
  private byte[] cellMeta;
  private byte[] tmpFlags;

  /**
   * Playfield size plus at least one border ring, widened to fill the viewport; static, so each
   * new board overwrites the values of the previous one.
   */
  public static int boardCols;
  public static int boardRows;
  /**
   * First playable column and row; playable cells span marginX to boardCols-marginX-1, and
   * likewise for rows.
   */
  private int marginX;
  private int marginY;
  /**
   * Pixel scroll that centres a playfield narrower than the screen inside its padding; the camera
   * never goes below it.
   */
  private int offsetPadX;
  private int offsetPadY;
  private int extraW;
  private int extraH;

  /**
   * Tile cache: cacheImage holds cacheCols by cacheRows tiles, and board cell (c, r) is always
   * drawn at slot (c % cacheCols, r % cacheRows). viewCol and viewRow are the top-left cell that
   * is cached now, and needsRedraw forces a full rebuild on the next drawViewport.
   */
  private Image sheet;
  private Graphics cacheGraphics;
  private Image cacheImage;
  private int cacheCols;
  private int cacheRows;
  private int viewCol;
  private int viewRow;
  private int viewportW;
  private int viewportH;
  private boolean needsRedraw;

  /**
   * Board viewport height: the screen height minus offsetY, which is the height of the HUD
   * background sprite.
   */
  private int viewHeight;
  public int offsetY;
  private int counterX;
  private int rightGroupX;

  /**
   * Cursor position in board cells, always kept inside the playable margins by setCursor and
   * offsetCursor.
   */
  private int cursorX;
  private int cursorY;

  // Positions below are stored in 24.8 fixed point.
  private int drawX;
  private int drawY;
  private int targetX;
  private int targetY;
  private int viewX;
  private int viewY;

  private byte[][] digitTable = new byte[10][];

  /**
   * cellCount counts playable cells only; the game is won when openedCount reaches cellCount -
   * totalMines, or when every flag is on a mine.
   */
  private int totalMines;
  private int flagsPlaced;
  private int cellCount;
  private int openedCount;
  private int mode;
  private boolean timed;
  /**
   * isMoving treats a true value as movement; snapToCursor clears it.
   */
  private boolean dirty;
  /**
   * Set by onKey and onPointer. updateCursor acts on at most one per tick, in the order flag,
   * open, long press.
   */
  private boolean requestFlag;
  private boolean requestOpen;
  private boolean requestLongPress;

  private int timeBonusLeft;
  private boolean paused;
  /**
   * Clock shown in untimed mode, in the same units as the advance delta; paintHud reads it as
   * milliseconds, and -1 after death shows blank digits.
   */
  public int timeElapsed;
  /**
   * Time counted against timeLimit; it only grows in MODE_PLAY and is set to -1 on death.
   */
  private int timeUsed;
  private int timeLimit;
  public int score;
  /**
   * elapsedTicks at the last fire press or tap; 0 means no tap is waiting.
   */
  private int lastTapTime;
  /**
   * Running sum of every advance delta; tap windows and cooldownEnd are measured against it.
   */
  private int elapsedTicks;
  private int tileW;
  private int tileH;

  /**
   * Reset by each openCell call. In timed mode the opened cells of one open score
   * (comboCount-1)/10+1 each, so cells 1 to 10 give 1 point and cells 11 to 20 give 2.
   */
  private int comboCount;
  private boolean frozen;

  /**
   * Value of elapsedTicks up to which pendingAction can be used; triggerEvent sets it to
   * elapsedTicks + cooldownLength.
   */
  private int cooldownEnd;
  private int cooldownLength;
  public int pendingAction;

  /**
   * Marks for one flood fill; callers reallocate it before each floodFill, because filled cells
   * stay marked.
   */
  private boolean[][] visited;
  /**
   * Ring of up to 10 active effect sprites with their board cells; queueHead is the next slot
   * startEffect writes.
   */
  private int queueHead;
  private Sprite[] spriteQueue;
  private int[] queueX;
  private int[] queueY;

  private Stack floodStack;
  /**
   * -1 means idle. While it is positive, paint fills the screen white; once it passes 150 and that
   * overlay has been drawn, advance ends it.
   */
  private int shakeTimer = -1;
  /**
   * Size of the random board jitter; advance lowers it by 4 every 200 ticks, so 20 reaches 0 after
   * five steps.
   */
  private int shakeFrames;
  private int shakeTick;
  private int shakeX;
  private int shakeY;
  private boolean shakeActive;
  private boolean overlayShown;

  /**
   * Set when a mine is opened (event kind 7); the next effect sprite to finish then moves the game
   * to MODE_OVER.
   */
  private boolean shaking;
  /**
   * Flipped by each '*' press while paused; while true, updateAnimations keeps the flag and mine
   * sprites animating.
   */
  private boolean minesShown;

  /**
   * setState writes animId; paint moves it into pendingAnim, and consumeAction returns it once and
   * clears it.
   */
  private int pendingAnim;
  private int animId;

  /**
   * Cursor sprite set; revealAtCursor switches to index 2 and restarts it at frame 0.
   */
  private Sprite cursorSprites[];
  private int cursorIndex;
  private Sprite numberSprites;
  private Sprite markerSprites;
  private Sprite questionSprite;
  private Sprite shadowSprite;
  private Sprite mineSprite;
  private Sprite flagSprite;
  private Sprite probeSprite;
  private Sprite tileSprite;
  private Sprite revealSprite;
  private Sprite bombSprite;
  private Sprite crossSprite;
  private Sprite blastSprite;
  private Sprite backgroundSprite;
  private Sprite digitFont;
  private Sprite panelSprite;
  private Sprite barSprite;
  private Sprite frameSprite;
  private Sprite barEndSprite;
  private Sprite flagBarSprite;
  private Sprite timeBarSprite;
  private Sprite timerSprite;
  private Sprite winSprite;
  private Sprite effectSprites[];

  /**
   * Order matters here: bindSprites must run first because offsetY reads backgroundSprite, and
   * initBoard must run before generateBoard because it sizes cells and sets the margins. In timed
   * mode 5% of the playfield also becomes bonus cells, e.g. 10x10 gives 100*5/100 = 5.
   */
  public GameBoard(Image sheet, Sprite[] sprites, int level, int cols, int rows,
                   int mines, boolean timed, int timeLimit, int cooldownDuration)
  {
    bindSprites(sprites, level);
    this.timed = timed;
    offsetY = backgroundSprite.getHeight();
    viewHeight = GameScreen.getScreenHeight() - offsetY;
    initBoard(sheet, CELL, CELL, cols, rows, GameScreen.getScreenWidth(), viewHeight);
    if (timed)
    {
      generateBoard(mines, cols * rows * 5 / 100, level);
    }
    else
    {
      generateBoard(mines, 0, level);
    }
    // Set after generation, since generateBoard's pickRandomCell does not use the counters.
    totalMines = mines;
    cellCount = cols * rows;
    flagsPlaced = 0;
    score = 0;
    this.timeLimit = timeLimit;
    this.cooldownLength = cooldownDuration;
    // The cooldown never runs shorter than 20000 ticks, whatever length is passed in.
    if (cooldownLength < 20000)
    {
      cooldownLength = 20000;
    }
    computeHud();
    setMode(MODE_NEW);
  }

  public GameBoard(Image sheet, Sprite[] sprites, int level, int cols, int rows,
                   byte[] cells, boolean timed, int score, int timeElapsed, int timeLeft,
                   int timeLimit, int cooldownDuration, int pendingAction, int cooldownEnd)
  {
    // Restores a saved game. loadBoard swaps in the saved array and rebuilds every counter and
    // neighbour count from its bits, so the array must hold boardCols*boardRows entries laid out
    // for the same cols and rows.
    bindSprites(sprites, level);
    this.timed = timed;
    offsetY = backgroundSprite.getHeight();
    viewHeight = GameScreen.getScreenHeight() - offsetY;
    initBoard(sheet, CELL, CELL, cols, rows, GameScreen.getScreenWidth(), viewHeight);
    computeHud();
    loadBoard(cells);
    this.timeElapsed = timeElapsed;
    if (this.timed)
    {
      // Remaining time is stored, so the time used is rebuilt from it; in untimed mode timeUsed
      // stays 0.
      timeUsed = timeLimit - timeLeft;
    }
    this.timeLimit = timeLimit;
    this.cooldownLength = cooldownDuration;
    if (cooldownLength < 20000)
    {
      cooldownLength = 20000;
    }
    this.score = score;
    this.pendingAction = pendingAction;
    this.cooldownEnd = cooldownEnd;
    // A save made before any cell was opened resumes in MODE_NEW, so the first open still clears
    // the area around it.
    if (openedCount == 0)
    {
      setMode(MODE_NEW);
      return;
    }
    setMode(MODE_PLAY);
  }

  /**
   * counterX is the x of the mine counter and rightGroupX the x of the right-hand group.
   * That group is 5 digit widths for the score, or 6 in untimed mode for icon, minutes, colon and
   * seconds. With 8-pixel digits on a 176-pixel screen, untimed mode gives 176-2-48 = 126.
   */
  private void computeHud()
  {
    int end = 5 * digitFont.getWidth();
    if (!timed)
    {
      end += digitFont.getWidth();
    }
    counterX = 2;
    rightGroupX = GameScreen.getScreenWidth() - 2 - end;
  }

  /**
   * Maps fixed indices of the shared sprite array, and the level's entries in
   * GameData.levelTable, to named fields; the array must hold at least 160 sprites because
   * indices 158 and 159 are read.
   */
  private void bindSprites(Sprite[] sprites, int level)
  {
    cursorSprites = new Sprite[3];
    cursorSprites[0] = sprites[0];
    cursorSprites[2] = sprites[2];
    cursorSprites[1] = sprites[1];
    backgroundSprite = sprites[GameData.levelTable[level][15]];
    digitFont = sprites[GameData.levelTable[level][21]];
    panelSprite = sprites[GameData.levelTable[level][22]];
    barSprite = sprites[GameData.levelTable[level][24]];
    frameSprite = sprites[GameData.levelTable[level][25]];
    barEndSprite = sprites[GameData.levelTable[level][18]];
    flagBarSprite = sprites[GameData.levelTable[level][20]];
    timeBarSprite = sprites[GameData.levelTable[level][19]];
    numberSprites = sprites[3];
    markerSprites = sprites[4];
    questionSprite = sprites[5];
    shadowSprite = sprites[7];
    mineSprite = sprites[8];
    flagSprite = sprites[9];
    bombSprite = sprites[10];
    revealSprite = sprites[11];
    crossSprite = sprites[12];
    blastSprite = sprites[159];
    tileSprite = sprites[6];
    probeSprite = sprites[13];
    timerSprite = sprites[14];
    effectSprites = new Sprite[8];
    effectSprites[3] = sprites[15];
    effectSprites[0] = sprites[16];
    effectSprites[4] = sprites[17];
    effectSprites[5] = sprites[18];
    effectSprites[6] = sprites[19];
    effectSprites[7] = sprites[20];
    effectSprites[1] = sprites[21];
    effectSprites[2] = sprites[22];
    winSprite = sprites[158];
  }

  /**
   * A -1 coordinate leaves that axis alone. Each axis is clamped to the playable margins, and the
   * draw position jumps to the target with no glide. The camera is centred on the cursor and
   * clamped between offsetPad and the board width minus screen minus offsetPad. For example, a
   * 280-pixel-wide board on a 176-pixel screen with cursor column 15 gives 210-88 = 122, which
   * clamps to 104.
   */
  private void setCursor(int col, int row)
  {
    if (col != cursorX || row != cursorY)
    {
      if (col != -1)
      {
        cursorX = col;
        if (cursorX < marginX)
        {
          cursorX = marginX;
        }
        else if (cursorX >= boardCols - marginX)
        {
          cursorX = boardCols - marginX - 1;
        }
        targetX = cursorX * CELL;
        drawX = targetX;
        viewX = targetX - (GameScreen.getScreenWidth() / 2);
        if (viewX < offsetPadX)
        {
          viewX = offsetPadX;
        }
        if (viewX > (boardCols * CELL - GameScreen.getScreenWidth()) - offsetPadX)
        {
          viewX = (boardCols * CELL - GameScreen.getScreenWidth())
                  - offsetPadX;
        }
        // Positions are computed in whole pixels and only moved to 24.8 fixed point at the end, so
        // the clamps above compare pixels.
        viewX <<= 8;
        drawX <<= 8;
        targetX <<= 8;
      }
      if (row != -1)
      {
        cursorY = row;
        if (cursorY < marginY)
        {
          cursorY = marginY;
        }
        else if (cursorY >= boardRows - marginY)
        {
          cursorY = boardRows - marginY - 1;
        }
        targetY = cursorY * CELL;
        drawY = targetY;
        viewY = targetY - (viewHeight / 2);
        if (viewY < offsetPadY)
        {
          viewY = offsetPadY;
        }
        if (viewY > (boardRows * CELL - viewHeight) - offsetPadY)
        {
          viewY = (boardRows * CELL - viewHeight) - offsetPadY;
        }
        viewY <<= 8;
        drawY <<= 8;
        targetY <<= 8;
      }
    }
  }

  public final int advance(int delta)
  {
    elapsedTicks += delta;
    if (mode == MODE_PLAY)
    {
      timeElapsed += delta;
      timeUsed += delta;
    }
    // While still waiting for the first open, every tick between 1000 and 1500 elapsed ticks
    // re-requests the same animation key.
    if ((mode == MODE_NEW) && (elapsedTicks > 1000) && (elapsedTicks < 1500))
    {
      setState(9);
    }
    if (timeBonusLeft <= 0)
    {
      // After a timed win, leftover time turns into score at 5 units per tick. A 50-tick frame
      // moves 250 units and adds 2 points; a call that moves fewer than 100 units adds none. When
      // nothing is left, the mode becomes MODE_DONE.
      if (timed && (mode == MODE_WIN))
      {
        int remaining = timeLimit - timeUsed;
        if (remaining > 0)
        {
          int add = delta * 5;
          if (add > remaining)
          {
            add = remaining;
          }
          score += add / 100;
          timeUsed += add;
        }
        else
        {
          setMode(MODE_DONE);
        }
      }
    }
    else if (timeBonusLeft > 0)
    {
      timeUsed -= TIME_BONUS_STEP_MS;
      timeBonusLeft -= TIME_BONUS_STEP_MS;
    }
    // The white overlay ends only after paint has really shown it. If a mine blast was under way,
    // every cell is revealed and the jitter restarts at 20.
    if (shakeTimer != -1)
    {
      shakeTimer += delta;
      if ((shakeTimer > 150) && overlayShown)
      {
        if (shaking)
        {
          revealAll(false);
          shakeFrames = 20;
        }
        shakeTimer = -1;
        overlayShown = false;
      }
    }
    else if (shakeActive && (timerSprite != null))
    {
      timerSprite.update(delta);
      if (timerSprite.isFinished())
      {
        setState(2);
        shakeActive = false;
      }
    }
    // A new random jitter offset is taken on every tick; the loop may drop several steps at once
    // when a large delta arrives.
    if (shakeFrames > 0)
    {
      shakeX = (DCField.getRandom() % shakeFrames) - ((shakeFrames / 2) + 1);
      shakeY = (DCField.getRandom() % shakeFrames) - ((shakeFrames / 2) + 1);
      shakeTick += delta;
      while ((shakeTick > 200) && (shakeFrames > 0))
      {
        shakeFrames -= 4;
        shakeTick -= 200;
        if (shakeFrames <= 0)
        {
          shakeFrames = 0;
          shakeTick = 0;
          shakeX = 0;
          shakeY = 0;
        }
      }
    }
    // Requests are handled before the glide moves on, and effect sprites update last, so a
    // request's effects start in the same tick.
    updateCursor(delta);
    updateAnimations(delta);
    return mode;
  }

  /**
   * Runs at most one queued request. It then moves the draw position 48 fixed-point units per tick
   * toward the target on each axis without overshooting; a 14-pixel step (3584 units) takes about
   * 75 ticks. Its return value tells whether anything moved.
   */
  private boolean updateCursor(int delta)
  {
    if (requestFlag)
    {
      flagAtCursor();
      requestFlag = false;
    }
    else if (requestOpen)
    {
      revealAtCursor();
      requestOpen = false;
    }
    else if (requestLongPress)
    {
      applyPendingAction();
      requestLongPress = false;
    }
    boolean moved = false;
    if (drawX < targetX)
    {
      moved = true;
      drawX += 48 * delta;
      if (drawX > targetX)
      {
        drawX = targetX;
      }
    }
    else if (drawX > targetX)
    {
      moved = true;
      drawX -= 48 * delta;
      if (drawX < targetX)
      {
        drawX = targetX;
      }
    }
    if (drawY < targetY)
    {
      moved = true;
      drawY += 48 * delta;
      if (drawY > targetY)
      {
        drawY = targetY;
      }
    }
    else if (drawY > targetY)
    {
      moved = true;
      drawY -= 48 * delta;
      if (drawY < targetY)
      {
        drawY = targetY;
      }
    }
    return moved;
  }

  /**
   * Runs only while the cooldown is still running. A mark needs flags left and a covered cursor
   * cell; it then fires event kind 5, which flags a mine there or opens a non-mine cell. A bomb
   * plays the blast effect and starts a cross effect on each covered mine in the 3x3 block inside
   * the outer frame.
   */
  private void applyPendingAction()
  {
    if (cooldownEnd - elapsedTicks > 0)
    {
      if ((pendingAction == ACTION_MARK) && (totalMines > flagsPlaced))
      {
        if (isCovered(cursorX, cursorY))
        {
          cooldownEnd = 0;
          pendingAction = 0;
          snapToCursor();
          setState(7);
          applyEvent(cursorX, cursorY, 5);
          return;
        }
      }
      else if (pendingAction == ACTION_BOMB)
      {
        cooldownEnd = 0;
        pendingAction = 0;
        setState(8);
        startEffect(cursorX, cursorY, blastSprite);
        for (int x = cursorX - 1; x <= cursorX + 1; x++)
        {
          for (int y = cursorY - 1; y <= cursorY + 1; y++)
          {
            if (x > 0 && x < boardCols - 1 && y > 0 && y < boardRows - 1
                    && isCovered(x, y) && isMine(x, y))
            {
              snapToCursor();
              applyEvent(x, y, 6);
            }
          }
        }
      }
    }
  }

  /**
   * Only records the key; paint latches it and consumeAction reports it.
   */
  private void setState(int key)
  {
    animId = key;
    pendingAnim = 0;
  }

  /**
   * If the cursor is still gliding, the cursor jumps to the tile tileUnderView gives and motion
   * stops, so cell actions use the cell the player sees.
   */
  public final void snapToCursor()
  {
    if (isMoving())
    {
      int[] pos = tileUnderView();
      cursorX = pos[0];
      cursorY = pos[1];
      drawX = cursorX * CELL << 8;
      drawY = cursorY * CELL << 8;
      targetX = drawX;
      targetY = drawY;
    }
    dirty = false;
  }

  /**
   * Type 0 records the fire press time (and toggles mine display while paused). Type 1 moves the
   * cursor, or requests an open when fire comes within DOUBLE_TAP_MS of that press. Type 3 with
   * raw code 50 requests a flag toggle during play. On any call, a recorded press older than the
   * window becomes a long-press request.
   */
  public final void onKey(int keyCode, int type)
  {
    if (frozen)
    {
      return;
    }
    if (type == 0)
    {
      int key = GameScreen.mapKey(keyCode);
      if (paused && (key == KEY_STAR))
      {
        toggleAllMines();
      }
      if ((key == KEY_LEFT) || (key == KEY_RIGHT) || (key == KEY_UP)
              || (key == KEY_DOWN))
      {
      }
      else if (key == KEY_FIRE)
      {
        lastTapTime = elapsedTicks;
      }
    }
    if (type == 1)
    {
      int key;
      if ((key = GameScreen.mapKey(keyCode)) == KEY_LEFT)
      {
        int[] pos = offsetCursor(cursorX, cursorY, -1, 0);
        setCursor(pos[0], pos[1]);
      }
      else if (key == KEY_RIGHT)
      {
        int[] pos = offsetCursor(cursorX, cursorY, 1, 0);
        setCursor(pos[0], pos[1]);
      }
      else if (key == KEY_UP)
      {
        int[] pos = offsetCursor(cursorX, cursorY, 0, -1);
        setCursor(pos[0], pos[1]);
      }
      else if (key == KEY_DOWN)
      {
        int[] pos = offsetCursor(cursorX, cursorY, 0, 1);
        setCursor(pos[0], pos[1]);
      }
      else if (key == KEY_FIRE && (lastTapTime != 0)
              && (elapsedTicks - lastTapTime < DOUBLE_TAP_MS))
      {
        requestOpen = true;
        DCField.resetKeyEventTimeCounter();
      }
    }
    if ((mode == MODE_NEW) || (mode == MODE_PLAY))
    {
      // Compares the raw keyCode, not the mapped key. In MODE_NEW it only resets the key timer and
      // never requests a flag toggle.
      if ((type == 3) && (keyCode == 50))
      {
        if (mode == MODE_PLAY)
        {
          requestFlag = true;
        }
        DCField.resetKeyEventTimeCounter();
      }
      if ((lastTapTime != 0) && (elapsedTicks - lastTapTime > DOUBLE_TAP_MS))
      {
        lastTapTime = 0;
        requestLongPress = true;
        DCField.resetKeyEventTimeCounter();
      }
    }
  }

  /**
   * Rounds a partly crossed tile up, toward the next cell. For example, drawX>>8 = 30 with
   * 14-pixel tiles gives 30/14 = 2 with remainder 2, so column 3.
   */
  private int[] tileUnderView()
  {
    int tCol = (drawX >> 8) / tileW;
    int tRow = (drawY >> 8) / tileH;
    if ((drawX >> 8) % tileW != 0)
    {
      tCol++;
    }
    if ((drawY >> 8) % tileH != 0)
    {
      tRow++;
    }
    return new int[]{tCol, tRow};
  }

  /**
   * Acts on the cell being reached if the cursor is still gliding. toggleFlag returns -1, 0 or +1
   * and only adds a flag while flags remain. When the last flag is placed, the game is won if
   * every flag is on a mine or all non-mine cells are open; otherwise key 12 is signalled.
   */
  private void flagAtCursor()
  {
    int x = cursorX;
    int y = cursorY;
    if (isMoving())
    {
      int[] pos = tileUnderView();
      x = pos[0];
      y = pos[1];
    }
    if ((mode == MODE_NEW) || (mode == MODE_PLAY))
    {
      flagsPlaced += toggleFlag(x, y, (totalMines - flagsPlaced) > 0);
      if (flagsPlaced == totalMines)
      {
        if ((countFlagsOnMines() == totalMines)
                || (openedCount == (cellCount - totalMines)))
        {
          startEffect(x, y, winSprite);
          setMode(MODE_WIN);
          return;
        }
        setState(12);
      }
    }
  }

  /**
   * openCell returns 9 for a mine, -2 for a flagged cell, a bonus roll for a bonus cell, or -1
   * otherwise. Rolls 4 to 7 score 200 halved (roll-4) times: 4 gives 200, 5 gives 100, 6 gives 50
   * and 7 gives 25.
   */
  private void revealAtCursor()
  {
    lastTapTime = 0;
    if ((mode == MODE_NEW) || (mode == MODE_PLAY))
    {
      int x = cursorX;
      int y = cursorY;
      if (isMoving())
      {
        int[] pos = tileUnderView();
        x = pos[0];
        y = pos[1];
      }
      cursorIndex = 2;
      cursorSprites[cursorIndex].setFrame(0);
      boolean clearAreaAround = mode == MODE_NEW;
      int result;
      if ((result = openCell(x, y, clearAreaAround)) == 9)
      {
        GameScreen.stopPlayer();
        setMode(MODE_DEAD);
      }
      else
      {
        if (result >= 0 && result >= 4)
        {
          int points = 200;
          for (int i = 0; i < result - 4; i++)
          {
            points /= 2;
          }
          score += points;
        }
        if (openedCount == (cellCount - totalMines))
        {
          setMode(MODE_WIN);
        }
      }
      // A first tap on a flagged cell opens nothing, so the board stays in MODE_NEW and the area
      // clearing still applies next time. A first open that wins keeps the win.
      if ((clearAreaAround) && (result != -2) && (mode == MODE_NEW))
      {
        setMode(MODE_PLAY);
      }
      cursorIndex = 2;
      cursorSprites[cursorIndex].setFrame(0);
    }
  }

  private boolean isMoving()
  {
    if ((drawX == targetX) && (drawY == targetY) && !dirty)
    {
      return false;
    }
    return true;
  }

  /**
   * Each press flips minesShown; switching back forces a full cache rebuild of the covered mine
   * cells.
   */
  private void toggleAllMines()
  {
    for (int x = 1; x < boardCols - 1; x++)
    {
      for (int y = 1; y < boardRows - 1; y++)
      {
        if (!isMine(x, y) || !isCovered(x, y))
        {
          continue;
        }
        if (!minesShown)
        {
          applyEvent(x, y, 8);
          continue;
        }
        needsRedraw = true;
      }
    }
    minesShown = !minesShown;
  }

  /**
   * The camera is clamped to one pixel short of the far edge and shifted by the shake jitter. The
   * cursor sprite is drawn at its fixed-point position relative to the camera, below the HUD strip
   * of height offsetY.
   */
  public final void paint(Graphics graphics)
  {
    if (shakeTimer > 0)
    {
      overlayShown = true;
      graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
    else
    {
      int camX = viewX >> 8;
      int camY = viewY >> 8;
      if (camX
              > ((boardCols * CELL - offsetPadX - GameScreen.getScreenWidth()) - 1))
      {
        camX = boardCols * CELL - offsetPadX - GameScreen.getScreenWidth()
                - 1;
      }
      if (camY
              > ((boardRows * CELL - offsetPadY - viewHeight) - 1))
      {
        camY = boardRows * CELL - offsetPadY - viewHeight - 1;
      }
      drawViewport(graphics, 0, offsetY, GameScreen.getScreenWidth(), viewHeight, camX + shakeX,
              camY + shakeY);
      cursorSprites[cursorIndex].paint(graphics, (drawX >> 8) - camX,
              offsetY + ((drawY >> 8) - camY));
      graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
    // Latching here means consumeAction only reports a key after a frame has been painted.
    if (animId != 0)
    {
      pendingAnim = animId;
      animId = 0;
    }
  }

  /**
   * Tiles the HUD background across the width, then draws the mines left (totalMines -
   * flagsPlaced) in 3 digits. Untimed mode adds an mm:ss clock; timed mode adds the score and two
   * bars. A dead game shows blank clock digits because timeElapsed is -1.
   */
  public final void paintHud(Graphics graphics, int y)
  {
    for (int x = 0; x < GameScreen.getScreenWidth(); x += backgroundSprite.getWidth())
    {
      backgroundSprite.paint(graphics, x, y);
    }
    int x = counterX;
    digitFont.setFrame(11);
    digitFont.paint(graphics, x, y);
    x += digitFont.getWidth() + 2;
    drawDigits(graphics, totalMines - flagsPlaced, 3, x, y);
    if (!timed)
    {
      int min = -1;
      int sec = -1;
      if (timeElapsed != -1)
      {
        min = timeElapsed / 60000;
        sec = timeElapsed / 1000 % 60;
      }
      x = rightGroupX;
      digitFont.setFrame(12);
      digitFont.paint(graphics, x, y);
      x += digitFont.getWidth() + 2;
      x += drawDigits(graphics, min, 2, x, y);
      digitFont.setFrame(10);
      digitFont.paint(graphics, x, y);
      drawDigits(graphics, sec, 2, x + digitFont.getWidth(), y);
      // Outside game mode 1, once the clock reaches MenuController.demoTime seconds this hands
      // over to DCField's buy() and drawing stops. A dead game's -1 clock gives -61, so it never
      // triggers.
      if (DChocMIDlet.getInstance().getGameMode() != 1
              && (min * 60 + sec) >= MenuController.demoTime)
      {
        DCField.getInstance().buy();
        return;
      }
      return;
    }
    drawDigits(graphics, score, 5, rightGroupX, y);
    int dy = digitFont.getHeight() - digitFont.getBaseline();
    dy += (barEndSprite.getHeight() - 4) / 2;
    // The time bar is a third of the screen wide and anchored at the right, so its yellow part
    // shrinks toward the right edge. For example, with barW 58 and half the time left, 29 pixels
    // are filled.
    int barW = GameScreen.getScreenWidth() / 3;
    int timeBarX = GameScreen.getScreenWidth() - barEndSprite.getWidth() - barW;
    graphics.setColor(0xFF0000);
    graphics.fillRect(timeBarX, y + dy, barW, 4);
    int remaining;
    if (timeUsed != -1 && (remaining = timeLimit - timeUsed) > 0)
    {
      int fillW = barW * remaining / timeLimit;
      graphics.setColor(0xFFFF00);
      graphics.fillRect(timeBarX + (barW - fillW), y + dy + 1, fillW, 3);
    }
    graphics.setColor(0x000000);
    graphics.drawRect(timeBarX, y + dy, barW, 4);
    barEndSprite.paint(graphics, timeBarX + barW - 1, y + offsetY);
    int cooldownBarX = timeBarSprite.getWidth();
    graphics.setColor(0xFF0000);
    graphics.fillRect(cooldownBarX, y + dy, barW, 4);
    int cooldown;
    // The cooldown bar shows only while an action is armed and its cooldown runs; it empties
    // toward the left, and the icon shows which action is armed.
    if ((cooldown = cooldownEnd - elapsedTicks) > 0 && (pendingAction != 0))
    {
      int fillW = barW * cooldown / cooldownLength;
      graphics.setColor(0xFFFF00);
      graphics.fillRect(cooldownBarX, y + dy + 1, fillW, 3);
      if (pendingAction == ACTION_MARK)
      {
        timeBarSprite.paint(graphics, cooldownBarX, y + dy);
      }
      else
      {
        flagBarSprite.paint(graphics, cooldownBarX, y + dy);
      }
    }
    graphics.setColor(0x000000);
    graphics.drawRect(cooldownBarX, y + dy, barW, 4);
  }

  // Draws the value right-aligned in the given number of digits; -1 shows blanks.
  private int drawDigits(Graphics graphics, int value, int digits, int x, int y)
  {
    // Digits are drawn from the rightmost slot leftward with leading zeros, so a value wider than
    // the field keeps only its low digits: 12345 in 3 digits shows 345. The returned width lets
    // callers move x past the field.
    int width = digitFont.getWidth();
    int total = digits * width;
    int px = x + (digits - 1) * width;
    do
    {
      if (value != -1)
      {
        digitFont.setFrame(value % 10);
        value /= 10;
      }
      else
      {
        digitFont.setFrame(12);
      }
      digitFont.paint(graphics, px, y);
      px -= width;
    }
    while (--digits > 0);
    return total;
  }

  /**
   * Adds a one-cell border, widens the grid to at least the number of cells the viewport shows
   * (plus 2 when a cell is cut off), and adjusts parity. With a 176-pixel screen (viewCols 14) and
   * cols 9: boardCols 11 becomes 14 with marginX 2, then parity raises it to 15 with marginX 3, so
   * columns 3 to 11 hold the 9 playable columns.
   */
  private void initBoard(Image sheetImage, int tileW, int tileH, int cols, int rows, int width, int height)
  {
    boardCols = cols + 2;
    boardRows = rows + 2;
    marginX = 1;
    marginY = 1;
    int viewCols = GameScreen.getScreenWidth() / CELL;
    int viewRows = viewHeight / CELL;
    if (GameScreen.getScreenWidth() % CELL != 0)
    {
      viewCols += 2;
    }
    if (viewHeight % CELL != 0)
    {
      viewRows += 2;
    }
    if (boardCols < viewCols)
    {
      marginX = (viewCols - boardCols) / 2 + 1;
      boardCols = viewCols;
    }
    // Keep the padded width with the same parity as the playfield so it stays centred.
    if (((boardCols & 1) != 0 || (cols & 1) != 0)
            && ((boardCols & 1) != 1 || (cols & 1) != 1))
    {
      boardCols++;
      if (marginX * 2 < boardCols - cols)
      {
        marginX = (boardCols - cols) / 2;
      }
    }
    if (boardRows < viewRows)
    {
      marginY = (viewRows - boardRows) / 2 + 1;
      boardRows = viewRows;
    }
    if (((boardRows & 1) != 0 || (rows & 1) != 0)
            && ((boardRows & 1) != 1 || (rows & 1) != 1))
    {
      boardRows++;
      if (marginY * 2 < boardRows - rows)
      {
        marginY = (boardRows - rows) / 2;
      }
    }
    // Centres a small playfield inside the padding. In the example above, (15*14-176)/2 = 17
    // pixels.
    if (cols * CELL < GameScreen.getScreenWidth()
            && boardCols * CELL > GameScreen.getScreenWidth())
    {
      offsetPadX = (boardCols * CELL - GameScreen.getScreenWidth()) / 2;
    }
    if (rows * CELL < viewHeight
            && boardRows * CELL > viewHeight)
    {
      offsetPadY = (boardRows * CELL - viewHeight) / 2;
    }
    cursorX = marginX;
    cursorY = marginY;
    targetX = (cursorX * CELL) << 8;
    targetY = (cursorY * CELL) << 8;
    drawX = targetX;
    drawY = targetY;
    viewX = (offsetPadX << 8);
    viewY = (offsetPadY << 8);
    this.sheet = sheetImage;
    this.tileW = tileW;
    this.tileH = tileH;
    viewportW = width;
    viewportH = height;
    // The cache is sized from the viewport, not the board, so it stays small on large boards.
    createCache(width, height);
    cells = new byte[boardCols * boardRows];
    cellMeta = new byte[boardCols * boardRows];
    tmpFlags = new byte[10];
    for (int l = 0; l < tmpFlags.length; l++)
    {
      tmpFlags[l] = 0;
    }
    needsRedraw = true;
  }

  /**
   * One spare column and row beyond the visible tiles lets the wrapping cache take a one-cell
   * scroll before the exposed strip is drawn. For example, 176/14 = 12 with a remainder, so 13
   * columns plus 1 gives 14.
   */
  private void createCache(int width, int height)
  {
    int cols = width / tileW;
    int rows = height / tileH;
    if (width % tileW != 0)
    {
      cols++;
    }
    if (height % tileH != 0)
    {
      rows++;
    }
    cacheCols = cols + 1;
    cacheRows = rows + 1;
    cacheImage = Image.createImage(cacheCols * tileW, cacheRows * tileH + extraH);
    cacheGraphics = cacheImage.getGraphics();
  }

  /**
   * The drawing helpers write to cacheGraphics directly, so after releaseCache this must run
   * before the board is painted again; it also forces a full rebuild.
   */
  public final void ensureCache()
  {
    if (cacheImage == null)
    {
      createCache(viewportW, viewportH);
      needsRedraw = true;
    }
  }

  public final void releaseCache()
  {
    cacheImage = null;
    cacheGraphics = null;
  }

  // A value of -1 leaves the corresponding array untouched.
  private void setCell(int x, int y, byte cellValue, byte metaValue)
  {
    // Writes outside the grid are dropped, and nothing is written when both values already match.
    if ((x < 0) || (x >= boardCols) || (y < 0) || (y >= boardRows))
    {
      return;
    }
    if ((getCellFlags(x, y) == cellValue) && (getCellMeta(x, y) == metaValue))
    {
      return;
    }
    if (cellValue != -1)
    {
      cells[y * boardCols + x] = cellValue;
    }
    if (metaValue != -1)
    {
      cellMeta[y * boardCols + x] = metaValue;
    }
  }

  private int getCellFlags(int x, int y)
  {
    // The mask gives 0 to 255, so tests of bit 0x80 work on the signed byte.
    return cells[y * boardCols + x] & 0xFF;
  }

  private int getCellMeta(int x, int y)
  {
    return cellMeta[y * boardCols + x] & 0xFF;
  }

  /**
   * In the end modes, or while minesShown is on, the shared flag and mine sprites animate. Queued
   * effects advance and free their slot when finished; a finished effect during a mine blast ends
   * the game as MODE_OVER. In the end modes, every mine or flagged cell in the cached region is
   * then redrawn each tick so animated frames reach the cache.
   */
  private void updateAnimations(int delta)
  {
    if ((mode == MODE_DEAD) || (mode == MODE_OVER)
            || (mode == MODE_WIN) || (mode == MODE_DONE) || minesShown)
    {
      flagSprite.update(delta);
      mineSprite.update(delta);
    }
    if (spriteQueue != null)
    {
      boolean crossUpdated = false;
      for (int spriteIndex = 0; spriteIndex < 10; spriteIndex++)
      {
        if (spriteQueue[spriteIndex] == null)
        {
          continue;
        }
        // Several cross effects share one sprite; advance it only once per frame.
        if (spriteQueue[spriteIndex] == crossSprite)
        {
          if (crossUpdated)
          {
            continue;
          }
          crossUpdated = true;
        }
        spriteQueue[spriteIndex].update(delta);
        if (!spriteQueue[spriteIndex].isFinished())
        {
          continue;
        }
        spriteQueue[spriteIndex] = null;
        if (shaking)
        {
          setMode(MODE_OVER);
          shaking = false;
        }
      }
    }
    int endCol = viewCol + cacheCols;
    int endRow = viewRow + cacheRows;
    if (endCol >= boardCols - marginX)
    {
      endCol = boardCols - marginX;
    }
    if (endRow >= boardRows - marginY)
    {
      endRow = boardRows - marginY;
    }
    for (int rowIndex = viewRow; rowIndex < endRow; rowIndex++)
    {
      int baseIndex = rowIndex * boardCols;
      for (int colIndex = viewCol; colIndex < endCol; colIndex++)
      {
        byte cellValue = cells[baseIndex + colIndex];
        if (((mode == MODE_DEAD) || (mode == MODE_WIN)
                || (mode == MODE_OVER) || (mode == MODE_DONE))
                && (isMine(colIndex, rowIndex) || isFlagged(colIndex, rowIndex)))
        {
          redrawTile(2, 1, false, colIndex, rowIndex, endCol, endRow,
                  cellValue);
        }
      }
    }
  }

  /**
   * With direct set and kind 1, a cell is redrawn together with its east, south and south-east
   * neighbours, because neighborMask makes those tiles depend on this cell's state. Otherwise the
   * tile is painted into its wrapped cache slot and, for some kinds, finished with drawCell.
   */
  private void redrawTile(int kind, int frame, boolean direct, int x, int y, int maxX, int maxY,
                          int value)
  {
    if (direct)
    {
      if (kind == 1)
      {
        drawCell(x, y, getCellFlags(x, y), cellMeta[y * boardCols + x]);
        if (x + 1 < maxX)
        {
          drawCell(x + 1, y, getCellFlags(x + 1, y), getCellMeta(x + 1, y));
        }
        if (y + 1 < maxY)
        {
          drawCell(x, y + 1, getCellFlags(x, y + 1), getCellMeta(x, y + 1));
        }
        if (x + 1 < maxX && y + 1 < maxY)
        {
          drawCell(x + 1, y + 1, getCellFlags(x + 1, y + 1), getCellMeta(x + 1, y + 1));
        }
        return;
      }
      if (kind >= 9)
      {
        drawCell(x, y, getCellFlags(x, y), cellMeta[y * boardCols + x]);
        return;
      }
    }
    else
    {
      int px = x % cacheCols * tileW;
      int py = y % cacheRows * tileH;
      if (kind != 1 && (kind < 9 || digitTable[8][frame] == -1))
      {
        if (kind != 2 && kind != 8)
        {
          if (kind == 3)
          {
            drawTileImage(cacheGraphics, getCellFlags(x, y) & 7, px, py);
            tileSprite.paint(cacheGraphics, px, py);
          }
          else if (kind == 7)
          {
            drawTileImage(cacheGraphics, getCellFlags(x, y) & 7, px, py);
            tileSprite.paint(cacheGraphics, px, py);
          }
        }
        else
        {
          // value is the caller's cell byte. A flagged mine gets the mine sprite, an unflagged
          // mine the question sprite, and a flagged non-mine the flag sprite.
          drawTileImage(cacheGraphics, value & 7, px, py);
          if ((value & 0x20) == 32 && (value & 0x40) == 64)
          {
            mineSprite.paint(cacheGraphics, px, py);
          }
          else if ((value & 0x40) == 64)
          {
            questionSprite.paint(cacheGraphics, px, py);
          }
          else if ((value & 0x20) == 32)
          {
            flagSprite.paint(cacheGraphics, px, py);
          }
        }
      }
      else
      {
        if (kind > 9)
        {
          kind = 9;
        }
        drawTileImage(cacheGraphics, 20, px, py);
        int tile = digitTable[kind - 1][frame] & 0xFF;
        drawTileImage(cacheGraphics, tile, px, py);
      }
      if (kind >= 9)
      {
        drawCell(x, y, value, getCellMeta(x, y));
        return;
      }
      if (kind == 4)
      {
        drawCell(x, y, value, getCellMeta(x, y));
        bombSprite.paint(cacheGraphics, px, py);
        return;
      }
      if (kind == 5)
      {
        drawCell(x, y, value, getCellMeta(x, y));
        return;
      }
      if (kind == 6)
      {
        drawCell(x, y, value, getCellMeta(x, y));
      }
    }
  }

  /**
   * The camera is clamped to the board's pixel size and turned into a top-left cell. A jump of
   * more than one cell, or a pending needsRedraw, rebuilds the cache through four redrawRegion
   * calls; a one-cell scroll only redraws the exposed column or row strip.
   */
  private void drawViewport(Graphics graphics, int x, int y, int viewWidth,
                            int viewHeight, int camX, int camY)
  {
    if (camX < 0)
    {
      camX = 0;
    }
    if (camY < 0)
    {
      camY = 0;
    }
    if (camX + viewportW >= boardCols * tileW + extraW)
    {
      camX = boardCols * tileW + extraW - viewportW;
    }
    if (camY + viewportH >= boardRows * tileH + extraH)
    {
      camY = boardRows * tileH + extraH - viewportH;
    }
    int newCol = camX / tileW;
    int newRow = camY / tileH;
    int dx = newCol - viewCol;
    int dy = newRow - viewRow;
    // The cache is a wrapping tile buffer: small scrolls only redraw the exposed strip.
    if (needsRedraw || dx > 1 || dy > 1 || dx < -1 || dy < -1)
    {
      needsRedraw = false;
      int cols = cacheCols - newCol;
      int rows = cacheRows - newRow;
      int cellX = newCol * tileW;
      int cellY = newRow * tileH;
      redrawRegion(cellX, cellY, newCol, newRow, cols, rows);
      redrawRegion(cellX, cellY - newRow * tileH, newCol, newRow + rows, cols,
              newRow);
      redrawRegion(cellX - newCol * tileW, cellY, newCol + cols, newRow, newCol,
              rows);
      redrawRegion(cellX - newCol * tileW, cellY - newRow * tileH, newCol + cols,
              newRow + rows, newCol, newRow);
    }
    else
    {
      if (dx > 0)
      {
        redrawRegion((newCol - 1) % cacheCols * tileW, newRow % cacheRows * tileH,
                viewCol + cacheCols, newRow, newCol - viewCol, viewRow + cacheRows
                        - newRow);
      }
      else if (dx < 0)
      {
        redrawRegion(newCol % cacheCols * tileW, newRow % cacheRows * tileH, newCol,
                newRow, viewCol - newCol, viewRow + cacheRows - newRow);
      }
      if (dy > 0)
      {
        redrawRegion(newCol % cacheCols * tileW,
                (newRow - 1) % cacheRows * tileH, newCol, viewRow + cacheRows,
                cacheCols, newRow - viewRow);
      }
      else if (dy < 0)
      {
        redrawRegion(newCol % cacheCols * tileW, newRow % cacheRows * tileH, newCol,
                newRow, cacheCols, viewRow - newRow);
      }
    }
    viewCol = newCol;
    viewRow = newRow;
    // Because the cache wraps, it is blitted four times so that its quadrants line up on screen.
    // With a 196-pixel cache and camX 250, localX is 54, so copies land at -54 and 142.
    int chunkW = cacheCols * tileW;
    int chunkH = cacheRows * tileH;
    int localX = camX % chunkW;
    int localY = camY % chunkH;
    int baseX = -localX;
    int baseY = -localY;
    int offsetX = chunkW - localX;
    int offsetY = chunkH - localY;
    graphics.setClip(x, y, viewWidth, viewHeight);
    graphics.drawImage(cacheImage, x + baseX, y + baseY,
            Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(cacheImage, x + offsetX, y + baseY,
            Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(cacheImage, x + baseX, y + offsetY,
            Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(cacheImage, x + offsetX, y + offsetY,
            Graphics.LEFT | Graphics.TOP);
    if (spriteQueue != null)
    {
      for (int i = 0; i < 10; i++)
      {
        if (spriteQueue[i] == null)
        {
          continue;
        }
        // Effects are drawn over the board at their cell's pixel position relative to the camera.
        int spriteX = queueX[i] * CELL - camX;
        int spriteY = queueY[i] * CELL - camY;
        spriteQueue[i].paint(graphics, x + spriteX, y + spriteY);
      }
    }
  }

  /**
   * Draws a block of board cells into the cache. A zero-sized block returns at once, and the block
   * is clipped to the grid. Border cells use sheet tile 18 plus their variant; all other cells go
   * through drawCell.
   */
  private void redrawRegion(int cellX, int cellY, int col, int row, int cols,
                            int rows)
  {
    if (cols == 0 || rows == 0)
    {
      return;
    }
    int startTileX = cellX / tileW;
    int startTileY = cellY / tileH;
    if (col < 0)
    {
      col = 0;
    }
    if (row < 0)
    {
      row = 0;
    }
    if (col + cols > boardCols)
    {
      cols = boardCols - col;
    }
    if (row + rows > boardRows)
    {
      rows = boardRows - row;
    }
    int baseIndex = col + row * boardCols;
    int cellRow = row;
    int tileY = startTileY;
    for (int r = 0; r < rows; r++)
    {
      int tileX = startTileX;
      int xIndex = col;
      int cellIndex = baseIndex;
      for (int c = 0; c < cols; c++)
      {
        if (cellIndex >= 0 && cellIndex < cells.length && xIndex >= 0
                && xIndex < boardCols && cellRow >= 0 && cellRow < boardRows)
        {
          int value = cells[cellIndex] & 0xFF;
          int meta = cellMeta[cellIndex] & 0xFF;
          if ((value & 0x10) == 16)
          {
            int px = tileX % cacheCols * tileW;
            int py = tileY % cacheRows * tileH;
            drawTileImage(cacheGraphics, 18 + (value & 7), px, py);
          }
          else
          {
            drawCell(xIndex, cellRow, value, meta);
          }
        }
        xIndex++;
        cellIndex++;
        tileX++;
      }
      cellRow++;
      tileY++;
      baseIndex += boardCols;
    }
  }

  /**
   * Border cells and the outermost frame are skipped. isLocked always returns false, so the first
   * branch depends only on the opened bit. An opened cell uses tile 11 plus neighborMask (tiles 11
   * to 17), then shows the question sprite if it holds a mine, or its count: the marker frame when
   * the cell is next to a bonus, otherwise the number frame. A covered cell uses its variant tile,
   * plus the shadow sprite when flagged.
   */
  private void drawCell(int x, int y, int value, int meta)
  {
    if ((value & 0x10) == 16)
    {
      return;
    }
    if ((x <= 0) || (x >= boardCols - 1) || (y <= 0) || (y >= boardRows - 1))
    {
      return;
    }
    boolean opened = (value & 0x80) == 128 && !isLocked();
    int px = x % cacheCols * tileW;
    int py = y % cacheRows * tileH;
    int tileIndex;
    if (opened)
    {
      tileIndex = 11 + neighborMask(x, y, cells, boardCols);
    }
    else
    {
      tileIndex = value & 7;
    }
    drawTileImage(cacheGraphics, tileIndex, px, py);
    if (opened)
    {
      if ((value & 0x40) == 64)
      {
        questionSprite.paint(cacheGraphics, px, py);
      }
      else if ((meta & 15) != 0)
      {
        if ((meta & 0x80) == 128)
        {
          markerSprites.setFrame((meta & 127) - 1);
          markerSprites.paint(cacheGraphics, px, py);
        }
        else
        {
          numberSprites.setFrame(meta - 1);
          numberSprites.paint(cacheGraphics, px, py);
        }
      }
    }
    if (!opened && (value & 0x20) == 32)
    {
      shadowSprite.paint(cacheGraphics, px, py);
    }
  }

  // Picks the opened-tile variant from which west/north/north-west neighbours are still covered.
  private static int neighborMask(int x, int y, byte[] cells, int cols)
  {
    // When all three neighbours are opened the result is 0 (tile 11); with only the north
    // neighbour covered it is 1 (tile 12).
    boolean neighborWest = isCoveredCell(x - 1, y, cells, cols);
    boolean neighborNorth = isCoveredCell(x, y - 1, cells, cols);
    boolean neighborNW = isCoveredCell(x - 1, y - 1, cells, cols);
    if (neighborNorth && neighborWest)
    {
      return 5;
    }
    if (neighborNorth && neighborNW)
    {
      return 2;
    }
    if (neighborNorth)
    {
      return 1;
    }
    if (neighborWest && neighborNW)
    {
      return 4;
    }
    if (neighborWest)
    {
      return 6;
    }
    if (neighborNW)
    {
      return 3;
    }
    return 0;
  }

  /**
   * Returns true while the opened bit 0x80 is clear, so while the cell is covered. Negative
   * coordinates give false, and there is no upper bound check, so callers must stay inside the
   * grid.
   */
  private static boolean isCoveredCell(int x, int y, byte[] cells, int cols)
  {
    if (cells == null || x < 0 || y < 0)
    {
      return false;
    }
    if ((cells[y * cols + x] & 0x80) != 128)
    {
      return true;
    }
    return false;
  }

  /**
   * The sheet is read as a row-major grid of tiles. On a 140-pixel-wide sheet (10 tiles per row),
   * tile 18 comes from (112, 14). The clip limits drawing to one tile, and the whole sheet is
   * drawn offset so that only that tile shows.
   */
  private void drawTileImage(Graphics graphics, int tileIndex, int px, int py)
  {
    int tilesPerRow = sheet.getWidth() / tileW;
    int srcX = tileIndex % tilesPerRow * tileW;
    int srcY = tileIndex / tilesPerRow * tileH;
    clipGraphics(graphics, px, py, tileW, tileH);
    graphics.drawImage(sheet, px - srcX, py - srcY,
            Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Trims the clip only against the left, top and cache height.
   */
  private void clipGraphics(Graphics graphics, int x, int y, int width, int height)
  {
    if (x < 0)
    {
      width += x;
      x = 0;
    }
    if (y < 0)
    {
      height += y;
      y = 0;
    }
    if (y + height > cacheImage.getHeight())
    {
      height = cacheImage.getHeight() - y;
    }
    graphics.setClip(x, y, width, height);
  }

  private int openCell(int x, int y, boolean firstOpen)
  {
    comboCount = 0;
    visited = new boolean[boardCols][boardRows];
    if (!(x < marginX || x >= boardCols - marginX || y < marginY
            || y >= boardRows - marginY))
    {
      // isCovered false means the cell is already open. An opened number is chorded: its covered
      // neighbours that are flagged are counted, and if there are at least as many as the count,
      // every unflagged covered neighbour is opened. A mine among them makes the result 9;
      // otherwise the last bonus roll, or -1, is returned.
      if (!isCovered(x, y) && (getCellMeta(x, y) & 0x7f) > 0)
      {
        int[][] pos = neighborsOf(x, y);
        int countNeighbors = getCellMeta(x, y) & 0x7f;
        int countFlags = 0;
        int result = -1;
        for (int i = 0; i < pos.length && pos[i][0] != -1; i++)
        {
          if (isFlagged(pos[i][0], pos[i][1]))
          {
            countFlags++;
          }
        }
        // Enough flags around an opened number: open the remaining covered neighbours.
        if (countFlags >= countNeighbors)
        {
          for (int i = 0; i < pos.length && pos[i][0] != -1; i++)
          {
            if (isFlagged(pos[i][0], pos[i][1]))
            {
              continue;
            }
            uncoverCell(pos[i][0], pos[i][1]);
            if (isMine(pos[i][0], pos[i][1]))
            {
              applyEvent(pos[i][0], pos[i][1], 7);
              result = 9;
            }
            else if (isBonus(pos[i][0], pos[i][1]))
            {
              result = triggerEvent(pos[i][0], pos[i][1], 0);
            }
            floodFill(pos[i][0], pos[i][1], 0);
          }
        }
        return result;
      }
      if (isFlagged(x, y))
      {
        return -2;
      }
      // Runs only on the first open, before the cell itself is opened, so that no mine or bonus
      // remains in the 3x3 block.
      if (firstOpen)
      {
        clearAround(x, y);
      }
      uncoverCell(x, y);
      if (isMine(x, y))
      {
        snapToCursor();
        applyEvent(x, y, 7);
        return 9;
      }
      if (isBonus(x, y))
      {
        return triggerEvent(x, y, 0);
      }
      // uncoverCell has already opened the start cell; floodFill still spreads from it because
      // opened cells with a zero count are expanded.
      floodFill(x, y, 0);
    }
    return -1;
  }

  /**
   * True while the cell is still covered.
   */
  private boolean isCovered(int x, int y)
  {
    return isCoveredCell(x, y, cells, boardCols);
  }

  /**
   * Consumes a bonus cell: XOR clears its bit 8 and the neighbour counts drop by one. The random
   * roll is then steered. Roll 0 rerolls to 1 to 3 when the time is used up or under 20000. Rolls
   * 1 and 2 become 3 to 5 while a cooldown runs, and roll 1 does the same when no flags remain.
   * Roll 3 becomes 4 when no flags remain or few covered cells are left.
   */
  private int triggerEvent(int x, int y, int k)
  {
    int flags = getCellFlags(x, y);
    setCell(x, y, (byte) (flags ^ 8), (byte) -1);
    adjustCounts(x, y, -1);
    int roll = (DCField.getRandom() % 8);
    if (roll == 0 && (timeUsed >= timeLimit || timeUsed < 20000))
    {
      roll = (DCField.getRandom() % 3) + 1;
    }
    if ((roll == 1 || roll == 2) && elapsedTicks <= cooldownEnd
            || roll == 1 && totalMines <= flagsPlaced)
    {
      roll = (DCField.getRandom() % 3) + 3;
    }
    if (roll == 3 && (totalMines <= flagsPlaced
            || (cellCount - openedCount) <= (totalMines + 2)))
    {
      roll = 4;
    }
    // Every roll of 4 or more is replaced by 4 plus a quarter step of time used. For example,
    // 30000 used of 100000 gives 120000/100000 = 1, so roll 5, which scores 100 in revealAtCursor.
    if (roll >= 4)
    {
      int value = (timeUsed * 4) / timeLimit;
      if (value > 3)
      {
        value = 3;
      }
      roll = 4 + value;
    }
    if (roll == 1 || roll == 2)
    {
      pendingAction = roll;
      cooldownEnd = elapsedTicks + cooldownLength;
    }
    if (roll == 3)
    {
      snapToCursor();
    }
    // Event 9+roll plays effectSprites[roll]. The flood fill then starts again from this cell with
    // fresh marks, because its neighbour counts just changed.
    applyEvent(x, y, (9 + roll));
    visited = new boolean[boardCols][boardRows];
    floodFill(x, y, k);
    if (roll == 0)
    {
      setState(4);
    }
    else if (roll == 1)
    {
      setState(5);
    }
    else if (roll == 2)
    {
      setState(6);
    }
    else if (roll >= 4)
    {
      setState(3);
    }
    else if (roll == 3)
    {
      setState(11);
    }
    return roll;
  }

  /**
   * Kind 7 (mine opened) arms the blast and probe effect. Kind 4 plays the bomb sprite, and kind 6
   * plays only the cross sprite. Kind 5 flags a covered, unflagged mine and counts it toward the
   * win, or opens a non-mine cell. Other kinds below 9 do nothing more, and kinds 9 and up play
   * effectSprites[kind-9].
   */
  private void applyEvent(int x, int y, int kind)
  {
    if (kind == 7)
    {
      shaking = true;
      startEffect(x, y, probeSprite);
    }
    if (kind == 4)
    {
      startEffect(x, y, bombSprite);
      return;
    }
    if (kind == 5)
    {
      startEffect(x, y, revealSprite);
      if (!isMine(x, y) || isFlagged(x, y))
      {
        if (!isMine(x, y))
        {
          openCell(x, y, false);
        }
        return;
      }
      toggleFlag(x, y, true);
      flagsPlaced++;
      if (flagsPlaced == totalMines)
      {
        if ((countFlagsOnMines() == totalMines)
                || (openedCount == (cellCount - totalMines)))
        {
          setMode(MODE_WIN);
          return;
        }
        setState(12);
        return;
      }
      return;
    }
    if (kind == 6)
    {
      startEffect(x, y, crossSprite);
      return;
    }
    if (kind < 9)
    {
      return;
    }
    int spriteIndex = kind - 9;
    startEffect(x, y, effectSprites[spriteIndex]);
    // Effect 3 flags a random covered, unflagged mine. The search repeats until it finds one, so
    // it relies on one existing; triggerEvent only lets roll 3 through while flags remain.
    if (spriteIndex == 3)
    {
      setState(11);
      int mx = 0;
      int my = 0;
      boolean valid = false;
      while (!valid)
      {
        mx = DCField.getRandom() % boardCols;
        my = DCField.getRandom() % boardRows;
        valid = isMine(mx, my) && isCovered(mx, my) && !isFlagged(mx, my);
      }
      toggleFlag(mx, my, true);
      flagsPlaced++;
      if (flagsPlaced == totalMines)
      {
        if ((countFlagsOnMines() == totalMines)
                || (openedCount == (cellCount - totalMines)))
        {
          startEffect(x, y, winSprite);
          setMode(MODE_WIN);
          return;
        }
        setState(12);
      }
      return;
    }
    // Effect 0 gives time back, capped at the time used so far. With timeUsed 12000, timeBonusLeft
    // becomes 12000, which returns timeUsed to 0 rather than below it.
    if ((spriteIndex == 0) && (timeUsed < timeLimit))
    {
      timeBonusLeft = TIME_BONUS_MS;
      if (timeUsed - timeBonusLeft < 0)
      {
        timeBonusLeft -= (timeBonusLeft - timeUsed);
      }
    }
  }

  /**
   * Allocates the 10-slot ring on first use. The sprite is written at queueHead, overwriting that
   * slot if the ring was full, and the head then moves to the next empty slot, giving up after one
   * wrap. setFrame(0) restarts the shared Sprite object, so earlier slots that use the same sprite
   * restart too.
   */
  private void startEffect(int x, int y, Sprite sprite)
  {
    if (sprite == null)
    {
      return;
    }
    if (spriteQueue == null)
    {
      spriteQueue = new Sprite[10];
      queueX = new int[10];
      queueY = new int[10];
    }
    spriteQueue[queueHead] = sprite;
    spriteQueue[queueHead].setFrame(0);
    queueX[queueHead] = x;
    queueY[queueHead] = y;
    boolean wrapped = false;
    while (spriteQueue[queueHead] != null)
    {
      queueHead++;
      if (queueHead >= 10)
      {
        queueHead = 0;
        if (wrapped)
        {
          break;
        }
        wrapped = true;
      }
    }
  }

  /**
   * Iterative fill using an explicit stack. A popped cell is skipped if it is a border, already
   * visited, flagged, or an opened cell with a nonzero count. Otherwise it is opened, and a
   * zero-count cell pushes its 8 neighbours. Callers must supply fresh visited marks. If any
   * popped cell is next to a bonus, key 10 is signalled instead of 1.
   */
  private void floodFill(int x, int y, int k)
  {
    boolean nearBonus = false;
    floodStack = null;
    System.gc();
    if (floodStack == null)
    {
      floodStack = new Stack();
    }
    floodStack.push(new int[] { x, y, k });
    while (!floodStack.isEmpty())
    {
      int[] pos;
      int cx = (pos = (int[]) floodStack.pop())[0];
      int cy = pos[1];
      byte flags = (byte) getCellFlags(cx, cy);
      k = pos[2];
      if ((getCellMeta(cx, cy) & 0x80) == 128)
      {
        nearBonus = true;
      }
      if (!((flags & 0x10) == 16 || visited[cx][cy] || (flags & 0x20) == 32
              || (flags & 0x80) == 128 && (getCellMeta(cx, cy) & 0x7f) != 0))
      {
        if (uncoverCell(cx, cy))
        {
          k -= 25;
        }
        visited[cx][cy] = true;
        if ((getCellMeta(cx, cy) & 0x7f) == 0)
        {
          floodStack.push(new int[] { cx + 1, cy, k });
          floodStack.push(new int[] { cx + 1, cy + 1, k });
          floodStack.push(new int[] { cx, cy + 1, k });
          floodStack.push(new int[] { cx - 1, cy + 1, k });
          floodStack.push(new int[] { cx - 1, cy, k });
          floodStack.push(new int[] { cx - 1, cy - 1, k });
          floodStack.push(new int[] { cx, cy - 1, k });
          floodStack.push(new int[] { cx + 1, cy - 1, k });
        }
      }
    }
    if (nearBonus)
    {
      setState(10);
      return;
    }
    setState(1);
  }

  /**
   * Lists the covered cells of the 3x3 block inside the playable area, the centre included. When
   * fewer than 9 are found, a -1 entry ends the list.
   */
  private int[][] neighborsOf(int x, int y)
  {
    int[][] positions = new int[9][2];
    int count = 0;
    for (int dx = x - 1; dx <= x + 1; dx++)
    {
      for (int dy = y - 1; dy <= y + 1; dy++)
      {
        if (dx < marginX || dx >= boardCols - marginX || dy < marginY
                || dy >= boardRows - marginY || !isCovered(dx, dy))
        {
          continue;
        }
        positions[count][0] = dx;
        positions[count][1] = dy;
        count++;
      }
    }
    if (count < positions.length)
    {
      positions[count][0] = -1;
      positions[count][1] = -1;
    }
    return positions;
  }

  // Moves mines and bonus cells out of the 3x3 area around the first opened cell.
  private void clearAround(int x, int y)
  {
    int[][] moved = new int[9][2];
    int[][] replacements = new int[9][2];
    int count = 0;
    for (int dx = x - 1; dx <= x + 1; dx++)
    {
      for (int dy = y - 1; dy <= y + 1; dy++)
      {
        if (dx < marginX || dx >= boardCols - marginX || dy < marginY
                || dy >= boardRows - marginY)
        {
          continue;
        }
        boolean wasMine = isMine(dx, dy);
        boolean wasBonus = isBonus(dx, dy);
        if (!wasMine && !wasBonus)
        {
          continue;
        }
        moved[count][0] = dx;
        moved[count][1] = dy;
        replacements[count] = pickRandomCell(x - 1, y - 1, 3, 3, wasMine);
        // Masking to the variant also clears any flag or opened bit. The replacement is placed
        // first, then the counts are moved from the old cells to the new ones.
        setCell(dx, dy, (byte) (getCellFlags(dx, dy) & 7), (byte) -1);
        count++;
      }
    }
    for (int j = 0; j < count; j++)
    {
      adjustCounts(moved[j][0], moved[j][1], -1);
      adjustCounts(replacements[j][0], replacements[j][1], 1);
    }
  }

  /**
   * Border cells get a variant plus bits 0x10 and 0x80, so they draw as border and count as
   * opened. Level 3 uses a checkerboard of variants 0 and 1. Level 1 rejects any variant equal to
   * one of the three cells to its left or above, which are already set because x is the outer
   * loop. Playable cells get variants 0 to 4 and a count of 0.
   */
  private void generateBoard(int mines, int extra, int level)
  {
    for (int x = 0; x < boardCols; x++)
    {
      for (int y = 0; y < boardRows; y++)
      {
        if (y < marginY || x < marginX || y >= boardRows - marginY
                || x >= boardCols - marginX)
        {
          byte value;
          if (level == 3)
          {
            if (x % 2 == 0 && y % 2 == 0 || x % 2 != 0 && y % 2 != 0)
            {
              value = 0;
            }
            else
            {
              value = 1;
            }
          }
          else if (level == 1)
          {
            do
            {
              value = (byte) (DCField.getRandom() % 7);
              for (int k = 1; k < 4; k++)
              {
                if (x > k - 1 && (getCellFlags(x - k, y) & 7) == value
                        || y > k - 1 && (getCellFlags(x, y - k) & 7) == value)
                {
                  value = -1;
                }
              }
            } while (value == -1);
          }
          else
          {
            value = (byte) (DCField.getRandom() % 7);
          }
          value |= 16;
          setCell(x, y, (byte) (value | 128), (byte) 0);
          continue;
        }
        setCell(x, y, (byte) (DCField.getRandom() % 5), (byte) 0);
      }
    }
    // Mines are placed first, then bonus cells, avoiding the block of columns and rows -1 to 1.
    // Neighbour counts are added only after every cell is placed.
    int[][] positions = new int[mines + extra][2];
    for (int i = 0; i < mines + extra; i++)
    {
      positions[i] = pickRandomCell(-1, -1, 3, 3, i < mines);
    }
    for (int i = 0; i < positions.length; i++)
    {
      adjustCounts(positions[i][0], positions[i][1], 1);
    }
  }

  /**
   * Border cells are skipped. Each mine and each bonus cell adds one to its neighbours' counts,
   * and flags, opened cells and playable cells are counted.
   */
  private void loadBoard(byte[] cells)
  {
    this.cells = cells;
    cellCount = 0;
    totalMines = 0;
    flagsPlaced = 0;
    openedCount = 0;
    for (int y = 0; y < boardRows; y++)
    {
      for (int x = 0; x < boardCols; x++)
      {
        int value;
        if (((value = getCellFlags(x, y)) & 0x10) != 16)
        {
          if ((value & 0x40) == 64)
          {
            adjustCounts(x, y, 1);
            totalMines++;
          }
          if ((value & 8) == 8)
          {
            adjustCounts(x, y, 1);
          }
          if ((value & 32) == 32)
          {
            flagsPlaced++;
          }
          if ((value & 128) == 128)
          {
            openedCount++;
          }
          cellCount++;
        }
      }
    }
  }

  /**
   * Changes the count of each playable neighbour by delta, clamped at 0. The next-to-bonus bit is
   * recomputed with hasBonusNear only when it could change. An opened neighbour is redrawn, and if
   * its count falls to 0 a flood fill from it opens the area it now clears.
   */
  private void adjustCounts(int x, int y, int delta)
  {
    for (int dx = x - 1; dx <= x + 1; dx++)
    {
      for (int dy = y - 1; dy <= y + 1; dy++)
      {
        if (dx < marginX || dx >= boardCols - marginX || dy < marginY
                || dy >= boardRows - marginY || dx == x && dy == y)
        {
          continue;
        }
        byte meta;
        boolean nearBonus = ((meta = (byte) getCellMeta(dx, dy)) & 0x80) == 128;
        byte count;
        if ((count = (byte) ((meta & 0x7f) + delta)) <= 0)
        {
          count = 0;
          nearBonus = false;
        }
        if (nearBonus && delta < 0 || !nearBonus && delta > 0)
        {
          nearBonus = hasBonusNear(dx, dy);
        }
        if (nearBonus)
        {
          count |= 128;
        }
        setCell(dx, dy, (byte) -1, count);
        if (!isCovered(dx, dy))
        {
          drawCell(dx, dy, getCellFlags(dx, dy), count);
          if (count == 0)
          {
            visited = new boolean[boardCols][boardRows];
            floodFill(dx, dy, 0);
          }
        }
      }
    }
  }

  /**
   * Whether any neighbour inside the outer frame has the bonus bit 8.
   */
  private boolean hasBonusNear(int x, int y)
  {
    for (int dx = x - 1; dx <= x + 1; dx++)
    {
      for (int dy = y - 1; dy <= y + 1; dy++)
      {
        if (dx > 0 && dx < boardCols - 1 && dy > 0 && dy < boardRows - 1
                && (dx != x || dy != y) && isBonus(dx, dy))
        {
          return true;
        }
      }
    }
    return false;
  }

  // Places a mine or bonus cell at a random free spot outside the given rectangle.
  private int[] pickRandomCell(int x, int y, int w, int h, boolean mine)
  {
    // Retries until the cell is outside the rectangle and holds no mine or bonus, so at least one
    // such cell must exist. A new variant of 0 to 2 replaces the old one, and meta is left
    // unchanged.
    int[] pos = new int[2];
    int cx;
    int cy;
    do
    {
      cx = (DCField.getRandom() % (boardCols - marginX * 2)) + marginX;
      cy = (DCField.getRandom() % (boardRows - marginY * 2)) + marginY;
    } while (cx >= x && cx < x + w && cy >= y && cy < y + h || isMine(cx, cy)
            || isBonus(cx, cy));
    pos[0] = cx;
    pos[1] = cy;
    byte variant = (byte) (DCField.getRandom() % 3);
    byte value;
    if (mine)
    {
      value = (byte) (variant | 64);
    }
    else
    {
      value = (byte) (variant | 8);
    }
    setCell(cx, cy, value, (byte) -1);
    return pos;
  }

  /**
   * Opens a covered, non-border cell and counts it. A non-mine cell scores the combo points in
   * timed mode. It returns true only when the cell is inside the cached region and has been
   * redrawn directly; border or already opened cells are left as they are.
   */
  private boolean uncoverCell(int x, int y)
  {
    int flags;
    if (((flags = getCellFlags(x, y)) & 0x10) != 16
            && (flags & 0x80) != 128 && !isLocked())
    {
      int opened = flags | 0x80;
      setCell(x, y, (byte) opened, (byte) -1);
      openedCount++;
      int maxX = viewCol + cacheCols;
      int maxY = viewRow + cacheRows;
      if (maxX > boardCols)
      {
        maxX = boardCols;
      }
      if (maxY > boardRows)
      {
        maxY = boardRows;
      }
      if (x >= viewCol && x < maxX && y >= viewRow && y < maxY)
      {
        if (timed && (opened & 0x40) == 0)
        {
          comboCount++;
          score += (comboCount - 1) / 10 + 1;
        }
        redrawTile(1, 0, true, x, y, maxX, maxY,
                getCellFlags(x, y));
        return true;
      }
      if ((opened & 0x40) == 0 && timed && (opened & 0x40) == 0)
      {
        comboCount++;
        score += (comboCount - 1) / 10 + 1;
      }
    }
    return false;
  }

  private static boolean isLocked()
  {
    return false;
  }

  private boolean isMine(int x, int y)
  {
    return (getCellFlags(x, y) & 0x40) == 64;
  }

  private boolean isBonus(int x, int y)
  {
    return (getCellFlags(x, y) & 8) == 8;
  }

  private int[] offsetCursor(int x, int y, int dx, int dy)
  {
    int[] pos = new int[2];
    pos[0] = x + dx;
    pos[1] = y + dy;
    if (pos[0] < marginX)
    {
      pos[0] = marginX;
    }
    else if (pos[0] >= boardCols - marginX)
    {
      pos[0] = boardCols - marginX - 1;
    }
    if (pos[1] < marginY)
    {
      pos[1] = marginY;
    }
    else if (pos[1] >= boardRows - marginY)
    {
      pos[1] = boardRows - marginY - 1;
    }
    return pos;
  }

  /**
   * Works only on covered cells. An existing flag is always removed, but a new one is only added
   * when mark is true. It returns the change in the flag count and forces a full cache rebuild.
   */
  private int toggleFlag(int x, int y, boolean mark)
  {
    int delta = 0;
    if (isCovered(x, y))
    {
      byte cell = (byte) getCellFlags(x, y);
      if (isFlagged(x, y))
      {
        cell &= 0xDF;
        delta = -1;
      }
      else if (mark)
      {
        cell |= 32;
        delta = 1;
      }
      setCell(x, y, cell, (byte) -1);
      needsRedraw = true;
    }
    return delta;
  }

  private boolean isFlagged(int x, int y)
  {
    return (getCellFlags(x, y) & 0x20) == 32;
  }

  private int countFlagsOnMines()
  {
    int count = 0;
    for (int x = 0; x < boardCols; x++)
    {
      for (int y = 0; y < boardRows; y++)
      {
        if (isFlagged(x, y) && isMine(x, y))
        {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Cancels any armed cooldown. With markFlags set (a win), every covered non-mine cell is opened
   * and every covered, unflagged mine is flagged, and the win effect plays on the last flag.
   */
  private void revealAll(boolean markFlags)
  {
    cooldownEnd = 0;
    for (int x = marginX; x < boardCols - marginX; x++)
    {
      for (int y = marginY; y < boardRows - marginY; y++)
      {
        if (markFlags && isCovered(x, y))
        {
          if (!isMine(x, y))
          {
            uncoverCell(x, y);
          }
          else if (!isFlagged(x, y))
          {
            flagsPlaced += toggleFlag(x, y, true);
            if (flagsPlaced == totalMines && winSprite != null)
            {
              startEffect(x, y, winSprite);
            }
          }
        }
        if ((isMine(x, y) || isFlagged(x, y)) && !isAnimatingAt(x, y))
        {
          applyEvent(x, y, 2);
        }
      }
    }
  }

  /**
   * True when the probe effect is playing at this cell, so revealAll passes over the cell where
   * the mine was hit.
   */
  private boolean isAnimatingAt(int x, int y)
  {
    if (spriteQueue != null)
    {
      for (int i = 0; i < 10; i++)
      {
        if (spriteQueue[i] == probeSprite && queueX[i] == x && queueY[i] == y)
        {
          return true;
        }
      }
    }
    return false;
  }

  public final int remainingTime()
  {
    if (timeUsed < timeLimit)
    {
      return timeLimit - timeUsed;
    }
    return 0;
  }

  public final int cooldownLeft()
  {
    if (elapsedTicks < cooldownEnd)
    {
      return cooldownEnd - elapsedTicks;
    }
    return 0;
  }

  /**
   * Returns the animation key latched by the last paint, once.
   */
  public final int consumeAction()
  {
    int action = pendingAnim;
    pendingAnim = 0;
    return action;
  }

  /**
   * Sets the paused flag, which lets '*' toggle the mine display.
   */
  public final void pause()
  {
    paused = true;
  }

  /**
   * Death blanks both clocks, cancels the armed action, reveals the board and starts the jitter. A
   * win reveals the board with flags. Untimed games go straight to MODE_DONE, while timed games
   * stay in MODE_WIN so that advance can turn leftover time into score.
   */
  private void setMode(int newMode)
  {
    mode = newMode;
    if (newMode == MODE_DEAD)
    {
      timeElapsed = -1;
      timeUsed = -1;
      pendingAction = 0;
      revealAll(false);
      shakeFrames = 20;
    }
    else if (newMode == MODE_WIN)
    {
      pendingAction = 0;
      GameScreen.stopPlayer();
      revealAll(true);
      if (!timed)
      {
        mode = MODE_DONE;
      }
    }
  }

  /**
   * The screen point is turned into a cell using the camera's whole-pixel position, minus the HUD
   * height. A press on another cell moves the cursor there; a press on the cursor cell records the
   * tap time. A release on the cursor cell opens it when no action is armed or when it comes
   * within the double-tap window; otherwise it uses the armed action.
   */
  public final void onPointer(int px, int py, int type)
  {
    int cx = (px + (viewX >> 8)) / CELL;
    int cy = ((py + (viewY >> 8)) - offsetY) / CELL;
    if (type == 0)
    {
      if ((cx != cursorX) || (cy != cursorY))
      {
        setCursor(cx, cy);
        return;
      }
      if (lastTapTime == 0)
      {
        lastTapTime = elapsedTicks;
        return;
      }
    }
    else if (type == 1)
    {
      if (pendingAction == 0)
      {
        if (lastTapTime > 0 && cx == cursorX && cy == cursorY)
        {
          requestOpen = true;
        }
      }
      else if (elapsedTicks - lastTapTime < DOUBLE_TAP_MS)
      {
        if (lastTapTime > 0 && cx == cursorX && cy == cursorY)
        {
          requestOpen = true;
        }
      }
      else if (lastTapTime > 0 && cx == cursorX && cy == cursorY)
      {
        requestLongPress = true;
      }
      lastTapTime = 0;
    }
  }

  /**
   * Drops every array, image and sprite reference and asks for garbage collection; the board
   * cannot be used afterwards.
   */
  public final void release()
  {
    cells = null;
    cellMeta = null;
    tmpFlags = null;
    digitTable = null;
    queueX = null;
    queueY = null;
    spriteQueue = null;
    visited = null;
    floodStack = null;
    cacheImage = null;
    cacheGraphics = null;
    sheet = null;
    cursorSprites = null;
    probeSprite = null;
    bombSprite = null;
    flagSprite = null;
    shadowSprite = null;
    frameSprite = null;
    panelSprite = null;
    barSprite = null;
    barEndSprite = null;
    digitFont = null;
    timeBarSprite = null;
    flagBarSprite = null;
    backgroundSprite = null;
    mineSprite = null;
    tileSprite = null;
    questionSprite = null;
    numberSprites = null;
    timerSprite = null;
    revealSprite = null;
    crossSprite = null;
    effectSprites = null;
    markerSprites = null;
    crossSprite = null;
    winSprite = null;
    System.gc();
  }
}
