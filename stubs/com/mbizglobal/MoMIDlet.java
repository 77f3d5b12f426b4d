/*
 * Stand-in for the try-and-buy SDK's MIDlet base class. The SDK is a billing service that cannot
 * be had here: this stand-in always answers unpaid, and nothing changes that.
 */
package com.mbizglobal;

import javax.microedition.midlet.MIDlet;

public abstract class MoMIDlet extends MIDlet
{
    /**
     * 1 would mean the game is paid for; the stand-in always answers -1, unpaid.
     */
    public int getGameMode()
    {
        return -1;
    }

    /**
     * The descriptor attribute Platform, or 0 when it is absent or not a number.
     */
    public int getPlatform()
    {
        try
        {
            return Integer.parseInt(getAppProperty("Platform").trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * The stand-in has nothing that depends on the platform.
     */
    public void setPlatform(int platform)
    {
    }

    /**
     * Called by the SDK's screens when control goes back to the game.
     */
    public abstract void resumeToMIDlet();
}
