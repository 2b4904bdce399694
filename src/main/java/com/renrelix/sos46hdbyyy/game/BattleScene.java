/*
 * Runs the fighting game's scene logic around one phase number that both handleInput and
 * updateLogic switch on. The phase moves through loading steps, title and option menus, character
 * select, and the fight itself in phase 5. During a fight, updateBattle drives the two Fighter
 * objects each tick: AI or key input, hit resolution, clash, clamping, effects and camera. It then
 * steps roundState, which leads to computeRoundScore, finishRound and then onMatchWon or
 * onMatchLost, with subPhase steering scoring and what follows. Saved data goes through GameUtil
 * byte and int slots, each access group opened by loadSaveSlot and ended by closeSave, and
 * setPhase zeroes frameCounter, so callers wanting -1 set it afterwards.
 */
package com.renrelix.sos46hdbyyy.game;

import com.renrelix.sos46hdbyyy.engine.GameUtil;
import com.renrelix.sos46hdbyyy.engine.KeyState;
import com.renrelix.sos46hdbyyy.engine.MidiPlayer;
import com.renrelix.sos46hdbyyy.engine.Viewport;
import app.core.MidletApp;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class BattleScene implements GameConstants {
    /**
     * Sets the viewport to a 352-wide stage with a 240 by 240 view and starts at loading phase 2.
     * It then asks the host for resource groups 101 and 49 and reads saved progress, so
     * stageIndex, both masks and attackStep are ready before the title.
     */
    public BattleScene(GameScreen host, Viewport viewport) {
        soundPlayer = new MidiPlayer();
        introDone = false;
        cameraDone = false;
        leftKnockedOut = false;
        rightKnockedOut = false;
        leftFighter = new Fighter(this);
        rightFighter = new Fighter(this);
        phase = 1;
        opponentOrder = new byte[5];
        resultDelay = 0;
        menuCursor = 0;
        // Starting at 10, not below 3, means handleTitleMenu is out of cooldown on its first call.
        inputDelay = 10;
        optionValues = new int[4];
        attackStep = 0;
        // Phase 3 of updateLogic hands one entry per tick to loadState, so these 13 entries take
        // 13 ticks before the move table is read.
        attackScript = new byte[] {
            51, 52, 53, 3, 5, 6, 7, 8, 9, 10, 
            50, 48, 47
        };
        // Ten effect slots of six ints: x, y, active flag, frame index, facing (0 when flipped)
        // and effect id.
        effectSlots = new int[10][6];
        slotWidth = 10;
        saveBase = 7;
        // One row of slotWidth ints per character id, mirroring the saved ints from saveBase on;
        // loadRecords fills it.
        records = new int[5][slotWidth];
        this.host = host;
        this.viewport = viewport;
        viewport.setBounds(0, 0, 352, 220);
        viewport.setCursor(56, 0);
        viewport.setOrigin(0, 80);
        viewport.setSize(240, 240);
        // Both Fighter objects must exist before this call, since setPhase compares their
        // characterIds.
        setPhase((byte)2);
        loadState(101);
        loadState(49);
        readSave();
    }

    /**
     * Routes a lost match by subPhase: 0 returns to the title and 2 opens phase 15, 3 phase 17.
     * For 1, the left fighter is placed 120 right of the view's left edge in state 27, and phase
     * 14 lets handleInput restart the match.
     */
    public void onMatchLost() {
        rightFighter.customSkin = false;
        switch(subPhase) {
        case 0:
            resetToTitle();
            break;

        case 1:
            leftFighter.x = viewport.cursorX + 120;
            leftFighter.setState((byte)27, false, false);
            setPhase((byte)14);
            break;

        case 2:
            setPhase((byte)15);
            break;

        case 3:
            setPhase((byte)17);
            break;

        default:
            break;
        }
    }

    /**
     * timeLeft drops by one every 11 calls: timeTick climbs from 0 to 10 over ten calls and the
     * eleventh decrements and resets it, so the starting 99 lasts 1089 ticks. timeBonusUnit counts
     * the same units upward for bonusScore. Nothing changes while timerRunning is false or
     * timeLeft is 0.
     */
    public void tickTimer() {
        if(timeLeft > 0 && timerRunning)
            if(timeTick < 10) {
                timeTick++;
            } else {
                timeBonusUnit++;
                timeLeft--;
                timeTick = 0;
            }
    }

    /**
     * For 20 ticks the fighters are nudged 2 pixels outward, left on even counts and right on odd
     * ones, while updateFighter holds them 40 apart around their midpoint. When the count runs out
     * the left fighter gets state 22 and the right state 0. handleFighterInput gives the opposite
     * result if the left side reaches the press limit first.
     */
    public void tickClash() {
        if(clashActive) {
            if(clashTimer < 20) {
                if(clashTimer % 2 == 0)
                    leftFighter.x -= 2;
                else
                    rightFighter.x += 2;
                clashTimer++;
            } else {
                leftFighter.setState((byte)22, false, true);
                rightFighter.setState((byte)0, false, true);
                pushApart(leftFighter, rightFighter, 8);
                pushApart(rightFighter, leftFighter, 8);
                clashActive = false;
                cameraDone = true;
            }
            // Both fighters are turned toward each other on every clash tick, whatever their
            // state.
            if(leftFighter.x > rightFighter.x)
                leftFighter.flipped = false;
            else
                leftFighter.flipped = true;
            if(rightFighter.x > leftFighter.x)
                rightFighter.flipped = false;
            else
                rightFighter.flipped = true;
        }
    }

    /**
     * Zeroing clashCount starts the press count that handleFighterInput compares with
     * clashPressLimit. Effect 9, spawned at the fighters' midpoint, keeps looping in updateEffects
     * for as long as clashActive stays set.
     */
    public void startClash() {
        clashActive = true;
        clashTimer = 0;
        clashCount = 0;
        leftFighter.setState((byte)21, false, false);
        rightFighter.setState((byte)21, false, false);
        spawnEffect(9, (leftFighter.x + rightFighter.x) / 2, 155, leftFighter.flipped);
    }

    /**
     * A clash starts when the two hit boxes overlap while both poseFrames are below 3. Hits are
     * resolved left-on-right before right-on-left, and applyAttackResponse runs after both, so
     * damage begun by resolveHit this tick (such as hitType 3) lands in the same tick.
     */
    public void resolveFighters() {
        if(GameUtil.rectsOverlap(leftFighter.hitLeft, leftFighter.hitTop, leftFighter.hitRight, leftFighter.hitBottom, rightFighter.hitLeft, rightFighter.hitTop, rightFighter.hitRight, rightFighter.hitBottom) && leftFighter.poseFrame < 3 && rightFighter.poseFrame < 3)
            startClash();
        resolveHit(leftFighter, rightFighter);
        resolveHit(rightFighter, leftFighter);
        applyAttackResponse(leftFighter, rightFighter);
        applyAttackResponse(rightFighter, leftFighter);
    }

    /**
     * Facing changes only in states 0, 16, 1 and 2, so a fighter mid-attack or airborne keeps its
     * direction. flipped becomes true when the opponent's x is greater than or equal to the
     * fighter's own.
     */
    public void faceFighters() {
        if(leftFighter.state == 0 || leftFighter.state == 16 || leftFighter.state == 1 || leftFighter.state == 2)
            if(leftFighter.x > rightFighter.x)
                leftFighter.flipped = false;
            else
                leftFighter.flipped = true;
        if(rightFighter.state == 0 || rightFighter.state == 16 || rightFighter.state == 1 || rightFighter.state == 2)
            if(rightFighter.x > leftFighter.x)
                rightFighter.flipped = false;
            else
                rightFighter.flipped = true;
    }

    /**
     * Runs only while both fighters are active: overlapping attack boxes are pushed apart, then
     * each fighter's x is stored in prevX.
     */
    public void checkHit() {
        if(leftFighter.active && rightFighter.active) {
            if(GameUtil.rectsOverlap(rightFighter.attackLeft, rightFighter.attackTop, rightFighter.attackRight, rightFighter.attackBottom, leftFighter.attackLeft, leftFighter.attackTop, leftFighter.attackRight, leftFighter.attackBottom))
                separateFighters();
            leftFighter.prevX = leftFighter.x;
            rightFighter.prevX = rightFighter.x;
        }
    }

    /**
     * Each fighter is moved by half the horizontal overlap of the attack boxes. Example: left
     * attackRight 110 and right attackLeft 100 give 10 / 2 = 5, and each pushApart call moves one
     * fighter by 5, or the other one when the first is against a wall.
     */
    public void separateFighters() {
        if(leftFighter.x <= rightFighter.x) {
            pushApart(rightFighter, leftFighter, (leftFighter.attackRight - rightFighter.attackLeft) / 2);
            pushApart(leftFighter, rightFighter, (leftFighter.attackRight - rightFighter.attackLeft) / 2);
        } else {
            pushApart(leftFighter, rightFighter, (rightFighter.attackRight - leftFighter.attackLeft) / 2);
            pushApart(rightFighter, leftFighter, (rightFighter.attackRight - leftFighter.attackLeft) / 2);
        }
    }

    public void moveCamera() {
        // Centres the view on the fighters' midpoint: x 100 and 200 with width 240 give cursorX
        // 150 - 120 = 30.
        viewport.cursorX = (leftFighter.x + rightFighter.x) / 2 - viewport.width / 2;
        viewport.moveClamped(0, 0);
    }

    /**
     * Advances every active slot by one frame; frames start at -1, so the first tick shows frame
     * 0. At the last frame listed in effectIndex for the slot's id the slot is freed. The
     * exception is effect 9 during a clash, which restarts at frame 0, re-centred on the fighters'
     * midpoint.
     */
    public void updateEffects() {
        for(int index = 0; index < effectSlots.length; index++)
            if(effectSlots[index][2] == 1) {
                if(effectSlots[index][3] < GameConstants.effectIndex[effectSlots[index][5]].length - 1) {
                    effectSlots[index][3]++;
                } else {
                    if(effectSlots[index][5] == 9 && clashActive)
                        effectSlots[index][2] = 1;
                    else
                        effectSlots[index][2] = 0;
                    effectSlots[index][0] = (leftFighter.x + rightFighter.x) / 2;
                    effectSlots[index][3] = 0;
                }
                // Effect 9 is cut off as soon as the clash ends, even in the middle of its
                // animation.
                if(effectSlots[index][5] == 9 && !clashActive)
                    effectSlots[index][2] = 0;
            }

    }

    public void loadSaveSlot() {
        // Checks the store named BS001 through readMarker, sized for saveBase plus 50 ints. When
        // that returns 1 the defaults are written: stage 1, unlockedMask 5 (ids 0 and 2), no
        // selectable colours, attackStep 0, saved characters 1 and 1, and zero in every record
        // int.
        if(GameUtil.readMarker("BS001", saveBase + slotWidth * 5) == 1) {
            GameUtil.writeByte((byte)1, 1);
            GameUtil.writeByte((byte)5, 2);
            GameUtil.writeByte((byte)0, 3);
            GameUtil.writeByte((byte)0, 4);
            GameUtil.writeByte((byte)1, 5);
            GameUtil.writeByte((byte)1, 6);
            // Covers ints 7 through 57, that is from saveBase to 7 + 10 * 5 inclusive.
            for(int index = saveBase; index < saveBase + slotWidth * 5 + 1; index++)
                GameUtil.writeInt(0, index);

        }
    }

    public void closeSave() {
        GameUtil.closeStore();
    }

    /**
     * Byte slots 1 to 6 hold stage, unlockedMask, selectableMask, attackStep and the two saved
     * characters, in the order readSave reads them back.
     */
    public void writeSave() {
        loadSaveSlot();
        GameUtil.writeByte(stageIndex, 1);
        GameUtil.writeByte(unlockedMask, 2);
        GameUtil.writeByte(selectableMask, 3);
        GameUtil.writeByte(attackStep, 4);
        GameUtil.writeByte(savedLeftChar, 5);
        GameUtil.writeByte(savedRightChar, 6);
        closeSave();
    }

    public void readSave() {
        loadSaveSlot();
        stageIndex = GameUtil.readByte(1);
        // savedStage is what title entries 0 and 4 restore into stageIndex, since subPhases 2 and
        // 3 overwrite stageIndex with 2.
        savedStage = stageIndex;
        unlockedMask = GameUtil.readByte(2);
        selectableMask = GameUtil.readByte(3);
        attackStep = GameUtil.readByte(4);
        savedLeftChar = GameUtil.readByte(5);
        savedRightChar = GameUtil.readByte(6);
        closeSave();
    }

    /**
     * Copies 5 rows of slotWidth ints so the records screen, phase 19, can show them after the
     * store is closed.
     */
    public void loadRecords() {
        loadSaveSlot();
        for(int stage = 0; stage < 5; stage++)
            for(int slot = 0; slot < slotWidth; slot++)
                records[stage][slot] = GameUtil.readInt(saveBase + slotWidth * stage + slot);

        closeSave();
    }

    /**
     * Returns the running sum of entries 0 through moveIndex in
     * moveTable[stageIndex][characterId][stateId]. chooseAiAction compares one roll with
     * successive sums, so each entry is the width of its band. Example: entries 10, 20, 5 give
     * sums 10, 30, 35, and a roll of 25 selects index 1. chooseAiMove passes its distance band in
     * as characterId.
     */
    public int probabilityBelow(int characterId, int stateId, int moveIndex) {
        int total = 0;
        for(int index = 0; index < moveIndex + 1; index++)
            total += moveTable[stageIndex][characterId][stateId][index];
        return total;
    }

    /**
     * Chooses music for the current phase. The sound menu plays track 5 when opened from the title
     * (menuCursor 7) and otherwise the opponent's track, and the fight plays the opponent's track.
     * Phases 7 and 22 play track 5, and loading phase 8 stops playback.
     */
    public void applyPhase() {
        switch(phase) {
        case 4:
            if(menuCursor == 7) {
                playMusic(5);
                break;
            }
            playMusic(rightFighter.characterId);
            break;

        case 5:
            playMusic(rightFighter.characterId);
            break;

        case 7:
        case 22:
            playMusic(5);
            break;

        case 8:
            soundPlayer.stop();
            break;

        default:
            break;
        }
    }

    /**
     * frameCounter is reset here, so callers that want a different start set it after this call.
     * In a mirror match, entering phase 8 gives the right side the opposite colour flag.
     */
    public void setPhase(byte value) {
        phase = value;
        frameCounter = 0;
        if(leftFighter.characterId == rightFighter.characterId && value == 8)
            rightFighter.customSkin = !leftFighter.customSkin;
        applyPhase();
    }

    public void playMusic(int index) {
        // Starts playback only on a new index or when the player holds no file, so re-entering a
        // phase keeps the song running. Index 5 builds the resource name /datas/05.mid, and
        // handleSoundMenu forces a restart by setting currentTrack to -1.
        if(index != currentTrack || index == currentTrack && soundPlayer.fileName == null) {
            currentTrack = index;
            soundPlayer.play((new StringBuffer()).append("/datas/0").append(index).append(".mid").toString());
        }
    }

    /**
     * Spawns two copies of effect 11 at one point with opposite facings.
     */
    public void spawnHitEffect(int x, int y) {
        spawnEffect(11, x, y, false);
        spawnEffect(11, x, y, true);
    }

    /**
     * Takes the first slot whose active flag is 0; with all ten in use the effect is dropped.
     * Frame -1 lets the first increment in updateEffects land on frame 0.
     */
    public void spawnEffect(int effectId, int x, int y, boolean flipped) {
        for(int index = 0; index < effectSlots.length; index++) {
            if(effectSlots[index][2] != 0)
                continue;
            effectSlots[index][0] = x;
            effectSlots[index][1] = y;
            effectSlots[index][2] = 1;
            effectSlots[index][3] = -1;
            effectSlots[index][4] = flipped ? 0 : 1;
            effectSlots[index][5] = effectId;
            break;
        }

    }

    /**
     * Adds 2 health per call unless the fighter is fallen, and clamps to maxHealth even on calls
     * where health did not rise.
     */
    public void regenHealth(Fighter fighter) {
        if(!fighter.fallen)
            fighter.currentHealth += 2;
        if(fighter.currentHealth >= fighter.maxHealth)
            fighter.currentHealth = fighter.maxHealth;
    }

    /**
     * Skipping an unchanged state keeps per-tick callers from restarting the animation; when the
     * state does change, active is set to stateFlag.
     */
    public void setStateIfChanged(Fighter fighter, byte value, boolean stateFlag, boolean animated) {
        if(fighter.state != value) {
            fighter.setState(value, stateFlag, animated);
            fighter.active = stateFlag;
        }
    }

    /**
     * The distance, 7, 0 or -7 in this class, is passed as the launch's horizontal value, and the
     * fighter enters state -4.
     */
    public void jump(Fighter fighter, int distance) {
        fighter.launch(20, 4, distance);
        fighter.setState((byte)-4, false, true);
    }

    /**
     * Rolls once and walks eleven cumulative bands from probabilityBelow. Bands 0 and 1 step with
     * states 1 and 2, 2 and 3 dash in state -19 with launch value 18 or -18, and 4 to 6 jump with
     * 7, 0 or -7. Band 7 starts the combo, 8 to 10 start moves 11, 12 and 13, and a roll past band
     * 10 idles. The resulting state is kept in prevState for aiDecide.
     */
    public void chooseAiAction(Fighter fighter, int characterId, int stateId) {
        int roll = GameUtil.nextRandom();
        if(roll < probabilityBelow(characterId, stateId, 0)) {
            setStateIfChanged(fighter, (byte)1, false, true);
            stepBack(fighter);
            // Zeroing aiTimer lets aiAct run its three stepping ticks before the next decision.
            fighter.aiTimer = 0;
        } else
        if(roll < probabilityBelow(characterId, stateId, 1)) {
            stepForward(fighter);
            setStateIfChanged(fighter, (byte)2, false, true);
            fighter.aiTimer = 0;
        } else
        if(roll < probabilityBelow(characterId, stateId, 2)) {
            fighter.setState((byte)-19, false, true);
            fighter.launch(5, 5, 18);
        } else
        if(roll < probabilityBelow(characterId, stateId, 3)) {
            fighter.setState((byte)-19, false, true);
            fighter.launch(5, 5, -18);
        } else
        if(roll < probabilityBelow(characterId, stateId, 4))
            jump(fighter, 7);
        else
        if(roll < probabilityBelow(characterId, stateId, 5))
            jump(fighter, 0);
        else
        if(roll < probabilityBelow(characterId, stateId, 6))
            jump(fighter, -7);
        else
        if(roll < probabilityBelow(characterId, stateId, 7))
            startComboStep(fighter);
        else
        if(roll < probabilityBelow(characterId, stateId, 8))
            fighter.startMove((byte)11, 3);
        else
        if(roll < probabilityBelow(characterId, stateId, 9))
            fighter.startMove((byte)12, 4);
        else
        if(roll < probabilityBelow(characterId, stateId, 10))
            fighter.startMove((byte)13, 5);
        else {
            idleFighter(fighter);
            fighter.aiTimer = 0;
        }
        fighter.prevState = fighter.state;
    }

    /**
     * The first branch covers melee hits, the second projectile hits, and the third ends a
     * multi-hit once contact is lost. hitConfirmed limits a melee attack to one resolution, except in
     * cases 3 and 8, which clear it again.
     */
    public void resolveHit(Fighter fighter, Fighter target) {
        // The target's attack box counts only from the sixth tick of its current state, stateTimer
        // 6 or more.
        if(fighter.hitActive && target.attackActive && target.stateTimer >= 6
                && GameUtil.rectsOverlap(fighter.hitLeft, fighter.hitTop, fighter.hitRight, fighter.hitBottom, target.attackLeft, target.attackTop, target.attackRight, target.attackBottom)) {
            if(!fighter.hitConfirmed) {
                // Each confirmed hit of a running combo moves comboStep from 0 to 1 to 2 and sets
                // comboHit; a hit at step 2 ends the combo and resets the step.
                if(fighter.comboActive) {
                    if(fighter.comboStep < 2) {
                        fighter.comboStep++;
                        fighter.comboHit = true;
                    } else {
                        fighter.comboStep = 0;
                        fighter.comboActive = false;
                    }
                }
                // A target in state 6 blocks every attackType except 9.
                if(target.state == 6 && fighter.attackType != 9) {
                    applyHitBlock(fighter, target, true, 0, 0, 0, 0);
                } else {
                    fighter.hitConfirmed = true;
                    // The target is turned toward the attacker: flipped is set when the target
                    // stands left of it.
                    if(target.x < fighter.x)
                        target.flipped = true;
                    else
                        target.flipped = false;
                    target.fallen = true;
                    target.hitType = fighter.attackType;
                    switch(target.hitType) {
                    case 0:
                        applyHitResult(fighter, target);
                        // A target still launched, or above the ground, is launched instead of
                        // being put into state 14.
                        if(!target.launchActive && target.height <= 0) {
                            target.setState((byte)14, false, true);
                            pushApart(target, fighter, 8);
                            break;
                        }
                        target.setState((byte)-17, false, true);
                        target.launch(10, 3, -4);
                        pushApart(target, fighter, 8);
                        break;

                    case 2:
                        applyHitResult(fighter, target);
                        // Launches like case 0 but from 6 units higher.
                        target.setState((byte)-17, false, true);
                        target.height += 6;
                        target.launch(10, 3, -4);
                        pushApart(target, fighter, 8);
                        break;

                    // Damage for type 3 is applied each frame in applyAttackResponse while the
                    // target keeps hitType 3. Clearing hitConfirmed lets this branch run again next
                    // frame.
                    case 3:
                        target.setState((byte)14, false, true);
                        fighter.hitConfirmed = false;
                        break;

                    case 4:
                        // Projectile animation 5 is placed 20 above the target, which is held in
                        // state 14; applyAttackResponse deals the damage once projectileFrame
                        // reaches 10.
                        registerHit(fighter);
                        applyHitEffects(fighter, target);
                        fighter.currentFrame = -1;
                        fighter.projectileAnim = 5;
                        fighter.projectileFlipped = target.projectileFlipped;
                        fighter.projectileActive = true;
                        fighter.projectileFrame = 0;
                        fighter.projectileX = target.x;
                        fighter.projectileY = target.y - 20;
                        target.setState((byte)14, false, false);
                        break;

                    case 5:
                        // Works like case 4 with animation 10 placed 8 below the target;
                        // applyAttackResponse finishes it at projectileFrame 5.
                        registerHit(fighter);
                        applyHitEffects(fighter, target);
                        fighter.currentFrame = -1;
                        fighter.projectileAnim = 10;
                        fighter.projectileFlipped = target.projectileFlipped;
                        fighter.projectileActive = true;
                        fighter.projectileFrame = 0;
                        fighter.projectileX = target.x;
                        fighter.projectileY = target.y + 8;
                        target.setState((byte)14, false, false);
                        break;

                    case 8:
                        // Turns the hit into type 3: the target is launched with hitType 3, and
                        // the attacker, in state 31, keeps hitConfirmed clear. Damage therefore
                        // continues through applyAttackResponse until contact is lost.
                        fighter.active = false;
                        fighter.setState((byte)31, true, false);
                        target.setState((byte)-17, false, true);
                        fighter.attackType = 3;
                        target.hitType = fighter.attackType;
                        target.launch(20, 4, -8);
                        fighter.hitConfirmed = false;
                        break;

                    case 9:
                        // Has no effect while the target is launched. Otherwise the target is put
                        // 13 pixels right of the attacker when the attacker is flipped, left
                        // otherwise, and the two are locked into states 31 and 29.
                        if(!target.launchActive) {
                            fighter.grabbing = true;
                            target.grabbing = false;
                            fighter.active = false;
                            fighter.setState((byte)31, false, false);
                            target.setState((byte)29, false, false);
                            target.x = fighter.flipped ? fighter.x + 13 : fighter.x - 13;
                            target.launch(8, 4, -4);
                        }
                        break;

                    default:
                        break;
                    }
                }
            }
        } else if(GameUtil.rectsOverlap(fighter.projLeft, fighter.projTop, fighter.projRight, fighter.projBottom, target.attackLeft, target.attackTop, target.attackRight, target.attackBottom) && fighter.projectileLive
                && target.attackActive) {
            // The four min and max lines intersect the projectile box with the target's attack
            // box, and the centre of that overlap places the impact effect. Example: projectile x
            // 100 to 130 and target 120 to 150 overlap at 120 to 130.
            int left = fighter.projLeft > target.attackLeft ? fighter.projLeft : target.attackLeft;
            int right = fighter.projRight < target.attackRight ? fighter.projRight : target.attackRight;
            int top = fighter.projTop > target.attackTop ? fighter.projTop : target.attackTop;
            int bottom = fighter.projBottom < target.attackBottom ? fighter.projBottom : target.attackBottom;
            if(target.state == 6) {
                applyHitBlock(fighter, target, false, left, right, top, bottom);
            } else {
                target.fallen = true;
                target.staggered = true;
                switch(fighter.projectileMode) {
                case 0:
                    // Single-hit projectile, spent on contact: a launched target is launched
                    // again, a grounded one goes to state 14, and both are pushed 8 apart.
                    fighter.projectileLive = false;
                    applyBlockHit(fighter, target, GameUtil.midpoint(left, right), GameUtil.midpoint(top, bottom));
                    if(target.launchActive) {
                        target.setState((byte)-17, false, true);
                        target.launch(10, 3, -4);
                        pushApart(target, fighter, 8);
                        break;
                    }
                    target.setState((byte)14, false, true);
                    pushApart(target, fighter, 8);
                    break;

                case 1:
                    // Multi-hit projectile: the target slides 2 pixels and takes applyBlockHit
                    // damage each tick. On the animation's last frame it takes fighter.damage once
                    // more, is launched from 6 units higher, and the projectile is spent.
                    target.x = target.flipped ? target.x - 2 : target.x + 2;
                    applyBlockHit(fighter, target, GameUtil.midpoint(left, right), GameUtil.midpoint(top, bottom));
                    if(fighter.projectileFrame == GameConstants.EFFECT_ANIMATIONS[fighter.projectileAnim].length - 1) {
                        target.setState((byte)-17, false, true);
                        target.launch(10, 3, -4);
                        target.height += 6;
                        target.currentHealth -= fighter.damage;
                        fighter.projectileLive = false;
                        break;
                    }
                    target.setState((byte)14, false, true);
                    break;

                case 2:
                    // Spent on contact; the target is launched from 6 units higher.
                    fighter.projectileLive = false;
                    target.setState((byte)-17, false, true);
                    target.height += 6;
                    target.launch(10, 3, -4);
                    applyBlockHit(fighter, target, GameUtil.midpoint(left, right), GameUtil.midpoint(top, bottom));
                    break;

                case 3:
                    // Keeps the projectile live and grounds the target at y 195. It then starts
                    // projectile animation 7 at the target's x and switches projectileMode to 1,
                    // so later ticks continue as a multi-hit.
                    fighter.projectileLive = true;
                    target.setState((byte)14, false, true);
                    target.height = 0;
                    target.y = 195;
                    applyBlockHit(fighter, target, GameUtil.midpoint(left, right), GameUtil.midpoint(top, bottom));
                    fighter.startProjectile(7, target.x, fighter.projectileY, fighter.flipped);
                    fighter.projectileMode = 1;
                    break;

                default:
                    break;
                }
            }
        } else
        if(target.hitType == 3) {
            // Reached when a hitType 3 target is no longer overlapped: it is launched from 6 units
            // higher, and hitType -1 stops the per-tick damage in applyAttackResponse.
            target.fallen = true;
            target.setState((byte)-17, false, true);
            target.hitType = -1;
            target.launch(10, 3, -4);
            target.height += 6;
        }
    }

    /**
     * Moves fighter away from target by distance. While target's projectile is active, fighter
     * moves with no wall check. Otherwise, a fighter within 15 of a wall stays put and target is
     * moved the other way. Example: a fighter at x 340 with boundWidth 352 is past 337, so target
     * moves left instead.
     */
    public void pushApart(Fighter fighter, Fighter target, int distance) {
        if(target.projectileActive) {
            if(fighter.x > target.x)
                fighter.x += distance;
            else
                fighter.x -= distance;
        } else
        if(fighter.x > target.x) {
            if(fighter.x >= viewport.boundWidth - 15)
                target.x -= distance;
            else
                fighter.x += distance;
        } else
        if(fighter.x <= 15)
            target.x += distance;
        else
            fighter.x -= distance;
    }

    /**
     * Projectile damage path: subtracts fighter.damage and counts a hit. It then spawns
     * projectileEffect, plus effect 0 when that id is below 8, and shares energy through
     * addEnergy.
     */
    public void applyBlockHit(Fighter fighter, Fighter target, int effectX, int effectY) {
        target.currentHealth -= fighter.damage;
        registerHit(fighter);
        spawnEffect(fighter.projectileEffect, effectX, effectY, fighter.flipped);
        if(fighter.projectileEffect < 8)
            spawnEffect(0, effectX, effectY, fighter.flipped);
        addEnergy(fighter, target);
    }

    public void applyHitBlock(Fighter fighter, Fighter target, boolean center, int left, int right, int top, int bottom) {
        // hitPause is one gauge for both sides, set to 12 by resetMatch. A block by the left-side
        // fighter lowers it and a block by the other side raises it. Reaching 0 or 24 breaks the
        // blocker's guard: state 22, stamina -1, and resultDelay 3 pauses play for three ticks.
        // From 12, twelve left-side blocks with none by the other side break it.
        if(target.leftSide) {
            hitPause--;
            if(hitPause == 0) {
                target.setState((byte)22, false, true);
                target.stamina = -1;
                resultDelay = 3;
            }
        } else {
            hitPause++;
            if(hitPause == 24) {
                target.setState((byte)22, false, true);
                target.stamina = -1;
                resultDelay = 3;
            }
        }
        // The blocker's blocked flag is set and it is pushed back 5.
        target.blocked = true;
        pushApart(target, fighter, 5);
        // When the attacker is on poseFrame 2 and the blocker's guard did not just break
        // (stamina -1), the attacker is put into state 22 and the pair is pushed 13 apart.
        if(fighter.poseFrame == 2 && target.stamina != -1) {
            fighter.setState((byte)22, false, true);
            pushApart(target, fighter, 13);
            spawnOverlapEffect(fighter, target, 10);
        } else
        if(center)
            spawnOverlapEffect(fighter, target, 8);
        else
            spawnEffect(8, GameUtil.midpoint(left, right), GameUtil.midpoint(top, bottom), fighter.flipped);
        // A type 3 attack leaves hitConfirmed clear, so it can keep meeting the guard on later
        // ticks.
        if(fighter.attackType != 3)
            fighter.hitConfirmed = true;
        int amount;
        switch(fighter.poseFrame) {
        case 0:
            amount = 3;
            break;

        case 1:
            amount = 3;
            break;

        case 2:
            amount = 4;
            break;

        case 3:
        case 4:
        case 5:
            amount = fighter.projectileDamage / 3 + 1;
            break;

        case 6:
            amount = 3;
            break;

        default:
            amount = 0;
            break;
        }
        // The blocker's energy gain follows the attacker's poseFrame. On poseFrames 3–5 it is
        // projectileDamage / 3 + 1, so projectileDamage 9 gives 4. It is doubled on stage 2 for a
        // fighter that is not player-controlled.
        if(stageIndex == 2 && !target.leftSide)
            target.energy = amount * 2 + target.energy;
        else
            target.energy = amount + target.energy;
    }

    public void loadMoveTable(String fileName) {
        // Layout: stageIndex, distance band, opponent state group, move.
        moveTable = new byte[3][3][5][12];
        try {
            byte buffer[] = new byte[540];
            InputStream stream = MidletApp.openResource(new Object().getClass(), fileName);
            new DataInputStream(stream).readFully(buffer);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for(int charIndex = 0; charIndex < 3; charIndex++)
                for(int stateIndex = 0; stateIndex < 3; stateIndex++)
                    for(int phaseIndex = 0; phaseIndex < 5; phaseIndex++)
                        for(int moveIndex = 0; moveIndex < 12; moveIndex++)
                            moveTable[charIndex][stateIndex][phaseIndex][moveIndex] = dataStream.readByte();

            dataStream.close();
            byteStream.close();
            stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void handleInput() {
        // Keys are latched while KeyState is enabled and pending ones dropped otherwise; the phase
        // then decides which handler reads them.
        if(KeyState.enabled)
            KeyState.latch();
        else
            KeyState.clearPending();
        switch(phase) {
        case 0:
            handleTitleMenu();
            break;

        case 4:
            handleSoundMenu();
            break;

        case 5:
            // In the demo, subPhase 5, key mask 1 returns to the title.
            if(subPhase == 5 && KeyState.wasHeld(1))
                resetToTitle();
            // Outside the demo and tutorial, 0x10000 opens the pause menu at entry 0. 0x20000, or
            // a host pause, opens phase 10, which 0x20000 leaves again.
            if(subPhase != 5 && roundState != 7) {
                if(KeyState.wasHeld(0x10000)) {
                    pauseIndex = 0;
                    setPhase((byte)9);
                }
                if(KeyState.wasHeld(0x20000) || host.isPaused())
                    setPhase((byte)10);
            }
            // During the tutorial, roundState 7, 0x10000 reloads both characters and advances the
            // tutorial step, and 0x20000 skips to a normal round.
            if(roundState == 7) {
                if(KeyState.wasHeld(0x10000)) {
                    leftFighter.loadCharacter(leftFighter.characterId, true, true);
                    rightFighter.loadCharacter(rightFighter.characterId, false, false);
                    advanceMatchStep();
                } else
                if(KeyState.wasHeld(0x20000))
                    endTutorial();
            }
            // In subPhase 4, key mask 1 opens the options screen at slot 0.
            if(KeyState.wasHeld(1) && subPhase == 4) {
                selectedSlot = 0;
                setPhase((byte)18);
            }
            // Key control of the left fighter needs roundState 2, no resultDelay pause, and
            // rightIsPlayer false. When rightIsPlayer is true, updateBattle drives the left
            // fighter with aiAct instead.
            if(roundState == 2 && !rightIsPlayer && !inPause)
                handleFighterInput();
            break;

        case 6:
            handleCharacterSelect();
            break;

        case 7:
            if(KeyState.wasHeld(0x20001) || host.isPaused())
                resetToTitle();
            break;

        case 9:
            handlePauseMenu();
            break;

        case 10:
            if(KeyState.wasHeld(0x20000))
                setPhase((byte)5);
            break;

        case 11:
            handleHelp();
            break;

        case 12:
            // Setting frameCounter to 100 ends phase 12's 80-tick wait on the next update.
            if(KeyState.wasHeld(1))
                frameCounter = 100;
            break;

        case 14:
            // Within the first 100 ticks, 0x10000 clears totalScore and sets state 28, which makes
            // updateLogic restart the match after tick 120. 0x20000 sets 99, so the wait ends with
            // a return to the title.
            if(frameCounter < 100)
                if(KeyState.wasHeld(0x10000)) {
                    totalScore = 0;
                    leftFighter.setState((byte)28, false, false);
                    frameCounter = 100;
                } else
                if(KeyState.wasHeld(0x20000))
                    frameCounter = 99;
            break;

        case 15:
        case 16:
        case 17:
        case 20:
        case 23:
            if(KeyState.wasHeld(0x20000))
                resetToTitle();
            break;

        case 18:
            handleOptions();
            break;

        case 19:
            handleRecords();
            break;

        case 21:
            if(KeyState.wasHeld(0x10000)) {
                // Answers the phase 21 prompt with volume 2 or 0, then moves on to phase 7.
                soundPlayer.volume = 2;
                soundPlayer.applyVolume();
                setPhase((byte)7);
            } else
            if(KeyState.wasHeld(0x20000)) {
                soundPlayer.volume = 0;
                soundPlayer.applyVolume();
                setPhase((byte)7);
            }
            break;

        case 25:
            // Confirming the stage starts subPhase 1: opponents are shuffled, the first becomes
            // the right fighter, and the chosen stage is saved while startRoundSetup opens
            // character select.
            if(KeyState.wasHeld(327712)) {
                totalScore = 0;
                leftIsPlayer = true;
                rightIsPlayer = false;
                rightEnergyLimited = true;
                aiLevel = 0;
                subPhase = 1;
                stepIndex = 0;
                versusPick = false;
                shuffleOpponents();
                rightFighter.characterId = opponentOrder[0];
                startRoundSetup();
                timerRunning = true;
                stageIndex = (byte)stageChoice;
                savedStage = stageIndex;
                writeSave();
            } else
            if(KeyState.wasHeld(0x20000))
                resetToTitle();
            else
            if(KeyState.wasHeld(16400))
                stageChoice--;
            else
            if(KeyState.wasHeld(32832))
                stageChoice++;
            // Wraps the choice into 0 to 2: -1 becomes 2 and 3 becomes 0.
            stageChoice = (stageChoice + 3) % 3;
            break;

        default:
            break;
        }
    }

    public void saveProgress(byte slot) {
        loadSaveSlot();
        // The row holds these ints. Int 0 counts rounds, except a right win in subPhase 2, and int
        // 1 counts left wins. Int 2 sums time units, ints 3, 4 and 6 keep the best totalScore for
        // stages 0, 1 and 2, and int 5 keeps the lowest bonusScore. Int 7 keeps the best pageScore
        // and int 9 the best combo.
        int base = saveBase + slotWidth * slot;
        // The extra save after the fifth bonus win (bonusEligible) counts no play, win or time a
        // second time: finishRound's save has counted them.
        if(!bonusEligible) {
            if(!rightWon || subPhase != 2)
                GameUtil.writeInt(GameUtil.readInt(base) + 1, base);
            if(leftWon)
                GameUtil.writeInt(GameUtil.readInt(base + 1) + 1, base + 1);
            if(timerRunning)
                GameUtil.writeInt(GameUtil.readInt(base + 2) + timeBonusUnit, base + 2);
        }
        // Best totals are kept only for subPhases 0 and 1, one entry per stage.
        if(subPhase == 1 || subPhase == 0) {
            if(stageIndex == 0) {
                if(totalScore > GameUtil.readInt(base + 3))
                    GameUtil.writeInt(totalScore, base + 3);
            } else
            if(stageIndex == 1) {
                if(totalScore > GameUtil.readInt(base + 4))
                    GameUtil.writeInt(totalScore, base + 4);
            } else
            if(stageIndex == 2 && totalScore > GameUtil.readInt(base + 6))
                GameUtil.writeInt(totalScore, base + 6);
        }
        // The bonus entry keeps the lower value, and a stored 0 counts as empty, so a first result
        // is written whatever its value.
        if(subPhase == 3 && bonusEligible && (bonusScore < GameUtil.readInt(base + 5) || GameUtil.readInt(base + 5) == 0))
            GameUtil.writeInt(bonusScore, base + 5);
        if(subPhase == 2 && pageScore > GameUtil.readInt(base + 7))
            GameUtil.writeInt(pageScore, base + 7);
        // subPhase 4 leaves the best-combo entry untouched.
        if(subPhase != 4 && bestCombo > GameUtil.readInt(base + 9))
            GameUtil.writeInt(bestCombo, base + 9);
        closeSave();
    }

    /**
     * lives mirrors the winner's comboCount through registerHit. Thresholds 50, 25 and 8 give
     * ranks 3, 2 and 1, and below 8 gives 0, so 30 gives rank 2. roundState 4 then begins scoring.
     */
    public void setRankFromLives(Fighter fighter) {
        if(fighter.lives >= 50) {
            rankIndex = 3;
        } else
        if(fighter.lives >= 25)
            rankIndex = 2;
        else
        if(fighter.lives >= 8)
            rankIndex = 1;
        else
            rankIndex = 0;
        roundState = 4;
    }

    public void applyAttackResponse(Fighter fighter, Fighter target) {
        // Runs every tick while target.fallen and keeps the target inactive. hitType 3 deals
        // damage, push and lift each tick. Types 4 and 5 hold the target in state 14 until the
        // projectile reaches frame 10 or 5, then hit once and clear hitType so the hit is not
        // repeated. Type 9 deals damage on the attacker's frame 8.
        if(target.fallen) {
            target.active = false;
            switch(target.hitType) {
            case 3:
                applyHitResult(fighter, target);
                pushApart(target, fighter, fighter.pushDistance);
                target.height += fighter.liftHeight;
                break;

            case 4:
                if(fighter.projectileFrame < 10) {
                    target.setState((byte)14, false, false);
                    if(fighter.projectileFrame == 7)
                        rightKnockedOut = true;
                } else {
                    if(target.x > fighter.x)
                        target.flipped = false;
                    else
                        target.flipped = true;
                    target.applyDamage(fighter);
                    spawnEffect(0, target.x, target.y - 30, fighter.flipped);
                    target.hitType = -1;
                    target.setState((byte)-17, false, false);
                    target.launch(10, 3, -4);
                }
                break;

            case 5:
                if(fighter.projectileFrame < 5) {
                    target.setState((byte)14, false, false);
                    leftKnockedOut = true;
                } else {
                    if(target.x > fighter.x)
                        target.flipped = false;
                    else
                        target.flipped = true;
                    target.applyDamage(fighter);
                    spawnEffect(0, target.x, target.y - 30, fighter.flipped);
                    target.hitType = -1;
                    target.setState((byte)-17, false, false);
                    target.launch(10, 3, -4);
                }
                break;

            case 9:
                if(fighter.currentFrame == 8) {
                    target.applyDamage(fighter);
                    target.staggered = true;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Maps the target's state to a group for chooseAiAction: 1 for states 1, 8, 9 and 10, 2 for 2
     * and 6, 3 for 11, 4 for 12 and 13, and 0 otherwise. Airborne states -4, -5, -19 and -20 give
     * 1 when flipped with velocityX at least 0, or not flipped with it at most 0, and give 2
     * otherwise. stateId, the distance band, is passed on as characterId.
     */
    public void chooseAiMove(Fighter fighter, Fighter target, int stateId) {
        if(target.state != 1 && target.state != 8 && target.state != 9 && target.state != 10 && (target.state != -4 && target.state != -5 && target.state != -19
                && target.state != -20 || (!target.flipped || target.velocityX < 0) && (target.flipped || target.velocityX > 0))) {
            if(target.state != 2 && target.state != 6 && (target.state != -4 && target.state != -5 && target.state != -19 && target.state != -20
                    || (!target.flipped || target.velocityX >= 0) && (target.flipped || target.velocityX <= 0))) {
                if(target.state == 11)
                    chooseAiAction(fighter, stateId, 3);
                else
                if(target.state != 12 && target.state != 13)
                    chooseAiAction(fighter, stateId, 0);
                else
                    chooseAiAction(fighter, stateId, 4);
            } else {
                chooseAiAction(fighter, stateId, 2);
            }
        } else {
            chooseAiAction(fighter, stateId, 1);
        }
    }

    public boolean isCharacterUnlocked(int characterId) {
        // Bit test on unlockedMask: with the default 5, ids 0 and 2 pass (5 >> 2 & 1 = 1) and id 1
        // fails.
        return (unlockedMask >> characterId & 1) != 0;
    }

    /**
     * Clears options and per-match flags and goes to phase 22, which updateLogic turns into title
     * phase 0 after eleven ticks.
     */
    public void resetToTitle() {
        for(int index = 0; index < 4; index++)
            optionValues[index] = 0;
        menuCursor = 0;
        host.scrollTextStep = 0;
        setPhase((byte)22);
        leftConfirmed = false;
        rightConfirmed = false;
        leftFighter.customSkin = false;
        rightFighter.customSkin = false;
        rightIsPlayer = false;
        bonusEligible = false;
        idleTimer = 0;
    }

    /**
     * comboCount is the attacker's running hit count, cleared by updateFighter when the opponent
     * returns to a neutral state. Only the left-side fighter's count feeds bestCombo, and lives
     * copies it for setRankFromLives.
     */
    public void registerHit(Fighter fighter) {
        fighter.comboCount++;
        if(fighter.leftSide && fighter.comboCount > bestCombo)
            bestCombo = fighter.comboCount;
        fighter.lives = fighter.comboCount;
        fighter.hitBlinkTicks = 0;
    }

    /**
     * Melee hit path: counts the hit, applies damage, spawns effects, then shares energy.
     */
    public void applyHitResult(Fighter attacker, Fighter defender) {
        registerHit(attacker);
        defender.applyDamage(attacker);
        applyHitEffects(attacker, defender);
        addEnergy(attacker, defender);
    }

    /**
     * Places the effect at the centre of the overlap between fighter's hit box and target's attack
     * box; x ranges 100 to 140 and 120 to 160 overlap at 120 to 140.
     */
    public void spawnOverlapEffect(Fighter fighter, Fighter target, int effectId) {
        int left = fighter.hitLeft > target.attackLeft ? fighter.hitLeft : target.attackLeft;
        int right = fighter.hitRight < target.attackRight ? fighter.hitRight : target.attackRight;
        int top = fighter.hitTop > target.attackTop ? fighter.hitTop : target.attackTop;
        int bottom = fighter.hitBottom < target.attackBottom ? fighter.hitBottom : target.attackBottom;
        spawnEffect(effectId, GameUtil.midpoint(left, right), GameUtil.midpoint(top, bottom), fighter.flipped);
    }

    /**
     * True when setComboTarget recorded the same direction fewer than five handleFighterInput
     * ticks ago, which is how a double tap becomes a dash.
     */
    public boolean isComboOpen(int stepId) {
        return directionAge < 5 && lastDirection == stepId;
    }

    public void handleTitleMenu() {
        // A cursor move sets inputDelay to -1, so further moves are ignored for the next four
        // calls before inCooldown clears. The cursor wraps over host.optionCount.
        if(KeyState.wasHeld(4100) && !inCooldown) {
            menuCursor--;
            idleTimer = 0;
            inputDelay = -1;
            scrollForward = false;
        }
        if(KeyState.wasHeld(8448) && !inCooldown) {
            menuCursor++;
            idleTimer = 0;
            inputDelay = -1;
            scrollForward = true;
        }
        if(inputDelay < 3) {
            inputDelay++;
            inCooldown = true;
        } else {
            inCooldown = false;
        }
        menuCursor = (menuCursor + host.optionCount) % host.optionCount;
        // Entry 0 is a quick match with random unlocked characters on the saved stage, and 1 is
        // the stage prompt for subPhase 1. Entries 2 and 3 set up subPhases 2 and 3 on stage 2,
        // and 4 a subPhase 4 match with both sides picked. Entries 5 to 8 open records, help,
        // sound and phase 23, and 9 calls showHost.
        if((KeyState.wasHeld(262176) || KeyState.wasHeld(0x10000)) && !inCooldown) {
            switch(menuCursor) {
            case 0:
                totalScore = 0;
                leftIsPlayer = true;
                rightIsPlayer = false;
                rightEnergyLimited = true;
                aiLevel = 0;
                subPhase = 0;
                leftFighter.characterId = (byte)GameUtil.randomBelow(5);
                // Redraws until isCharacterUnlocked accepts the id.
                while(!isCharacterUnlocked(leftFighter.characterId))
                    leftFighter.characterId = (byte)GameUtil.randomBelow(5);
                rightFighter.characterId = (byte)GameUtil.randomBelow(5);
                while(!isCharacterUnlocked(rightFighter.characterId))
                    rightFighter.characterId = (byte)GameUtil.randomBelow(5);
                setPhase((byte)8);
                // setPhase left frameCounter at 0; -1 delays phase 8's loading steps by one tick.
                frameCounter = -1;
                timerRunning = true;
                stageIndex = savedStage;
                break;

            case 1:
                setPhase((byte)25);
                break;

            case 2:
                leftIsPlayer = true;
                rightIsPlayer = false;
                rightEnergyLimited = true;
                aiLevel = 0;
                // subPhase 2 starts with health 100 and energy 240, carried from round to round
                // afterwards.
                carriedHealth = 100;
                carriedEnergy = 240;
                pageScore = 0;
                subPhase = 2;
                versusPick = false;
                startRoundSetup();
                rightFighter.characterId = (byte)GameUtil.randomBelow(5);
                timerRunning = false;
                stageIndex = 2;
                break;

            case 3:
                leftIsPlayer = true;
                rightIsPlayer = false;
                rightEnergyLimited = true;
                aiLevel = 0;
                bonusScore = 0;
                stepIndex = 0;
                subPhase = 3;
                versusPick = false;
                shuffleOpponents();
                rightFighter.characterId = opponentOrder[0];
                startRoundSetup();
                timerRunning = true;
                stageIndex = 2;
                break;

            case 4:
                leftIsPlayer = false;
                rightIsPlayer = false;
                rightEnergyLimited = false;
                aiLevel = 0;
                subPhase = 4;
                versusPick = true;
                startRoundSetup();
                timerRunning = false;
                stageIndex = savedStage;
                break;

            case 5:
                rowCursor = 0;
                colCursor = 0;
                loadRecords();
                setPhase((byte)19);
                break;

            case 6:
                optionIndex = 0;
                setPhase((byte)11);
                break;

            case 7:
                setPhase((byte)4);
                stageChoice = stageIndex;
                break;

            case 8:
                setPhase((byte)23);
                break;

            case 9:
                showHost();
                break;

            default:
                break;
            }
        }
    }

    public void setComboTarget(int value) {
        // Records the direction and restarts its age, so a second press within five ticks counts
        // as a double tap.
        directionAge = 0;
        lastDirection = value;
    }

    public void idleFighter(Fighter fighter) {
        setStateIfChanged(fighter, (byte)0, false, true);
    }

    /**
     * The attacker receives the smaller figure and the defender the larger one. On poseFrame 1
     * outside stage 2, the attacker gains 10 and the defender gains 15. On charge frames the
     * defender gains projectileDamage * 3 / 2 (10 gives 15) and the attacker gains nothing. Stage 2
     * doubles the gain for a side that is not player-controlled. updateFighter caps energy at 400.
     */
    public void addEnergy(Fighter fighter, Fighter target) {
        int fighterGain;
        int targetGain;
        switch(fighter.poseFrame) {
        case 0:
            fighterGain = 12;
            targetGain = 8;
            break;

        case 1:
            fighterGain = 15;
            targetGain = 10;
            break;

        case 2:
            fighterGain = 19;
            targetGain = 13;
            break;

        case 3:
        case 4:
        case 5:
            fighterGain = fighter.projectileDamage * 3 / 2;
            targetGain = 0;
            break;

        case 6:
            fighterGain = 12;
            targetGain = 8;
            break;

        default:
            fighterGain = 0;
            targetGain = 0;
            break;
        }
        if(stageIndex == 2) {
            if(!fighter.leftSide)
                fighter.energy = targetGain * 2 + fighter.energy;
            else
                fighter.energy = targetGain + fighter.energy;
            if(!target.leftSide)
                target.energy = fighterGain * 2 + target.energy;
            else
                target.energy = fighterGain + target.energy;
        } else {
            fighter.energy = targetGain + fighter.energy;
            target.energy = fighterGain + target.energy;
        }
    }

    /**
     * Fills opponentOrder with five distinct ids from 0..4, that is a shuffled order, by redrawing
     * any id already taken.
     */
    public void shuffleOpponents() {
        int slot = 0;
        while(slot < 5) {
            byte candidate = (byte)GameUtil.randomBelow(5);
            int index;
            for(index = 0; index < slot; index++)
                if(candidate == opponentOrder[index])
                    break;

            if(index == slot) {
                opponentOrder[slot] = candidate;
                slot++;
            }
        }
    }

    public void handleSkillKey(int direction) {
        // In states 0, 16, 1 and 2, a held key picks state 1 or 2 by facing: 16400 gives 1 when
        // not flipped and 2 when flipped, and 32832 the reverse.
        if(leftFighter.state == 0 || leftFighter.state == 16 || leftFighter.state == 1 || leftFighter.state == 2) {
            if(direction == 16400 && !leftFighter.flipped)
                setStateIfChanged(leftFighter, (byte)1, false, true);
            if(direction == 16400 && leftFighter.flipped)
                setStateIfChanged(leftFighter, (byte)2, false, true);
            if(direction == 32832 && !leftFighter.flipped)
                setStateIfChanged(leftFighter, (byte)2, false, true);
            if(direction == 32832 && leftFighter.flipped)
                setStateIfChanged(leftFighter, (byte)1, false, true);
        }
    }

    public void stepBack(Fighter fighter) {
        // Moves 5 pixels, left when not flipped and right when flipped; stepForward does the
        // opposite.
        if(!fighter.flipped)
            fighter.x -= 5;
        else
            fighter.x += 5;
    }

    public void updateFighter(Fighter fighter, Fighter target) {
        // Outside the entrance, roundState 0, a fighter within 15 of a view edge is held there
        // while at least width - 30 (210 for width 240) from its opponent. Every fighter is also
        // kept 15 inside the stage bounds.
        if(roundState != 0) {
            if(fighter.x <= viewport.cursorX + 15 && Math.abs(target.x - fighter.x) >= viewport.width - 30)
                fighter.x = viewport.cursorX + 15;
            else
            if(fighter.x >= viewport.cursorX + viewport.width - 15 && Math.abs(target.x - fighter.x) >= viewport.width - 30)
                fighter.x = viewport.cursorX + viewport.width - 15;
            if(fighter.x < viewport.boundLeft + 15)
                fighter.x = viewport.boundLeft + 15;
            if(fighter.x > viewport.boundLeft + viewport.boundWidth - 15)
                fighter.x = viewport.boundLeft + viewport.boundWidth - 15;
        }
        fighter.updateHitbox();
        fighter.updateAttackbox();
        // A landing spawns the paired effect 11 just below the fighter, once, since landed is then
        // cleared.
        if(fighter.landed) {
            spawnHitEffect(fighter.x, fighter.y + 4);
            fighter.landed = false;
        }
        if(fighter.currentHealth <= 0)
            fighter.currentHealth = 0;
        // stamina recovers by one per tick up to 10, so a guard break's -1 takes 11 ticks to
        // refill.
        if(fighter.stamina < 10)
            fighter.stamina++;
        // When this fighter is back in state 0, 16, 26 or 27, the opponent's combo count ends.
        if(fighter.state == 0 || fighter.state == 16 || fighter.state == 26 || fighter.state == 27) {
            leftKnockedOut = false;
            target.comboCount = 0;
        }
        if(fighter.energy >= 400)
            fighter.energy = 400;
        if(fighter.comboCount >= 999)
            fighter.comboCount = 999;
        // During a clash both fighters sit 20 either side of their midpoint. Example: x 100 and
        // 140 give midpoint 120, so left stays at 100 and right at 140.
        if(clashActive) {
            int mid = (leftFighter.x + rightFighter.x) / 2;
            if(leftFighter.x < mid)
                leftFighter.x = mid - 20;
            else
                leftFighter.x = mid + 20;
            if(rightFighter.x < mid)
                rightFighter.x = mid - 20;
            else
                rightFighter.x = mid + 20;
        }
    }

    public void handlePauseMenu() {
        // Four entries wrap through the +4 modulo: 0 resumes, 1 opens help, 2 the sound menu, 3
        // the title. 0x20000 also resumes.
        if(KeyState.wasHeld(4100))
            pauseIndex--;
        else
        if(KeyState.wasHeld(8448))
            pauseIndex++;
        else
        if(KeyState.wasHeld(327712)) {
            switch(pauseIndex) {
            case 0:
                setPhase((byte)5);
                break;

            case 1:
                optionIndex = 0;
                setPhase((byte)11);
                break;

            case 2:
                setPhase((byte)4);
                stageChoice = stageIndex;
                break;

            case 3:
                resetToTitle();
                break;

            default:
                break;
            }
        } else
        if(KeyState.wasHeld(0x20000))
            setPhase((byte)5);
        pauseIndex = (pauseIndex + 4) % 4;
    }

    public void loadState(int type) {
        // Delegates to the host; the id selects a group of resources.
        host.loadStateResources(type);
    }

    public void stepForward(Fighter fighter) {
        if(!fighter.flipped)
            fighter.x += 5;
        else
            fighter.x -= 5;
    }

    public void aiAct(Fighter fighter, Fighter target) {
        // In state -5, move -7 may start, with better odds as fighterGap from the last aiDecide
        // shrinks: a roll below 5 past 100, below 10 past 50, and below 15 otherwise. States 0 and
        // 16 wait four ticks. States 1 and 2 step three more ticks of 5 pixels, 20 with
        // chooseAiAction's step, before deciding again.
        int roll = GameUtil.nextRandom();
        switch(fighter.state) {
        case -5:
            if(fighterGap > 100) {
                if(roll < 5)
                    fighter.startMove((byte)-7, 6);
            } else
            if(fighterGap > 50) {
                if(roll < 10)
                    fighter.startMove((byte)-7, 6);
            } else
            if(roll < 15)
                fighter.startMove((byte)-7, 6);
            break;

        case 0:
        case 16:
            if(fighter.aiTimer < 4)
                fighter.aiTimer++;
            else
                aiDecide(fighter, target);
            break;

        case 1:
            if(fighter.aiTimer < 3) {
                stepBack(fighter);
                fighter.aiTimer++;
            } else {
                aiDecide(fighter, target);
            }
            break;

        case 2:
            if(fighter.aiTimer < 3) {
                stepForward(fighter);
                fighter.aiTimer++;
            } else {
                aiDecide(fighter, target);
            }
            break;

        default:
            break;
        }
    }

    public void releaseState(int type) {
        host.releaseStateResources(type);
    }

    public void startComboStep(Fighter fighter) {
        // comboStep 0, 1 and 2 start moves 8, 9 and 10 in slots 0, 1 and 2. resolveHit advances
        // the step on a landed hit, so repeated starts chain the three.
        switch(fighter.comboStep) {
        case 0:
            fighter.startMove((byte)8, 0);
            break;

        case 1:
            fighter.startMove((byte)9, 1);
            break;

        case 2:
            fighter.startMove((byte)10, 2);
            break;

        default:
            break;
        }
        fighter.comboDelay = 0;
        fighter.comboActive = true;
        fighter.comboHit = false;
    }

    public void aiDecide(Fighter fighter, Fighter target) {
        // fighterGap is refreshed here for aiApproach and aiAct. After combo states 8 or 9, a
        // fallen target gets the next combo step when the roll is below 70; otherwise the choice
        // goes through aiApproach.
        fighterGap = Math.abs(fighter.x - target.x);
        int roll = GameUtil.nextRandom();
        if(fighter.prevState == 9 || fighter.prevState == 8)
            if(target.fallen) {
                if(roll < 70) {
                    startComboStep(fighter);
                    fighter.prevState = fighter.state;
                } else {
                    aiApproach(fighter, target);
                }
            } else {
                aiApproach(fighter, target);
            }
        else
            aiApproach(fighter, target);
    }

    public void handleOptions() {
        // Six slots wrap. Slots 0 to 3 edit optionValues, slot 4 confirms by reopening character
        // select, and slot 5 returns to the title. 0x20000 or mask 1 goes back to phase 5.
        if(KeyState.wasHeld(4100))
            selectedSlot--;
        else
        if(KeyState.wasHeld(8448))
            selectedSlot++;
        selectedSlot = (selectedSlot + 6) % 6;
        if(selectedSlot < 4)
            if(KeyState.wasHeld(16400))
                optionValues[selectedSlot]--;
            else
            if(KeyState.wasHeld(32832))
                optionValues[selectedSlot]++;
        // The derived flags read optionValues before wrapping. Stepping slot 3 down from 0 gives
        // aiLevel -1 for this call, and 3 from the next call on.
        leftIsPlayer = optionValues[0] == 0;
        rightIsPlayer = optionValues[1] != 0;
        rightEnergyLimited = optionValues[2] == 0;
        aiLevel = optionValues[3];
        // Slot 3 wraps into 0 to 3 and the others into 0 to 1.
        for(int index = 0; index < 4; index++)
            if(index == 3)
                optionValues[index] = (optionValues[index] + 4) % 4;
            else
                optionValues[index] = (optionValues[index] + 2) % 2;

        if(KeyState.wasHeld(0x20000) || KeyState.wasHeld(1))
            setPhase((byte)5);
        if(KeyState.wasHeld(0x10000) || KeyState.wasHeld(262176)) {
            if(selectedSlot == 4)
                startRoundSetup();
            if(selectedSlot == 5)
                resetToTitle();
        }
    }

    public void handleRecords() {
        if(KeyState.wasHeld(4100))
            colCursor--;
        else
        if(KeyState.wasHeld(8448))
            colCursor++;
        else
        if(KeyState.wasHeld(16400))
            rowCursor--;
        else
        if(KeyState.wasHeld(32832))
            rowCursor++;
        // Rows wrap over 5 and columns over 2.
        rowCursor = (byte)((rowCursor + 5) % 5);
        colCursor = (byte)((colCursor + 2) % 2);
        if(KeyState.wasHeld(0x20000))
            resetToTitle();
    }

    public void aiApproach(Fighter fighter, Fighter target) {
        // fighterGap over 100 gives band 0, over 50 band 1, and otherwise 2; a gap of 75 gives
        // band 1.
        if(fighterGap > 100)
            chooseAiMove(fighter, target, 0);
        else
        if(fighterGap > 50)
            chooseAiMove(fighter, target, 1);
        else
            chooseAiMove(fighter, target, 2);
    }

    public void showHost() {
        host.shutdown();
    }

    public void applyHitEffects(Fighter fighter, Fighter target) {
        // Spawns effect fighter.hitEffect at the overlap centre, plus effect 0 when that id is
        // below 8.
        byte strength = fighter.hitEffect;
        spawnOverlapEffect(fighter, target, strength);
        if(strength < 8)
            spawnOverlapEffect(fighter, target, 0);
    }

    public void handleHelp() {
        // Back goes to the title when help was opened from the title (menuCursor 6) and to the
        // pause menu otherwise; optionIndex wraps over optionTexts.
        if(KeyState.wasHeld(0x20000))
            if(menuCursor == 6)
                resetToTitle();
            else
                setPhase((byte)9);
        if(KeyState.wasHeld(4100))
            optionIndex--;
        else
        if(KeyState.wasHeld(8448))
            optionIndex++;
        optionIndex = (optionIndex + GameConstants.optionTexts.length) % GameConstants.optionTexts.length;
    }

    public void handleSoundMenu() {
        // Volume steps between 0 and 4, and each change calls applyPhase. At 0, currentTrack
        // becomes -1 so the track restarts once volume rises. 0x10000 leaves for the title or the
        // pause menu, by menuCursor.
        if(soundPlayer.volume <= 0)
            currentTrack = -1;
        if(KeyState.wasHeld(16400)) {
            if(soundPlayer.volume > 0)
                soundPlayer.volume--;
            applyPhase();
        } else
        if(KeyState.wasHeld(32832)) {
            if(soundPlayer.volume < 4)
                soundPlayer.volume++;
            applyPhase();
        }
        soundPlayer.applyVolume();
        if(KeyState.wasHeld(0x10000))
            if(menuCursor == 7)
                resetToTitle();
            else
                setPhase((byte)9);
    }

    public void resetMatch() {
        // Prepares one round. In subPhases 1 and 3 the opponent's maxHealth grows with stepIndex
        // through stageHealth. flashTimer and clashTimer at 10000 keep their counters idle, and
        // hitPause 12 centres the guard gauge. The camera is centred on x 176, half the 352 stage.
        leftFighter.maxHealth = 100;
        if(subPhase != 1 && subPhase != 3)
            rightFighter.maxHealth = 100;
        else
            rightFighter.maxHealth = GameConstants.stageHealth[stepIndex] + 100;
        inPause = false;
        noFacing = false;
        leftWon = false;
        rightWon = false;
        roundTimer = 0;
        timeBonusUnit = 0;
        flashTimer = 10000;
        introDone = false;
        cameraDone = false;
        clashTimer = 10000;
        leftKnockedOut = false;
        resultDelay = 0;
        bestCombo = 0;
        rightKnockedOut = false;
        hitPause = 12;
        timeLeft = 99;
        leftFighter.loadCharacter(leftFighter.characterId, true, true);
        rightFighter.loadCharacter(rightFighter.characterId, false, false);
        roundState = 1;
        viewport.cursorX = 176 - viewport.width / 2;
    }

    public void startRoundSetup() {
        // Opens character select, phase 6, on the left side with both cursors at 0.
        leftCursor = 0;
        rightCursor = 0;
        inLeftSelect = true;
        previewFrame = 0;
        setPhase((byte)6);
        leftConfirmed = false;
        rightConfirmed = false;
    }

    public void handleCharacterSelect() {
        // Cursors skip locked ids in the direction moved: with mask 5 and cursor 0, one move up
        // passes 4 and 3 and stops at 2, and one move down passes 1 and stops at 2.
        if(inLeftSelect) {
            rightCursor = -1;
            if(KeyState.wasHeld(4100) || KeyState.wasHeld(16400)) {
                leftCursor--;
                leftCursor = (leftCursor + 5) % 5;
                while(!isCharacterUnlocked(leftCursor)) {
                    leftCursor--;
                    leftCursor = (leftCursor + 5) % 5;
                }
                leftConfirmed = false;
                previewFrame = 0;
            }
            if(KeyState.wasHeld(8448) || KeyState.wasHeld(32832)) {
                leftCursor++;
                leftCursor = (leftCursor + 5) % 5;
                while(!isCharacterUnlocked(leftCursor)) {
                    leftCursor++;
                    leftCursor = (leftCursor + 5) % 5;
                }
                leftConfirmed = false;
                previewFrame = 0;
            }
            // With versusPick, confirming hands over to the right cursor. Otherwise subPhase 1
            // waits in phase 12 before loading, and other subPhases load at once.
            if(KeyState.wasHeld(327712)) {
                if(versusPick) {
                    inLeftSelect = false;
                    rightCursor = 0;
                } else {
                    leftFighter.characterId = (byte)leftCursor;
                    if(subPhase == 1)
                        setPhase((byte)12);
                    else {
                        setPhase((byte)8);
                        frameCounter = -1;
                    }
                }
                // A fighter marked as confirmed on the select screen gets the alternate colour.
                if(leftConfirmed)
                    leftFighter.customSkin = true;
            }
            // Key mask 1 toggles the alternate colour only for ids whose selectableMask bit is
            // set.
            if(KeyState.wasHeld(1) && (selectableMask >> leftCursor & 1) != 0)
                leftConfirmed = !leftConfirmed;
        } else {
            if(KeyState.wasHeld(4100) || KeyState.wasHeld(16400)) {
                rightCursor--;
                rightCursor = (rightCursor + 5) % 5;
                while(!isCharacterUnlocked(rightCursor)) {
                    rightCursor--;
                    rightCursor = (rightCursor + 5) % 5;
                }
                previewFrame = 0;
                rightConfirmed = false;
            }
            if(KeyState.wasHeld(8448) || KeyState.wasHeld(32832)) {
                rightCursor++;
                rightCursor = (rightCursor + 5) % 5;
                while(!isCharacterUnlocked(rightCursor)) {
                    rightCursor++;
                    rightCursor = (rightCursor + 5) % 5;
                }
                previewFrame = 0;
                rightConfirmed = false;
            }
            if(KeyState.wasHeld(327712)) {
                leftFighter.characterId = (byte)leftCursor;
                rightFighter.characterId = (byte)rightCursor;
                setPhase((byte)8);
                frameCounter = -1;
                if(rightConfirmed)
                    rightFighter.customSkin = true;
            }
            // The right side cannot take the alternate colour on the id under the left cursor.
            if(KeyState.wasHeld(1) && (selectableMask >> rightCursor & 1) != 0 && rightCursor != leftCursor)
                rightConfirmed = !rightConfirmed;
        }
        // Back returns from the right cursor to the left one, or from the left to the title.
        if(KeyState.wasHeld(0x20000))
            if(!inLeftSelect)
                inLeftSelect = true;
            else
                resetToTitle();
    }

    public void startFight() {
        // Starts the fight phase with both energies at 240.
        setPhase((byte)5);
        leftFighter.energy = 240;
        leftFighter.energyTick = 0;
        rightFighter.energy = 240;
        rightFighter.energyTick = 0;
    }

    public void handleFighterInput() {
        // Outside neutral states, state -5 may start move -7. During a clash, each press of mask
        // 263072 counts toward clashPressLimit[stageIndex], and a press at the limit wins the
        // clash for the left fighter.
        if(leftFighter.state != 1 && leftFighter.state != 2 && leftFighter.state != 0 && leftFighter.state != 16 && leftFighter.state != 6) {
            if(leftFighter.state == -5) {
                if(KeyState.wasHeld(262176))
                    leftFighter.startMove((byte)-7, 6);
            } else
            if(clashActive && KeyState.wasHeld(263072))
                if(clashCount < GameConstants.clashPressLimit[stageIndex]) {
                    clashCount++;
                } else {
                    leftFighter.setState((byte)0, false, true);
                    rightFighter.setState((byte)22, false, true);
                    pushApart(leftFighter, rightFighter, 8);
                    pushApart(rightFighter, leftFighter, 8);
                    clashActive = false;
                    cameraDone = true;
                }
        } else {
            if(KeyState.wasHeld(16400)) {
                if(!leftFighter.flipped)
                    setStateIfChanged(leftFighter, (byte)1, false, true);
                if(leftFighter.flipped)
                    setStateIfChanged(leftFighter, (byte)2, false, true);
                // A second tap of the same direction within five ticks turns the step into a dash
                // in state -19, with launch value 18 or -18 by facing.
                if(isComboOpen(16400)) {
                    leftFighter.setState((byte)-19, false, true);
                    if(leftFighter.flipped)
                        leftFighter.launch(5, 5, -18);
                    else
                        leftFighter.launch(5, 5, 18);
                } else {
                    setComboTarget(16400);
                }
            }
            if(KeyState.wasHeld(32832)) {
                if(!leftFighter.flipped)
                    setStateIfChanged(leftFighter, (byte)2, false, true);
                if(leftFighter.flipped)
                    setStateIfChanged(leftFighter, (byte)1, false, true);
                if(isComboOpen(32832)) {
                    leftFighter.setState((byte)-19, false, true);
                    if(leftFighter.flipped)
                        leftFighter.launch(5, 5, 18);
                    else
                        leftFighter.launch(5, 5, -18);
                } else {
                    setComboTarget(32832);
                }
            }
            if(KeyState.wasHeld(4100))
                jump(leftFighter, 0);
            // Keys 8 and 2, or a held direction with 4100, jump with 7 or -7 depending on facing.
            if(KeyState.wasHeld(8) || KeyState.isDown(32832) && KeyState.wasHeld(4100))
                if(leftFighter.flipped)
                    jump(leftFighter, 7);
                else
                    jump(leftFighter, -7);
            if(KeyState.wasHeld(2) || KeyState.isDown(16400) && KeyState.wasHeld(4100))
                if(!leftFighter.flipped)
                    jump(leftFighter, 7);
                else
                    jump(leftFighter, -7);
            if(KeyState.wasHeld(262176) || KeyState.isDown(262176))
                startComboStep(leftFighter);
            if(KeyState.wasHeld(128))
                leftFighter.startMove((byte)11, 3);
            if(KeyState.wasHeld(256))
                leftFighter.startMove((byte)12, 4);
            if(KeyState.wasHeld(512))
                leftFighter.startMove((byte)13, 5);
        }
        // Ages the last direction tap toward the five-tick double-tap limit.
        if(directionAge < 5)
            directionAge++;
        // A held key moves the fighter 5 pixels per tick in state 1 or 2: 16400 moves it left and
        // 32832 right, whatever the facing.
        if(KeyState.isDown(16400)) {
            handleSkillKey(16400);
            if(leftFighter.state == 1 || leftFighter.state == 2)
                leftFighter.x -= 5;
        }
        if(KeyState.isDown(32832)) {
            handleSkillKey(32832);
            if(leftFighter.state == 1 || leftFighter.state == 2)
                leftFighter.x += 5;
        }
        // Releasing both direction keys drops states 1, 2 and 6 back to 0.
        if((leftFighter.state == 1 || leftFighter.state == 2 || leftFighter.state == 6) && !KeyState.isDown(16400)
                && !KeyState.isDown(32832))
            leftFighter.setState((byte)0, false, true);
    }

    public void updateSound() {
        // Pauses music while the host is paused; otherwise resumes and restarts a looping track.
        if(host.isPaused()) {
            soundPlayer.pause();
        } else {
            soundPlayer.resume();
            soundPlayer.restartIfLooping();
        }
    }

    public void updateLogic() {
        updateSound();
        switch(phase) {
        // After 100 idle frames on the title, a demo starts (subPhase 5) with random characters
        // and colours. updateBattle returns to the title after 300 frames.
        case 0:
            if(idleTimer < 100) {
                idleTimer++;
                break;
            }
            idleTimer = 0;
            subPhase = 5;
            leftIsPlayer = true;
            rightIsPlayer = true;
            rightEnergyLimited = true;
            aiLevel = 0;
            timerRunning = true;
            leftFighter.characterId = (byte)GameUtil.randomBelow(5);
            rightFighter.characterId = (byte)GameUtil.randomBelow(5);
            leftFighter.customSkin = GameUtil.randomBelow(2) == 0;
            rightFighter.customSkin = GameUtil.randomBelow(2) == 0;
            setPhase((byte)8);
            frameCounter = -1;
            break;

        case 1:
            // Holds phase 1 for 35 ticks, then swaps resource group 100 for 101 and moves to phase
            // 2, which releases 101 after 20 more ticks.
            phaseLength = 35;
            if(frameCounter >= phaseLength) {
                releaseState(100);
                loadState(101);
                phaseLength = 20;
                setPhase((byte)2);
            }
            frameCounter++;
            break;

        case 2:
            phaseLength = 20;
            frameCounter++;
            if(frameCounter >= phaseLength) {
                releaseState(101);
                setPhase((byte)3);
            }
            break;

        case 3:
            // Loads one attackScript entry per tick, then reads the AI table and opens the phase
            // 21 prompt.
            if(frameCounter < attackScript.length) {
                loadState(attackScript[frameCounter]);
                frameCounter++;
                break;
            }
            loadMoveTable("/datas/ai.dat");
            setPhase((byte)21);
            break;

        case 5:
            updateBattle();
            break;

        case 7:
            if(frameCounter > 240)
                resetToTitle();
            frameCounter++;
            break;

        case 8:
            // Counting from -1, groups 0, 1 and 4 load on the 17th, 22nd and 27th ticks, and the
            // match starts on the 32nd. Round counts are cleared on every tick of this phase.
            if(frameCounter == 15) {
                loadState(0);
            } else
            if(frameCounter == 20) {
                loadState(1);
            } else
            if(frameCounter == 25) {
                opponentId = rightFighter.characterId;
                loadState(4);
            } else
            if(frameCounter >= 30) {
                resetMatch();
                startFight();
                // The first arcade match on stage 0 runs the tutorial, roundState 7, with
                // leftIsPlayer cleared.
                if(subPhase == 1 && stageIndex == 0 && stepIndex == 0) {
                    roundState = 7;
                    tutorialStep = 0;
                    leftIsPlayer = false;
                } else {
                    // subPhases 2 and 4 skip the entrance, and subPhase 4 goes straight to
                    // roundState 2.
                    if(subPhase != 2 && subPhase != 4) {
                        leftFighter.startEntrance(rightFighter);
                        rightFighter.startEntrance(leftFighter);
                        roundState = 0;
                    } else {
                        leftFighter.setState((byte)0, false, true);
                        rightFighter.setState((byte)0, false, true);
                    }
                    if(subPhase == 4)
                        roundState = 2;
                    if(subPhase == 2) {
                        // subPhase 2 carries the last round's health plus 20, capped at maxHealth,
                        // along with its energy.
                        leftFighter.currentHealth = carriedHealth + 20;
                        leftFighter.energy = carriedEnergy;
                        if(leftFighter.currentHealth > leftFighter.maxHealth)
                            leftFighter.currentHealth = leftFighter.maxHealth;
                    }
                }
            }
            leftRounds = 0;
            rightRounds = 0;
            frameCounter++;
            break;

        case 12:
            if(frameCounter < 80) {
                frameCounter++;
                break;
            }
            setPhase((byte)8);
            frameCounter = -1;
            break;

        case 13:
            if(frameCounter < 140) {
                frameCounter++;
                break;
            }
            loadState(46);
            setPhase((byte)26);
            break;

        case 14:
            // At tick 100, reached by counting or through the 99 set by 0x20000, the fighter takes
            // state 32; the restart key jumps straight to 100 and skips that. After 120, state 28
            // restarts the match and anything else returns to the title.
            if(frameCounter < 120) {
                frameCounter++;
                if(frameCounter == 100)
                    leftFighter.setState((byte)32, false, false);
            } else
            if(leftFighter.state == 28) {
                setPhase((byte)8);
                frameCounter = -1;
            } else {
                resetToTitle();
            }
            leftFighter.update(rightFighter);
            break;

        case 22:
            if(frameCounter > 9)
                setPhase((byte)0);
            frameCounter++;
            break;

        case 26:
            // After 30 ticks group 46 is released and checkUnlocks picks the next phase.
            if(frameCounter < 30) {
                frameCounter++;
                break;
            }
            releaseState(46);
            checkUnlocks();
            break;

        default:
            break;
        }
    }

    /**
     * Progression: step 0 unlocks bit 1, step 1 unlocks bit 3 after a run on stage > 0, and step 2
     * unlocks bit 4 after a run on stage 2. Together with the default mask 5 (bits 0 and 2), this
     * enables ids 0–4. unlockedCharacter records the id just unlocked.
     */
    public void checkUnlocks() {
        unlockedCharacter = -1;
        unlockedColor = -1;
        // unlockedColor is set the first time the left fighter's id gets its selectableMask bit.
        // Cases 1 to 3 enter phase 20 when something was unlocked and return to the title
        // otherwise.
        if((selectableMask >> leftFighter.characterId & 1) == 0) {
            selectableMask |= 1 << leftFighter.characterId;
            unlockedColor = leftFighter.characterId;
        }
        switch(attackStep) {
        case 0:
            attackStep++;
            unlockedMask |= 2;
            unlockedCharacter = 1;
            if(unlockedColor != -1)
                setPhase((byte)20);
            break;

        case 1:
            if(stageIndex > 0) {
                attackStep++;
                unlockedMask |= 8;
                unlockedCharacter = 3;
                setPhase((byte)20);
                break;
            }
            if(unlockedColor != -1) {
                setPhase((byte)20);
                break;
            }
            resetToTitle();
            break;

        case 2:
            if(stageIndex == 2) {
                attackStep++;
                unlockedMask |= 0x10;
                unlockedCharacter = 4;
                setPhase((byte)20);
                break;
            }
            if(unlockedColor != -1) {
                setPhase((byte)20);
                break;
            }
            resetToTitle();
            break;

        case 3:
            if(unlockedColor != -1) {
                setPhase((byte)20);
                break;
            }
            resetToTitle();
            break;

        default:
            break;
        }
        // Progress is saved whichever branch ran.
        writeSave();
    }

    public void updateBattle() {
        // Refills energy for the sides not limited, regenerates health in subPhase 4, and ends the
        // demo after 300 ticks. Unless resultDelay has paused play, it then runs the tutorial or
        // AI, updates and resolves both fighters, and steps roundState.
        if(!leftIsPlayer)
            leftFighter.energy = 400;
        if(!rightEnergyLimited)
            rightFighter.energy = 400;
        if(subPhase == 4) {
            regenHealth(leftFighter);
            regenHealth(rightFighter);
        }
        if(subPhase == 5) {
            rightIsPlayer = true;
            if(frameCounter < 300)
                frameCounter++;
            else
                resetToTitle();
        }
        if(!inPause) {
            if(roundState == 7) {
                // Each tutorial step waits for its action and calls markTutorialStep, except step
                // 4, which advances directly.
                switch(tutorialStep) {
                case 0:
                    if(leftFighter.state == 0 && tutorialMoved) {
                        tutorialMoved = false;
                        markTutorialStep();
                    }
                    break;

                case 1:
                    if(leftFighter.state == 0 && tutorialMoved) {
                        tutorialMoved = false;
                        markTutorialStep();
                    }
                    break;

                case 2:
                    if(leftFighter.state == -20 && leftFighter.velocityX < 0)
                        markTutorialStep();
                    break;

                case 3:
                    if(leftFighter.state == -20 && leftFighter.velocityX > 0)
                        markTutorialStep();
                    break;

                case 4:
                    if(KeyState.wasHeld(4100) || KeyState.wasHeld(8) || KeyState.wasHeld(2))
                        handleFighterInput();
                    // Step 4 sets noFacing, which halts both Fighter.update calls, once the left
                    // fighter reaches state -5; step 5 clears it when 262176 is pressed.
                    if(leftFighter.state == -5) {
                        tutorialStep++;
                        noFacing = true;
                    }
                    break;

                case 5:
                    if(KeyState.wasHeld(262176)) {
                        handleFighterInput();
                        noFacing = false;
                    }
                    if(leftFighter.state == 0)
                        markTutorialStep();
                    break;

                case 6:
                    if(KeyState.wasHeld(262176) || KeyState.isDown(262176))
                        handleFighterInput();
                    if(rightFighter.state == 0)
                        setStateIfChanged(rightFighter, (byte)1, false, true);
                    if(rightFighter.state == 1)
                        stepBack(rightFighter);
                    if(rightFighter.state == -18)
                        markTutorialStep();
                    break;

                case 7:
                    if(KeyState.wasHeld(128) && !rightFighter.fallen)
                        handleFighterInput();
                    if(rightFighter.state == 16)
                        markTutorialStep();
                    break;

                case 8:
                    if(KeyState.wasHeld(256) && !rightFighter.fallen)
                        handleFighterInput();
                    if(rightFighter.state == 16)
                        markTutorialStep();
                    break;

                case 9:
                    if(KeyState.wasHeld(512) && !rightFighter.fallen)
                        handleFighterInput();
                    if(rightFighter.state == 16)
                        markTutorialStep();
                    break;

                case 10:
                    if(KeyState.wasHeld(263072))
                        handleFighterInput();
                    if(rightFighter.state == 22)
                        markTutorialStep();
                    if(leftFighter.state == 22)
                        startClash();
                    break;

                case 11:
                    handleFighterInput();
                    if(rightFighter.state == 0)
                        setStateIfChanged(rightFighter, (byte)2, false, true);
                    if(rightFighter.state == 2)
                        stepForward(rightFighter);
                    if(rightFighter.state == 22)
                        markTutorialStep();
                    break;

                case 30:
                    if(frameCounter < 20) {
                        frameCounter++;
                        break;
                    }
                    tutorialStep = tutorialSavedStep;
                    advanceMatchStep();
                    break;

                default:
                    break;
                }
                // Direction keys are handled in every tutorial step; steps 0 and 1 record whether
                // their required direction was held.
                if(KeyState.isDown(16400) || KeyState.isDown(32832)
                        || leftFighter.state == 1 || leftFighter.state == 2) {
                    handleFighterInput();
                    if(tutorialStep == 0 && KeyState.isDown(16400)
                            || tutorialStep == 1 && KeyState.isDown(32832))
                        tutorialMoved = true;
                }
                // A finished step waits until the right fighter is in state 0, 22 or 16. It then
                // parks in step 30 for 20 ticks with the right fighter's health refilled, and
                // restores the step before advancing it.
                if(tutorialStepDone && (rightFighter.state == 0 || rightFighter.state == 22 || rightFighter.state == 16)) {
                    tutorialSavedStep = (byte)tutorialStep;
                    tutorialStep = 30;
                    frameCounter = 0;
                    rightFighter.currentHealth = rightFighter.maxHealth;
                    tutorialStepDone = false;
                }
            }
            if(roundState == 2) {
                // In subPhase 4, aiLevel picks the right side's behaviour, and other subPhases run
                // the full AI; rightIsPlayer adds AI for the left side as well.
                if(subPhase == 4) {
                    // Mode 4 AI levels: 1 full AI, 2 walks forward, 3 repeats jump 0.
                    switch(aiLevel) {
                    case 1:
                        aiAct(rightFighter, leftFighter);
                        break;

                    case 2:
                        if(rightFighter.state == 0)
                            setStateIfChanged(rightFighter, (byte)2, false, true);
                        if(rightFighter.state != 2 && aiLevel != 0 && rightFighter.state != 1 && rightFighter.state != 0)
                            break;
                        stepForward(rightFighter);
                        break;

                    case 3:
                        if(rightFighter.state != 0 && rightFighter.state != 2 && rightFighter.state != 1)
                            break;
                        jump(rightFighter, 0);
                        break;

                    default:
                        break;
                    }
                } else {
                    aiAct(rightFighter, leftFighter);
                }
                if(rightIsPlayer)
                    aiAct(leftFighter, rightFighter);
            }
            if(!noFacing) {
                rightFighter.update(leftFighter);
                leftFighter.update(rightFighter);
            }
            // Hits and clash are resolved on the freshly updated positions. Knockouts are checked
            // outside subPhase 4, and clamping and effects run last, before the camera follows.
            resolveFighters();
            tickClash();
            if(roundState == 2 && subPhase != 4) {
                leftFighter.checkKnockOut(rightFighter);
                rightFighter.checkKnockOut(leftFighter);
            }
            if(roundState == 2 || roundState == 7)
                checkHit();
            faceFighters();
            updateFighter(leftFighter, rightFighter);
            updateFighter(rightFighter, leftFighter);
            updateEffects();
            if(roundState != 0)
                moveCamera();
        }
        // resultDelay counts down pause ticks; inPause is read at the start of the next call.
        if(resultDelay > 0) {
            inPause = true;
            resultDelay--;
        } else {
            inPause = false;
        }
        switch(roundState) {
        // roundState 0 lasts 31 entrance ticks, and roundState 1 waits 21 ticks before the fight
        // opens with charging enabled.
        case 0:
            if(roundTimer < 30) {
                roundTimer++;
                break;
            }
            roundTimer = 0;
            roundState = 1;
            leftFighter.setState((byte)0, false, true);
            rightFighter.setState((byte)0, false, true);
            break;

        case 1:
            if(roundTimer < 20) {
                roundTimer++;
                break;
            }
            roundTimer = 0;
            roundState = 2;
            leftFighter.charging = true;
            rightFighter.charging = true;
            break;

        case 2:
            tickTimer();
            if(leftFighter.currentHealth > 0 && rightFighter.currentHealth > 0) {
                if(timeLeft <= 0) {
                    // A time-out compares health as a share of max scaled to 1200: 50 of 100 and
                    // 60 of 120 both give 600, so neither side wins and roundState 6 plays the
                    // draw.
                    if(leftFighter.currentHealth * 1200 / leftFighter.maxHealth > rightFighter.currentHealth * 1200 / rightFighter.maxHealth) {
                        leftRounds++;
                        leftWon = true;
                    } else
                    if(leftFighter.currentHealth * 1200 / leftFighter.maxHealth < rightFighter.currentHealth * 1200 / rightFighter.maxHealth) {
                        rightRounds++;
                        rightWon = true;
                    }
                    roundTimer = 0;
                    roundState = 6;
                    leftFighter.charging = false;
                    rightFighter.charging = false;
                }
                break;
            }
            // A knockout gives the round to the side with more health; subPhase 4 never ends a
            // round this way.
            if(subPhase != 4) {
                if(leftFighter.currentHealth > rightFighter.currentHealth) {
                    leftRounds++;
                    leftWon = true;
                } else
                if(leftFighter.currentHealth < rightFighter.currentHealth) {
                    rightRounds++;
                    rightWon = true;
                }
                roundTimer = 0;
                roundState = 3;
                leftFighter.charging = false;
                rightFighter.charging = false;
            }
            break;

        case 3:
            // Waits for the loser to reach state 26 and for the winner's tryState(28) to succeed;
            // a double knockout gives rank 6.
            if(leftFighter.state == 26) {
                if(rightFighter.currentHealth > 0) {
                    if(rightFighter.tryState((byte)28))
                        setRankFromLives(rightFighter);
                    break;
                }
                if(rightFighter.state == 26) {
                    rankIndex = 6;
                    roundState = 4;
                }
                break;
            }
            if(rightFighter.state == 26 && leftFighter.tryState((byte)28))
                setRankFromLives(leftFighter);
            break;

        case 4:
            // Health and energy are carried for subPhase 2. Each pass waits 16 ticks. A winner at
            // full health or below 20 first gets rank 4 or 5 and is scored on the next pass, since
            // ranks 4 and above, except time-out rank 7, go straight to computeRoundScore.
            carriedHealth = leftFighter.currentHealth;
            carriedEnergy = leftFighter.energy;
            if(roundTimer < 15) {
                roundTimer++;
                break;
            }
            if(rankIndex >= 4 && rankIndex != 7)
                computeRoundScore();
            else
            if(leftWon) {
                if(leftFighter.currentHealth == leftFighter.maxHealth)
                    rankIndex = 4;
                else
                if(leftFighter.currentHealth < 20)
                    rankIndex = 5;
                else
                    computeRoundScore();
            } else
            if(rightWon) {
                if(rightFighter.currentHealth == rightFighter.maxHealth)
                    rankIndex = 4;
                else
                if(rightFighter.currentHealth < 20)
                    rankIndex = 5;
                else
                    computeRoundScore();
            } else {
                computeRoundScore();
            }
            roundTimer = 0;
            break;

        case 5:
            // 51 ticks after scoring, finishRound saves and picks the next step.
            if(roundTimer < 50) {
                roundTimer++;
                break;
            }
            finishRound();
            break;

        case 6:
            // Time-out poses: winner 28 and loser 27 give rank 7, and a draw with both in 27 gives
            // rank 6. Because of &&, the second tryState is attempted only after the first
            // succeeds.
            if(leftWon) {
                if(leftFighter.tryState((byte)28) && rightFighter.tryState((byte)27)) {
                    rankIndex = 7;
                    roundState = 4;
                }
                break;
            }
            if(rightWon) {
                if(leftFighter.tryState((byte)27) && rightFighter.tryState((byte)28)) {
                    rankIndex = 7;
                    roundState = 4;
                }
                break;
            }
            if(leftFighter.tryState((byte)27) && rightFighter.tryState((byte)27)) {
                rankIndex = 6;
                roundState = 4;
            }
            break;

        default:
            break;
        }
        // Repeated after the round logic, so the left side's energy stays at 400 while
        // leftIsPlayer is false.
        if(!leftIsPlayer)
            leftFighter.energy = 400;
        // introDone holds only while flashTimer counts up from below 7; resetMatch's 10000 keeps
        // it false.
        if(flashTimer < 7) {
            introDone = true;
            flashTimer++;
        } else {
            introDone = false;
        }
    }

    public void markTutorialStep() {
        // Only raises the flag; updateBattle advances after its 20-tick pause.
        tutorialStepDone = true;
    }

    public void advanceMatchStep() {
        // Ignored while parked in step 30. Step 10 starts a clash, 11 ends it and sets the right
        // fighter to state 2, and 12 finishes the tutorial.
        if(tutorialStep != 30) {
            tutorialStep++;
            switch(tutorialStep) {
            case 10:
                startClash();
                break;

            case 11:
                clashActive = false;
                if(leftFighter.state == 21)
                    idleFighter(leftFighter);
                rightFighter.setState((byte)2, false, true);
                break;

            case 12:
                endTutorial();
                break;

            default:
                break;
            }
        }
    }

    public void endTutorial() {
        // Turns the tutorial into a normal round with entrances and restores leftIsPlayer.
        clashActive = false;
        leftIsPlayer = true;
        resetMatch();
        startFight();
        leftFighter.startEntrance(rightFighter);
        rightFighter.startEntrance(leftFighter);
        roundState = 0;
    }

    public void computeRoundScore() {
        // In subPhases 0 and 1, a left win scores health, time, combo and a 2000 perfect bonus,
        // scaled by stage. Example: stage 1 with 80 health, 40 time left and bestCombo 5 gives
        // 4000 + 800 + 20 + 0 = 4820. Stage 0 would give 2800 and 560 for the first two parts.
        if(leftWon) {
            if(subPhase != 1 && subPhase != 0) {
                if(subPhase == 3) {
                    bonusScore += timeBonusUnit;
                    roundState = 5;
                } else
                if(subPhase == 2) {
                    pageScore++;
                    if(pageScore >= 999)
                        pageScore = 999;
                    roundState = 5;
                } else {
                    finishRound();
                }
            } else {
                if(stageIndex == 0) {
                    healthBonus = leftFighter.currentHealth * 50 * 7 / 10;
                    timeScore = timeLeft * 20 * 7 / 10;
                } else
                if(stageIndex == 1) {
                    healthBonus = leftFighter.currentHealth * 50;
                    timeScore = timeLeft * 20;
                } else
                if(stageIndex == 2) {
                    healthBonus = leftFighter.currentHealth * 50 * 3 / 2;
                    timeScore = timeLeft * 20 * 3 / 2;
                }
                comboScore = bestCombo * (bestCombo - 1);
                if(leftFighter.currentHealth == leftFighter.maxHealth)
                    perfectBonus = 2000;
                else
                    perfectBonus = 0;
                roundScore = healthBonus + timeScore + comboScore + perfectBonus;
                totalScore += roundScore;
                roundState = 5;
            }
        } else
        if(subPhase == 3) {
            bonusScore += timeBonusUnit;
            roundState = 5;
        } else {
            // Losses in other subPhases, and subPhase 4 wins, go straight to finishRound.
            finishRound();
        }
    }

    public void finishRound() {
        // Saves after every round into the left character's row. subPhase 2 is decided by a single
        // round, and the others need two.
        saveProgress(leftFighter.characterId);
        // onMatchLost routes by subPhase.
        if(subPhase == 2) {
            if(leftRounds >= 1)
                onMatchWon();
            else
                onMatchLost();
        } else
        if(leftRounds >= 2)
            onMatchWon();
        else
        if(rightRounds >= 2)
            onMatchLost();
        else
            resetMatch();
    }

    public void onMatchWon() {
        // Clearing the opponent's alternate colour makes the next opponent start with the plain
        // one.
        rightFighter.customSkin = false;
        switch(subPhase) {
        case 0:
            resetToTitle();
            break;

        case 1:
            // Arcade and bonus modes face the five opponents in opponentOrder order. Arcade moves
            // on to phase 13 after the last one.
            if(stepIndex < 4) {
                stepIndex++;
                rightFighter.characterId = opponentOrder[stepIndex];
                setPhase((byte)8);
                frameCounter = -1;
                break;
            }
            setPhase((byte)13);
            break;

        case 2:
            // subPhase 2 keeps drawing random opponents with no final step.
            rightFighter.characterId = (byte)GameUtil.randomBelow(5);
            setPhase((byte)8);
            frameCounter = -1;
            break;

        case 3:
            if(stepIndex < 4) {
                stepIndex++;
                rightFighter.characterId = opponentOrder[stepIndex];
                setPhase((byte)8);
                frameCounter = -1;
                break;
            }
            // After the fifth bonus opponent, an extra save records bonusScore under bonusEligible
            // before phase 16.
            bonusEligible = true;
            saveProgress(leftFighter.characterId);
            bonusEligible = false;
            setPhase((byte)16);
            break;

        default:
            break;
        }
    }

    public int flashTimer;
    public int opponentId;
    /**
     * 0, 2, 3 and 4 are set by title entries, 1 by the stage prompt, and 5 by the title demo.
     */
    byte subPhase;
    byte stageIndex;
    byte savedStage;
    /**
     * Index into opponentOrder for subPhases 1 and 3, from 0 to 4.
     */
    int stepIndex;
    /**
     * 0 entrance, 1 pre-fight wait, 2 fighting, 3 knockout poses, 4 ranking, 5 wait before
     * finishRound, 6 time-out poses, 7 tutorial.
     */
    byte roundState;
    int roundTimer;
    int frameCounter;
    int phaseLength;
    int timeLeft;
    int timeTick;
    int rightCursor;
    /**
     * Bit n set means character id n can be picked.
     */
    byte unlockedMask;
    /**
     * Bit n set allows the alternate colour for character id n.
     */
    byte selectableMask;
    boolean inLeftSelect;
    boolean versusPick;
    boolean leftConfirmed;
    boolean rightConfirmed;
    int previewFrame;
    int lastDirection;
    /**
     * Counts up to 5 after each direction tap.
     */
    int directionAge;
    /**
     * Steps 0 to 12, with 30 marking the pause between steps.
     */
    public int tutorialStep;
    int unlockedCharacter;
    int unlockedColor;
    int bestCombo;
    int carriedHealth;
    int carriedEnergy;
    int pageScore;
    int bonusScore;
    int timeBonusUnit;
    boolean leftWon;
    boolean rightWon;
    boolean bonusEligible;
    boolean tutorialMoved;
    byte tutorialSavedStep;
    /**
     * Rounds won in the current match, cleared during phase 8.
     */
    byte leftRounds;
    byte rightRounds;
    boolean inPause;
    boolean noFacing;
    /**
     * Guard gauge from 0 to 24, moved by blocks from either side.
     */
    public int hitPause;
    int currentTrack;
    int idleTimer;
    boolean scrollForward;
    boolean inCooldown;
    public byte savedLeftChar;
    public byte savedRightChar;
    public int pauseIndex;
    public int selectedSlot;
    public boolean leftIsPlayer;
    public boolean rightIsPlayer;
    public boolean rightEnergyLimited;
    public int aiLevel;
    byte rowCursor;
    byte colCursor;
    int optionIndex;
    int stageChoice;
    int leftCursor;
    boolean tutorialStepDone;
    int healthBonus;
    int timeScore;
    int comboScore;
    int perfectBonus;
    int roundScore;
    int totalScore;
    /**
     * 0 to 3 from the combo count, 4 a full-health win, 5 a win below 20 health, 6 a draw, 7 a
     * time-out win.
     */
    byte rankIndex;
    boolean timerRunning;
    public int clashTimer;
    public int clashCount;
    boolean clashActive;
    int fighterGap;
    byte moveTable[][][][];
    MidiPlayer soundPlayer;
    public boolean introDone;
    public boolean cameraDone;
    public boolean leftKnockedOut;
    public boolean rightKnockedOut;
    public Fighter leftFighter;
    public Fighter rightFighter;
    byte phase;
    /**
     * Five distinct character ids, filled by shuffleOpponents.
     */
    byte opponentOrder[];
    /**
     * Ticks of play pause left after a guard break.
     */
    int resultDelay;
    public int menuCursor;
    public int inputDelay;
    /**
     * Slots 0 to 2 hold toggles of 0 or 1, and slot 3 holds aiLevel from 0 to 3.
     */
    public int optionValues[];
    byte attackStep;
    byte attackScript[];
    public int effectSlots[][];
    /**
     * slotWidth ints per record row; saveBase is the first record int.
     */
    byte slotWidth;
    byte saveBase;
    int records[][];
    GameScreen host;
    Viewport viewport;
}
