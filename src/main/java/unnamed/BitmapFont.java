package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont extends GameCanvas
{
    private boolean initialized;
    private int mMode;
    private int lastFrame;
    private Element[] elements;
    public int elementCount;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int worldWidth;
    public int worldHeight;
    public int frameCount;
    public int tickCount;
    public int gameTime;
    public int entryCapacity;
    public int[] entryIds;
    public int[] entryKinds;
    public int[] entryX;
    public int[] entryY;
    public int[] entryFlags;
    public int particleCount;
    public int particleCapacity;
    public int[] particleColors;
    public int[] particleX;
    public int[] particleY;
    public int[] particleVelX;
    public int[] particleVelY;
    public int[] particleLife;
    private int glyphTop;
    private boolean fontLoaded;
    private Image fontImage;
    private Image fontImageWide;
    private byte[] glyphAdvance;
    private byte spaceAdvance;
    private byte lineHeight;
    private short[] glyphOffset;
    private int[] scoreTable;
    private ByteReader dataReader;
    private Image stonesImage;
    private Image backImage;
    private Image bikeImage;
    private Image flagImage;
    private int backgroundColor;
    private int accentColor;
    private int pageY;
    private int borderColor;
    private int outlineColor;
    private int frameColor;
    private int blinkColor;
    private int barColor;
    private int selectedIndex;
    private int scrollOffset;
    private int focusIndex;
    private int bottomBarHeight;
    private int menuX;
    private int menuY;
    private String leftSoftText;
    private String rightSoftText;
    private String centerText;
    private boolean bikeSelected;
    private StringBuffer textBuffer;
    public int score;
    private int fadeAlpha;
    private boolean active;
    private String[] itemLabels;
    private Track track;
    private int currentLap;
    private int mNumLaps;
    private int mNumLifes;
    private int racerCount;
    private int mDebug;
    private int tapX;
    private int tapY;
    private int[] boostTimers;
    private int speedY;
    private int totalCoins;
    private int[] carWorldX;
    private int[] carWorldY;
    private int[] dxAcc;
    private int[] checkpointIndex;
    private int[] racerSpeed;
    private int[] racerAngle;
    private int[] racerLap;
    private int[] racerPosition;
    private int[] racerLane;
    private int[] racerTargetX;
    private int[] racerTargetY;
    private int[] racerDx;
    private int[] racerDy;
    private int[] racerAccel;
    private int[] racerSteer;
    private int[] racerFrame;
    private int[] racerState;
    private int[] racerTimer;
    private int[] racerScore;
    private int[] racerCrashTimer;
    private int[] racerBoost;
    private int[] racerRank;
    private boolean[] racerActive;
    private Racer[] racers;
    private int[] racerSegment;
    private int[] racerProgress;
    private boolean[][] collisionMap;
    private int[] racerBestLap;
    private int[] racerTotalTime;
    private boolean raceStarted;
    private int playerIndex;
    private int cameraOffset;
    private Racer playerRacer;
    private OffscreenBuffer backBuffer;
    private int labelX;
    private int labelY;
    private OffscreenBuffer frameBuffer;
    private OffscreenBuffer mainBuffer;
    private boolean customSprites;
    private Image iconImage;
    private Image gaugeImage;
    private Image gaugeOverlayImage;
    private Image markerImage;
    private Image frameImage;
    private Image badgeImage;
    private Image panelImage;
    private Image arrowImage;
    private boolean bonusActive;
    private int bonusOffset;
    private int bonusLevel;
    private int bonusTimer;
    private int[] keyRepeats;
    private int[] keyTimes;
    private int keyState;
    private int iconX;
    private int iconY;
    private int labelWidth;
    private int bestLap;
    private int bonusIndex;
    private int bonusCountdown;
    private int bikeLevel;
    private int animCounter;
    private int animTick;
    private int alphaLevel;
    private int crashTimer;
    private int cooldownTimer;
    private int[] objectX;
    private int[] objectY;
    private int[] objectZ;
    private int[] objectType;
    private boolean[] objectVisible;
    private int[] objectScreenX;
    private int[] objectScreenY;
    private int[] objectWidth;
    private int[] objectHeight;
    private int objectCount;
    private int markerCapacity;
    private int[] markerX;
    private int[] markerY;
    private int[] markerType;
    private int elapsedTime;
    private int deltaMinutes;
    private int deltaSeconds;
    private int deltaTenths;
    private int fillRed;
    private int fillGreen;
    private int fillBlue;
    private int coinCount;
    private int comparisonState;
    private int level;
    private int bonusAmount;
    private int boostTimer;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private int volume;
    private boolean clipped;
    private boolean newRecord;
    private String titleText;
    private String messageText;
    private String timeText;
    private String recordText;
    private boolean rankShown;
    private boolean upgradeAvailable;
    private boolean bonusGranted;
    private int roadLeft;
    private int roadRight;
    private int roadTop;
    private int roadBottom;
    private boolean finished;
    private int scoreTotal;
    private int scoreBonus;
    private int scoreTime;
    private int scoreCoins;
    private int resultRank;
    private int resultDelay;
    private int levelCount;
    private int levelLimitLow;
    private int levelLimitMid;
    private int levelLimitHigh;

    public void initTables()
    {
        levelCount = 8;
        levelLimitLow = 4;
        levelLimitMid = 6;
        levelLimitHigh = 8;
        // fewer levels are available when the higher level files are missing
        if(loadData("L8C") == null)
        {
            if(loadData("L7C") == null)
            {
                levelCount = 6;
                levelLimitLow = 3;
                levelLimitMid = 4;
                levelLimitHigh = 6;
            } else
            {
                levelCount = 7;
                levelLimitLow = 3;
                levelLimitMid = 5;
                levelLimitHigh = 7;
            }
        }
        objectX = new int[128];
        objectType = new int[128];
        objectY = new int[128];
        objectZ = new int[128];
        objectVisible = new boolean[128];
        objectScreenX = new int[128];
        objectScreenY = new int[128];
        objectWidth = new int[128];
        objectHeight = new int[128];
        markerCapacity = 15;
        markerX = new int[markerCapacity];
        markerY = new int[markerCapacity];
        markerType = new int[markerCapacity];
        entryCapacity = 100;
        entryIds = new int[entryCapacity];
        entryKinds = new int[entryCapacity];
        entryX = new int[entryCapacity];
        entryY = new int[entryCapacity];
        entryFlags = new int[entryCapacity];
        particleCapacity = 200;
        particleColors = new int[particleCapacity];
        particleX = new int[particleCapacity];
        particleY = new int[particleCapacity];
        particleVelX = new int[particleCapacity];
        particleVelY = new int[particleCapacity];
        particleLife = new int[particleCapacity];
        carWorldX = new int[4];
        carWorldY = new int[4];
        racerSpeed = new int[4];
        racerAngle = new int[4];
        racerLap = new int[4];
        racerPosition = new int[4];
        racerLane = new int[4];
        dxAcc = new int[4];
        checkpointIndex = new int[4];
        racerTargetX = new int[4];
        racerTargetY = new int[4];
        racerDy = new int[4];
        racerSteer = new int[4];
        racerDx = new int[4];
        racerAccel = new int[4];
        racerFrame = new int[4];
        racerState = new int[4];
        racerCrashTimer = new int[4];
        racerTimer = new int[4];
        racerScore = new int[4];
        racerBoost = new int[4];
        racerRank = new int[4];
        racers = new Racer[4];
        racerActive = new boolean[4];
        racerSegment = new int[4];
        racerProgress = new int[4];
        racerBestLap = new int[4];
        racerTotalTime = new int[4];
        boostTimers = new int[4];
        labelX = 82;
        labelY = 94;
        mainBuffer = createBuffer(labelX, labelY, true, "buf");

        fillRed = 255;
        fillGreen = 255;
        fillBlue = 255;
        lastFrame = -1;
        setScreen(1);
    }

    public void setLabels(int a, int b, int c)
    {
        if(c == -1)
        {
            centerText = "";
            if(a == -1)
                leftSoftText = "";
            else
                leftSoftText = getString(a);
            if(b == -1)
                rightSoftText = "";
            else
                rightSoftText = getString(b);
        } else
        {
            centerText = getString(c);
        }
    }


    private void loadGlyphTables()
    {
        // Glyph strip bitmap; fontImageWide is drawn instead when the font kind is 12 or 20.
        fontImage = loadImage("FS1");
        fontImageWide = loadImage("FS1", "FS2");
        ByteReader reader = loadData("FS");
        // File layout: space advance, line height, then (code, advance) byte pairs ended by a byte
        // of -1.
        spaceAdvance = reader.readByte();
        lineHeight = reader.readByte();
        // Codes never listed in the file keep advance 0, so they take no horizontal room when
        // drawn or measured.
        glyphAdvance = new byte[256];
        glyphOffset = new short[256];
        for(int k = 0; k < 256; k++)
            glyphAdvance[k] = 0;

        int code = 0;
        int width = 0;
        // The loop only ends on the -1 terminator; code is masked to 0..255 and so never equals
        // -1.
        while(code != -1)
        {
            byte raw = reader.readByte();
            if(raw == -1)
                break;
            code = raw & 255;
            glyphAdvance[code] = reader.readByte();
            // Each listed glyph sits lineHeight pixels below the previous one in the strip, e.g.
            // the third glyph read gets offset 2 * lineHeight.
            glyphOffset[code] = (short)width;
            width += lineHeight;
        }
        int spaceCode = 32;
        glyphAdvance[spaceCode] = spaceAdvance;
        // A space is drawn this far up, which places the strip outside the one-line clip so
        // nothing shows; only its advance counts.
        glyphOffset[spaceCode] = 8000;
    }

    private void loadStringTable(boolean allocate)
    {
        // Pass false to reread the text file into the existing table, keeping entries whose keys
        // this file does not list.
        if(allocate)
            scoreTable = new int[256];
        dataReader = loadData("T_EN");
        // Each record is a low byte, a key byte, a high byte, then the string itself.
        int count = dataReader.readByte() & 255;
        for(int idx = 0; idx < count; idx++)
        {
            int low = dataReader.readByte() & 255;
            int key = dataReader.readByte() & 255;
            // The two value bytes form a 16-bit word: the low byte arrives first, the high byte
            // third.
            int value = (dataReader.readByte() & 255) << 8 | low;
            // Bits 16 and up hold the reader position of the string, so getString and drawStringAt
            // can seek straight to it.
            scoreTable[key] = value | dataReader.position() << 16;
            // Reading the string skips over it to reach the next record.
            dataReader.readString();
        }
    }
    public String getString(int key)
    {
        // A key that was never loaded holds 0 and seeks to the start of the file.
        dataReader.seek(scoreTable[key] >> 16);
        return dataReader.readString();
    }


    public void drawString(Graphics graphics, String text, int x, int y, int spacing, int fontKind, int align, int width)
    {
        Image font = fontImage;
        byte lineH = lineHeight;
        byte[] advance = glyphAdvance;
        short[] offset = glyphOffset;
        int length = text.length();
        if(length <= 0)
            return;
        // Kinds 0..4 are shifted up by 16, so kind 4 and kind 20 both draw with the wide image.
        if(fontKind <= 4)
            fontKind += 16;
        if(fontKind == 12 || fontKind == 20)
        {
            font = fontImageWide;
        }
        // horizontal positions are kept in 20.12 fixed point
        int extra = spacing << 12;
        if(align == 1)
            x += width >> 1;
        else
        if(align == 2)
            x += width;
        else
        if(align == 3 && length > 1)
        {
            // Justify mode spreads the free width evenly over the gaps between characters, e.g. 40
            // px free across 5 characters adds 10 px per gap.
            extra += (width << 12) / (length - 1);
            // A negative free width would overlap the glyphs, so the added spacing is held at 0
            // instead.
            if(extra < 0)
                extra = 0;
        }
        int px = x << 12;
        // The clip is one line high at y, so only the glyph shifted up to y shows out of the whole
        // strip.
        graphics.setClip(0, y, screenWidth, lineH);
        for(int i = 0; i < length; i++)
        {
            // Only the low 8 bits of each char are used, matching the 256-entry glyph tables.
            int ch = text.charAt(i) & 255;
            graphics.drawImage(font, px >> 12, y - offset[ch], 20);
            // The fractional part carries from one glyph to the next, so justified gaps add up
            // without rounding drift.
            px += (advance[ch] << 12) + extra;
        }

    }
    public void drawStringAt(Graphics graphics, int key, int x, int y, int fontKind)
    {
        // Entry layout: bits 0-1 alignment, bits 2-7 font kind, bits 8-15 spacing, bits 16+ string
        // position.
        int entry = scoreTable[key];
        int align = entry & 3;
        if(fontKind == -1)
            fontKind = entry & 252;
        int packed = entry >> 8;
        byte lineH = lineHeight;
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
            // Spacing applies between characters only, so n characters have n - 1 gaps.
            int textWidth = spacing * (length - 1);
            for(int i = 0; i < length; i++)
                textWidth += advance[text.charAt(i) & 255];

            // The width passed is the screen space left over, so centre alignment adds half of it
            // and right alignment adds all of it.
            drawString(graphics, text, x, y, spacing, fontKind, align, screenWidth - textWidth);
        }
    }
    public String[] getWrappedLines(int key, int maxWidth, int fontKind)
    {
        int entry = scoreTable[key];
        int align = entry & 3;
        if(fontKind == -1)
            fontKind = entry & 252;
        int packed = entry >> 8;
        dataReader.seek(packed >> 8);
        String raw = dataReader.readString();
        int spacing = packed & 255;
        // The alignment read from the entry goes on to wrapText along with the spacing.
        String[] lines = wrapText(raw, maxWidth, fontKind, align, spacing);
        return lines;
    }
    public String[] wrapText(String text, int maxWidth, int fontKind, int align, int spacing)
    {
        byte[] advance = glyphAdvance;
        String expanded = "";
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '<')
            {
                // Reads up to four characters past the '<', so a '<' near the end of the text goes
                // past the end of the string and throws.
                if(text.charAt(i + 1) == 'V' && text.charAt(i + 2) == 'E' && text.charAt(i + 3) == 'R' && text.charAt(i + 4) == '>')
                {
                    expanded = (new StringBuffer()).append(expanded).append(versionText).toString();
                    // The loop's own increment then steps past the '>'.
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
        int countRow = 0;
        int countCol = 0;
        int countSpan = 0;
        int alignCopy = align;
        int mLineWidth = 0;
        int countStart = 0;
        int mNextStart = 0;
        int countPad = 0;
        int mLastSpace = -1;
        int mWidthAtSpace = 0;
        int mLineCount = 0;
        String mUnusedText = "";
        int mLineBreak = 0;
        for(int mIndex = 0; mIndex < length; mIndex++)
        {
            char c = plain.charAt(mIndex);
            byte charWidth = advance[c & 255];
            if(c == ' ')
            {
                if(mLastSpace != -1)
                {
                    // A line breaks only when a later space is reached; the text after the earlier
                    // space then moves to the next line.
                    if(mLineWidth > maxWidth)
                    {
                        mLineBreak = 1;
                        int unusedLast = mLastSpace - 1;
                        mNextStart = mLastSpace + 1;
                        // Scanning restarts from that earlier space, so the words after it are
                        // measured again on the new line.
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
                // The last character gets its own check, because no space comes after it to set
                // off the break.
                if(mLastSpace != -1 && mLineWidth + charWidth > maxWidth)
                {
                    mLineBreak = 1;
                    int unusedLast = mLastSpace - 1;
                    mNextStart = mLastSpace + 1;
                    mIndex = mLastSpace;
                    mLineWidth = mWidthAtSpace;
                    mLastSpace = -1;
                }
            } else
            if(c == '\\' && mIndex < length - 1 && plain.charAt(mIndex + 1) == 'N')
                if(mLineWidth > maxWidth && mLastSpace != -1)
                {
                    mLineBreak = 1;
                    int unusedLast = mLastSpace - 1;
                    mNextStart = mLastSpace + 1;
                    mIndex = mLastSpace;
                    mLineWidth = mWidthAtSpace;
                    mLastSpace = -1;
                } else
                {
                    mLineBreak = 1;
                    int unusedLast = mIndex - 1;
                    mNextStart = mIndex + 2;
                    // Skips the N as well; the next line starts after the two-character marker.
                    mIndex++;
                    mLastSpace = -1;
                }
            int nextWidth;
            if(mLineBreak == 0 && mIndex != length - 1)
            {
                nextWidth = mLineWidth + charWidth;
            } else
            {
                if(mLineBreak == 0)
                {
                    int unusedEnd = length - 1;
                }
                mLineCount++;
                int unusedAlign = align;
                nextWidth = 0;
                mLineBreak = 0;
                int unusedStart = mNextStart;
            }
            // Spacing is added after every character, the last on a line included, so widths come
            // out one gap wider than measureText gives.
            mLineWidth = nextWidth + spacing;
        }

        String lines[] = new String[mLineCount];
        int unusedRow = 0;
        int unusedCol = 0;
        int unusedSpan = 0;
        int lineAlign = align;
        int lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        int unusedPad = 0;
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
                    if(lineWidth > maxWidth)
                    {
                        lineBreak = 1;
                        int cut = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        index = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        // Drops the overflowing word and the space before it; those characters go
                        // on the next line.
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
                    // A line ended by a forced break is not justified, so a short last line in a
                    // paragraph keeps normal spacing.
                    if(lineAlign == 3)
                        lineAlign = 0;
                }
            int nextWidth2;
            if(lineBreak == 0 && index != length - 1)
            {
                line = (new StringBuffer()).append(line).append(c).toString();
                nextWidth2 = lineWidth + charWidth;
            } else
            {
                if(lineBreak == 0)
                {
                    int unusedEnd2 = length - 1;
                    line = (new StringBuffer()).append(line).append(c).toString();
                    int unusedWidth = lineWidth + charWidth;
                }
                lines[outIndex] = line;
                outIndex++;
                // Alignment is reset for each new line, so the forced-break override covers only
                // the line it ended.
                lineAlign = align;
                nextWidth2 = 0;
                lineBreak = 0;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth2 + spacing;
        }

        return lines;
    }

    public int measureText(String text, int spacing, boolean ignored)
    {
        int length = text.length();
        // Empty text gives -spacing, since the gap count comes to -1.
        int width = (length - 1) * spacing;
        for(int i = 0; i < length; i++)
            width += glyphAdvance[text.charAt(i) & 255];

        return width;
    }
}
