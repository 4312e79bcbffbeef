/*
 * Runs a motorbike racing game on a Java ME lcdui canvas. It loads a bitmap font, a string table
 * and colours in timed steps, then runs a state machine of numbered screens: updateState reads the
 * held keys and moves between screens, setScreen frees the old screen's resources and loads the
 * new one's, and paintScreen draws whichever screen is current. The race screen builds a centre
 * line and two road edges by walking the track's direction tiles. raceFrame then calls driveCar
 * for every rider each frame to steer, move, jump, crash and count laps against that line.
 * Particles, skid lines and speed streaks live in fixed-size buffers that the update and paint
 * code share, and progress is kept in numbered setting slots read with getSetting and written with
 * writeSlot and saveProgress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game, menu and race state as fields and parallel per-rider arrays. GameCanvas supplies
 * the screen number, the ready flag, the held-key flags, the screen size and helpers such as
 * loadImage, loadData, getSetting, writeSlot, random and sin.
 */
public class BitmapFont extends GameCanvas
{
    /**
     * Whether music may play at all. Screen 6 sets it from the first key pressed and the options
     * screen toggles it; playTune starts a tune only while this is true and soundMode is 1.
     */
    private boolean soundOn;
    /**
     * Sound mode kept in setting slot 3. Screen 6 writes 1 there when the slot still holds 0, and
     * the options screen stores 1 whichever way it toggles.
     */
    private int soundMode;
    /**
     * Index into tunes of the tune that is playing, or -1 for none. playTune and stopTune keep it
     * in step with what they started and stopped, and initTables sets -1 before anything can play.
     */
    private int playingTune;
    /**
     * Four tunes loaded at load step 6 from MMENU, MLOSE, MWIN and MRACE in that order. playTune
     * loops indices 0 and 3 and plays 1 and 2 once.
     */
    private Sprite[] tunes;
    /**
     * Four colours read from resource C at load step 3. addSkidLine and small bursts pick one of
     * them with equal chance, and resetLines and resetParticles fill empty slots with colorA.
     */
    public int colorA;
    public int colorB;
    public int colorC;
    public int colorD;
    /**
     * Second set of four colours from resource C. emitBurst uses them instead of colorA to colorD
     * when asked for large particles, as animateSparks does.
     */
    public int altColorA;
    public int altColorB;
    public int altColorC;
    public int altColorD;
    /**
     * Ring cursor for skid lines. addSkidLine writes the slot it points at and advances it,
     * wrapping to 0 at lineCapacity, so the oldest line is overwritten first.
     */
    public int lineIndex;
    /**
     * Number of skid-line slots, 100, set in initTables. Every line array has this length, and a
     * slot whose lineX1 is -1 is empty and paintScene skips it.
     */
    public int lineCapacity;
    public int[] lineColors;
    public int[] lineX1;
    public int[] lineY1;
    public int[] lineX2;
    public int[] lineY2;
    /**
     * Ring cursor for particles, advanced by emitBurst the same way lineIndex is. A particle is
     * alive while its particleLife entry is above 0.
     */
    public int particleIndex;
    /**
     * 200 particle slots. Positions and velocities in the particle arrays have 8 fractional bits,
     * so the paint code shifts right by 8 to get pixels.
     */
    public int particleCapacity;
    public int[] particleColors;
    public int[] particleX;
    public int[] particleY;
    public int[] particleVelX;
    public int[] particleVelY;
    public int[] particleLife;
    /**
     * Screen that setScreen holds back while the blank screen 7 shows. updateState enters it once
     * tick passes 4.
     */
    private int pendingScreen;
    /**
     * One-shot request set just before most setScreen calls. setScreen clears it and shows screen
     * 7 first, so most switches between menus pass through a short blank interlude.
     */
    private boolean blankFirst;
    private Image fontImage;
    private Image fontImageWide;
    /**
     * Horizontal advance in pixels for each byte code, filled from resource FS. Codes the file
     * does not list keep 0, so they take no width.
     */
    private byte[] glyphAdvance;
    private byte spaceAdvance;
    private byte fontHeight;
    /**
     * Vertical position of each glyph inside the font image, a multiple of fontHeight. drawString
     * shifts the image up by this amount so the wanted glyph lands in its one-line clip.
     */
    private short[] glyphOffset;
    /**
     * One packed int per string key. Bits 16 and up hold the reader position of the text, bits 8
     * to 15 the letter spacing, bits 2 to 7 the font kind and bits 0 and 1 the alignment.
     */
    private int[] stringEntries;
    /**
     * Reader left open on the string resource T_EN. getString, drawStringAt and getWrappedLines
     * each seek it to a stored position before reading, so they never rely on where it was left.
     */
    private ByteReader dataReader;
    private Image splashImage;
    private Image backImage;
    private Image starImage;
    private Image flagImage;
    /**
     * Race mode chosen in the menus. Screen 12 sets 0 to 3 and the main menu sets 4 or 5;
     * setScreen, driveCar, raceFrame and the paint code all branch on it.
     */
    private int gameMode;
    /**
     * Interface colours read from resource C at load step 3 in a fixed order, panelColor first and
     * backgroundColor last; the reads there must keep that order or every later colour shifts.
     */
    private int panelColor;
    private int barColor;
    private int highlightColor;
    private int frameColor;
    private int borderColor;
    private int boxColor;
    private int blinkColor;
    private int gaugeColor;
    private int backgroundColor;
    /**
     * Highlighted entry of the current screen, reset to 0 by setScreen. Text pages reuse it as the
     * first visible line, name entry as the letter slot and the high-score table as the first
     * shown row.
     */
    private int selection;
    /**
     * Frame counter raised once per updateState and reset to 0 by setScreen. The race sets it to
     * -37 so that negative values time the intro and the countdown, and many blink effects test
     * its low bits.
     */
    private int tick;
    /**
     * Loading step, counted up by updateState and drawn by paintScreen as a bar out of 12 steps.
     */
    private int loadStep;
    /**
     * Height of the soft-key bar, 11 once load step 5 has run. Layouts subtract it to keep text
     * above the bar.
     */
    private int softBarHeight;
    private int menuX;
    private int menuY;
    /**
     * Soft-key texts. An empty string hides a label, and a non-empty centerLabel is drawn alone in
     * place of leftSoftText and rightLabel.
     */
    private String leftSoftText;
    private String rightLabel;
    private String centerLabel;
    /**
     * Whether paintScreen draws the soft-key bar. setScreen turns it on, and some screens and the
     * race turn it off again.
     */
    private boolean softKeysShown;
    /**
     * Five-character player name. Load step 0 fills it from setting slots 49 to 53, and the
     * name-entry screen writes it back there.
     */
    private StringBuffer textBuffer;
    public int score;
    /**
     * Place of a newly added high score as returned by addScore, or -1 when the table is opened
     * from the menu. Screen 10 blinks that row.
     */
    private int newScorePlace;
    /**
     * On screen 10, a one-time request to scroll the table back by one page so the new entry is in
     * view. paintScreen clears it when it acts on it.
     */
    private boolean active;
    /**
     * Wrapped text lines for the current page, from getWrappedLines or wrapText. The paint code
     * draws one entry per row.
     */
    private String[] itemLabels;
    private Track track;
    /**
     * Track number counting from 1. It picks the L<n> and L<n>C resources, the record slots
     * starting at 13 + (currentLevel - 1) * 4 and the track name id 70 + currentLevel - 1.
     */
    private int currentLevel;
    /**
     * totalLaps and opponentCount are chosen on screen 15 or fixed by the mode. racerCount is
     * opponentCount + 1, set when the race is built.
     */
    private int totalLaps;
    private int opponentCount;
    private int racerCount;
    /**
     * Size of a rider sprite in pixels, 20 by 32. It is used to create the renderers and to anchor
     * each sprite at the rider's position.
     */
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Array index of the player's rider, always 0. Every other index is a computer rider.
     */
    private int playerIndex;
    /**
     * Frames of boost left for each rider. driveCar sets 125 when a rider takes the pickup outside
     * mode 3, and raceFrame counts it down.
     */
    private int[] boostTimer;
    /**
     * Player's current place, 1 being first. updateRanking keeps it during the race, and the
     * result screens read it.
     */
    private int finishPosition;
    /**
     * Lap-message countdown. driveCar sets 12 on a lap, and raceFrame lowers it on every fourth
     * frame.
     */
    private int lapMessageTimer;
    /**
     * World position of each rider in pixels times 256. Shifting right by 11 gives the 8-pixel
     * tile column or row.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Push from rider collisions, added to the velocity in driveCar and halved every frame by
     * raceFrame. While either value is above 0 the rider brakes.
     */
    private int[] pushX;
    private int[] pushY;
    /**
     * Height of each rider above the track, in the same fixed point as the positions. The sprite
     * is drawn raised by 1.5 times this value.
     */
    private int[] carHeight;
    /**
     * Vertical jitter in pixels applied when drawing a rider. driveCar sets it from random bits on
     * every movement step and larger on rough tiles 14 to 21.
     */
    private int[] shake;
    /**
     * Surface height under the rider from ramps: rampLevel times 1536, plus the slope inside a
     * ramp tile.
     */
    private int[] groundHeight;
    /**
     * How many ramp steps up the rider is, kept between 0 and 2.
     */
    private int[] rampLevel;
    /**
     * Last horizontal step of each rider. A change of its sign while on a ramp tile adjusts
     * rampLevel.
     */
    private int[] lastStepX;
    private int[] racerTargetX;
    /**
     * Crash state. -1 is normal, 0 to 19 plays the crash animation, and values below -1 count up
     * to -1 while the rider blinks after being put back.
     */
    private int[] crashTimer;
    /**
     * 0 or 1, picked at take-off, to choose between the two airborne sprites.
     */
    private int[] jumpFrame;
    /**
     * Segment index where the rider was last found on the centre line. The next search starts
     * there.
     */
    private int[] racerSegment;
    /**
     * Current speed of each rider. driveCar limits it to maxSpeed, or to 5/4 of maxSpeed while
     * boosting.
     */
    private int[] speed;
    /**
     * Non-zero while the rider is airborne after a ramp. It starts at the take-off speed and falls
     * by 384 each frame.
     */
    private int[] jumpSpeed;
    /**
     * Per-rider limits computed once per race from the power, top speed and grip stats.
     */
    private int[] acceleration;
    private int[] maxSpeed;
    /**
     * Heading in 1024 steps per full turn, 256 per quarter turn. It is converted to degrees with *
     * 360 >> 10 before sin is called.
     */
    private int[] racerAngle;
    private int[] turnRate;
    /**
     * How far ahead along its heading a computer rider samples the tile it steers by.
     */
    private int[] lookAhead;
    /**
     * Scratch arrays for sorting riders by y before they are drawn, so the per-rider arrays
     * themselves are not reordered.
     */
    private int[] drawOrder;
    private int[] drawKeys;
    /**
     * Whether each rider faces against the direction of the tile under it. The HUD warns the
     * player while it is set.
     */
    private boolean[] wrongWay;
    private BikeRenderer[] riders;
    /**
     * Distance of each rider along the centre line from the start of the lap, used by
     * updateRanking.
     */
    private int[] racerDistance;
    /**
     * Lap each rider is on. It starts at 1 and driveCar raises it when a full lap is completed.
     */
    private int[] lapsCompleted;
    /**
     * For each rider and segment, whether that segment was passed this lap. A lap counts only when
     * every flag is set.
     */
    private boolean[][] segmentVisited;
    /**
     * Point on the centre line nearest each rider, in pixels. A crashed rider is put back here.
     */
    private int[] railX;
    private int[] railY;
    /**
     * Set when the player's race is over. raceFrame then counts finishTick to 60 before leaving
     * the race.
     */
    private boolean finished;
    private int finishTick;
    /**
     * Starting direction 0 to 3 read from the L<n>C resource. It picks the start heading, the grid
     * layout and the tile that stands in for start tile 13.
     */
    private int startDirection;
    /**
     * Renderer for the bike preview on screen 14, with bikeFrames as its sprite data.
     */
    private BikeRenderer bikeRenderer;
    private BikeResource bikeFrames;
    /**
     * Size in pixels of the preview and of mainBuffer, 82 by 94.
     */
    private int previewWidth;
    private int previewHeight;
    private BikeResource motorFrames;
    /**
     * Buffer created once in initTables and set as the overlay of every renderer, so the preview
     * and all riders share it.
     */
    private BikeResource mainBuffer;
    /**
     * Whether the BIKE sprite variants load. It is set at load step 10 and chooses between
     * recoloured sprites and one shared sprite.
     */
    private boolean customSprites;
    private Image iconsImage;
    private Image gaugeImage;
    private Image gaugeOverlayImage;
    private Image mainImage;
    private Image overlayImage;
    private Image frameImage;
    private Image lockImage;
    private Image arrowImage;
    /**
     * Pickup state. bonusActive is true while the pickup waits at checkpoint pickupIndex, and
     * bonusTimer counts frames until it moves to another checkpoint.
     */
    private boolean bonusActive;
    private int pickupIndex;
    private int pickupCount;
    private int bonusTimer;
    private int[] pickupX;
    private int[] pickupY;
    /**
     * Race clock in minutes, seconds and 20ths of a second. It counts up, except in mode 2 where
     * it counts down from a limit.
     */
    private int clockMinutes;
    private int clockSeconds;
    private int clockFrames;
    /**
     * Lap time shown while recordTimer runs, copied when the player sets a new track record.
     */
    private int bestMinutes;
    private int bestSeconds;
    private int bestFrames;
    /**
     * Time of the player's current lap, restarted at each completed lap.
     */
    private int lapMinutes;
    private int lapSeconds;
    private int lapFrames;
    /**
     * Best lap of this race. Every field is -1 until the first lap is done.
     */
    private int finalMinutes;
    private int finalSeconds;
    private int finalFrames;
    /**
     * Number of centre-line segments. The point arrays hold segmentCount + 1 points, and the last
     * point equals the first.
     */
    private int segmentCount;
    /**
     * Tile id the segment was traced along, 38 to 45, which fixes its direction.
     */
    private int[] segmentType;
    /**
     * Centre-line points in pixels, one for each change of tile direction.
     */
    private int[] centerX;
    private int[] centerY;
    /**
     * Length of each segment in pixels, summed by driveCar into racerDistance.
     */
    private int[] segmentLength;
    private boolean[] segmentReversed;
    /**
     * The two road edges at each centre point, offset half the road width to either side.
     */
    private int[] edgeBX;
    private int[] edgeBY;
    private int[] edgeAX;
    private int[] edgeAY;
    private int lapTimer;
    /**
     * Up to 15 speed streaks drawn while the player boosts. A streak with length -1 is not drawn.
     */
    private int streakCount;
    private int[] streakY;
    private int[] streakX;
    private int[] streakLength;
    /**
     * Frames left to blink the new-record label; driveCar sets 32.
     */
    private int recordTimer;
    /**
     * Text id 40 to 44 of the jump message, or -1 for none. drawHud counts jumpMessageTimer and
     * clears the message.
     */
    private int jumpMessage;
    private int jumpMessageTimer;
    /**
     * Selected colour 0 to 3. colorIndex + 1 picks the BIKE and MOTOR variant.
     */
    private int colorIndex;
    /**
     * Bike stats from 0 to 255. They feed acceleration, top speed and turn rate when the race is
     * built, and are drawn as gauges on screen 14.
     */
    private int powerStat;
    private int speedStat;
    private int gripStat;
    /**
     * Part and bike choices on screen 14. They wrap between 0 and partMax or bikeMax.
     */
    private int partIndex;
    private int bikeIndex;
    private int partMax;
    private int bikeMax;
    /**
     * Slide state of the screen 14 preview. A negative value counts up to 0, and a positive value
     * counts up past 12 before a colour change.
     */
    private int slideOffset;
    private boolean paused;
    /**
     * Direction of the pending colour change, true for forward.
     */
    private boolean colorForward;
    /**
     * Help screen state. helpListShown is true while the three-item list shows, and helpItem is
     * the item chosen.
     */
    private int helpItem;
    private boolean helpListShown;
    /**
     * Whether the player placed well enough in a cup race to go on.
     */
    private boolean qualified;
    /**
     * Names for the four rows of the cup result table.
     */
    private String captionA;
    private String captionB;
    private String captionC;
    private String captionD;
    /**
     * Result flags of a race. raceWon is set for a won challenge, newLapRecord once any track
     * record is set, and newUnlock when a challenge win raised progress to 5.
     */
    private boolean raceWon;
    private boolean newLapRecord;
    private boolean newUnlock;
    /**
     * Laps crossed while in first place, counted for challenge 3.
     */
    private int lapsLed;
    /**
     * Gap display between the player and a rival. gapState 0 is idle, 1 means the player crossed
     * lap gapLap first, 2 means a rival did, and 3 waits until every rider has reached gapLap.
     */
    private int gapTimer;
    private int gapState;
    private int gapLap;
    private boolean ahead;
    /**
     * Clock time stored when the first of the pair crossed. The gapDiff fields hold the difference
     * that drawHud shows.
     */
    private int gapMinutes;
    private int gapSeconds;
    private int gapFrames;
    private int gapDiffMinutes;
    private int gapDiffSeconds;
    private int gapDiffFrames;
    /**
     * Number of tracks and the last track of each cup, set by initTables from which level files
     * exist.
     */
    private int levelCount;
    private int firstTierEnd;
    private int secondTierEnd;
    private int thirdTierEnd;

    /**
     * Sets the track and cup counts, allocates every fixed-size table and the shared preview
     * buffer, then enters the loading screen; it must run before any other method.
     */
    public void initTables()
    {
        // Tracks below firstTierEnd make up the first cup, those below secondTierEnd the second
        // and those below thirdTierEnd the third. With eight tracks that is 1 to 3, 4 and 5, 6 and
        // 7, and the last track on its own.
        levelCount = 8;
        firstTierEnd = 4;
        secondTierEnd = 6;
        thirdTierEnd = 8;
        // fewer levels are available when the higher level files are missing
        if(loadData("L8C") == null)
        {
            if(loadData("L7C") == null)
            {
                levelCount = 6;
                firstTierEnd = 3;
                secondTierEnd = 4;
                thirdTierEnd = 6;
            } else
            {
                levelCount = 7;
                firstTierEnd = 3;
                secondTierEnd = 5;
                thirdTierEnd = 7;
            }
        }
        // Centre-line arrays start with room for 128 points; prepareRace enlarges them to 256
        // before a race.
        segmentType = new int[128];
        segmentLength = new int[128];
        centerX = new int[128];
        centerY = new int[128];
        segmentReversed = new boolean[128];
        edgeBX = new int[128];
        edgeBY = new int[128];
        edgeAX = new int[128];
        edgeAY = new int[128];
        // Streak arrays are sized once here. Their length must match streakCount because the race
        // and paint loops run to streakCount.
        streakCount = 15;
        streakY = new int[streakCount];
        streakX = new int[streakCount];
        streakLength = new int[streakCount];
        // Skid lines and particles live in fixed buffers allocated once. The reset methods and
        // ring cursors assume lineCapacity and particleCapacity match the array lengths.
        lineCapacity = 100;
        lineColors = new int[lineCapacity];
        lineX1 = new int[lineCapacity];
        lineY1 = new int[lineCapacity];
        lineX2 = new int[lineCapacity];
        lineY2 = new int[lineCapacity];
        particleCapacity = 200;
        particleColors = new int[particleCapacity];
        particleX = new int[particleCapacity];
        particleY = new int[particleCapacity];
        particleVelX = new int[particleCapacity];
        particleVelY = new int[particleCapacity];
        particleLife = new int[particleCapacity];
        // Per-rider arrays have four slots: the player and at most three opponents, the largest
        // opponentCount the menus and modes use.
        posX = new int[4];
        posY = new int[4];
        carHeight = new int[4];
        shake = new int[4];
        groundHeight = new int[4];
        rampLevel = new int[4];
        lastStepX = new int[4];
        pushX = new int[4];
        pushY = new int[4];
        racerTargetX = new int[4];
        crashTimer = new int[4];
        racerSegment = new int[4];
        jumpSpeed = new int[4];
        jumpFrame = new int[4];
        speed = new int[4];
        acceleration = new int[4];
        maxSpeed = new int[4];
        lookAhead = new int[4];
        racerAngle = new int[4];
        turnRate = new int[4];
        drawOrder = new int[4];
        drawKeys = new int[4];
        riders = new BikeRenderer[4];
        wrongWay = new boolean[4];
        racerDistance = new int[4];
        lapsCompleted = new int[4];
        railX = new int[4];
        railY = new int[4];
        boostTimer = new int[4];
        previewWidth = 82;
        previewHeight = 94;
        // The buffer is made once at preview size and kept across screens; setScreen never clears
        // mainBuffer.
        mainBuffer = createBuffer(previewWidth, previewHeight, true, "buf");

        // Stats start at the maximum, and screen 14 overwrites them before any race.
        powerStat = 255;
        speedStat = 255;
        gripStat = 255;
        playingTune = -1;
        // Loading begins here. blankFirst is still false, so screen 1 shows at once without the
        // blank interlude.
        setScreen(1);
    }

    /**
     * Sets the soft-key texts from string keys, where -1 means blank. A centre id sets only
     * centerLabel and leaves the other two as they were, because paintScreen then draws only the
     * centre text.
     */
    public void setLabels(int leftId, int rightId, int centerId)
    {
        if(centerId == -1)
        {
            centerLabel = "";
            if(leftId == -1)
                leftSoftText = "";
            else
                leftSoftText = getString(leftId);
            if(rightId == -1)
                rightLabel = "";
            else
                rightLabel = getString(rightId);
        } else
        {
            centerLabel = getString(centerId);
        }
    }


    /**
     * Builds the font from resource FS: a space width, the line height, then pairs of byte code
     * and advance ended by a 0xFF byte. The nth listed glyph gets offset n * fontHeight, matching
     * its row in the FS1 image.
     */
    private void loadGlyphTables()
    {
        fontImage = loadImage("FS1");
        // This second image is the one drawString switches to for font kinds 12 and 20.
        fontImageWide = loadImage("FS1", "FS2");
        ByteReader reader = loadData("FS");
        spaceAdvance = reader.readByte();
        fontHeight = reader.readByte();
        glyphAdvance = new byte[256];
        glyphOffset = new short[256];
        for(int k = 0; k < 256; k++)
            glyphAdvance[k] = 0;

        int code = 0;
        int width = 0;
        // The loop ends when it reads the byte -1 (0xFF) before using it as a code, so code 255
        // can never be defined.
        while(code != -1)
        {
            byte raw = reader.readByte();
            if(raw == -1)
                break;
            code = raw & 255;
            glyphAdvance[code] = reader.readByte();
            // Each listed glyph sits fontHeight pixels below the previous one in the strip, e.g.
            // the third glyph read gets offset 2 * fontHeight.
            glyphOffset[code] = (short)width;
            width += fontHeight;
        }
        // The space is set here from the header, whatever FS lists for code 32. Its offset of 8000
        // moves the strip far above the clip.
        int spaceCode = 32;
        glyphAdvance[spaceCode] = spaceAdvance;
        glyphOffset[spaceCode] = 8000;
    }

    /**
     * Reads the entry count, then for each entry a low byte, the key and a high byte, followed by
     * the text. The reader position saved just before the text lets getString find it again.
     * Example: key 7 with low 0x05, high 0x02 and its text at position 40 stores (40 << 16) |
     * 0x0205, which means align 1, font kind 4 and spacing 2.
     */
    private void loadStringTable(boolean allocate)
    {
        if(allocate)
            stringEntries = new int[256];
        dataReader = loadData("T_EN");
        int count = dataReader.readByte() & 255;
        for(int idx = 0; idx < count; idx++)
        {
            int low = dataReader.readByte() & 255;
            int key = dataReader.readByte() & 255;
            int value = (dataReader.readByte() & 255) << 8 | low;
            stringEntries[key] = value | dataReader.position() << 16;
            // Reading the text here only moves past it to the next entry's header.
            dataReader.readString();
        }
    }
    /**
     * Seeks the shared reader to the saved position and reads the text afresh on every call. A key
     * with no entry holds 0, so it reads from position 0.
     */
    public String getString(int key)
    {
        dataReader.seek(stringEntries[key] >> 16);
        return dataReader.readString();
    }


    /**
     * Draws text one glyph at a time from a vertical strip: the clip is set to one line at y and
     * the whole strip is drawn shifted up by the glyph's offset. The clip stays narrowed
     * afterwards, so callers that draw more reset it. width is the free space left beside the text
     * and is used only for alignment.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int spacing, int fontKind, int align, int width)
    {
        Image font = fontImage;
        byte lineH = fontHeight;
        byte[] advance = glyphAdvance;
        short[] offset = glyphOffset;
        int length = text.length();
        if(length <= 0)
            return;
        // Kinds 0 to 4 become 16 to 20, so kind 4 and kind 20 draw alike. Only kinds 12 and 20
        // switch to the second image.
        if(fontKind <= 4)
            fontKind += 16;
        if(fontKind == 12 || fontKind == 20)
        {
            font = fontImageWide;
        }
        // horizontal positions are kept in 20.12 fixed point
        int extra = spacing << 12;
        // Align 1 adds half the free width, 2 adds all of it, and 3 spreads it over the gaps
        // between letters. Example: align 3 with width 10 and six letters gives 10 * 4096 / 5 =
        // 8192, two extra pixels per gap.
        if(align == 1)
            x += width >> 1;
        else
        if(align == 2)
            x += width;
        else
        if(align == 3 && length > 1)
        {
            extra += (width << 12) / (length - 1);
            // Justified text with negative free width would squeeze letters together, so the extra
            // step is clamped at 0.
            if(extra < 0)
                extra = 0;
        }
        int px = x << 12;
        // The clip limits drawing to one line height, so only the one glyph row shifted into place
        // shows.
        graphics.setClip(0, y, screenWidth, lineH);
        for(int i = 0; i < length; i++)
        {
            // Only the low byte of each char is used as the glyph code.
            int ch = text.charAt(i) & 255;
            graphics.drawImage(font, px >> 12, y - offset[ch], Graphics.TOP | Graphics.LEFT);
            px += (advance[ch] << 12) + extra;
        }

    }
    /**
     * Draws a string-table entry with its own alignment and spacing, and a fontKind of -1 takes
     * the kind from the entry as well. Aligned text is measured here so that the free width is
     * screenWidth minus the text width. For example, a 40-pixel text on a 176-pixel screen gets
     * 136, and centring adds 68 to x.
     */
    public void drawStringAt(Graphics graphics, int key, int x, int y, int fontKind)
    {
        int entry = stringEntries[key];
        int align = entry & 3;
        if(fontKind == -1)
            fontKind = entry & 252;
        int packed = entry >> 8;
        byte[] advance = glyphAdvance;
        dataReader.seek(packed >> 8);
        String text = dataReader.readString();
        int spacing = packed & 255;
        if(align == 0)
        {
            drawString(graphics, text, x, y, spacing, fontKind, 0, 0);
        } else
        {
            int length = text.length();
            int textWidth = spacing * (length - 1);
            for(int i = 0; i < length; i++)
                textWidth += advance[text.charAt(i) & 255];

            drawString(graphics, text, x, y, spacing, fontKind, align, screenWidth - textWidth);
        }
    }
    /**
     * Reads a string-table entry and hands it to wrapText with the entry's alignment and spacing
     * and the given width.
     */
    public String[] getWrappedLines(int key, int maxWidth, int fontKind)
    {
        int entry = stringEntries[key];
        int align = entry & 3;
        if(fontKind == -1)
            fontKind = entry & 252;
        int packed = entry >> 8;
        dataReader.seek(packed >> 8);
        String raw = dataReader.readString();
        int spacing = packed & 255;
        return wrapText(raw, maxWidth, fontKind, align, spacing);
    }
    /**
     * Splits text into lines no wider than maxWidth where spaces allow, and forces breaks at the
     * two-character marker backslash-N, after first expanding the tag <VER> to versionText. Two
     * passes share the same break rules: the first only counts lines to size the array, and the
     * second builds them. Changing a rule in one pass and not the other would size the array
     * wrongly.
     */
    public String[] wrapText(String text, int maxWidth, int fontKind, int align, int spacing)
    {
        byte[] advance = glyphAdvance;
        String expanded = "";
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '<')
            {
                // Only the exact tag is replaced; any other '<' is copied unchanged.
                if(text.charAt(i + 1) == 'V' && text.charAt(i + 2) == 'E' && text.charAt(i + 3) == 'R' && text.charAt(i + 4) == '>')
                {
                    expanded = (new StringBuffer()).append(expanded).append(versionText).toString();
                    i += 4;
                } else
                {
                    expanded = (new StringBuffer()).append(expanded).append(c).toString();
                }
            } else
            {
                expanded = (new StringBuffer()).append(expanded).append(c).toString();
            }
        }

        // first pass counts the lines, second pass fills them
        String plain = expanded;
        int length = plain.length();
        // mLineWidth is the width before the current character, with spacing added after each
        // earlier one. mLastSpace is the last space seen on this line, and mWidthAtSpace is the
        // width at that space.
        int mLineWidth = 0;
        int mLastSpace = -1;
        int mWidthAtSpace = 0;
        int mLineCount = 0;
        int mLineBreak = 0;
        for(int mIndex = 0; mIndex < length; mIndex++)
        {
            char c = plain.charAt(mIndex);
            byte charWidth = advance[c & 255];
            // Spaces decide breaks. If an earlier space exists on this line and the width so far
            // exceeds maxWidth, the loop jumps back to that space and ends the line there;
            // otherwise this space becomes the next break candidate.
            if(c == ' ')
            {
                if(mLastSpace != -1)
                {
                    if(mLineWidth > maxWidth)
                    {
                        mLineBreak = 1;
                        mIndex = mLastSpace;
                        mLineWidth = mWidthAtSpace;
                        mLastSpace = -1;
                    } else
                    {
                        mLastSpace = mIndex;
                        mWidthAtSpace = mLineWidth;
                    }
                } else
                {
                    mLastSpace = mIndex;
                    mWidthAtSpace = mLineWidth;
                }
            } else
            if(mIndex == length - 1)
            {
                if(mLastSpace != -1 && mLineWidth + charWidth > maxWidth)
                {
                    mLineBreak = 1;
                    mIndex = mLastSpace;
                    mLineWidth = mWidthAtSpace;
                    mLastSpace = -1;
                }
            } else
            if(c == '\\' && mIndex < length - 1 && plain.charAt(mIndex + 1) == 'N')
                if(mLineWidth > maxWidth && mLastSpace != -1)
                {
                    mLineBreak = 1;
                    mIndex = mLastSpace;
                    mLineWidth = mWidthAtSpace;
                    mLastSpace = -1;
                } else
                {
                    mLineBreak = 1;
                    mIndex++;
                    mLastSpace = -1;
                }
            int nextWidth;
            // A line is counted when a break was flagged or the last character is reached, so the
            // final line is always counted.
            if(mLineBreak == 0 && mIndex != length - 1)
            {
                nextWidth = mLineWidth + charWidth;
            } else
            {
                mLineCount++;
                nextWidth = 0;
                mLineBreak = 0;
            }
            mLineWidth = nextWidth + spacing;
        }

        // Example: "ab cd ef" with 4-pixel letters, no spacing and maxWidth 20 gives "ab cd" and
        // "ef". The width before 'f', the last character, is 28, so the text breaks back at the
        // space at index 5.
        String lines[] = new String[mLineCount];
        int lineAlign = align;
        int lineWidth = 0;
        // lineStart is the text index where the current line began, and nextStart is where the
        // next line will begin. substring uses lineStart to cut line back to the characters before
        // the chosen space.
        int lineStart = 0;
        int nextStart = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int outIndex = 0;
        String line = "";
        int lineBreak = 0;
        for(int index = 0; index < length; index++)
        {
            char c = plain.charAt(index);
            byte charWidth = advance[c & 255];
            if(c == ' ')
            {
                if(lastSpace != -1)
                {
                    // Same rule as the counting pass. Here the text built so far is also cut back,
                    // and index moves to the space so the characters after it are read again for
                    // the next line.
                    if(lineWidth > maxWidth)
                    {
                        lineBreak = 1;
                        int cut = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        index = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        // cut - lineStart + 1 keeps the characters from lineStart up to the one
                        // just before the space; in the example above that is substring(0, 5),
                        // which gives "ab cd".
                        line = line.substring(0, cut - lineStart + 1);
                    } else
                    {
                        lastSpace = index;
                        widthAtSpace = lineWidth;
                    }
                } else
                {
                    lastSpace = index;
                    widthAtSpace = lineWidth;
                }
            } else
            if(index == length - 1)
            {
                if(lastSpace != -1 && lineWidth + charWidth > maxWidth)
                {
                    lineBreak = 1;
                    int cut = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    index = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, cut - lineStart + 1);
                }
            } else
            if(c == '\\' && index < length - 1 && plain.charAt(index + 1) == 'N')
                if(lineWidth > maxWidth && lastSpace != -1)
                {
                    lineBreak = 1;
                    int cut = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    index = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, cut - lineStart + 1);
                } else
                {
                    lineBreak = 1;
                    int cut = index - 1;
                    nextStart = index + 2;
                    index++;
                    lastSpace = -1;
                    if(lineAlign == 3)
                        lineAlign = 0;
                }
            int nextWidth;
            // Characters are appended only while the line goes on. A line that ends on a break
            // keeps what was cut above.
            if(lineBreak == 0 && index != length - 1)
            {
                line = (new StringBuffer()).append(line).append(c).toString();
                nextWidth = lineWidth + charWidth;
            } else
            {
                // At the last character with no break pending, the character still belongs to this
                // line, so it is appended before the line is stored.
                if(lineBreak == 0)
                {
                    line = (new StringBuffer()).append(line).append(c).toString();
                }
                lines[outIndex] = line;
                outIndex++;
                lineAlign = align;
                nextWidth = 0;
                lineBreak = 0;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + spacing;
        }

        return lines;
    }

    /**
     * Width in pixels: the glyph advances plus spacing between neighbouring characters. For
     * example, "AB" with advances 5 and 6 and spacing 1 gives 12. An empty string gives -spacing.
     */
    public int measureText(String text, int spacing, boolean ignored)
    {
        int length = text.length();
        int width = (length - 1) * spacing;
        for(int i = 0; i < length; i++)
            width += glyphAdvance[text.charAt(i) & 255];

        return width;
    }

    /**
     * Tears down every screen-specific resource, then loads what the new screen needs. ready is
     * false during the switch and set true only at the end, so a half-built screen is never marked
     * ready.
     */
    public void setScreen(int screen) {
        ready = false;
        this.screen = screen;
        // Every screen-specific image and sprite reference is dropped here so the garbage
        // collector can reclaim them before the new screen loads.
        mainImage = null;
        overlayImage = null;
        frameImage = null;
        lockImage = null;
        backImage = null;
        starImage = null;
        flagImage = null;
        motorFrames = null;
        bikeFrames = null;
        iconsImage = null;
        gaugeImage = null;
        gaugeOverlayImage = null;
        // The renderer's reference to its frames is cleared too, so the frames are no longer
        // reachable through it.
        if (bikeRenderer != null) {
            bikeRenderer.frames = null;
        }
        bikeRenderer = null;
        arrowImage = null;
        segmentVisited = null;
        pickupX = null;
        pickupY = null;
        // racerCount still holds the last race's value here, so exactly that race's riders are
        // cleared.
        for (int i = 0; i < racerCount; i++) {
            if (riders[i] != null) {
                riders[i] = null;
            }
        }
        track = null;
        releaseResources();
        // Collecting twice around a short sleep gives the collector time to free the dropped
        // images before new ones are loaded.
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {}
        runtime.gc();
        // Every screen starts from these defaults; the branches below turn the soft keys off where
        // a screen does not want them.
        softKeysShown = true;
        tick = 0;
        loadStep = 0;
        selection = 0;
        // When blankFirst is set, the requested screen is held back in pendingScreen and screen 7 is
        // shown first. This branch returns early, so none of the screen-specific loading below
        // runs, and clearInput is skipped as well.
        if (blankFirst) {
            blankFirst = false;
            pendingScreen = screen;
            this.screen = 7;
            setLabels(-1, -1, 11);
            ready = true;
            return;
        }
        // Only a real screen entry clears input, not the interlude.
        clearInput();
        if (this.screen == 1) {
            // Loading screen: only the splash image is loaded here, and updateState does the
            // loading steps.
            softKeysShown = false;
            splashImage = loadImage("L1");
        } else if (this.screen == 6) {
            // A slot 3 value of 0 means it was never set, so mode 1 is written as the default.
            if (getSetting(3) == 0) {
                soundMode = 1;
                writeSlot(3, soundMode);
            } else {
                soundMode = getSetting(3);
            }
            // Wrapped 40 pixels narrower than the screen, to fit inside the rounded box that
            // paintScreen draws for this screen.
            itemLabels = getWrappedLines(0, this.screenWidth - 40, 16);
            softKeysShown = false;
        } else if (this.screen == 5) {
            // Logo screen. Tune 0 starts here and keeps playing through the menus, because
            // playTune ignores a request for the tune already playing.
            backImage = loadImage("LG");
            softKeysShown = false;
            playTune(0);
        } else if (this.screen == 8) {
            // Main menu, with a background and the star strip that drawHeader scrolls.
            backImage = loadImage("BACK1");
            starImage = loadImage("B_STAR");
            softKeysShown = false;
            playTune(0);
        } else if (this.screen == 17) {
            // Cup result table. The player's name goes in the row of the place reached, and the
            // other rows take rival names.
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            captionA = "";
            captionB = "";
            captionC = "";
            captionD = "";
            if (finishPosition == 1) {
                captionA = textBuffer.toString();
            } else if (finishPosition == 2) {
                captionB = textBuffer.toString();
            } else if (finishPosition == 3) {
                captionC = textBuffer.toString();
            } else {
                captionD = textBuffer.toString();
            }
            // pick three distinct name slots out of 9..11 for the other places
            int first = 9 + random(3);
            int second = 9 + random(3);
            if (first == second && ++second > 11) {
                second = 9;
            }
            int third = 9;
            if (third == first) {
                third++;
            }
            if (third > 11) {
                third = 9;
            }
            if (third == second) {
                third++;
            }
            if (third > 11) {
                third = 9;
            }
            if (third == first) {
                third++;
            }
            if (third > 11) {
                third = 9;
            }
            if (third == second) {
                third++;
            }
            if (third > 11) {
                third = 9;
            }
            // Empty rows are filled top to bottom from slots first, second and third in turn, and
            // each use shifts the queue along so no name repeats. Slots 9 to 11 hold string keys
            // written at first run.
            if (captionA == "") {
                captionA = getString(getSetting(first));
                first = second;
                second = third;
            }
            if (captionB == "") {
                captionB = getString(getSetting(first));
                first = second;
                second = third;
            }
            if (captionC == "") {
                captionC = getString(getSetting(first));
                first = second;
            }
            if (captionD == "") {
                captionD = getString(getSetting(first));
            }
            // The left soft key depends on whether the player qualified; the right one is the same
            // either way.
            if (qualified) {
                setLabels(4, 96, -1);
            } else {
                setLabels(97, 96, -1);
            }
        } else if (this.screen == 26) {
            // Race summary for modes 1 and 2: title, place and best lap, wrapped to fit.
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            String title = getString(170);
            int positionText = 174;
            if (finishPosition == 3) {
                positionText = 173;
            }
            if (finishPosition == 2) {
                positionText = 172;
            }
            if (finishPosition == 1) {
                positionText = 171;
            }
            // The "\\N" sequences are a literal backslash-N in the string. They act as line-break
            // markers for wrapText, not as Java escapes.
            String withPosition = new StringBuffer().append(title).append(" ").append(getString(positionText)).append("\\N\\N").toString();
            String withLabel = new StringBuffer().append(withPosition).append(getString(67)).append("\\N").toString();
            String withMinutes = new StringBuffer().append(withLabel).append(finalMinutes).append(":").toString();
            // Seconds and frames are zero-padded to two digits. Minutes are not padded. For
            // example, 1, 5, 7 is shown as "1:05:07".
            if (finalSeconds < 10) {
                withMinutes = new StringBuffer().append(withMinutes).append("0").toString();
            }
            String withSeconds = new StringBuffer().append(withMinutes).append(finalSeconds).append(":").toString();
            if (finalFrames < 10) {
                withSeconds = new StringBuffer().append(withSeconds).append("0").toString();
            }
            // The last field is appended here, so the whole text is wrapped once, breaking at the
            // backslash-N markers built above.
            itemLabels = wrapText(new StringBuffer().append(withSeconds).append(finalFrames).toString(), this.screenWidth - 10, 16, 0, 0);
            setLabels(-1, 96, -1);
        } else if (this.screen == 25) {
            // Challenge result screen.
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            if (raceWon) {
                newUnlock = false;
                // raceFrame writes challenge + 1 to slot 6 on a win, so a value above 4 means the
                // last challenge was just won. The first such visit with progress 4 raises
                // progress to 5 and sets newUnlock.
                if (getSetting(6) <= 4) {
                    itemLabels = getWrappedLines(186, this.screenWidth - 10, 16);
                } else {
                    itemLabels = getWrappedLines(184, this.screenWidth - 10, 16);
                    if (getSetting(12) == 4) {
                        writeSlot(12, 5);
                        saveProgress();
                        newUnlock = true;
                    }
                }
                setLabels(4, 96, -1);
            } else {
                itemLabels = getWrappedLines(185, this.screenWidth - 10, 16);
                setLabels(97, 96, -1);
            }
        } else if (this.screen == 16) {
            // Cup won screen, with cup artwork loaded from resources.
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            // The cup artwork depends on which cup boundary currentLevel sits exactly on. Any other
            // track shows only the base CUP0 image.
            if (currentLevel == firstTierEnd) {
                mainImage = loadImage("CUP0", "CUP3");
            } else if (currentLevel == secondTierEnd) {
                mainImage = loadImage("CUP0", "CUP2");
            } else if (currentLevel == thirdTierEnd) {
                mainImage = loadImage("CUP0", "CUP1");
            } else {
                mainImage = loadImage("CUP0");
            }
            itemLabels = getWrappedLines(183, this.screenWidth - 10, 16);
            setLabels(4, 96, -1);
        } else if (this.screen == 15) {
            // Track select. The LOCK image is the overlay for tracks not yet open.
            backImage = loadImage("BACK1");
            mainImage = loadImage("TRACKS");
            overlayImage = loadImage("LOCK");
            frameImage = null;
            // These defaults are 4 laps, 3 opponents and track 1. Modes 2 and 4 keep 4 laps, gameMode
            // 4 resumes the track from setting 5, and gameMode 5 overrides all three values below.
            currentLevel = 1;
            totalLaps = 4;
            opponentCount = 3;
            if (gameMode == 2) {
                totalLaps = 4;
            } else if (gameMode == 4) {
                // Cup mode resumes at the track saved in slot 5 and shows the artwork of the cup
                // that track belongs to.
                currentLevel = getSetting(5);
                if (currentLevel < firstTierEnd) {
                    frameImage = loadImage("CUP0", "CUP3");
                } else if (currentLevel < secondTierEnd) {
                    frameImage = loadImage("CUP0", "CUP2");
                } else if (currentLevel < thirdTierEnd) {
                    frameImage = loadImage("CUP0", "CUP1");
                } else {
                    frameImage = loadImage("CUP0");
                }
                totalLaps = 4;
            }
            if (gameMode == 5) {
                // In challenge mode the track is chosen at random among those the progress in slot
                // 12 has opened, unless slot 7 already holds this challenge's track.
                int progress = getSetting(12);
                if (progress == 0) {
                    currentLevel = 1 + random(firstTierEnd - 1);
                } else if (progress == 1) {
                    currentLevel = 1 + random(secondTierEnd - 1);
                } else if (progress == 2) {
                    currentLevel = 1 + random(thirdTierEnd - 1);
                } else {
                    currentLevel = 1 + random(levelCount);
                }
                if (getSetting(7) != -1) {
                    currentLevel = getSetting(7);
                }
                // Slot 6 is the current challenge number, and each challenge fixes its own laps
                // and opponents.
                if (getSetting(6) == 1) {
                    totalLaps = 3;
                    opponentCount = 3;
                } else if (getSetting(6) == 2) {
                    totalLaps = 1;
                    opponentCount = 0;
                } else if (getSetting(6) == 3) {
                    totalLaps = 3;
                    opponentCount = 3;
                } else if (getSetting(6) == 4) {
                    totalLaps = 3;
                    opponentCount = 3;
                }
            }
            // Storing the track in slot 7 brings back the same track if this screen is entered
            // again for the same challenge.
            writeSlot(7, currentLevel);
            saveProgress();
            setLabels(4, 6, -1);
        } else if (this.screen == 14) {
            // Bike setup. The preview starts off screen, and updateState recomputes the stats once
            // slideOffset reaches 0.
            int progress = getSetting(12);
            int level;
            if (progress == 0) {
                level = 1;
            } else if (progress == 1) {
                level = 1;
            } else if (progress == 2) {
                level = 2;
            } else if (progress == 3) {
                level = 3;
            } else if (progress == 4) {
                level = 4;
            } else {
                level = 5;
            }
            colorIndex = 0;
            partIndex = 1;
            // Each progress level unlocks one more bike level. Progress 0 and 1 both give level 1,
            // so bikeIndex becomes 0. Anything above 4 is capped at level 5.
            bikeIndex = level - 1;
            partMax = 2;
            bikeMax = 4;
            this.powerStat = 0;
            this.speedStat = 0;
            this.gripStat = 0;
            slideOffset = -8;
            backImage = loadImage("BACK1");
            mainImage = loadImage("B_ENGINE");
            overlayImage = loadImage("B_BAR");
            frameImage = loadImage("B_SUSPENSION");
            lockImage = loadImage("LOCK");
            // The preview renderer uses mainBuffer as its overlay, like every rider renderer.
            bikeRenderer = createRenderer("BIKE", 0, 0, previewWidth, previewHeight, 1);
            bikeRenderer.setActive(true);
            bikeRenderer.overlay = mainBuffer;
            // Without the variant sprites, one sprite set serves every colour.
            if (!customSprites) {
                bikeFrames = loadBikeFrames("BIKE1");
            } else {
                bikeFrames = loadRecoloredSprite("BIKE1", new StringBuffer().append("BIKE").append(colorIndex + 1).toString());
            }
            bikeRenderer.frames = bikeFrames;
            // Only modes 1 to 3 get labels here. Other modes get theirs when the slide-in ends in
            // updateState.
            if (gameMode == 1 || gameMode == 2 || gameMode == 3) {
                setLabels(4, 6, -1);
            }
        } else if (this.screen == 12) {
            // Mode select menu.
            backImage = loadImage("BACK1");
            setLabels(4, 6, -1);
        } else if (this.screen == 10) {
            // High-score table. A new entry starts the list at its own row, and active requests
            // one step back in paintScreen.
            backImage = loadImage("BACK1");
            if (newScorePlace != -1) {
                selection = newScorePlace;
                active = true;
            } else {
                active = false;
            }
            setLabels(-1, 96, -1);
        } else if (this.screen == 19) {
            // Help screen, opening on its three-item list.
            backImage = loadImage("BACK1");
            setLabels(4, 6, -1);
            helpListShown = true;
            helpItem = 0;
        } else if (this.screen == 18) {
            // Text page with string 150.
            backImage = loadImage("BACK1");
            setLabels(-1, 6, -1);
            itemLabels = getWrappedLines(150, this.screenWidth - 10, 16);
        } else if (this.screen == 23) {
            // Challenge briefing. Challenges 2 and 4 add the track record, read from the four
            // record slots of currentLevel.
            backImage = loadImage("BACK1");
            setLabels(4, 6, -1);
            String text = getString(190 + getSetting(6) - 1);
            if (getSetting(6) == 2 || getSetting(6) == 4) {
                String header = new StringBuffer().append(text).append("\\N\\N").append(getString(66)).append("\\N").toString();
                // Each track owns four consecutive settings starting at 13. Frames are at
                // 13+offset, seconds at 14 and minutes at 15. Track 3, for example, uses settings
                // 21..23. Unlike the other time strings, minutes here are zero-padded.
                int offset = (currentLevel - 1) * 4;
                int minutes = getSetting(15 + offset);
                String withMinutes;
                if (minutes < 10) {
                    withMinutes = new StringBuffer().append(header).append("0").append(minutes).append(":").toString();
                } else {
                    withMinutes = new StringBuffer().append(header).append("").append(minutes).append(":").toString();
                }
                int seconds = getSetting(14 + offset);
                String withSeconds;
                if (seconds < 10) {
                    withSeconds = new StringBuffer().append(withMinutes).append("0").append(seconds).append(":").toString();
                } else {
                    withSeconds = new StringBuffer().append(withMinutes).append("").append(seconds).append(":").toString();
                }
                int frames = getSetting(13 + offset);
                if (frames < 10) {
                    text = new StringBuffer().append(withSeconds).append("0").append(frames).toString();
                } else {
                    text = new StringBuffer().append(withSeconds).append("").append(frames).toString();
                }
            }
            itemLabels = wrapText(text, this.screenWidth - 10, 16, 0, 0);
        } else if (this.screen == 24) {
            // Page shown when challenges are still locked.
            backImage = loadImage("BACK1");
            setLabels(-1, 96, -1);
            itemLabels = getWrappedLines(194, this.screenWidth - 10, 16);
        } else if (this.screen == 20) {
            // Page shown before a practice race.
            backImage = loadImage("BACK1");
            setLabels(4, 6, -1);
            itemLabels = getWrappedLines(154, this.screenWidth - 10, 16);
        } else if (this.screen == 11) {
            // Name entry.
            backImage = loadImage("BACK1");
            setLabels(4, 6, -1);
        } else if (this.screen == 9) {
            // Options screen.
            backImage = loadImage("BACK1");
            setLabels(-1, 96, -1);
        } else if (this.screen == 13) {
            // The race: builds the track, the centre line, the riders and the HUD resources.
            prepareRace();
            raceWon = false;
            newLapRecord = false;
            lapsLed = 0;
            backImage = loadImage("TILES");
            track = new Track(this, new StringBuffer().append("L").append(currentLevel).toString(), this.screenWidth, screenHeight, backImage);
            softKeysShown = false;
            score = 0;
            gapTimer = 0;
            ahead = false;
            gapState = 0;
            gapMinutes = 0;
            gapSeconds = 0;
            gapFrames = 0;
            gapDiffMinutes = 0;
            gapDiffSeconds = 0;
            gapDiffFrames = 0;
            // -37 so that the next increment in updateState leaves -36, where raceFrame holds the
            // intro panel until a key is pressed.
            tick = -37;
            setLabels(1, 2, -1);
            if (!customSprites) {
                motorFrames = loadBikeFrames("MOTOR1");
            } else {
                motorFrames = loadRecoloredSprite("MOTOR1", new StringBuffer().append("MOTOR").append(colorIndex + 1).toString());
            }
            // Mode 3 shows a different pickup image from the other modes.
            if (gameMode == 3) {
                arrowImage = loadImage("B_POINTS");
            } else {
                arrowImage = loadImage("B_SPEED");
            }
            iconsImage = loadImage("I_ICONS");
            gaugeImage = loadImage("I_PANEL");
            gaugeOverlayImage = loadImage("I_PANEL2");
            mainImage = loadImage("GO");
            overlayImage = loadImage("I_FLAG");
            ByteReader reader = loadData(new StringBuffer().append("L").append(currentLevel).append("C").toString());
            short startX = reader.readShort();
            short startY = reader.readShort();
            // The L<n>C resource is read in a fixed order: start x and y as shorts, then the start
            // direction (held in startDirection, 0..3), grid spacing, checkpoint count, and then the
            // checkpoint x,y pairs. Changing this order misreads every later field.
            startDirection = reader.readByte();
            // spacing is the grid gap between riders used further down.
            int spacing = reader.readByte();
            pickupCount = reader.readByte();
            if (pickupCount == 0) {
                bonusActive = false;
                bonusTimer = 0;
            } else {
                pickupX = new int[pickupCount];
                pickupY = new int[pickupCount];
                bonusActive = true;
                for (int i = 0; i < pickupCount; i++) {
                    pickupX[i] = reader.readShort();
                    pickupY[i] = reader.readShort();
                }
                // pickupIndex is the index of the active checkpoint. random is only called when
                // there is more than one checkpoint to choose from.
                if (pickupCount > 1) {
                    // pickupIndex is picked among pickupCount checkpoints, and bonusTimer is the
                    // countdown until raceFrame moves the pickup.
                    pickupIndex = random(pickupCount);
                } else {
                    pickupIndex = 0;
                }
                bonusTimer = 300 + random(150);
            }
            // tile that stands in for the start tile (13), by start direction
            int startTile = 0;
            if (startDirection == 0) {
                startTile = 42;
            }
            if (startDirection == 1) {
                startTile = 38;
            }
            if (startDirection == 2) {
                startTile = 44;
            }
            if (startDirection == 3) {
                startTile = 40;
            }
            segmentCount = 0;
            // Start pixel to 8-pixel tile. The first point sits at the centre of the start tile,
            // so startX 100 gives column 12 and x 100.
            int startCol = startX >> 3;
            int startRow = startY >> 3;
            int col = startCol;
            int row = startRow;
            centerX[segmentCount] = (startCol << 3) + 4;
            centerY[segmentCount] = (startRow << 3) + 4;
            // follow the road tiles around the loop, recording a point at every change of direction
            for (int step = 0; step < 4096; step++) {
                // The eight neighbours are read around the current tile. Start tile 13 is replaced
                // by the tile that matches the start direction so the walk can follow it.
                int upLeft = track.getTile(col - 1, row - 1);
                int left = track.getTile(col - 1, row);
                int downLeft = track.getTile(col - 1, row + 1);
                int up = track.getTile(col, row - 1);
                int here = track.getTile(col, row);
                int down = track.getTile(col, row + 1);
                int upRight = track.getTile(col + 1, row - 1);
                int right = track.getTile(col + 1, row);
                int downRight = track.getTile(col + 1, row + 1);
                if (here == 13) {
                    here = startTile;
                }
                int prevCol = col;
                int prevRow = row;
                // Neighbouring start tiles are only replaced after the first three steps, so the
                // walk does not step straight back onto the start before it has left it.
                if (step > 2) {
                    if (left == 13) {
                        left = startTile;
                    }
                    if (up == 13) {
                        up = startTile;
                    }
                    if (down == 13) {
                        down = startTile;
                    }
                    if (right == 13) {
                        right = startTile;
                    }
                }
                // Neighbours are tried in a fixed order, clockwise from the right. The walk moves
                // to the first road tile (id 38 or more) unless the current tile is one of the
                // three ids listed for that direction; if none qualifies, it stays put until the
                // step cap ends the loop.
                if (right >= 38 && here != 41 && here != 42 && here != 43) {
                    col++;
                } else if (downRight >= 38 && here != 42 && here != 43 && here != 44) {
                    col++;
                    row++;
                } else if (down >= 38 && here != 43 && here != 44 && here != 45) {
                    row++;
                } else if (downLeft >= 38 && here != 44 && here != 45 && here != 38) {
                    col--;
                    row++;
                } else if (left >= 38 && here != 45 && here != 38 && here != 39) {
                    col--;
                } else if (upLeft >= 38 && here != 38 && here != 39 && here != 40) {
                    col--;
                    row--;
                } else if (up >= 38 && here != 41 && here != 40 && here != 39) {
                    row--;
                } else if (upRight >= 38 && here != 42 && here != 41 && here != 40) {
                    col++;
                    row--;
                }
                int nextTile = track.getTile(col, row);
                // A new point is recorded whenever the tile id changes, and the finished segment
                // keeps the id it was traced along.
                if (nextTile != here) {
                    segmentType[segmentCount] = here;
                    segmentCount++;
                    // After a change to id 38, 40, 42 or 44 the point goes on the new tile. After
                    // any other change it goes on the last tile of the old run.
                    if (nextTile != 38 && nextTile != 42 && nextTile != 44 && nextTile != 40) {
                        centerX[segmentCount] = (prevCol << 3) + 4;
                        centerY[segmentCount] = (prevRow << 3) + 4;
                    } else {
                        centerX[segmentCount] = (col << 3) + 4;
                        centerY[segmentCount] = (row << 3) + 4;
                    }
                }
                // Reaching the start tile again closes the loop. The closing point is copied from
                // the first so both ends match exactly.
                if (col == startCol && row == startRow) {
                    centerX[segmentCount] = centerX[0];
                    centerY[segmentCount] = centerY[0];
                    break;
                }
            }
            // road width per track
            int roadWidth = 80;
            if (currentLevel == 1) {
                roadWidth = 60;
            }
            if (currentLevel == 2) {
                roadWidth = 80;
            }
            if (currentLevel == 3) {
                roadWidth = 60;
            }
            if (currentLevel == 4) {
                roadWidth = 55;
            }
            if (currentLevel == 5) {
                roadWidth = 50;
            }
            if (currentLevel == 6) {
                roadWidth = 60;
            }
            if (currentLevel == 7) {
                roadWidth = 50;
            }
            if (currentLevel == 8) {
                roadWidth = 60;
            }
            // Example: road width 60 gives halfWidth 30 and diagonal 30 * 181 / 256 = 21.
            int halfWidth = roadWidth >> 1;
            // half width times 1/sqrt(2), for diagonal segments
            int diagonal = halfWidth * 181 / 256;
            // Each corner's edge offset is the sum of the perpendicular vectors of the segments
            // before and after it. End points have only one neighbour, so they are pushed out by
            // an extra diagonal along the axis. edgeBX/edgeBY hold one edge of the
            // road and edgeAX/edgeAY hold the other.
            for (int point = 0; point <= segmentCount; point++) {
                int offsetX = 0;
                int offsetY = 0;
                if (point != 0) {
                    // Offset from the segment that ends at this point. Point 0 has none, so it
                    // only gets the outgoing segment's offset.
                    switch (segmentType[point - 1]) {
                        case 38:
                            offsetY = -halfWidth;
                            break;
                        case 39:
                            offsetX = diagonal;
                            offsetY = -diagonal;
                            break;
                        case 40:
                            offsetX = halfWidth;
                            break;
                        case 41:
                            offsetX = diagonal;
                            offsetY = diagonal;
                            break;
                        case 42:
                            offsetY = halfWidth;
                            break;
                        case 43:
                            offsetX = -diagonal;
                            offsetY = diagonal;
                            break;
                        case 44:
                            offsetX = -halfWidth;
                            break;
                        case 45:
                            offsetX = -diagonal;
                            offsetY = -diagonal;
                            break;
                        default:
                            break;
                    }
                }
                // Offset from the segment that starts at this point. The last point has none, so
                // the closing point gets only the incoming offset.
                if (point != segmentCount) {
                    int dx = centerX[point + 1] - centerX[point];
                    int dy = centerY[point + 1] - centerY[point];
                    // Squared length, then its square root. A zero length skips sqrt and stores 0.
                    int length = dx * dx + dy * dy;
                    if (length != 0) {
                        length = sqrt(length);
                    }
                    segmentLength[point] = length;
                    switch (segmentType[point]) {
                        case 38:
                            offsetY += -halfWidth;
                            break;
                        case 39:
                            offsetX += diagonal;
                            offsetY += -diagonal;
                            break;
                        case 40:
                            offsetX += halfWidth;
                            break;
                        case 41:
                            offsetX += diagonal;
                            offsetY += diagonal;
                            break;
                        case 42:
                            offsetY += halfWidth;
                            break;
                        case 43:
                            offsetX += -diagonal;
                            offsetY += diagonal;
                            break;
                        case 44:
                            offsetX += -halfWidth;
                            break;
                        case 45:
                            offsetX += -diagonal;
                            offsetY += -diagonal;
                            break;
                        default:
                            break;
                    }
                }
                if (point == 0 || point == segmentCount) {
                    if (offsetX == 0) {
                        if (offsetY < 0) {
                            offsetY -= diagonal;
                        } else {
                            offsetY += diagonal;
                        }
                    } else if (offsetY == 0) {
                        if (offsetX < 0) {
                            offsetX -= diagonal;
                        } else {
                            offsetX += diagonal;
                        }
                    }
                }
                // Edge B lies on the side of the summed offset, and edge A on the opposite side.
                edgeBX[point] = centerX[point] + offsetX;
                edgeBY[point] = centerY[point] + offsetY;
                edgeAX[point] = centerX[point] - offsetX;
                edgeAY[point] = centerY[point] - offsetY;
            }
            for (int segment = 0; segment < segmentCount; segment++) {
                // The quad is edge A reversed followed by edge B. Its two edges are tested for a
                // crossing to decide the corner order driveCar uses.
                int x1 = edgeAX[segment + 1];
                int y1 = edgeAY[segment + 1];
                int x2 = edgeAX[segment];
                int y2 = edgeAY[segment];
                // segmentReversed marks whether a segment's two edge lines stay apart. If the quad's edges
                // cross, as at sharp corners, the flag is false.
                if (segmentsIntersect(x1, y1, edgeBX[segment], edgeBY[segment], x2, y2, edgeBX[segment + 1], edgeBY[segment + 1])) {
                    segmentReversed[segment] = false;
                } else {
                    segmentReversed[segment] = true;
                }
            }
            lapMessageTimer = 0;
            spriteWidth = 20;
            spriteHeight = 32;
            recordTimer = 0;
            jumpMessage = -1;
            jumpMessageTimer = 0;
            clockMinutes = 0;
            clockSeconds = 0;
            clockFrames = 0;
            bestMinutes = 0;
            bestSeconds = 0;
            bestFrames = 0;
            lapMinutes = 0;
            lapSeconds = 0;
            lapFrames = 0;
            finalMinutes = -1;
            finalSeconds = -1;
            finalFrames = -1;
            // Time attack replaces the running clock with a countdown limit built from the track
            // record in the record slots.
            if (gameMode == 2) {
                int trackOffset = (currentLevel - 1) * 4;
                clockMinutes = getSetting(15 + trackOffset);
                clockSeconds = getSetting(14 + trackOffset);
                clockFrames = 0;
                // A stored minute of -1 means there is no record, so the limit becomes one minute
                // per lap. Otherwise the record plus 5 seconds is scaled by the lap count and
                // normalised. For example, 0:50 over 3 laps gives 165 seconds, which becomes 2:45.
                if (clockMinutes == -1) {
                    clockMinutes = 1 * totalLaps;
                    clockSeconds = 0;
                } else {
                    clockSeconds += 5;
                    clockSeconds *= totalLaps;
                    clockMinutes *= totalLaps;
                    clockMinutes += clockSeconds / 60;
                    clockSeconds %= 60;
                }
            }
            paused = false;
            finished = false;
            finishTick = 0;
            // Index playerIndex (0) is the player and the rest are opponents. finishPosition
            // starts at last place.
            racerCount = opponentCount + 1;
            playerIndex = 0;
            finishPosition = racerCount;
            // Riders line up along the start axis, centred on the start. With spacing 10 and
            // direction 0 they sit at y offsets -15, -5, +5 and +15. Directions 1 and 3 negate
            // spacing so the order runs the other way.
            int startOffset = 3 * spacing >> 1;
            int gridX = startX;
            int gridY = startY;
            if (startDirection <= 1) {
                if (startDirection == 0) {
                    gridY -= startOffset;
                } else {
                    gridY += startOffset;
                    spacing = -spacing;
                }
            } else if (startDirection == 2) {
                gridX -= startOffset;
            } else {
                gridX += startOffset;
                spacing = -spacing;
            }
            // segmentVisited, like every per-racer array, must have room for racerCount entries, which
            // is at most opponentCount+1.
            segmentVisited = new boolean[racerCount][segmentCount];
            for (int racer = 0; racer < racerCount; racer++) {
                boostTimer[racer] = 0;
                for (int segment = 0; segment < segmentCount; segment++) {
                    segmentVisited[racer][segment] = false;
                }
                riders[racer] = createRenderer("MOTOR", 0, 0, spriteWidth, spriteHeight, 1);
                // With variant sprites, opponents take the colours after the player's, wrapping
                // within 0 to 3. For example, colorIndex 3 and racer 1 give (4 & 3) + 1 = 1, so
                // MOTOR1.
                if (racer != playerIndex && customSprites) {
                    int color = (colorIndex + racer & 3) + 1;
                    riders[racer].frames = recolorSprite(motorFrames, new StringBuffer().append("MOTOR").append(color).toString());
                } else {
                    riders[racer].frames = motorFrames;
                }
                riders[racer].overlay = mainBuffer;
                // All ten layers are switched off and then only layer 0 is switched on. The player
                // also gets layer 1 after the loop.
                for (int layer = 0; layer < 10; layer++) {
                    riders[racer].setLayer(layer, false);
                }
                riders[racer].setLayer(0, true);
                riders[racer].setActive(true);
                jumpSpeed[racer] = 0;
                speed[racer] = 0;
                // The player uses the stats set on screen 14, while opponents get their own below.
                int power = this.powerStat;
                int topSpeed = this.speedStat;
                int grip = this.gripStat;
                // opponents get random stats that grow with the track number
                if (racer != playerIndex) {
                    // Opponent stats rise with the track number and are clamped to 32..255. This
                    // divides by zero if levelCount is 1.
                    int powerBase = currentLevel * 128 / (levelCount - 1);
                    if (currentLevel < 2) {
                        power = powerBase + (random(22) + 6);
                    } else if (currentLevel < 4) {
                        power = powerBase + (random(30) + 6);
                    } else if (currentLevel < 5) {
                        power = powerBase + (random(34) + 6);
                    } else {
                        power = powerBase + (random(37) + 6);
                    }
                    if (power < 32) {
                        power = 32;
                    }
                    if (power > 255) {
                        power = 255;
                    }
                    int topSpeedBase = currentLevel * 128 / (levelCount - 1);
                    if (currentLevel < 2) {
                        topSpeed = topSpeedBase + (random(22) + 6);
                    } else if (currentLevel < 4) {
                        topSpeed = topSpeedBase + (random(30) + 8);
                    } else if (currentLevel < 5) {
                        topSpeed = topSpeedBase + (random(34) + 11);
                    } else {
                        topSpeed = topSpeedBase + (random(37) + 14);
                    }
                    if (topSpeed < 32) {
                        topSpeed = 32;
                    }
                    if (topSpeed > 255) {
                        topSpeed = 255;
                    }
                    int gripBase = currentLevel * 128 / (levelCount - 1);
                    if (currentLevel < 2) {
                        grip = gripBase + (random(22) + 6);
                    } else if (currentLevel < 4) {
                        grip = gripBase + (random(30) + 8);
                    } else if (currentLevel < 5) {
                        grip = gripBase + (random(34) + 11);
                    } else {
                        grip = gripBase + (random(37) + 14);
                    }
                    if (grip < 32) {
                        grip = 32;
                    }
                    if (grip > 255) {
                        grip = 255;
                    }
                }
                // For example, power 255 gives acceleration 5*20/8 = 12, and top speed 255 gives
                // 5*1792/8 = 1120. The 1792 cap applies after this scaling.
                acceleration[racer] = 5 * (14 + 6 * power / 255) / 8;
                maxSpeed[racer] = 5 * (1536 + 256 * topSpeed / 255) / 8;
                // lookAhead grows with a random part. For example, random(4608) returning 0 gives
                // 384, and returning 4607 gives 3839.
                lookAhead[racer] = 3 * (512 + random(4608)) / 4;
                // Example: grip 255 gives 4 * 17 / 3 = 22 and grip 0 gives 16, before the opponent
                // scaling below.
                turnRate[racer] = 4 * (12 + 5 * grip / 255) / 3;
                if (racer != playerIndex) {
                    int trackOffset = (currentLevel - 1) * 4;
                    // Opponent acceleration and turn rate are scaled by (50+4*(track-1))/60. That is
                    // 5/6 on track 1, and more than the full value from track 4 on.
                    acceleration[racer] = (50 + trackOffset) * acceleration[racer] / 60;
                    turnRate[racer] = (50 + trackOffset) * turnRate[racer] / 60;
                }
                if (maxSpeed[racer] > 1792) {
                    maxSpeed[racer] = 1792;
                }
                // Each start direction fixes the heading and the sprite frame that faces it.
                // Heading 768 uses frame 4 flipped, matching the frame rule in driveCar.
                if (startDirection == 0) {
                    racerAngle[racer] = 768;
                    riders[racer].direction = 4;
                    riders[racer].flipped = true;
                } else if (startDirection == 1) {
                    racerAngle[racer] = 256;
                    riders[racer].direction = 4;
                    riders[racer].flipped = false;
                } else if (startDirection == 2) {
                    racerAngle[racer] = 0;
                    riders[racer].direction = 0;
                    riders[racer].flipped = false;
                } else {
                    racerAngle[racer] = 512;
                    riders[racer].direction = 8;
                    riders[racer].flipped = false;
                }
                riders[racer].refresh();
                jumpFrame[racer] = 0;
                // Positions are stored in fixed point with 8 fractional bits, from whole grid
                // pixels.
                posX[racer] = gridX << 8;
                posY[racer] = gridY << 8;
                this.carHeight[racer] = 0;
                shake[racer] = 0;
                groundHeight[racer] = 0;
                rampLevel[racer] = 0;
                lastStepX[racer] = 0;
                racerTargetX[racer] = 0;
                // -1 is the normal, not-crashed state that raceFrame's collision test requires.
                crashTimer[racer] = -1;
                pushX[racer] = 0;
                pushY[racer] = 0;
                racerSegment[racer] = 0;
                // Riders start on lap 1. Crossing the line after a full lap raises it, and the
                // race ends when it passes totalLaps.
                lapsCompleted[racer] = 1;
                racerDistance[racer] = 0;
                if (startDirection <= 1) {
                    gridY += spacing;
                } else {
                    gridX += spacing;
                }
            }
            riders[playerIndex].setLayer(1, true);
            // Ranking runs once before the first frame so finishPosition is valid from the start.
            updateRanking();
            int size = this.screenWidth;
            if (size < screenHeight) {
                size = screenHeight;
            }
            lapTimer = 0;
            // Streaks are scattered over a square as big as the larger screen side, with lengths
            // from one sixteenth of it upwards.
            for (int particle = 0; particle < streakCount; particle++) {
                int base = size >> 4;
                streakLength[particle] = base + random(base);
                streakX[particle] = random(size);
                streakY[particle] = random(size);
            }
            // The camera is centred on the player before the first paint.
            track.scrollTo((posX[playerIndex] >> 8) - (this.screenWidth >> 1), (posY[playerIndex] >> 8) - (screenHeight >> 1));
            // Time attack shows the time limit in the intro panel, and other modes show one of
            // three texts picked at random.
            if (gameMode == 2) {
                String title = getString(175);
                String withMinutes = new StringBuffer().append(title).append(" ").append(clockMinutes).append(":").toString();
                if (clockSeconds < 10) {
                    withMinutes = new StringBuffer().append(withMinutes).append("0").toString();
                }
                String withSeconds = new StringBuffer().append(withMinutes).append(clockSeconds).append(":").toString();
                if (clockFrames < 10) {
                    withSeconds = new StringBuffer().append(withSeconds).append("0").toString();
                }
                itemLabels = wrapText(new StringBuffer().append(withSeconds).append(clockFrames).toString(), this.screenWidth - 16, 16, 0, 0);
            } else {
                itemLabels = getWrappedLines(160 + random(3), this.screenWidth - 16, 16);
            }
            // Race music; it loops because index 3 is played with -1.
            playTune(3);
        }
        ready = true;
    }

    /**
     * Called first by setScreen(13), before the track loads. The walk round the track in setScreen
     * writes one point per change of direction into the segment arrays, so they get room for 256
     * points; the skid lines and particles of the last race or menu are cleared, and so is the
     * wrong-way flag, which setScreen does not set itself (it sets the rest per rider).
     */
    private void prepareRace() {
        if (centerX == null || centerX.length < 256) {
            segmentType = new int[256];
            segmentLength = new int[256];
            centerX = new int[256];
            centerY = new int[256];
            segmentReversed = new boolean[256];
            edgeBX = new int[256];
            edgeBY = new int[256];
            edgeAX = new int[256];
            edgeAY = new int[256];
        }
        resetParticles();
        resetLines();
        for (int i = 0; i < 4; i++) {
            wrongWay[i] = false;
        }
    }

    /**
     * Sets finishPosition, the player's place: one plus the riders ahead of the player. A rider is
     * ahead with more laps done, or on the same lap further round it (racerDistance is the distance
     * along the centre line from the start, set by driveCar).
     */
    private void updateRanking() {
        int place = 1;
        int laps = lapsCompleted[playerIndex];
        int distance = racerDistance[playerIndex];
        for (int i = 0; i < racerCount; i++) {
            if (i != playerIndex) {
                if (lapsCompleted[i] > laps || (lapsCompleted[i] == laps && racerDistance[i] > distance)) {
                    place++;
                }
            }
        }
        finishPosition = place;
    }

    /**
     * Stops the playing tune, if any, and marks none as playing.
     */
    private void stopTune() {
        if (this.playingTune != -1) {
            this.tunes[this.playingTune].stop();
            this.playingTune = -1;
        }
    }

    /**
     * Starts tune index after stopping any other. An index of -1 only stops the music.
     */
    private void playTune(int index) {
        // Asking for the tune that plays does nothing, so a looping tune is not restarted.
        if (index == this.playingTune && index != -1) {
            return;
        }
        stopTune();
        // Nothing plays while sound is off or soundMode is not 1, and playingTune then stays -1.
        if (this.playingTune == -1 && this.soundMode == 1 && index != -1 && this.soundOn) {
            // Tunes 0 and 3 loop with -1, and the others play once.
            if (index == 0 || index == 3) {
                this.tunes[index].play(-1);
            } else {
                this.tunes[index].play(1);
            }
            this.playingTune = index;
        }
    }

    /**
     * Moves every live particle by its velocity and shortens its life by one frame; the race uses
     * this without gravity.
     */
    public void stepParticles() {
        for (int i = 0; i < this.particleCapacity; i++) {
            if (this.particleLife[i] > 0) {
                this.particleX[i] = this.particleX[i] + this.particleVelX[i];
                this.particleY[i] = this.particleY[i] + this.particleVelY[i];
                this.particleLife[i] = this.particleLife[i] - 1;
            }
        }
    }

    /**
     * Like stepParticles, but the vertical velocity grows by 48 each frame, which is 48/256 of a
     * pixel per frame, so menu sparks fall in arcs.
     */
    public void stepWithGravity() {
        for (int i = 0; i < this.particleCapacity; i++) {
            if (this.particleLife[i] > 0) {
                this.particleX[i] = this.particleX[i] + this.particleVelX[i];
                this.particleY[i] = this.particleY[i] + this.particleVelY[i];
                this.particleVelY[i] = this.particleVelY[i] + 48;
                this.particleLife[i] = this.particleLife[i] - 1;
            }
        }
    }

    /**
     * Draws live particles as single pixels in screen coordinates, with no camera offset, for the
     * menu screens.
     */
    public void paintParticles(Graphics g) {
        for (int i = 0; i < this.particleCapacity; i++) {
            if (this.particleLife[i] > 0) {
                g.setColor(this.particleColors[i]);
                g.fillRect(this.particleX[i] >> 8, this.particleY[i] >> 8, 1, 1);
            }
        }
    }

    /**
     * Draws the race's skid lines and particles in world coordinates minus the camera position.
     * The full clip is restored first because drawString narrows it.
     */
    public void paintScene(Graphics g, int camX, int camY) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.lineCapacity; i++) {
            if (this.lineX1[i] != -1) {
                g.setColor(this.lineColors[i]);
                g.drawLine(this.lineX1[i] - camX, this.lineY1[i] - camY, this.lineX2[i] - camX, this.lineY2[i] - camY);
            }
        }
        for (int i = 0; i < this.particleCapacity; i++) {
            if (this.particleLife[i] > 0) {
                g.setColor(this.particleColors[i]);
                g.fillRect((this.particleX[i] >> 8) - camX, (this.particleY[i] >> 8) - camY, 1, 1);
            }
        }
    }

    /**
     * Marks every skid-line slot empty with an x of -1 and restarts the cursor.
     */
    public void resetLines() {
        this.lineIndex = 0;
        for (int i = 0; i < this.lineCapacity; i++) {
            this.lineColors[i] = this.colorA;
            this.lineX1[i] = -1;
            this.lineY1[i] = -1;
            this.lineX2[i] = -1;
            this.lineY2[i] = -1;
        }
    }

    /**
     * Kills every particle by setting its life to 0 and restarts the cursor.
     */
    public void resetParticles() {
        this.particleIndex = 0;
        for (int i = 0; i < this.particleCapacity; i++) {
            this.particleColors[i] = this.colorA;
            this.particleLife[i] = 0;
            this.particleX[i] = -1;
            this.particleY[i] = -1;
            this.particleVelX[i] = -1;
            this.particleVelY[i] = -1;
        }
    }

    /**
     * Adds two particles near (cx, cy) in 8.8 fixed point. Their velocity comes from spread and
     * scatter plus a random part of the same size, divided by 7. Example: spread 700 with
     * random(700) returning 300 gives (700 + 300) / 7 = 142, just over half a pixel per frame.
     * Small particles live 5 to 14 frames and large ones 15 to 34, when random returns 0 to range
     * - 1.
     */
    public void emitBurst(int cx, int cy, int spread, int scatter, boolean largeSize, boolean colorFlag) {
        int lifeRange;
        int lifeBase;
        // positions and velocities are 8.8 fixed point
        int startY = cy - 1536;
        int c1 = this.colorA;
        int c2 = this.colorB;
        int c3 = this.colorC;
        int c4 = this.colorD;
        if (largeSize) {
            c1 = this.altColorA;
            c2 = this.altColorB;
            c3 = this.altColorC;
            c4 = this.altColorD;
            lifeRange = 20;
            lifeBase = 15;
        } else {
            lifeRange = 10;
            lifeBase = 5;
        }
        // colorFlag overrides both colour sets with four fixed colours; driveCar uses it for boost
        // bursts.
        if (colorFlag) {
            c1 = 16711680;
            c2 = 16744448;
            c3 = 16728096;
            c4 = 16776960;
        }
        // Emits exactly two particles per call.
        for (int i = 0; i < 2; i++) {
            int r = random(256);
            if (r < 64) {
                // The ring slot particleIndex is overwritten whether or not that particle is still
                // alive, so a burst can cut short an older one.
                this.particleColors[this.particleIndex] = c1;
            } else if (r < 128) {
                this.particleColors[this.particleIndex] = c2;
            } else if (r < 192) {
                this.particleColors[this.particleIndex] = c3;
            } else {
                this.particleColors[this.particleIndex] = c4;
            }
            // Each particle is scattered up to 2 pixels around the centre (1024 / 256 = 4 pixels
            // wide).
            this.particleX[this.particleIndex] = cx + random(1024) - 512;
            this.particleY[this.particleIndex] = startY + random(1024) - 512;
            int rs = random(spread);
            int vx = spread > 0 ? spread + rs : spread - rs;
            this.particleVelX[this.particleIndex] = vx / 7;
            int rs2 = random(scatter);
            int vy = scatter > 0 ? scatter + rs2 : scatter - rs2;
            // Vertical speed is cut by an eighth before the same division by 7.
            this.particleVelY[this.particleIndex] = (vy - (vy >> 3)) / 7;
            this.particleLife[this.particleIndex] = lifeBase + random(lifeRange);
            this.particleIndex++;
            if (this.particleIndex >= this.particleCapacity) {
                this.particleIndex = 0;
            }
        }
    }

    /**
     * Stores one skid line with a random colour from colorA to colorD. Each end is moved by
     * random(4) - 2 pixels so repeated lines do not overlap exactly.
     */
    public void addSkidLine(int x1, int y1, int x2, int y2) {
        int r = random(256);
        if (r < 64) {
            this.lineColors[this.lineIndex] = this.colorA;
        } else if (r < 128) {
            this.lineColors[this.lineIndex] = this.colorB;
        } else if (r < 192) {
            this.lineColors[this.lineIndex] = this.colorC;
        } else {
            this.lineColors[this.lineIndex] = this.colorD;
        }
        this.lineX1[this.lineIndex] = x1 + random(4) - 2;
        this.lineY1[this.lineIndex] = y1 + random(4) - 2;
        this.lineX2[this.lineIndex] = x2 + random(4) - 2;
        this.lineY2[this.lineIndex] = y2 + random(4) - 2;
        // Wraps so the oldest streak is reused once all lineCapacity slots are filled.
        this.lineIndex++;
        if (this.lineIndex >= this.lineCapacity) {
            this.lineIndex = 0;
        }
    }

    /**
     * True when the cross product of (p2 - p1) and (p3 - p2) is positive. Collinear points give
     * false.
     */
    public static boolean isCounterClockwise(int x1, int y1, int x2, int y2, int x3, int y3) {
        return (y2 - y1) * (x3 - x2) < (y3 - y2) * (x2 - x1);
    }

    /**
     * Segments cross when each one's end points lie on opposite sides of the other. Touching or
     * collinear segments give false.
     */
    public static boolean segmentsIntersect(int aX1, int aY1, int aX2, int aY2, int bX1, int bY1, int bX2, int bY2) {
        if (isCounterClockwise(aX1, aY1, aX2, aY2, bX1, bY1) != isCounterClockwise(aX1, aY1, aX2, aY2, bX2, bY2) && isCounterClockwise(bX1, bY1, bX2, bY2, aX1, aY1) != isCounterClockwise(bX1, bY1, bX2, bY2, aX2, aY2)) {
            return true;
        }
        return false;
    }

    /**
     * Resumes the canvas through restart.
     */
    public void resumeGame() {
        restart();
    }

    /**
     * Only a race can be paused. paused makes raceFrame show the pause texts and wait for a key,
     * and the soft keys show the pause choices.
     */
    public void pauseGame() {
        if (this.screen == 13) {
            restart();
            this.paused = true;
            this.softKeysShown = true;
        }
    }

	/**
	 * Runs one frame of physics for rider i. It handles flight or the crash animation first, then
	 * input or steering, speed, and movement in short steps with wall, rough ground and ramp
	 * handling. It then projects the rider onto the centre line to track distance and laps, and
	 * finally picks the sprite frame. Returns false while the crash animation runs and true
	 * otherwise.
	 */
	private boolean driveCar(int i) {
		// While airborne, height rises by four times half the jump speed, capped at 2048, as the
		// jump speed runs down. For example, jumpSpeed 1120 becomes 736, so lift is 368 and
		// carHeight gains 1472.
		if (jumpSpeed[i] > 0) {
			jumpSpeed[i] -= 384;
			if (jumpSpeed[i] <= 0) jumpSpeed[i] = 0;
			int lift = jumpSpeed[i] >> 1;
			if (lift > 2048) lift = 2048;
			carHeight[i] += lift * 4;
		}
		else {
			// A crashTimer of 0 or more is the crash counter. It rises every second frame, so the 20
			// steps last 40 frames. BikeRenderer ids 28 to 33 are shown, and 33 stays from step 6 on.
			if (crashTimer[i] > -1) {
				// crash animation, then the car is put back on the track
				if ((tick & 1) == 0) {
					riders[i].state = 2;
					if (crashTimer[i] >= 6) riders[i].direction = 33;
					else riders[i].direction = 28 + crashTimer[i];
					crashTimer[i]++;
					if (crashTimer[i] >= 20) {
						// -32 starts the blink count. Each frame raises it by one until it reaches
						// -1, so the rider blinks for 31 frames and takes no part in collisions,
						// which need -1.
						crashTimer[i] = -32;
						// A rider on a raised ramp level keeps its x and only y is reset to the
						// rail point.
						if (rampLevel[i] <= 0) posX[i] = railX[i] << 8;
						posY[i] = railY[i] << 8;
						// The rider restarts at a quarter of its top speed, facing the direction
						// of the road tile under the rail point.
						speed[i] = maxSpeed[i] >> 2;
						switch (track.getTile(railX[i] >> 3, railY[i] >> 3)) {
							case 38:
								racerAngle[i] = 256;
								break;
							case 39:
								racerAngle[i] = 384;
								break;
							case 40:
								racerAngle[i] = 512;
								break;
							case 41:
								racerAngle[i] = 640;
								break;
							case 42:
								racerAngle[i] = 768;
								break;
							case 43:
								racerAngle[i] = 896;
								break;
							case 44:
								racerAngle[i] = 0;
								break;
							case 45:
								racerAngle[i] = 128;
								break;
							default:
								break;
						}
						// (angle + 32) >> 6 rounds the heading to one of 16 directions. Directions
						// 0 to 8 are drawn as they are and 9 to 15 are mirrored as 16 - dir. For
						// example, angle 768 gives 12, drawn as frame 4 flipped.
						int frame = racerAngle[i];
						frame += 32;
						int dir = frame >> 6;
						if (dir < 9) {
							riders[i].direction = dir;
							riders[i].flipped = false;
						}
						else {
							riders[i].direction = 16 - dir;
							riders[i].flipped = true;
						}
						// The camera follows the player to the rail point unless the race is over.
						if (i == playerIndex && !finished) track.scrollTo(railX[i] - (screenWidth >> 1), railY[i] - (screenHeight >> 1));
					}
					riders[i].refresh();
				}
				// No steering, movement or lap counting happens while the crash animation runs.
				return false;
			}
			// During the blink after a crash the rider drives normally, and the count rises toward
			// -1.
			if (crashTimer[i] < -1) crashTimer[i]++;
		}
		boolean againstTrack = false;
		int turnAmount = 0;
		boolean turningLeft = false;
		boolean turningRight = false;
		int steer = 0;
		int move = 0;
		int anim = -1;
		// Movement this frame uses the speed from before this frame's acceleration.
		int oldSpeed = speed[i];
		// Controls are read only on the ground. In the air, speed and heading stay as they were at
		// take-off.
		if (jumpSpeed[i] == 0) {
			boolean accelerate;
			boolean brake;
			if (i == playerIndex) {
				turningLeft = leftHeld;
				turningRight = rightHeld;
				if (boostTimer[i] <= 0) {
					accelerate = upHeld;
					brake = downHeld;
				}
				else {
					// Boost holds the up key down for the player; raceFrame lets go of it when the
					// boost ends.
					upHeld = true;
					downHeld = false;
					accelerate = true;
					brake = false;
				}
			}
			else {
				// computer car: steer towards the direction of the tile ahead
				int degrees = racerAngle[i] * 360 >> 10;
				int sinValue = sin(degrees);
				int cosValue = sin(degrees - 90);
				int aheadX = sinValue * lookAhead[i] >> 8;
				int aheadY = cosValue * lookAhead[i] >> 8;
				// The tile is sampled lookAhead units along the heading, in tile coordinates (>>
				// 11).
				int tile = track.getTile(posX[i] + aheadX >> 11, posY[i] + aheadY >> 11);
				int current = racerAngle[i];
				int target = current;
				// Groups of tile ids share one heading, and start tile 13 takes the heading of the
				// start direction.
				switch (tile) {
					case 1:
					case 9:
					case 11:
					case 14:
					case 22:
					case 30:
					case 38:
						target = 256;
						break;
					case 2:
					case 15:
					case 23:
					case 31:
					case 39:
						target = 384;
						break;
					case 3:
					case 16:
					case 24:
					case 32:
					case 40:
						target = 512;
						break;
					case 4:
					case 17:
					case 25:
					case 33:
					case 41:
						target = 640;
						break;
					case 5:
					case 10:
					case 12:
					case 18:
					case 26:
					case 34:
					case 42:
						target = 768;
						break;
					case 6:
					case 19:
					case 27:
					case 35:
					case 43:
						target = 896;
						break;
					case 7:
					case 20:
					case 28:
					case 36:
					case 44:
						target = 0;
						break;
					case 8:
					case 21:
					case 29:
					case 37:
					case 45:
						target = 128;
						break;
					case 13:
						if (startDirection == 0) target = 768;
						else if (startDirection == 1) target = 256;
						else if (startDirection == 2) target = 0;
						else target = 512;
						break;
					default:
						break;
				}
				turningLeft = false;
				turningRight = false;
				accelerate = false;
				brake = false;
				// The rider turns the shorter way round. For example, current 100 and target 900
				// give diff -800; as that is 512 or more, it turns left, decreasing through 0 to
				// 900.
				int diff = current - target;
				int absDiff = diff;
				if (absDiff < 0) absDiff = -absDiff;
				if (absDiff > 15) {
					if (absDiff < 512) {
						if (diff > 0) turningLeft = true;
						else turningRight = true;
					}
					else if (diff < 0) turningLeft = true;
					else turningRight = true;
					// Accelerate only when nearly aligned and brake when far off. A rider below
					// speed 256 always accelerates so it keeps moving.
					if (absDiff < 128) accelerate = true;
					else if (absDiff >= 192 && absDiff > 256) brake = true;
					if (speed[i] < 256) accelerate = true;
				}
				else accelerate = true;
			}
			if (finished) {
				turningLeft = false;
				turningRight = false;
				accelerate = false;
				brake = true;
			}
			// Turning needs the rider near the ground and moving. The turn amount scales with
			// speed but is at least half the turn rate: turnRate 22 at a quarter of top speed
			// gives 5, raised to 11.
			if ((turningLeft || turningRight) && carHeight[i] < 3328 && speed[i] > 0) {
				turnAmount = turnRate[i] * speed[i] / maxSpeed[i];
				int minTurn = turnRate[i] / 2;
				if (minTurn < 1) minTurn = 1;
				if (turnAmount < minTurn) turnAmount = minTurn;
				if (turningLeft) racerAngle[i] -= turnAmount;
				if (turningRight) racerAngle[i] += turnAmount;
				racerAngle[i] &= 0x3ff;
			}
			// Setting 4 makes the player accelerate without the key unless braking. While being
			// pushed, every rider brakes instead.
			if (pushX[i] <= 0 && pushY[i] <= 0) {
				if (i == playerIndex && getSetting(4) == 1 && !brake) accelerate = true;
			}
			else {
				accelerate = false;
				brake = true;
			}
			if (boostTimer[i] > 0) {
				// While boosting, the player always accelerates, at four times the normal rate.
				if (accelerate || i == playerIndex) speed[i] += acceleration[i] << 2;
				else if (brake) speed[i] -= acceleration[i] << 1;
				if (speed[i] > maxSpeed[i] * 5 / 4) speed[i] = maxSpeed[i] * 5 / 4;
			}
			else {
				if (accelerate) speed[i] += acceleration[i];
				else if (brake) speed[i] -= acceleration[i] << 1;
				int topSpeed = maxSpeed[i];
				// For the first 200 ticks opponents are held to 3/4 of their top speed.
				if (i != playerIndex && tick < 200) topSpeed = topSpeed * 6 >> 3;
				if (speed[i] > topSpeed) speed[i] = topSpeed;
			}
			if (speed[i] < 0) speed[i] = 0;
		}
		// Movement runs when the rider had speed or is being pushed.
		if (oldSpeed > 0 || pushX[i] > 0 || pushY[i] > 0) {
			int direction = racerAngle[i];
			int degrees = direction * 360 >> 10;
			int sinValue = sin(degrees);
			int cosValue = sin(degrees - 90);
			int x = posX[i];
			int y = posY[i];
			// Velocity is the heading times the old speed, plus the collision push.
			int velocityX = (sinValue * oldSpeed >> 8) + pushX[i];
			int velocityY = (cosValue * oldSpeed >> 8) + pushY[i];
			if (bonusActive && !finished) {
				int dx = (x >> 8) - pickupX[pickupIndex];
				int dy = (y >> 8) - pickupY[pickupIndex];
				// The pickup is taken inside a box from -7 to 7 pixels across and -1 to 13 pixels
				// down around its point. Any rider can take it, but only the player scores for it.
				if (dx > -8 && dx < 8 && dy > -2 && dy < 14) {
					bonusActive = false;
					if (gameMode == 3) {
						if (playerIndex == i) score += 100;
					}
					else boostTimer[i] = 125;
				}
			}
			// Exhaust particles fly opposite to the motion; a boost adds three faster bursts with
			// colorFlag set.
			if (jumpSpeed[i] == 0) {
				emitBurst(x, y, -velocityX, -velocityY, false, false);
				if (boostTimer[i] > 0) {
					emitBurst(x, y, -velocityX, -velocityY, false, true);
					emitBurst(x, y, -velocityX * 2, -velocityY * 2, false, true);
					emitBurst(x, y, -velocityX * 3, -velocityY * 3, false, true);
				}
			}
			// is the car heading against the direction of the tile it is on
			switch (track.getTile(x >> 11, y >> 11)) {
				// For example, on tile 38, whose steering heading is 256, any heading above 512
				// counts as against the track.
				case 1:
				case 9:
				case 11:
				case 14:
				case 38:
					if (direction > 512) againstTrack = true;
					break;
				case 2:
				case 15:
				case 39:
					if (direction >= 128 && direction <= 640) break;
					againstTrack = true;
					break;
				case 3:
				case 16:
				case 40:
					if (direction >= 256 && direction <= 768) break;
					againstTrack = true;
					break;
				case 4:
				case 17:
				case 41:
					if (direction >= 384 && direction <= 896) break;
					againstTrack = true;
					break;
				case 5:
				case 10:
				case 12:
				case 18:
				case 42:
					if (direction < 512) againstTrack = true;
					break;
				case 6:
				case 19:
				case 43:
					if (direction < 640 && direction > 128) againstTrack = true;
					break;
				case 7:
				case 20:
				case 44:
					if (direction < 768 && direction > 256) againstTrack = true;
					break;
				case 8:
				case 21:
				case 45:
					if (direction < 896 && direction > 384) againstTrack = true;
					break;
				case 13:
					if (startDirection == 0 && direction < 512) againstTrack = true;
					if (startDirection == 1 && direction > 512) againstTrack = true;
					if (startDirection == 2 && direction > 256 && direction < 768) againstTrack = true;
					if (startDirection == 3 && (direction < 256 || direction > 768)) againstTrack = true;
					break;
				default:
					break;
			}
			shake[i] = 0;
			// The velocity length is taken on values divided by 16, which keeps the squares
			// smaller, and then scaled back by 16.
			int stepX = velocityX >> 4;
			int stepY = velocityY >> 4;
			int remaining = sqrt(stepX * stepX + stepY * stepY) << 4;
			int total = remaining;
			// move in steps of at most 1792 so no tile is skipped
			while (remaining > 0) {
				// For example, a length of 4000 moves in chunks of 1792, 1792 and 416, each split
				// between x and y in proportion to the velocity.
				int chunk = remaining;
				if (chunk > 1792) chunk = 1792;
				int dx = velocityX * chunk / total;
				int dy = velocityY * chunk / total;
				remaining -= 1792;
				int fromX = posX[i];
				int fromY = posY[i];
				int tile = track.getTile(fromX >> 11, fromY >> 11);
				if (jumpSpeed[i] == 0) {
					// Every step gets a random jitter, and tiles 14 to 21 get a larger one.
					shake[i] = random(speed[i] >> 4) & 1;
					// Tiles 14 to 37 are off the road.
					if (tile >= 14 && tile < 38) {
						if (tile >= 14 && tile <= 21) shake[i] = random(speed[i] >> 4) & 3;
						switch (tile) {
							case 30:
								// Tiles 30 to 37 are walls. A velocity part heading into the wall
								// is reversed at 1/16 of its size, then the car crashes with crashTimer
								// 0. In mode 3, 25 points are taken away, but the score never goes
								// below 0.
								if (dx < 0) dx = -dx >> 4;
								break;
							case 31:
								if (dx < 0) dx = -dx >> 4;
								if (dy < 0) dy = -dy >> 4;
								break;
							case 32:
								if (dy < 0) dy = -dy >> 4;
								break;
							case 33:
								if (dx > 0) dx = -dx >> 4;
								if (dy < 0) dy = -dy >> 4;
								break;
							case 34:
								if (dx > 0) dx = -dx >> 4;
								break;
							case 35:
								if (dx > 0) dx = -dx >> 4;
								if (dy > 0) dy = -dy >> 4;
								break;
							case 36:
								if (dy > 0) dy = -dy >> 4;
								break;
							case 37:
								if (dx < 0) dx = -dx >> 4;
								if (dy > 0) dy = -dy >> 4;
								break;
							default:
								break;
						}
						if (tile >= 30 && tile <= 37) {
							crashTimer[i] = 0;
							speed[i] = 0;
							if (gameMode == 3 && playerIndex == i) {
								score -= 25;
								if (score < 0) score = 0;
							}
						}
						// Off-road, a rider above half its top speed loses an eighth of its top
						// speed on each step.
						int halfMax = maxSpeed[i] / 2;
						if (halfMax < 1) halfMax = 1;
						if (speed[i] > halfMax) {
							int slowdown = maxSpeed[i] >> 3;
							if (slowdown < 1) slowdown = 1;
							speed[i] -= slowdown;
						}
					}
					// A skid line is laid when the rider is fast and turning more than half its
					// turn rate.
					if (speed[i] > maxSpeed[i] >> 1 && turnAmount > turnRate[i] >> 1) addSkidLine(fromX >> 8, fromY >> 8, fromX + dx >> 8, fromY + dy >> 8);
				}
				else anim = 34;
				int fromTile = tile;
				// For road tiles 38 to 45, the tile one row lower is read instead, both at the
				// start and at the end of the step.
				if (fromTile >= 38 && fromTile <= 45) fromTile = track.getTile(fromX >> 11, (fromY >> 11) + 1);
				int toTile = track.getTile(fromX + dx >> 11, fromY + dy >> 11);
				if (toTile >= 38 && fromTile <= 45) toTile = track.getTile(fromX + dx >> 11, (fromY + dy >> 11) + 1);
				// tiles 9 to 12 are ramps: they raise the car and may launch it into a jump
				if (dx != 0) {
					// A change of direction on a ramp tile moves the ramp level by one so that going
					// back down undoes the climb.
					if (dx < 0 && lastStepX[i] > 0) {
						if (toTile == 9 || toTile == 12) {
							rampLevel[i]++;
							if (rampLevel[i] > 2) rampLevel[i] = 2;
						}
						else if (toTile == 11 || toTile == 10) {
							rampLevel[i]--;
							if (rampLevel[i] < 0) rampLevel[i] = 0;
						}
					}
					else if (dx > 0 && lastStepX[i] < 0) {
						if (toTile == 9 || toTile == 12) {
							rampLevel[i]--;
							if (rampLevel[i] < 0) rampLevel[i] = 0;
						}
						else if (toTile == 11 || toTile == 10) {
							rampLevel[i]++;
							if (rampLevel[i] > 2) rampLevel[i] = 2;
						}
					}
					lastStepX[i] = dx;
					// Moving right, leaving tile 9 raises the level. If the next tile is not 9 and
					// the rider is over half its top speed, the rider takes off. Leaving tile 11
					// lowers the level, and tiles 12 and 10 follow the same pattern below.
					if (dx > 0) {
						if (fromTile == 9 || fromTile == 11 || toTile == 9 || toTile == 11) {
							if (fromX >> 11 != fromX + dx >> 11) {
								if (fromTile == 9) {
									rampLevel[i]++;
									if (rampLevel[i] > 2) rampLevel[i] = 2;
									if (toTile != 9 && speed[i] > maxSpeed[i] >> 1) {
										// Take-off speed becomes the jump speed, and the heading
										// snaps to straight sideways, matching the sprite's
										// facing.
										jumpSpeed[i] = speed[i];
										jumpFrame[i] = random(2);
										anim = 34;
										if (!riders[i].flipped) racerAngle[i] = 256;
										else racerAngle[i] = 768;
										// The player gets a jump message only at over 3/4 of top
										// speed on this ramp.
										if (i == playerIndex && speed[i] > maxSpeed[i] * 3 >> 2) {
											int message = 40 + random(5);
											// A new message differs from the last one: an equal
											// pick moves to the next id, wrapping 44 to 40.
											if (message == jumpMessage && ++message > 44) message = 40;
											jumpMessage = message;
											jumpMessageTimer = 0;
										}
									}
								}
								else if (fromTile == 11) {
									rampLevel[i]--;
									if (rampLevel[i] < 0) rampLevel[i] = 0;
								}
							}
						}
						else if ((fromTile == 10 || fromTile == 12 || toTile == 10 || toTile == 12) && fromX >> 11 != fromX + dx >> 11) {
							if (fromTile == 12) {
								rampLevel[i]++;
								if (rampLevel[i] > 2) rampLevel[i] = 2;
								if (toTile != 12 && speed[i] > maxSpeed[i] >> 1) {
									jumpSpeed[i] = speed[i];
									jumpFrame[i] = random(2);
									anim = 34;
									if (!riders[i].flipped) racerAngle[i] = 256;
									else racerAngle[i] = 768;
								}
							}
							else if (fromTile == 10) {
								rampLevel[i]--;
								if (rampLevel[i] < 0) rampLevel[i] = 0;
							}
						}
						// Ground height is the level step plus the slope inside the tile. For
						// example, level 1 with a sub-tile x of 0x400 on tile 9 gives 1536 + 1024
						// * 6 / 8 = 2304.
						groundHeight[i] = (rampLevel[i] << 8) * 6;
						if (toTile == 9) {
							groundHeight[i] += (fromX + dx & 0x700) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 11) {
							anim = 34;
							groundHeight[i] -= (fromX + dx & 0x700) * 6 >> 3;
						}
						else if (toTile == 10) {
							groundHeight[i] -= (fromX + dx & 0x700) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 12) {
							anim = 34;
							groundHeight[i] += (fromX + dx & 0x700) * 6 >> 3;
						}
					}
					else {
						// Moving left mirrors the rules: leaving 11 or 10 raises the level, and
						// leaving 9 or 12 lowers it.
						if (fromTile == 9 || fromTile == 11 || toTile == 9 || toTile == 11) {
							if (fromX >> 11 != fromX + dx >> 11) {
								if (fromTile == 11) {
									rampLevel[i]++;
									if (rampLevel[i] > 2) rampLevel[i] = 2;
									if (toTile != 11 && speed[i] > maxSpeed[i] >> 1) {
										jumpSpeed[i] = speed[i];
										jumpFrame[i] = random(2);
										anim = 34;
										if (!riders[i].flipped) racerAngle[i] = 256;
										else racerAngle[i] = 768;
									}
								}
								else if (fromTile == 9) {
									rampLevel[i]--;
									if (rampLevel[i] < 0) rampLevel[i] = 0;
								}
							}
						}
						else if ((fromTile == 10 || fromTile == 12 || toTile == 10 || toTile == 12) && fromX >> 11 != fromX + dx >> 11) {
							if (fromTile == 10) {
								rampLevel[i]++;
								if (rampLevel[i] > 2) rampLevel[i] = 2;
								if (toTile != 10 && speed[i] > maxSpeed[i] >> 1) {
									jumpSpeed[i] = speed[i];
									jumpFrame[i] = random(2);
									anim = 34;
									if (!riders[i].flipped) racerAngle[i] = 256;
									else racerAngle[i] = 768;
									if (i == playerIndex) {
										int message = 40 + random(5);
										if (message == jumpMessage && ++message > 44) message = 40;
										jumpMessage = message;
										jumpMessageTimer = 0;
									}
								}
							}
							else if (fromTile == 12) {
								rampLevel[i]--;
								if (rampLevel[i] < 0) rampLevel[i] = 0;
							}
						}
						// Going left, the slope is measured from the tile's right edge, 1792 -
						// sub-tile x.
						groundHeight[i] = (rampLevel[i] << 8) * 6;
						if (toTile == 11) {
							groundHeight[i] += (1792 - (fromX + dx & 0x700)) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 9) {
							anim = 34;
							groundHeight[i] += ((fromX + dx & 0x700) - 1792) * 6 >> 3;
						}
						else if (toTile == 12) {
							groundHeight[i] += ((fromX + dx & 0x700) - 1792) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 10) {
							anim = 34;
							groundHeight[i] += (1792 - (fromX + dx & 0x700)) * 6 >> 3;
						}
					}
				}
				// The position is written after each chunk so the next chunk reads tiles from the
				// new place.
				x = fromX + dx;
				y = fromY + dy;
				posX[i] = x;
				posY[i] = y;
			}
			// Height falls 512 per frame but not below the ground height, and a rider still above
			// it shows frame 35.
			carHeight[i] -= 512;
			if (carHeight[i] < groundHeight[i]) carHeight[i] = groundHeight[i];
			if (carHeight[i] > groundHeight[i]) anim = 35;
			int pixelX = x >> 8;
			int pixelY = y >> 8;
			int seg = racerSegment[i];
			// A rider facing against the track starts the search one segment back.
			if (againstTrack) seg--;
			if (seg < 0) seg = 0;
			// find the track segment the car is in and project it onto the centre line
			for (int tries = 0; tries < segmentCount; tries++) {
				int startX;
				int startY;
				int endX;
				int endY;
				// The quad's corner order depends on segmentReversed, so the cross-product tests
				// below see a consistent winding.
				if (!segmentReversed[seg]) {
					startX = edgeAX[seg + 1];
					startY = edgeAY[seg + 1];
					endX = edgeAX[seg];
					endY = edgeAY[seg];
				}
				else {
					startX = edgeAX[seg];
					startY = edgeAY[seg];
					endX = edgeAX[seg + 1];
					endY = edgeAY[seg + 1];
				}
				int cornerX = edgeBX[seg];
				int cornerY = edgeBY[seg];
				int nextCornerX = edgeBX[seg + 1];
				int nextCornerY = edgeBY[seg + 1];
				// side1 gives the quad's winding at the first edge. The point is inside when the
				// cross products for the other three edges have the same sign.
				int side1 = (endX - startX) * (pixelY - startY) - (endY - startY) * (pixelX - startX);
				int side2 = (cornerX - endX) * (pixelY - endY) - (cornerY - endY) * (pixelX - endX);
				if ((side2 >= 0 && side1 > 0) || (side2 < 0 && side1 < 0)) {
					int side3 = (nextCornerX - cornerX) * (pixelY - cornerY) - (nextCornerY - cornerY) * (pixelX - cornerX);
					if ((side3 >= 0 && side1 > 0) || (side3 < 0 && side1 < 0)) {
						int side4 = (startX - nextCornerX) * (pixelY - nextCornerY) - (startY - nextCornerY) * (pixelX - nextCornerX);
						if ((side4 >= 0 && side1 > 0) || (side4 < 0 && side1 < 0)) {
							int baseX = edgeAX[seg + 1];
							int baseY = edgeAY[seg + 1];
							int edgeX = edgeAX[seg];
							int edgeY = edgeAY[seg];
							int distance = 0;
							// Distance is the length of all earlier segments plus how far along
							// this one the rider is.
							for (int k = 0; k < seg; k++) distance += segmentLength[k];
							int type = segmentType[seg];
							if (type == 42 || type == 38) {
								// For ids 38 and 42 the road runs along x. t is how far the rider
								// is from edge A to edge B in 256ths, and fraction is the rider's
								// place between the edge x values at that depth, applied to the
								// centre line.
								int t = (pixelY - baseY << 8) / (nextCornerY - baseY);
								int farX = baseX + ((nextCornerX - baseX) * t >> 8);
								int nearX = edgeX + ((cornerX - edgeX) * t >> 8);
								int fraction = farX - nearX;
								if (fraction != 0) fraction = (pixelX - nearX << 8) / fraction;
								int railPos = centerX[seg] + ((centerX[seg + 1] - centerX[seg]) * fraction >> 8);
								railX[i] = railPos;
								railY[i] = centerY[seg];
								int offset = centerX[seg] - railPos;
								if (offset > 0) distance += offset;
								else distance -= offset;
							}
							else if (type == 44 || type == 40) {
								// For ids 40 and 44 the road runs along y, and the roles of x and
								// y swap.
								int t = (pixelX - baseX << 8) / (nextCornerX - baseX);
								int farY = baseY + ((nextCornerY - baseY) * t >> 8);
								int nearY = edgeY + ((cornerY - edgeY) * t >> 8);
								int fraction = farY - nearY;
								if (fraction != 0) fraction = (pixelY - nearY << 8) / fraction;
								int railPos = centerY[seg] + ((centerY[seg + 1] - centerY[seg]) * fraction >> 8);
								railX[i] = centerX[seg];
								railY[i] = railPos;
								int offset = railPos - centerY[seg];
								if (offset > 0) distance += offset;
								else distance -= offset;
							}
							else if (type == 41 || type == 45) {
								// diagonal segment: rotate by 45 degrees (181 / 256 is about 1 / sqrt 2)
								int edgeDx = edgeX - baseX;
								int edgeDy = edgeY - baseY;
								int cornerDx = cornerX - baseX;
								int cornerDy = cornerY - baseY;
								int nextDx = nextCornerX - baseX;
								int nextDy = nextCornerY - baseY;
								int carDx = pixelX - baseX;
								int carDy = pixelY - baseY;
								int rotX = 181 * edgeDx >> 8;
								int rotY = 181 * edgeDy >> 8;
								int edgeU = rotX - rotY;
								int edgeV = rotX + rotY;
								int cornerRotX = 181 * cornerDx >> 8;
								int cornerRotY = 181 * cornerDy >> 8;
								int cornerU = cornerRotX - cornerRotY;
								int cornerV = cornerRotX + cornerRotY;
								int nextU = (181 * nextDx >> 8) - (181 * nextDy >> 8);
								int carRotX = 181 * carDx >> 8;
								int carRotY = 181 * carDy >> 8;
								int carU = carRotX - carRotY;
								int t = (carRotX + carRotY << 8) / cornerV;
								int farU = nextU * t >> 8;
								int nearU = edgeU + ((cornerU - edgeU) * t >> 8);
								int fraction = farU - nearU;
								if (fraction != 0) fraction = (carU - nearU << 8) / fraction;
								int centerDx = centerX[seg] - baseX;
								int centerDy = centerY[seg] - baseY;
								int centerRotX = 181 * centerDx >> 8;
								int centerRotY = 181 * centerDy >> 8;
								int centerU = centerRotX - centerRotY;
								int centerV = centerRotX + centerRotY;
								int along = ((181 * (centerX[seg + 1] - baseX) >> 8) - (181 * (centerY[seg + 1] - baseY) >> 8)
										- centerU) * fraction >> 8;
								int projU = along + centerU;
								int projV = centerV;
								int backX = 181 * projU >> 8;
								int backY = 181 * projV >> 8;
								int localX = backX + backY;
								int localY = -backX + backY;
								int worldX = localX + baseX;
								int worldY = localY + baseY;
								railX[i] = worldX;
								railY[i] = worldY;
								if (along > 0) distance += along;
								else distance -= along;
							}
							else if (type == 43 || type == 39) {
								// Same projection as above, but rotated the other way for the
								// other diagonal pair.
								int edgeDx = edgeX - baseX;
								int edgeDy = edgeY - baseY;
								int cornerDx = cornerX - baseX;
								int cornerDy = cornerY - baseY;
								int nextDx = nextCornerX - baseX;
								int nextDy = nextCornerY - baseY;
								int carDx = pixelX - baseX;
								int carDy = pixelY - baseY;
								int rotX = 181 * edgeDx >> 8;
								int rotY = 181 * edgeDy >> 8;
								int edgeU = rotX + rotY;
								int edgeV = -rotX + rotY;
								int cornerRotX = 181 * cornerDx >> 8;
								int cornerRotY = 181 * cornerDy >> 8;
								int cornerU = cornerRotX + cornerRotY;
								int cornerV = -cornerRotX + cornerRotY;
								int nextU = (181 * nextDx >> 8) + (181 * nextDy >> 8);
								int carRotX = 181 * carDx >> 8;
								int carRotY = 181 * carDy >> 8;
								int carU = carRotX + carRotY;
								int t = (-carRotX + carRotY << 8) / cornerV;
								int farU = nextU * t >> 8;
								int nearU = edgeU + ((cornerU - edgeU) * t >> 8);
								int fraction = farU - nearU;
								if (fraction != 0) fraction = (carU - nearU << 8) / fraction;
								int centerDx = centerX[seg] - baseX;
								int centerDy = centerY[seg] - baseY;
								int centerRotX = 181 * centerDx >> 8;
								int centerRotY = 181 * centerDy >> 8;
								int centerU = centerRotX + centerRotY;
								int centerV = -centerRotX + centerRotY;
								int along = ((181 * (centerX[seg + 1] - baseX) >> 8)
										+ (181 * (centerY[seg + 1] - baseY) >> 8) - centerU) * fraction >> 8;
								int projU = along + centerU;
								int projV = centerV;
								int backX = 181 * projU >> 8;
								int backY = 181 * projV >> 8;
								int localX = backX - backY;
								int localY = backX + backY;
								int worldX = localX + baseX;
								int worldY = localY + baseY;
								railX[i] = worldX;
								railY[i] = worldY;
								if (along > 0) distance += along;
								else distance -= along;
							}
							// racerDistance feeds updateRanking.
							racerDistance[i] = distance;
							if (racerSegment[i] != seg) {
								// Both the old and the new segment are marked, so a segment passed
								// in a single frame still counts.
								segmentVisited[i][seg] = true;
								segmentVisited[i][racerSegment[i]] = true;
								// a lap counts only when every segment was passed
								if (seg == 0 && racerSegment[i] == segmentCount - 1) {
									boolean allVisited = true;
									for (int k = 0; k < segmentCount; k++) {
										if (!segmentVisited[i][k]) allVisited = false;
										// The flags are cleared in the same loop, so the next lap
										// starts fresh whether or not this one counted.
										segmentVisited[i][k] = false;
									}
									if (allVisited) {
										lapsCompleted[i]++;
										if (i == playerIndex) {
											// Practice (mode 0) shows no lap message.
											if (gameMode != 0) lapMessageTimer = 12;
											// The record check compares minutes, then seconds,
											// then frames. Only a strictly faster lap sets a
											// record, and -1 minutes means no record is saved.
											int newRecord = 0;
											int recordBase = (currentLevel - 1) * 4;
											int savedMinutes = getSetting(15 + recordBase);
											if (savedMinutes == -1) newRecord = 1;
											else if (savedMinutes >= lapMinutes) {
												if (savedMinutes == lapMinutes) {
													int savedSeconds = getSetting(14 + recordBase);
													if (savedSeconds >= lapSeconds) {
														if (savedSeconds == lapSeconds) {
															if (getSetting(13 + recordBase) > lapFrames) newRecord = 1;
														}
														else newRecord = 1;
													}
												}
												else newRecord = 1;
											}
											// Mode 3 never sets lap records.
											if (gameMode == 3) newRecord = 0;
											// In challenge 3 a lap crossed while in first place
											// counts toward lapsLed.
											if (gameMode == 5 && getSetting(6) == 3 && finishPosition <= 1) lapsLed++;
											if (newRecord == 1) {
												recordTimer = 32;
												bestMinutes = lapMinutes;
												bestSeconds = lapSeconds;
												bestFrames = lapFrames;
												writeSlot(15 + recordBase, lapMinutes);
												writeSlot(14 + recordBase, lapSeconds);
												writeSlot(13 + recordBase, lapFrames);
												newLapRecord = true;
											}
											// Same comparison for the best lap of this race, where
											// -1 frames means no lap yet.
											int newBestLap = 0;
											if (finalFrames != -1) {
												if (finalMinutes >= lapMinutes) {
													if (finalMinutes == lapMinutes) {
														if (finalSeconds >= lapSeconds) {
															if (finalSeconds == lapSeconds) {
																if (finalFrames > lapFrames) newBestLap = 1;
															}
															else newBestLap = 1;
														}
													}
													else newBestLap = 1;
												}
											}
											else newBestLap = 1;
											if (newBestLap == 1) {
												finalFrames = lapFrames;
												finalSeconds = lapSeconds;
												finalMinutes = lapMinutes;
											}
											lapFrames = 0;
											lapSeconds = 0;
											lapMinutes = 0;
											// The race ends when totalLaps is exceeded, since the
											// crossing at the start counts once. The count is then
											// clamped back to totalLaps for display.
											if (lapsCompleted[i] > totalLaps) {
												lapsCompleted[i] = totalLaps;
												if (gameMode != 0) {
													finished = true;
													if (gameMode == 4) {
														int maxPosition = 1;
														// In mode 4, the allowed finishing place is 3 for
														// tracks below firstTierEnd, 2 up to secondTierEnd and 1 after.
														if (currentLevel >= 1 && currentLevel < firstTierEnd) maxPosition = 3;
														else if (currentLevel >= firstTierEnd && currentLevel < secondTierEnd) maxPosition = 2;
														if (finishPosition <= maxPosition) playTune(2);
														else playTune(1);
													}
													else if (gameMode == 5) {
														int won = 0;
														if (getSetting(6) == 1) {
															if (finishPosition <= 2) won = 1;
														}
														else if (getSetting(6) == 2) {
															if (newLapRecord) won = 1;
														}
														else if (getSetting(6) == 3) {
															if (lapsLed == totalLaps) won = 1;
														}
														else if (getSetting(6) == 4 && newLapRecord && finishPosition == 1) won = 1;
														if (won == 1) playTune(2);
														else playTune(1);
													}
													else if (finishPosition == 1) playTune(2);
													else playTune(1);
													// Mode 3 gives 100 points per rider behind, so
													// second of four gets 200. The score is stored in
													// slot 16 + base when it beats the saved one.
													if (gameMode == 3) {
														score += 100 * (racerCount - finishPosition);
														if (getSetting(16 + recordBase) < score) writeSlot(16 + recordBase, score);
													}
												}
											}
											// time gap between the player and the leading car
											if (gapState == 0) {
												// The player crossed first: the clock is stored and
												// the gap will show as ahead.
												gapState = 1;
												gapLap = lapsCompleted[i];
												gapMinutes = clockMinutes;
												gapSeconds = clockSeconds;
												gapFrames = clockFrames;
												ahead = true;
											}
											// The player crossed after a rival: the difference is
											// shown for 32 frames.
											if (gapState == 2) {
												gapState = 0;
												for (int k = 0; k < racerCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
												gapTimer = 32;
												// Times are in 20ths of a second. A difference of
												// 1250 becomes 1 minute, 2 seconds and 10 frames,
												// which drawHud shows as 1:02:50 with the sign taken
												// from ahead.
												int raceTime = clockMinutes * 60 * 20 + clockSeconds * 20 + clockFrames;
												int gapTime = gapMinutes * 60 * 20 + gapSeconds * 20 + gapFrames;
												int difference;
												// In mode 2 the clock counts down, so the
												// subtraction is reversed to keep the difference
												// positive.
												if (gameMode == 2) difference = gapTime - raceTime;
												else difference = raceTime - gapTime;
												gapDiffMinutes = difference / 1200;
												gapDiffSeconds = difference / 20 % 60;
												gapDiffFrames = difference % 20;
												// Gaps of ten minutes or more are not shown.
												if (gapDiffMinutes > 9) gapTimer = 0;
											}
											if (gapState == 3) {
												gapState = 0;
												for (int k = 0; k < racerCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
											}
										}
										else {
											// A rival crossed after the player: the difference is
											// shown for 32 frames.
											if (gapState == 1) {
												gapState = 0;
												for (int k = 0; k < racerCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
												gapTimer = 32;
												int raceTime = clockMinutes * 60 * 20 + clockSeconds * 20 + clockFrames;
												int gapTime = gapMinutes * 60 * 20 + gapSeconds * 20 + gapFrames;
												int difference;
												if (gameMode == 2) difference = gapTime - raceTime;
												else difference = raceTime - gapTime;
												gapDiffMinutes = difference / 1200;
												gapDiffSeconds = difference / 20 % 60;
												gapDiffFrames = difference % 20;
												if (gapDiffMinutes > 9) gapTimer = 0;
											}
											else if (gapState == 0) {
												gapState = 2;
												gapLap = lapsCompleted[i];
												gapMinutes = clockMinutes;
												gapSeconds = clockSeconds;
												gapFrames = clockFrames;
												ahead = false;
											}
											if (gapState == 3) {
												gapState = 0;
												for (int k = 0; k < racerCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
											}
										}
									}
								}
							}
							racerSegment[i] = seg;
							break;
						}
					}
				}
				seg++;
				if (seg >= segmentCount) seg = 0;
			}
		}
		wrongWay[i] = againstTrack;
		int jumpLimit = 3328;
		int halfLimit = jumpLimit >> 1;
		// Above half the jump limit and at high speed, the airborne sprite 36 or 37, plus
		// jumpFrame, replaces the heading frame. The higher sprite, above the jump limit plus
		// 256, also gives 5 points in mode 3.
		if (carHeight[i] > halfLimit && speed[i] > 1024) {
			// Airborne sprites replace the heading frame while the rider is high and fast.
			riders[i].state = 2;
			if (carHeight[i] > jumpLimit + 256) {
				if (playerIndex == i && gameMode == 3) score += 5;
				riders[i].direction = 37 + jumpFrame[i];
			}
			else riders[i].direction = 36 + jumpFrame[i];
			riders[i].refresh();
		}
		else {
			int dir = racerAngle[i];
			dir += 32;
			int frame = dir >> 6;
			if (frame < 0) frame = 0;
			if (frame > 15) frame = 15;
			riders[i].state = 2;
			// Frames 0 to 8 are drawn unflipped. Turning adds 18 for left and 9 for right, and on
			// heading 4 a ramp frame in anim replaces the heading frame.
			if (frame < 9) {
				if (frame == 4 && anim != -1) frame = anim;
				else {
					if (turningLeft) frame += 18;
					if (turningRight) frame += 9;
				}
				if (frame < 0) frame = 0;
				riders[i].direction = frame;
				riders[i].flipped = false;
				riders[i].refresh();
			}
			else {
				// Mirrored frames swap the left and right offsets because the sprite is flipped.
				int mirrored;
				if (frame == 12 && anim != -1) mirrored = anim;
				else {
					mirrored = 16 - frame;
					if (turningLeft) mirrored += 9;
					if (turningRight) mirrored += 18;
				}
				if (mirrored < 0) mirrored = 0;
				riders[i].direction = mirrored;
				riders[i].flipped = true;
				riders[i].refresh();
			}
		}
		return true;
	}

    /**
     * Menu decoration: two bursts of large particles each frame, from 30 pixels left and right of
     * the screen centre at y 60, thrown outwards and upwards (with scatter 2000), then moved with
     * gravity.
     */
    private void animateSparks() {
        final int centerX = this.screenWidth << 7;
        this.emitBurst(centerX - 7680, 15360, -this.random(3000), 2000, true, false);
        this.emitBurst(centerX + 7680, 15360, this.random(3000), 2000, true, false);
        this.stepWithGravity();
    }
    
    /**
     * Draws a menu backdrop: the background image centred, or plain bars when there is none, then
     * the scrolling star strip, the particles, the flag and the title. The clip is left full for
     * the caller.
     */
    private void drawHeader(final Graphics graphics, final int titleId) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.backImage != null) {
            graphics.drawImage(this.backImage, this.screenWidth - this.backImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.setColor(this.panelColor);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(this.frameColor);
            graphics.fillRect(0, 1, this.screenWidth, 1);
            graphics.fillRect(0, 3, this.screenWidth, 11);
            graphics.fillRect(0, 15, this.screenWidth, 1);
        }
        if (this.starImage != null) {
            int tileY = this.screenHeight - this.starImage.getHeight();
            // The strip is tiled with a 3-pixel gap, starting at -(tick % step) so it scrolls left
            // one pixel per frame.
            final int tileStep = this.starImage.getWidth() + 3;
            // tile the strip horizontally, scrolled by tick
            for (int tileX = -(this.tick % (this.starImage.getWidth() + 3)); tileX < this.screenWidth; tileX += tileStep) {
                graphics.drawImage(this.starImage, tileX, tileY - 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.paintParticles(graphics);
        if (this.flagImage != null) {
            graphics.drawImage(this.flagImage, 0, this.screenHeight - this.softBarHeight - this.flagImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (this.tick < 16) {
            final String title = this.getString(titleId);
            // Slides the title in from the right: x = (16 - tick) * screenWidth / 16, so
            // at tick 0 it starts one screen width right and at 15 it is one sixteenth in,
            // e.g. 176 * 4 / 16 = 44 when tick is 12.
            final int titleX = (16 - this.tick) * this.screenWidth >> 4;
            int titleY = 5;
            // Wider backgrounds push the title down by 10 pixels.
            if (this.backImage != null && this.backImage.getWidth() > 140) {
                titleY = 15;
            }
            this.drawString(graphics, title, titleX, titleY, 0, 16, 1, this.screenWidth - this.measureText(title, 0, false));
        }
        else {
            final String title = this.getString(titleId);
            int titleY = 5;
            if (this.backImage != null && this.backImage.getWidth() > 140) {
                titleY = 15;
            }
            this.drawString(graphics, title, 0, titleY, 0, 16, 1, this.screenWidth - this.measureText(title, 0, false));
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Draws the race HUD over the track: jump message, speed gauge and number, place and lap
     * counters, and the clock or score with the record and gap messages.
     */
    private void drawHud(final Graphics graphics) {
        if (this.jumpMessage != -1) {
            ++this.jumpMessageTimer;
            // blink: visible for 4 of every 8 frames
            if ((this.jumpMessageTimer & 0x7) < 4) {
                if (this.jumpMessageTimer < 24) {
                    // The message goes a quarter of the way down the free height, or just below
                    // the gauge image if it would overlap it.
                    int textY = this.screenHeight - this.fontHeight - 2 >> 2;
                    if (this.gaugeImage != null && textY <= this.gaugeImage.getHeight()) {
                        textY = this.gaugeImage.getHeight() + 1;
                    }
                    final String message = this.getString(this.jumpMessage);
                    int textWidth = this.measureText(message, 1, true);
                    byte fontStyle = 1;
                    if (textWidth > this.screenWidth - 6) {
                        textWidth = this.measureText(message, 1, false);
                        fontStyle = 1;
                    }
                    // The message is centred on its measured width.
                    this.drawString(graphics, message, this.screenWidth - textWidth >> 1, textY, fontStyle, 0, 0, 0);
                }
                else {
                    this.jumpMessageTimer = 0;
                    this.jumpMessage = -1;
                }
            }
        }
        if (this.gaugeImage != null && this.gaugeOverlayImage != null) {
            // Gauge fill is speed as a fraction of maxSpeed times the gauge width;
            // maxSpeed for the player must not be zero. E.g. speed 30, force 60, width 40
            // gives 20 pixels.
            final int fillWidth = this.speed[this.playerIndex] * this.gaugeImage.getWidth() / this.maxSpeed[this.playerIndex];
            // The clip is anchored to the right edge, so the filled part of the gauge grows to the
            // left.
            graphics.setClip(this.screenWidth - fillWidth, 0, fillWidth, this.screenHeight);
            graphics.drawImage(this.gaugeImage, this.screenWidth - this.gaugeImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.gaugeOverlayImage, this.screenWidth - this.gaugeOverlayImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        // Displayed speed scales speed by (50 + speedStat / 2) / 1792; e.g. speed 1792 with
        // speedStat 0 shows 50.
        String speedText = "" + this.speed[this.playerIndex] * (50 + (this.speedStat >> 1)) / 1792;
        int speedX;
        if (this.gaugeImage != null && this.gaugeOverlayImage != null) {
            // Next to the gauge, the number leaves 21 pixels for it; without the gauge, the unit
            // text is appended.
            speedX = this.screenWidth - 21 - this.measureText(speedText, 0, false) - 1;
        }
        else {
            speedX = this.screenWidth - this.measureText(speedText += "KM/H", 0, false) - 1;
        }
        this.drawString(graphics, speedText, speedX, 2, 0, 16, 0, 0);
        int iconHalfHeight = 0;
        if (this.iconsImage != null) {
            iconHalfHeight = this.iconsImage.getHeight() >> 1;
        }
        // The place counter at the bottom left, with the top half of the icons image above it.
        if (this.gameMode != 0) {
            final int leftX = 4;
            final int bottomY = this.screenHeight - this.fontHeight - 1;
            // Clip height is half the icon, so only the top half of iconsImage shows on the left.
            graphics.setClip(0, bottomY - iconHalfHeight - 2, this.screenWidth, iconHalfHeight);
            if (this.iconsImage != null) {
                graphics.drawImage(this.iconsImage, leftX, bottomY - iconHalfHeight - 2, Graphics.TOP | Graphics.LEFT);
            }
            // Reads as place and field size, for example "2/4".
            final String counterText = "" + this.finishPosition + "/" + this.racerCount;
            this.drawString(graphics, counterText, leftX, bottomY, 0, 16, 0, 0);
        }
        if (this.gameMode != 0) {
            // The lap counter at the bottom right, such as "3/4".
            final String lapText = "" + this.lapsCompleted[this.playerIndex] + "/" + this.totalLaps;
            final int lapX = this.screenWidth - 4 - this.measureText(lapText, 0, false);
            final int bottomY = this.screenHeight - this.fontHeight - 1;
            graphics.setClip(0, bottomY - iconHalfHeight - 2, this.screenWidth, iconHalfHeight);
            if (this.iconsImage != null) {
                // This icon is drawn a half-icon higher than the left one, so the same clip shows
                // the lower half of iconsImage.
                graphics.drawImage(this.iconsImage, this.screenWidth - 2 - this.iconsImage.getWidth(), bottomY - iconHalfHeight * 2 - 2, Graphics.TOP | Graphics.LEFT);
            }
            this.drawString(graphics, lapText, lapX, bottomY, 0, 16, 0, 0);
        }
        final byte clockX = 2;
        final byte clockY = 2;
        // Mode 3 shows the score in place of the clock.
        if (this.gameMode == 3) {
            this.drawString(graphics, Integer.toString(this.score), clockX, clockY, 0, 16, 0, 0);
        }
        else {
            boolean showClock = true;
            if (this.recordTimer > 0) {
                // While recordTimer is set, the label and clock alternate every 4 frames; in the other
                // 4 frames the clock is hidden.
                if ((this.recordTimer & 0x7) < 4) {
                    this.drawString(graphics, this.getString(106), clockX, clockY + this.fontHeight + 4, 0, 16, 0, 0);
                }
                else {
                    showClock = false;
                }
            }
            if (showClock) {
                final int minutes = (this.recordTimer > 0) ? this.bestMinutes : this.clockMinutes;
                // Minutes and seconds are split into tens and ones so each shows two digits; 7
                // shows as 07.
                final int minutesOnes = minutes % 10;
                final int minutesTens = (minutes - minutesOnes) / 10;
                String clockText = Integer.toString(minutesTens) + Integer.toString(minutesOnes) + ":";
                final int seconds = (this.recordTimer > 0) ? this.bestSeconds : this.clockSeconds;
                final int secondsOnes = seconds % 10;
                final int secondsTens = (seconds - secondsOnes) / 10;
                String withSeconds = clockText + Integer.toString(secondsTens) + Integer.toString(secondsOnes) + ":";
                final int frames = (this.recordTimer > 0) ? this.bestFrames : this.clockFrames;
                // A second has 20 frames, so the shown field is frames * 5, in hundredths; e.g. 7
                // gives "35".
                final int framesOnes = frames * 5 % 10;
                final int framesTens = (frames * 5 - framesOnes) / 10;
                this.drawString(graphics, withSeconds + Integer.toString(framesTens) + Integer.toString(framesOnes), clockX, clockY, 0, 16, 0, 0);
            }
            // The gap message blinks while gapTimer runs, and is hidden once the race is finished.
            if (this.gapTimer > 0 && !this.finished && (this.gapTimer & 0x7) < 4) {
                final int messageY = (this.screenHeight >> 1) + this.screenHeight / 6;
                final int centeredX = this.screenWidth - 42 >> 1;
                int sign;
                String label;
                if (this.ahead) {
                    sign = 12;
                    label = this.getString(43);
                }
                else {
                    sign = 13;
                    label = this.getString(45);
                }
                this.drawString(graphics, label, this.screenWidth - this.measureText(label, 0, false) >> 1, messageY - this.fontHeight - 2, 0, 16, 0, 0);
                // The sign follows ahead: + when the player crossed first, - when a rival did.
                String deltaPrefix = (sign == 12 ? "+" : "-") + this.gapDiffMinutes + ":";
                final int minutesOnes = this.gapDiffSeconds % 10;
                final int minutesTens = (this.gapDiffSeconds - minutesOnes) / 10;
                String deltaText = deltaPrefix + Integer.toString(minutesTens) + Integer.toString(minutesOnes) + ":";
                // Same times-five scaling as the clock's last field, e.g. gapDiffFrames 3 shows
                // "15".
                final int tenthsOnes = this.gapDiffFrames * 5 % 10;
                final int tenthsTens = (this.gapDiffFrames * 5 - tenthsOnes) / 10;
                deltaText = deltaText + Integer.toString(tenthsTens) + Integer.toString(tenthsOnes);
                this.drawString(graphics, deltaText, this.screenWidth - this.measureText(deltaText, 0, false) >> 1, messageY, 0, 16, 0, 0);
            }
        }
    }

    /**
     * Resets the clip to the full screen first because most branches narrow it while drawing.
     * States not matched here draw nothing but the soft-key bar, and screen 7 draws nothing at all.
     */
    public void paintScreen(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        // Loading screen: the splash image is centred on black.
        if (this.screen == 1) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.splashImage, (this.width - this.splashImage.getWidth()) >> 1, (this.height - this.splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            int progress = this.loadStep;
            int steps = 12;
            if (progress > steps) {
                progress = steps;
            }
            // The white bar covers the part still to load. At step 6 of 12 on a 176-pixel screen,
            // it runs from x 88 to the right edge.
            int barX = this.width * progress / steps;
            g.fillRect(barX, this.height - 4, this.width - barX, 4);
        } else if (this.screen == 6) {
            // Sound prompt: wrapped text inside a rounded box, with the two key prompts in its
            // lower band.
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            int lineStep = this.fontHeight;
            lineStep += 3;
            int textHeight = this.itemLabels.length * lineStep;
            // The box is centred, but no higher than y 5, and moved up if it would run into the
            // bottom margin.
            int top = ((this.height - lineStep) >> 1) - this.fontHeight - 12;
            if (top < 5) {
                top = 5;
            }
            int overflow = top + textHeight + 5 - (this.height - this.fontHeight - 6);
            if (overflow > 0) {
                top -= overflow;
            }
            g.setColor(this.barColor);
            int boxX = 15;
            int boxWidth = this.width - 40 + 10;
            int boxHeight = textHeight + 10 + this.fontHeight;
            // The box is filled in barColor, refilled in panelColor clipped to the band below
            // footerY, then outlined.
            g.fillRoundRect(boxX, top - 5, boxWidth, boxHeight, 10, 10);
            int footerY = top - 5 + textHeight + 8;
            g.setClip(0, footerY, this.width, this.height);
            g.setColor(this.panelColor);
            g.fillRoundRect(boxX, top - 5, boxWidth, boxHeight, 10, 10);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.borderColor);
            g.drawRoundRect(boxX, top - 5, boxWidth, boxHeight, 10, 10);
            for (int line = 0; line < this.itemLabels.length; line++) {
                String text = this.itemLabels[line];
                drawString(g, text, 0, top, 0, 16, 1, this.width - measureText(text, 0, false));
                top += lineStep;
            }
            // Key prompts sit inside the band, one at each end of the box.
            drawString(g, getString(1), boxX + 7, footerY + 1, 0, 16, 0, 0);
            String rightText = getString(2);
            drawString(g, rightText, boxX + boxWidth - 7 - measureText(rightText, 0, false), footerY + 1, 0, 16, 0, 0);
        } else if (this.screen == 5) {
            // Logo screen: the image is centred on the background colour, and string 255 below it
            // uses its own alignment.
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.backImage, (this.width - this.backImage.getWidth()) >> 1, (this.height - this.backImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            drawStringAt(g, 255, 0, this.height - this.fontHeight - 1, -1);
        } else if (this.screen == 21) {
            // Cup continue page: a header, then wrapped text that scrolls with the up and down
            // keys when it does not fit.
            drawHeader(g, 26);
            int textY = 30 + this.fontHeight + 2;
            int lineStep = this.fontHeight + 3;
            int end = this.itemLabels.length;
            // Height of the page without the gap after the last line. For example, 10 itemLabels with
            // lineStep 11 give 107.
            int textHeight = end * lineStep - 3;
            // The available height leaves room for the header and the soft-key bar.
            int available = this.height - (textY << 1) + 14;
            int first;
            // Scrolls only when the page does not fit. upHeld and downHeld move selection by one
            // line per paint, and selection is clamped to 0..lines.length - visible.
            if (textHeight > available) {
                if (this.upHeld) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                }
                int visible = available / lineStep;
                if (this.downHeld) {
                    this.selection++;
                    // This upper clamp can fall below 0 when visible is larger than the line
                    // count. The lower clamp only runs when upHeld is held.
                    if (this.selection >= this.itemLabels.length - visible) {
                        this.selection = this.itemLabels.length - visible;
                    }
                }
                end = visible + this.selection;
                first = this.selection;
            } else {
                first = 0;
                textY = (this.height - textHeight) >> 1;
            }
            // "{" above the first line and "}" below the last line seem to act as more-text arrows
            // for itemLabels scrolled out of view.
            if (this.selection > 0) {
                drawString(g, "{", 0, textY - this.fontHeight - 1, 0, 16, 1, this.width - measureText("{", 0, false));
            }
            for (; first < end; first++) {
                drawString(g, this.itemLabels[first], 0, textY, 0, 16, 1, this.width - measureText(this.itemLabels[first], 0, false));
                textY += lineStep;
            }
            // After the loop, first equals end, so "}" is drawn only when itemLabels remain below the
            // window.
            if (first != this.itemLabels.length) {
                drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.screen == 22) {
            // Challenge continue page, laid out the same way as screen 21.
            drawHeader(g, 27);
            int textY = 30 + this.fontHeight + 2;
            int lineStep = this.fontHeight + 3;
            int end = this.itemLabels.length;
            int textHeight = end * lineStep - 3;
            // Same scroll layout as screen 21, with a different header.
            int available = this.height - (textY << 1) + 14;
            int first;
            if (textHeight > available) {
                if (this.upHeld) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                }
                int visible = available / lineStep;
                if (this.downHeld) {
                    this.selection++;
                    if (this.selection >= this.itemLabels.length - visible) {
                        this.selection = this.itemLabels.length - visible;
                    }
                }
                end = visible + this.selection;
                first = this.selection;
            } else {
                first = 0;
                textY = (this.height - textHeight) >> 1;
            }
            if (this.selection > 0) {
                drawString(g, "{", 0, textY - this.fontHeight - 1, 0, 16, 1, this.width - measureText("{", 0, false));
            }
            for (; first < end; first++) {
                drawString(g, this.itemLabels[first], 0, textY, 0, 16, 1, this.width - measureText(this.itemLabels[first], 0, false));
                textY += lineStep;
            }
            if (first != this.itemLabels.length) {
                drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.screen == 8) {
            // Main menu: eight items in a list that scrolls to keep the selected one visible.
            drawHeader(g, 32);
            int minTop = 12;
            int bottomMargin = 16;
            int topScale = 12;
            int spacing = 4;
            // Sizes scale with the screen height over 128, with minimums so small screens still
            // fit a row.
            int top = topScale * this.height >> 7;
            if (this.backImage != null && this.backImage.getWidth() > 140) {
                top += 20;
            }
            if (top < minTop) {
                top = minTop;
            }
            int bottom = this.height - bottomMargin;
            int rowStep = (this.fontHeight + spacing) * this.height >> 7;
            if (rowStep < this.fontHeight + 1) {
                rowStep = this.fontHeight + 1;
            }
            int rowY = top + rowStep;
            int item = 0;
            int rowsVisible = (bottom - rowY) / rowStep;
            // lastItem is the item half a page below the selection, capped at the last item.
            int lastItem = this.selection + (rowsVisible >> 1);
            if (lastItem >= 8) {
                lastItem = 7;
            }
            // first item to show so that the selected one stays on screen
            for (int endY = rowY + lastItem * rowStep; endY >= bottom; endY -= rowStep) {
                // Each row the list would run past the bottom moves the first shown item down one.
                // It is then capped at selection so the highlighted item is never scrolled off the
                // top.
                item++;
            }
            if (item > this.selection) {
                item = this.selection;
            }
            if (item != 0) {
                drawString(g, "{", 0, rowY - rowStep, 0, 20, 1, this.width - measureText("{", 0, false));
            }
            for (; item < 8; item++) {
                // Text ids of the eight items, in order.
                int textId = 22;
                if (item == 1) {
                    textId = 26;
                }
                if (item == 2) {
                    textId = 27;
                }
                if (item == 3) {
                    textId = 12;
                }
                if (item == 4) {
                    textId = 14;
                }
                if (item == 5) {
                    textId = 21;
                }
                if (item == 6) {
                    textId = 31;
                }
                if (item == 7) {
                    textId = 5;
                }
                String text = getString(textId);
                int style = 16;
                if (item == this.selection) {
                    style = 20;
                    g.setClip(0, 0, this.width, this.height);
                    int base = this.highlightColor;
                    // The pulse is added to all three colour bytes of highlightColor, so the bar
                    // brightens and dims with tick.
                    int pulse = sin(this.tick << 4) >> 3;
                    pulse += 32;
                    g.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                    g.fillRect(0, rowY - 1, this.width, this.fontHeight + 2);
                }
                drawString(g, text, 0, rowY, 0, style, 1, this.width - measureText(text, 0, false));
                rowY += rowStep;
                if (rowY >= bottom) {
                    break;
                }
            }
            // After the loop or a break, item + 1 is the first item not drawn, so "}" appears only
            // when items remain below.
            if (++item < 8) {
                drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.screen == 17) {
            // Cup result table: four places with names, over a hatched box.
            if (this.qualified) {
                drawHeader(g, 181);
            } else {
                drawHeader(g, 182);
            }
            int boxWidth = this.width - 10;
            int boxInset = 10;
            int boxTop = 20;
            // The box runs from below the header to 20 pixels above the soft-key bar, with a
            // filled strip along its bottom.
            int boxBottom = this.height - this.softBarHeight - 20;
            g.setClip(0, boxTop + 1, this.width, this.height);
            g.setColor(this.frameColor);
            int boxX = (this.width - boxWidth) >> 1;
            g.drawRect(boxX, boxTop + boxInset, boxWidth, boxBottom + this.fontHeight + 4 - boxTop - boxInset);
            g.fillRect(boxX, boxBottom, boxWidth, this.fontHeight + 4);
            g.setColor(0);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + boxInset + 1;
            int hatchHeight = boxBottom - hatchTop;
            // The two line passes are clipped to the box interior. They make a diagonal hatch of
            // itemLabels 2 pixels apart, first seeded along the top edge and then down the left edge.
            g.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for (int lineX = boxX + 1; lineX < boxRight; lineX += 2) {
                g.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            // The second pass uses the larger of width and bottom as its length, so itemLabels from the
            // left edge always reach the clip boundary.
            int diagonal = boxWidth;
            if (boxBottom > diagonal) {
                diagonal = boxBottom;
            }
            for (int lineY = hatchTop; lineY < boxBottom; lineY += 2) {
                g.drawLine(boxX + 1, lineY, boxX + 1 + diagonal, lineY + diagonal);
            }
            // Place labels on the left and names from captionA to captionD at a fixed 36-pixel
            // offset.
            int style = 0;
            boxX += 6;
            int firstY = hatchTop + 10;
            int valueX = boxX + 36;
            int rowStep = this.fontHeight + 6;
            drawString(g, getString(171), boxX, firstY, 0, style, 0, 0);
            String firstText = new StringBuffer().append("- ").append(this.captionA).toString();
            // The row of the player's finishing place blinks, hidden for 3 of every 8 ticks.
            // finishPosition runs from 1 to 4, and any other value keeps all four rows steady.
            if (this.finishPosition == 1 && (this.tick & 7) < 3) {
                firstText = "- ";
            }
            drawString(g, firstText, valueX, firstY, 0, style, 0, 0);
            int secondY = firstY + rowStep;
            drawString(g, getString(172), boxX, secondY, 0, style, 0, 0);
            String secondText = new StringBuffer().append("- ").append(this.captionB).toString();
            if (this.finishPosition == 2 && (this.tick & 7) < 3) {
                secondText = "- ";
            }
            drawString(g, secondText, valueX, secondY, 0, style, 0, 0);
            int thirdY = secondY + rowStep;
            drawString(g, getString(173), boxX, thirdY, 0, style, 0, 0);
            String thirdText = new StringBuffer().append("- ").append(this.captionC).toString();
            if (this.finishPosition == 3 && (this.tick & 7) < 3) {
                thirdText = "- ";
            }
            drawString(g, thirdText, valueX, thirdY, 0, style, 0, 0);
            int fourthY = thirdY + rowStep;
            drawString(g, getString(174), boxX, fourthY, 0, style, 0, 0);
            String fourthText = new StringBuffer().append("- ").append(this.captionD).toString();
            if (this.finishPosition == 4 && (this.tick & 7) < 3) {
                fourthText = "- ";
            }
            drawString(g, fourthText, valueX, fourthY, 0, style, 0, 0);
        } else if (this.screen == 26) {
            // Race summary: the wrapped lines centred below the header.
            drawHeader(g, 181);
            int lineStep = this.fontHeight + 2;
            // Centres the itemLabels vertically. A block taller than the screen starts above it.
            int textY = (this.height - this.itemLabels.length * lineStep) >> 1;
            for (int line = 0; line < this.itemLabels.length; line++) {
                String text = this.itemLabels[line];
                drawString(g, text, 0, textY, 0, 16, 1, this.width - measureText(text, 0, false));
                textY += lineStep;
            }
        } else if (this.screen == 25) {
            // Challenge result: wrapped lines centred vertically, and the header depends on
            // raceWon.
            if (this.raceWon) {
                drawHeader(g, 181);
            } else {
                drawHeader(g, 182);
            }
            int lineStep = this.fontHeight + 2;
            int textY = (this.height - this.itemLabels.length * lineStep) >> 1;
            for (int line = 0; line < this.itemLabels.length; line++) {
                String text = this.itemLabels[line];
                drawString(g, text, 0, textY, 0, 16, 1, this.width - measureText(text, 0, false));
                textY += lineStep;
            }
            // The unlock prompt shows for 16 of every 32 ticks.
            if (this.newUnlock && (this.tick & 0x1f) <= 15) {
                int promptY = this.height - this.softBarHeight - (this.fontHeight + 2) * 2 - 3;
                String prompt = new StringBuffer().append(getString(54)).append(" ").append(getString(85)).toString();
                drawString(g, prompt, 0, promptY, 0, 16, 1, this.width - measureText(prompt, 0, false));
                int hintY = promptY + (this.fontHeight + 2);
                String hint = getString(86);
                drawString(g, hint, 0, hintY, 0, 16, 1, this.width - measureText(hint, 0, false));
            }
        } else if (this.screen == 16) {
            // Cup won: cup artwork, then a two-line band with a hatched background above the soft
            // keys.
            drawHeader(g, 81);
            if (this.mainImage != null) {
                g.drawImage(this.mainImage, (this.width - this.mainImage.getWidth()) >> 1, (this.height - this.mainImage.getHeight() + 10) >> 1, Graphics.TOP | Graphics.LEFT);
            }
            // The band is two text rows high, hatched diagonally every 2 pixels and edged in
            // frameColor.
            int bandHeight = (this.fontHeight + 8) * 2;
            int bandTop = this.height - this.softBarHeight - bandHeight - 6;
            g.setClip(0, bandTop, this.width, bandHeight);
            g.setColor(0);
            for (int lineX = 0; lineX < this.width; lineX += 2) {
                g.drawLine(lineX, bandTop, lineX + bandHeight, bandTop + bandHeight);
            }
            for (int lineY = bandTop + 2; lineY < bandTop + bandHeight; lineY += 2) {
                g.drawLine(0, lineY, bandHeight, lineY + bandHeight);
            }
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.frameColor);
            g.fillRect(0, bandTop, this.width, 1);
            g.fillRect(0, bandTop + bandHeight, this.width, 1);
            bandTop += 6;
            int blinkOn = 0;
            // blinkOn is set for 64 of every 128 ticks and switches the band between two texts.
            if ((this.tick & 0x7f) <= 63) {
                blinkOn = 1;
            }
            String title;
            // The title depends on which tier boundary currentLevel equals. Levels not on a boundary use
            // the last pair of ids.
            if (this.currentLevel == this.firstTierEnd) {
                title = getString(90);
                blinkOn = 1;
            } else if (this.currentLevel == this.secondTierEnd) {
                title = getString(91);
                if (blinkOn == 0) {
                    title = getString(51);
                }
            } else if (this.currentLevel == this.thirdTierEnd) {
                title = getString(92);
                if (blinkOn == 0) {
                    title = getString(52);
                }
            } else {
                title = getString(93);
                if (blinkOn == 0) {
                    title = getString(53);
                }
            }
            // The first line joins the title with either string 85 or string 94, depending on the
            // blink.
            String titleSpaced = new StringBuffer().append(title).append(" ").toString();
            String firstLine;
            if (blinkOn == 0) {
                firstLine = new StringBuffer().append(titleSpaced).append(getString(85)).toString();
            } else {
                firstLine = new StringBuffer().append(titleSpaced).append(getString(94)).toString();
            }
            drawString(g, firstLine, 0, bandTop, 0, 0, 1, this.width - measureText(firstLine, 0, true));
            int secondY = bandTop + (this.fontHeight + 4);
            String secondLine;
            if (blinkOn == 0) {
                secondLine = getString(86);
            } else {
                secondLine = getString(82);
            }
            drawString(g, secondLine, 0, secondY, 0, 0, 1, this.width - measureText(secondLine, 0, true));
            // Only level 1 adds its itemLabels under the header.
            if (this.currentLevel == 1) {
                int textY = 35;
                int lineStep = this.fontHeight + 2;
                for (int line = 0; line < this.itemLabels.length; line++) {
                    String text = this.itemLabels[line];
                    drawString(g, text, 0, textY, 0, 16, 1, this.width - measureText(text, 0, false));
                    textY += lineStep;
                }
            }
        } else if (this.screen == 15) {
            // Track select: the header depends on the mode, and its parts appear in stages as tick
            // passes 2, 4, 6 and 8.
            if (this.gameMode == 5) {
                drawHeader(g, 27);
            } else if (this.gameMode != 4) {
                drawHeader(g, 69);
            } else {
                drawHeader(g, 26);
            }
            if (this.tick > 2) {
                // The track name sits in a bar, 20 pixels lower on wide backgrounds.
                int titleY = 20;
                int titleHeight = 13;
                if (this.backImage != null && this.backImage.getWidth() > 140) {
                    titleY += 20;
                }
                g.setColor(this.barColor);
                g.fillRect(0, titleY, this.width, titleHeight);
                g.setColor(this.frameColor);
                g.fillRect(0, titleY - 2, this.width, 1);
                g.fillRect(0, titleY + titleHeight + 1, this.width, 1);
                // Track names use text ids 70 + currentLevel - 1, so currentLevel starts at 1.
                String title = getString(70 + this.currentLevel - 1);
                titleY += 3;
                int style = 0;
                // Style 4 highlights the name while it is the selected setting, except in cup
                // mode, where the track cannot be changed.
                if (this.selection == 0 && this.gameMode != 4) {
                    style = 4;
                }
                int titleWidth;
                // A name that fits is drawn as it is. A longer one gets the font kind raised by 16
                // and is drawn a pixel lower.
                if (measureText(title, 0, true) < this.width - 10) {
                    titleWidth = measureText(title, 0, true);
                    drawString(g, title, 0, titleY, 0, style, 1, this.width - titleWidth);
                } else {
                    style += 16;
                    titleWidth = measureText(title, 0, false);
                    drawString(g, title, 0, titleY + 1, 0, style, 1, this.width - titleWidth);
                }
                // Brackets frame the name when it is selected and changeable.
                if (this.selection == 0 && this.gameMode != 4 && this.gameMode != 5) {
                    int centerX = this.width >> 1;
                    int halfWidth = titleWidth >> 1;
                    String leftBracket = "[";
                    drawString(g, leftBracket, centerX - halfWidth - measureText(leftBracket, 0, true) - 2, titleY, 0, 0, 0, 0);
                    drawString(g, "]", centerX + halfWidth + 2, titleY, 0, 0, 0, 0);
                }
            }
            // Modes 1 and 2 also show laps and opponents, each a number left of its label with a
            // bracket marker when selected.
            if (this.gameMode != 4 && this.gameMode != 5 && this.gameMode != 0) {
                if (this.tick > 8 && this.gameMode != 3) {
                    int numberOffset = 16;
                    int labelX = 25;
                    int lapY = this.height - 30;
                    int lapStyle = 0;
                    if (this.selection == 1) {
                        lapStyle = 4;
                    }
                    String lapText;
                    if (this.totalLaps == 1) {
                        lapText = getString(100);
                    } else {
                        lapText = getString(101);
                    }
                    drawString(g, lapText, labelX, lapY, 0, lapStyle, 0, 0);
                    String lapNumber = Integer.toString(this.totalLaps);
                    // The number is centred 16 pixels left of labelX.
                    drawString(g, lapNumber, labelX - numberOffset - (measureText(lapNumber, 0, true) >> 1), lapY, 0, lapStyle, 0, 0);
                    if (this.selection == 1) {
                        String marker = "[  ]";
                        drawString(g, marker, labelX - numberOffset - (measureText(marker, 1, true) >> 1), lapY, 1, 0, 0, 0);
                    }
                    int opponentY = lapY + (this.fontHeight + 2);
                    int opponentStyle = 0;
                    if (this.selection == 2) {
                        opponentStyle = 4;
                    }
                    String opponentText;
                    if (this.opponentCount == 1) {
                        opponentText = getString(102);
                    } else {
                        opponentText = getString(103);
                    }
                    drawString(g, opponentText, labelX, opponentY, 0, opponentStyle, 0, 0);
                    String opponentNumber = Integer.toString(this.opponentCount);
                    drawString(g, opponentNumber, labelX - numberOffset - (measureText(opponentNumber, 0, true) >> 1), opponentY, 0, opponentStyle, 0, 0);
                    if (this.selection == 2) {
                        String marker = "[  ]";
                        drawString(g, marker, labelX - numberOffset - (measureText(marker, 1, true) >> 1), opponentY, 1, 0, 0, 0);
                    }
                }
            } else if (this.gameMode == 4) {
                // Cup mode shows a status line and the place needed for the current cup.
                int statusY = this.height - 30;
                String status;
                if (this.currentLevel >= this.secondTierEnd) {
                    status = getString(98);
                } else {
                    status = getString(95);
                }
                drawString(g, status, (this.width - measureText(status, 0, false)) >> 1, statusY, 0, 16, 0, 0);
                int rankY = statusY + (this.fontHeight + 2);
                String rank;
                // Levels before firstTierEnd map to text 173, levels from there to before
                // secondTierEnd to 172, and everything else (including currentLevel 0) to 171.
                if (this.currentLevel >= 1 && this.currentLevel < this.firstTierEnd) {
                    rank = getString(173);
                } else if (this.currentLevel >= this.firstTierEnd && this.currentLevel < this.secondTierEnd) {
                    rank = getString(172);
                } else {
                    rank = getString(171);
                }
                String rankLine = new StringBuffer().append(rank).append(" ").append(getString(180)).toString();
                drawString(g, rankLine, (this.width - measureText(rankLine, 0, false)) >> 1, rankY, 0, 20, 0, 0);
            }
            // The default level text reads as currentLevel/levelCount, for example "3/8". Mode 4 shows
            // only the level and mode 5 shows getSetting(6) instead.
            String levelText = new StringBuffer().append(this.currentLevel).append("/").append(this.levelCount).toString();
            if (this.gameMode == 4) {
                levelText = new StringBuffer().append(getString(110)).append(" ").append(this.currentLevel).toString();
            } else if (this.gameMode == 5) {
                levelText = new StringBuffer().append(getString(110)).append(" ").append(getSetting(6)).toString();
            }
            // Layout of the level text and thumbnail. rowY moves down on wide backgrounds and up
            // on short screens.
            int textX = 5;
            int rowY = 60;
            if (this.backImage != null && this.backImage.getWidth() > 140) {
                rowY += 20;
            }
            if (this.height <= 120) {
                rowY -= 15;
            }
            // The cup frame image sits at the right, and the level text moves left by its width
            // less 15.
            if (this.frameImage != null) {
                textX -= this.frameImage.getWidth() - 15;
                g.setClip(0, 0, this.width, this.height);
                int frameX = this.width - this.frameImage.getWidth() - 8;
                frameX -= 10;
                g.drawImage(this.frameImage, frameX, rowY - 15, Graphics.TOP | Graphics.LEFT);
                // In cup mode the cup's name and string 94 are centred inside the frame.
                if (this.gameMode == 4) {
                    String tier;
                    if (this.currentLevel < this.firstTierEnd) {
                        tier = getString(90);
                    } else if (this.currentLevel < this.secondTierEnd) {
                        tier = getString(91);
                    } else if (this.currentLevel < this.thirdTierEnd) {
                        tier = getString(92);
                    } else {
                        tier = getString(93);
                    }
                    int tierY = rowY + ((this.frameImage.getHeight() - this.fontHeight * 2) >> 1) - 15;
                    drawString(g, tier, frameX + ((this.frameImage.getWidth() - measureText(tier, 0, false)) >> 1), tierY, 0, 16, 0, 0);
                    String suffix = getString(94);
                    drawString(g, suffix, frameX + ((this.frameImage.getWidth() - measureText(suffix, 0, false)) >> 1), tierY + this.fontHeight + 1, 0, 16, 0, 0);
                }
            } else if (this.gameMode == 4) {
                String tier;
                if (this.currentLevel < this.firstTierEnd) {
                    tier = getString(90);
                } else if (this.currentLevel < this.secondTierEnd) {
                    tier = getString(91);
                } else if (this.currentLevel < this.thirdTierEnd) {
                    tier = getString(92);
                } else {
                    tier = getString(93);
                }
                int frameX = this.width - 24 - 18;
                int tierY = rowY + ((40 - this.fontHeight * 2) >> 1) - 15;
                drawString(g, tier, frameX + ((24 - measureText(tier, 0, false)) >> 1), tierY, 0, 16, 0, 0);
                String suffix = getString(94);
                drawString(g, suffix, frameX + ((24 - measureText(suffix, 0, false)) >> 1), tierY + this.fontHeight + 1, 0, 16, 0, 0);
            }
            if (this.tick > 4) {
                // getSetting(12) is the unlock stage. Stages 0 to 2 lock levels from the matching
                // tier end onward. Higher stages set the limit past the last level, so nothing is
                // locked.
                int unlockStage = getSetting(12);
                int unlockLimit;
                if (unlockStage == 0) {
                    unlockLimit = this.firstTierEnd;
                } else if (unlockStage == 1) {
                    unlockLimit = this.secondTierEnd;
                } else if (unlockStage == 2) {
                    unlockLimit = this.thirdTierEnd;
                } else {
                    unlockLimit = this.levelCount + 1;
                }
                if (this.mainImage != null) {
                    // the image is a 3x3 grid of level thumbnails
                    int cellHeight = this.mainImage.getHeight() / 3;
                    int cellWidth = this.mainImage.getWidth() / 3;
                    // The thumbnail cell sits 20 pixels left of centre, with the level text
                    // centred above it.
                    int cellX = ((this.width - cellWidth) >> 1) - 20;
                    drawString(g, levelText, cellX + ((cellWidth - measureText(levelText, 0, false)) >> 1), rowY - 10, 0, 16, 0, 0);
                    g.setClip(cellX, rowY, cellWidth, cellHeight);
                    // Picks the cell for currentLevel. Column (currentLevel-1)/3 and row (currentLevel-1)%3, so currentLevel 5
                    // is column 1, row 1. More than 9 levels would read past the grid.
                    g.drawImage(this.mainImage, cellX - cellWidth * ((this.currentLevel - 1) / 3), rowY - cellHeight * ((this.currentLevel - 1) % 3), Graphics.TOP | Graphics.LEFT);
                    // A locked track blinks the lock image or text for 4 of every 8 ticks.
                    if (this.currentLevel >= unlockLimit && (this.tick & 7) < 4) {
                        g.setClip(0, 0, this.width, this.height);
                        String lockedText = getString(48);
                        if (this.overlayImage == null) {
                            int lockY = rowY + ((cellHeight - this.fontHeight) >> 1);
                            drawString(g, lockedText, (this.width - measureText(lockedText, 0, false)) >> 1, lockY, 0, 16, 0, 0);
                        } else {
                            int lockX = (this.width - this.overlayImage.getWidth()) >> 1;
                            int lockY = rowY + ((cellHeight - this.overlayImage.getHeight()) >> 1);
                            lockX -= 20;
                            if (this.frameImage != null) {
                                lockX -= this.frameImage.getWidth() - 15;
                            }
                            g.drawImage(this.overlayImage, lockX, lockY, Graphics.TOP | Graphics.LEFT);
                            drawString(g, lockedText, lockX + ((this.overlayImage.getWidth() - measureText(lockedText, 0, false)) >> 1),
                                    lockY + ((this.overlayImage.getHeight() - this.fontHeight) >> 1), 0, 16, 0, 0);
                        }
                    }
                    rowY += cellHeight + 4;
                } else {
                    // Without the thumbnail grid, the lock word is appended to the level text
                    // instead.
                    textX = 5;
                    rowY += 5;
                    if (this.currentLevel >= unlockLimit && (this.tick & 7) < 4) {
                        levelText = new StringBuffer().append(levelText).append(" ").append(getString(48)).toString();
                    }
                    drawString(g, levelText, textX, rowY - 10, 0, 16, 0, 0);
                    rowY += this.fontHeight * 2;
                }
            }
            if (this.tick > 6) {
                String lengthLabel = getString(65);
                int labelWidth = measureText(lengthLabel, 0, false);
                int recordLabelWidth = measureText(getString(66), 0, false);
                if (recordLabelWidth > labelWidth) {
                    labelWidth = recordLabelWidth;
                }
                // Track lengths are fixed numbers shown as text, one per track; track 1 and any
                // other number use 116.
                int trackLength = 116;
                if (this.currentLevel == 2) {
                    trackLength = 284;
                }
                if (this.currentLevel == 3) {
                    trackLength = 191;
                }
                if (this.currentLevel == 4) {
                    trackLength = 194;
                }
                if (this.currentLevel == 5) {
                    trackLength = 225;
                }
                if (this.currentLevel == 6) {
                    trackLength = 253;
                }
                if (this.currentLevel == 7) {
                    trackLength = 308;
                }
                if (this.currentLevel == 8) {
                    trackLength = 295;
                }
                // Both lines are right-aligned to the wider of the two labels and kept at least 1
                // pixel from the left edge.
                int lengthX = textX + labelWidth - measureText(lengthLabel, 0, false);
                if (lengthX < 1) {
                    lengthX = 1;
                }
                drawString(g, new StringBuffer().append(lengthLabel).append(" ").append(trackLength).toString(), lengthX, rowY, 0, 16, 0, 0);
                int recordY = rowY + (this.fontHeight + 2);
                String recordLabel = getString(66);
                int recordX = textX + labelWidth - measureText(recordLabel, 0, false);
                String recordPrefix = new StringBuffer().append(recordLabel).append(" ").toString();
                // Each level has four stat slots, starting at 13 + (currentLevel-1)*4. Mode 3 shows slot
                // +3 as a plain number. Other modes show slots +2, +1 and +0 as a time.
                int statBase = (this.currentLevel - 1) * 4;
                String recordText;
                if (this.gameMode == 3) {
                    recordText = new StringBuffer().append(recordPrefix).append(getSetting(16 + statBase)).toString();
                } else {
                    int highPart = getSetting(15 + statBase);
                    // A minutes value of -1 means no saved record, so placeholders are shown.
                    if (highPart == -1) {
                        recordText = new StringBuffer().append(recordPrefix).append("XX:XX:XX").toString();
                    } else {
                        String withHigh = new StringBuffer().append(recordPrefix).append(highPart).toString();
                        String withFirstColon = new StringBuffer().append(withHigh).append(":").toString();
                        int middlePart = getSetting(14 + statBase);
                        String withMiddle;
                        if (middlePart < 10) {
                            withMiddle = new StringBuffer().append(withFirstColon).append("0").append(middlePart).toString();
                        } else {
                            withMiddle = new StringBuffer().append(withFirstColon).append(middlePart).toString();
                        }
                        String withSecondColon = new StringBuffer().append(withMiddle).append(":").toString();
                        int lowPart = getSetting(13 + statBase);
                        if (lowPart < 10) {
                            recordText = new StringBuffer().append(withSecondColon).append("0").append(lowPart).toString();
                        } else {
                            recordText = new StringBuffer().append(withSecondColon).append(lowPart).toString();
                        }
                    }
                }
                if (recordX < 1) {
                    recordX = 1;
                }
                drawString(g, recordText, recordX, recordY, 0, 16, 0, 0);
            }
        } else if (this.screen == 14) {
            // Bike setup: the preview and three boxes slide in as slideOffset rises to 0, then the
            // stat gauges appear.
            drawHeader(g, 80);
            int previewX = ((this.width - this.previewWidth) >> 1) - 15;
            int previewBottom = this.height - this.previewHeight - this.softBarHeight - 10;
            previewX += 4;
            int previewY = 35;
            if (this.height <= 130) {
                previewY = 25;
            }
            if (this.backImage != null && this.backImage.getWidth() > 140) {
                previewY += 20;
            }
            if (previewX < 7) {
                previewX = 7;
            }
            // The preview is offset by slideOffset eighths of the screen width. At -8 it starts a
            // full screen to the right, and at 0 it is in place.
            this.bikeRenderer.paint(g, previewX - (this.slideOffset * this.width >> 3), previewY);
            if (this.slideOffset >= -6 && this.slideOffset <= 0) {
                // The name joins the colour name with the first three letters of the bike name,
                // and blinks while the colour is selected.
                String name = new StringBuffer().append(getString(55 + this.colorIndex)).append(getString(50 + this.bikeIndex).substring(0, 3)).toString();
                int style = 0;
                if (this.selection == 0 && (this.tick & 7) < 4) {
                    style = 4;
                }
                drawString(g, name, previewX - 5, previewY - 3, 0, style, 0, 0);
                g.setClip(0, 0, this.width, this.height);
            }
            // The part box appears from -4, outlined in blinkColor while the part is selected,
            // with a short connector line.
            if (this.slideOffset >= -4 && this.slideOffset <= 0) {
                int partX = previewX - 5;
                int partY = previewY + 20;
                g.drawImage(this.frameImage, partX, partY, Graphics.TOP | Graphics.LEFT);
                String partName = getString(37 + this.partIndex);
                drawString(g, partName, partX + ((this.frameImage.getWidth() - measureText(partName, 0, false)) >> 1), partY + 1 + this.frameImage.getHeight(), 0, 16, 0, 0);
                g.setClip(0, 0, this.width, this.height);
                g.setColor(this.boxColor);
                if (this.selection == 1 && (this.tick & 7) < 4) {
                    g.setColor(this.blinkColor);
                }
                g.drawRect(partX, partY, this.frameImage.getWidth() - 1, this.frameImage.getHeight() - 1);
                int connectorX = partX + this.frameImage.getWidth();
                int connectorY = partY + (this.frameImage.getHeight() >> 1);
                g.fillRect(connectorX, connectorY, 10, 1);
                connectorX += 10;
                g.fillRect(connectorX, connectorY, 1, 5);
            }
            int statsWidth = 116;
            int statsHeight = 3 * this.overlayImage.getHeight() + 4;
            // The bike box appears from -2, with the stats panel sized for three gauge rows.
            if (this.slideOffset >= -2 && this.slideOffset <= 0) {
                int bikeX = previewX + this.previewWidth - 5;
                int bikeY = previewY + 50;
                bikeX -= 8;
                bikeY -= 15;
                if (this.height <= 130) {
                    bikeY -= 15;
                }
                g.drawImage(this.mainImage, bikeX, bikeY, Graphics.TOP | Graphics.LEFT);
                int imageX = bikeX;
                int imageY = bikeY;
                String bikeName = getString(50 + this.bikeIndex);
                drawString(g, bikeName, bikeX + ((this.mainImage.getWidth() - measureText(bikeName, 0, false)) >> 1), bikeY + 1 + this.mainImage.getHeight(), 0, 16, 0, 0);
                g.setClip(0, 0, this.width, this.height);
                g.setColor(this.boxColor);
                if (this.selection == 2 && (this.tick & 7) < 4) {
                    g.setColor(this.blinkColor);
                }
                g.drawRect(bikeX, bikeY, this.mainImage.getWidth() - 1, this.mainImage.getHeight() - 1);
                int connectorY = bikeY + (this.mainImage.getHeight() >> 1);
                g.fillRect(bikeX - 27, connectorY, 27, 1);
                bikeX -= 27;
                if (this.height <= 130) {
                    g.fillRect(bikeX, connectorY, 1, 15);
                } else {
                    g.fillRect(bikeX, connectorY, 1, 5);
                }
                previewX = 4;
                previewY = this.height - this.softBarHeight - 4 - statsHeight;
                g.setColor(this.panelColor);
                g.fillRect(previewX, previewY, statsWidth, statsHeight);
                g.setColor(this.frameColor);
                g.drawRect(previewX, previewY, statsWidth, statsHeight);
                // As in updateState, bikes from unlockedBikes upward are locked, and the lock
                // blinks over the image.
                int unlockStage = getSetting(12);
                int unlockedBikes;
                if (unlockStage == 0) {
                    unlockedBikes = 1;
                } else if (unlockStage == 1) {
                    unlockedBikes = 1;
                } else if (unlockStage == 2) {
                    unlockedBikes = 2;
                } else if (unlockStage == 3) {
                    unlockedBikes = 3;
                } else if (unlockStage == 4) {
                    unlockedBikes = 4;
                } else {
                    unlockedBikes = 5;
                }
                if (this.bikeIndex >= unlockedBikes && (this.tick & 7) < 4) {
                    String lockedText = getString(48);
                    if (this.lockImage == null) {
                        drawString(g, lockedText, imageX + ((this.mainImage.getWidth() - measureText(lockedText, 0, false)) >> 1),
                                imageY + ((this.mainImage.getHeight() - this.fontHeight) >> 1), 0, 16, 0, 0);
                    } else {
                        int lockX = imageX + ((this.mainImage.getWidth() - this.lockImage.getWidth()) >> 1);
                        int lockY = imageY + ((this.mainImage.getHeight() - this.lockImage.getHeight()) >> 1);
                        g.drawImage(this.lockImage, lockX, lockY, Graphics.TOP | Graphics.LEFT);
                        drawString(g, lockedText, lockX + ((this.lockImage.getWidth() - measureText(lockedText, 0, false)) >> 1),
                                lockY + ((this.lockImage.getHeight() - this.fontHeight) >> 1), 0, 16, 0, 0);
                    }
                }
            }
            // The gauges are drawn only when the slide has finished.
            if (this.slideOffset == 0) {
                g.setColor(this.gaugeColor);
                int gaugeX = previewX + (statsWidth - 2 - this.overlayImage.getWidth());
                previewY += 2;
                // gauge values are fractions of 256
                int firstFill = this.overlayImage.getWidth() * this.powerStat >> 8;
                g.setClip(gaugeX, previewY, firstFill, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, gaugeX, previewY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, this.width, this.height);
                // Each gauge shows overlayImage clipped to its fill and then outlined.
                g.drawRect(gaugeX, previewY, firstFill - 1, this.overlayImage.getHeight() - 1);
                int secondY = previewY + this.overlayImage.getHeight();
                int secondFill = this.overlayImage.getWidth() * this.speedStat >> 8;
                g.setClip(gaugeX, secondY, secondFill, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, gaugeX, secondY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, this.width, this.height);
                g.drawRect(gaugeX, secondY, secondFill, this.overlayImage.getHeight() - 1);
                int thirdY = secondY + this.overlayImage.getHeight();
                int thirdFill = this.overlayImage.getWidth() * this.gripStat >> 8;
                g.setClip(gaugeX, thirdY, thirdFill, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, gaugeX, thirdY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, this.width, this.height);
                g.drawRect(gaugeX, thirdY, thirdFill, this.overlayImage.getHeight() - 1);
                int labelX = 7;
                int firstLabelY = this.height - this.softBarHeight - 2 - statsHeight;
                drawString(g, getString(34), labelX, firstLabelY, 0, 16, 0, 0);
                int secondLabelY = firstLabelY + this.overlayImage.getHeight();
                drawString(g, getString(35), labelX, secondLabelY, 0, 16, 0, 0);
                int thirdLabelY = secondLabelY + this.overlayImage.getHeight();
                drawString(g, getString(36), labelX, thirdLabelY, 0, 16, 0, 0);
            }
        } else if (this.screen == 12) {
            // Mode select menu: four items laid out like the main menu.
            drawHeader(g, 22);
            int minTop = 24;
            int bottomMargin = 16;
            int topScale = 24;
            int spacing = 4;
            int top = topScale * this.height >> 7;
            if (top < minTop) {
                top = minTop;
            }
            int bottom = this.height - bottomMargin;
            int rowStep = (this.fontHeight + spacing) * this.height >> 7;
            if (rowStep < this.fontHeight + 1) {
                rowStep = this.fontHeight + 1;
            }
            int rowY = top + rowStep;
            int item = 0;
            int rowsVisible = (bottom - rowY) / rowStep;
            int lastItem = this.selection + (rowsVisible >> 1);
            if (lastItem >= 4) {
                lastItem = 3;
            }
            for (int endY = rowY + lastItem * rowStep; endY >= bottom; endY -= rowStep) {
                item++;
            }
            if (item > this.selection) {
                item = this.selection;
            }
            if (item != 0) {
                drawString(g, "{", 0, rowY - rowStep, 0, 20, 1, this.width - measureText("{", 0, false));
            }
            for (; item < 4; item++) {
                int textId = 23;
                if (item == 1) {
                    textId = 22;
                }
                if (item == 2) {
                    textId = 24;
                }
                if (item == 3) {
                    textId = 25;
                }
                String text = getString(textId);
                int style = 16;
                if (item == this.selection) {
                    style = 20;
                    g.setClip(0, 0, this.width, this.height);
                    int base = this.highlightColor;
                    int pulse = sin(this.tick << 4) >> 3;
                    pulse += 32;
                    g.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                    g.fillRect(0, rowY - 1, this.width, this.fontHeight + 2);
                }
                int font = 2;
                // Items are drawn in font kind 2 unless it would be wider than the screen, in
                // which case kind 1 is used.
                if (measureText(text, 2, false) > this.width - 4) {
                    font = 1;
                }
                drawString(g, text, 0, rowY, font, style, 1, this.width - measureText(text, font, false));
                rowY += rowStep;
                if (rowY >= bottom) {
                    break;
                }
            }
            if (++item < 4) {
                drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.screen == 10) {
            // High-score table: five rows over a hatched box, with scrolling handled here in
            // paint.
            drawHeader(g, 12);
            int minTop = 20;
            int bottomMargin = 30;
            int topScale = 30;
            int spacing = 2;
            if (this.width >= 176) {
                topScale += 10;
            }
            int top = topScale * this.height >> 7;
            if (top < minTop) {
                top = minTop;
            }
            int rowStep = spacing + this.fontHeight;
            int bottom = this.height - bottomMargin;
            int sideMargin = 10 * this.height >> 7;
            int boxWidth = this.width - sideMargin;
            int titleOffset = 10 * this.height >> 7;
            int titleY = 20;
            if (this.width >= 176) {
                titleY += 20;
            }
            String title = getString(25);
            drawString(g, title, 0, titleY + titleOffset - this.fontHeight - 2, 1, 20, 1, this.width - measureText(title, 1, false));
            g.setClip(0, titleY + 1, this.width, this.height);
            g.setColor(this.frameColor);
            int boxX = (this.width - boxWidth) >> 1;
            // Box and hatch are drawn as on the cup result screen, below a title placed lower on
            // wider screens.
            g.drawRect(boxX, titleY + titleOffset, boxWidth, bottom + this.fontHeight + 4 - titleY - titleOffset);
            g.fillRect(boxX, bottom, boxWidth, this.fontHeight + 4);
            g.setColor(0);
            int boxRight = boxX + boxWidth;
            int hatchTop = titleY + titleOffset + 1;
            int hatchHeight = bottom - hatchTop;
            g.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for (int lineX = boxX + 1; lineX < boxRight; lineX += 2) {
                g.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int diagonal = boxWidth;
            if (bottom > diagonal) {
                diagonal = bottom;
            }
            for (int lineY = hatchTop; lineY < bottom; lineY += 2) {
                g.drawLine(boxX + 1, lineY, boxX + 1 + diagonal, lineY + diagonal);
            }
            // The up key is used up here, so the table scrolls one row per press.
            if (this.selection > 0) {
                if (this.upHeld) {
                    this.upHeld = false;
                    this.selection--;
                }
                drawString(g, "{", 0, top, 0, 20, 1, this.width - measureText("{", 0, false));
            }
            int rowY = top + rowStep;
            boxX += 4;
            // When a new entry was just added, the table steps back one page, once.
            if (this.selection > 0 && this.active) {
                this.active = false;
                int pageRows = (bottom - rowY) / rowStep;
                this.selection -= pageRows;
                if (this.selection < 0) {
                    this.selection = 0;
                }
            }
            int entry;
            for (entry = this.selection; entry < 5; entry++) {
                String rank = new StringBuffer().append(Integer.toString(entry + 1)).append(".").toString();
                drawString(g, rank, boxX + 10 - measureText(rank, 0, false), rowY, 0, 16, 0, 0);
                // The new entry's name blinks, showing for 3 of every 8 ticks.
                if (this.newScorePlace == entry) {
                    if ((this.tick & 7) < 3) {
                        drawString(g, getEntryName(entry, 0), boxX + 12, rowY, 0, 20, 0, 0);
                    }
                } else {
                    drawString(g, getEntryName(entry, 0), boxX + 12, rowY, 0, 16, 0, 0);
                }
                String points = Integer.toString(getEntryScore(entry, 0));
                drawString(g, points, this.width - boxX - measureText(points, 0, false), rowY, 0, 20, 0, 0);
                rowY += rowStep;
                if (rowY >= bottom) {
                    break;
                }
            }
            // When rows remain below, the down key scrolls one row, again used up here.
            if (++entry < 5) {
                if (this.downHeld) {
                    this.downHeld = false;
                    this.selection++;
                }
                drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.screen == 11) {
            // Name entry: five letters spread across the screen, with the selected one bracketed
            // and blinking.
            drawHeader(g, 20);
            int minTop = 30;
            int topScale = 50;
            int sideMargin = 16;
            int top = topScale * this.height >> 7;
            if (top < minTop) {
                top = minTop;
            }
            // letter positions in 24.8 fixed point
            int charX = sideMargin << 8;
            // With a 176-pixel screen the step is (144 << 8) / 4, so the letters sit at x 16, 52,
            // 88, 124 and 160.
            int charStep = (this.width - (sideMargin << 1) << 8) / 4;
            for (int index = 0; index < 5; index++) {
                // textBuffer must hold at least 5 characters or charAt throws.
                char letter = this.textBuffer.charAt(index);
                int letterX = charX >> 8;
                // Brackets mark the selected letter, which is hidden for 3 of every 8 ticks.
                if (index == this.selection) {
                    drawString(g, "{", letterX - (measureText("{", 0, false) >> 1), top - 8, 0, 16, 0, 0);
                    drawString(g, "}", letterX - (measureText("}", 0, false) >> 1), top + 9, 0, 16, 0, 0);
                    if ((this.tick & 7) < 3) {
                        letterX = -1;
                    }
                }
                if (letterX != -1) {
                    // A space is drawn as a short bar so an empty slot is still visible.
                    if (letter == ' ') {
                        g.setClip(0, 0, this.width, this.height);
                        g.setColor(0);
                        g.fillRect(letterX - 4, top + this.fontHeight - 2, 9, 3);
                        g.setColor(16776960);
                        g.fillRect(letterX - 4 + 1, top + this.fontHeight - 2 + 1, 7, 1);
                    } else {
                        String text = new StringBuffer().append("").append(letter).toString();
                        drawString(g, text, letterX - (measureText(text, 0, false) >> 1), top, 0, 16, 0, 0);
                    }
                }
                charX += charStep;
            }
        } else if (this.screen == 9) {
            // Options: two items over a hatched box, each a label with its current value.
            drawHeader(g, 14);
            int minTop = 20;
            int bottomMargin = 30;
            int topScale = 40;
            int spacing = 2;
            int top = topScale * this.height >> 7;
            if (top < minTop) {
                top = minTop;
            }
            int bottom = this.height - bottomMargin;
            int rowStep = (this.fontHeight + spacing) * this.height >> 7;
            if (rowStep < this.fontHeight + 1) {
                rowStep = this.fontHeight + 1;
            }
            int boxWidth = this.width - 4;
            int boxInset = 10;
            int boxTop = 20;
            g.setClip(0, boxTop + 1, this.width, this.height);
            g.setColor(this.frameColor);
            int boxX = (this.width - boxWidth) >> 1;
            g.drawRect(boxX, boxTop + boxInset, boxWidth, bottom + this.fontHeight + 4 - boxTop - boxInset);
            g.fillRect(boxX, bottom, boxWidth, this.fontHeight + 4);
            g.setColor(0);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + boxInset + 1;
            int hatchHeight = bottom - hatchTop;
            g.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for (int lineX = boxX + 1; lineX < boxRight; lineX += 2) {
                g.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int diagonal = boxWidth;
            if (bottom > diagonal) {
                diagonal = bottom;
            }
            for (int lineY = hatchTop; lineY < bottom; lineY += 2) {
                g.drawLine(boxX + 1, lineY, boxX + 1 + diagonal, lineY + diagonal);
            }
            int rowY = top + rowStep;
            int item = 0;
            int rowsVisible = (bottom - rowY) / rowStep;
            int lastItem = this.selection + (rowsVisible >> 1);
            if (lastItem >= 2) {
                lastItem = 1;
            }
            for (int endY = rowY + lastItem * rowStep; endY >= bottom; endY -= rowStep) {
                item++;
            }
            if (item > this.selection) {
                item = this.selection;
            }
            if (item != 0) {
                drawString(g, "{", 0, rowY - rowStep, 0, 20, 1, this.width - measureText("{", 0, false));
            }
            for (; item < 2; item++) {
                int labelId = 15;
                int valueId = -1;
                // Item 0 shows the sound state, and item 1 shows setting 4, the automatic
                // acceleration that driveCar reads.
                if (item == 0) {
                    // Option 0 shows one value when off and two different values by soundMode
                    // when on. Option 1 reads getSetting(4), where 0 gives the same text as off.
                    if (!this.soundOn) {
                        valueId = 18;
                    } else if (this.soundMode == 1) {
                        valueId = 16;
                    } else {
                        valueId = 17;
                    }
                }
                if (item == 1) {
                    labelId = 87;
                    if (getSetting(4) == 0) {
                        valueId = 18;
                    } else {
                        valueId = 88;
                    }
                }
                String label = getString(labelId);
                String value = "";
                if (valueId != -1) {
                    value = getString(valueId);
                }
                String text = label;
                if (value != "") {
                    text = new StringBuffer().append(text).append(" ").append(value).toString();
                }
                int wrapped = 0;
                int style = 16;
                if (item == this.selection) {
                    style = 20;
                }
                int font = 0;
                // Text too wide for one row is split: the label on one row and the value on the
                // next.
                if (measureText(text, 0, false) > this.width - 4) {
                    wrapped = 1;
                    text = label;
                }
                drawString(g, text, 0, rowY, font, style, 1, this.width - measureText(text, font, false));
                if (wrapped == 1) {
                    rowY += rowStep;
                    drawString(g, value, 0, rowY, font, style, 1, this.width - measureText(value, font, false));
                }
                rowY += rowStep;
                if (rowY >= bottom) {
                    break;
                }
            }
            if (++item < 2) {
                drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.screen != 7) {
            // The race view: track, skid lines, pickup, riders sorted by depth, boost streaks,
            // then the message for the current phase and the HUD.
            if (this.screen == 13) {
                // The track paints first and sets scrollX and scrollY. The scene and every sprite
                // after it are offset by those.
                this.track.paint(g, 0, 0);
                int scrollX = this.track.scrollX;
                int scrollY = this.track.scrollY;
                paintScene(g, scrollX, scrollY);
                if (this.bonusActive) {
                    // The pickup is drawn at its checkpoint minus the camera position.
                    g.drawImage(this.arrowImage, this.pickupX[this.pickupIndex] - scrollX, this.pickupY[this.pickupIndex] - scrollY, Graphics.TOP | Graphics.LEFT);
                }
                for (int rider = 0; rider < this.racerCount; rider++) {
                    this.drawOrder[rider] = rider;
                    // Sort keys are the riders' fixed-point y, copied so posY itself is not
                    // reordered.
                    this.drawKeys[rider] = this.posY[rider];
                }
                // insertion sort by y so riders further down are drawn last
                int count = this.racerCount;
                // Insertion sort from the end into ascending y. Riders lower on screen come later
                // in drawOrder, so they are drawn over those above.
                for (int start = count - 2; start >= 0; start--) {
                    int slot = start;
                    int key = this.drawKeys[start];
                    int order = this.drawOrder[start];
                    for (; slot < count - 1 && key > this.drawKeys[slot + 1]; slot++) {
                        this.drawKeys[slot] = this.drawKeys[slot + 1];
                        this.drawOrder[slot] = this.drawOrder[slot + 1];
                    }
                    this.drawKeys[slot] = key;
                    this.drawOrder[slot] = order;
                }
                for (int position = 0; position < this.racerCount; position++) {
                    int rider = this.drawOrder[position];
                    // Riders with crashTimer of -1 or more are always drawn. Lower values blink
                    // using the low 3 bits.
                    if (this.crashTimer[rider] >= -1 || (this.crashTimer[rider] & 7) < 4) {
                        int worldX = this.posX[rider] >> 8;
                        // The sprite rises by 1.5 times the height and moves by the shake value.
                        int worldY = (this.posY[rider] - (this.carHeight[rider] * 3 >> 1) >> 8) - this.shake[rider];
                        int screenX = worldX - scrollX;
                        int screenY = worldY - scrollY;
                        if (this.riders[rider].flipped) {
                            // Flipped sprites are shifted 11 pixels so they line up with unflipped
                            // ones.
                            screenX += 11;
                        }
                        this.riders[rider].paint(g, screenX - (this.spriteWidth >> 1), screenY - this.spriteHeight + 2);
                    }
                }
                if (this.boostTimer[this.playerIndex] > 0) {
                    // speed streaks rotated to the player's heading
                    int angle = this.racerAngle[this.playerIndex] * 360 >> 10;
                    int sine = sin(angle);
                    int sineShifted = sin(angle - 90);
                    int centerX = (this.posX[this.playerIndex] >> 8) - scrollX;
                    int centerY = (this.posY[this.playerIndex] >> 8) - scrollY;
                    g.setColor(16777088);
                    g.setClip(0, 0, this.width, this.height);
                    for (int streak = 0; streak < this.streakCount; streak++) {
                        if (this.streakLength[streak] != -1) {
                            int deltaX = sine * this.streakLength[streak] >> 8;
                            int deltaY = sineShifted * this.streakLength[streak] >> 8;
                            int offsetX = this.streakX[streak] - centerX;
                            int offsetY = this.streakY[streak] - centerY;
                            int rotatedX = sine * offsetX - sineShifted * offsetY >> 8;
                            int rotatedY = sineShifted * offsetX + sine * offsetY >> 8;
                            int startX = rotatedX + centerX;
                            int startY = rotatedY + centerY;
                            g.drawLine(startX, startY, startX + deltaX, startY + deltaY);
                        }
                    }
                }
                // While paused, practice and the other modes show different pause texts.
                if (this.paused) {
                    String message;
                    if (this.gameMode == 0) {
                        message = getString(111);
                    } else {
                        message = getString(105);
                    }
                    drawString(g, message, 0, (this.height - this.fontHeight) >> 1, 0, 0, 1, this.width - measureText(message, 0, false));
                } else if (this.tick < 12) {
                    // Before the start: the intro panel at -36, then the countdown digits.
                    if (this.tick < 0) {
                        if (this.tick <= -36) {
                            g.setClip(0, 0, this.width, this.height);
                            g.setColor(this.panelColor);
                            int margin = 10;
                            g.fillRect(0, margin, this.width, this.height - margin * 2);
                            g.setColor(this.borderColor);
                            g.fillRect(0, margin, this.width, 1);
                            g.fillRect(0, this.height - margin, this.width, 1);
                            int centerY = (this.height >> 1) - this.fontHeight;
                            drawStringAt(g, 49, 0, centerY - 2, -1);
                            drawStringAt(g, 10, 0, centerY + 2 + this.fontHeight, 16);
                            if (this.gameMode != 0) {
                                // The intro texts are stacked above the panel's centre line.
                                int textY = centerY - (15 + this.itemLabels.length * (this.fontHeight + 2));
                                for (int line = 0; line < this.itemLabels.length; line++) {
                                    drawString(g, this.itemLabels[line], (this.width - measureText(this.itemLabels[line], 0, false)) >> 1, textY, 0, 20, 0, 0);
                                    textY += this.fontHeight + 2;
                                }
                            }
                        } else if (-this.tick % 12 > 2) {
                            // Each digit shows for 9 of every 12 frames. tick -30 gives 3, -13
                            // gives 2 and -5 gives 1.
                            int countdown = -this.tick / 12;
                            if (++countdown < 1) {
                                countdown = 1;
                            }
                            if (countdown > 3) {
                                countdown = 3;
                            }
                            String text = new StringBuffer().append("").append(countdown).toString();
                            drawString(g, text, (this.width - measureText(text, 0, false)) >> 1, (this.height - this.fontHeight) >> 1, 0, 16, 0, 0);
                        }
                    } else {
                        // For 12 frames after the start, the GO image or its text blinks every 2
                        // frames.
                        g.setClip(0, 0, this.width, this.height);
                        if ((this.tick & 3) < 2) {
                            if (this.mainImage != null) {
                                g.drawImage(this.mainImage, (this.width - this.mainImage.getWidth()) >> 1, (this.height - this.mainImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                            } else {
                                drawStringAt(g, 46, 0, (this.height - this.fontHeight) >> 1, -1);
                            }
                        }
                    }
                } else if (this.finished) {
                    if (this.overlayImage != null) {
                        g.setClip(0, 0, this.width, this.height);
                        // The banner drops 8 pixels per finishTick. Once it passes the resting
                        // point, one copy stays there while the other keeps falling until it
                        // leaves the screen.
                        int bannerY = -this.overlayImage.getHeight() + (this.finishTick << 3);
                        int restY = (this.height >> 1) - this.overlayImage.getHeight();
                        if (bannerY > restY) {
                            if (bannerY < this.height) {
                                g.drawImage(this.overlayImage, (this.width - this.overlayImage.getWidth()) >> 1, bannerY, Graphics.TOP | Graphics.LEFT);
                            }
                            bannerY = restY;
                        }
                        g.drawImage(this.overlayImage, (this.width - this.overlayImage.getWidth()) >> 1, bannerY, Graphics.TOP | Graphics.LEFT);
                    }
                    // The result text shows for 3 of every 8 frames.
                    if ((this.finishTick & 7) < 3) {
                        int centerY = this.height >> 1;
                        if (this.overlayImage != null) {
                            centerY += 8;
                        }
                        String detail = "";
                        String headline = getString(104);
                        // Modes 1 and 2 show the finishing place under string 170.
                        if (this.gameMode == 1 || this.gameMode == 2) {
                            headline = getString(170);
                            int placeId = 174;
                            if (this.finishPosition == 3) {
                                placeId = 173;
                            }
                            if (this.finishPosition == 2) {
                                placeId = 172;
                            }
                            if (this.finishPosition == 1) {
                                placeId = 171;
                            }
                            detail = getString(placeId);
                        }
                        if (this.gameMode == 3) {
                            headline = new StringBuffer().append(getString(179)).append(": ").append(this.score).toString();
                            // In mode 3 the extra line appears when the score equals the saved
                            // best, which driveCar has just written.
                            if (getSetting(16 + (this.currentLevel - 1) * 4) == this.score) {
                                detail = getString(178);
                            }
                        }
                        // Mode 2 with the clock at zero means time ran out, so those texts replace
                        // the others.
                        if (this.gameMode == 2 && this.clockMinutes == 0 && this.clockSeconds == 0 && this.clockFrames == 0) {
                            headline = getString(176);
                            detail = getString(177);
                        }
                        drawString(g, headline, 0, centerY - (this.fontHeight >> 1) - 2, 0, 0, 1, this.width - measureText(headline, 0, true));
                        if (detail != "") {
                            drawString(g, detail, 0, centerY + (this.fontHeight >> 1) + 2, 0, 0, 1, this.width - measureText(detail, 0, true));
                        }
                    }
                } else if (this.lapMessageTimer > 0) {
                    int centerY = this.height >> 1;
                    // The lap message shows the finish text on the last lap. Otherwise it shows
                    // the number of laps done (lapsCompleted - 1).
                    if (this.lapsCompleted[this.playerIndex] == this.totalLaps) {
                        String text = getString(84);
                        drawString(g, text, 0, centerY - (this.fontHeight >> 1), 0, 0, 1, this.width - measureText(text, 0, true));
                    } else {
                        String text = new StringBuffer().append(getString(100)).append(" ").append(Integer.toString(this.lapsCompleted[this.playerIndex] - 1))
                                .toString();
                        drawString(g, text, 0, centerY - 2 - this.fontHeight, 0, 0, 1, this.width - measureText(text, 0, true));
                        String hint = getString(82);
                        drawString(g, hint, 0, centerY + 2, 0, 0, 1, this.width - measureText(hint, 0, true));
                    }
                } else if (this.wrongWay[this.playerIndex] && (this.tick & 7) < 3) {
                    // The wrong-way warning blinks for 3 of every 8 frames with font kind 4.
                    drawStringAt(g, 33, 0, (this.height - this.fontHeight) >> 1, 4);
                }
                drawHud(g);
            } else if (this.screen == 19) {
                // Help screen: the three-item list, or the wrapped text of the chosen item.
                drawHeader(g, 21);
                if (this.helpListShown) {
                    int minTop = 24;
                    int bottomMargin = 16;
                    int topScale = 24;
                    int spacing = 4;
                    int top = topScale * this.height >> 7;
                    if (top < minTop) {
                        top = minTop;
                    }
                    int bottom = this.height - bottomMargin;
                    int rowStep = (this.fontHeight + spacing) * this.height >> 7;
                    if (rowStep < this.fontHeight + 1) {
                        rowStep = this.fontHeight + 1;
                    }
                    int rowY = top + rowStep;
                    int item = 0;
                    int rowsVisible = (bottom - rowY) / rowStep;
                    // The pause menu uses helpItem and its own three items. selection is
                    // left for the text page shown when the menu is closed.
                    int lastItem = this.helpItem + (rowsVisible >> 1);
                    if (lastItem >= 3) {
                        lastItem = 2;
                    }
                    for (int endY = rowY + lastItem * rowStep; endY >= bottom; endY -= rowStep) {
                        item++;
                    }
                    if (item > this.helpItem) {
                        item = this.helpItem;
                    }
                    if (item != 0) {
                        drawString(g, "{", 0, rowY - rowStep, 0, 20, 1, this.width - measureText("{", 0, false));
                    }
                    for (; item < 3; item++) {
                        int textId = 28;
                        if (item == 1) {
                            textId = 29;
                        }
                        if (item == 2) {
                            textId = 30;
                        }
                        String text = getString(textId);
                        int style = 16;
                        if (item == this.helpItem) {
                            style = 20;
                            g.setClip(0, 0, this.width, this.height);
                            int base = this.highlightColor;
                            int pulse = sin(this.tick << 4) >> 3;
                            pulse += 32;
                            g.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                            g.fillRect(0, rowY - 1, this.width, this.fontHeight + 2);
                        }
                        drawString(g, text, 0, rowY, 0, style, 1, this.width - measureText(text, 0, false));
                        rowY += rowStep;
                        if (rowY >= bottom) {
                            break;
                        }
                    }
                    if (++item < 3) {
                        drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
                    }
                } else {
                    int textY = 30 + this.fontHeight + 2;
                    int lineStep = this.fontHeight + 3;
                    int end = this.itemLabels.length;
                    int textHeight = end * lineStep - 3;
                    int available = this.height - (textY << 1) + 14;
                    int first;
                    if (textHeight > available) {
                        if (this.upHeld) {
                            this.selection--;
                            if (this.selection < 0) {
                                this.selection = 0;
                            }
                        }
                        int visible = available / lineStep;
                        if (this.downHeld) {
                            this.selection++;
                            if (this.selection >= this.itemLabels.length - visible) {
                                this.selection = this.itemLabels.length - visible;
                            }
                        }
                        end = visible + this.selection;
                        first = this.selection;
                    } else {
                        first = 0;
                        textY = (this.height - textHeight) >> 1;
                    }
                    if (this.selection > 0) {
                        drawString(g, "{", 0, textY - this.fontHeight - 1, 0, 16, 1, this.width - measureText("{", 0, false));
                    }
                    for (; first < end; first++) {
                        drawString(g, this.itemLabels[first], 0, textY, 0, 16, 1, this.width - measureText(this.itemLabels[first], 0, false));
                        textY += lineStep;
                    }
                    if (first != this.itemLabels.length) {
                        drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
                    }
                }
            } else if (this.screen == 18) {
                // Text page with string 150, scrolled like screen 21.
                drawHeader(g, 31);
                int textY = 30 + this.fontHeight + 2;
                int lineStep = this.fontHeight + 3;
                int end = this.itemLabels.length;
                int textHeight = end * lineStep - 3;
                int available = this.height - (textY << 1) + 14;
                int first;
                if (textHeight > available) {
                    if (this.upHeld) {
                        this.selection--;
                        if (this.selection < 0) {
                            this.selection = 0;
                        }
                    }
                    int visible = available / lineStep;
                    if (this.downHeld) {
                        this.selection++;
                        if (this.selection >= this.itemLabels.length - visible) {
                            this.selection = this.itemLabels.length - visible;
                        }
                    }
                    end = visible + this.selection;
                    first = this.selection;
                } else {
                    first = 0;
                    textY = (this.height - textHeight) >> 1;
                }
                if (this.selection > 0) {
                    drawString(g, "{", 0, textY - this.fontHeight - 1, 0, 16, 1, this.width - measureText("{", 0, false));
                }
                for (; first < end; first++) {
                    drawString(g, this.itemLabels[first], 0, textY, 0, 16, 1, this.width - measureText(this.itemLabels[first], 0, false));
                    textY += lineStep;
                }
                if (first != this.itemLabels.length) {
                    drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
                }
            } else if (this.screen == 20 || this.screen == 23 || this.screen == 24) {
                // Text pages for practice, challenge briefing and locked challenges; screen 20 has
                // its own header.
                if (this.screen != 23 && this.screen != 24) {
                    drawHeader(g, 23);
                } else {
                    drawHeader(g, 27);
                }
                int textY = 30 + this.fontHeight + 2;
                int lineStep = this.fontHeight + 3;
                int end = this.itemLabels.length;
                int textHeight = end * lineStep - 3;
                int available = this.height - (textY << 1) + 14;
                int first;
                if (textHeight > available) {
                    if (this.upHeld) {
                        this.selection--;
                        if (this.selection < 0) {
                            this.selection = 0;
                        }
                    }
                    int visible = available / lineStep;
                    if (this.downHeld) {
                        this.selection++;
                        if (this.selection >= this.itemLabels.length - visible) {
                            this.selection = this.itemLabels.length - visible;
                        }
                    }
                    end = visible + this.selection;
                    first = this.selection;
                } else {
                    first = 0;
                    textY = (this.height - textHeight) >> 1;
                }
                if (this.selection > 0) {
                    drawString(g, "{", 0, textY - this.fontHeight - 1, 0, 16, 1, this.width - measureText("{", 0, false));
                }
                for (; first < end; first++) {
                    drawString(g, this.itemLabels[first], 0, textY, 0, 16, 1, this.width - measureText(this.itemLabels[first], 0, false));
                    textY += lineStep;
                }
                if (first != this.itemLabels.length) {
                    drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
                }
            }
        }
        // The soft-key bar is drawn last, over everything.
        if (this.softKeysShown) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.barColor);
            g.fillRect(0, this.height - this.softBarHeight, this.width, this.softBarHeight);
            g.setColor(this.frameColor);
            g.fillRect(0, this.height - this.softBarHeight - 1, this.width, 1);
            if (this.centerLabel == "") {
                int margin = 2;
                int labelY = this.height - this.fontHeight - 2;
                int font = 0;
                if (this.leftSoftText != "") {
                    drawString(g, this.leftSoftText, margin, labelY, font, 16, 0, 0);
                }
                if (this.rightLabel != "") {
                    // Right label: align 2 places its right end 2 pixels inside the screen edge.
                    drawString(g, this.rightLabel, -margin, labelY, font, 16, 2, this.width - measureText(this.rightLabel, font, false));
                }
            } else {
                int labelY = this.height - this.fontHeight - 2;
                int font = 0;
                int labelWidth = measureText(this.centerLabel, font, false);
                drawString(g, this.centerLabel, (this.width - labelWidth) >> 1, labelY, font, 16, 0, 0);
            }
        }
    }

    /**
     * One frame of the race (screen 13); updateState has already counted tick up. A negative tick
     * is the time before the start: the intro panel (tick -36) waits for FIRE, the left soft key
     * or another key, then the 3-2-1 countdown runs up to 0. From 0 on the clocks run, every rider
     * drives, and after the finish finishTick counts 60 frames to the result screen of the mode.
     * The right soft key pauses: nothing moves then, FIRE or the left soft key goes on and the
     * right soft key leaves the race.
     */
    private void raceFrame() {
        if (paused) {
            // tick is held, so the countdown and the race frames stand still
            tick--;
            // Pause labels; the right key says something different in practice.
            if (gameMode == 0) {
                setLabels(109, 6, -1);
            } else {
                setLabels(109, 96, -1);
            }
            // FIRE or the left soft key resumes, and the race music comes back unless the race is
            // over.
            if (fireHeld || actionHeld) {
                fireHeld = false;
                actionHeld = false;
                paused = false;
                softKeysShown = false;
                if (!finished) {
                    playTune(3);
                }
            } else if (backHeld) {
                backHeld = false;
                // the lap records driveCar wrote are kept
                saveProgress();
                blankFirst = true;
                // practice ends only here, back at its track select; the others go to the menu
                if (gameMode == 0) {
                    setScreen(15);
                    playTune(0);
                } else {
                    setScreen(8);
                }
            }
            return;
        }
        // The right soft key pauses and stops the music. Undoing the tick step keeps the frame
        // count still.
        if (backHeld) {
            backHeld = false;
            paused = true;
            softKeysShown = true;
            stopTune();
            tick--;
            return;
        }
        if (tick < 0) {
            if (tick <= -36) {
                if (fireHeld || actionHeld || startHeld) {
                    fireHeld = false;
                    actionHeld = false;
                    startHeld = false;
                } else {
                    // Without a key press tick is set back, so the next increment leaves it at -36
                    // and the panel stays.
                    tick = -37;
                }
            }
            return;
        }
        if (!finished) {
            // Both clocks count minutes, seconds and frames, 20 frames a second (drawHud shows
            // the frames times 5). The lap clock is restarted by driveCar at every lap.
            lapFrames++;
            if (lapFrames >= 20) {
                lapFrames = 0;
                lapSeconds++;
                if (lapSeconds >= 60) {
                    lapSeconds = 0;
                    lapMinutes++;
                }
            }
            if (gameMode == 2) {
                // time attack counts down from the limit setScreen set; at 0:00:00 the race is lost
                clockFrames--;
                if (clockFrames < 0) {
                    clockFrames = 19;
                    clockSeconds--;
                    if (clockSeconds < 0) {
                        clockSeconds = 59;
                        clockMinutes--;
                    }
                }
                if (clockMinutes < 0 || (clockMinutes == 0 && clockSeconds == 0 && clockFrames == 0)) {
                    clockMinutes = 0;
                    clockSeconds = 0;
                    clockFrames = 0;
                    finished = true;
                    playTune(1);
                }
            } else {
                clockFrames++;
                if (clockFrames >= 20) {
                    clockFrames = 0;
                    clockSeconds++;
                    if (clockSeconds >= 60) {
                        clockSeconds = 0;
                        clockMinutes++;
                    }
                }
            }
        }
        // All riders drive before any collision or timer update, so each frame sees the same
        // positions.
        for (int i = 0; i < racerCount; i++) {
            driveCar(i);
        }
        // Boost and push both decay after driving. A push halves each frame, so 320 becomes 160,
        // then 80, and so on.
        for (int i = 0; i < racerCount; i++) {
            if (boostTimer[i] > 0) {
                boostTimer[i]--;
                // driveCar holds the player's up key down while boosting: let go of it at the end
                if (boostTimer[i] == 0 && i == playerIndex) {
                    upHeld = false;
                }
            }
            // a push dies away by half each frame
            pushX[i] /= 2;
            pushY[i] /= 2;
        }
        // Riders closer than 8 pixels push each other apart, along the line between them, unless
        // one is in the air, crashed or blinking after a crash.
        for (int i = 0; i < racerCount; i++) {
            for (int j = i + 1; j < racerCount; j++) {
                if (jumpSpeed[i] == 0 && jumpSpeed[j] == 0 && crashTimer[i] == -1 && crashTimer[j] == -1) {
                    int dx = posX[j] - posX[i];
                    int dy = posY[j] - posY[i];
                    // A quick box test of 8 pixels (2048) comes first, then the exact distance.
                    if (dx > -2048 && dx < 2048 && dy > -2048 && dy < 2048) {
                        int distance = sqrt(dx * dx + dy * dy);
                        if (distance < 2048) {
                            int pushStepX = 320;
                            int pushStepY = 0;
                            // Riders at the same point are pushed apart along x by the default
                            // step.
                            if (distance > 0) {
                                // The push is 320 units along the line between them. For example,
                                // dx 1024 and dy 0 at distance 1024 give 320 along x.
                                pushStepX = dx * 320 / distance;
                                pushStepY = dy * 320 / distance;
                            }
                            pushX[i] -= pushStepX;
                            pushY[i] -= pushStepY;
                            pushX[j] += pushStepX;
                            pushY[j] += pushStepY;
                        }
                    }
                }
            }
        }
        // The pickup moves to a new checkpoint (and comes back when taken) every 300 to 449 frames.
        if (pickupCount > 0 && !finished) {
            bonusTimer--;
            if (bonusTimer <= 0) {
                if (pickupCount > 1) {
                    pickupIndex = random(pickupCount);
                } else {
                    pickupIndex = 0;
                }
                bonusActive = true;
                bonusTimer = 300 + random(150);
            }
        }
        // Particles move without gravity during the race.
        stepParticles();
        if (boostTimer[playerIndex] > 0) {
            // The speed streaks run backwards along the player's heading (paintScreen turns
            // streakX to the heading) and start again ahead when they have passed.
            int size = screenWidth;
            if (size < screenHeight) {
                size = screenHeight;
            }
            int step = (speed[playerIndex] >> 7) + 2;
            for (int streak = 0; streak < streakCount; streak++) {
                streakX[streak] -= step + (streakLength[streak] >> 1);
                if (streakX[streak] + streakLength[streak] < 0) {
                    int base = size >> 4;
                    streakLength[streak] = base + random(base);
                    streakX[streak] = size;
                    streakY[streak] = random(size);
                }
            }
        }
        // Message timers: the lap message (12 from driveCar) lasts 48 frames, the gap and the
        // blinking new best lap 32 frames. drawHud runs the jumpMessage message itself.
        if (lapMessageTimer > 0 && (tick & 3) == 0) {
            lapMessageTimer--;
        }
        if (gapTimer > 0) {
            gapTimer--;
        }
        if (recordTimer > 0) {
            recordTimer--;
        }
        // During the race, ranking and the camera follow the player every frame.
        if (!finished) {
            updateRanking();
            track.scrollTo((posX[playerIndex] >> 8) - (screenWidth >> 1), (posY[playerIndex] >> 8) - (screenHeight >> 1));
            return;
        }
        // After the finish, 60 frames pass before the result screen.
        finishTick++;
        if (finishTick < 60) {
            return;
        }
        blankFirst = true;
        if (gameMode == 3) {
            // Mode 3 adds the score to the high-score table, and screen 10 blinks the new entry.
            newScorePlace = addScore(score, textBuffer.toString(), 0);
            saveProgress();
            setScreen(10);
        } else if (gameMode == 4) {
            // the same places as driveCar's music: 3rd place is enough in the first cup, 2nd in
            // the second, after that only a win
            int maxPosition = 1;
            if (currentLevel >= 1 && currentLevel < firstTierEnd) {
                maxPosition = 3;
            } else if (currentLevel >= firstTierEnd && currentLevel < secondTierEnd) {
                maxPosition = 2;
            }
            // qualified is read by screen 17's labels and by updateState when leaving it.
            qualified = finishPosition <= maxPosition;
            if (qualified) {
                // Setting 5 keeps the next track. currentLevel moves on too, as screens 17 and 16
                // read it: the first track of the next cup means a cup was won, and 1 that the
                // last track was. Progress (setting 12) opens the next cup, 4 after the last.
                int next = currentLevel + 1;
                // Qualifying moves on to the next track, and reaching a cup's last track raises
                // progress. For example, finishing track 3 with firstTierEnd 4 gives next 4 and
                // progress 1.
                int progress = 0;
                if (next == firstTierEnd) {
                    progress = 1;
                } else if (next == secondTierEnd) {
                    progress = 2;
                } else if (next == thirdTierEnd) {
                    progress = 3;
                }
                if (next > levelCount) {
                    progress = 4;
                    writeSlot(5, levelCount);
                    next = 1;
                } else {
                    writeSlot(5, next);
                }
                if (getSetting(12) < progress) {
                    writeSlot(12, progress);
                }
                currentLevel = next;
            }
            saveProgress();
            setScreen(17);
        } else if (gameMode == 5) {
            // won by the same rule as driveCar's music for the challenge in setting 6
            int challenge = getSetting(6);
            raceWon = false;
            if (challenge == 1) {
                raceWon = finishPosition <= 2;
            } else if (challenge == 2) {
                raceWon = newLapRecord;
            } else if (challenge == 3) {
                raceWon = lapsLed == totalLaps;
            } else if (challenge == 4) {
                raceWon = newLapRecord && finishPosition == 1;
            }
            if (raceWon) {
                // A won challenge moves slot 6 to the next challenge and clears the stored track
                // in slot 7.
                writeSlot(6, challenge + 1);
                writeSlot(7, -1);
            }
            saveProgress();
            setScreen(25);
        } else if (gameMode == 0) {
            saveProgress();
            setScreen(15);
        } else {
            // Screen 26 shows the race's best lap, kept by driveCar; none when time ran out first.
            if (finalFrames == -1) {
                finalMinutes = 0;
                finalSeconds = 0;
                finalFrames = 0;
            }
            saveProgress();
            setScreen(26);
        }
    }

    public void updateState() {
        // tick counts frames and is shared by the loading screen, the screen 5 timeout and
        // the screen 7 delay, so each of those screens depends on it starting low when the screen
        // is entered.
        tick++;
        // Loading screen: the steps below run in order, one step each time tick passes 2.
        if (screen == 1) {
            // Loading runs one step every few frames
            if (tick > 2) {
                // Resetting tick gives three frames between steps.
                tick = 0;
                // loadStep is the loading step. It rises by one each time a step runs, and
                // values with no branch (7, 8, 9, 11) only take up time. Step 12 clears splashImage
                // and moves on to screen 6, so any new step must use a number below 12.
                if (loadStep == 0) {
                    // The name starts as "A" padded to five characters.
                    textBuffer = new StringBuffer("A");
                    textBuffer.setLength(5);
                    // First run: write the default save data
                    if (getSetting(0) == 0) {
                        writeSlot(0, 1);
                        writeSlot(4, 1);
                        writeSlot(6, 1);
                        writeSlot(7, -1);
                        // First run seeds the high-score table with five default entries.
                        addScore(1000, "ACE  ", 0);
                        addScore(750, "BOLT ", 0);
                        addScore(500, "DASH ", 0);
                        addScore(250, "ZOOM ", 0);
                        addScore(100, "JET  ", 0);
                        // The default name is "A" followed by four spaces, saved to slots 49 to
                        // 53.
                        for (int i = 1; i < 5; i++) {
                            textBuffer.setCharAt(i, ' ');
                        }
                        for (int i = 0; i < 5; i++) {
                            writeSlot(49 + i, textBuffer.charAt(i));
                        }
                        // Each entry takes four slots starting at 13, so entry i uses 13+4i to
                        // 16+4i. For example, entry 2 uses slots 21 to 24. With a large levelCount
                        // these slots would run into 49 onward, where the name is stored.
                        for (int i = 0; i < levelCount; i++) {
                            int offset = i * 4;
                            writeSlot(13 + offset, -1);
                            writeSlot(14 + offset, -1);
                            writeSlot(15 + offset, -1);
                            writeSlot(16 + offset, 0);
                        }
                        writeSlot(12, 0);
                        writeSlot(5, 1);
                        // Slots 9, 10 and 11 get one value each from the separate ranges starting
                        // at 200, 204 and 208. For example, random(4) returning 3 stores 203
                        // in slot 9. The same three writes run again when screen 21 is left with
                        // back.
                        writeSlot(9, 200 + random(4));
                        writeSlot(10, 204 + random(4));
                        writeSlot(11, 208 + random(4));
                        saveProgress();
                    } else {
                        for (int i = 0; i < 5; i++) {
                            // Later runs read the name back from slots 49 to 53.
                            textBuffer.setCharAt(i, (char) getSetting(49 + i));
                        }
                    }
                }
                if (loadStep == 1) {
                    // Font tables before the strings, since every text drawn needs the font.
                    loadGlyphTables();
                }
                if (loadStep == 2) {
                    loadStringTable(true);
                }
                if (loadStep == 3) {
                    // Colours are read one byte each, in the field order noted at panelColor.
                    ByteReader reader = loadData("C");
                    panelColor = reader.readByte();
                    barColor = reader.readByte();
                    highlightColor = reader.readByte();
                    frameColor = reader.readByte();
                    borderColor = reader.readByte();
                    colorA = reader.readByte();
                    colorB = reader.readByte();
                    colorC = reader.readByte();
                    colorD = reader.readByte();
                    altColorA = reader.readByte();
                    altColorB = reader.readByte();
                    altColorC = reader.readByte();
                    altColorD = reader.readByte();
                    boxColor = reader.readByte();
                    blinkColor = reader.readByte();
                    gaugeColor = reader.readByte();
                    backgroundColor = reader.readByte();
                }
                if (loadStep == 4) {
                    // All soft-key labels blank during loading.
                    setLabels(-1, -1, -1);
                }
                if (loadStep == 5) {
                    softBarHeight = 11;
                }
                if (loadStep == 6) {
                    // Four tunes, indexed as playTune expects.
                    tunes = new Sprite[4];
                    tunes[0] = loadSprite("MMENU");
                    tunes[1] = loadSprite("MLOSE");
                    tunes[2] = loadSprite("MWIN");
                    tunes[3] = loadSprite("MRACE");
                }
                if (loadStep == 10) {
                    // Sprite swapping on screen 14 is turned on only when one of the BIKE files
                    // loads. When customSprites is false, the bike choice only changes colorIndex.
                    if (loadRecoloredSprite("BIKE1", "BIKE2") == null) {
                        customSprites = false;
                    } else {
                        customSprites = true;
                    }
                }
                if (loadStep == 12) {
                    splashImage = null;
                    setScreen(6);
                }
                loadStep++;
            }
        } else if (screen == 6) {
            // Back turns soundOn off and fire or action turns it on. Either choice then moves on
            // to screen 5.
            if (fireHeld || actionHeld || backHeld) {
                if (backHeld) {
                    soundOn = false;
                } else {
                    soundOn = true;
                }
                blankFirst = true;
                setScreen(5);
            }
        } else if (screen == 5) {
            // Screen 5 moves on by itself after 70 frames, counting from the tick value it
            // started with, if no key is pressed.
            if (fireHeld || actionHeld || startHeld || tick > 70) {
                setScreen(8);
            }
        } else if (screen == 7) {
            // The blank interlude lasts until tick passes 4, then the held-back screen is entered.
            if (tick > 4) {
                setScreen(pendingScreen);
            }
        } else if (screen == 10) {
            // High scores: back returns to the main menu.
            animateSparks();
            if (backHeld) {
                blankFirst = true;
                setScreen(8);
            }
        } else if (screen == 11) {
            // Name entry. Up and down move the slot, wrapping 0 to 4. Left steps the letter
            // forward and right steps it back, wrapping through space, except in the first slot,
            // which wraps A and Z.
            animateSparks();
            if (upHeld) {
                upHeld = false;
                selection--;
                if (selection < 0) {
                    selection = 4;
                }
            }
            if (downHeld) {
                downHeld = false;
                selection++;
                if (selection >= 5) {
                    selection = 0;
                }
            }
            char charAt = textBuffer.charAt(selection);
            if (leftHeld) {
                leftHeld = false;
                if (charAt == ' ') {
                    charAt = 'A';
                } else {
                    charAt++;
                    if (charAt > 'Z') {
                        if (selection == 0) {
                            charAt = 'A';
                        } else {
                            charAt = ' ';
                        }
                    }
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                if (charAt == ' ') {
                    charAt = 'Z';
                } else {
                    charAt--;
                    if (charAt < 'A') {
                        if (selection == 0) {
                            charAt = 'Z';
                        } else {
                            charAt = ' ';
                        }
                    }
                }
            }
            textBuffer.setCharAt(selection, charAt);
            // Confirm saves the name to slots 49 to 53 and goes to track select.
            if (fireHeld || actionHeld) {
                for (int i = 0; i < 5; i++) {
                    writeSlot(49 + i, textBuffer.charAt(i));
                }
                saveProgress();
                blankFirst = true;
                setScreen(15);
            }
            if (backHeld) {
                blankFirst = true;
                setScreen(8);
            }
        } else if (screen == 8) {
            // Main menu. Left and right move the selection without wrapping, and confirm opens the
            // item's screen.
            animateSparks();
            if (leftHeld) {
                leftHeld = false;
                selection--;
                if (selection < 0) {
                    selection = 0;
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                selection++;
                if (selection >= 8) {
                    selection = 7;
                }
            }
            if (actionHeld || fireHeld) {
                actionHeld = false;
                fireHeld = false;
                if (selection == 0) {
                    blankFirst = true;
                    setScreen(12);
                } else if (selection == 1) {
                    // Cup mode. A saved track other than 1 means a cup is in progress, so the
                    // continue page is shown at once by setting screen directly, without
                    // setScreen.
                    gameMode = 4;
                    if (getSetting(5) != 1) {
                        screen = 21;
                        itemLabels = getWrappedLines(107, width - 10, 16);
                        setLabels(109, 108, -1);
                        softKeysShown = true;
                        selection = 0;
                        starImage = null;
                    } else {
                        blankFirst = true;
                        setScreen(11);
                    }
                } else if (selection == 2) {
                    // Challenges need progress 4. An unfinished challenge run also gets a continue
                    // page.
                    int progress = getSetting(12);
                    blankFirst = true;
                    if (progress >= 4) {
                        gameMode = 5;
                        if (getSetting(6) != 1) {
                            screen = 22;
                            itemLabels = getWrappedLines(112, width - 10, 16);
                            setLabels(109, 108, -1);
                            softKeysShown = true;
                            selection = 0;
                            starImage = null;
                        } else {
                            setScreen(15);
                        }
                    } else {
                        setScreen(24);
                    }
                } else if (selection == 3) {
                    blankFirst = true;
                    newScorePlace = -1;
                    setScreen(10);
                } else if (selection == 4) {
                    blankFirst = true;
                    setScreen(9);
                } else if (selection == 5) {
                    blankFirst = true;
                    setScreen(19);
                } else if (selection == 6) {
                    blankFirst = true;
                    setScreen(18);
                } else if (selection == 7) {
                    // This item saves the progress first, because exitGame follows right after.
                    saveProgress();
                    exitGame();
                }
                return;
            }
        } else if (screen == 21) {
            // Cup continue page: FIRE resumes at the saved track, and back restarts the cup with
            // new rival names and track 1, then asks for a name.
            blankFirst = true;
            if (fireHeld) {
                setScreen(15);
            } else if (backHeld) {
                writeSlot(9, 200 + random(4));
                writeSlot(10, 204 + random(4));
                writeSlot(11, 208 + random(4));
                writeSlot(5, 1);
                saveProgress();
                setScreen(11);
            }
        } else if (screen == 22) {
            // Challenge continue page: FIRE resumes, and back restarts from challenge 1.
            blankFirst = true;
            if (fireHeld) {
                setScreen(15);
            } else if (backHeld) {
                writeSlot(6, 1);
                writeSlot(7, -1);
                saveProgress();
                setScreen(15);
            }
        } else if (screen == 17) {
            // Cup result: confirm goes to the cup-won screen after a cup's last track or the final
            // track, and otherwise to the next track select.
            animateSparks();
            if (!fireHeld && !actionHeld) {
                if (backHeld) {
                    blankFirst = true;
                    setScreen(8);
                }
            } else {
                blankFirst = true;
                // When qualified is set, finishing on entry 1 or on one of the three limit entries
                // leads to screen 16, and any other entry goes back to screen 15.
                if (qualified) {
                    if (currentLevel == this.firstTierEnd) {
                        setScreen(16);
                    } else if (currentLevel == secondTierEnd) {
                        setScreen(16);
                    } else if (currentLevel == thirdTierEnd) {
                        setScreen(16);
                    } else if (currentLevel == 1) {
                        setScreen(16);
                    } else {
                        setScreen(15);
                    }
                } else {
                    setScreen(15);
                }
            }
        } else if (screen == 26) {
            // Race summary: back returns to the main menu.
            animateSparks();
            if (backHeld) {
                blankFirst = true;
                setScreen(8);
            }
        } else if (screen == 25) {
            // Challenge result: once every challenge is done, the challenge run is reset and the
            // menu returns.
            animateSparks();
            if (!fireHeld && !actionHeld) {
                if (backHeld) {
                    blankFirst = true;
                    setScreen(8);
                }
            } else {
                blankFirst = true;
                if (getSetting(6) >= 5) {
                    writeSlot(6, 1);
                    writeSlot(7, -1);
                    saveProgress();
                    setScreen(8);
                } else {
                    setScreen(15);
                }
            }
        } else if (screen == 16) {
            // Cup won: after the final track (currentLevel back to 1), confirm returns to the
            // menu, and otherwise to the next cup's track select.
            animateSparks();
            if (!fireHeld && !actionHeld) {
                if (backHeld) {
                    blankFirst = true;
                    setScreen(8);
                }
            } else {
                blankFirst = true;
                if (currentLevel == 1) {
                    setScreen(8);
                } else {
                    setScreen(15);
                }
            }
        } else if (screen == 15) {
            // Track select screen.
            animateSparks();
            // Mode 0 only cycles through entries 1 to levelCount. Modes 4 and 5 take no changes
            // here. Mode 3 keeps selection where it is but still allows the up and down
            // changes below.
            if (gameMode == 0) {
                if (downHeld) {
                    downHeld = false;
                    currentLevel++;
                    if (currentLevel > levelCount) {
                        currentLevel = 1;
                    }
                }
                if (upHeld) {
                    upHeld = false;
                    currentLevel--;
                    if (currentLevel < 1) {
                        currentLevel = levelCount;
                    }
                }
            } else if (gameMode != 4 && gameMode != 5) {
                if (gameMode != 3) {
                    if (leftHeld) {
                        leftHeld = false;
                        selection--;
                        if (selection < 0) {
                            selection = 2;
                        }
                    }
                    if (this.rightHeld) {
                        this.rightHeld = false;
                        selection++;
                        if (selection > 2) {
                            selection = 0;
                        }
                    }
                }
                if (downHeld) {
                    downHeld = false;
                    if (selection == 0) {
                        currentLevel++;
                        if (currentLevel > levelCount) {
                            currentLevel = 1;
                        }
                    } else if (selection == 1) {
                        // totalLaps wraps within 1 to 5 and opponentCount wraps within 1 to 3. Mode 3
                        // later sets both to 3 when the player confirms.
                        totalLaps++;
                        if (totalLaps > 5) {
                            totalLaps = 1;
                        }
                    } else {
                        opponentCount++;
                        if (opponentCount > 3) {
                            opponentCount = 1;
                        }
                    }
                }
                if (upHeld) {
                    upHeld = false;
                    if (selection == 0) {
                        currentLevel--;
                        if (currentLevel < 1) {
                            currentLevel = levelCount;
                        }
                    } else if (selection == 1) {
                        totalLaps--;
                        if (totalLaps < 1) {
                            totalLaps = 5;
                        }
                    } else {
                        opponentCount--;
                        if (opponentCount < 1) {
                            opponentCount = 3;
                        }
                    }
                }
            }
            // Slot 12 sets the first entry that cannot be chosen. At progress 3 or more the limit
            // is levelCount+1, so every entry can be chosen. When the limit is reached, the
            // confirm label is hidden and confirm does nothing.
            int progress = getSetting(12);
            int lapLimit;
            if (progress == 0) {
                lapLimit = this.firstTierEnd;
            } else if (progress == 1) {
                lapLimit = secondTierEnd;
            } else if (progress == 2) {
                lapLimit = thirdTierEnd;
            } else {
                lapLimit = levelCount + 1;
            }
            if (currentLevel < lapLimit) {
                setLabels(4, 6, -1);
                if (fireHeld || actionHeld) {
                    blankFirst = true;
                    if (gameMode == 3) {
                        totalLaps = 3;
                        opponentCount = 3;
                    }
                    setScreen(14);
                }
            } else {
                setLabels(-1, 6, -1);
            }
            if (backHeld) {
                if (gameMode != 1 && gameMode != 2 && gameMode != 0) {
                    if (gameMode == 3) {
                        setScreen(11);
                    } else if (gameMode == 4) {
                        if (getSetting(5) == 1) {
                            setScreen(11);
                        } else {
                            setScreen(8);
                        }
                    } else if (gameMode == 5) {
                        setScreen(8);
                    }
                } else {
                    setScreen(12);
                }
            }
        } else if (screen == 14) {
            // Bike setup screen.
            animateSparks();
            // slideOffset below 0 counts back up to 0, and the confirm labels come back only when it
            // reaches 0. Input is read only when slideOffset is exactly 0.
            if (slideOffset < 0) {
                slideOffset++;
                if (slideOffset == 0) {
                    setLabels(4, 6, -1);
                }
            }
            if (slideOffset > 0) {
                slideOffset++;
                // After 12 frames the colour steps once, wrapping with &3 within 0 to 3, and
                // the matching BIKE file (1 to 4) is loaded. Then a 16-frame cooldown starts at
                // -16.
                if (slideOffset > 12) {
                    if (colorForward) {
                        colorIndex++;
                    } else {
                        colorIndex--;
                    }
                    colorIndex &= 3;
                    if (customSprites) {
                        bikeFrames = recolorSprite(bikeFrames, new StringBuffer().append("BIKE").append(colorIndex + 1).toString());
                        bikeRenderer.frames = bikeFrames;
                        Runtime.getRuntime().gc();
                    }
                    slideOffset = -16;
                }
            } else if (slideOffset == 0) {
                if (backHeld) {
                    setScreen(15);
                    return;
                }
                // The bike stays below the progress limit, as on screen 14 when the race setup is
                // confirmed.
                int progress = getSetting(12);
                // i is the value bikeIndex must stay below before confirm is allowed. It is 1 for
                // progress 0 and 1, matches progress from 2 to 4, and is 5 above that.
                int i;
                if (progress == 0) {
                    i = 1;
                } else if (progress == 1) {
                    i = 1;
                } else if (progress == 2) {
                    i = 2;
                } else if (progress == 3) {
                    i = 3;
                } else if (progress == 4) {
                    i = 4;
                } else {
                    i = 5;
                }
                if (bikeIndex < i) {
                    setLabels(4, 6, -1);
                    if (fireHeld || actionHeld) {
                        blankFirst = true;
                        if (gameMode == 5) {
                            setScreen(23);
                            return;
                        }
                        if (gameMode == 0) {
                            setScreen(20);
                            return;
                        }
                        setScreen(13);
                        return;
                    }
                } else {
                    setLabels(-1, 6, -1);
                }
                if (leftHeld) {
                    leftHeld = false;
                    selection--;
                    if (selection < 0) {
                        selection = 2;
                    }
                }
                if (this.rightHeld) {
                    this.rightHeld = false;
                    selection++;
                    if (selection > 2) {
                        selection = 0;
                    }
                }
                if (upHeld || downHeld) {
                    if (selection == 0) {
                        if (upHeld) {
                            colorForward = false;
                        }
                        if (downHeld) {
                            colorForward = true;
                        }
                        // When customSprites is set, the change is put off until the animation
                        // above has run. Otherwise the colour changes at once.
                        if (customSprites) {
                            slideOffset = 1;
                            setLabels(-1, -1, 11);
                        } else {
                            if (downHeld) {
                                colorIndex++;
                            }
                            if (upHeld) {
                                colorIndex--;
                            }
                            colorIndex &= 3;
                        }
                    } else if (selection == 1) {
                        if (upHeld) {
                            partIndex--;
                        }
                        if (downHeld) {
                            partIndex++;
                        }
                        // partIndex wraps within 0 to partMax, and bikeIndex wraps within 0 to
                        // bikeMax.
                        if (partIndex > partMax) {
                            partIndex = 0;
                        }
                        if (partIndex < 0) {
                            partIndex = partMax;
                        }
                    } else if (selection == 2) {
                        if (upHeld) {
                            bikeIndex--;
                        }
                        if (downHeld) {
                            bikeIndex++;
                        }
                        if (bikeIndex > bikeMax) {
                            bikeIndex = 0;
                        }
                        if (bikeIndex < 0) {
                            bikeIndex = bikeMax;
                        }
                    }
                    upHeld = false;
                    downHeld = false;
                }
                // The base fill grows with bikeIndex and is capped at 170. For example, bikeIndex 4 gives
                // 200*4/5 = 160 for power and speed, and 200*4/4 = 200 for grip, which is capped to 170.
                powerStat = 200 * bikeIndex / 5;
                speedStat = 200 * bikeIndex / 5;
                gripStat = 200 * bikeIndex / 4;
                if (powerStat > 170) {
                    powerStat = 170;
                }
                if (speedStat > 170) {
                    speedStat = 170;
                }
                if (gripStat > 170) {
                    gripStat = 170;
                }
                // Each colour changes the three bars by a different amount for each partIndex
                // step above 1. partIndex 0 reverses the sign of the change.
                if (colorIndex == 0) {
                    powerStat -= (partIndex - 1) * 20;
                    speedStat += (partIndex - 1) * 10;
                    gripStat -= (partIndex - 1) * 18;
                } else if (colorIndex == 1) {
                    powerStat += (partIndex - 1) * 15;
                    speedStat -= (partIndex - 1) * 19;
                    gripStat -= (partIndex - 1) * 8;
                } else if (colorIndex == 2) {
                    powerStat -= (partIndex - 1) * 12;
                    speedStat -= (partIndex - 1) * 8;
                    gripStat += (partIndex - 1) * 20;
                } else if (colorIndex == 3) {
                    powerStat += (partIndex - 1) * 10;
                    speedStat += (partIndex - 1) * 19;
                    gripStat -= (partIndex - 1) * 14;
                }
                powerStat += 86;
                speedStat += 86;
                gripStat += 86;
                if (powerStat > 255) {
                    powerStat = 255;
                }
                if (speedStat > 255) {
                    speedStat = 255;
                }
                if (gripStat > 255) {
                    gripStat = 255;
                }
            }
        } else if (screen == 12) {
            // Mode select: practice, single race, time attack and score mode, which first asks for
            // a name.
            animateSparks();
            if (leftHeld) {
                leftHeld = false;
                selection--;
                if (selection < 0) {
                    selection = 0;
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                selection++;
                if (selection >= 4) {
                    selection = 3;
                }
            }
            if (actionHeld || fireHeld) {
                blankFirst = true;
                if (selection == 0) {
                    gameMode = 0;
                    setScreen(15);
                } else if (selection == 1) {
                    gameMode = 1;
                    setScreen(15);
                } else if (selection == 2) {
                    gameMode = 2;
                    setScreen(15);
                } else if (selection == 3) {
                    gameMode = 3;
                    setScreen(11);
                }
                return;
            }
            if (backHeld) {
                blankFirst = true;
                setScreen(8);
            }
        } else if (screen == 9) {
            // Options: item 0 toggles the music and item 1 toggles setting 4; back saves and
            // returns.
            animateSparks();
            if (leftHeld) {
                leftHeld = false;
                selection--;
                if (selection < 0) {
                    selection = 0;
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                selection++;
                if (selection >= 2) {
                    selection = 1;
                }
            }
            if (actionHeld || fireHeld) {
                actionHeld = false;
                fireHeld = false;
                if (selection == 0) {
                    // The first branch covers soundOn being off. After that, soundMode equal to
                    // 1 turns it off with stopTune. Since every branch sets soundMode to 1, the
                    // third branch only runs when soundMode was some other value on entry.
                    if (!soundOn) {
                        soundOn = true;
                        soundMode = 1;
                        playTune(0);
                    } else if (soundMode == 1) {
                        stopTune();
                        soundMode = 1;
                        soundOn = false;
                    } else {
                        soundOn = false;
                        soundMode = 1;
                        playTune(0);
                    }
                }
                if (selection == 1) {
                    // Setting 4 is the automatic acceleration that driveCar checks for the player.
                    if (getSetting(4) == 0) {
                        writeSlot(4, 1);
                    } else {
                        writeSlot(4, 0);
                    }
                }
            }
            if (backHeld) {
                backHeld = false;
                saveProgress();
                blankFirst = true;
                setScreen(8);
            }
        } else if (screen == 13) {
            // The race runs its own frame logic.
            raceFrame();
        } else if (screen == 19) {
            // Help screen.
            animateSparks();
            if (helpListShown) {
                // helpListShown set means the three-item list is showing. Confirm shows the wrapped text
                // for the chosen item, and back from that text goes back to the list.
                if (leftHeld) {
                    leftHeld = false;
                    helpItem--;
                    if (helpItem < 0) {
                        helpItem = 2;
                    }
                }
                if (this.rightHeld) {
                    this.rightHeld = false;
                    helpItem++;
                    if (helpItem > 2) {
                        helpItem = 0;
                    }
                }
                if (fireHeld || actionHeld) {
                    helpListShown = false;
                    selection = 0;
                    if (helpItem == 0) {
                        itemLabels = getWrappedLines(153, width - 10, 16);
                    } else if (helpItem == 1) {
                        itemLabels = getWrappedLines(152, width - 10, 16);
                    } else {
                        itemLabels = getWrappedLines(151, width - 10, 16);
                    }
                    setLabels(-1, 6, -1);
                }
                if (backHeld) {
                    backHeld = false;
                    blankFirst = true;
                    setScreen(8);
                }
            } else if (backHeld) {
                // Back from a help text returns to the list, collecting garbage first because the
                // wrapped text is dropped.
                backHeld = false;
                helpListShown = true;
                Runtime runtime = Runtime.getRuntime();
                runtime.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException interrupted) {}
                runtime.gc();
                setLabels(4, 6, -1);
                return;
            }
        } else if (screen == 18) {
            // Text page: back returns to the main menu.
            animateSparks();
            if (backHeld) {
                blankFirst = true;
                setScreen(8);
            }
        } else if (screen == 20) {
            // Practice page: confirm starts the race, and back returns to the bike setup.
            animateSparks();
            if (fireHeld || actionHeld) {
                blankFirst = true;
                setScreen(13);
            }
            if (backHeld) {
                blankFirst = true;
                setScreen(14);
            }
        } else if (screen == 23) {
            // Challenge briefing: confirm starts the race, and back returns to the bike setup.
            animateSparks();
            if (fireHeld || actionHeld) {
                blankFirst = true;
                setScreen(13);
            }
            if (backHeld) {
                blankFirst = true;
                setScreen(14);
            }
        } else if (screen == 24) {
            // Locked challenges page: back returns to the main menu.
            animateSparks();
            if (backHeld) {
                blankFirst = true;
                setScreen(8);
            }
        }
    }
}
