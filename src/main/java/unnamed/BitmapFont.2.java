package unnamed;
import javax.microedition.lcdui.Image;

public class BitmapFont extends GameCanvas {
    private int optionValue;
    public int baseX;
    public int baseY;
    public int keyState;
    private int glyphTop;
    private boolean finished2;
    private Image frameImage;
    private Image backImage;
    private Image bikeImage;
    private Image flagImage;
    private int mode;
    private int selectedIndex;
    private int scrollOffset;
    private int focusIndex;
    private boolean bikeSelected;
    private StringBuffer textBuffer;
    public int score;
    private int fadeAlpha;
    private boolean active;
    private String[] itemLabels;
    private Cursor track;
    private int currentLap;
    private int totalLaps;
    private int lifeCount;
    private int racerCount;
    private int bestLap;
    private int bonusIndex;
    private int bonusTimer2;
    private int[] racerLaps;
    private int finishPosition;
    private int raceCounter;
    private int[] racerX;
    private int[] racerY;
    private int[] racerDeltaX;
    private int[] racerDeltaY;
    private int[] racerSpeed;
    private int[] racerVelocity;
    private int[] racerTurn;
    private int[] racerSkid;
    private int[] racerJump;
    private int[] racerHeight;
    private int[] racerTarget;
    private int[] racerSegment;
    private int[] racerProgress;
    private int[] racerCrashTimer;
    private int[] racerBoostTimer;
    private int[] racerTopSpeed;
    private int[] racerHandling;
    private int[] racerAngle;
    private int[] racerSuspension;
    private int[] racerReaction;
    private BikeRenderer[] cellObjects;
    private int[] age;
    private int[] animSpeed;
    private boolean[][] cellMask;
    private boolean finished;
    private int animFrame;
    private int difficulty;
    private BikeRenderer bikeRenderer;
    private BikeResource bikeFrames;
    private int bikeX;
    private int bikeY;
    private BikeResource backBuffer;
    private BikeResource mainBuffer;
    private boolean customSprites;
    private Image iconA;
    private Image gaugeImage;
    private Image gaugeOverlayImage;
    private Image iconD;
    private Image frameImage2;
    private Image badgeImage;
    private Image iconG;
    private Image arrowImage;
    private boolean bonusActive;
    private int checkpointC;
    private int checkpointD;
    private int borderColor2;
    private int[] checkpointX;
    private int[] checkpointY;
    private int clockHours;
    private int clockMinutes;
    private int clockSeconds;
    private int elapsedHours;
    private int elapsedMinutes;
    private int elapsedSeconds;
    private int lapHours;
    private int lapMinutes;
    private int lapSeconds;
    private int finalHours;
    private int finalMinutes;
    private int finalSeconds;
    private int segmentCount;
    private int[] keyCodes;
    private int[] keyHolds;
    private int[] keyRepeats;
    private int[] segmentLength;
    private boolean[] keyDown;
    private int[] keyPressTimes;
    private int[] keyReleaseTimes;
    private int[] keyMapped;
    private int[] keyLocked;
    private int lapTimer;
    private int particleCount;
    private int[] crowdPhase;
    private int[] crowdX;
    private int[] crowdY;
    private int bonusIndex2;
    private int leaderIndex;
    private int leaderTimer;
    private int bikeColor;
    private int engineLevel;
    private int barLevel;
    private int suspensionLevel;
    private int upgradeCursor;
    private int bikeLevel;
    private int barFillA;
    private int barFillB;
    private int barFillC;
    private boolean paused;
    private int animFrame2;
    private boolean looping;
    private boolean hasRank;
    private String captionA;
    private String captionB;
    private String captionC;
    private String captionD;
    private boolean raceWon;
    private boolean raceOver;
    private boolean newUnlock;
    private int bonusOffset;
    private int bonusLevel;
    private int bonusTimer;
    private boolean ahead;
    private int coinCount;
    private int cooldownTimer;
    private int bonusValue;
    private int boostTimer;
    private int crashTimer;
    private int comparisonState;
    private int trackCount;
    private int firstCupTracks;
    private int secondCupTracks;
    private int thirdCupTracks;

    /**
     * Tears down every screen-specific resource, then loads what the new screen needs. busy is
     * false during the switch and set true only at the end, so a half-built screen is never marked
     * ready.
     */
    public void setScreen(int screen) {
        busy = false;
        this.screen = screen;
        iconD = null;
        frameImage2 = null;
        badgeImage = null;
        iconG = null;
        backImage = null;
        bikeImage = null;
        flagImage = null;
        backBuffer = null;
        bikeFrames = null;
        iconA = null;
        gaugeImage = null;
        gaugeOverlayImage = null;
        if (bikeRenderer != null) {
            bikeRenderer.frames = null;
        }
        bikeRenderer = null;
        arrowImage = null;
        cellMask = null;
        checkpointX = null;
        checkpointY = null;
        for (int i = 0; i < racerCount; i++) {
            if (cellObjects[i] != null) {
                cellObjects[i] = null;
            }
        }
        track = null;
        // Every image, sprite and renderer reference is dropped before the collections run, so the
        // old screen's memory can be reclaimed before the next one loads.
        releaseResources();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            // The sleep between the two gc calls gives the collector time to work before the
            // second pass. An interrupt only shortens the wait.
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {}
        runtime.gc();
        bikeSelected = true;
        scrollOffset = 0;
        focusIndex = 0;
        selectedIndex = 0;
        // When finished2 is set, the requested screen is held back in glyphTop and screen 7 is
        // shown first. This branch returns early, so none of the screen-specific loading below
        // runs, and clearInput is skipped as well.
        if (finished2) {
            finished2 = false;
            glyphTop = screen;
            this.screen = 7;
            setSoftKeys(-1, -1, 11);
            busy = true;
            return;
        }
        clearInput();
        if (this.screen == 1) {
            bikeSelected = false;
            frameImage = loadImage("L1");
        } else if (this.screen == 6) {
            // Setting 3 is never left at 0. A stored 0 is replaced by 1 and written back.
            if (getSetting(3) == 0) {
                optionValue = 1;
                setSetting(3, optionValue);
            } else {
                optionValue = getSetting(3);
            }
            itemLabels = wrapText(0, this.screenWidth - 40, 16);
            bikeSelected = false;
        } else if (this.screen == 5) {
            backImage = loadImage("LG");
            bikeSelected = false;
            playMusic(0);
        } else if (this.screen == 8) {
            backImage = loadImage("BACK1");
            bikeImage = loadImage("B_STAR");
            bikeSelected = false;
            playMusic(0);
        } else if (this.screen == 17) {
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            captionA = "";
            captionB = "";
            captionC = "";
            captionD = "";
            // The player's name from textBuffer goes into the caption for finishPosition. Any
            // position beyond 3 lands in captionD.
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
            // If second collides with first, it moves to the next slot, wrapping 11 back to 9. For
            // example, first=11 and second=11 gives second=9.
            if (first == second && ++second > 11) {
                second = 9;
            }
            // third starts at 9 and is stepped past first and second twice, wrapping after each
            // step. Two rounds are needed because stepping past second can land on first. For
            // example, first=10 and second=9 gives 9 -> 10 -> 11.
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
            // The captions are compared by reference against the "" literals assigned above, and a
            // filled caption always holds a toString result. Each empty caption takes the next
            // unused slot, and first and second shift down so that no slot is used twice.
            if (captionA == "") {
                captionA = getText(getSetting(first));
                first = second;
                second = third;
            }
            if (captionB == "") {
                captionB = getText(getSetting(first));
                first = second;
                second = third;
            }
            if (captionC == "") {
                captionC = getText(getSetting(first));
                first = second;
                // fourth is assigned but never read.
                int fourth = third;
            }
            if (captionD == "") {
                captionD = getText(getSetting(first));
            }
            if (hasRank) {
                setSoftKeys(4, 96, -1);
            } else {
                setSoftKeys(97, 96, -1);
            }
        } else if (this.screen == 26) {
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            String title = getText(170);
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
            // markers for wrapString, not as Java escapes.
            String withPosition = new StringBuffer().append(title).append(" ").append(getText(positionText)).append("\\N\\N").toString();
            String withLabel = new StringBuffer().append(withPosition).append(getText(67)).append("\\N").toString();
            String withHours = new StringBuffer().append(withLabel).append(finalHours).append(":").toString();
            // Minutes and seconds are zero-padded to two digits. Hours are not padded. For
            // example, 1, 5, 7 is shown as "1:05:07".
            if (finalMinutes < 10) {
                withHours = new StringBuffer().append(withHours).append("0").toString();
            }
            String withMinutes = new StringBuffer().append(withHours).append(finalMinutes).append(":").toString();
            if (finalSeconds < 10) {
                withMinutes = new StringBuffer().append(withMinutes).append("0").toString();
            }
            itemLabels = wrapString(new StringBuffer().append(withMinutes).append(finalSeconds).toString(), this.screenWidth - 10, 16, 0, 0);
            setSoftKeys(-1, 96, -1);
        } else if (this.screen == 25) {
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            if (raceWon) {
                newUnlock = false;
                if (getSetting(6) <= 4) {
                    itemLabels = wrapText(186, this.screenWidth - 10, 16);
                } else {
                    itemLabels = wrapText(184, this.screenWidth - 10, 16);
                    if (getSetting(12) == 4) {
                        setSetting(12, 5);
                        saveSettings();
                        newUnlock = true;
                    }
                }
                setSoftKeys(4, 96, -1);
            } else {
                itemLabels = wrapText(185, this.screenWidth - 10, 16);
                setSoftKeys(97, 96, -1);
            }
        } else if (this.screen == 16) {
            backImage = loadImage("BACK1");
            flagImage = loadImage("B_FLAG");
            // The cup artwork depends on which cup boundary currentLap sits exactly on. Any other
            // track shows only the base CUP0 image.
            if (currentLap == firstCupTracks) {
                iconD = loadCombinedImage("CUP0", "CUP3");
            } else if (currentLap == secondCupTracks) {
                iconD = loadCombinedImage("CUP0", "CUP2");
            } else if (currentLap == thirdCupTracks) {
                iconD = loadCombinedImage("CUP0", "CUP1");
            } else {
                iconD = loadImage("CUP0");
            }
            itemLabels = wrapText(183, this.screenWidth - 10, 16);
            setSoftKeys(4, 96, -1);
        } else if (this.screen == 15) {
            backImage = loadImage("BACK1");
            iconD = loadImage("TRACKS");
            frameImage2 = loadImage("LOCK");
            badgeImage = null;
            // These defaults are 4 laps, 3 opponents and track 1. Modes 2 and 4 keep 4 laps, mode
            // 4 resumes the track from setting 5, and mode 5 overrides all three values below.
            currentLap = 1;
            totalLaps = 4;
            lifeCount = 3;
            if (mode == 2) {
                totalLaps = 4;
            } else if (mode == 4) {
                currentLap = getSetting(5);
                if (currentLap < firstCupTracks) {
                    badgeImage = loadCombinedImage("CUP0", "CUP3");
                } else if (currentLap < secondCupTracks) {
                    badgeImage = loadCombinedImage("CUP0", "CUP2");
                } else if (currentLap < thirdCupTracks) {
                    badgeImage = loadCombinedImage("CUP0", "CUP1");
                } else {
                    badgeImage = loadImage("CUP0");
                }
                totalLaps = 4;
            }
            if (mode == 5) {
                int progress = getSetting(12);
                if (progress == 0) {
                    // random(n) is assumed to return a value in 0..n-1. So progress 0 picks a
                    // track from 1..firstCupTracks-1, which keeps the pick inside the tracks
                    // unlocked so far.
                    currentLap = 1 + random(firstCupTracks - 1);
                } else if (progress == 1) {
                    currentLap = 1 + random(secondCupTracks - 1);
                } else if (progress == 2) {
                    currentLap = 1 + random(thirdCupTracks - 1);
                } else {
                    currentLap = 1 + random(trackCount);
                }
                // A stored setting 7 other than -1 overrides the random pick. The chosen track is
                // always written back to setting 7 below.
                if (getSetting(7) != -1) {
                    currentLap = getSetting(7);
                }
                if (getSetting(6) == 1) {
                    totalLaps = 3;
                    lifeCount = 3;
                } else if (getSetting(6) == 2) {
                    totalLaps = 1;
                    lifeCount = 0;
                } else if (getSetting(6) == 3) {
                    totalLaps = 3;
                    lifeCount = 3;
                } else if (getSetting(6) == 4) {
                    totalLaps = 3;
                    lifeCount = 3;
                }
            }
            setSetting(7, currentLap);
            saveSettings();
            setSoftKeys(4, 6, -1);
        } else if (this.screen == 14) {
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
            bikeColor = 0;
            upgradeCursor = 1;
            // Each progress level unlocks one more bike level. Progress 0 and 1 both give level 1,
            // so bikeLevel becomes 0. Anything above 4 is capped at level 5.
            bikeLevel = level - 1;
            barFillA = 2;
            barFillB = 4;
            this.engineLevel = 0;
            this.barLevel = 0;
            this.suspensionLevel = 0;
            barFillC = -8;
            backImage = loadImage("BACK1");
            iconD = loadImage("B_ENGINE");
            frameImage2 = loadImage("B_BAR");
            badgeImage = loadImage("B_SUSPENSION");
            iconG = loadImage("LOCK");
            bikeRenderer = createRenderer("BIKE", 0, 0, bikeX, bikeY, 1);
            bikeRenderer.setActive(true);
            bikeRenderer.overlay = mainBuffer;
            if (!customSprites) {
                bikeFrames = loadSprite("BIKE1");
            } else {
                bikeFrames = loadRecoloredSprite("BIKE1", new StringBuffer().append("BIKE").append(bikeColor + 1).toString());
            }
            bikeRenderer.frames = bikeFrames;
            if (mode == 1 || mode == 2 || mode == 3) {
                setSoftKeys(4, 6, -1);
            }
        } else if (this.screen == 12) {
            backImage = loadImage("BACK1");
            setSoftKeys(4, 6, -1);
        } else if (this.screen == 10) {
            backImage = loadImage("BACK1");
            if (fadeAlpha != -1) {
                selectedIndex = fadeAlpha;
                active = true;
            } else {
                active = false;
            }
            setSoftKeys(-1, 96, -1);
        } else if (this.screen == 19) {
            backImage = loadImage("BACK1");
            setSoftKeys(4, 6, -1);
            looping = true;
            animFrame2 = 0;
        } else if (this.screen == 18) {
            backImage = loadImage("BACK1");
            setSoftKeys(-1, 6, -1);
            itemLabels = wrapText(150, this.screenWidth - 10, 16);
        } else if (this.screen == 23) {
            backImage = loadImage("BACK1");
            setSoftKeys(4, 6, -1);
            String text = getText(190 + getSetting(6) - 1);
            if (getSetting(6) == 2 || getSetting(6) == 4) {
                String header = new StringBuffer().append(text).append("\\N\\N").append(getText(66)).append("\\N").toString();
                // Each track owns four consecutive settings starting at 13. Seconds are at
                // 13+offset, minutes at 14 and hours at 15. Track 3, for example, uses settings
                // 21..23. Unlike the other time strings, hours here are zero-padded.
                int offset = (currentLap - 1) * 4;
                int hours = getSetting(15 + offset);
                String withHours;
                if (hours < 10) {
                    withHours = new StringBuffer().append(header).append("0").append(hours).append(":").toString();
                } else {
                    withHours = new StringBuffer().append(header).append("").append(hours).append(":").toString();
                }
                int minutes = getSetting(14 + offset);
                String withMinutes;
                if (minutes < 10) {
                    withMinutes = new StringBuffer().append(withHours).append("0").append(minutes).append(":").toString();
                } else {
                    withMinutes = new StringBuffer().append(withHours).append("").append(minutes).append(":").toString();
                }
                int seconds = getSetting(13 + offset);
                if (seconds < 10) {
                    text = new StringBuffer().append(withMinutes).append("0").append(seconds).toString();
                } else {
                    text = new StringBuffer().append(withMinutes).append("").append(seconds).toString();
                }
            }
            itemLabels = wrapString(text, this.screenWidth - 10, 16, 0, 0);
        } else if (this.screen == 24) {
            backImage = loadImage("BACK1");
            setSoftKeys(-1, 96, -1);
            itemLabels = wrapText(194, this.screenWidth - 10, 16);
        } else if (this.screen == 20) {
            backImage = loadImage("BACK1");
            setSoftKeys(4, 6, -1);
            itemLabels = wrapText(154, this.screenWidth - 10, 16);
        } else if (this.screen == 11) {
            backImage = loadImage("BACK1");
            setSoftKeys(4, 6, -1);
        } else if (this.screen == 9) {
            backImage = loadImage("BACK1");
            setSoftKeys(-1, 96, -1);
        } else if (this.screen == 13) {
            prepareRace();
            raceWon = false;
            raceOver = false;
            bonusOffset = 0;
            backImage = loadImage("TILES");
            track = new Cursor(this, new StringBuffer().append("L").append(currentLap).toString(), this.screenWidth, screenHeight, backImage);
            bikeSelected = false;
            score = 0;
            bonusLevel = 0;
            ahead = false;
            bonusTimer = 0;
            coinCount = 0;
            cooldownTimer = 0;
            bonusValue = 0;
            boostTimer = 0;
            crashTimer = 0;
            comparisonState = 0;
            scrollOffset = -37;
            setSoftKeys(1, 2, -1);
            if (!customSprites) {
                backBuffer = loadSprite("MOTOR1");
            } else {
                backBuffer = loadRecoloredSprite("MOTOR1", new StringBuffer().append("MOTOR").append(bikeColor + 1).toString());
            }
            if (mode == 3) {
                arrowImage = loadImage("B_POINTS");
            } else {
                arrowImage = loadImage("B_SPEED");
            }
            iconA = loadImage("I_ICONS");
            gaugeImage = loadImage("I_PANEL");
            gaugeOverlayImage = loadImage("I_PANEL2");
            iconD = loadImage("GO");
            frameImage2 = loadImage("I_FLAG");
            ResourceReader reader = openResource(new StringBuffer().append("L").append(currentLap).append("C").toString());
            short startX = reader.readShort();
            short startY = reader.readShort();
            // The L<n>C resource is read in a fixed order: start x and y as shorts, then the start
            // direction (held in difficulty, 0..3), grid spacing, checkpoint count, and then the
            // checkpoint x,y pairs. Changing this order misreads every later field.
            difficulty = reader.readByte();
            int spacing = reader.readByte();
            checkpointD = reader.readByte();
            if (checkpointD == 0) {
                bonusActive = false;
                borderColor2 = 0;
            } else {
                checkpointX = new int[checkpointD];
                checkpointY = new int[checkpointD];
                bonusActive = true;
                for (int i = 0; i < checkpointD; i++) {
                    checkpointX[i] = reader.readShort();
                    checkpointY[i] = reader.readShort();
                }
                // checkpointC is the index of the active checkpoint. random is only called when
                // there is more than one checkpoint to choose from.
                if (checkpointD > 1) {
                    checkpointC = random(checkpointD);
                } else {
                    checkpointC = 0;
                }
                borderColor2 = 300 + random(150);
            }
            // tile that stands in for the start tile (13), by start direction
            int startTile = 0;
            if (difficulty == 0) {
                startTile = 42;
            }
            if (difficulty == 1) {
                startTile = 38;
            }
            if (difficulty == 2) {
                startTile = 44;
            }
            if (difficulty == 3) {
                startTile = 40;
            }
            segmentCount = 0;
            // Tiles are 8 pixels square. A pixel coordinate >>3 gives the tile index, and <<3 plus
            // 4 gives the tile centre. For example, x=100 gives tile 12 and centre 100.
            int startCol = startX >> 3;
            int startRow = startY >> 3;
            int col = startCol;
            int row = startRow;
            keyHolds[segmentCount] = (startCol << 3) + 4;
            keyRepeats[segmentCount] = (startRow << 3) + 4;
            // follow the road tiles around the loop, recording a point at every change of direction
            for (int step = 0; step < 4096; step++) {
                int upLeft = track.getTile(col - 1, row - 1);
                int left = track.getTile(col - 1, row);
                int downLeft = track.getTile(col - 1, row + 1);
                int up = track.getTile(col, row - 1);
                int here = track.getTile(col, row);
                int down = track.getTile(col, row + 1);
                int upRight = track.getTile(col + 1, row - 1);
                int right = track.getTile(col + 1, row);
                int downRight = track.getTile(col + 1, row + 1);
                // The start tile 13 is treated as the road tile for the start direction.
                // Neighbouring 13s are remapped only after step 2, so the walk cannot turn
                // straight back onto the start before it has left it.
                if (here == 13) {
                    here = startTile;
                }
                int prevCol = col;
                int prevRow = row;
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
                // Whenever the tile type changes, the finished segment's direction is stored and a
                // new corner point is begun. The corner is taken from the previous tile, or from
                // the new tile when the new one is an axis-aligned piece (38, 40, 42 or 44).
                if (nextTile != here) {
                    keyCodes[segmentCount] = here;
                    segmentCount++;
                    if (nextTile != 38 && nextTile != 42 && nextTile != 44 && nextTile != 40) {
                        keyHolds[segmentCount] = (prevCol << 3) + 4;
                        keyRepeats[segmentCount] = (prevRow << 3) + 4;
                    } else {
                        keyHolds[segmentCount] = (col << 3) + 4;
                        keyRepeats[segmentCount] = (row << 3) + 4;
                    }
                }
                // Returning to the start tile closes the loop. The last point is set to a copy of
                // point 0, so the point arrays hold segmentCount+1 entries with the first and last
                // equal.
                if (col == startCol && row == startRow) {
                    keyHolds[segmentCount] = keyHolds[0];
                    keyRepeats[segmentCount] = keyRepeats[0];
                    break;
                }
            }
            // road width per track
            int roadWidth = 80;
            if (currentLap == 1) {
                roadWidth = 60;
            }
            if (currentLap == 2) {
                roadWidth = 80;
            }
            if (currentLap == 3) {
                roadWidth = 60;
            }
            if (currentLap == 4) {
                roadWidth = 55;
            }
            if (currentLap == 5) {
                roadWidth = 50;
            }
            if (currentLap == 6) {
                roadWidth = 60;
            }
            if (currentLap == 7) {
                roadWidth = 50;
            }
            if (currentLap == 8) {
                roadWidth = 60;
            }
            int halfWidth = roadWidth >> 1;
            // half width times 1/sqrt(2), for diagonal segments
            int diagonal = halfWidth * 181 / 256;
            // Each corner's edge offset is the sum of the perpendicular vectors of the segments
            // before and after it. End points have only one neighbour, so they are pushed out by
            // an extra diagonal along the axis. keyPressTimes/keyReleaseTimes hold one edge of the
            // road and keyMapped/keyLocked hold the other.
            for (int point = 0; point <= segmentCount; point++) {
                int offsetX = 0;
                int offsetY = 0;
                if (point != 0) {
                    switch (keyCodes[point - 1]) {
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
                if (point != segmentCount) {
                    int dx = keyHolds[point + 1] - keyHolds[point];
                    int dy = keyRepeats[point + 1] - keyRepeats[point];
                    // The squared length stays 0 for a zero-length segment, so sqrt is only called
                    // with a positive value.
                    int length = dx * dx + dy * dy;
                    if (length != 0) {
                        length = sqrt(length);
                    }
                    segmentLength[point] = length;
                    switch (keyCodes[point]) {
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
                keyPressTimes[point] = keyHolds[point] + offsetX;
                keyReleaseTimes[point] = keyRepeats[point] + offsetY;
                keyMapped[point] = keyHolds[point] - offsetX;
                keyLocked[point] = keyRepeats[point] - offsetY;
            }
            for (int segment = 0; segment < segmentCount; segment++) {
                int x1 = keyMapped[segment + 1];
                int y1 = keyLocked[segment + 1];
                int x2 = keyMapped[segment];
                int y2 = keyLocked[segment];
                // keyDown marks whether a segment's two edge lines stay apart. If the quad's edges
                // cross, as at sharp corners, the flag is false.
                if (segmentsIntersect(x1, y1, keyPressTimes[segment], keyReleaseTimes[segment], x2, y2, keyPressTimes[segment + 1], keyReleaseTimes[segment + 1])) {
                    keyDown[segment] = false;
                } else {
                    keyDown[segment] = true;
                }
            }
            raceCounter = 0;
            bestLap = 20;
            bonusIndex = 32;
            bonusIndex2 = 0;
            leaderIndex = -1;
            leaderTimer = 0;
            clockHours = 0;
            clockMinutes = 0;
            clockSeconds = 0;
            elapsedHours = 0;
            elapsedMinutes = 0;
            elapsedSeconds = 0;
            lapHours = 0;
            lapMinutes = 0;
            lapSeconds = 0;
            finalHours = -1;
            finalMinutes = -1;
            finalSeconds = -1;
            if (mode == 2) {
                int trackOffset = (currentLap - 1) * 4;
                clockHours = getSetting(15 + trackOffset);
                clockMinutes = getSetting(14 + trackOffset);
                clockSeconds = 0;
                // A stored hour of -1 means there is no record, so the limit becomes one hour per
                // lap. Otherwise the record plus 5 minutes is scaled by the lap count and
                // normalised. For example, 0:50 over 3 laps gives 165 minutes, which becomes 2:45.
                if (clockHours == -1) {
                    clockHours = 1 * totalLaps;
                    clockMinutes = 0;
                } else {
                    clockMinutes += 5;
                    clockMinutes *= totalLaps;
                    clockHours *= totalLaps;
                    clockHours += clockMinutes / 60;
                    clockMinutes %= 60;
                }
            }
            paused = false;
            finished = false;
            animFrame = 0;
            // Index bonusTimer2 (0) is the player and the rest are opponents. finishPosition
            // starts at last place.
            racerCount = lifeCount + 1;
            bonusTimer2 = 0;
            finishPosition = racerCount;
            // The grid starts 1.5 spacings behind the start point, against the start direction.
            // The spacing sign is flipped where needed so that later racers line up along that
            // direction.
            int startOffset = 3 * spacing >> 1;
            int gridX = startX;
            int gridY = startY;
            if (difficulty <= 1) {
                if (difficulty == 0) {
                    gridY -= startOffset;
                } else {
                    gridY += startOffset;
                    spacing = -spacing;
                }
            } else if (difficulty == 2) {
                gridX -= startOffset;
            } else {
                gridX += startOffset;
                spacing = -spacing;
            }
            // cellMask, like every per-racer array, must have room for racerCount entries, which
            // is at most lifeCount+1.
            cellMask = new boolean[racerCount][segmentCount];
            for (int racer = 0; racer < racerCount; racer++) {
                racerLaps[racer] = 0;
                for (int segment = 0; segment < segmentCount; segment++) {
                    cellMask[racer][segment] = false;
                }
                cellObjects[racer] = createRenderer("MOTOR", 0, 0, bestLap, bonusIndex, 1);
                if (racer != bonusTimer2 && customSprites) {
                    // Opponents cycle through the four MOTOR colours, offset from the player's
                    // colour.
                    int color = (bikeColor + racer & 3) + 1;
                    cellObjects[racer].frames = recolorSprite(backBuffer, new StringBuffer().append("MOTOR").append(color).toString());
                } else {
                    cellObjects[racer].frames = backBuffer;
                }
                cellObjects[racer].overlay = mainBuffer;
                for (int layer = 0; layer < 10; layer++) {
                    cellObjects[racer].setLayer(layer, false);
                }
                cellObjects[racer].setLayer(0, true);
                cellObjects[racer].setActive(true);
                racerBoostTimer[racer] = 0;
                racerCrashTimer[racer] = 0;
                int engine = this.engineLevel;
                int bar = this.barLevel;
                int suspension = this.suspensionLevel;
                // opponents get random stats that grow with the track number
                if (racer != bonusTimer2) {
                    // Opponent stats rise with the track number and are clamped to 32..255. This
                    // divides by zero if trackCount is 1.
                    int engineBase = currentLap * 128 / (trackCount - 1);
                    if (currentLap < 2) {
                        engine = engineBase + (random(22) + 6);
                    } else if (currentLap < 4) {
                        engine = engineBase + (random(30) + 6);
                    } else if (currentLap < 5) {
                        engine = engineBase + (random(34) + 6);
                    } else {
                        engine = engineBase + (random(37) + 6);
                    }
                    if (engine < 32) {
                        engine = 32;
                    }
                    if (engine > 255) {
                        engine = 255;
                    }
                    int barBase = currentLap * 128 / (trackCount - 1);
                    if (currentLap < 2) {
                        bar = barBase + (random(22) + 6);
                    } else if (currentLap < 4) {
                        bar = barBase + (random(30) + 8);
                    } else if (currentLap < 5) {
                        bar = barBase + (random(34) + 11);
                    } else {
                        bar = barBase + (random(37) + 14);
                    }
                    if (bar < 32) {
                        bar = 32;
                    }
                    if (bar > 255) {
                        bar = 255;
                    }
                    int suspensionBase = currentLap * 128 / (trackCount - 1);
                    if (currentLap < 2) {
                        suspension = suspensionBase + (random(22) + 6);
                    } else if (currentLap < 4) {
                        suspension = suspensionBase + (random(30) + 8);
                    } else if (currentLap < 5) {
                        suspension = suspensionBase + (random(34) + 11);
                    } else {
                        suspension = suspensionBase + (random(37) + 14);
                    }
                    if (suspension < 32) {
                        suspension = 32;
                    }
                    if (suspension > 255) {
                        suspension = 255;
                    }
                }
                // For example, engine 255 gives top speed 5*20/8 = 12, and bar 255 gives handling
                // 5*1792/8 = 1120. The 1792 cap applies after this scaling.
                racerTopSpeed[racer] = 5 * (14 + 6 * engine / 255) / 8;
                racerHandling[racer] = 5 * (1536 + 256 * bar / 255) / 8;
                racerReaction[racer] = 3 * (512 + random(4608)) / 4;
                racerSuspension[racer] = 4 * (12 + 5 * suspension / 255) / 3;
                if (racer != bonusTimer2) {
                    int trackOffset = (currentLap - 1) * 4;
                    // Opponent speed and suspension are scaled by (50+4*(track-1))/60. That is 5/6
                    // on track 1, and they reach full value from track 3 onward.
                    racerTopSpeed[racer] = (50 + trackOffset) * racerTopSpeed[racer] / 60;
                    racerSuspension[racer] = (50 + trackOffset) * racerSuspension[racer] / 60;
                }
                if (racerHandling[racer] > 1792) {
                    racerHandling[racer] = 1792;
                }
                // racerAngle is on a 1024-unit circle (0, 256, 512, 768), matched to the sprite
                // direction and flip for each start direction.
                if (difficulty == 0) {
                    racerAngle[racer] = 768;
                    cellObjects[racer].direction = 4;
                    cellObjects[racer].flipped = true;
                } else if (difficulty == 1) {
                    racerAngle[racer] = 256;
                    cellObjects[racer].direction = 4;
                    cellObjects[racer].flipped = false;
                } else if (difficulty == 2) {
                    racerAngle[racer] = 0;
                    cellObjects[racer].direction = 0;
                    cellObjects[racer].flipped = false;
                } else {
                    racerAngle[racer] = 512;
                    cellObjects[racer].direction = 8;
                    cellObjects[racer].flipped = false;
                }
                cellObjects[racer].refresh();
                racerSegment[racer] = 0;
                // Racer positions are fixed point with 8 fraction bits.
                racerX[racer] = gridX << 8;
                racerY[racer] = gridY << 8;
                this.racerSpeed[racer] = 0;
                racerVelocity[racer] = 0;
                racerTurn[racer] = 0;
                racerSkid[racer] = 0;
                racerJump[racer] = 0;
                racerHeight[racer] = 0;
                racerTarget[racer] = -1;
                racerDeltaX[racer] = 0;
                racerDeltaY[racer] = 0;
                racerProgress[racer] = 0;
                animSpeed[racer] = 1;
                age[racer] = 0;
                if (difficulty <= 1) {
                    gridY += spacing;
                } else {
                    gridX += spacing;
                }
            }
            cellObjects[bonusTimer2].setLayer(1, true);
            updateRanking();
            int size = this.screenWidth;
            if (size < screenHeight) {
                size = screenHeight;
            }
            lapTimer = 0;
            // Crowd particles are spread over the larger screen dimension, so they cover both
            // orientations.
            for (int particle = 0; particle < particleCount; particle++) {
                int base = size >> 4;
                crowdY[particle] = base + random(base);
                crowdX[particle] = random(size);
                crowdPhase[particle] = random(size);
            }
            track.scrollTo((racerX[bonusTimer2] >> 8) - (this.screenWidth >> 1), (racerY[bonusTimer2] >> 8) - (screenHeight >> 1));
            if (mode == 2) {
                String title = getText(175);
                String withHours = new StringBuffer().append(title).append(" ").append(clockHours).append(":").toString();
                if (clockMinutes < 10) {
                    withHours = new StringBuffer().append(withHours).append("0").toString();
                }
                String withMinutes = new StringBuffer().append(withHours).append(clockMinutes).append(":").toString();
                if (clockSeconds < 10) {
                    withMinutes = new StringBuffer().append(withMinutes).append("0").toString();
                }
                itemLabels = wrapString(new StringBuffer().append(withMinutes).append(clockSeconds).toString(), this.screenWidth - 16, 16, 0, 0);
            } else {
                itemLabels = wrapText(160 + random(3), this.screenWidth - 16, 16);
            }
            playMusic(3);
        }
        busy = true;
    }
}
