package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen painter for the menus, text pages, track select, bike select, score table, name entry and
 * the race view; paintScreen picks one layout from state and then draws the soft-key bar over it.
 */
public class BitmapFont extends BaseCanvas {
    private boolean optionOn;
    private int optionMode;
    public int firstValue;
    public int secondValue;
    private byte fontHeight;
    private Image splashImage;
    private Image logoImage;
    private int gameMode;
    private int panelColor;
    private int barColor;
    private int highlightColor;
    private int frameColor;
    private int borderColor;
    private int boxColor;
    private int boxSelectedColor;
    private int gaugeColor;
    private int backgroundColor;
    private int selection;
    private int tick;
    private int loadProgress;
    private int softBarHeight;
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private boolean showSoftKeys;
    private StringBuffer nameBuffer;
    public int score;
    private int newEntryIndex;
    private boolean pageUp;
    private String[] lines;
    private Cursor cursor;
    private int level;
    private int lapCount;
    private int opponentCount;
    private int riderCount;
    private int spriteWidth;
    private int spriteHeight;
    private int playerIndex;
    private int[] boostTimes;
    private int finishPlace;
    private int lapMessageTimer;
    private int[] riderX;
    private int[] riderY;
    private int[] riderLift;
    private int[] riderOffsetY;
    private int[] riderFlash;
    private int[] riderAngle;
    private int[] drawOrder;
    private int[] drawKeys;
    private boolean[] riderWarning;
    private BikeRenderer[] riders;
    private int[] riderLaps;
    private boolean finished;
    private int finishTick;
    private BikeRenderer previewBike;
    private int previewWidth;
    private int previewHeight;
    private Image mainImage;
    private Image overlayImage;
    private Image frameImage;
    private Image lockImage;
    private Image markerImage;
    private boolean showMarker;
    private int markerIndex;
    private int[] markerX;
    private int[] markerY;
    private int pickupCount;
    private int trickCount;
    private int crashCount;
    private int streakCount;
    private int[] streakY;
    private int[] streakX;
    private int[] streakLength;
    private int colorIndex;
    private int speedStat;
    private int accelStat;
    private int gripStat;
    private int partIndex;
    private int bikeIndex;
    private int slideOffset;
    private boolean paused;
    private int pauseSelection;
    private boolean pauseMenuOpen;
    private boolean resultWon;
    private String firstPlaceText;
    private String secondPlaceText;
    private String thirdPlaceText;
    private String fourthPlaceText;
    private boolean summaryWon;
    private boolean showContinue;
    private int levelCount;
    private int firstTierEnd;
    private int secondTierEnd;
    private int thirdTierEnd;

    /**
     * Resets the clip to the full screen first because most branches narrow it while drawing.
     * States not matched here draw nothing but the soft-key bar, and state 7 draws nothing at all.
     */
    public void paintScreen(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        if (this.state == 1) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.splashImage, (this.width - this.splashImage.getWidth()) >> 1, (this.height - this.splashImage.getHeight()) >> 1, 20);
            g.setColor(16777215);
            int margin = 10;
            int progress = this.loadProgress;
            int steps = 12;
            // Caps progress at 12 so barX never passes the screen width.
            if (progress > steps) {
                progress = steps;
            }
            // The uncovered part of the bar grows as progress rises. Example on a 176 wide screen:
            // progress 3 of 12 gives barX 44, so the strip from 44 to 176 stays filled.
            int barX = this.width * progress / steps;
            g.fillRect(barX, this.height - 4, this.width - barX, 4);
        } else if (this.state == 6) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            int lineStep = this.fontHeight;
            lineStep += 3;
            int textHeight = this.lines.length * lineStep;
            // Centres the box, then pulls it up by one font height plus 12 so the footer row below
            // the text also fits. The top is never less than 5.
            int top = ((this.height - lineStep) >> 1) - this.fontHeight - 12;
            if (top < 5) {
                top = 5;
            }
            // When the text and footer would run into the last font height plus 6 pixels, the
            // whole box moves up by the excess. This can push top back under 5.
            int overflow = top + textHeight + 5 - (this.height - this.fontHeight - 6);
            if (overflow > 0) {
                top -= overflow;
            }
            g.setColor(this.barColor);
            int boxX = 15;
            int boxWidth = this.width - 40 + 10;
            int boxHeight = textHeight + 10 + this.fontHeight;
            g.fillRoundRect(boxX, top - 5, boxWidth, boxHeight, 10, 10);
            // The footer row starts just under the last text line. The second fill is clipped to
            // this row, so only the footer band takes panelColor and the rest keeps barColor.
            int footerY = top - 5 + textHeight + 8;
            g.setClip(0, footerY, this.width, this.height);
            g.setColor(this.panelColor);
            g.fillRoundRect(boxX, top - 5, boxWidth, boxHeight, 10, 10);
            // The full clip must be restored before the border, or the outline would only show in
            // the footer band.
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.borderColor);
            g.drawRoundRect(boxX, top - 5, boxWidth, boxHeight, 10, 10);
            for (int line = 0; line < this.lines.length; line++) {
                String text = this.lines[line];
                drawString(g, text, 0, top, 0, 16, 1, this.width - measureText(text, 0, false));
                top += lineStep;
            }
            // The left footer label sits inside the box. The right one is right-aligned to the box
            // edge with a 7 pixel inset.
            drawString(g, getString(1), boxX + 7, footerY + 1, 0, 16, 0, 0);
            String rightText = getString(2);
            drawString(g, rightText, boxX + boxWidth - 7 - measureText(rightText, 1, false), footerY + 1, 0, 16, 0, 0);
        } else if (this.state == 5) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.logoImage, (this.width - this.logoImage.getWidth()) >> 1, (this.height - this.logoImage.getHeight()) >> 1, 20);
            // Draws a text that drawStringAt takes by id 255 along the bottom line, under the
            // centred logo.
            drawStringAt(g, 255, 0, this.height - this.fontHeight - 1, -1);
        } else if (this.state == 21) {
            drawHeader(g, 26);
            int textY = 30 + this.fontHeight + 2;
            int lineStep = this.fontHeight + 3;
            int end = this.lines.length;
            // Height of the page without the gap after the last line. For example, 10 lines with
            // lineStep 11 give 107.
            int textHeight = end * lineStep - 3;
            // Room between the header-offset top and a matching bottom margin, with 14 pixels
            // given back.
            int available = this.height - (textY << 1) + 14;
            int first;
            // Scrolls only when the page does not fit. keyUp and keyDown move selection by one
            // line per paint, and selection is clamped to 0..lines.length - visible.
            if (textHeight > available) {
                if (this.keyUp) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                }
                int visible = available / lineStep;
                if (this.keyDown) {
                    this.selection++;
                    // This upper clamp can fall below 0 when visible is larger than the line
                    // count. The lower clamp only runs when keyUp is held.
                    if (this.selection >= this.lines.length - visible) {
                        this.selection = this.lines.length - visible;
                    }
                }
                end = visible + this.selection;
                first = this.selection;
            } else {
                first = 0;
                // A short page is centred vertically and starts at its first line.
                textY = (this.height - textHeight) >> 1;
            }
            // "{" above the first line and "}" below the last line seem to act as more-text arrows
            // for lines scrolled out of view.
            if (this.selection > 0) {
                drawString(g, "{", 0, textY - this.fontHeight - 1, 0, 16, 1, this.width - measureText("{", 0, false));
            }
            for (; first < end; first++) {
                drawString(g, this.lines[first], 0, textY, 0, 16, 1, this.width - measureText(this.lines[first], 0, false));
                textY += lineStep;
            }
            // After the loop, first equals end, so "}" is drawn only when lines remain below the
            // window.
            if (first != this.lines.length) {
                drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.state == 22) {
            drawHeader(g, 27);
            int textY = 30 + this.fontHeight + 2;
            int lineStep = this.fontHeight + 3;
            int end = this.lines.length;
            int textHeight = end * lineStep - 3;
            // Same scroll layout as state 21, with a different header.
            int available = this.height - (textY << 1) + 14;
            int first;
            if (textHeight > available) {
                if (this.keyUp) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                }
                int visible = available / lineStep;
                if (this.keyDown) {
                    this.selection++;
                    if (this.selection >= this.lines.length - visible) {
                        this.selection = this.lines.length - visible;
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
                drawString(g, this.lines[first], 0, textY, 0, 16, 1, this.width - measureText(this.lines[first], 0, false));
                textY += lineStep;
            }
            if (first != this.lines.length) {
                drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.state == 8) {
            drawHeader(g, 32);
            int minTop = 12;
            int bottomMargin = 16;
            int topScale = 12;
            int spacing = 4;
            // The top and row step scale with screen height in 1/128ths. For example, height 208
            // gives top 12*208>>7 = 19 and, with fontHeight 10, rowStep 14*208>>7 = 22.
            int top = topScale * this.height >> 7;
            // A logo wider than 140 pixels needs 20 more pixels above the list.
            if (this.logoImage != null && this.logoImage.getWidth() > 140) {
                top += 20;
            }
            if (top < minTop) {
                top = minTop;
            }
            int bottom = this.height - bottomMargin;
            int rowStep = (this.fontHeight + spacing) * this.height >> 7;
            // Rows never overlap, even on short screens.
            if (rowStep < this.fontHeight + 1) {
                rowStep = this.fontHeight + 1;
            }
            int rowY = top + rowStep;
            int item = 0;
            int rowsVisible = (bottom - rowY) / rowStep;
            // Aims to keep the selected item near the middle of the visible rows. It is clamped to
            // the last of the 8 items.
            int lastItem = this.selection + (rowsVisible >> 1);
            if (lastItem >= 8) {
                lastItem = 7;
            }
            // first item to show so that the selected one stays on screen
            for (int endY = rowY + lastItem * rowStep; endY >= bottom; endY -= rowStep) {
                item++;
            }
            // Never skips past the selection, so the highlighted row is always drawn.
            if (item > this.selection) {
                item = this.selection;
            }
            // "{" means items are hidden above the list.
            if (item != 0) {
                drawString(g, "{", 0, rowY - rowStep, 0, 20, 1, this.width - measureText("{", 0, false));
            }
            // Maps the item position to its text id. The order here is the menu order and must
            // match the item numbers the selection handling uses.
            for (; item < 8; item++) {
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
                    // The highlight brightness pulses with tick. The same pulse is added to each
                    // RGB byte of highlightColor, so the base colour's channels need room for
                    // about 32 plus the sine amplitude / 8 without carrying into the next byte.
                    int pulse = sin(this.tick << 4) >> 3;
                    pulse += 32;
                    g.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                    g.fillRect(0, rowY - 1, this.width, this.fontHeight + 2);
                }
                drawString(g, text, 0, rowY, 0, style, 1, this.width - measureText(text, 0, false));
                rowY += rowStep;
                // Stops once a row would reach the bottom margin.
                if (rowY >= bottom) {
                    break;
                }
            }
            // The pre-increment counts the row cut off by the break. When the loop ran to 8, item
            // becomes 9 and no arrow is drawn.
            if (++item < 8) {
                drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.state == 17) {
            if (this.resultWon) {
                drawHeader(g, 181);
            } else {
                drawHeader(g, 182);
            }
            int boxWidth = this.width - 10;
            int boxInset = 10;
            int boxTop = 20;
            // The lower edge of the results box leaves space for the soft-key bar and a filled
            // footer strip of fontHeight + 4.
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
            // lines 2 pixels apart, first seeded along the top edge and then down the left edge.
            g.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for (int lineX = boxX + 1; lineX < boxRight; lineX += 2) {
                g.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            // The second pass uses the larger of width and bottom as its length, so lines from the
            // left edge always reach the clip boundary.
            int diagonal = boxWidth;
            if (boxBottom > diagonal) {
                diagonal = boxBottom;
            }
            for (int lineY = hatchTop; lineY < boxBottom; lineY += 2) {
                g.drawLine(boxX + 1, lineY, boxX + 1 + diagonal, lineY + diagonal);
            }
            int style = 0;
            boxX += 6;
            int firstY = hatchTop + 10;
            // Place values start 36 pixels right of the place labels, so labels longer than that
            // overlap them.
            int valueX = boxX + 36;
            int rowStep = this.fontHeight + 6;
            drawString(g, getString(171), boxX, firstY, 0, style, 0, 0);
            String firstText = new StringBuffer().append("- ").append(this.firstPlaceText).toString();
            // The row of the player's finishing place blinks, hidden for 3 of every 8 ticks.
            // finishPlace runs from 1 to 4, and any other value keeps all four rows steady.
            if (this.finishPlace == 1 && (this.tick & 7) < 3) {
                firstText = "- ";
            }
            drawString(g, firstText, valueX, firstY, 0, style, 0, 0);
            int secondY = firstY + rowStep;
            drawString(g, getString(172), boxX, secondY, 0, style, 0, 0);
            String secondText = new StringBuffer().append("- ").append(this.secondPlaceText).toString();
            if (this.finishPlace == 2 && (this.tick & 7) < 3) {
                secondText = "- ";
            }
            drawString(g, secondText, valueX, secondY, 0, style, 0, 0);
            int thirdY = secondY + rowStep;
            drawString(g, getString(173), boxX, thirdY, 0, style, 0, 0);
            String thirdText = new StringBuffer().append("- ").append(this.thirdPlaceText).toString();
            if (this.finishPlace == 3 && (this.tick & 7) < 3) {
                thirdText = "- ";
            }
            drawString(g, thirdText, valueX, thirdY, 0, style, 0, 0);
            int fourthY = thirdY + rowStep;
            drawString(g, getString(174), boxX, fourthY, 0, style, 0, 0);
            String fourthText = new StringBuffer().append("- ").append(this.fourthPlaceText).toString();
            if (this.finishPlace == 4 && (this.tick & 7) < 3) {
                fourthText = "- ";
            }
            drawString(g, fourthText, valueX, fourthY, 0, style, 0, 0);
        } else if (this.state == 26) {
            drawHeader(g, 181);
            int lineStep = this.fontHeight + 2;
            // Centres the lines vertically. A block taller than the screen starts above it.
            int textY = (this.height - this.lines.length * lineStep) >> 1;
            for (int line = 0; line < this.lines.length; line++) {
                String text = this.lines[line];
                drawString(g, text, 0, textY, 0, 16, 1, this.width - measureText(text, 0, false));
                textY += lineStep;
            }
        } else if (this.state == 25) {
            if (this.summaryWon) {
                drawHeader(g, 181);
            } else {
                drawHeader(g, 182);
            }
            int lineStep = this.fontHeight + 2;
            int textY = (this.height - this.lines.length * lineStep) >> 1;
            for (int line = 0; line < this.lines.length; line++) {
                String text = this.lines[line];
                drawString(g, text, 0, textY, 0, 16, 1, this.width - measureText(text, 0, false));
                textY += lineStep;
            }
            // The continue prompt shows for 16 of every 32 ticks, placed two text rows above the
            // soft-key bar.
            if (this.showContinue && (this.tick & 0x1f) <= 15) {
                int promptY = this.height - this.softBarHeight - (this.fontHeight + 2) * 2 - 3;
                String prompt = new StringBuffer().append(getString(54)).append(" ").append(getString(85)).toString();
                drawString(g, prompt, 0, promptY, 0, 16, 1, this.width - measureText(prompt, 0, false));
                int hintY = promptY + (this.fontHeight + 2);
                String hint = getString(86);
                drawString(g, hint, 0, hintY, 0, 16, 1, this.width - measureText(hint, 0, false));
            }
        } else if (this.state == 16) {
            drawHeader(g, 81);
            if (this.mainImage != null) {
                g.drawImage(this.mainImage, (this.width - this.mainImage.getWidth()) >> 1, (this.height - this.mainImage.getHeight() + 10) >> 1, 20);
            }
            // A hatched band two text rows high, just above the soft-key bar, holds the blinking
            // two-line message.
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
            // blinkOn swaps the two texts every 64 ticks. The first tier level forces blinkOn on,
            // so its text never alternates.
            if ((this.tick & 0x7f) <= 63) {
                blinkOn = 1;
            }
            String title;
            // The title depends on which tier boundary level equals. Levels not on a boundary use
            // the last pair of ids.
            if (this.level == this.firstTierEnd) {
                title = getString(90);
                blinkOn = 1;
            } else if (this.level == this.secondTierEnd) {
                title = getString(91);
                if (blinkOn == 0) {
                    title = getString(51);
                }
            } else if (this.level == this.thirdTierEnd) {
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
            String titleSpaced = new StringBuffer().append(title).append(" ").toString();
            String firstLine;
            if (blinkOn == 0) {
                firstLine = new StringBuffer().append(titleSpaced).append(getString(85)).toString();
            } else {
                firstLine = new StringBuffer().append(titleSpaced).append(getString(94)).toString();
            }
            // Texts here are measured with the third argument true, unlike the other centred
            // texts. It presumably matches the style 0 used to draw them.
            drawString(g, firstLine, 0, bandTop, 0, 0, 1, this.width - measureText(firstLine, 0, true));
            int secondY = bandTop + (this.fontHeight + 4);
            String secondLine;
            if (blinkOn == 0) {
                secondLine = getString(86);
            } else {
                secondLine = getString(82);
            }
            drawString(g, secondLine, 0, secondY, 0, 0, 1, this.width - measureText(secondLine, 0, true));
            // Only level 1 adds its lines under the header.
            if (this.level == 1) {
                int textY = 35;
                int lineStep = this.fontHeight + 2;
                for (int line = 0; line < this.lines.length; line++) {
                    String text = this.lines[line];
                    drawString(g, text, 0, textY, 0, 16, 1, this.width - measureText(text, 0, false));
                    textY += lineStep;
                }
            }
        } else if (this.state == 15) {
            if (this.gameMode == 5) {
                drawHeader(g, 27);
            } else if (this.gameMode != 4) {
                drawHeader(g, 69);
            } else {
                drawHeader(g, 26);
            }
            // The parts of the track-select screen appear in stages as tick grows: the title after
            // 2, the lap and opponent rows after 8, the thumbnail after 4, and the stats after 6.
            if (this.tick > 2) {
                int titleY = 20;
                int titleHeight = 13;
                if (this.logoImage != null && this.logoImage.getWidth() > 140) {
                    titleY += 20;
                }
                g.setColor(this.barColor);
                g.fillRect(0, titleY, this.width, titleHeight);
                g.setColor(this.frameColor);
                g.fillRect(0, titleY - 2, this.width, 1);
                g.fillRect(0, titleY + titleHeight + 1, this.width, 1);
                // Track names use text ids 70 + level - 1, so level starts at 1.
                String title = getString(70 + this.level - 1);
                titleY += 3;
                int style = 0;
                // Style 4 marks the title row as the focused one in modes where it can be changed.
                if (this.selection == 0 && this.gameMode != 4) {
                    style = 4;
                }
                int titleWidth;
                // A title that fits in the width minus 10 is drawn with the wider measure.
                // Otherwise style 16 and the narrower measure are used, one pixel lower.
                if (measureText(title, 0, true) < this.width - 10) {
                    titleWidth = measureText(title, 0, true);
                    drawString(g, title, 0, titleY, 0, style, 1, this.width - titleWidth);
                } else {
                    style += 16;
                    titleWidth = measureText(title, 0, false);
                    drawString(g, title, 0, titleY + 1, 0, style, 1, this.width - titleWidth);
                }
                if (this.selection == 0 && this.gameMode != 4 && this.gameMode != 5) {
                    int centerX = this.width >> 1;
                    int halfWidth = titleWidth >> 1;
                    String leftBracket = "[";
                    drawString(g, leftBracket, centerX - halfWidth - measureText(leftBracket, 0, true) - 2, titleY, 0, 0, 0, 0);
                    drawString(g, "]", centerX + halfWidth + 2, titleY, 0, 0, 0, 0);
                }
            }
            // Modes 1 and 2 show editable lap and opponent counts. Mode 3 shows neither.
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
                    // Singular text for exactly one, plural otherwise.
                    if (this.lapCount == 1) {
                        lapText = getString(100);
                    } else {
                        lapText = getString(101);
                    }
                    drawString(g, lapText, labelX, lapY, 0, lapStyle, 0, 0);
                    String lapNumber = Integer.toString(this.lapCount);
                    // The count is centred on labelX - 16, left of its label. labelX is 25, so
                    // numbers wider than about 18 pixels spill off the left edge.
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
                int margin = 8;
                int statusY = this.height - 30;
                String status;
                if (this.level >= this.secondTierEnd) {
                    status = getString(98);
                } else {
                    status = getString(95);
                }
                drawString(g, status, (this.width - measureText(status, 0, false)) >> 1, statusY, 0, 16, 0, 0);
                int rankY = statusY + (this.fontHeight + 2);
                String rank;
                // Levels before firstTierEnd map to text 173, levels from there to before
                // secondTierEnd to 172, and everything else (including level 0) to 171.
                if (this.level >= 1 && this.level < this.firstTierEnd) {
                    rank = getString(173);
                } else if (this.level >= this.firstTierEnd && this.level < this.secondTierEnd) {
                    rank = getString(172);
                } else {
                    rank = getString(171);
                }
                String rankLine = new StringBuffer().append(rank).append(" ").append(getString(180)).toString();
                drawString(g, rankLine, (this.width - measureText(rankLine, 0, false)) >> 1, rankY, 0, 20, 0, 0);
            }
            // The default level text reads as level/levelCount, for example "3/8". Mode 4 shows
            // only the level and mode 5 shows getStat(6) instead.
            String levelText = new StringBuffer().append(this.level).append("/").append(this.levelCount).toString();
            if (this.gameMode == 4) {
                levelText = new StringBuffer().append(getString(110)).append(" ").append(this.level).toString();
            } else if (this.gameMode == 5) {
                levelText = new StringBuffer().append(getString(110)).append(" ").append(getStat(6)).toString();
            }
            if (this.mainImage != null) {
                int imageX = (this.width - this.mainImage.getWidth()) >> 1;
            } else {
                int imageX = (this.width - measureText(levelText, 0, false)) >> 1;
            }
            int textX = 5;
            int rowY = 60;
            if (this.logoImage != null && this.logoImage.getWidth() > 140) {
                rowY += 20;
            }
            // Short screens, 120 pixels or less, move the thumbnail row up by 15.
            if (this.height <= 120) {
                rowY -= 15;
            }
            if (this.frameImage != null) {
                // textX is changed here, but the thumbnail branch below never reads it and the
                // text branch sets it back to 5.
                textX -= this.frameImage.getWidth() - 15;
                g.setClip(0, 0, this.width, this.height);
                int frameX = this.width - this.frameImage.getWidth() - 8;
                frameX -= 10;
                g.drawImage(this.frameImage, frameX, rowY - 15, 20);
                if (this.gameMode == 4) {
                    String tier;
                    if (this.level < this.firstTierEnd) {
                        tier = getString(90);
                    } else if (this.level < this.secondTierEnd) {
                        tier = getString(91);
                    } else if (this.level < this.thirdTierEnd) {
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
                if (this.level < this.firstTierEnd) {
                    tier = getString(90);
                } else if (this.level < this.secondTierEnd) {
                    tier = getString(91);
                } else if (this.level < this.thirdTierEnd) {
                    tier = getString(92);
                } else {
                    tier = getString(93);
                }
                // Without a frame image, the tier text is centred in a 24 by 40 area that stands
                // in for the frame.
                int frameX = this.width - 24 - 18;
                int tierY = rowY + ((40 - this.fontHeight * 2) >> 1) - 15;
                drawString(g, tier, frameX + ((24 - measureText(tier, 0, false)) >> 1), tierY, 0, 16, 0, 0);
                String suffix = getString(94);
                drawString(g, suffix, frameX + ((24 - measureText(suffix, 0, false)) >> 1), tierY + this.fontHeight + 1, 0, 16, 0, 0);
            }
            if (this.tick > 4) {
                // getStat(12) is the unlock stage. Stages 0 to 2 lock levels from the matching
                // tier end onward. Higher stages set the limit past the last level, so nothing is
                // locked.
                int unlockStage = getStat(12);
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
                    int cellX = ((this.width - cellWidth) >> 1) - 20;
                    drawString(g, levelText, cellX + ((cellWidth - measureText(levelText, 0, false)) >> 1), rowY - 10, 0, 16, 0, 0);
                    g.setClip(cellX, rowY, cellWidth, cellHeight);
                    // Picks the cell for level. Column (level-1)/3 and row (level-1)%3, so level 5
                    // is column 1, row 1. More than 9 levels would read past the grid.
                    g.drawImage(this.mainImage, cellX - cellWidth * ((this.level - 1) / 3), rowY - cellHeight * ((this.level - 1) % 3), 20);
                    // Locked levels blink the locked text in 4 of every 8 ticks.
                    if (this.level >= unlockLimit && (this.tick & 7) < 4) {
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
                            g.drawImage(this.overlayImage, lockX, lockY, 20);
                            drawString(g, lockedText, lockX + ((this.overlayImage.getWidth() - measureText(lockedText, 0, false)) >> 1),
                                    lockY + ((this.overlayImage.getHeight() - this.fontHeight) >> 1), 0, 16, 0, 0);
                        }
                    }
                    rowY += cellHeight + 4;
                } else {
                    textX = 5;
                    rowY += 5;
                    if (this.level >= unlockLimit && (this.tick & 7) < 4) {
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
                // Per-level track lengths for levels 1 to 8. Any other level shows 116.
                int trackLength = 116;
                if (this.level == 2) {
                    trackLength = 284;
                }
                if (this.level == 3) {
                    trackLength = 191;
                }
                if (this.level == 4) {
                    trackLength = 194;
                }
                if (this.level == 5) {
                    trackLength = 225;
                }
                if (this.level == 6) {
                    trackLength = 253;
                }
                if (this.level == 7) {
                    trackLength = 308;
                }
                if (this.level == 8) {
                    trackLength = 295;
                }
                // Both labels are right-aligned to the wider of the two so their values line up.
                // They are pushed right to x = 1 when that would go off screen.
                int lengthX = textX + labelWidth - measureText(lengthLabel, 0, false);
                if (lengthX < 1) {
                    lengthX = 1;
                }
                drawString(g, new StringBuffer().append(lengthLabel).append(" ").append(trackLength).toString(), lengthX, rowY, 0, 16, 0, 0);
                int recordY = rowY + (this.fontHeight + 2);
                String recordLabel = getString(66);
                int recordX = textX + labelWidth - measureText(recordLabel, 0, false);
                String recordPrefix = new StringBuffer().append(recordLabel).append(" ").toString();
                // Each level has four stat slots, starting at 13 + (level-1)*4. Mode 3 shows slot
                // +3 as a plain number. Other modes show slots +2, +1 and +0 as a time.
                int statBase = (this.level - 1) * 4;
                String recordText;
                if (this.gameMode == 3) {
                    recordText = new StringBuffer().append(recordPrefix).append(getStat(16 + statBase)).toString();
                } else {
                    int highPart = getStat(15 + statBase);
                    // A high part of -1 means no record, shown as the placeholder "XX:XX:XX".
                    if (highPart == -1) {
                        recordText = new StringBuffer().append(recordPrefix).append("XX:XX:XX").toString();
                    } else {
                        String withHigh = new StringBuffer().append(recordPrefix).append(highPart).toString();
                        String withFirstColon = new StringBuffer().append(withHigh).append(":").toString();
                        int middlePart = getStat(14 + statBase);
                        String withMiddle;
                        // The middle and low parts are padded to two digits. The high part is not
                        // padded.
                        if (middlePart < 10) {
                            withMiddle = new StringBuffer().append(withFirstColon).append("0").append(middlePart).toString();
                        } else {
                            withMiddle = new StringBuffer().append(withFirstColon).append(middlePart).toString();
                        }
                        String withSecondColon = new StringBuffer().append(withMiddle).append(":").toString();
                        int lowPart = getStat(13 + statBase);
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
        } else if (this.state == 14) {
            drawHeader(g, 80);
            int previewX = ((this.width - this.previewWidth) >> 1) - 15;
            int previewBottom = this.height - this.previewHeight - this.softBarHeight - 10;
            previewX += 4;
            int previewY = 35;
            if (this.height <= 130) {
                previewY = 25;
            }
            if (this.logoImage != null && this.logoImage.getWidth() > 140) {
                previewY += 20;
            }
            if (previewX < 7) {
                previewX = 7;
            }
            // slideOffset moves the preview left by width/8 per unit. The name, part box and bike
            // box appear one after another as it counts up to 0, at -6, -4 and -2.
            this.previewBike.paint(g, previewX - (this.slideOffset * this.width >> 3), previewY);
            if (this.slideOffset >= -6 && this.slideOffset <= 0) {
                // The name joins a colour text with the first three characters of the bike's text.
                // That bike text must have at least 3 characters or substring throws.
                String name = new StringBuffer().append(getString(55 + this.colorIndex)).append(getString(50 + this.bikeIndex).substring(0, 3)).toString();
                int style = 0;
                if (this.selection == 0 && (this.tick & 7) < 4) {
                    style = 4;
                }
                drawString(g, name, previewX - 5, previewY - 3, 0, style, 0, 0);
                g.setClip(0, 0, this.width, this.height);
            }
            if (this.slideOffset >= -4 && this.slideOffset <= 0) {
                int partX = previewX - 5;
                int partY = previewY + 20;
                g.drawImage(this.frameImage, partX, partY, 20);
                String partName = getString(37 + this.partIndex);
                drawString(g, partName, partX + ((this.frameImage.getWidth() - measureText(partName, 0, false)) >> 1), partY + 1 + this.frameImage.getHeight(), 0, 16, 0, 0);
                g.setClip(0, 0, this.width, this.height);
                g.setColor(this.boxColor);
                if (this.selection == 1 && (this.tick & 7) < 4) {
                    g.setColor(this.boxSelectedColor);
                }
                g.drawRect(partX, partY, this.frameImage.getWidth() - 1, this.frameImage.getHeight() - 1);
                int connectorX = partX + this.frameImage.getWidth();
                int connectorY = partY + (this.frameImage.getHeight() >> 1);
                g.fillRect(connectorX, connectorY, 10, 1);
                connectorX += 10;
                g.fillRect(connectorX, connectorY, 1, 5);
            }
            int statsWidth = 116;
            // overlayImage must not be null on this screen. The stats panel holds three gauge rows
            // of its height plus 4.
            int statsHeight = 3 * this.overlayImage.getHeight() + 4;
            if (this.slideOffset >= -2 && this.slideOffset <= 0) {
                int bikeX = previewX + this.previewWidth - 5;
                int bikeY = previewY + 50;
                bikeX -= 8;
                bikeY -= 15;
                if (this.height <= 130) {
                    bikeY -= 15;
                }
                g.drawImage(this.mainImage, bikeX, bikeY, 20);
                int imageX = bikeX;
                int imageY = bikeY;
                String bikeName = getString(50 + this.bikeIndex);
                drawString(g, bikeName, bikeX + ((this.mainImage.getWidth() - measureText(bikeName, 0, false)) >> 1), bikeY + 1 + this.mainImage.getHeight(), 0, 16, 0, 0);
                g.setClip(0, 0, this.width, this.height);
                g.setColor(this.boxColor);
                if (this.selection == 2 && (this.tick & 7) < 4) {
                    g.setColor(this.boxSelectedColor);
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
                // previewX and previewY are reused as the stats panel corner. The gauges below
                // depend on this, so they only line up when this branch has run, which it does
                // whenever slideOffset is 0.
                previewX = 4;
                previewY = this.height - this.softBarHeight - 4 - statsHeight;
                g.setColor(this.panelColor);
                g.fillRect(previewX, previewY, statsWidth, statsHeight);
                g.setColor(this.frameColor);
                g.drawRect(previewX, previewY, statsWidth, statsHeight);
                int unlockStage = getStat(12);
                int unlockedBikes;
                // Number of unlocked bikes by unlock stage. Stages 0 and 1 both allow 1, and stage
                // 5 or higher allows 5.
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
                        g.drawImage(this.lockImage, lockX, lockY, 20);
                        drawString(g, lockedText, lockX + ((this.lockImage.getWidth() - measureText(lockedText, 0, false)) >> 1),
                                lockY + ((this.lockImage.getHeight() - this.fontHeight) >> 1), 0, 16, 0, 0);
                    }
                }
            }
            if (this.slideOffset == 0) {
                g.setColor(this.gaugeColor);
                int gaugeX = previewX + (statsWidth - 2 - this.overlayImage.getWidth());
                previewY += 2;
                // gauge values are fractions of 256
                int firstFill = this.overlayImage.getWidth() * this.speedStat >> 8;
                g.setClip(gaugeX, previewY, firstFill, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, gaugeX, previewY, 20);
                g.setClip(0, 0, this.width, this.height);
                // Only the first gauge outline is drawn one pixel narrower than its fill. The
                // other two use the full fill width.
                g.drawRect(gaugeX, previewY, firstFill - 1, this.overlayImage.getHeight() - 1);
                int secondY = previewY + this.overlayImage.getHeight();
                int secondFill = this.overlayImage.getWidth() * this.accelStat >> 8;
                g.setClip(gaugeX, secondY, secondFill, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, gaugeX, secondY, 20);
                g.setClip(0, 0, this.width, this.height);
                g.drawRect(gaugeX, secondY, secondFill, this.overlayImage.getHeight() - 1);
                int thirdY = secondY + this.overlayImage.getHeight();
                int thirdFill = this.overlayImage.getWidth() * this.gripStat >> 8;
                g.setClip(gaugeX, thirdY, thirdFill, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, gaugeX, thirdY, 20);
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
        } else if (this.state == 12) {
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
                // Falls back to font 1 when font 2 is wider than the screen minus 4.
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
        } else if (this.state == 10) {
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
            // This check has no effect. rowStep stays spacing + fontHeight on this screen.
            if (rowStep * this.height >> 7 < this.fontHeight + 1) {
                int minStep = this.fontHeight + 1;
            }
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
            // The score table moves selection while painting. Up is consumed once per press here,
            // and down below only while lower entries remain.
            if (this.selection > 0) {
                if (this.keyUp) {
                    this.keyUp = false;
                    this.selection--;
                }
                drawString(g, "{", 0, top, 0, 20, 1, this.width - measureText("{", 0, false));
            }
            int rowY = top + rowStep;
            boxX += 4;
            // Page up jumps back by the number of rows that fit, stopping at entry 0.
            if (this.selection > 0 && this.pageUp) {
                this.pageUp = false;
                int pageRows = (bottom - rowY) / rowStep;
                this.selection -= pageRows;
                if (this.selection < 0) {
                    this.selection = 0;
                }
            }
            int entry;
            // The table has 5 entries. The newly entered one blinks, shown for 3 of every 8 ticks.
            for (entry = this.selection; entry < 5; entry++) {
                String rank = new StringBuffer().append(Integer.toString(entry + 1)).append(".").toString();
                drawString(g, rank, boxX + 10 - measureText(rank, 0, false), rowY, 0, 16, 0, 0);
                if (this.newEntryIndex == entry) {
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
            if (++entry < 5) {
                if (this.keyDown) {
                    this.keyDown = false;
                    this.selection++;
                }
                drawString(g, "}", 0, rowY, 0, 20, 1, this.width - measureText("}", 0, false));
            }
        } else if (this.state == 11) {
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
            // Five letters are spread over four equal gaps between 16 pixel margins. Fixed point
            // stops the rounding from adding up. For example, width 176 gives a step of 36 pixels.
            int charStep = (this.width - (sideMargin << 1) << 8) / 4;
            for (int index = 0; index < 5; index++) {
                // nameBuffer must hold at least 5 characters or charAt throws.
                char letter = this.nameBuffer.charAt(index);
                int letterX = charX >> 8;
                if (index == this.selection) {
                    drawString(g, "{", letterX - (measureText("{", 0, false) >> 1), top - 8, 0, 16, 0, 0);
                    drawString(g, "}", letterX - (measureText("}", 0, false) >> 1), top + 9, 0, 16, 0, 0);
                    if ((this.tick & 7) < 3) {
                        // The selected letter is hidden for 3 of every 8 ticks by marking letterX
                        // as -1.
                        letterX = -1;
                    }
                }
                if (letterX != -1) {
                    // A space is drawn as a small underscore bar so the empty slot stays visible.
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
        } else if (this.state == 9) {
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
            // Two option rows. lastItem is clamped to item 1.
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
                if (item == 0) {
                    // Option 0 shows one value when off and two different values by optionMode
                    // when on. Option 1 reads getStat(4), where 0 gives the same text as off.
                    if (!this.optionOn) {
                        valueId = 18;
                    } else if (this.optionMode == 1) {
                        valueId = 16;
                    } else {
                        valueId = 17;
                    }
                }
                if (item == 1) {
                    labelId = 87;
                    if (getStat(4) == 0) {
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
                // This compares references, not contents, so it only works because value still
                // holds the same "" literal when no value id was set.
                if (value != "") {
                    text = new StringBuffer().append(text).append(" ").append(value).toString();
                }
                int wrapped = 0;
                int style = 16;
                if (item == this.selection) {
                    style = 20;
                }
                int font = 0;
                // When label and value together do not fit, the value moves to a second row, and
                // that row also counts towards the bottom limit.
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
        } else if (this.state != 7) {
            if (this.state == 13) {
                // The cursor paints first and sets scrollX and scrollY. The scene and every sprite
                // after it are offset by those.
                this.cursor.paint(g, 0, 0);
                int scrollX = this.cursor.scrollX;
                int scrollY = this.cursor.scrollY;
                paintScene(g, scrollX, scrollY);
                if (this.showMarker) {
                    g.drawImage(this.markerImage, this.markerX[this.markerIndex] - scrollX, this.markerY[this.markerIndex] - scrollY, 20);
                }
                for (int rider = 0; rider < this.riderCount; rider++) {
                    this.drawOrder[rider] = rider;
                    // Sort keys are the riders' fixed-point y, copied so riderY itself is not
                    // reordered.
                    this.drawKeys[rider] = this.riderY[rider];
                }
                // insertion sort by y so riders further down are drawn last
                int count = this.riderCount;
                for (int start = count - 2; start >= 0; start--) {
                    int slot = start;
                    int key = this.drawKeys[start];
                    int order = this.drawOrder[start];
                    // Moves the start element right past every smaller key. Equal keys keep their
                    // order.
                    for (; slot < count - 1 && key > this.drawKeys[slot + 1]; slot++) {
                        this.drawKeys[slot] = this.drawKeys[slot + 1];
                        this.drawOrder[slot] = this.drawOrder[slot + 1];
                    }
                    this.drawKeys[slot] = key;
                    this.drawOrder[slot] = order;
                }
                for (int position = 0; position < this.riderCount; position++) {
                    int rider = this.drawOrder[position];
                    // Riders with riderFlash of -1 or more are always drawn. Lower values blink
                    // using the low 3 bits.
                    if (this.riderFlash[rider] >= -1 || (this.riderFlash[rider] & 7) < 4) {
                        int worldX = this.riderX[rider] >> 8;
                        // Positions are 24.8 fixed point. Lift raises the rider by 1.5 times its
                        // value before the shift.
                        int worldY = (this.riderY[rider] - (this.riderLift[rider] * 3 >> 1) >> 8) - this.riderOffsetY[rider];
                        int screenX = worldX - scrollX;
                        int screenY = worldY - scrollY;
                        if (this.riders[rider].mirrored) {
                            // Mirrored sprites are shifted 11 pixels right to line up with their
                            // unmirrored anchor.
                            screenX += 11;
                        }
                        this.riders[rider].paint(g, screenX - (this.spriteWidth >> 1), screenY - this.spriteHeight + 2);
                    }
                }
                if (this.boostTimes[this.playerIndex] > 0) {
                    // speed streaks rotated to the player's heading
                    int angle = this.riderAngle[this.playerIndex] * 360 >> 10;
                    int sine = sin(angle);
                    int sineShifted = sin(angle - 90);
                    int centerX = (this.riderX[this.playerIndex] >> 8) - scrollX;
                    int centerY = (this.riderY[this.playerIndex] >> 8) - scrollY;
                    g.setColor(16777088);
                    g.setClip(0, 0, this.width, this.height);
                    for (int streak = 0; streak < this.streakCount; streak++) {
                        // A streak length of -1 marks an unused streak slot.
                        if (this.streakLength[streak] != -1) {
                            int deltaX = sine * this.streakLength[streak] >> 8;
                            int deltaY = sineShifted * this.streakLength[streak] >> 8;
                            int offsetX = this.streakX[streak] - centerX;
                            int offsetY = this.streakY[streak] - centerY;
                            // Rotates each streak's offset from the player by the heading, then
                            // draws it along that heading.
                            int rotatedX = sine * offsetX - sineShifted * offsetY >> 8;
                            int rotatedY = sineShifted * offsetX + sine * offsetY >> 8;
                            int startX = rotatedX + centerX;
                            int startY = rotatedY + centerY;
                            g.drawLine(startX, startY, startX + deltaX, startY + deltaY);
                        }
                    }
                }
                if (this.paused) {
                    String message;
                    if (this.gameMode == 0) {
                        message = getString(111);
                    } else {
                        message = getString(105);
                    }
                    drawString(g, message, 0, (this.height - this.fontHeight) >> 1, 0, 0, 1, this.width - measureText(message, 0, false));
                } else if (this.tick < 12) {
                    // A negative tick is the pre-race time. At -36 or below, the intro panel
                    // shows. After that comes a 3-2-1 countdown of 12 ticks per number, each
                    // hidden for its first 3 ticks.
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
                                int textY = centerY - (15 + this.lines.length * (this.fontHeight + 2));
                                for (int line = 0; line < this.lines.length; line++) {
                                    drawString(g, this.lines[line], (this.width - measureText(this.lines[line], 0, false)) >> 1, textY, 0, 20, 0, 0);
                                    textY += this.fontHeight + 2;
                                }
                            }
                        } else if (-this.tick % 12 > 2) {
                            // For example, tick -30 gives 30/12 = 2, then 3 after the increment.
                            // The result is kept within 1 to 3.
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
                        g.setClip(0, 0, this.width, this.height);
                        // For the first 12 ticks after the start, the start image or text flashes
                        // every 2 ticks.
                        if ((this.tick & 3) < 2) {
                            if (this.mainImage != null) {
                                g.drawImage(this.mainImage, (this.width - this.mainImage.getWidth()) >> 1, (this.height - this.mainImage.getHeight()) >> 1, 20);
                            } else {
                                drawStringAt(g, 46, 0, (this.height - this.fontHeight) >> 1, -1);
                            }
                        }
                    }
                } else if (this.finished) {
                    if (this.overlayImage != null) {
                        g.setClip(0, 0, this.width, this.height);
                        // The finish banner drops 8 pixels per finishTick until it stops half its
                        // height above the centre. While it is still falling it is drawn twice,
                        // once at its falling position and once at rest.
                        int bannerY = -this.overlayImage.getHeight() + (this.finishTick << 3);
                        int restY = (this.height >> 1) - this.overlayImage.getHeight();
                        if (bannerY > restY) {
                            if (bannerY < this.height) {
                                g.drawImage(this.overlayImage, (this.width - this.overlayImage.getWidth()) >> 1, bannerY, 20);
                            }
                            bannerY = restY;
                        }
                        g.drawImage(this.overlayImage, (this.width - this.overlayImage.getWidth()) >> 1, bannerY, 20);
                    }
                    if ((this.finishTick & 7) < 3) {
                        int centerY = this.height >> 1;
                        if (this.overlayImage != null) {
                            centerY += 8;
                        }
                        String detail = "";
                        String headline = getString(104);
                        // Modes 1 and 2 show the finishing place. Places outside 1 to 3 use the
                        // text for fourth.
                        if (this.gameMode == 1 || this.gameMode == 2) {
                            headline = getString(170);
                            int placeId = 174;
                            if (this.finishPlace == 3) {
                                placeId = 173;
                            }
                            if (this.finishPlace == 2) {
                                placeId = 172;
                            }
                            if (this.finishPlace == 1) {
                                placeId = 171;
                            }
                            detail = getString(placeId);
                        }
                        if (this.gameMode == 3) {
                            headline = new StringBuffer().append(getString(179)).append(": ").append(this.score).toString();
                            // Mode 3 marks a new record when the stored record slot equals this
                            // score.
                            if (getStat(16 + (this.level - 1) * 4) == this.score) {
                                detail = getString(178);
                            }
                        }
                        // In mode 2, finishing with no pickups, tricks or crashes replaces both
                        // texts.
                        if (this.gameMode == 2 && this.pickupCount == 0 && this.trickCount == 0 && this.crashCount == 0) {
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
                    // the number of laps done (riderLaps - 1).
                    if (this.riderLaps[this.playerIndex] == this.lapCount) {
                        String text = getString(84);
                        drawString(g, text, 0, centerY - (this.fontHeight >> 1), 0, 0, 1, this.width - measureText(text, 0, true));
                    } else {
                        String text = new StringBuffer().append(getString(100)).append(" ").append(Integer.toString(this.riderLaps[this.playerIndex] - 1))
                                .toString();
                        drawString(g, text, 0, centerY - 2 - this.fontHeight, 0, 0, 1, this.width - measureText(text, 0, true));
                        String hint = getString(82);
                        drawString(g, hint, 0, centerY + 2, 0, 0, 1, this.width - measureText(hint, 0, true));
                    }
                } else if (this.riderWarning[this.playerIndex] && (this.tick & 7) < 3) {
                    drawStringAt(g, 33, 0, (this.height - this.fontHeight) >> 1, 4);
                }
                paintHud(g);
            } else if (this.state == 19) {
                drawHeader(g, 21);
                if (this.pauseMenuOpen) {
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
                    // The pause menu uses pauseSelection and its own three items. selection is
                    // left for the text page shown when the menu is closed.
                    int lastItem = this.pauseSelection + (rowsVisible >> 1);
                    if (lastItem >= 3) {
                        lastItem = 2;
                    }
                    for (int endY = rowY + lastItem * rowStep; endY >= bottom; endY -= rowStep) {
                        item++;
                    }
                    if (item > this.pauseSelection) {
                        item = this.pauseSelection;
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
                        if (item == this.pauseSelection) {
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
                    int end = this.lines.length;
                    int textHeight = end * lineStep - 3;
                    int available = this.height - (textY << 1) + 14;
                    int first;
                    if (textHeight > available) {
                        if (this.keyUp) {
                            this.selection--;
                            if (this.selection < 0) {
                                this.selection = 0;
                            }
                        }
                        int visible = available / lineStep;
                        if (this.keyDown) {
                            this.selection++;
                            if (this.selection >= this.lines.length - visible) {
                                this.selection = this.lines.length - visible;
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
                        drawString(g, this.lines[first], 0, textY, 0, 16, 1, this.width - measureText(this.lines[first], 0, false));
                        textY += lineStep;
                    }
                    if (first != this.lines.length) {
                        drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
                    }
                }
            } else if (this.state == 18) {
                drawHeader(g, 31);
                int textY = 30 + this.fontHeight + 2;
                int lineStep = this.fontHeight + 3;
                int end = this.lines.length;
                int textHeight = end * lineStep - 3;
                int available = this.height - (textY << 1) + 14;
                int first;
                if (textHeight > available) {
                    if (this.keyUp) {
                        this.selection--;
                        if (this.selection < 0) {
                            this.selection = 0;
                        }
                    }
                    int visible = available / lineStep;
                    if (this.keyDown) {
                        this.selection++;
                        if (this.selection >= this.lines.length - visible) {
                            this.selection = this.lines.length - visible;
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
                    drawString(g, this.lines[first], 0, textY, 0, 16, 1, this.width - measureText(this.lines[first], 0, false));
                    textY += lineStep;
                }
                if (first != this.lines.length) {
                    drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
                }
            } else if (this.state == 20 || this.state == 23 || this.state == 24) {
                // State 20 uses header text 23, and states 23 and 24 use header text 27.
                if (this.state != 23 && this.state != 24) {
                    drawHeader(g, 23);
                } else {
                    drawHeader(g, 27);
                }
                int textY = 30 + this.fontHeight + 2;
                int lineStep = this.fontHeight + 3;
                int end = this.lines.length;
                int textHeight = end * lineStep - 3;
                int available = this.height - (textY << 1) + 14;
                int first;
                if (textHeight > available) {
                    if (this.keyUp) {
                        this.selection--;
                        if (this.selection < 0) {
                            this.selection = 0;
                        }
                    }
                    int visible = available / lineStep;
                    if (this.keyDown) {
                        this.selection++;
                        if (this.selection >= this.lines.length - visible) {
                            this.selection = this.lines.length - visible;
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
                    drawString(g, this.lines[first], 0, textY, 0, 16, 1, this.width - measureText(this.lines[first], 0, false));
                    textY += lineStep;
                }
                if (first != this.lines.length) {
                    drawString(g, "}", 0, textY, 0, 16, 1, this.width - measureText("}", 0, false));
                }
            }
        }
        if (this.showSoftKeys) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.barColor);
            g.fillRect(0, this.height - this.softBarHeight, this.width, this.softBarHeight);
            g.setColor(this.frameColor);
            g.fillRect(0, this.height - this.softBarHeight - 1, this.width, 1);
            // Reference comparisons with "": the labels count as empty only when they hold that
            // same literal. A non-empty center label replaces both side labels.
            if (this.centerLabel == "") {
                int margin = 2;
                int labelY = this.height - this.fontHeight - 2;
                int font = 0;
                if (this.leftLabel != "") {
                    drawString(g, this.leftLabel, margin, labelY, font, 16, 0, 0);
                }
                if (this.rightLabel != "") {
                    // The right label is drawn with a negative margin and alignment 2, against the
                    // right edge.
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
}
