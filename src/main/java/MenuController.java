/*
 * Sets up the MScreen menu, drives startup from the menu and loads the purchase texts for one
 * language from the bundled /menu.txt. showFirstScreen and showScreen need initScreen to have run
 * first, since it creates screen. The first call to gameTick marks the MIDlet started and
 * re-enters startApp; later calls run one logic frame and make GameScreen current. loadMenuText
 * splits the file into |…| sections, uses sections 0–5 as three texts for each of two languages
 * and sections 6–7 as their names, and returns the chosen name.
 */
import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import java.io.InputStream;

/**
 * Holds the purchase menu texts and the MScreen used for the menu screens.
 */
 
public final class MenuController
{
    public static String purchaseText = "Purchase This Game";
    public static String purchaseHelpText = "Purchase Help";
    public static String unlockCodeText = "Enter Unlocking Code";
	/**
	 * Demo length, replaced by the DemoTime application property when that property parses as an
	 * integer.
	 */
	public static int demoTime = 30;
	public static MenuController instance;	
	public static MScreen screen;
	public static boolean demoActive = false;	

    /**
     * Constructor of the MenuController class.
     */
    public MenuController()
    {
        instance = this;
        
    }
    
    public static void initScreen(MoMIDlet midlet)
    {
		screen = new MScreen(midlet);
		
		try
	 	{
			// A missing property makes trim throw on null, and a non-number makes parseInt throw;
			// either way the catch keeps the default of 30.
			demoTime = Integer.parseInt(midlet.getAppProperty("DemoTime").trim());
	 	}
	 	catch(Exception ex)
	 	{
	 	}
	 	
    }
    
    public static void showFirstScreen()
    {
    	screen.showFirstScreen();
	}

	public static void showScreen(byte screenNo)
    {
    	// Screen 1 goes through start(); every other number is passed to show.
    	GameScreen.menuShown = true;
		GameScreen.clearCache();
		if(screenNo == 1)
			screen.start();
		else
			screen.show(screenNo);
    }
    
    public static void gameTick() {

            // game running state

            if(!DChocMIDlet.isStarted)

            {

                // Set before calling startApp, so that call goes past the menu branch into engine
                // setup instead of returning.
                DChocMIDlet.isStarted = true;

                try

                {

                    DChocMIDlet.getInstance().startApp();

                }

                catch(Exception error)

                {

                }

                return;
            }

            if(DChocMIDlet.getInstance().getGameMode() == 1)

            {

                demoActive = true;

            }

            // One logic step runs here with the smoothed delta, before GameScreen becomes the
            // current display again.
            int delta = DChocMIDlet.getInstance().computeFrameDelta();

            DChocMIDlet.getInstance().logicUpdate(delta);


			GameScreen.playMusic(0x20000, 255);
            DChocMIDlet.disp.setCurrent(GameScreen.instance);

    }
  
    
    public final String loadMenuText(String languageName)
	{
		   // step records how far parsing got, and is printed with languageIndex if anything
		   // throws.
		   int languageIndex = -1;
		   int step = 0;
		
	       try
	       {
	            byte[] dataBuffer = new byte[2048];
	            InputStream in = getClass().getResourceAsStream("/menu.txt");
	            
	            in.read(dataBuffer); // Read file into buffer

				// Decode the UTF-8 data in the buffer into characters
				String menuContent = decodeUtf8(dataBuffer).trim();  
	               
	            in.close();
	           
	            //Read all menu information from text file
	            //activeSection: 0=outside a |...| section, 1=inside one
	            step = 1;
	            // A | opens a section and the next | closes it and advances the index; characters
	            // outside a pair are dropped. Example: "|Buy||Help|" gives section 0 "Buy" and
	            // section 1 "Help". An empty pair leaves its entry null.
	            int activeSection = 0;
	            // A file with more than 38 sections throws on the extra index, and the catch then
	            // returns null.
	            String sections[] = new String[38];
	            int section = 0;
	            
	            String character;
	            for (int i = 0; i < menuContent.length(); i++) 
	            {
	            	character = (menuContent.substring(i, i+1));
	            	if(character.equals("|"))
	            	{
	            		if(activeSection == 0)
	            		{
	            			activeSection = 1;
	            		}
	            		else
	            		{
	            			activeSection = 0;
	            			section += 1;
	            		}
	            		continue;
	            	}
	            	if(activeSection == 1)
	            	{
	            		if(sections[section] == null)
	            		{
	            			sections[section] = "";
	            		}
	            		sections[section] += character;
	            	}
				}
	           
	            step = 2;
	            String[] language = new String[2];
				String[] menuFullText = new String[6];
	            
				for(int i = 0; i < menuFullText.length; i++)
				{
					menuFullText[i] = sections[i];
				}
					
				step = 3;
				// Sections 6 and 7 hold the two language names; a match with languageName sets
				// languageIndex to 0 or 1, and if both match the later one wins.
				for(int i = menuFullText.length; i < (menuFullText.length + language.length); i++)
				{
					language[i - menuFullText.length] = sections[i];
					
					// A null languageName throws here, so the catch returns null and the purchase
					// texts keep their defaults.
					if(languageName.equals(sections[i]))
					{
						languageIndex = i - menuFullText.length;
					}
					step = 4;
				}
				
	         
             // With no match, the second language, index 1, is used.
             if(languageIndex == -1)
             {
            	languageIndex = 1;
             }
            
            step = 5;
            // Three texts per language. Example: languageIndex 1 takes sections 3, 4 and 5.
            purchaseText = menuFullText[languageIndex*3];
			purchaseHelpText = menuFullText[languageIndex*3 + 1];
			unlockCodeText = menuFullText[languageIndex*3 + 2];
		            		
		    step = 6;
		    // Returns the name from section 6 or 7, including the default one when nothing
		    // matched.
		    return language[languageIndex];
		
	           
	    }
	    catch (Exception e)
	    {
	        System.out.println("MScreen load txt file error:"+e+"."+step+"-"+languageIndex);
	        return null;
	    }
	  
	      
	}

	/**
	 * The menu.txt language name (sections 6-7) equal to the given name, or null. Loading it also
	 * puts that language's purchase texts in place.
	 */
	public final String getLanguageName(String name)
	{
		String found = loadMenuText(name);
		return name.equals(found) ? found : null;
	}

	// Decode UTF-8 bytes.
    private static String decodeUtf8(byte[] bytes) 
    {
        // Each char takes at least one byte, so bytes.length chars are always enough; pos counts
        // the chars actually written.
        char[] chars = new char[bytes.length];
        int pos = 0;
       
		for (int i = 0; i < bytes.length; i++)
		{
	            int value = bytes[i] & 0xff;
            
            if (value >= 0x80) {
               
                // Lead bytes below 0xE0 start a two-byte sequence and the others a three-byte one.
                // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                if (value < 0xe0) {
                    // Double byte representation
                    value = ((value & 0x1f) << 6) |
                             (bytes[++i] & 0x3f);
                } else {
                    // Triple byte representation.
                    value = ((value & 0xf) << 12) |
                            ((bytes[++i] & 0x3f) << 6) |
                             (bytes[++i] & 0x3f);
                    if (value == 0xfeff) {
                        // Remove the UTF-8 "byte-order marker".
                        continue;  
                    }
                 
                }
            }

            chars[pos++] = (char) value;
        }

        // Create string and return.
        return new String(chars, 0, pos);
    }
	
}
