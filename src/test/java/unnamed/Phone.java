package unnamed;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game as the phone does (GameMidlet.startApp in MicroEmulator's MIDP, headless), then
 * runs its frames in the test's own thread: one frame is updateState and a paint.
 */
class Phone
{
    /**
     * The emulator starts once per JVM, and later phones reuse it.
     */
    static boolean booted;
    final GameMidlet midlet = new GameMidlet();
    final BitmapFont game;
    Graphics screen;

    /** A fresh phone: no saved settings. */
    static Phone fresh() throws Exception
    {
        boot();
        try
        {
            // With the store deleted, the next start is a first run. A store that is already
            // missing throws, and that is ignored.
            RecordStore.deleteRecordStore("settings");
        }
        catch(Exception none)
        {
        }
        return new Phone();
    }

    static synchronized void boot() throws Exception
    {
        if(!booted)
        {
            // Set before MicroEmulator starts, so it opens no window.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader"});
            booted = true;
        }
    }

    /** Starts the MIDlet again on the same record store. */
    Phone() throws Exception
    {
        // startApp also starts the frame loop thread. It is stopped below so that only frames()
        // moves the game on.
        midlet.startApp();
        game = midlet.canvas;
        // Paints go to an off-screen image the size of the canvas.
        screen = Image.createImage(game.width, game.height).getGraphics();
        // stop is taken under the canvas lock, the one updateState runs under, so the loop is
        // never mid-update. The sleep lets the loop wake from its wait of at most 50 ms, see
        // running false and end.
        synchronized(game)
        {
            game.stop();
        }
        Thread.sleep(120);
    }

    void frames(int n)
    {
        for(int i = 0; i < n; i++)
        {
            // Called directly and without the lock, because no loop thread runs any more.
            game.updateState();
            game.paintScreen(screen);
        }
    }

    /** Presses a game action (Canvas.UP, FIRE ...) or a key code (-6, -7) for one frame. */
    void press(int key)
    {
        // Game actions (Canvas.UP ...) are positive and are turned into this phone's key code.
        // Negative soft key codes are passed as they are.
        int code = key > 0 ? game.getKeyCode(key) : key;
        game.keyPressed(code);
        frames(1);
        game.keyReleased(code);
        // One frame with the key down and one after its release, so the game sees both.
        frames(1);
    }

    void hold(int key, boolean down)
    {
        int code = key > 0 ? game.getKeyCode(key) : key;
        if(down)
            game.keyPressed(code);
        else
            game.keyReleased(code);
    }

    /** Runs frames until the game shows the screen, at most max frames. */
    boolean until(int wanted, int max)
    {
        for(int i = 0; i < max && game.screen != wanted; i++)
            frames(1);
        return game.screen == wanted;
    }

    /** At the bike select: waits until it takes keys, then takes the bike with FIRE. */
    boolean bike()
    {
        boolean shown = until(14, 20);
        frames(30);
        press(Canvas.FIRE);
        return shown;
    }

    /** Start, loading and sound prompt (sound off), logo, up to the main menu. */
    Phone toMenu()
    {
        until(6, 200);
        press(-7);
        until(8, 200);
        return this;
    }

    Object get(String name) throws Exception
    {
        Field f = BitmapFont.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    void set(String name, Object value) throws Exception
    {
        Field f = BitmapFont.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    int getInt(String name) throws Exception
    {
        return ((Integer)get(name)).intValue();
    }

    /**
     * Rides the player's bike for one frame like a player would: steers towards the next point of
     * the track's centre line (auto-accelerate is on by default).
     */
    void ride() throws Exception
    {
        int i = getInt("playerIndex");
        int seg = ((int[])get("racerSegment"))[i];
        int count = getInt("segmentCount");
        int[] cx = (int[])get("centerX");
        int[] cy = (int[])get("centerY");
        // Positions carry 8 fractional bits, while the centre line points are whole pixels.
        int x = ((int[])get("posX"))[i] >> 8;
        int y = ((int[])get("posY"))[i] >> 8;
        // Aims at the next point, or at the one after it once within 40 pixels of it (|dx| +
        // |dy|).
        int next = (seg + 1) % count;
        if(Math.abs(cx[next] - x) + Math.abs(cy[next] - y) < 40)
            next = (next + 1) % count;
        // racerAngle has 1024 steps a turn, so 256 is 90 degrees.
        int degrees = ((int[])get("racerAngle"))[i] * 360 >> 10;
        // The heading is (sin, -sin(d - 90)), so angle 0 faces up the screen. The sign of cross
        // picks the side. Steering happens when the target is behind (dot < 0) or when cross /
        // length, 256 times the sine of the angle off, is beyond 40 (about 9 degrees).
        int cross = game.sin(degrees) * (cy[next] - y) - game.sin(degrees - 90) * (cx[next] - x);
        int dot = game.sin(degrees) * (cx[next] - x) + game.sin(degrees - 90) * (cy[next] - y);
        int length = game.sqrt((cx[next] - x) * (cx[next] - x) + (cy[next] - y) * (cy[next] - y)) + 1;
        boolean steer = dot < 0 || cross / length > 40 || cross / length < -40;
        game.leftHeld = steer && cross < 0;
        game.rightHeld = steer && cross > 0;
        frames(1);
    }

    /** Rides until the race is over and its result screen shows; false after max frames. */
    boolean race(int max) throws Exception
    {
        until(13, 100);
        press(javax.microedition.lcdui.Canvas.FIRE);
        for(int i = 0; i < max && game.screen == 13; i++)
            ride();
        // Up to 10 more frames while screen 7 shows, so callers see the screen that follows it.
        for(int i = 0; i < 10 && game.screen == 7; i++)
            frames(1);
        return game.screen != 13;
    }
}
