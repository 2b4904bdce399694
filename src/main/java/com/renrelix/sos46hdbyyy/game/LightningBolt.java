/*
 * Builds a random branching bolt as polylines and plays it over a cycle of phases. generate fills
 * segments through growBranch, whose recursive calls add side branches up to a set count, all
 * drawn from the Random passed in. animate is called once per frame: it draws a third, then two
 * thirds, then all of the bolt, fills an n9 by n10 rectangle at the origin on three phases near
 * the end, and at the last phase resets the phase and generates a new bolt. render draws nothing
 * until the first generate.
 */
package com.renrelix.sos46hdbyyy.game;

import app.ui.GraphicsWrapper;

import java.util.Random;

public class LightningBolt
{
    boolean visible;
    private final byte offValue = 0;
    private final byte onValue = 1;
    int[][][] segments;
    int[] segmentCounts;
    private int branchCount;
    int phase;
    protected Random random;
    
    public LightningBolt(final Random random) {
        this.visible = true;
        this.phase = 0;
        this.random = random;
    }
    
    /**
     * Returns minimum up to maximum - 1; masking the sign bit keeps the remainder non-negative,
     * and equal bounds divide by zero. randomInt(1, 5) gives 1 to 4.
     */
    protected int randomInt(final int minimum, final int maximum) {
        return (this.random.nextInt() & 0x7FFFFFFF) % (maximum - minimum) + minimum;
    }
    
    /**
     * Branch n starts at (n2, n3) with n4 points; each point moves x by a random step around n5
     * and moves y down by 3 to 5.
     */
    public void growBranch(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.segmentCounts[n] = n4;
        this.segments[n][0][0] = n2;
        this.segments[n][0][1] = n3;
        final int n7 = n5 - this.randomInt(1, 5);
        final int n8 = n5 + this.randomInt(1, 5);
        for (int i = 1; i < n4; ++i) {
            this.segments[n][i][0] = this.segments[n][i - 1][0] + this.randomInt(n7, n8);
            this.segments[n][i][1] = this.segments[n][i - 1][1] + this.randomInt(3, 6);
            // The main branch forks with a chance of 1 in 3 per point and other branches with 1 in
            // 12, until branchCount reaches n6 - 1.
            if ((this.randomInt(0, 3) == 0 && n == 0 || this.randomInt(0, 12) == 0 && n != 0) && this.branchCount < n6 - 1) {
                ++this.branchCount;
                this.growBranch(this.branchCount, this.segments[n][i][0], this.segments[n][i][1], this.randomInt(n4 / 10, n4 / 2), n5 + this.randomInt(-5, 5), n6);
            }
        }
    }
    
    public void generate(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        this.segments = new int[n8][n7][2];
        this.segmentCounts = new int[n8];
        this.branchCount = 0;
        this.growBranch(this.branchCount, n + this.randomInt(n3, n4), n2 + this.randomInt(n5, n6), n7, 0, n8);
    }
    
    protected void render(final GraphicsWrapper g, final int n, final int n2) {
        if (this.segments != null && this.visible) {
            g.setColor(16777215);
            // n / n2 sets how much is drawn: branches and points scale by it, so 1 / 3 of a
            // 30-point branch draws lines up to point 9.
            for (int i = 0; i < (this.branchCount + 1) * n / n2; ++i) {
                // The colour value drops by 1118481 per phase.
                g.setColor(16777215 - this.phase * 1118481);
                for (int j = 1; j < this.segmentCounts[i] * n / n2; ++j) {
                    g.drawLine(this.segments[i][j - 1][0], this.segments[i][j - 1][1], this.segments[i][j][0], this.segments[i][j][1]);
                    // The main branch is drawn again 1 pixel to the right.
                    if (i == 0) {
                        g.drawLine(this.segments[i][j - 1][0] + 1, this.segments[i][j - 1][1], this.segments[i][j][0] + 1, this.segments[i][j][1]);
                    }
                }
            }
        }
    }
    
    public void animate(final GraphicsWrapper graphicsWrapper, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11, final int n12) {
        if (this.phase == 1) {
            this.render(graphicsWrapper, 1, 3);
        }
        else if (this.phase == 2) {
            this.render(graphicsWrapper, 2, 3);
        }
        else if (this.phase < n7) {
            this.render(graphicsWrapper, 1, 1);
        }
        else if (this.phase == n8 - 2) {
            graphicsWrapper.setColor(16777215);
            graphicsWrapper.fillRect(0, 0, n9, n10);
        }
        else if (this.phase == n8 - 4) {
            graphicsWrapper.setColor(16777215);
            graphicsWrapper.fillRect(0, 0, n9, n10);
        }
        else if (this.phase == n8) {
            this.phase = 0;
            graphicsWrapper.setColor(16777215);
            graphicsWrapper.fillRect(0, 0, n9, n10);
            this.generate(n, n2, n3, n4, n5, n6, n11, n12);
        }
        ++this.phase;
    }
}
