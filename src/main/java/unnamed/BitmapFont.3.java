package unnamed;

import javax.microedition.lcdui.Graphics;

public class BitmapFont extends GameCanvas {

    private boolean enabled;
    private int bonusIndex2;
    private int lastFrame;
    private Sprite[] menuImages;
    public int baseColor;
    public int baseX;
    public int baseY;
    public int colorD;
    public int altColorA;
    public int altColorB;
    public int altColorC;
    public int altColorD;
    public int lineIndex;
    public int entryCount2;
    public int[] entryIds;
    public int[] entryKinds;
    public int[] entryX;
    public int[] entryY;
    public int[] entryFlags;
    public int keyState;
    public int particleCount2;
    public int[] particleColors;
    public int[] particleX;
    public int[] particleY;
    public int[] particleVelX;
    public int[] particleVelY;
    public int[] particleLife;
    private boolean bikeSelected;
    private boolean showHint;

    private void deselect() {
        if (this.lastFrame != -1) {
            this.menuImages[this.lastFrame].stop();
            this.lastFrame = -1;
        }
    }

    private void select(int index) {
        // Reselecting the active index does nothing, so a looping animation is not restarted.
        if (index == this.lastFrame && index != -1) {
            return;
        }
        deselect();
        if (this.lastFrame == -1 && this.bonusIndex2 == 1 && index != -1 && this.enabled) {
            // Indices 0 and 3 loop forever with play(-1); others play once.
            if (index == 0 || index == 3) {
                this.menuImages[index].play(-1);
            } else {
                this.menuImages[index].play(1);
            }
            this.lastFrame = index;
        }
    }

    public void stepParticles() {
        for (int i = 0; i < this.particleCount2; i++) {
            if (this.particleLife[i] > 0) {
                this.particleX[i] = this.particleX[i] + this.particleVelX[i];
                this.particleY[i] = this.particleY[i] + this.particleVelY[i];
                this.particleLife[i] = this.particleLife[i] - 1;
            }
        }
    }

    public void stepWithGravity() {
        for (int i = 0; i < this.particleCount2; i++) {
            if (this.particleLife[i] > 0) {
                this.particleX[i] = this.particleX[i] + this.particleVelX[i];
                this.particleY[i] = this.particleY[i] + this.particleVelY[i];
                // Gravity adds 48 to vertical velocity per frame, a fifth of a pixel in 8.8 fixed
                // point, after the position step, so the first step uses the emitted velocity.
                this.particleVelY[i] = this.particleVelY[i] + 48;
                this.particleLife[i] = this.particleLife[i] - 1;
            }
        }
    }

    public void paintParticles(Graphics g) {
        for (int i = 0; i < this.particleCount2; i++) {
            if (this.particleLife[i] > 0) {
                g.setColor(this.particleColors[i]);
                // Shifts right by 8 to turn 8.8 fixed-point coordinates into whole pixels.
                g.fillRect(this.particleX[i] >> 8, this.particleY[i] >> 8, 1, 1);
            }
        }
    }

    public void paintScene(Graphics g, int camX, int camY) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.entryCount2; i++) {
            // A start of -1 marks an unused slot, as set by resetLines.
            if (this.entryKinds[i] != -1) {
                g.setColor(this.entryIds[i]);
                // The four entry arrays hold the line as x1, y1, x2, y2 in that order, despite
                // their names, matching how addStreak fills them.
                g.drawLine(this.entryKinds[i] - camX, this.entryX[i] - camY, this.entryY[i] - camX, this.entryFlags[i] - camY);
            }
        }
        for (int i2 = 0; i2 < this.particleCount2; i2++) {
            if (this.particleLife[i2] > 0) {
                g.setColor(this.particleColors[i2]);
                g.fillRect((this.particleX[i2] >> 8) - camX, (this.particleY[i2] >> 8) - camY, 1, 1);
            }
        }
    }

    public void resetLines() {
        this.lineIndex = 0;
        for (int i = 0; i < this.entryCount2; i++) {
            this.entryIds[i] = this.baseColor;
            this.entryKinds[i] = -1;
            this.entryX[i] = -1;
            this.entryY[i] = -1;
            this.entryFlags[i] = -1;
        }
    }

    public void resetParticles() {
        this.keyState = 0;
        for (int i = 0; i < this.particleCount2; i++) {
            this.particleColors[i] = this.baseColor;
            this.particleLife[i] = 0;
            // Dead particles get -1 placeholders; only life above 0 makes a slot drawn or moved.
            this.particleX[i] = -1;
            this.particleY[i] = -1;
            this.particleVelX[i] = -1;
            this.particleVelY[i] = -1;
        }
    }

    public void emitBurst(int cx, int cy, int spread, int scatter, boolean largeSize, boolean colorFlag) {
        int lifeRange;
        int lifeBase;
        // positions and velocities are 8.8 fixed point
        int baseY2 = cy - 1536;
        int c1 = this.baseColor;
        int c2 = this.baseX;
        int c3 = this.baseY;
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
        if (colorFlag) {
            c1 = 16711680;
            c2 = 16744448;
            c3 = 16728096;
            c4 = 16776960;
        }
        // Emits exactly two particles per call; the loop tests the old counter value, so it runs
        // for 2 and 1, then returns.
        int i = 2;
        while (true) {
            int i2 = i;
            i = i2 - 1;
            if (i2 > 0) {
                int r = random(256);
                if (r < 64) {
                    // The ring slot keyState is overwritten whether or not that particle is still
                    // alive, so a burst can cut short an older one.
                    this.particleColors[this.keyState] = c1;
                } else if (r < 128) {
                    this.particleColors[this.keyState] = c2;
                } else if (r < 192) {
                    this.particleColors[this.keyState] = c3;
                } else {
                    this.particleColors[this.keyState] = c4;
                }
                // Jitters the start by up to two pixels either way: random(1024) - 512 spans about
                // -512..511, i.e. -2..2 pixels.
                this.particleX[this.keyState] = cx + random(1024) - 512;
                this.particleY[this.keyState] = baseY2 + random(1024) - 512;
                int s1 = spread > 0 ? spread : -spread;
                int rs = random(spread);
                // The magnitude grows away from zero with the sign of spread kept, e.g. spread 700
                // and rs 300 give vx 1000, then 1000 / 7 = 142.
                int vx = spread > 0 ? spread + rs : spread - rs;
                this.particleVelX[this.keyState] = vx / 7;
                int s2 = scatter > 0 ? scatter : -scatter;
                int rs2 = random(scatter);
                int vy = scatter > 0 ? scatter + rs2 : scatter - rs2;
                // Removes an eighth before dividing by 7, so vertical speed is about seven eighths
                // of the horizontal scaling: vy 800 gives (800 - 100) / 7 = 100.
                this.particleVelY[this.keyState] = (vy - (vy >> 3)) / 7;
                // Small bursts live 5 plus random(10) frames, large ones 15 plus random(20),
                // assuming random(n) returns 0..n-1.
                this.particleLife[this.keyState] = lifeBase + random(lifeRange);
                this.keyState++;
                if (this.keyState >= this.particleCount2) {
                    this.keyState = 0;
                }
            } else {
                return;
            }
        }
    }

    public void addStreak(int x1, int y1, int x2, int y2) {
        int r = random(256);
        if (r < 64) {
            this.entryIds[this.lineIndex] = this.baseColor;
        } else if (r < 128) {
            this.entryIds[this.lineIndex] = this.baseX;
        } else if (r < 192) {
            this.entryIds[this.lineIndex] = this.baseY;
        } else {
            this.entryIds[this.lineIndex] = this.colorD;
        }
        // Each endpoint is jittered by random(4) - 2, i.e. about -2..1 pixels.
        this.entryKinds[this.lineIndex] = x1 + random(4) - 2;
        this.entryX[this.lineIndex] = y1 + random(4) - 2;
        this.entryY[this.lineIndex] = x2 + random(4) - 2;
        this.entryFlags[this.lineIndex] = y2 + random(4) - 2;
        // Wraps so the oldest streak is reused once all entryCount2 slots are filled.
        this.lineIndex++;
        if (this.lineIndex >= this.entryCount2) {
            this.lineIndex = 0;
        }
    }

    public static boolean isCounterClockwise(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Cross-product sign test on the turn from (x1,y1)->(x2,y2) to (x3,y3); collinear points
        // give false.
        return (y2 - y1) * (x3 - x2) < (y3 - y2) * (x2 - x1);
    }

    /**
     * True only for a proper crossing, where each segment's ends lie on opposite sides of the
     * other; touching or collinear segments give false.
     */
    public static boolean segmentsIntersect(int aX1, int aY1, int aX2, int aY2, int bX1, int bY1, int bX2, int bY2) {
        if (isCounterClockwise(aX1, aY1, aX2, aY2, bX1, bY1) != isCounterClockwise(aX1, aY1, aX2, aY2, bX2, bY2) && isCounterClockwise(bX1, bY1, bX2, bY2, aX1, aY1) != isCounterClockwise(bX1, bY1, bX2, bY2, aX2, aY2)) {
            return true;
        }
        return false;
    }

    public void restartEffect() {
        restart();
    }

    public void finish() {
        if (this.state == 13) {
            restart();
            this.showHint = true;
            this.bikeSelected = true;
        }
    }
}
