/*
 * Runs the MIDlet lifecycle and a game loop for subclasses, which supply drawing, logic, input and
 * event handlers. startApp is called several times. First it only shows the menu. After
 * MenuController.gameTick sets isStarted, it sets up the platform, display and menu language and
 * starts a thread running run(). From then on it only flags a resume. run() loads resources once,
 * then every 100 ms feeds a smoothed frame delta to logicUpdate and refreshes GameScreen, until
 * the pause or exit flags stop it. Frame timing lives in an eight-slot ring of recent deltas, and
 * the chosen language is kept as one record in the "ingamelang" record store.
 */
import com.mbizglobal.MoMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public abstract class DChocMIDlet extends MoMIDlet implements Runnable {
    public static MenuController screenControl = null;
    public static Display disp = null;

    // Application lifecycle events passed to appEventOccurred
    public static final int APP_EVENT_PAUSE = 0;
    public static final int APP_EVENT_RESUME = 1;
    public static final int APP_EVENT_START = 2;
    public static final int APP_EVENT_EXIT = 3;
    public static final int APP_EVENT_SCREEN_SIZE_CHANGED = 4;

    // Letterbox regions
    public static final int LETTERBOX_TOP = 0;
    public static final int LETTERBOX_BOTTOM = 1;
    public static final int LETTERBOX_LEFT = 2;
    public static final int LETTERBOX_RIGHT = 3;

    // Frame timing state used to smooth the frame delta over the last 8 frames
    private long lastTickTime;
    /**
     * Slot of frameTimes that the next delta overwrites, kept in 0..7 by masking with 7.
     */
    private int frameIndex;
    /**
     * Ring of the last eight clamped frame deltas in milliseconds, allocated on the game thread's
     * first pass.
     */
    private int[] frameTimes;
    /**
     * Running sum of the eight entries in frameTimes, so the average needs no loop.
     */
    private int frameTimeTotal;
    private boolean initialized;
    /**
     * Read by the game thread on each pass, hence volatile; destroyApp sets it to end the loop.
     */
    public volatile boolean exiting;
    /**
     * True when destroyApp was unconditional: destroyApp has then already sent APP_EVENT_EXIT, and
     * run() skips its own shutdown steps.
     */
    private boolean forcedDestroy;
    private boolean paused;
    /**
     * Set by startApp on resume and consumed by the game thread, so APP_EVENT_RESUME is sent on
     * that thread rather than on the caller's.
     */
    private boolean resumePending;
    /**
     * Set by the constructor; MenuController reaches the running MIDlet through getInstance.
     */
    private static DChocMIDlet instance;
    private static Thread gameThread;
    /**
     * Set by MenuController.gameTick; until then startApp only shows the menu.
     */
    public static boolean isStarted = false;
    public static boolean isInit = false;
    public static boolean firstScreenShown = false;
    /**
     * Guards the music restart on resume; pauseApp clears it.
     */
    public static boolean musicResumed = false;
    public int currentScreen;
    public static int globalState;
    public static boolean pauseEnabled = false;
    public int m_gameState;
    public static boolean keyEvents = true;

    public DChocMIDlet() {
        instance = this;
    }

	// Stores the selected in-game language in the record store
	public void setInGameLanguage(String language){
		// The language is written with writeUTF as the store's only record, id 1, which
		// loadInGameLanguage reads back with readUTF.
		RecordStore recordStore= null;
		try{
			 recordStore= RecordStore.openRecordStore("ingamelang", true);
			 
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 dos.writeUTF(language);
			 byte[] datastore = baos.toByteArray();
			  
			 // An empty store gets the record added, and record ids start at 1; otherwise record 1
			 // is overwritten, so the store keeps a single entry.
			 if (recordStore.getNumRecords() == 0)  
			 {  
			  recordStore.addRecord(datastore, 0, datastore.length);   
			 } 
			 else  
			 {
			  
			  recordStore.setRecord(1, datastore, 0, datastore.length);
			 }
			 dos.close();
			

		}
		catch(Exception e)
		{

		}
		finally{
			// Any failure while saving is swallowed, and the store is closed in every case.
			try{recordStore.closeRecordStore();}
			catch(Exception e){}
		}
		
	}

    // Reads the stored in-game language, or null if none is stored
    private static String loadInGameLanguage() {
        // When no record exists, getRecord throws; the exception is caught and null is returned,
        // and startApp passes that null on to loadMenuText.
        String result = null;
        RecordStore recordStore= null;
        try {
            recordStore= RecordStore.openRecordStore("ingamelang", true);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            result = dis.readUTF();
            dis.close();
        } catch (Exception ex) {
        }
        finally{
            try{recordStore.closeRecordStore();}
            catch(Exception e){}
        }
        return result;
    }

    public static DChocMIDlet getInstance()
    {
        return instance;
    }

    /**
     * On its first pass the loop allocates the frame ring, loads resources and sends
     * APP_EVENT_START. Later passes deliver a pending resume. Then, unless paused or exiting, one
     * logic step and one repaint run before a 100 ms sleep.
     */
    public void run() {
    	do {
    		try{
    				if(initialized)
    				{
    					if(resumePending)
    					{
    		                appEventOccurred(APP_EVENT_RESUME);
    		                
    		                // paused is cleared only here, so logic stays stopped from pauseApp
    		                // until the first pass after startApp flags a resume.
    		                paused = false;
    		                resumePending = false;
    		                GameScreen.refreshScreen();
    					}
    				}
    	            else
    	            {
    	            	frameTimes = new int[8];
    	            	resetFrameTimes();
    	            	GameScreen.loadResources();
    	            	appEventOccurred(APP_EVENT_START);
    	            	initialized = true;
    	            }
    	           
    	            
    	            if (!paused && !exiting) {
    	                // logicUpdate gets the eight-frame average, not the raw delta;
    	                // getRealDeltaTime gives the raw one.
    	                logicUpdate(computeFrameDelta());
    	                
    	                GameScreen.refreshScreen();
    	                
    	            }
    	            Thread.sleep(100);
    		}catch(Exception e){
    			// Exceptions are only printed, so one failing pass does not stop the loop.
    			System.out.println("exception on run method");
    		}
    		if(exiting)
    		{
    			// On a conditional exit, the thread does the cleanup, sends APP_EVENT_EXIT and
    			// calls notifyDestroyed itself. After an unconditional destroyApp those steps have
    			// already run, so the loop just ends.
    			if(exiting && !forcedDestroy) {
    	                GameScreen.stopPlayer();
    	                GameScreen.clearCache();
    	                appEventOccurred(APP_EVENT_EXIT);
    	                notifyDestroyed();
    	            }
    			break;
    		}
    	} while (true);
    	
    }

    public void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {

        GameScreen.stopPlayer();
        GameScreen.clearCache();
        
        if(unconditional) {
            appEventOccurred(APP_EVENT_EXIT);
        }

        // The flags are set before join so the game thread sees exiting and leaves its loop; join
        // then blocks until run() returns.
        forcedDestroy = unconditional;
        exiting = true;
        try{
        	
        		
        	if(gameThread != null)
        	{
        		gameThread.join();
        		gameThread = null;
        	}
        	
        }catch(Exception e){
        }
    }

    public void pauseApp() {
    	// Does nothing unless pauseEnabled is set. The paused flag keeps repeated calls from sending
    	// APP_EVENT_PAUSE twice.
    	if(DChocMIDlet.pauseEnabled){
    		if(!paused)
    		{
    			musicResumed = false;
    			System.out.println("stop sound");
    			GameScreen.stopMusic();
    			GameScreen.stopPlayer();
        	
    			appEventOccurred(APP_EVENT_PAUSE);
        	
    			paused = true;
    		}
    	}
    }

    /**
     * Startup takes several calls. The first call only builds and shows the menu, once, guarded
     * by firstScreenShown. Once gameTick sets isStarted, the next call initializes the engine. The
     * recursive call then starts the game thread. Every later call is a resume, or does nothing while that
     * thread has not finished its first pass.
     */
    public void startApp() throws MIDletStateChangeException {
    	if(!isStarted)
    	{
    		if(!firstScreenShown)
    		{
    			firstScreenShown = true;
    			screenControl = new MenuController();
    			MenuController.initScreen(this);
    	    	MenuController.showFirstScreen();   
    		}
    		return;
    	}
    	
        if(!isInit)
        {

            // A platform value of 7 turns on multiple languages with language code "n"; any other
            // value keeps the AppSettings defaults.
            int platform = getPlatform();
            setPlatform(platform);
            if(platform == 7)
            {
            	AppSettings.multiLanguage = true;
            	AppSettings.languageCode = "n";
            }
            
            disp = Display.getDisplay(this);
            GameScreen.setMidlet(this);
            GameScreen.setFullScreen(true);
            // The stored language name, or null when none was saved, decides which purchase texts
            // loadMenuText puts in place.
            String name = loadInGameLanguage();
            screenControl.loadMenuText(name);
            isInit = true;
            startApp();
        }
        else
        {
            if(initialized)
            {
                // Restarting the tick clock keeps the paused interval out of the next delta, which
                // computeFrameDelta would otherwise clamp to 500 ms.
                lastTickTime = System.currentTimeMillis();
                resumePending = true;
                // Music restarts in state 10 on screen 0 with sound on, or in state 2 on any
                // screen other than 0, 14 and 8. Both branches share the musicResumed guard, so a
                // resume makes at most one playMusic call.
                if(m_gameState == 10  && GameScreen.getSoundEnabled() != 0 && currentScreen==0 && 
                		currentScreen!=14 && currentScreen!=8  && !musicResumed){
                	// musicResumed makes the sound start at most once until pauseApp clears it.
                	musicResumed = true;
                	GameScreen.playMusic(0x20000,255);
                	System.out.println("absolute");
                	
                }
                if(currentScreen!=0 && m_gameState==2 && currentScreen!=14 && currentScreen!=8 && 
                		!musicResumed)
                {
                	musicResumed = true;
                	GameScreen.playMusic(0x20000,255);
                }
                
            }
            else if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
    }

    public abstract void doDraw(Graphics g);

    public abstract void logicUpdate(int delta);

    public abstract void keyEventOccurred(int key, int eventType);

    public abstract void pointerEventOccurred(int x, int y, int eventType);

    public abstract void appEventOccurred(int event);

    public abstract String[][] getHighscoreTables();
    public abstract String getFormattedScore(int columnIndex, int position, int score);
    public abstract void buy();

    public Menu getNewMenuObject()
    {
        return new Menu();
    }

    /**
     * Fills every slot with 40 ms (25 frames per second) and sets the total to 320, which equals 8
     * × 40, so the sum matches the slots from the start.
     */
    public final void resetFrameTimes() {
        lastTickTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 1000 / 25;
        }
        frameTimeTotal = 200 * 8 / 5;
    }

    public final int computeFrameDelta() {
        long timeNow = System.currentTimeMillis();
        int delta = (int) (timeNow - lastTickTime);
        lastTickTime = timeNow;
        
        // Deltas over 500 ms, such as after a stall, are clamped so that one long gap cannot
        // produce a huge logic step.
        if (delta > 500) {
            delta = 500;
        }        

        // The oldest slot leaves the sum and the new delta enters it. Example: with all slots at
        // 40 (total 320), a 100 ms frame gives a total of 380.
        frameTimeTotal -= frameTimes[frameIndex];
        frameTimeTotal += delta;
        frameTimes[frameIndex] = delta;
        
        // Increment and wrap frame index
        frameIndex = (frameIndex + 1) & 0x7;

        // Shifting by 3 divides by 8, so 380 >> 3 returns 47; frameIndex has already moved on,
        // wrapping from 7 to 0.
        return frameTimeTotal >> 3;
    }

    public int getRealDeltaTime() {
        int previousIndex;

        // frameIndex points at the slot to be written next, so the newest delta sits one slot
        // behind it, wrapping from 0 to 7.
        previousIndex = frameIndex - 1;
        
        if (previousIndex < 0) {
            previousIndex = 7;
        }

        return frameTimes[previousIndex];
    }

    public void drawLetterBox(Graphics g, int region, int x1, int y1) {}
	
	/**
     *  Called after an SMS has been sent.
     *
     *  @param failedMessage the error message
     */
    public void smsSendEnd(String failedMessage)
    {
		// Shows menu screen 6 whether or not failedMessage is set.
		MenuController.screen.show(6);
	   
    }
    
    /**
     *  Called after an SMS has been received.
     *
     *  @param failedMessage the error message
     */
    public void smsReceiveEnd(String address, String failedMessage)
    {
        
    }
    
    /**
     *  Called when an SMS is about to be sent.
     */
    public void sendingSMS()
    {
		MenuController.screen.show(17);     
    }
    public void eventAction(int event,String name)
    {
    	// Menu events and commands are forwarded unchanged to the MScreen that MenuController
    	// created.
    	MenuController.screen.eventAction(event,name);
    }
    public void commandAction(javax.microedition.lcdui.Command comm)
    {
    	MenuController.screen.commandAction(comm);
    }
    public void resumeToMIDlet()
    {
    	// Clears the menu flag that showScreen sets; gameTick then either finishes startup or runs
    	// one frame and shows GameScreen.
    	GameScreen.menuShown = false;
    	MenuController.gameTick();
    }
}
