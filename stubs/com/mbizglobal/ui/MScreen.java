/*
 * Stand-in for the try-and-buy SDK's screens. The SDK is a billing service that cannot be had
 * here: each screen is a plain form that names itself and says that buying is not available, and
 * its Back command returns to the game.
 */
package com.mbizglobal.ui;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MScreen implements CommandListener
{
    private final MoMIDlet midlet;
    private final Command back = new Command("Back", Command.BACK, 1);

    public MScreen(MoMIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * The SDK's first screen has nothing to offer here, so control goes straight to the game.
     */
    public void showFirstScreen()
    {
        midlet.resumeToMIDlet();
    }

    /**
     * Opens the purchase screen.
     */
    public void start()
    {
        show(1);
    }

    /**
     * Screens: 1 purchase, 2 purchase help, 6 SMS sent, 7 unlock code, 17 sending SMS.
     */
    public void show(int screen)
    {
        String title;
        switch (screen)
        {
            case 1: title = "Purchase"; break;
            case 2: title = "Purchase help"; break;
            case 6: title = "SMS sent"; break;
            case 7: title = "Unlock code"; break;
            case 17: title = "Sending SMS"; break;
            default: title = "Screen " + screen; break;
        }
        Form form = new Form(title);
        form.append("Buying is not available in this version.");
        form.addCommand(back);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Events from the SDK's own screens; the stand-in's screens raise none to act on.
     */
    public void eventAction(int event, String name)
    {
    }

    public void commandAction(Command command)
    {
        if (command == back)
        {
            midlet.resumeToMIDlet();
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        commandAction(command);
    }
}
