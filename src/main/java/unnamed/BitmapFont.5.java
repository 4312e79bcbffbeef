package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
extends GameCanvas
{
    public int			baseX;
    public int			baseY;
    private byte		lineHeight;
    private Image		backImage;
    private Image		bikeImage;
    private Image		flagImage;
    private int			mode;
    private int			backgroundColor2;
    private int			borderColor;
    private int			scrollOffset;
    private int			bottomBarHeight;
    public int			score;
    private int			totalLaps;
    private int			racerCount;
    private int			playerIndex;
    private int			counter;
    private int[]		carWorldY;
    private int[]		speed;
    private int[]		penalty;
    private int[]		engineForce;
    private int[]		animSpeed;
    private boolean		finished;
    private Image		iconA;
    private Image		gaugeImage;
    private Image		gaugeOverlayImage;
    private int			clockHours;
    private int			clockMinutes;
    private int			clockSeconds;
    private int			bestHours;
    private int			bestMinutes;
    private int			bestSeconds;
    private int			bestLap;
    private int			bonusIndex;
    private int			bonusTimer2;
    private int			barFillB;
    private int			cooldownTimer;
    private boolean		ahead;
    private int			delta;
    private int			deltaMinutes;
    private int			deltaTenths;
    
    private void initMarkers() {
        final int centerX = this.screenWidth << 7;
        // Two bursts start 60 units either side of centre in fixed point (screenWidth << 7 is
        // centre times 256), with opposite random horizontal velocity.
        this.emitBurst(centerX - 7680, 15360, -this.randomOffset(3000), 2000, true, false);
        this.emitBurst(centerX + 7680, 15360, this.randomOffset(3000), 2000, true, false);
        this.stepWithGravity();
    }
    
    private void drawHeader(final Graphics graphics, final int titleId) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.backImage != null) {
            graphics.drawImage(this.backImage, this.screenWidth - this.backImage.getWidth() >> 1, 0, 0x14);
        }
        else {
            graphics.setColor(this.backgroundColor2);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(this.borderColor);
            graphics.fillRect(0, 1, this.screenWidth, 1);
            graphics.fillRect(0, 3, this.screenWidth, 11);
            graphics.fillRect(0, 15, this.screenWidth, 1);
        }
        if (this.bikeImage != null) {
            final int offsetX = 0;
            int tileY = this.screenHeight - this.bikeImage.getHeight();
            final int tileStep = this.bikeImage.getWidth() + 3;
            // tile the strip horizontally, scrolled by scrollOffset
            for (int tileX = -(this.scrollOffset % (this.bikeImage.getWidth() + 3)); tileX < this.screenWidth; tileX += tileStep) {
                graphics.drawImage(this.bikeImage, tileX, tileY - 3, 0x14);
            }
        }
        this.paintParticles(graphics);
        if (this.flagImage != null) {
            graphics.drawImage(this.flagImage, 0, this.screenHeight - this.bottomBarHeight - this.flagImage.getHeight(), 0x14);
        }
        if (this.scrollOffset < 16) {
            final String title = this.getString(titleId);
            // Slides the title in from the right: x = (16 - scrollOffset) * screenWidth / 16, so
            // at scrollOffset 0 it starts one screen width right and at 15 it is one sixteenth in,
            // e.g. 176 * 4 / 16 = 44 when scrollOffset is 12.
            final int titleX = (16 - this.scrollOffset) * this.screenWidth >> 4;
            int titleY = 5;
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
    
    private void drawHud(final Graphics graphics) {
        if (this.bonusIndex != -1) {
            ++this.bonusTimer2;
            // blink: visible for 4 of every 8 frames
            if ((this.bonusTimer2 & 0x7) < 4) {
                if (this.bonusTimer2 < 24) {
                    // Places the message a quarter of the way down the usable height, but pushed
                    // below the gauge if it would overlap it.
                    int textY = this.screenHeight - this.lineHeight - 2 >> 2;
                    if (this.gaugeImage != null && textY <= this.gaugeImage.getHeight()) {
                        textY = this.gaugeImage.getHeight() + 1;
                    }
                    final String message = this.getString(this.bonusIndex);
                    int textWidth = this.measureText(message, 1, true);
                    byte fontStyle = 1;
                    // If the first measurement would leave less than 3 pixels of margin each side,
                    // the text is measured again with the other flag; the style stays 1 either
                    // way.
                    if (textWidth > this.screenWidth - 6) {
                        textWidth = this.measureText(message, 1, false);
                        fontStyle = 1;
                    }
                    this.drawString(graphics, message, this.screenWidth - textWidth >> 1, textY, fontStyle, 0, 0, 0);
                }
                else {
                    this.bonusTimer2 = 0;
                    this.bonusIndex = -1;
                }
            }
        }
        if (this.gaugeImage != null && this.gaugeOverlayImage != null) {
            // Gauge fill is penalty as a fraction of engineForce times the gauge width;
            // engineForce for the player must not be zero. E.g. penalty 30, force 60, width 40
            // gives 20 pixels.
            final int fillWidth = this.penalty[this.playerIndex] * this.gaugeImage.getWidth() / this.engineForce[this.playerIndex];
            // Clipping to the right fillWidth pixels reveals only that part of the gauge, which
            // grows leftward from the right edge.
            graphics.setClip(this.screenWidth - fillWidth, 0, fillWidth, this.screenHeight);
            graphics.drawImage(this.gaugeImage, this.screenWidth - this.gaugeImage.getWidth(), 0, 0x14);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The overlay is drawn after the clip is reset so it always shows in full over the
            // partial fill.
            graphics.drawImage(this.gaugeOverlayImage, this.screenWidth - this.gaugeOverlayImage.getWidth(), 0, 0x14);
        }
        // Displayed speed scales penalty by (50 + barFillB / 2) / 1792; e.g. penalty 1792 with
        // barFillB 0 shows 50.
        String speedText = "" + this.penalty[this.playerIndex] * (50 + (this.barFillB >> 1)) / 1792;
        int speedX;
        if (this.gaugeImage != null && this.gaugeOverlayImage != null) {
            speedX = this.screenWidth - 21 - this.measureText(speedText, 0, false) - 1;
        }
        else {
            // Without the gauge graphics the unit is appended and the whole text is right-aligned;
            // with them the number sits 21 pixels further left to leave room for the gauge art.
            speedX = this.screenWidth - this.measureText(speedText += "KM/H", 0, false) - 1;
        }
        this.drawString(graphics, speedText, speedX, 2, 0, 16, 0, 0);
        int iconHalfHeight = 0;
        if (this.iconA != null) {
            iconHalfHeight = this.iconA.getHeight() >> 1;
        }
        if (this.mode != 0) {
            final int leftX = 4;
            final int bottomY = this.screenHeight - this.lineHeight - 1;
            // Clip height is half the icon, so only the top half of iconA shows on the left.
            graphics.setClip(0, bottomY - iconHalfHeight - 2, this.screenWidth, iconHalfHeight);
            if (this.iconA != null) {
                graphics.drawImage(this.iconA, leftX, bottomY - iconHalfHeight - 2, 0x14);
            }
            final String counterText = "" + this.counter + "/" + this.racerCount;
            this.drawString(graphics, counterText, leftX, bottomY, 0, 16, 0, 0);
        }
        if (this.mode != 0) {
            final String lapText = "" + this.animSpeed[this.playerIndex] + "/" + this.totalLaps;
            final int lapX = this.screenWidth - 4 - this.measureText(lapText, 0, false);
            final int bottomY = this.screenHeight - this.lineHeight - 1;
            graphics.setClip(0, bottomY - iconHalfHeight - 2, this.screenWidth, iconHalfHeight);
            if (this.iconA != null) {
                // This icon is drawn a further half height up, so the same clip shows its lower
                // half on the right.
                graphics.drawImage(this.iconA, this.screenWidth - 2 - this.iconA.getWidth(), bottomY - iconHalfHeight * 2 - 2, 0x14);
            }
            this.drawString(graphics, lapText, lapX, bottomY, 0, 16, 0, 0);
        }
        final byte clockX = 2;
        final byte clockY = 2;
        if (this.mode == 3) {
            this.drawString(graphics, Integer.toString(this.score), clockX, clockY, 0, 16, 0, 0);
        }
        else {
            boolean showClock = true;
            if (this.bestLap > 0) {
                // While bestLap is set, the label and clock alternate every 4 frames; in the other
                // 4 frames the clock is hidden.
                if ((this.bestLap & 0x7) < 4) {
                    this.drawString(graphics, this.getString(106), clockX, clockY + this.lineHeight + 4, 0, 16, 0, 0);
                }
                else {
                    showClock = false;
                }
            }
            if (showClock == true) {
                // Digits are split by hand to zero-pad to two places; values of 100 or more give a
                // tens digit above 9.
                final int hours = (this.bestLap > 0) ? this.bestHours : this.clockHours;
                final int hoursOnes = hours % 10;
                final int hoursTens = (hours - hoursOnes) / 10;
                String clockText = Integer.toString(hoursTens) + Integer.toString(hoursOnes) + ":";
                final int minutes = (this.bestLap > 0) ? this.bestMinutes : this.clockMinutes;
                final int minutesOnes = minutes % 10;
                final int minutesTens = (minutes - minutesOnes) / 10;
                String withMinutes = clockText + Integer.toString(minutesTens) + Integer.toString(minutesOnes) + ":";
                final int seconds = (this.bestLap > 0) ? this.bestSeconds : this.clockSeconds;
                // Seconds are stored in units of half a tick of 5, so the shown field is seconds *
                // 5; e.g. 7 gives "35".
                final int secondsOnes = seconds * 5 % 10;
                final int secondsTens = (seconds * 5 - secondsOnes) / 10;
                this.drawString(graphics, clockText = withMinutes + Integer.toString(secondsTens) + Integer.toString(secondsOnes), clockX, clockY, 0, 16, 0, 0);
            }
            if (this.cooldownTimer > 0 && !this.finished && (this.cooldownTimer & 0x7) < 4) {
                final int messageY = (this.screenHeight >> 1) + this.screenHeight / 6;
                final int centeredX = this.screenWidth - 42 >> 1;
                int sign;
                String label;
                if (this.ahead) {
                    // sign 12 marks ahead and selects "+", 13 selects "-".
                    sign = 12;
                    label = this.getString(43);
                }
                else {
                    sign = 13;
                    label = this.getString(45);
                }
                this.drawString(graphics, label, this.screenWidth - this.measureText(label, 0, false) >> 1, messageY - this.lineHeight - 2, 0, 16, 0, 0);
                String deltaPrefix = (sign == 12 ? "+" : "-") + this.delta + ":";
                final int minutesOnes = this.deltaMinutes % 10;
                final int minutesTens = (this.deltaMinutes - minutesOnes) / 10;
                String deltaText = deltaPrefix + Integer.toString(minutesTens) + Integer.toString(minutesOnes) + ":";
                // Same times-five scaling as the clock's last field, e.g. deltaTenths 3 shows
                // "15".
                final int tenthsOnes = this.deltaTenths * 5 % 10;
                final int tenthsTens = (this.deltaTenths * 5 - tenthsOnes) / 10;
                // The width is measured on the text without its last field, since the assignment
                // happens after the argument for x is evaluated...
                this.drawString(graphics, deltaText = deltaText + Integer.toString(tenthsTens) + Integer.toString(tenthsOnes), this.screenWidth - this.measureText(deltaText, 0, false) >> 1, messageY, 0, 16, 0, 0);
            }
        }
    }
}
