package com.renrelix.sos46hdbyyy.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The match modes, pause and records, played from the title as a player does. Fights end through
 * the game's own rules; a test only lowers health, the clock or the stage index beforehand.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    private Host h;
    private BattleScene g;
    /** Seen during the test: the player guarding, jumping. */
    private boolean guarded, jumped;
    /** The player's state and energy at the last step, and the energy its last special took. */
    private int leftState, leftEnergy, specialCost;

    /** Starts the app and goes through the sound prompt and the story to the title. */
    private void start() {
        h = new Host() {
            @Override
            void step() {
                super.step();
                Fighter l = game.leftFighter;
                guarded |= l.state == 6;
                jumped |= l.state == -4;
                if (l.state >= 11 && l.state <= 13 && l.state != leftState)
                    specialCost = leftEnergy - l.energy;
                leftState = l.state;
                leftEnergy = l.energy;
            }
        };
        g = h.game;
        h.until(() -> g.phase == 21, 15000);
        h.key(KeyEvent.KEYCODE_MENU);
        h.until(() -> g.phase == 7, 3000);
        h.key(KeyEvent.KEYCODE_0);
        h.until(() -> g.phase == 0, 3000);
    }

    /** Turns the title ring to the item and confirms it. */
    private void choose(int item) {
        h.until(() -> g.phase == 0, 5000);
        while (g.menuCursor != item) {
            h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        h.until(() -> !g.inCooldown, 2000);
        h.key(KeyEvent.KEYCODE_5);
    }

    /** Holds a key until the condition holds or timeoutMs pass; tells whether it held. */
    private boolean hold(int keyCode, BooleanSupplier until, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        while (!until.getAsBoolean() && System.currentTimeMillis() < end)
            h.step();
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        h.run(150);
        return until.getAsBoolean();
    }

    private void softRight() {
        h.tap(610, 450);
    }

    private void fightStarts() {
        h.until(() -> g.phase == 5 && g.roundState == 2, 30000);
    }

    /** Walks the player up to the opponent, or presses '5' when close. */
    private void attack() {
        Fighter l = g.leftFighter, r = g.rightFighter;
        if (Math.abs(l.x - r.x) > 55)
            hold(l.x < r.x ? KeyEvent.KEYCODE_6 : KeyEvent.KEYCODE_4, () -> Math.abs(l.x - r.x) <= 55, 1000);
        else
            h.key(KeyEvent.KEYCODE_5);
    }

    private void attackUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            attack();
        }
    }

    /** Knocks the fighter out between two frames, outside a freeze (health written during one
     *  ends the round before the knock-out runs, and the loser never falls) and while the winner
     *  is not held by a hold (type 4 or 5, move 13), which the loser's falling item would never
     *  release. A hold started in the next frame strikes nothing yet. */
    private void knockOut(Fighter loser) {
        Fighter winner = loser == g.leftFighter ? g.rightFighter : g.leftFighter;
        h.until(() -> h.betweenFrames(() -> {
            boolean free = !g.inPause && g.resultDelay == 0 && winner.hitType != 4 && winner.hitType != 5
                    && loser.state != 13;
            if (free) loser.currentHealth = 0;
            return free;
        }), 10000);
    }

    /** Lets the clock run out with the loser's health lowered, so the round ends on time. */
    private void endOnTime(Fighter loser) {
        loser.currentHealth = 1;
        g.timeLeft = 1;
    }

    @Test
    public void quickVersus() {
        start();
        choose(0);
        h.until(() -> g.phase == 8, 3000);
        Fighter l = g.leftFighter, r = g.rightFighter;
        assertTrue(g.isCharacterUnlocked(l.characterId) && g.isCharacterUnlocked(r.characterId));
        fightStarts();
        assertEquals(80, r.x - l.x);

        // The player walks in, jumps, lands '5' combos that take health and a special that costs
        // 80 energy, and steps back into a guard as the CPU strikes. The player's health is raised
        // so the CPU cannot end the round meanwhile.
        l.currentHealth = 10000;
        int x = l.x;
        assertTrue(hold(KeyEvent.KEYCODE_6, () -> l.x > x + 10, 3000));
        final long end = System.currentTimeMillis() + 60000;
        while (!(jumped && specialCost != 0 && r.currentHealth < 100 && g.bestCombo >= 2 && guarded)) {
            assertTrue("jumped " + jumped + ", special " + specialCost + ", combo " + g.bestCombo + ", guarded " + guarded,
                    System.currentTimeMillis() < end);
            if (!jumped && l.state == 0)
                h.key(KeyEvent.KEYCODE_2);
            else if (specialCost == 0 && l.state == 0 && !l.projectileActive && l.energy >= 80)
                h.key(KeyEvent.KEYCODE_7);
            else if (r.currentHealth < 100 && g.bestCombo >= 2 && Math.abs(l.x - r.x) <= 55) {
                h.until(() -> r.active || System.currentTimeMillis() > end, 70000);
                hold(KeyEvent.KEYCODE_4, () -> guarded, 600);
            } else
                attack();
        }
        assertTrue(specialCost >= 70 && specialCost <= 80);

        // Round one ends on a knock-out, shows the results page, and a second round follows.
        knockOut(r);
        h.until(() -> g.roundState != 2, 5000);
        assertEquals(3, g.roundState);
        h.until(() -> g.roundState == 5, 15000);
        assertEquals(1, g.leftRounds);
        assertTrue(g.roundScore > 0);
        fightStarts();
        assertEquals(99, g.timeLeft);

        // Round two ends when the clock runs out; two wins end the match and return to the title.
        endOnTime(r);
        h.until(() -> g.roundState == 6, 5000);
        h.until(() -> g.roundState == 5, 10000);
        assertEquals(2, g.leftRounds);
        h.until(() -> g.phase == 0, 30000);
    }

    /** The select screen's first head slot, in view pixels. */
    private Bitmap firstHead() {
        return Bitmap.createBitmap(h.frame, 255, 50, 70, 70);
    }

    @Test
    public void arcade() {
        start();
        choose(1);
        h.until(() -> g.phase == 25, 3000);
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, g.stageChoice);
        h.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, g.stageChoice);
        // Character 0's alternate colour counts as unlocked.
        g.selectableMask = 1;
        h.key(KeyEvent.KEYCODE_5);
        h.until(() -> g.phase == 6, 3000);
        assertEquals(0, g.stageIndex);

        // Character 1 is locked and skipped; '0' shows character 0's alternate head.
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, g.leftCursor);
        h.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, g.leftCursor);
        Bitmap plain = firstHead();
        h.key(KeyEvent.KEYCODE_0);
        assertTrue(g.leftConfirmed);
        assertFalse(plain.sameAs(firstHead()));
        h.key(KeyEvent.KEYCODE_5);

        // The prologue, skipped with '0'; the fighter wears the alternate sheet.
        h.until(() -> g.phase == 12, 3000);
        h.key(KeyEvent.KEYCODE_0);
        h.until(() -> g.phase == 8 && g.frameCounter > 16, 5000);
        assertTrue(g.leftFighter.customSkin);
        Bitmap sheet = h.screen.loadImageData(h.screen.thumbName(0), GameConstants.packedWidths[0]).frame.bitmap;
        assertFalse(sheet.sameAs(h.screen.player1Images[0].frame.bitmap));

        // The tutorial: walking left then right passes the first two steps; soft-left skips the
        // rest (step 10 is the clash), and the first opponent's fight follows.
        h.until(() -> g.phase == 5 && g.roundState == 7, 5000);
        assertEquals(0, g.tutorialStep);
        hold(KeyEvent.KEYCODE_4, () -> g.tutorialStep != 0, 3000);
        h.until(() -> g.tutorialStep == 1, 5000);
        hold(KeyEvent.KEYCODE_6, () -> g.tutorialStep != 1, 3000);
        h.until(() -> g.tutorialStep == 2, 5000);
        while (g.roundState == 7) {
            h.key(KeyEvent.KEYCODE_MENU);
            if (g.tutorialStep == 10)
                assertTrue(g.clashActive);
        }
        fightStarts();
        assertEquals(g.opponentOrder[0], g.rightFighter.characterId);

        // A match won (its first round counted as won) brings the second opponent.
        g.leftRounds = 1;
        endOnTime(g.rightFighter);
        h.until(() -> g.phase == 8, 30000);
        assertEquals(1, g.stepIndex);
        assertEquals(g.opponentOrder[1], g.rightFighter.characterId);

        // A lost match gives the continue countdown; soft-left continues against the same one.
        fightStarts();
        g.rightRounds = 1;
        endOnTime(g.leftFighter);
        h.until(() -> g.phase == 14, 30000);
        h.key(KeyEvent.KEYCODE_MENU);
        h.until(() -> g.phase == 8, 5000);
        assertEquals(g.opponentOrder[1], g.rightFighter.characterId);

        // Winning the fifth match (the run stands at the last opponent, no colour unlocked yet)
        // gives the ending, the logo and the unlock notice, and the unlock is saved.
        g.stepIndex = 4;
        g.selectableMask = 0;
        fightStarts();
        g.leftRounds = 1;
        endOnTime(g.rightFighter);
        h.until(() -> g.phase == 13, 30000);
        h.until(() -> g.phase == 26, 30000);
        h.until(() -> g.phase == 20, 10000);
        assertEquals(1, g.unlockedCharacter);
        assertEquals(0, g.unlockedColor);
        g = new Host().game;
        assertTrue(g.isCharacterUnlocked(1));
        assertEquals(1, g.selectableMask);
    }

    @Test
    public void survival() {
        start();
        choose(2);
        h.until(() -> g.phase == 6, 3000);
        h.key(KeyEvent.KEYCODE_5);
        // No clock runs: fights end on a knock-out.
        fightStarts();
        knockOut(g.rightFighter);
        // The next opponent follows at once.
        h.until(() -> g.phase == 8, 30000);
        assertEquals(1, g.pageScore);
        fightStarts();
        knockOut(g.leftFighter);
        h.until(() -> g.phase == 15, 30000);
        assertEquals(1, g.pageScore);
    }

    @Test
    public void timeAttack() {
        start();
        choose(3);
        h.until(() -> g.phase == 6, 3000);
        h.key(KeyEvent.KEYCODE_5);
        // The run stands at the fifth opponent, one round up.
        g.stepIndex = 4;
        fightStarts();
        g.leftRounds = 1;
        endOnTime(g.rightFighter);
        h.until(() -> g.phase == 16, 30000);
        assertTrue(g.bonusScore > 0);
        // The records count the run's one round once: a play, a win and its time, and the bonus
        // score as the best.
        byte c = g.leftFighter.characterId;
        int[] want = {1, 1, g.timeBonusUnit, g.bonusScore};
        softRight();
        choose(5);
        h.until(() -> g.phase == 19, 3000);
        int[] row = g.records[c];
        assertArrayEquals(want, new int[] {row[0], row[1], row[2], row[5]});
        softRight();
        choose(3);
        h.until(() -> g.phase == 6, 3000);
        h.key(KeyEvent.KEYCODE_5);
        fightStarts();
        g.rightRounds = 1;
        endOnTime(g.leftFighter);
        h.until(() -> g.phase == 17, 30000);
        softRight();
        h.until(() -> g.phase == 0, 3000);
    }

    @Test
    public void training() {
        start();
        choose(4);
        h.until(() -> g.phase == 6, 3000);
        h.key(KeyEvent.KEYCODE_5);
        assertFalse(g.inLeftSelect);
        h.key(KeyEvent.KEYCODE_5);
        fightStarts();
        // No knock-out ends it: health comes back.
        g.rightFighter.currentHealth = 0;
        h.run(1000);
        assertEquals(5, g.phase);
        assertEquals(2, g.roundState);
        assertTrue(g.rightFighter.currentHealth > 0);

        // '0' opens the options: who plays each side, the energy limit, the CPU level.
        h.key(KeyEvent.KEYCODE_0);
        assertEquals(18, g.phase);
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(g.leftIsPlayer);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(g.rightIsPlayer);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(g.rightEnergyLimited);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, g.aiLevel);
        softRight();
        assertEquals(5, g.phase);
        h.key(KeyEvent.KEYCODE_0);
        assertEquals(18, g.phase);
        h.key(KeyEvent.KEYCODE_0);
        assertEquals(5, g.phase);

        // Another pick, then the main menu.
        h.key(KeyEvent.KEYCODE_0);
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_5);
        assertEquals(6, g.phase);
        h.key(KeyEvent.KEYCODE_5);
        h.key(KeyEvent.KEYCODE_5);
        fightStarts();
        h.key(KeyEvent.KEYCODE_0);
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_5);
        h.until(() -> g.phase == 0, 3000);
    }

    @Test
    public void pause() {
        start();
        choose(0);
        fightStarts();
        // Soft-left: the pause menu; help and settings come back to it.
        h.key(KeyEvent.KEYCODE_MENU);
        assertEquals(9, g.phase);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_5);
        assertEquals(11, g.phase);
        softRight();
        assertEquals(9, g.phase);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_5);
        assertEquals(4, g.phase);
        h.key(KeyEvent.KEYCODE_MENU);
        assertEquals(9, g.phase);
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_5);
        assertEquals(5, g.phase);

        // Soft-right, or the app going to the background, shows the paused screen; the fight
        // stands still until soft-right.
        softRight();
        assertEquals(10, g.phase);
        int time = g.timeLeft;
        h.run(2500);
        assertEquals(time, g.timeLeft);
        softRight();
        assertEquals(5, g.phase);
        // Android hides a stopped activity's window; Robolectric leaves that to the test.
        h.controller.pause().stop();
        h.surface.dispatchWindowVisibilityChanged(View.GONE);
        h.run(300);
        assertEquals(10, g.phase);
        h.controller.restart().resume();
        h.surface.dispatchWindowVisibilityChanged(View.VISIBLE);
        softRight();
        assertEquals(5, g.phase);

        // Main menu.
        h.key(KeyEvent.KEYCODE_MENU);
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_5);
        h.until(() -> g.phase == 0, 3000);
    }

    @Test
    public void records() {
        start();
        choose(0);
        fightStarts();
        byte c = g.leftFighter.characterId;
        // A match one round up, won by a knock-out.
        g.leftRounds = 1;
        g.leftFighter.currentHealth = 10000;
        g.rightFighter.currentHealth = 1;
        attackUntil(() -> g.roundState != 2, 60000);
        h.until(() -> g.roundState == 5, 15000);
        int time = g.timeBonusUnit, score = g.totalScore, combo = g.bestCombo;
        h.until(() -> g.phase == 0, 30000);

        choose(5);
        h.until(() -> g.phase == 19, 3000);
        int[] row = g.records[c].clone();
        assertEquals(1, row[0]);
        assertEquals(1, row[1]);
        assertEquals(time, row[2]);
        assertEquals(score, row[new int[] {3, 4, 6}[g.stageIndex]]);
        assertEquals(combo, row[9]);
        assertTrue(score > 0 && combo > 0);
        // The arrows move between characters and pages.
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, g.rowCursor);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, g.colCursor);

        // Started again, the app shows the same records.
        start();
        choose(5);
        h.until(() -> g.phase == 19, 3000);
        assertArrayEquals(row, g.records[c]);
    }
}
