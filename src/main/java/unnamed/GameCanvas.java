/*
 * Runs the game on its own thread: each frame of about 50 ms calls the subclass's updateState
 * under the canvas lock, then repaint and serviceRepaints, and paint takes the same lock, so an
 * update and a paint do not overlap. Key events only set the held flags, which updateState reads
 * on its next frame. Images are read from the JAR and cached by name until releaseResources;
 * recoloured ones are rebuilt on each call by splicing in another PNG's palette chunk. Settings
 * and scores live in memory: the constructor loads them from the record store and saveProgress
 * writes them back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The base of the game canvas: the frame loop (about 20 frames a second), the held keys, the
 * screen size, integer maths, resource loading and the saved settings and high score table.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
    /**
     * Name of the record store; a single record in it holds every setting and score.
     */
    private static final String STORE = "settings";
    /**
     * SLOTS and ENTRIES fix the record's layout, so changing either leaves a record written before
     * unreadable by loadProgress.
     */
    private static final int SLOTS = 64;
    private static final int ENTRIES = 5;
    /**
     * Sine of 0 to 90 degrees times 256, rounded; sin folds every other angle onto this quarter.
     */
    private static final int[] SIN = new int[91];
    /**
     * CRC-32 table, used to recompute a PNG chunk's checksum after a palette swap.
     */
    private static final int[] CRC = new int[256];
    public int screen;
    public boolean ready;
    public int width;
    public int height;
    public int screenWidth;
    public int screenHeight;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean actionHeld;
    public boolean backHeld;
    public boolean startHeld;
    public String versionText = "";
    private MIDlet midlet;
    private boolean running;
    private Random rnd = new Random();
    private Hashtable images = new Hashtable();
    private int[] slots = new int[SLOTS];
    private String[] entryNames = new String[ENTRIES];
    private int[] entryScores = new int[ENTRIES];

    static
    {
        // For example SIN[30] = (int)(0.5 * 256 + 0.5) = 128, and SIN[90] = 256.
        for(int i = 0; i <= 90; i++)
            SIN[i] = (int)(Math.sin(Math.toRadians(i)) * 256.0 + 0.5);
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
            CRC[n] = c;
        }
    }

    protected GameCanvas()
    {
        // Full screen is set first, so the sizes read next cover the whole display rather than the
        // area left over for a title and commands.
        setFullScreenMode(true);
        width = screenWidth = getWidth();
        height = screenHeight = getHeight();
        // Empty names let writeUTF save every entry even before any score has been entered.
        for(int i = 0; i < ENTRIES; i++)
            entryNames[i] = "";
        // On a fresh store or a failed read the slots stay 0 and the names stay empty.
        loadProgress();
    }

    public abstract void updateState();

    public abstract void paintScreen(Graphics g);

    public abstract void pauseGame();

    public abstract void resumeGame();

    /** Starts the frame loop for the MIDlet that shows this canvas. */
    public void start(MIDlet owner)
    {
        midlet = owner;
        String version = owner.getAppProperty("MIDlet-Version");
        // versionText stays empty when the application descriptor has no MIDlet-Version.
        if(version != null)
            versionText = version;
        running = true;
        // The loop only waits until the subclass sets ready.
        new Thread(this).start();
    }

    public void stop()
    {
        // The loop ends after its current frame; the thread is not interrupted.
        running = false;
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            if(ready)
            {
                synchronized(this)
                {
                    updateState();
                }
                repaint();
                // serviceRepaints waits for the paint to finish, so the frame time measured below
                // includes the drawing.
                serviceRepaints();
            }
            // The loop aims at 20 frames a second: a frame that took 30 ms sleeps 20, and one that
            // took 48 ms gives a wait of 2, which is raised to 5 so that other threads still get
            // some time.
            long wait = 50L - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5L ? wait : 5L);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        synchronized(this)
        {
            // Before ready is set, a paint draws nothing.
            if(ready)
                paintScreen(g);
        }
    }

    protected void keyPressed(int keyCode)
    {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean held)
    {
        // The soft keys are tested by their raw codes before getGameAction, because they usually
        // have no game action.
        if(keyCode == -6)
        {
            actionHeld = held;
            return;
        }
        if(keyCode == -7)
        {
            backHeld = held;
            return;
        }
        switch(getGameAction(keyCode))
        {
        case UP:
            upHeld = held;
            break;
        case DOWN:
            downHeld = held;
            break;
        case LEFT:
            leftHeld = held;
            break;
        case RIGHT:
            rightHeld = held;
            break;
        case FIRE:
            fireHeld = held;
            break;
        // Any other key, including digits that have no game action, counts as start.
        default:
            startHeld = held;
            break;
        }
    }

    public void clearInput()
    {
        upHeld = downHeld = leftHeld = rightHeld = false;
        fireHeld = actionHeld = backHeld = startHeld = false;
    }

    protected void hideNotify()
    {
        // Being hidden, for example by a call or another screen, pauses the game.
        pauseGame();
    }

    protected void showNotify()
    {
        resumeGame();
    }

    /** Drops the keys held when the game was hidden or shown again, and redraws. */
    public void restart()
    {
        clearInput();
        repaint();
    }

    /** Ends the game. */
    public void exitGame()
    {
        running = false;
        // Without an owner (start was never called) only the loop flag is cleared.
        if(midlet != null)
            midlet.notifyDestroyed();
    }

    /** 0 .. |n| - 1, and 0 for n = 0. */
    public int random(int n)
    {
        if(n == 0)
            return 0;
        // The shift clears the sign bit, so the remainder is never negative, even when n is
        // negative.
        return (rnd.nextInt() >>> 1) % n;
    }

    /** The sine of an angle in degrees (any int), times 256. */
    public int sin(int degrees)
    {
        // For example sin(-30): -30 % 360 is -30, plus 360 is 330, so the fourth quadrant gives
        // -SIN[30] = -128; sin(120) gives SIN[60] = 222.
        int d = degrees % 360;
        if(d < 0)
            d += 360;
        if(d <= 90)
            return SIN[d];
        if(d <= 180)
            return SIN[180 - d];
        if(d <= 270)
            return -SIN[d - 180];
        return -SIN[360 - d];
    }

    public int sqrt(int n)
    {
        // Zero and negative inputs give 0.
        if(n <= 0)
            return 0;
        int x = n;
        // Integer Newton steps that stop once the estimate no longer shrinks, giving the square
        // root rounded down; n = 10 gives 10, 5, 3, then 3 again, so 3.
        int y = (x + 1) >> 1;
        while(y < x)
        {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }

    private byte[] readResource(String path)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            // A missing resource gives null rather than an exception; every loader passes it on as
            // null.
            if(in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The data is read in 1 KB pieces, because the stream's length is not known in
            // advance.
            for(int n = in.read(buffer); n > 0; n = in.read(buffer))
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /** "/NAME", or null when the resource is missing. */
    public ByteReader loadData(String name)
    {
        byte[] data = readResource("/" + name);
        return data == null ? null : new ByteReader(data);
    }

    /** "/NAME.png", or null when it is missing. */
    public Image loadImage(String name)
    {
        // The cache is keyed by name, so later calls return the same Image without reading the JAR
        // again.
        Image image = (Image)images.get(name);
        if(image == null)
        {
            byte[] png = readResource("/" + name + ".png");
            if(png == null)
                return null;
            image = Image.createImage(png, 0, png.length);
            images.put(name, image);
        }
        return image;
    }

    /** The indexed image NAME.png drawn with the palette (PLTE chunk) of PALETTE.png. */
    public Image loadImage(String name, String palette)
    {
        // Not cached: each call reads both files again.
        byte[] png = readResource("/" + name + ".png");
        byte[] colours = readResource("/" + palette + ".png");
        if(png == null || colours == null)
            return null;
        // A chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; at and from point
        // at the length field. The type must occur in both files, since findChunk walks without an
        // end check.
        int at = findChunk(png, 0x504c5445);
        int from = findChunk(colours, 0x504c5445);
        int length = readInt(png, at);
        int newLength = readInt(colours, from);
        // For example, a 48-byte palette (16 colours) replaced by a 768-byte one (256 colours)
        // makes out 720 bytes longer.
        byte[] out = new byte[png.length - length + newLength];
        System.arraycopy(png, 0, out, 0, at);
        // Copies the new chunk's length, type and data (newLength + 8 bytes) but not its CRC.
        System.arraycopy(colours, from, out, at, newLength + 8);
        int crc = -1;
        // The CRC covers the type and data, starts from all ones and is inverted when written, as
        // PNG requires; a wrong value can make the decoder reject the image.
        for(int i = at + 4; i < at + 8 + newLength; i++)
            crc = CRC[(crc ^ out[i]) & 255] ^ crc >>> 8;
        writeInt(out, at + 8 + newLength, ~crc);
        // Everything after the old chunk's CRC (at + 12 + length) follows the new CRC unchanged.
        System.arraycopy(png, at + 12 + length, out, at + 12 + newLength, png.length - at - 12 - length);
        return Image.createImage(out, 0, out.length);
    }

    private static int findChunk(byte[] png, int type)
    {
        // Skips the 8-byte PNG signature; each chunk then takes 12 bytes plus its data length.
        int at = 8;
        while(readInt(png, at + 4) != type)
            at += readInt(png, at) + 12;
        return at;
    }

    private static int readInt(byte[] data, int at)
    {
        // Big-endian, which is how PNG stores lengths and types.
        return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
    }

    private static void writeInt(byte[] data, int at, int value)
    {
        for(int i = 0; i < 4; i++)
            data[at + i] = (byte)(value >> (24 - 8 * i));
    }

    /** Forgets the images loaded so far, so that a new screen loads only what it uses. */
    public void releaseResources()
    {
        // Only the loadImage(name) cache is cleared; images that callers still hold stay usable.
        images.clear();
    }

    public Sprite loadSprite(String name)
    {
        // Each call builds a new player from the resource.
        return new Sprite(name);
    }

    public BikeResource loadBikeFrames(String name)
    {
        Image image = loadImage(name);
        return image == null ? null : new BikeResource(image, name);
    }

    public BikeResource loadRecoloredSprite(String name, String palette)
    {
        Image image = loadImage(name, palette);
        return image == null ? null : new BikeResource(image, name);
    }

    public BikeResource recolorSprite(BikeResource frames, String palette)
    {
        // Reloads the file the frames came from, by the name kept in the BikeResource.
        return loadRecoloredSprite(frames.name, palette);
    }

    public BikeResource createBuffer(int w, int h, boolean mutable, String name)
    {
        // Image.createImage(w, h) gives a mutable image, which is drawn into through its
        // getGraphics.
        return new BikeResource(Image.createImage(w, h), name);
    }

    public BikeRenderer createRenderer(String name, int x, int y, int frameWidth, int frameHeight, int state)
    {
        return new BikeRenderer(frameWidth, frameHeight, state);
    }

    public int getSetting(int slot)
    {
        // slot runs from 0 to 63; values changed here reach the record store only through
        // saveProgress.
        return slots[slot];
    }

    public void writeSlot(int slot, int value)
    {
        slots[slot] = value;
    }

    /**
     * Enters a score in the table, kept highest first; returns the place it took, or -1 when it
     * is too low. Saved with saveProgress.
     */
    public int addScore(int score, String name, int table)
    {
        int place = ENTRIES - 1;
        // A score equal to the lowest entry is refused, and a score equal to an existing entry
        // goes below it, because the shift uses a strict <.
        if(entryScores[place] >= score)
            return -1;
        // For example, with scores 50, 40, 30, 20, 10 and a new 35, entries 20 and 30 move down,
        // the loop stops at 40, place is 2, and the table becomes 50, 40, 35, 30, 20.
        while(place > 0 && entryScores[place - 1] < score)
        {
            entryScores[place] = entryScores[place - 1];
            entryNames[place] = entryNames[place - 1];
            place--;
        }
        entryScores[place] = score;
        entryNames[place] = name;
        return place;
    }

    public String getEntryName(int entry, int table)
    {
        return entryNames[entry];
    }

    public int getEntryScore(int entry, int table)
    {
        return entryScores[entry];
    }

    /** Writes the settings and the score table to the record store. */
    public void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < SLOTS; i++)
                out.writeInt(slots[i]);
            for(int i = 0; i < ENTRIES; i++)
            {
                out.writeUTF(entryNames[i]);
                out.writeInt(entryScores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds record 1 and later saves overwrite it, so the store keeps a
            // single record.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    private void loadProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if(store.getNumRecords() > 0)
            {
                // Fields are read back in the same order that saveProgress writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int i = 0; i < SLOTS; i++)
                    slots[i] = in.readInt();
                for(int i = 0; i < ENTRIES; i++)
                {
                    entryNames[i] = in.readUTF();
                    entryScores[i] = in.readInt();
                }
            }
            // If a record is short or in an older layout, the values read so far are kept and the
            // rest stay at their defaults, because the exception skips the close and is ignored.
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }
}
