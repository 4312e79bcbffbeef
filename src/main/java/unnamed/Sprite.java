package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One tune of the game (MIDI resource "/MMENU" etc.) played with javax.microedition.media. A tune
 * that is missing or that the device cannot play leaves the game silent, never stopped.
 */
public class Sprite
{
    private Player player;

    public Sprite(String name)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + name);
            if(in != null)
            {
                // Realized once here. If creating or realizing fails, player stays null and play
                // and stop do nothing.
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
            }
        }
        catch(Exception e)
        {
            player = null;
        }
    }

    /** Plays from the start; -1 loops forever. */
    public void play(int loops)
    {
        if(player == null)
            return;
        try
        {
            // setLoopCount may not be called on a started player, so it is stopped first.
            // Rewinding makes every play start the tune from the beginning.
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(loops);
            player.start();
        }
        catch(Exception e)
        {
        }
    }

    public void stop()
    {
        if(player == null)
            return;
        try
        {
            player.stop();
        }
        catch(Exception e)
        {
        }
    }
}
