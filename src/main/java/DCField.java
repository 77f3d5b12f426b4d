/*
 * Runs a game screen as a state machine: logicUpdate advances the current state each tick, doDraw
 * paints it, and key, pointer and app events feed into it. Most state changes go through
 * pendingEvent. A handler sets it, and the next logicUpdate copies it into m_gameState and calls
 * onStateEnter before dispatching; doDraw paints nothing while a change is pending. Loading states
 * mark sprite slots in objectStates (1 queued, 2 loaded, 0 free), and loadPendingObjects then
 * loads them while m_objectsLoaded and loadProgress drive the loading bar. Menus sit in a 19-slot
 * array indexed by screen number, with menuTargets giving each screen's back target. Board
 * progress and settings persist in records "f" and "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * m_gameState, currentScreen, exiting, pauseEnabled, keyEvents, screenControl, getGameMode and
 * setInGameLanguage are not declared here, so they come from DChocMIDlet or its ancestors.
 */
public class DCField extends DChocMIDlet {

	/**
	 * Soft key id registered with string 66. During play it is shown whenever boardMode is outside
	 * 2 to 5.
	 */
	public static final int SK_ID_FLAG = 50;


	/**
	 * -1 means no loading pass is under way. The loading states raise it to 0 after their one-time
	 * setup, and loadPendingObjects uses it as its start index. handleAction case 107 and
	 * onStateEnter(2) read a value other than -1 as "still loading".
	 */
	private int subState = -1;
	/**
	 * Zero means no state change is queued. Any other value is the next m_gameState.
	 */
	private int pendingEvent;


	/**
	 * True only after saveGame or a successful loadGame. STATE_LOADING then builds the board from
	 * the saved* fields instead of starting fresh.
	 */
	private boolean hasSavedGame;
	private byte[] savedGameData;
	/**
	 * Mirror of record "f", in the order saveGame writes it.
	 */
	private int savedWidth, savedHeight, savedTimeElapsed, savedTimeLeft, savedScore, savedCooldownLeft;
	private boolean savedTimerEnabled;
	private int savedPendingAction;


	/**
	 * Key codes that must arrive in this order as press events during play. Any other key resets
	 * cheatIndex to 0.
	 */
	static private final int[] cheatCode = { 51, 51, 53, 56, 57, 51 };
	/**
	 * Count of cheatCode keys matched so far.
	 */
	private int cheatIndex;

	/**
	 * Indexed by screen number, and currentScreen picks the active one. Slot 11 holds the text box
	 * shown over the board.
	 */
	public Menu[] menus;
	/**
	 * Screen that menu action 5 ("Go to menu") switches to. -1 leaves the screen unchanged.
	 */
	private int[] menuTargets;
	private int gridWidth;

	private int gridHeight;
	/**
	 * Percentage of the w*h cells passed to a new GameBoard. For example, a 10x10 grid at 13 gives
	 * (100*13)/100 = 13.
	 */
	private int difficulty;
	private int gameTheme;

	private boolean timerEnabled;
	/**
	 * Milliseconds, recomputed from the grid size and difficulty in each STATE_LOADING.
	 */
	private int timeLimit;

	private int cooldownTime;
	private GameBoard game;

	/**
	 * Last value returned by game.advance. Values 2 to 5 show the scrolling message and the
	 * end-of-game soft keys; 3 and 5 pick string 63, the rest pick 64.
	 */
	private int boardMode;
	/**
	 * Milliseconds gathered since the board last advanced.
	 */
	private int tickAccumulator;
	/**
	 * Set after each board advance and cleared by doDraw once it has repainted, so play frames are
	 * only drawn after logic has moved.
	 */
	private boolean scrollPending;

	private boolean messageShowing;
	/**
	 * Milliseconds since the message appeared; it sets the scroll offset.
	 */
	private int messageTimer;

	private boolean disclaimerShown;
	private int highScore;

	/**
	 * Once set, saveGame is skipped both on exit and on app events.
	 */
	private boolean cheatUnlocked;

	/**
	 * Both flags are read and cleared by onStateEnter(4). Only pendingExit leads to saveGame.
	 */
	private boolean pendingExit;
	private boolean pendingSave;
	/**
	 * Sprite slots, with objectStates holding each slot's load state. STATE_INIT sizes both arrays
	 * to 308.
	 */
	private Sprite[] objects;

	private int[] objectStates;
	/**
	 * Total steps for the loading bar. m_objectsLoaded counts the steps done so far.
	 */
	private int loadProgress;
	public static int m_objectsLoaded;

	/**
	 * While set, menus[11] is drawn over the board, the board stops advancing, and key and pointer
	 * input goes to that menu.
	 */
	private static boolean toolBoxOpen;
	private boolean redrawRequested;
	/**
	 * Set by a pointer press on the text box. It keeps doDraw repainting the board under the box.
	 */
	private boolean pointerHeld;

	private Image background;
	private Font smallFont;
	private Font menuFont;
	private Font boldFont;
	private boolean hasSavedSettings;
	private boolean justLoaded;


	/**
	 * Exceptions thrown while painting are swallowed, so a failed frame just leaves the previous
	 * picture on screen.
	 */
	public void doDraw(Graphics g) {
		try {
			// m_gameState is still the old state here and onStateEnter has not run yet, so drawing
			// would show a stale screen.
			if (pendingEvent != 0) return;
			switch (m_gameState) {
				case 1: // STATE_INIT
				case 3: // STATE_LOADING
				case 4: // STATE_EXIT
				case 11: // STATE_LOADING_NOT_SAVING
				case 12: // STATE_LOADING_MAIN_MENU
					drawLoadingBar(g);
					break;

				case 9: // STATE_SPLASH_DEVELOPER
					g.setColor(0xffffff);
					g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					if (splashImage != null) g.drawImage(splashImage, (GameScreen.getScreenWidth()-splashImage.getWidth())/2, (GameScreen.getScreenHeight()-splashImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
					// The splash states start their timers only once this is set, so the image is
					// on screen for the full time.
					splashShown = true;
					break;

				case 10: // STATE_SPLASH_PUBLISHER
					g.setColor(0xfcac01);
					g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					if (logoImage != null) g.drawImage(logoImage, (GameScreen.getScreenWidth()-logoImage.getWidth())/2, (GameScreen.getScreenHeight()-logoImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
					splashShown = true;
					break;

				case 2: // STATE_MAIN_MENU
					switch (currentScreen) {
						case 0:
							g.setColor(0xffffff);
							g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
							break;
						case 9: // SCREEN_HELP
							g.setColor(0x19a3af);
							g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
							break;
					}
					// Centres the menu. For example, a 240-wide screen with a 200-wide menu draws
					// at x = 40/2 = 20.
					menus[currentScreen].draw(g, (GameScreen.getScreenWidth() - menus[currentScreen].width) >> 1, (GameScreen.getScreenHeight() - menus[currentScreen].height) >> 1);
					break;

				case 5: // STATE_PLAY
					// The board and the box frame are repainted only on request or while the
					// pointer is held. The text box itself is drawn at (5, 5) every frame.
					if (toolBoxOpen) {
						if (redrawRequested || pointerHeld) {
							game.paint(g);
							game.paintHud(g, 0);
							// Tool box background
							g.setColor(GameData.levelTable[gameTheme][2]);
							g.fillRect(5, 5, menus[11].width, menus[11].height);
							g.setColor(0);
							g.drawRect(5, 5, menus[11].width, menus[11].height);
							redrawRequested = false;
						}
						menus[11].draw(g, 5, 5);
						break;
					}
					if (scrollPending) {
						game.paint(g);
						game.paintHud(g, 0);
						if (messageShowing) {
							String msg;
							if (boardMode == 3 || boardMode == 5) {
								msg = GameScreen.readString(63);
								msg += "  ";
							} else {
								msg = GameScreen.readString(64);
								msg += "  ";
							}
							// The text moves one pixel left for every 75 ms of messageTimer. For
							// example, 1500 ms gives -20.
							int scrollX = 0 - (messageTimer / 75);
							int textW = boldFont.stringWidth(msg);
							// Centres the text vertically in the area below game.offsetY.
							int textY = game.offsetY + ((GameScreen.getScreenHeight() - game.offsetY) >> 1) - (boldFont.getHeight() >> 1);
							while (scrollX < -textW) scrollX += textW;
							g.setFont(boldFont);
							for (; scrollX < GameScreen.getScreenWidth(); scrollX += textW) {
								g.setColor(0);
								// A black copy one pixel down and right, drawn before the white
								// text, acts as a drop shadow.
								g.drawString(msg, scrollX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
								g.setColor(0xffffff);
								g.drawString(msg, scrollX, textY, Graphics.TOP | Graphics.LEFT);
							}
							GameScreen.clearCache();
						}
						scrollPending = false;
					}
					break;

				case 13: // STATE_PLAY_FROM_MENU
					g.setColor(0xffffff);
					g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns early while the count is unchanged, so the bar is only redrawn when a step has
	 * finished.
	 */
	private void drawLoadingBar(Graphics g) {
		if (lastDrawnLoaded == m_objectsLoaded) return;
		lastDrawnLoaded = m_objectsLoaded;
		// The bar is 4/5 of the screen width and centred horizontally.
		int barWidth = GameScreen.getScreenWidth() * 4 / 5;
		g.setColor(0xfcac01);
		g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		int x = (GameScreen.getScreenWidth() >> 1) - (barWidth >> 1);
		int y = (GameScreen.getScreenHeight() >> 1) - 4;
		// Worked: a 240 px screen gives barWidth 192, so 3 of 12 steps fills 48 px. A total of 0,
		// as the language change leaves it, draws an empty bar.
		int fill = loadProgress == 0 ? 0 : m_objectsLoaded * barWidth / loadProgress;
		// A dark 9 px track with a darker top band. The filled part is then drawn with lighter
		// rows at offsets 2 and 3 and a darker row at 7, and an outline goes on top.
		g.setColor(0x483b08);
		g.fillRect(x, y, barWidth, 9);
		g.setColor(0x0e2a22);
		g.fillRect(x, y, barWidth, 3);
		g.setColor(0x247965);
		g.fillRect(x, y, fill, 9);
		g.setColor(0xa9c5bf);
		g.fillRect(x, y + 2, fill, 1);
		g.setColor(0x578f82);
		g.fillRect(x, y + 3, fill, 1);
		g.setColor(0x1e604f);
		g.fillRect(x, y + 7, fill, 1);
		g.setColor(0xe6e0b4);
		g.drawRect(x, y, barWidth, 9);
	}

	private int lastDrawnLoaded = 10;

	static private Random random;
	private boolean pausedByApp;

	private int languageIndex;

	private boolean splashShown;
	private int splashTimer;

	private Image splashImage;
	private Image logoImage;
	private boolean logoDone;

	/**
	 * The mask keeps the low 28 bits, so results run from 0 to 0x0fffffff and are never negative.
	 * random is created only in STATE_INIT.
	 */
	static public int getRandom() {
		return random.nextInt() & 0x0fffffff;
	}

	
	/**
	 * Called once per frame with the elapsed time in delta. Any exception in a state is swallowed
	 * and that tick is lost.
	 */
	public synchronized void logicUpdate(int delta) {
		// A cleared demo flag triggers one rebuild of the menus.
		if(MenuController.demoActive)
		{
			MenuController.demoActive=false;
			buildMenus(false);
		}
		try {

			System.gc();
			// pendingEvent: one-shot state change. If non-zero, switch gameState to it
			// and call onStateEnter before the main dispatch.


			if (pendingEvent != 0) {
				m_gameState = pendingEvent;
				onStateEnter(pendingEvent);
				pendingEvent = 0;
			}
			switch (m_gameState) {
		//
		// Initialization
		//
		case 1: // STATE_INIT
			// Defaults before the records are read. loadSettings may replace gameTheme, and
			// loadGame may replace the grid size.
			gridWidth = 15;
			gridHeight = 15;
			difficulty = 10;
			timerEnabled = false;
			hasSavedGame = false;
			disclaimerShown = true;
			highScore = 0;

			// Besides the flag, this restores theme, disclaimer flag, high score and, with
			// multiLanguage, the locale.
			hasSavedSettings = loadSettings();
			objects = new Sprite[308];
			objectStates = new int[objects.length];
			// Each queued slot counts once, so the duplicate request for 149 adds one step, not
			// two. loadMenuObjects queues 21 distinct slots, so this sum is 26.
			loadMenuObjects();
			for (int i = 0; i < objectStates.length; i++) {
				if (objectStates[i] == 1) loadProgress++; // On load request.
			}
			loadProgress += 5;
			m_objectsLoaded = 0;
			random = new Random();
			m_objectsLoaded++;
			GameScreen.refreshScreen();

			// Object types
			registerSoftKeys();
			m_objectsLoaded++;
			GameScreen.refreshScreen();

			// Sprites
			try {
				// A failure here is only printed, and initialisation continues.
				Sprite.loadAll();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			GameScreen.setSoundEnabled(3);
			GameScreen.setPlayerState(3);
			m_objectsLoaded++;
			GameScreen.refreshScreen();

			// Menus
			buildMenus(true);
			m_objectsLoaded++;
			GameScreen.refreshScreen();

			// Runs after buildMenus. A saved record sets gridWidth and gridHeight to the saved
			// size.
			loadGame();

			// Load splash images
			splashImage = GameScreen.loadImage(0x60004);
			m_objectsLoaded++;
			GameScreen.refreshScreen();
			logoImage = GameScreen.loadImage(0x70000);
			m_objectsLoaded++;
			GameScreen.refreshScreen();

			// First run with language selection starts on the language menu
			if (AppSettings.multiLanguage && (GameScreen.getString(7)==null && !hasSavedSettings)) {
				buildLanguageMenu(true);
				// -1 marks a first-run pick. STATE_LOADING_MAIN_MENU reads it to go on to screen 0
				// afterwards.
				menuTargets[14] = -1;
				currentScreen = 14;
			} else {
				currentScreen = 0;
			}
			updateSoundToggles();
			m_objectsLoaded++;
			GameScreen.refreshScreen();
			// INIT ends through STATE_EXIT. Because justLoaded is set, that state loads the queued
			// menu objects without switching to screen 2.
			pendingEvent = 4; // STATE_EXIT
			justLoaded = true;
			break;

		//
		// Main menu
		//
		case 2: // STATE_MAIN_MENU
			// Could be a menu update.
			int oldScreen = currentScreen;
			int[] action;
			// A non-null result is an action pair: [0] picks screen actions (0) or handleAction
			// ids (1), and [1] is the id.
			action = menus[currentScreen].update(delta);
			if (action != null) {
				switch (action[0]) {
					case 0: // Menu screen
						switch (action[1]) {
							case 1: // Back
								switch (currentScreen) {
									case 10:
										pendingEvent = 13; // STATE_PLAY_FROM_MENU
										break;
								}
								break;

							case 2: // Start
								switch (currentScreen) {
									case 0:
										pendingEvent = 9; // STATE_SPLASH_DEVELOPER
										GameScreen.setPlayerState(3);
										GameScreen.setSoundEnabled(3);
										updateSoundToggles();
										break;
									case 9: // SCREEN_HELP
										pendingEvent = 13; // STATE_PLAY_FROM_MENU
										break;
								}
								break;

							case 5: // Go to menu
								// A -1 target keeps the current screen.
								if (menuTargets[currentScreen] != -1) currentScreen = menuTargets[currentScreen];
								break;

							case 6: // Exit
								exiting = true;
								break;

							case 7: // OFF LEFT SK
								switch (currentScreen) {
									case 0:
										pendingEvent = 9; // STATE_SPLASH_DEVELOPER
										GameScreen.setPlayerState(0);
										GameScreen.setSoundEnabled(0);
										updateSoundToggles();
										break;
									case 9: // SCREEN_HELP
										if (menuTargets[currentScreen] != -1) currentScreen = menuTargets[currentScreen];
										break;
								}
								break;

							case 51: // Exit to menu
								// Modes 2 to 5 mean the board has ended. Only an unfinished board
								// sets pendingExit, which makes onStateEnter(4) save it.
								if (boardMode != 4 && boardMode != 5 && boardMode != 2 && boardMode != 3)
									pendingExit = true;
								else pendingSave = true;
								toolBoxOpen = false;
								pendingEvent = 4; // STATE_EXIT
								break;
						}
						if (action[1] == 6) // Exit
						{
							exiting = true;
						}
						break;
					case 1: // Action
						handleAction(action);
						break;
				}
			}
			// A newly selected screen is reset, except screen 1.
			if (oldScreen != currentScreen && currentScreen != 1)
			{
				// Reset the selected screen.
				menus[currentScreen].reset();
			}
			break;
	//
		// Enter gameplay
		//
		case 3: // STATE_LOADING
			// First pass only: frees the menus (screens 8, 9 and 11 stay), releases loaded sprites
			// and counts the slots queued by onStateEnter(3).
			if (subState == -1) {
				disposeMenus(false);
				loadProgress = 0;
				unloadObjects();
				subState++;
			}
			// subState is 0 here, so every queued slot is loaded in this single tick.
			loadPendingObjects();
			m_objectsLoaded++;
			if (game != null) game = null;
			// Worked numbers: the 15x15 default at difficulty 10 gives timeLimit (30/2)*10*1000 =
			// 150000, and cooldownTime 225/10 = 22 (integer division), times 1000 = 22000.
			timeLimit = (gridWidth + gridHeight) / 2 * difficulty * 1000;
			cooldownTime = gridWidth * gridHeight / difficulty * 1000;

			if (hasSavedGame) {
				timerEnabled = savedTimerEnabled;
				game = new GameBoard(background, objects, gameTheme, savedWidth, savedHeight, savedGameData, savedTimerEnabled, savedScore, savedTimeElapsed, savedTimeLeft, timeLimit,cooldownTime, savedPendingAction, savedCooldownLeft);
				gridWidth = savedWidth;
				gridHeight = savedHeight;
				// Erases record "f" as well, so the resumed board is not offered again until it is
				// saved anew.
				clearSavedGame();
			} else {
				// Start new game.
				boardMode = 0;
				// For example, Medium (16x16 at 16) gives 4096/100 = 40, and Hard (25x25 at 20)
				// gives 125.
				game = new GameBoard(background, objects, gameTheme, gridWidth, gridHeight, (gridWidth * gridHeight * difficulty) / 100, timerEnabled, timeLimit,cooldownTime);
			}
			// Back to -1, so the next loading pass starts with its setup.
			subState = -1;
			pendingEvent = 5; // STATE_PLAY
			GameScreen.refreshScreen();
			break;

		//
		// Exit gameplay
		//
		case 4: // STATE_EXIT
			// First pass only. After INIT, justLoaded keeps the current screen and the progress so
			// far; otherwise the main menu (screen 2) is chosen and the bar restarts from 0.
			if (subState == -1) {
				if (justLoaded) {
					justLoaded = false;
					loadProgress = 5;
				} else {
					currentScreen = 2;
					m_objectsLoaded = 0;
					loadProgress = 0;
				}
				loadProgress++;
				if (game != null) {

					game.release();
					game = null;
				}
				unloadObjects();
				loadProgress += 5;
				subState++;
			}
			loadPendingObjects();
			// Menus are rebuilt only when STATE_LOADING freed them.
			if (menus[2] == null) {
				buildMenus(false);
				m_objectsLoaded++;
				GameScreen.refreshScreen();
			}
			m_objectsLoaded++;
			GameScreen.refreshScreen();

			subState = -1;

			pendingEvent = 2; // STATE_MAIN_MENU
			// No music on the sound prompt (screen 0), on the language screen (14), or when
			// quitting.
			if (currentScreen != 0 && currentScreen!=14 && !quitRequested) {
				GameScreen.playMusic(0x20000, 255);
			}
			m_objectsLoaded++;
			GameScreen.refreshScreen();
			// quitRequested is set by buy(). The board is released again and control passes to
			// MenuController screen 1.
			if(quitRequested)
			{
				GameScreen.clearCache();
				if (game != null) {
					game.release();
					game = null;
				}
				quitRequested=false;
				System.gc();
				MenuController.showScreen((byte) 1);
			}
			break;

		//
		// Playing
		//
		case 5: // STATE_PLAY
			if (!toolBoxOpen && game != null) {
				tickAccumulator += delta;
				// The board advances at most once every 20 ms, and one step covers no more than
				// 200 ms. For example, a 350 ms stall gives advance(200).
				if (tickAccumulator > 20) {
					if (tickAccumulator > 200) tickAccumulator = 200;
					boardMode = game.advance(tickAccumulator);
					// sessionTimer stops growing once it reaches 5000 ms, until
					// resetKeyEventTimeCounter zeroes it. totalTimer only grows together with it.
					if (sessionTimer < 5000) {
						sessionTimer += tickAccumulator;
						totalTimer += tickAccumulator;
					}

					switch (boardMode) {
						case 2:
						case 3:
						case 4:
						case 5:
							// The first tick in an ending mode starts the message and swaps the
							// soft keys. Later ticks add to messageTimer, which drives the scroll.
							if (!messageShowing) {
								messageShowing = true;
								messageTimer = 0;
								updateSoftKeys();
							} else {
								messageTimer += tickAccumulator;
							}
							break;
						default:
							// Any other mode lets the board take its pending action.
							game.consumeAction();
							break;
					}
					scrollPending = true;
					tickAccumulator = 0;
				}
			} else {
				// With the text box open, only menus[11] is updated and the board stays frozen.
				menus[11].update(delta);
			}
			break;

		case 9: // STATE_SPLASH_DEVELOPER
			// The 2000 ms count begins only after doDraw has painted the splash once.
			if (splashShown) {
				splashTimer += delta;
				if (splashTimer > 2000) {
					pendingEvent = 10; // STATE_SPLASH_PUBLISHER
				}
			}
			break;

		case 10: // STATE_SPLASH_PUBLISHER
			if (splashShown) {
				// logoDone is set once and never cleared in this class.
				if (!logoDone) {
					logoDone = true;
				}
				splashTimer += delta;
				if (splashTimer > 3000) // 3s
				{
					returnToMainMenu();
				}
			}
			break;

		//
		// Saving first language and returning to main menu
		//
		case 12: // STATE_LOADING_MAIN_MENU
			// A key press in this state clears menuReady, which holds the switch back one more
			// tick.
			if (menuReady == true) {
				pendingEvent = 2; // STATE_MAIN_MENU
				if (menuTargets[14] == -1) {
					currentScreen = 0;
					pendingEvent = 2; // STATE_MAIN_MENU
				} else {
					// Restart with new language
					GameScreen.stopMusic();
					// This sets the state directly, so onStateEnter(2) does not run and the
					// options screen (menuTargets[14] = 13) is shown without a reset.
					m_gameState = 2; // STATE_MAIN_MENU
					currentScreen = menuTargets[14];

				}
			} else menuReady = true; // Give new menu a cycle to start up.
			break;

		//
		// Fade to go to STATE_PLAY from menu.
		//
		case 13: // STATE_PLAY_FROM_MENU
			// The replay builds a new board. It keeps the theme and the loaded sprites and skips
			// the loading pass.
			if (game != null) game = null;
			boardMode = 0;
			toolBoxOpen = false;
			// Replays with the current settings and the timeLimit and cooldownTime from the last
			// STATE_LOADING.
			game = new GameBoard(background, objects, gameTheme, gridWidth, gridHeight, (gridWidth * gridHeight * difficulty) / 100, timerEnabled, timeLimit ,cooldownTime);
			messageShowing = false;
			messageTimer = 0;
			game.ensureCache();
			pendingEvent = 5; // STATE_PLAY
			break;
		}
		} catch (Exception ex) {}
	}



	/**
	 * Frees both splash images and queues the main menu (screen 2).
	 */
	private void returnToMainMenu() {

	logoImage = null;
	splashImage = null;


	pendingEvent = 2; // STATE_MAIN_MENU
	if (!hasSavedSettings) {
	}
	currentScreen = 2;
	}


	/**
	 * Only STATE_PLAY has music here: the theme's track from levelTable[gameTheme][1].
	 * onStateEnter(5) calls it after m_gameState is set.
	 */
	private void playGameMusic() {
		switch (m_gameState) {
			case 5: // STATE_PLAY
				GameScreen.stopPlayer();
				GameScreen.playMusic(GameData.levelTable[gameTheme][1], 255);
				break;
		}
	}

	/**
	 * action[1] is either a screen number, taken by default, or a command id from 100 up. Most
	 * commands end by queuing a state in pendingEvent.
	 */
	private void handleAction(int[] action) {
		switch (action[1]) {
			case -2:
				exiting = true;
				return;

			case -1:
				return;

			// There is no break. After the language list is built, the code falls into default and
			// shows screen 14, whose back target is screen 13.
			case 14: // Language menu
				buildLanguageMenu(false);
				menuTargets[14] = 13;
			default:
				currentScreen = action[1];
				break;

			// Reads width, height and difficulty from value items 0, 1 and 2 of screen 6.
			case 100: // Start custom game
				gridWidth = menus[6].getValue(0);
				gridHeight = menus[6].getValue(1);
				difficulty = menus[6].getValue(2);
				hasSavedGame = false;
				clearSavedGame();

				pendingEvent = 3; // STATE_LOADING
				return;

			// The three presets differ only in size and difficulty. Each clears any saved game
			// before loading.
			case 101: // Easy
				gridWidth = 10;
				gridHeight = 10;
				difficulty = 13;
				clearSavedGame();

				pendingEvent = 3; // STATE_LOADING
				return;

			case 102: // Medium
				gridWidth = 16;
				gridHeight = 16;
				difficulty = 16;
				clearSavedGame();

				pendingEvent = 3; // STATE_LOADING
				return;

			case 103: // Hard
				gridWidth = 25;
				gridHeight = 25;
				difficulty = 20;
				clearSavedGame();

				pendingEvent = 3; // STATE_LOADING
				return;

			// The theme cases store the index and leave through showLoadingScreen, which saves it
			// in record "s".
			case 104: // Theme chosen
				gameTheme = 0;
				showLoadingScreen();
				return;

			case 105: // Theme chosen
				gameTheme = 1;
				showLoadingScreen();
				return;

			case 106: // Theme chosen
				gameTheme = 2;
				showLoadingScreen();
				return;

			case 107: // Resume
				// If the app paused during a load, m_gameState is set straight back to
				// STATE_LOADING, so onStateEnter does not run again and the pass goes on.
				// Otherwise pendingEvent returns to play, and onStateEnter(5) restarts the music
				// and soft keys.
				if (pausedByApp && subState != -1) {
					GameScreen.clearSoftKeys();
					m_gameState = 3; // Loading game screen
				} else {
					game.releaseCache();
					// Back to game.
					pendingEvent = 5; // STATE_PLAY
					game.ensureCache();
				}
				pausedByApp = false;
				return;

			case 108: // Timer on
				// The timer choice then leads to the difficulty screen (5).
				timerEnabled = true;
				currentScreen = 5;
				return;

			case 109: // Timer off
				timerEnabled = false;
				currentScreen = 5;
				return;

			case 110: // New game
				// When getGameMode() is below 1, New game starts the Easy preset at once.
				// Otherwise it shows screen 3 (continue or new) if a save exists, or else screen
				// 4; the back target of screen 4 is set to match.
				if (getGameMode() < 1) {
					gridWidth = 10;
					gridHeight = 10;
					difficulty = 13;
					clearSavedGame();
					pendingEvent = 3; // STATE_LOADING
					return;
				}
				if (hasSavedGame) {
					menuTargets[4] = 3;
					currentScreen = 3;
					return;
				}
				menuTargets[4] = 2;
				currentScreen = 4;
				return;

			case 111: // Load game
				pendingEvent = 3; // STATE_LOADING
				return;

			case 113:
				return;

			case 117: // Theme chosen
				gameTheme = 3;
				showLoadingScreen();
				return;

			case 118: // Set language
				// selectedId is the row index in the language table, because buildLanguageMenu
				// adds rows with ids 0, 1 and so on.
				int l = menus[14].selectedId;
				String[][] languageTable = GameScreen.getLanguageTable();
				String languageName = screenControl.getLanguageName(languageTable[l][0].trim());

				if(getGameMode() == -1)
				{ 
					// If no name is found for the trimmed entry, the raw table entry is used.
					if (languageName == null)
						languageName = languageTable[l][0];
					setInGameLanguage (languageName);
					System.out.println("isShowDisclaimer true/false");
				}

				loadProgress = 2;
				m_objectsLoaded = 0;


				// Set directly, so onStateEnter does not run. The menus are then rebuilt in the
				// new language, and the state handler leaves once menuReady allows.
				m_gameState = 12; // STATE_LOADING_MAIN_MENU
				
				GameScreen.clearSoftKeys();
				GameScreen.refreshScreen();
				if (menuTargets[14] != -1) {

				GameScreen.clearCache();
				
				}
				// The locale is saved only when it actually changes.
				if (menus[14].selectedId != languageIndex) {
					languageIndex = menus[14].selectedId;
					GameScreen.setLocaleIndex(languageIndex);
					saveSettings();
				}
				m_objectsLoaded++;
				GameScreen.refreshScreen();

				
				// Frees every menu screen, including 8, then registers the soft keys again so
				// their labels are read in the new language.
				disposeMenus(true);
				registerSoftKeys();

				buildMenus(true);
				m_objectsLoaded++;
				GameScreen.refreshScreen();
				loadProgress = 0;
				m_objectsLoaded = 0;
				return;

			case 119:
				// Cases 119 to 121 copy one value from screen 6 as soon as it changes.
				gridWidth = menus[6].getValue(0);
				return;

			case 120:
				gridHeight = menus[6].getValue(1);
				return;

			case 121:
				difficulty = menus[6].getValue(2);
				return;

			case 122: // Sound toggle
				// Screen 13 keeps the toggle at item 0 and the pause screen 8 at item 2. From any
				// other screen, toggled stays 0 and sound is turned off.
				int toggled = 0;

				if (currentScreen == 13)
				{
					toggled = menus[13].getValue(0);
				} else if (currentScreen == 8) {

					toggled = menus[8].getValue(2);

				}
				GameScreen.setSoundEnabled(toggled);
				GameScreen.setPlayerState(toggled);
				if(toggled>0)
					GameScreen.playMusic(0x20000, 255);
				else
					GameScreen.stopPlayer();
				// Keeps the toggles on screens 8 and 13 in step with the new setting.
				updateSoundToggles();
				return;

			case 123:
				currentScreen = 15;
				return;

			case 124:
				currentScreen = 16;
				return;

			case 125:
				currentScreen = 17;
				return;

			case 126:
				currentScreen = 18;
				return;

			case 127:
				currentScreen = 2;
				// Only the first use before settings exist changes screen 7's soft keys and
				// selection. It then marks settings as present, so later uses only switch to
				// screen 2.
				if(!hasSavedSettings)
				{
					menus[7].setSoftKey(0, 0);
					menus[7].setSoftKey(5, 1);
					menus[7].setSelected(1);
					menus[7].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					hasSavedSettings = true;
					return;
				}
				break;

			case 128:
				pendingEvent = 9; // STATE_SPLASH_DEVELOPER
				return;

			case 129:
				return;

			case 130:
				return;
		}
	}

	/**
	 * Settings are saved so the chosen theme persists. background is cleared so the next load uses
	 * the new theme. STATE_EXIT then reloads the menu sprites and rebuilds the menus.
	 */
	private void showLoadingScreen() {
		loadProgress = 2;
		m_objectsLoaded = 0;

		m_gameState = 11; // STATE_LOADING_NOT_SAVING
		saveSettings();
		GameScreen.clearSoftKeys();
		m_objectsLoaded++;
		GameScreen.refreshScreen();
		background = null;

		pendingEvent = 4; // STATE_EXIT
	}

	/**
	 * Only slots below 161 are released. From 161 up, loaded sprites stay in memory, but queued
	 * slots are still counted into loadProgress. The background and the shared sprite data are
	 * dropped too.
	 */
	private void unloadObjects() {
		for (int i = 0; i < 161; i++) {

			if (objectStates[i] == 2) // Loaded
			{
				if (objects[i] != null) {
					objects[i].release();
					objects[i] = null;
				}
				objectStates[i] = 0;
			} else if (objectStates[i] == 1) loadProgress++; // On load request.
		}
		for (int i = 161; i < objectStates.length; i++) {
			if (objectStates[i] == 1) loadProgress++; // On load request.
		}
		background = null;
		Sprite.releaseAll();
		System.gc();
	}

	/**
	 * Text box: soft keys 1 and 9. Ended board: 1 (replay) and 51 (exit). Otherwise: the flag key
	 * and 9 (pause).
	 */
	private void updateSoftKeys() {
		GameScreen.clearSoftKeys();
		if (toolBoxOpen) {
			GameScreen.setSoftKey(1, 0);
			GameScreen.setSoftKey(9, 0);

		} else {
			switch (boardMode) {
				case 2:
				case 3:
				case 4:
				case 5:
					GameScreen.setSoftKey(1, 0);
					GameScreen.setSoftKey(51, 0);
					break;
				default:
					GameScreen.setSoftKey(SK_ID_FLAG, 0);
					GameScreen.setSoftKey(9, 0);
			}
		}
	}

	/**
	 * Snapshots the board into the saved* fields and writes record "f" as: byte width, byte
	 * height, int time elapsed, time left, score, pending action and cooldown left, boolean
	 * timerEnabled, int data length, then the data bytes. loadGame must read the same order.
	 */
	private void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		savedGameData = game.cells;
		savedWidth = gridWidth;
		savedHeight = gridHeight;
		savedTimeElapsed = game.timeElapsed;
		// Remaining time and cooldown come from the board's getters, not from the limits stored in
		// this class.
		savedTimeLeft = game.remainingTime();
		savedScore = game.score;
		savedTimerEnabled = timerEnabled;
		savedPendingAction = game.pendingAction;
		savedCooldownLeft = game.cooldownLeft();
		
		// Set before the write. If writing throws, the error is swallowed and whatever bytes were
		// written are still stored as "f".
		hasSavedGame = true;
		try {
			// writeByte keeps the low 8 bits, and loadGame reads them back with the signed
			// readByte, so sizes up to 127 come back unchanged.
			out.writeByte(savedWidth);
			out.writeByte(savedHeight);
			out.writeInt(savedTimeElapsed);
			out.writeInt(savedTimeLeft);
			out.writeInt(savedScore);
			out.writeInt(savedPendingAction);
			out.writeInt(savedCooldownLeft);
			out.writeBoolean(savedTimerEnabled);
			out.writeInt(savedGameData.length);
			out.write(savedGameData);
		} catch (Exception ex) // Ignore
		{
		}
		
		GameScreen.writeRecord("f", baos.toByteArray());
	}

	/**
	 * Record "s" layout: byte theme, boolean disclaimerShown, int highScore, then int
	 * languageIndex only when AppSettings.multiLanguage is set. loadSettings reads it under the
	 * same flag.
	 */
	private void saveSettings() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			out.writeByte(gameTheme);
			out.writeBoolean(disclaimerShown);
			out.writeInt(highScore);
			if(AppSettings.multiLanguage)
				out.writeInt(languageIndex);
		} catch (Exception ex) // Ignore
		{
		}
		GameScreen.writeRecord("s", baos.toByteArray());
	}

	/**
	 * No record means no saved game. A record that fails to parse is erased through
	 * clearSavedGame.
	 */
	private void loadGame() {
		byte[] data = GameScreen.readRecord("f");
		if (data == null) {
			hasSavedGame = false;
			return;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bais);
		try {
			savedWidth = in.readByte();
			savedHeight = in.readByte();
			// The grid size is taken from the save even before the player chooses to continue.
			gridWidth = savedWidth;
			gridHeight = savedHeight;
			savedTimeElapsed = in.readInt();
			savedTimeLeft = in.readInt();
			savedScore = in.readInt();
			savedPendingAction = in.readInt();
			savedCooldownLeft = in.readInt();
			savedTimerEnabled = in.readBoolean();
			savedGameData = new byte[in.readInt()];
			in.read(savedGameData);
			hasSavedGame = true;
		} catch (Exception ex)
		{
			clearSavedGame();
		}
	}

	/**
	 * Returns true only when every field was read. If a read fails partway, the fields already
	 * read keep their new values.
	 */
	private boolean loadSettings() {
		byte[] data = GameScreen.readRecord("s");
		if (data == null) {
			return false;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bais);
		try {
			gameTheme = in.readByte();
			disclaimerShown = in.readBoolean();
			highScore = in.readInt();
			if(AppSettings.multiLanguage) {
				languageIndex = in.readInt();
				// The locale is applied as soon as it is read.
				GameScreen.setLocaleIndex(languageIndex);
			}
		} catch (Exception ex)
		{
			return false;
		}
		return true;
	}

	/**
	 * hasSavedGame false stops STATE_LOADING from reading the saved* fields that are not zeroed
	 * here. Writing null to "f" also clears the stored record.
	 */
	private void clearSavedGame() {
		savedGameData = null;
		hasSavedGame = false;
		savedWidth = 0;
		savedHeight = 0;
		savedTimeElapsed = 0;
		savedTimeLeft = 0;
		savedScore = 0;
		GameScreen.writeRecord("f", null);
	}

	/**
	 * Queues the sprite slots used by the menus. Slot 149 appears twice, which only sets the same
	 * state again.
	 */
	private void loadMenuObjects() {
		setObjectToLoad(139);
		setObjectToLoad(140);
		setObjectToLoad(141);
		setObjectToLoad(142);
		setObjectToLoad(143);
		setObjectToLoad(144);
		setObjectToLoad(145);
		setObjectToLoad(146);
		setObjectToLoad(147);
		setObjectToLoad(148);
		setObjectToLoad(149);
		setObjectToLoad(150);
		setObjectToLoad(151);
		setObjectToLoad(152);
		setObjectToLoad(153);
		setObjectToLoad(154);
		setObjectToLoad(155);
		setObjectToLoad(156);
		setObjectToLoad(157);
		setObjectToLoad(149);
		setObjectToLoad(161);
		setObjectToLoad(162);
	}

	/**
	 * Queues the fixed play slots, then the theme's own slots. In a levelTable row, entries from
	 * index 5 on are slot numbers; entries 0 to 3 are used elsewhere as background, music and two
	 * colours.
	 */
	private void loadLevelObjects(){

		setObjectToLoad(0);
		setObjectToLoad(1);
		setObjectToLoad(2);
		setObjectToLoad(3);
		setObjectToLoad(4);
		setObjectToLoad(5);
		setObjectToLoad(6);
		setObjectToLoad(7);
		setObjectToLoad(8);
		setObjectToLoad(9);
		setObjectToLoad(10);
		setObjectToLoad(11);
		setObjectToLoad(12);
		setObjectToLoad(159);
		setObjectToLoad(13);
		setObjectToLoad(14);
		setObjectToLoad(15);
		setObjectToLoad(21);
		setObjectToLoad(16);
		setObjectToLoad(22);
		setObjectToLoad(17);
		setObjectToLoad(18);
		setObjectToLoad(19);
		setObjectToLoad(20);
		setObjectToLoad(158);

		// Theme objects
		for (int i = 5; i <GameData.levelTable[gameTheme].length ; i++) {

		setObjectToLoad(GameData.levelTable[gameTheme][i]);
	
		}

}

	/**
	 * Leaves play through STATE_EXIT. With quitRequested set, that state hands control to
	 * MenuController screen 1.
	 */
	public void buy() {

		toolBoxOpen = false;
		pendingEvent = 4; // STATE_EXIT
		quitRequested=true;

	}

	private void onStateEnter(int state) {
		switch (state) {
			case 4: // STATE_EXIT
			// Makes the STATE_EXIT handler run its first-pass setup.
			subState = -1;
				if (pendingExit) {
					pendingExit = false;
					if(!cheatUnlocked) saveGame();
				}
				if (pendingSave) {
					pendingSave = false;

				}
				GameScreen.stopPlayer();
				// Queued slots that were never loaded are dropped, then the menu sprites are
				// queued for STATE_EXIT to load.
				for (int i = 0; i < objectStates.length; i++) {
					if (objectStates[i] == 1)
					{
						objectStates[i] = 0; // Drop requested objects that were not loaded.
					}
				}

				loadMenuObjects();
				GameScreen.clearSoftKeys();
				break;

			case 2: // STATE_MAIN_MENU
				// If the pause came during a load, item 1 is selected. Otherwise item 1 is set to
				// string 46 again and the menu is resized.
				if (currentScreen == 8) // SCREEN_PAUSE
				{
					if (subState != -1) // Still loading.
					{
						menus[8].setSelected(1);
					} else {
						menus[8].addItem(1, 0, GameScreen.readString(46), null, 9);

						menus[8].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					}
					GameScreen.clearCache();
				}
				menus[currentScreen].reset();
				break;

			// The timer restarts, and splashShown is cleared so the count waits for the publisher
			// image to be painted.
			case 10: // STATE_SPLASH_PUBLISHER
				splashShown = false;
				splashTimer = 0;
				GameScreen.playMusic(0x20000, 255);
				break;

			case 9: // STATE_SPLASH_DEVELOPER
				pauseEnabled=true;
				GameScreen.clearSoftKeys();
				break;

			// The counters restart, and the play sprites are queued for the STATE_LOADING handler
			// to load.
			case 3: // STATE_LOADING
				GameScreen.readString(65);
				GameScreen.clearCache();
				loadProgress = 0;
				m_objectsLoaded = 0;
				pausedByApp = false;
				messageShowing = false;

				GameScreen.stopPlayer();
				loadLevelObjects();
				GameScreen.clearSoftKeys();
				break;

			case 5: // STATE_PLAY
				// Makes doDraw repaint the board under an open text box after coming back from the
				// pause screen.
				if (toolBoxOpen) redrawRequested = true;
				playGameMusic();
				updateSoftKeys();
				break;
		}
	}

	/**
	 * Marking is all this does. The sprite is created by the next loadPendingObjects.
	 */
	public  void setObjectToLoad(int index) {
		objectStates[index] = 1; // Queued for loading.
	}

	public  void setObjectToRelease(int index) {
		objectStates[index] = 3; // Queued for unloading.
		}

	/**
	 * In an objectTable row, [0] is a frame id, [1] the resource and [2] == 1 a flag for Sprite. A
	 * -1 frame still marks the slot loaded and counts a step. The screen refreshes after every
	 * third slot.
	 */
	private boolean loadPendingObjects() {
		if (background == null) background = Sprite.load(GameData.levelTable[gameTheme][0], 0);
		for (int i = subState; i < objectStates.length; i++) {
			if (objectStates[i] == 1) { // Queued for loading.
				if (GameData.objectTable[i][0] != -1) objects[i] = new Sprite(Sprite.load(GameData.objectTable[i][1], new int[] { GameData.objectTable[i][0] }, 0), GameData.objectTable[i][2] == 1);
				System.gc();
				objectStates[i] = 2; // Loaded
				if ((i % 3) == 1) GameScreen.refreshScreen();
				m_objectsLoaded++;
			}
		}
		return false;
	}

	static public void print(String text) {
		System.out.println("print:" + text);
	}

	/**
	 * Static, so both values outlive this instance. Only resetKeyEventTimeCounter resets
	 * sessionTimer.
	 */
	static private int sessionTimer = 0;
	static private int totalTimer = 0;

	/**
	 * Cleared by any key in STATE_LOADING_MAIN_MENU and set again on the next tick.
	 */
	private boolean menuReady = true;

	private static boolean quitRequested = false;

	/**
	 * eventType 0 is used for presses and 1 is excluded from selection. eventType 3 is compared
	 * with soft key ids such as 1, 9 and 51.
	 */
	public void keyEventOccurred(int key, int eventType) {
		keyEvents = true;
		switch (m_gameState) {
			
			case 2:
				int m = menus[currentScreen].selectedId;
		
				// When getGameMode() is not 1, the main menu holds three extra items of type 4 to
				// 6. Selecting one releases the board and objects and hands off to a
				// MenuController screen: 4 goes to 7, 5 to 1, 6 to 2. A key's release does not
				// select, so the release of the key that left that screen does not reopen it.
				if(currentScreen == 2 && getGameMode()!=1 && m > 3 && eventType != 1 && (key == 0 || key ==-6 || key ==-5 || key ==5 || key == 53)){
					// Stays 1 unless m is 4 or 6.
					int target = 1;
					if(m == 4)
						target = 7;
					else if(m == 5)
						target = 1;
					else if(m == 6)
						target = 2;
					GameScreen.clearCache();
					if (game != null) {
						game.release();
						game = null;
					}
					// Releases the board and sprites before handing off, so they do not stay
					// loaded during the other screen.
					unloadObjects();	
					MenuController.showScreen((byte)target);
					return;			
				}
				menus[currentScreen].handleKey(key, eventType);
				// On the first-run list, moving with 2 or 8 applies the highlighted locale at once
				// and resets the menu so its labels change. The return skips the break below.
				if (currentScreen == 14 /*SCREEN_CHOOSE_LANGUAGE*/ && languageOnly) {
					int translatedKey = GameScreen.mapKey(key);
					if (eventType == 0 && (translatedKey == 50 /*KEY_NUM2*/|| translatedKey == 56 /*KEY_NUM8*/)) {
						GameScreen.setLocaleIndex(menus[currentScreen].selectedId);
						GameScreen.addSoftKey(0, 3, null, 0);
						menus[currentScreen].setSoftKey(0, 0);
						menus[currentScreen].setSoftKey(-1, 1); // Exit
						menus[currentScreen].reset();
					}
					return;
				}
				break;

			case 5: // STATE_PLAY
				if (toolBoxOpen) {
					// Soft key 1 closes the text box and drops menus[11]. Soft key 9 pauses, with
					// the board first snapped to its cursor.
					if (eventType == 3 && (key == 1)) {
						toolBoxOpen = false;
						menus[11] = null;
						updateSoftKeys();
						break;
					}
					if (eventType == 3 && (key == 9)) {
						GameScreen.stopPlayer();
						game.snapToCursor();
						System.out.println("game state play, pause command, tool box displayed");
						currentScreen = 8; // SCREEN_PAUSE
						pendingEvent = 2; // STATE_MAIN_MENU
					} else {
						menus[11].handleKey(key, eventType);
						redrawRequested = true;
					}
				} else {
					if (eventType == 3 && (key == 9)) {
						GameScreen.stopPlayer();
						System.out.println("game state play, pause command, no tool box");
						currentScreen = 8; // SCREEN_PAUSE
						pendingEvent = 2; // STATE_MAIN_MENU
						break;
					}
					if (messageShowing) {
						// After the board ends, soft key 51 leaves for the main menu and soft key
						// 1 replays through STATE_PLAY_FROM_MENU.
						if (eventType == 3 && (key == 51)) {
							pendingEvent = 4; // STATE_EXIT
							currentScreen = 2;
						} else if (eventType == 3 && (key == 1)) {
							pendingEvent = 13; // STATE_PLAY_FROM_MENU
						}
						if (game == null) break;
					} else if (eventType == 0) {

						// Matching runs only on press events and only until the cheat is unlocked.
						// The last key pauses the board and shows string 55 in the text box.
						if (!cheatUnlocked && cheatCode[cheatIndex] == key) {
							cheatIndex++;
							if (cheatIndex >= cheatCode.length) {

								cheatUnlocked = true;
								game.pause();
								setTextBox(GameScreen.readString(55));
								GameScreen.clearCache();
								game.ensureCache();
							}
						} else {
							cheatIndex = 0;
						}
					}

					// Each key that reaches this point is also passed to the board, including the
					// one that completed the cheat.
					game.onKey(key, eventType); // STATE_PLAY
				}
				break;

			case 9: // STATE_SPLASH_DEVELOPER
				if (eventType == 0) {
					pendingEvent = 10; // STATE_SPLASH_PUBLISHER
				}
				break;

			case 10: // STATE_SPLASH_PUBLISHER
				if (eventType == 0) {
					returnToMainMenu();
				}
				break;

			case 12: // STATE_LOADING_MAIN_MENU
				menuReady = false;
				break;
		}
	}

	public void pointerEventOccurred(int x, int y, int eventType) {
		// Pointer input goes to the active menu, to the text box, or during play to the board.
		// Other states ignore it.
		if (m_gameState == 2) // STATE_MAIN_MENU
		{
			menus[currentScreen].handlePointer(x, y, eventType);
		} else if (m_gameState == 5) // STATE_PLAY
		{
			if (toolBoxOpen) {
				menus[11].handlePointer(x, y, eventType);
				if (eventType == 0) pointerHeld = true;
			} else {
				game.onPointer(x, y, eventType);
			}
		}
	}

	
	/**
	 * Event 2 jumps straight to STATE_INIT, skipping onStateEnter. Event 1 is ignored. Event 3
	 * saves the board (only during play or on screens 8 and 9, in modes 0 or 1) and then the
	 * settings. Event 0 stops the music and, outside menu, splash and language-loading states,
	 * marks the app paused.
	 */
	public void appEventOccurred(int event) {
		if (event == 2) {
			m_gameState = 1; // STATE_INIT
		} else if (event == 1) {
			return;
		} else if (event == 3) {
			if ((m_gameState == 5 || (m_gameState == 2 && (currentScreen == 8 || currentScreen==9 )))
					&& (boardMode == 1 || boardMode == 0)) {
				// Save only while playing
			if(!cheatUnlocked) saveGame();
			}
			saveSettings();
		} else if (event == 0) {
			System.out.println("stop music");
			GameScreen.stopPlayer();
			if(m_gameState==2
					|| m_gameState == 11
					|| m_gameState == 12
					|| m_gameState == 9
					|| m_gameState == 10
							
					){
				
			}else{
				pausedByApp = true;
				// In STATE_EXIT and STATE_INIT the pause is only recorded. In the other states
				// handled here, the pause screen (8) is queued.
				if (m_gameState != 4 && m_gameState != 1) // STATE_EXIT/INIT
				{
					System.out.println("app event pause, pause menu, not game state loading menu and state init");
					pendingEvent = 2; // STATE_MAIN_MENU
					currentScreen = 8; // SCREEN_PAUSE

				}
			}
		}
	}

	/**
	 * Binds soft key ids to string indices; key 9 also gets an image. The ids must match the ones
	 * passed to setSoftKey and tested in keyEventOccurred. This runs again after a language
	 * change.
	 */
	private static void registerSoftKeys() {
		GameScreen.addSoftKey(0, 3, null, 0);
		GameScreen.addSoftKey(1, 2, null, 0);
		GameScreen.addSoftKey(2, 4, null, 0);
		GameScreen.addSoftKey(3, 5, null, 1);
		GameScreen.addSoftKey(4, 6, null, 1);
		GameScreen.addSoftKey(5, 7, null, 2);
		
		GameScreen.addSoftKey(12, 14, null, 0);
		GameScreen.addSoftKey(11, 88, null, 2);
		
		GameScreen.addSoftKey(6, 8, null, 3);
		GameScreen.addSoftKey(7, 9, null, 2);
		GameScreen.addSoftKey(8 , 10, null, 4);
		GameScreen.addSoftKey(9, 11, GameScreen.loadImage(0x60001), 2);
		GameScreen.addSoftKey(10, 13, null, 2);
		GameScreen.addSoftKey(SK_ID_FLAG, 66, null, 0);
		GameScreen.addSoftKey(51, 67, null, 2);
	}

	/**
	 * Screens 0, 8 and 9 are created only when firstBuild is set. The other screens are rebuilt on
	 * every call.
	 */
	private void buildMenus(boolean firstBuild) {
		initFonts();
		// Both arrays are allocated once and kept across rebuilds.
		if (menus == null) menus = new Menu[19];
		if (menuTargets == null) menuTargets = new int[19];

		// Sound prompt
		if (firstBuild) {
			menus[0] = new Menu();
			menus[0].setLayout(1, 1, 3);
			menus[0].addItem(0, 1, GameScreen.readString(26), null, -1);
			menus[0].setSoftKey(2, 0);
			menus[0].setSoftKey(7, 1);
			menus[0].backgroundColor = 0x000000;
			menus[0].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			menuTargets[0] = -1;
		}

		menus[2] = new Menu();

		int menuItemsExtend=0;
		if(getGameMode()!=1){	
			menuItemsExtend = 3;
		}

		/** Main menu */
		menus[2].setLayout(0, 4+ menuItemsExtend, 0);
		menus[2].addItem(GameScreen.readString(15), null, 1);
		// The last argument is the id passed back in action[1]. For example, 110 runs New game and
		// 12 opens screen 12.
		menus[2].addItem(0 , 0, GameScreen.readString(16), null, 110);
		menus[2].addItem(1 , 0, GameScreen.readString(18), null, 12);
		menus[2].addItem(2 , 0, GameScreen.readString(22), null, 13);
		menus[2].addItem(3 , 0, GameScreen.readString(19), null, 15);

		if(getGameMode()!=1){
			menus[2].addItem(4, 0, MenuController.unlockCodeText, null, 22);
			menus[2].addItem(5, 0, MenuController.purchaseText, null, 20);
			menus[2].addItem(6, 0, MenuController.purchaseHelpText, null, 21);
		}

		menus[2].setSoftKey(0, 0);
		menus[2].setSoftKey(6, 1);
		menus[2].backgroundColor = 0x30475d;
		menus[2].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		menuTargets[2] = -1;

		/** Start / continue game menu */
		menus[3] = new Menu();
		menus[3].setLayout(0, 2, 0);
		menus[3].addItem(GameScreen.readString(16), null, 1);
		menus[3].addItem(0, 0, GameScreen.readString(27), null, 4);
		menus[3].addItem(1, 0, GameScreen.readString(28), null, 111);
		menus[3].setSoftKey(0, 0);
		menus[3].setSoftKey(5, 1);
		menus[3].backgroundColor = 0x30475d;
		menus[3].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		// Back targets chain 5 to 4 to 3 to 2, matching the order of the new-game flow.
		menuTargets[3] = 2;



		/** Timer selection */
		menus[4] = new Menu();
		menus[4].setLayout(0, 3, 0);
		menus[4].addItem(GameScreen.readString(29), null, 1);
		menus[4].addItem(0, 0, GameScreen.readString(30), null, 109);
		menus[4].addItem(1, 0, GameScreen.readString(31), null, 108);
		menus[4].setSoftKey(0, 0);
		menus[4].setSoftKey(5, 1);
		menus[4].backgroundColor = 0x30475d;
		menus[4].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		menuTargets[4] = 3;


		/** Select difficulty */
		menus[5] = new Menu();
		menus[5].setLayout(0, 4, 0);
		menus[5].addItem(GameScreen.readString(32), null, 1);
		menus[5].addItem(0, 0, GameScreen.readString(33), null, 101);
		menus[5].addItem(1, 0, GameScreen.readString(34), null, 102);
		menus[5].addItem(2, 0, GameScreen.readString(35), null, 103);

		menus[5].setSoftKey(0, 0);
		menus[5].setSoftKey(5, 1);
		menus[5].backgroundColor = 0x30475d;
		menus[5].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		menuTargets[5] = 4;

		
		buildGameMenus(firstBuild);
	}

	private void buildGameMenus(boolean firstBuild){

		if(firstBuild){
			menus[8] = new Menu();
			menus[8].setLayout(0, 6, 0);
			menus[8].addItem(GameScreen.readString(44), null, 1);
			menus[8].addItem(0, 0, GameScreen.readString(45), null, 107); //resume
			menus[8].addItem(1, 0, GameScreen.readString(46), null, 9);
			// The sound toggle sits at index 2 here and index 0 on screen 13. updateSoundToggles
			// and action 122 rely on those positions.
			menus[8].addItem(2 , GameScreen.readString(47), null, new String[] { GameScreen.readString(52), GameScreen.readString(51) }, null, 122);
			menus[8].setSoftKey(0, 0);
			menus[8].setSoftKey(51, 1);
			menus[8].backgroundColor = 0x30475d;
			menus[8].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			menuTargets[8] = -1;

			/** Help menu */
			menus[9] = new Menu();
			menus[9].setLayout(1, 1, 3);
			menus[9].addItem(GameScreen.readString(54), null, 1);
			menus[9].addItem(0, 1, GameScreen.readString(53), null, -1);
			menus[9].setSoftKey(2, 0);
			menus[9].setSoftKey(7, 1);
			menus[9].backgroundColor = 0x30475d;
			menus[9].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			menuTargets[9] = 8;
		}
		 // Screen 12 offers actions 124 to 126, which open screens 16 to 18. Each of those goes
		 // back to 12.
		 menus[12] = new Menu();
		 menus[12].setLayout(0, 3, 0);
		 menus[12].addItem(GameScreen.readString(18), null, 1);
		 menus[12].addItem(0, 0, GameScreen.readString(56), null, 124);
		 menus[12].addItem(1, 0, GameScreen.readString(57), null, 125);
		 menus[12].addItem(2, 0, GameScreen.readString(58), null, 126);
		 menus[12].setSoftKey(0, 0);
		 menus[12].setSoftKey(5, 1);
		 menus[12].backgroundColor = 0x30475d;
		 menus[12].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		 menuTargets[12] = 2;	
	
		 menus[16] = new Menu();
		 menus[16].setLayout(1, 1, 3);
		 menus[16].addItem(GameScreen.readString(56), null, 1);
		 menus[16].addItem(0, 1, GameScreen.readString(59), null, -1);
		 menus[16].setSoftKey(-1, 0);
		 menus[16].setSoftKey(5, 1);
		 menus[16].backgroundColor = 0x30475d;
		 menus[16].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		 menuTargets[16] = 12;	
		 
		 menus[17] = new Menu();
		 menus[17].setLayout(1, 1, 3);
		 menus[17].addItem(GameScreen.readString(57), null, 1);
		 menus[17].addItem(0, 1, GameScreen.readString(60), null, -1);
		 menus[17].setSoftKey(-1, 0);
		 menus[17].setSoftKey(5, 1);
		 menus[17].backgroundColor = 0x30475d; 
		 menus[17].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		 menuTargets[17] = 12;	
	
		 menus[18] = new Menu();
		 menus[18].setLayout(1, 1, 3);
		 menus[18].addItem(GameScreen.readString(58), null, 1);
		 menus[18].addItem(0, 1, GameScreen.readString(61), null, -1);
		 menus[18].setSoftKey(-1, 0);
		 menus[18].setSoftKey(5, 1);
		 menus[18].backgroundColor = 0x30475d;
		 menus[18].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		 menuTargets[18] = 12;	
		 
		 
		
		menus[15] = new Menu();
		menus[15].setLayout(1, 3, 3);
		menus[15].addItem(GameScreen.readString(19), null, 1);
		menus[15].addItem(1, 1, null, new Image[] { GameScreen.loadImage(0x70001) }, -1);
		
		menus[15].addItem(2, 1, GameScreen.readString(21), null, -1);
		menus[15].backgroundColor = 0x30475d;
		menus[15].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		menus[15].setSoftKey(-1, 0);
		menus[15].setSoftKey(5, 1); 			
		menuTargets[15] = 2;

		 // Options screen: the sound toggle sits at item 0. The language entry (to screen 14) is
		 // added only with multiLanguage.
		 menus[13]= new Menu();
		 menus[13].setLayout(0, 7, 0);
		 menus[13].addItem(GameScreen.readString(22), null, 1);
		 menus[13].addItem(0, GameScreen.readString(47), null, new String[] { GameScreen.readString(52), GameScreen.readString(51) }, null, 122);

		 if(AppSettings.multiLanguage)
		 {
			 menus[13].addItem(4, 0, GameScreen.readString(12), null, 14);
		 }
		 
		 menus[13].setSoftKey(0, 0);
		 menus[13].setSoftKey(5, 1);
		 menus[13].backgroundColor =  0x30475d;
		 menus[13].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		 menuTargets[13] = 2;
	
		GameScreen.clearCache();
		// Needs screens 8 and 13 to exist. Screen 8 survives disposeMenus(false), so rebuilds
		// without firstBuild still find it.
		updateSoundToggles();	

	}
	/**
 * Build language selection menu.
 * @param languageOnly When true, shows only the language list for first-run setup.
 *                     When false, adds a title item and a back key.
 */
	private void buildLanguageMenu(boolean languageOnly) {
		this.languageOnly = languageOnly;
		new FontHolder(menuFont);
		String[][] languageTable = GameScreen.getLanguageTable();
		menus[14] = null;
		 
		 menus[14] = new Menu();
		// One row per language plus one slot for the optional heading item.
		menus[14].setLayout(0, languageTable.length + 1, 1);
		if (!languageOnly) {
			menus[14].addItem(GameScreen.readString(12), null, 1);
		}
		for (int i = 0; i < languageTable.length; i++) {
			// Every row sends action 118, which reads selectedId to find its language.
			menus[14].addItem(i, 0, languageTable[i][0], null, 118);
		}
		if (!languageOnly) {
			menus[14].setSoftKey(5, 1); // Back
		} else {
			menus[14].setSoftKey(-1, 1); // Exit
		}
		menus[14].setSoftKey(0, 0);
		menus[14].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		GameScreen.clearCache();
	}

	private boolean languageOnly;

	/**
	 * Fonts are created once and kept. The bold one draws the scrolling message.
	 */
	private void initFonts() {
		if (smallFont == null) {
			smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		if (boldFont == null) {
			boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
	}

	/**
	 * Screens 9, 10 and 11 are never released here. Screen 8 is released only when fromInGame is
	 * set, and screen 14 only when multiLanguage is set.
	 */
	private void disposeMenus(boolean fromInGame) {
		if (fromInGame) {
			if (menus[8] != null) {

				menus[8].release();

				menus[8] = null;
			}
		}
		if (menus[0] != null) {
			menus[0].release();
			menus[0] = null;
		}
		if (menus[2] != null) {
			menus[2].release();
			menus[2] = null;
		}
		if (menus[3] != null) {
			menus[3].release();
			menus[3] = null;
		}
		if (menus[4] != null) {
			menus[4].release();
			menus[4] = null;
		}
		if (menus[5] != null) {
			menus[5].release();
			menus[5] = null;
		}
		if (menus[6] != null) {
			menus[6].release();
			menus[6] = null;
		}
		if (menus[7] != null) {
			menus[7].release();
			menus[7] = null;
		}
		if (menus[12] != null) {
			menus[12].release();
			menus[12] = null;
		}
		if (menus[15] != null) {
			menus[15].release();
			menus[15] = null;
		}
		if (menus[16] != null) {
			menus[16].release();
			menus[16] = null;
		}
		if (menus[17] != null) {
			menus[17].release();
			menus[17] = null;
		}
		if (menus[18] != null) {
			menus[18].release();
			menus[18] = null;
		}
		if (menus[13] != null) {
			menus[13].release();
			menus[13] = null;
		}
		if(AppSettings.multiLanguage)
			if (menus[14] != null) {
				menus[14].release();
				menus[14] = null;
			
		}
		
		System.gc();
	}

	/**
	 * Sets each toggle to 1 when sound is enabled above 0, and to 0 otherwise.
	 */
	private void updateSoundToggles() {

		menus[8].setValue(2, (GameScreen.getSoundEnabled()>0)?1:0);
		menus[13].setValue(0,  (GameScreen.getSoundEnabled()>0)?1:0);
	}
	//*****************************************************************************

	public void setTextBox(String text)  {

		// The box is 10 px smaller than the screen and drawn at (5, 5), leaving a 5 px margin.
		// Opening it freezes the board and switches the soft keys to 1 and 9.
		if (menus[11] != null) {
			menus[11] = null;
		}

		menus[11] = new Menu();
		menus[11].setLayout(2, 1, 3);
		menus[11].addItem(0, 1, text, null, -1);
		menus[11].setSize(GameScreen.getScreenWidth() - 10, GameScreen.getScreenHeight() - 10);
		menus[11].backgroundColor = GameData.levelTable[gameTheme][3];
		menuTargets[11] = -1;
		menus[11].reset();
		toolBoxOpen = true;
		redrawRequested=true;
		updateSoftKeys();

	}

	//*****************************************************************************
	public String[][] getHighscoreTables() {

		// A single table with one column, titled by string 17.
		String[][] table = new String[1][];
		table[0] = new String[] { GameScreen.readString(17), "column1" };

		return table;

	}

	/**
	 * Every column shows the plain number.
	 */
	public String getFormattedScore(int columnIndex, int position, int score) {

		switch (columnIndex) {
		case 0:
			return score + "";

		default:
			return score + "";
		}

	}

	public Menu getNewMenuObject() {
		
		return new Menu();
	}

	/**
	 * Lets the play ticks count into sessionTimer and totalTimer again.
	 */
	public static void resetKeyEventTimeCounter() {
		sessionTimer = 0;
	}


}
