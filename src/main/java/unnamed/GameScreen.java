package unnamed;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas {
    private boolean enabled;
    private int bonusIndex2;
    private Sprite[] menuImages;
    public int baseColor;
    public int baseX;
    public int baseY;
    public int colorD;
    public int altColorA;
    public int altColorB;
    public int altColorC;
    public int altColorD;
    public int keyState;
    private int glyphTop;
    private boolean finished2;
    private int[] scoreTable;
    private Image frameImage;
    private Image bikeImage;
    private int mode;
    private int backgroundColor2;
    private int accentColor;
    private int barColor2;
    private int borderColor;
    private int outlineColor;
    private int frameColor;
    private int blinkColor;
    private int barColor;
    private int backgroundColor;
    private int selectedIndex;
    private int scrollOffset;
    private int focusIndex;
    private int bottomBarHeight;
    private boolean bikeSelected;
    private StringBuffer textBuffer;
    private int fadeAlpha;
    private String[] itemLabels;
    private int currentLap;
    private int totalLaps;
    private int lifeCount;
    private int[] carWorldY;
    private BikeRenderer bikeRenderer;
    private BikeResource bikeFrames;
    private boolean customSprites;
    private int bikeLevel;
    private int barFillA;
    private int barFillB;
    private int barFillC;
    private int alphaLevel;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int animTimer;
    private boolean clipped;
    private int animFrame2;
    private boolean looping;
    private boolean hasRank;
    private int entryCount;
    private int glyphHeightSmall;
    private int glyphHeightLarge;
    private int glyphHeightMax;
    /**
     * Advances the screen state machine by one frame: reads the held-key flags and the saved
     * settings, then moves between screens with setScreen or a direct assignment to screen.
     * Several branches clear a key flag once they handle it, so one press moves a selection by one
     * step and not once per frame.
     */
    public void updateState() {
        // scrollOffset counts frames and is shared by the loading screen, the screen 5 timeout and
        // the screen 7 delay, so each of those screens depends on it starting low when the screen
        // is entered.
        scrollOffset++;
        if (screen == 1) {
            // Loading runs one step every few frames
            if (scrollOffset > 2) {
                scrollOffset = 0;
                // focusIndex is the loading step. It rises by one each time a step runs, and
                // values with no branch (7, 8, 9, 11) only take up time. Step 12 clears frameImage
                // and moves on to screen 6, so any new step must use a number below 12.
                if (focusIndex == 0) {
                    textBuffer = new StringBuffer("A");
                    textBuffer.setLength(5);
                    // First run: write the default save data
                    if (getSetting(0) == 0) {
                        writeSlot(0, 1);
                        writeSlot(4, 1);
                        writeSlot(6, 1);
                        writeSlot(7, -1);
                        addScore(1000, "ACE  ", 0);
                        addScore(750, "BOLT ", 0);
                        addScore(500, "DASH ", 0);
                        addScore(250, "ZOOM ", 0);
                        addScore(100, "JET  ", 0);
                        // Index 0 stays 'A' and the other four become spaces, giving the default
                        // name "A    ". Slots 49 to 53 hold this name, one character per slot.
                        for (int i = 1; i < 5; i++) {
                            textBuffer.setCharAt(i, ' ');
                        }
                        for (int i = 0; i < 5; i++) {
                            writeSlot(49 + i, textBuffer.charAt(i));
                        }
                        // Each entry takes four slots starting at 13, so entry i uses 13+4i to
                        // 16+4i. For example, entry 2 uses slots 21 to 24. With a large entryCount
                        // these slots would run into 49 onward, where the name is stored.
                        for (int i = 0; i < entryCount; i++) {
                            int offset = i * 4;
                            writeSlot(13 + offset, -1);
                            writeSlot(14 + offset, -1);
                            writeSlot(15 + offset, -1);
                            writeSlot(16 + offset, 0);
                        }
                        writeSlot(12, 0);
                        writeSlot(5, 1);
                        // Slots 9, 10 and 11 get one value each from the separate ranges starting
                        // at 200, 204 and 208. For example, randomValue(4) returning 3 stores 203
                        // in slot 9. The same three writes run again when screen 21 is left with
                        // back.
                        writeSlot(9, 200 + randomValue(4));
                        writeSlot(10, 204 + randomValue(4));
                        writeSlot(11, 208 + randomValue(4));
                        // The defaults are stored only after every slot is written, so
                        // getSetting(0) is read before any of them. On a later start, slot 0 equal
                        // to 1 takes the else branch and loads the saved name.
                        saveProgress();
                    } else {
                        for (int i = 0; i < 5; i++) {
                            textBuffer.setCharAt(i, (char) getSetting(49 + i));
                        }
                    }
                }
                if (focusIndex == 1) {
                    loadGlyphTables();
                }
                if (focusIndex == 2) {
                    loadStringTable(true);
                }
                if (focusIndex == 3) {
                    // The 17 reads must stay in this exact order, because each field takes the
                    // next byte from "C". Adding or moving a field shifts every value after it.
                    ByteReader reader = openReader("C");
                    backgroundColor2 = reader.readByte();
                    accentColor = reader.readByte();
                    barColor2 = reader.readByte();
                    borderColor = reader.readByte();
                    outlineColor = reader.readByte();
                    baseColor = reader.readByte();
                    baseX = reader.readByte();
                    baseY = reader.readByte();
                    colorD = reader.readByte();
                    altColorA = reader.readByte();
                    altColorB = reader.readByte();
                    altColorC = reader.readByte();
                    altColorD = reader.readByte();
                    frameColor = reader.readByte();
                    blinkColor = reader.readByte();
                    barColor = reader.readByte();
                    backgroundColor = reader.readByte();
                }
                if (focusIndex == 4) {
                    setLabels(-1, -1, -1);
                }
                if (focusIndex == 5) {
                    bottomBarHeight = 11;
                }
                if (focusIndex == 6) {
                    menuImages = new Sprite[4];
                    menuImages[0] = loadSprite("MMENU");
                    menuImages[1] = loadSprite("MLOSE");
                    menuImages[2] = loadSprite("MWIN");
                    menuImages[3] = loadSprite("MRACE");
                }
                if (focusIndex == 10) {
                    // Sprite swapping on screen 14 is turned on only when one of the BIKE files
                    // loads. When customSprites is false, the bike choice only changes bikeLevel.
                    if (loadFirstSprite("BIKE1", "BIKE2") == null) {
                        customSprites = false;
                    } else {
                        customSprites = true;
                    }
                }
                if (focusIndex == 12) {
                    frameImage = null;
                    setScreen(6);
                }
                focusIndex++;
            }
        } else if (screen == 6) {
            // Back turns enabled off and fire or action turns it on. Either choice then moves on
            // to screen 5.
            if (fireHeld || actionHeld || backHeld) {
                if (backHeld) {
                    enabled = false;
                } else {
                    enabled = true;
                }
                finished2 = true;
                setScreen(5);
            }
        } else if (screen == 5) {
            // Screen 5 moves on by itself after 70 frames, counting from the scrollOffset value it
            // started with, if no key is pressed.
            if (fireHeld || actionHeld || startHeld || scrollOffset > 70) {
                setScreen(8);
            }
        } else if (screen == 7) {
            if (scrollOffset > 4) {
                setScreen(glyphTop);
            }
        } else if (screen == 10) {
            initMarkers();
            if (backHeld) {
                finished2 = true;
                setScreen(8);
            }
        } else if (screen == 11) {
            initMarkers();
            // The five name positions wrap around in both directions, so moving up from position 0
            // goes to position 4.
            if (upHeld) {
                upHeld = false;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 4;
                }
            }
            if (downHeld) {
                downHeld = false;
                selectedIndex++;
                if (selectedIndex >= 5) {
                    selectedIndex = 0;
                }
            }
            char charAt = textBuffer.charAt(selectedIndex);
            // Left steps the letter forward and right steps it back, each wrapping through a
            // space. Position 0 skips the space, so the name always starts with a letter. For
            // example, 'Z' at position 0 goes to 'A', while 'Z' at position 2 goes to ' '.
            if (leftHeld) {
                leftHeld = false;
                if (charAt == ' ') {
                    charAt = 'A';
                } else {
                    charAt++;
                    if (charAt > 'Z') {
                        if (selectedIndex == 0) {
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
                        if (selectedIndex == 0) {
                            charAt = 'Z';
                        } else {
                            charAt = ' ';
                        }
                    }
                }
            }
            textBuffer.setCharAt(selectedIndex, charAt);
            // The name is saved only on confirm. Back leaves slots 49 to 53 as they were, even
            // though textBuffer already holds the edits.
            if (fireHeld || actionHeld) {
                for (int i = 0; i < 5; i++) {
                    writeSlot(49 + i, textBuffer.charAt(i));
                }
                saveProgress();
                finished2 = true;
                setScreen(15);
            }
            if (backHeld) {
                finished2 = true;
                setScreen(8);
            }
        } else if (screen == 8) {
            initMarkers();
            if (leftHeld) {
                leftHeld = false;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                selectedIndex++;
                // The main menu has eight items that clamp at 0 and 7 instead of wrapping. Each
                // item below matches one index.
                if (selectedIndex >= 8) {
                    selectedIndex = 7;
                }
            }
            if (actionHeld || fireHeld) {
                actionHeld = false;
                fireHeld = false;
                if (selectedIndex == 0) {
                    finished2 = true;
                    setScreen(12);
                } else if (selectedIndex == 1) {
                    mode = 4;
                    // Slot 5 not equal to 1 means the screen 21 text has not been confirmed yet.
                    // screen is set directly here instead of through setScreen, so the wrapped
                    // text and labels set on the next lines stay as they are.
                    if (getSetting(5) != 1) {
                        screen = 21;
                        itemLabels = getWrappedLines(107, width - 10, 16);
                        setLabels(109, 108, -1);
                        bikeSelected = true;
                        selectedIndex = 0;
                        bikeImage = null;
                    } else {
                        finished2 = true;
                        setScreen(11);
                    }
                } else if (selectedIndex == 2) {
                    int progress = getSetting(12);
                    finished2 = true;
                    // Mode 5 opens only when slot 12 is at least 4. Below that, screen 24 is shown
                    // instead.
                    if (progress >= 4) {
                        mode = 5;
                        if (getSetting(6) != 1) {
                            screen = 22;
                            itemLabels = getWrappedLines(112, width - 10, 16);
                            setLabels(109, 108, -1);
                            bikeSelected = true;
                            selectedIndex = 0;
                            bikeImage = null;
                        } else {
                            setScreen(15);
                        }
                    } else {
                        setScreen(24);
                    }
                } else if (selectedIndex == 3) {
                    finished2 = true;
                    fadeAlpha = -1;
                    setScreen(10);
                } else if (selectedIndex == 4) {
                    finished2 = true;
                    setScreen(9);
                } else if (selectedIndex == 5) {
                    finished2 = true;
                    setScreen(19);
                } else if (selectedIndex == 6) {
                    finished2 = true;
                    setScreen(18);
                } else if (selectedIndex == 7) {
                    // This item saves the progress first, because resetGame follows right after.
                    saveProgress();
                    resetGame();
                }
                return;
            }
        } else if (screen == 21) {
            finished2 = true;
            if (fireHeld) {
                setScreen(15);
            } else if (backHeld) {
                // Backing out of screen 21 rolls slots 9 to 11 again and sets slot 5 to 1, so the
                // next time this menu item is chosen it goes straight to screen 11.
                writeSlot(9, 200 + randomValue(4));
                writeSlot(10, 204 + randomValue(4));
                writeSlot(11, 208 + randomValue(4));
                writeSlot(5, 1);
                saveProgress();
                setScreen(11);
            }
        } else if (screen == 22) {
            finished2 = true;
            if (fireHeld) {
                setScreen(15);
            } else if (backHeld) {
                writeSlot(6, 1);
                writeSlot(7, -1);
                saveProgress();
                setScreen(15);
            }
        } else if (screen == 17) {
            initMarkers();
            if (!fireHeld && !actionHeld) {
                if (backHeld) {
                    finished2 = true;
                    setScreen(8);
                }
            } else {
                finished2 = true;
                // When hasRank is set, finishing on entry 1 or on one of the three limit entries
                // leads to screen 16, and any other entry goes back to screen 15.
                if (hasRank) {
                    if (currentLap == this.glyphHeightSmall) {
                        setScreen(16);
                    } else if (currentLap == glyphHeightLarge) {
                        setScreen(16);
                    } else if (currentLap == glyphHeightMax) {
                        setScreen(16);
                    } else if (currentLap == 1) {
                        setScreen(16);
                    } else {
                        setScreen(15);
                    }
                } else {
                    setScreen(15);
                }
            }
        } else if (screen == 26) {
            initMarkers();
            if (backHeld) {
                finished2 = true;
                setScreen(8);
            }
        } else if (screen == 25) {
            initMarkers();
            if (!fireHeld && !actionHeld) {
                if (backHeld) {
                    finished2 = true;
                    setScreen(8);
                }
            } else {
                finished2 = true;
                // Slot 6 at 5 or more resets slots 6 and 7 to the values they get on first run,
                // then returns to the main menu.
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
            initMarkers();
            if (!fireHeld && !actionHeld) {
                if (backHeld) {
                    finished2 = true;
                    setScreen(8);
                }
            } else {
                finished2 = true;
                if (currentLap == 1) {
                    setScreen(8);
                } else {
                    setScreen(15);
                }
            }
        } else if (screen == 15) {
            initMarkers();
            // Mode 0 only cycles through entries 1 to entryCount. Modes 4 and 5 take no changes
            // here. Mode 3 keeps selectedIndex where it is but still allows the up and down
            // changes below.
            if (mode == 0) {
                if (downHeld) {
                    downHeld = false;
                    currentLap++;
                    if (currentLap > entryCount) {
                        currentLap = 1;
                    }
                }
                if (upHeld) {
                    upHeld = false;
                    currentLap--;
                    if (currentLap < 1) {
                        currentLap = entryCount;
                    }
                }
            } else if (mode != 4 && mode != 5) {
                if (mode != 3) {
                    if (leftHeld) {
                        leftHeld = false;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 2;
                        }
                    }
                    if (this.rightHeld) {
                        this.rightHeld = false;
                        selectedIndex++;
                        if (selectedIndex > 2) {
                            selectedIndex = 0;
                        }
                    }
                }
                if (downHeld) {
                    downHeld = false;
                    if (selectedIndex == 0) {
                        currentLap++;
                        if (currentLap > entryCount) {
                            currentLap = 1;
                        }
                    } else if (selectedIndex == 1) {
                        // totalLaps wraps within 1 to 5 and lifeCount wraps within 1 to 3. Mode 3
                        // later sets both to 3 when the player confirms.
                        totalLaps++;
                        if (totalLaps > 5) {
                            totalLaps = 1;
                        }
                    } else {
                        lifeCount++;
                        if (lifeCount > 3) {
                            lifeCount = 1;
                        }
                    }
                }
                if (upHeld) {
                    upHeld = false;
                    if (selectedIndex == 0) {
                        currentLap--;
                        if (currentLap < 1) {
                            currentLap = entryCount;
                        }
                    } else if (selectedIndex == 1) {
                        totalLaps--;
                        if (totalLaps < 1) {
                            totalLaps = 5;
                        }
                    } else {
                        lifeCount--;
                        if (lifeCount < 1) {
                            lifeCount = 3;
                        }
                    }
                }
            }
            // Slot 12 sets the first entry that cannot be chosen. At progress 3 or more the limit
            // is entryCount+1, so every entry can be chosen. When the limit is reached, the
            // confirm label is hidden and confirm does nothing.
            int progress = getSetting(12);
            int lapLimit;
            if (progress == 0) {
                lapLimit = this.glyphHeightSmall;
            } else if (progress == 1) {
                lapLimit = glyphHeightLarge;
            } else if (progress == 2) {
                lapLimit = glyphHeightMax;
            } else {
                lapLimit = entryCount + 1;
            }
            if (currentLap < lapLimit) {
                setLabels(4, 6, -1);
                if (fireHeld || actionHeld) {
                    finished2 = true;
                    if (mode == 3) {
                        totalLaps = 3;
                        lifeCount = 3;
                    }
                    setScreen(14);
                }
            } else {
                setLabels(-1, 6, -1);
            }
            if (backHeld) {
                if (mode != 1 && mode != 2 && mode != 0) {
                    if (mode == 3) {
                        setScreen(11);
                    } else if (mode == 4) {
                        if (getSetting(5) == 1) {
                            setScreen(11);
                        } else {
                            setScreen(8);
                        }
                    } else if (mode == 5) {
                        setScreen(8);
                    }
                } else {
                    setScreen(12);
                }
            }
        } else if (screen == 14) {
            initMarkers();
            // animTimer below 0 counts back up to 0, and the confirm labels come back only when it
            // reaches 0. Input is read only when animTimer is exactly 0.
            if (animTimer < 0) {
                animTimer++;
                if (animTimer == 0) {
                    setLabels(4, 6, -1);
                }
            }
            if (animTimer > 0) {
                animTimer++;
                // After 12 frames the bike level steps once, wrapping with &3 within 0 to 3, and
                // the matching BIKE file (1 to 4) is loaded. Then a 16-frame cooldown starts at
                // -16.
                if (animTimer > 12) {
                    if (clipped) {
                        bikeLevel++;
                    } else {
                        bikeLevel--;
                    }
                    bikeLevel &= 3;
                    if (customSprites) {
                        // The returned resource is given to bikeRenderer as well, so the renderer
                        // and bikeFrames stay the same object.
                        bikeFrames = loadBike(bikeFrames, new StringBuffer().append("BIKE").append(bikeLevel + 1).toString());
                        bikeRenderer.bikeResource = bikeFrames;
                        Runtime.getRuntime().gc();
                    }
                    animTimer = -16;
                }
            } else if (animTimer == 0) {
                if (backHeld) {
                    setScreen(15);
                    return;
                }
                int progress = getSetting(12);
                // i is the value clipX must stay below before confirm is allowed. It is 1 for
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
                if (clipX < i) {
                    setLabels(4, 6, -1);
                    if (fireHeld || actionHeld) {
                        finished2 = true;
                        if (mode == 5) {
                            setScreen(23);
                            return;
                        }
                        if (mode == 0) {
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
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 2;
                    }
                }
                if (this.rightHeld) {
                    this.rightHeld = false;
                    selectedIndex++;
                    if (selectedIndex > 2) {
                        selectedIndex = 0;
                    }
                }
                if (upHeld || downHeld) {
                    if (selectedIndex == 0) {
                        if (upHeld) {
                            clipped = false;
                        }
                        if (downHeld) {
                            clipped = true;
                        }
                        // When customSprites is set, the change is put off until the animation
                        // above has run. Otherwise the level changes at once.
                        if (customSprites) {
                            animTimer = 1;
                            setLabels(-1, -1, 11);
                        } else {
                            if (downHeld) {
                                bikeLevel++;
                            }
                            if (upHeld) {
                                bikeLevel--;
                            }
                            bikeLevel &= 3;
                        }
                    } else if (selectedIndex == 1) {
                        if (upHeld) {
                            alphaLevel--;
                        }
                        if (downHeld) {
                            alphaLevel++;
                        }
                        // alphaLevel wraps within 0 to clipY, and clipX wraps within 0 to
                        // clipWidth.
                        if (alphaLevel > clipY) {
                            alphaLevel = 0;
                        }
                        if (alphaLevel < 0) {
                            alphaLevel = clipY;
                        }
                    } else if (selectedIndex == 2) {
                        if (upHeld) {
                            clipX--;
                        }
                        if (downHeld) {
                            clipX++;
                        }
                        if (clipX > clipWidth) {
                            clipX = 0;
                        }
                        if (clipX < 0) {
                            clipX = clipWidth;
                        }
                    }
                    upHeld = false;
                    downHeld = false;
                }
                // The base fill grows with clipX and is capped at 170. For example, clipX 4 gives
                // 200*4/5 = 160 for A and B, and 200*4/4 = 200 for C, which is capped to 170.
                barFillA = 200 * clipX / 5;
                barFillB = 200 * clipX / 5;
                barFillC = 200 * clipX / 4;
                if (barFillA > 170) {
                    barFillA = 170;
                }
                if (barFillB > 170) {
                    barFillB = 170;
                }
                if (barFillC > 170) {
                    barFillC = 170;
                }
                // Each bike level changes the three bars by a different amount for each alphaLevel
                // step above 1. alphaLevel 0 reverses the sign of the change.
                if (bikeLevel == 0) {
                    barFillA -= (alphaLevel - 1) * 20;
                    barFillB += (alphaLevel - 1) * 10;
                    barFillC -= (alphaLevel - 1) * 18;
                } else if (bikeLevel == 1) {
                    barFillA += (alphaLevel - 1) * 15;
                    barFillB -= (alphaLevel - 1) * 19;
                    barFillC -= (alphaLevel - 1) * 8;
                } else if (bikeLevel == 2) {
                    barFillA -= (alphaLevel - 1) * 12;
                    barFillB -= (alphaLevel - 1) * 8;
                    barFillC += (alphaLevel - 1) * 20;
                } else if (bikeLevel == 3) {
                    barFillA += (alphaLevel - 1) * 10;
                    barFillB += (alphaLevel - 1) * 19;
                    barFillC -= (alphaLevel - 1) * 14;
                }
                // The offset of 86 is added after the change and only the top is capped at 255. A
                // large negative change can still leave a value below 0.
                barFillA += 86;
                barFillB += 86;
                barFillC += 86;
                if (barFillA > 255) {
                    barFillA = 255;
                }
                if (barFillB > 255) {
                    barFillB = 255;
                }
                if (barFillC > 255) {
                    barFillC = 255;
                }
            }
        } else if (screen == 12) {
            initMarkers();
            if (leftHeld) {
                leftHeld = false;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                selectedIndex++;
                if (selectedIndex >= 4) {
                    selectedIndex = 3;
                }
            }
            if (actionHeld || fireHeld) {
                finished2 = true;
                if (selectedIndex == 0) {
                    mode = 0;
                    setScreen(15);
                } else if (selectedIndex == 1) {
                    mode = 1;
                    setScreen(15);
                } else if (selectedIndex == 2) {
                    mode = 2;
                    setScreen(15);
                } else if (selectedIndex == 3) {
                    mode = 3;
                    setScreen(11);
                }
                return;
            }
            if (backHeld) {
                finished2 = true;
                setScreen(8);
            }
        } else if (screen == 9) {
            initMarkers();
            if (leftHeld) {
                leftHeld = false;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
            }
            if (this.rightHeld) {
                this.rightHeld = false;
                selectedIndex++;
                if (selectedIndex >= 2) {
                    selectedIndex = 1;
                }
            }
            if (actionHeld || fireHeld) {
                actionHeld = false;
                fireHeld = false;
                if (selectedIndex == 0) {
                    // The first branch covers enabled being off. After that, bonusIndex2 equal to
                    // 1 turns it off with deselect. Since every branch sets bonusIndex2 to 1, the
                    // third branch only runs when bonusIndex2 was some other value on entry.
                    if (!enabled) {
                        enabled = true;
                        bonusIndex2 = 1;
                        select(0);
                    } else if (bonusIndex2 == 1) {
                        deselect();
                        bonusIndex2 = 1;
                        enabled = false;
                    } else {
                        enabled = false;
                        bonusIndex2 = 1;
                        select(0);
                    }
                }
                // Slot 4 switches between 0 and 1. The change is saved only when the player leaves
                // with back.
                if (selectedIndex == 1) {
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
                finished2 = true;
                setScreen(8);
            }
        } else if (screen == 13) {
            tick();
        } else if (screen == 19) {
            initMarkers();
            if (looping) {
                // looping set means the three-item list is showing. Confirm shows the wrapped text
                // for the chosen item, and back from that text goes back to the list.
                if (leftHeld) {
                    leftHeld = false;
                    animFrame2--;
                    if (animFrame2 < 0) {
                        animFrame2 = 2;
                    }
                }
                if (this.rightHeld) {
                    this.rightHeld = false;
                    animFrame2++;
                    if (animFrame2 > 2) {
                        animFrame2 = 0;
                    }
                }
                if (fireHeld || actionHeld) {
                    looping = false;
                    selectedIndex = 0;
                    if (animFrame2 == 0) {
                        itemLabels = getWrappedLines(153, width - 10, 16);
                    } else if (animFrame2 == 1) {
                        itemLabels = getWrappedLines(152, width - 10, 16);
                    } else {
                        itemLabels = getWrappedLines(151, width - 10, 16);
                    }
                    setLabels(-1, 6, -1);
                }
                if (backHeld) {
                    backHeld = false;
                    finished2 = true;
                    setScreen(8);
                }
            } else if (backHeld) {
                backHeld = false;
                looping = true;
                // Before the list is shown again, the garbage collector is run twice with a short
                // pause between, so the memory from the wrapped text can be freed. An interrupt
                // only shortens the pause.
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
            initMarkers();
            if (backHeld) {
                finished2 = true;
                setScreen(8);
            }
        } else if (screen == 20) {
            initMarkers();
            if (fireHeld || actionHeld) {
                finished2 = true;
                setScreen(13);
            }
            if (backHeld) {
                finished2 = true;
                setScreen(14);
            }
        } else if (screen == 23) {
            initMarkers();
            if (fireHeld || actionHeld) {
                finished2 = true;
                setScreen(13);
            }
            if (backHeld) {
                finished2 = true;
                setScreen(14);
            }
        } else if (screen == 24) {
            initMarkers();
            if (backHeld) {
                finished2 = true;
                setScreen(8);
            }
        }
    }
}
