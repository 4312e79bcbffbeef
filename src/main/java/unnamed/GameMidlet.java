package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start of the game: shows the game canvas and runs its frame loop. */
public class GameMidlet extends MIDlet
{
    BitmapFont canvas;

    protected void startApp()
    {
        // startApp runs again after pauseApp. The canvas made the first time is resumed instead of
        // a second one being made.
        if(canvas != null)
        {
            canvas.resumeGame();
            return;
        }
        canvas = new BitmapFont();
        canvas.initTables();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start(this);
    }

    protected void pauseApp()
    {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
    }
}
