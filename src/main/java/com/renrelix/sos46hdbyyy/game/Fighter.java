/*
 * Runs one fighter of a battle: loadCharacter loads the character's frames, animation table and
 * state table by characterId, and then update is called once per tick with the opponent. Each tick
 * update applies guard, fall and combo rules, advances the current state's animation through
 * advanceFrame, derives screen y from height, and then moves the fighter's separate effect and
 * rebuilds its box. States index frames and stateTable, which names the state each one passes to
 * when its animation ends; negative states are airborne and follow the velocity and gravity set by
 * launch. startMove starts attacks from the MOVES table, and specials spend energy, spawn an
 * effect and signal the owning BattleScene.
 */
package com.renrelix.sos46hdbyyy.game;

import com.renrelix.sos46hdbyyy.engine.GameUtil;
import com.renrelix.sos46hdbyyy.engine.Sprite;
import com.renrelix.sos46hdbyyy.engine.Viewport;

public class Fighter extends Sprite implements GameConstants
{
    /**
     * Set from SPECIAL_OFFSETS when a special move (3 to 5) starts.
     */
    public int weaponOffsetX;
    public int weaponOffsetY;
    int pushDistance;
    int liftHeight;
    boolean hitChecked;
    /**
     * Airborne motion from launch: advanceFrame adds velocityY to height, then subtracts gravity
     * from velocityY each tick, and moves x by velocityX, added when flipped and subtracted
     * otherwise.
     */
    public int velocityY;
    public int gravity;
    public int velocityX;
    /**
     * Effect box in screen coordinates, rebuilt by updateProjectileBox on every update; all four
     * are 0 while currentFrame is -1.
     */
    int projTop;
    int projBottom;
    int projRight;
    int projLeft;
    int hurtTimer;
    boolean projectileLive;
    boolean projectileFlipped;
    boolean fallen;
    /**
     * Row index into the effect's EFFECT_ANIMATIONS entry; updateProjectile advances it.
     */
    int projectileFrame;
    int projectileAnim;
    /**
     * frameData index of the effect's current picture; -1 means none, so draw and
     * updateProjectileBox skip it.
     */
    int currentFrame;
    int projectileY;
    int projectileX;
    /**
     * Arc of a launched effect started by startFall: each tick projectileY decreases by
     * launchVelocity, which then loses launchDecay, and projectileX moves by launchDrift. With 18
     * and 3 the steps are 18, 15, 12, 9, 6, 3, 0, then the effect moves back down.
     */
    int launchVelocity;
    int launchDecay;
    int launchDrift;
    /**
     * Counts ticks while charging: it climbs from 0 to 10, and on the next tick resets and adds 2
     * energy, so charging yields 2 energy every 11 ticks.
     */
    int energyTick;
    int spawnDelay;
    int stamina;
    /**
     * Spent 80 at a time by specials; startMove refuses a special while this is below 80.
     */
    int energy;
    /**
     * Counts up to 6, one per update; a special resets it to 0.
     */
    int stateTimer;
    int currentHealth;
    /**
     * Index of the current move's row in MOVES for this character; startProjectile reads it.
     */
    int poseFrame;
    boolean wasHit;
    boolean landed;
    int maxHealth;
    int lives;
    int comboCount;
    byte damage;
    byte attackType;
    byte hitEffect;
    byte hitType;
    /**
     * Ticks spent in states 0, 1 or 2 since the last attack state; see update.
     */
    int comboDelay;
    int comboStep;
    int maxStamina;
    boolean grabbing;
    boolean hitsBlink;
    boolean attacking;
    boolean faceBlink;
    boolean staggered;
    boolean charging;
    boolean comboActive;
    boolean comboHit;
    boolean leftSide;
    boolean active;
    boolean hitConfirmed;
    boolean canMove;
    boolean projectileActive;
    boolean launched;
    boolean poseActive;
    boolean launchActive;
    /**
     * Per-character counts indexed by characterId, used by loadImages and loadFrames; five
     * entries, so ids run 0 to 4.
     */
    int[] regionCounts;
    int[] frameCounts;
    byte characterId;
    int height;
    /**
     * Index into frames and stateTable; a negative value -n is the airborne version, which plays
     * frames[n] and follows stateTable[n].
     */
    int state;
    int health;
    /**
     * One row per state: the successor state, then the hit flag and attack flag passed to setState
     * when the state's animation ends.
     */
    byte[][] stateTable;
    /**
     * frames[state][step] holds the sprite frame, optionally followed by an x step and a height
     * step that advanceFrame applies.
     */
    byte[][][] frames;
    int projectileEffect;
    int projectileDamage;
    int projectileMode;
    /**
     * Scene whose flashTimer, resultDelay and knockout flags this fighter writes.
     */
    BattleScene owner;
    boolean customSkin;
    int hitBlinkTicks;
    int aiTimer;
    int prevState;
    int prevX;
    boolean blocked;
    
    /**
     * Sets defaults only; characterId stays 0 and no frames are loaded until loadCharacter runs,
     * so setState and update must not be called before it.
     */
    public Fighter(BattleScene owner) {
        this.stamina = 100;
        this.landed = false;
        this.maxStamina = 1000;
        this.lives = 1;
        this.hitConfirmed = false;
        this.canMove = true;
        this.projectileActive = false;
        this.launched = false;
        this.regionCounts = new int[] { 95, 86, 76, 92, 108 };
        this.frameCounts = new int[] { 65, 66, 50, 50, 53 };
        this.owner = owner;
    }
    
    /**
     * Starts move poseFrame in the given state. Moves outside 3..5 always start; a refused special
     * leaves every field unchanged.
     */
    public void startMove(final byte state, final int poseFrame) {
        // Moves 3..5 are specials: they cost 80 energy and need no effect already in flight
        if (poseFrame > 2 && poseFrame < 6 && !this.projectileActive && this.energy >= 80 || poseFrame <= 2 || poseFrame >= 6) {
            this.setState(state, true, true);
            // Must be set before startProjectile below, which reads the MOVES row through
            // this.poseFrame.
            this.poseFrame = poseFrame;
            this.active = true;
            // MOVES row layout: damage, attack type, hit effect, push distance, lift height,
            // effect spawn index (-1 for none).
            this.damage = GameConstants.MOVES[this.characterId][poseFrame][0];
            this.attackType = GameConstants.MOVES[this.characterId][poseFrame][1];
            this.hitEffect = GameConstants.MOVES[this.characterId][poseFrame][2];
            this.pushDistance = GameConstants.MOVES[this.characterId][poseFrame][3];
            this.liftHeight = GameConstants.MOVES[this.characterId][poseFrame][4];
            // Attack types 4 and 5 lock movement; only a return to state 0 in setState restores
            // canMove.
            if (this.attackType == 4 || this.attackType == 5) {
                this.canMove = false;
            }
            // EFFECT_SPAWNS row: effect animation, x offset added when flipped and subtracted
            // otherwise, and height above the fighter's y.
            final int n = GameConstants.MOVES[this.characterId][poseFrame][5];
            if (n > -1) {
                this.startProjectile(GameConstants.EFFECT_SPAWNS[n][0], this.flipped ? (this.x + GameConstants.EFFECT_SPAWNS[n][1]) : (this.x - GameConstants.EFFECT_SPAWNS[n][1]), this.y - GameConstants.EFFECT_SPAWNS[n][2], this.flipped);
            }
            // Specials index SPECIAL_OFFSETS with poseFrame - 3, so moves 3, 4 and 5 use rows 0, 1
            // and 2. Energy is taken after the check, so 95 energy leaves 15.
            if (poseFrame > 2 && poseFrame < 6) {
                this.owner.flashTimer = -1;
                this.owner.resultDelay = 7;
                this.stateTimer = 0;
                this.attacking = true;
                this.weaponOffsetX = GameConstants.SPECIAL_OFFSETS[this.characterId][poseFrame - 3][0];
                this.weaponOffsetY = GameConstants.SPECIAL_OFFSETS[this.characterId][poseFrame - 3][1];
                this.energy -= 80;
            }
        }
    }
    
    /**
     * The second argument sets both hitActive and active, the third sets attackActive. The
     * animation restarts at step 0 and its first frame is shown at once; frames is read with the
     * absolute state, so -17 uses row 17.
     */
    public void setState(final byte state, final boolean b, final boolean active) {
        this.hitActive = b;
        this.active = this.hitActive;
        this.attackActive = active;
        this.state = state;
        this.frameTimer = 0;
        // Returning to idle clears the hit, movement lock, launch and fall flags; comboStep
        // survives only while comboHit is set.
        if (state == 0) {
            this.hitType = -1;
            this.hitConfirmed = false;
            this.canMove = true;
            this.launched = false;
            this.fallen = false;
            if (!this.comboHit) {
                this.comboStep = 0;
            }
        }
        this.frame = this.frames[Math.abs(this.state)][this.frameTimer][0];
    }
    
    /**
     * Drives airborne states in advanceFrame: height += velocityY, then velocityY -= gravity each
     * tick. For example, launch(10, 3, -4) from height 0 gives heights 10, 17, 21, 22, 20, and the
     * pose ends once the velocity reaches -5.
     */
    public void launch(final int velocityY, final int gravity, final int velocityX) {
        this.poseActive = true;
        this.launchActive = true;
        this.velocityY = velocityY;
        this.gravity = gravity;
        this.velocityX = velocityX;
    }
    
    /**
     * Starts the effect that projectileActive and projectileLive track; startMove refuses further
     * specials until updateProjectile clears them.
     */
    public void startProjectile(final int projectileAnim, final int projectileX, final int projectileY, final boolean projectileFlipped) {
        this.projectileAnim = projectileAnim;
        this.projectileFlipped = projectileFlipped;
        this.projectileActive = true;
        this.projectileLive = true;
        this.projectileFrame = 0;
        this.projectileX = projectileX;
        this.projectileY = projectileY;
        // The projectile's damage, mode and effect come from the current move.
        this.projectileDamage = GameConstants.MOVES[this.characterId][this.poseFrame][0];
        this.projectileMode = GameConstants.MOVES[this.characterId][this.poseFrame][1];
        this.projectileEffect = GameConstants.MOVES[this.characterId][this.poseFrame][2];
    }
    
    /**
     * Places the fighter for its entrance and runs one update against the given opponent.
     */
    public void startEntrance(final Fighter fighter) {
        // Per-character tables indexed by characterId, so ids must stay within 0..4. The x is
        // mirrored around 176; for example, id 0 on the left side gives 131.
        final short[] array = { 45, 135, 69, -90, 45 };
        final short[] array2 = { 200, 0, 0, 0, 200 };
        if (this.leftSide) {
            this.setPosition(176 - array[this.characterId], array2[this.characterId]);
        }
        else {
            this.setPosition(array[this.characterId] + 176, array2[this.characterId]);
        }
        // update recomputes y as 195 minus height, so ids 0 and 4 start 200 above the ground.
        // State 3 passes to idle through stateTable, and update then turns any remaining height
        // into the airborne state -17.
        this.height = array2[this.characterId];
        this.setState((byte)3, false, false);
        this.update(fighter);
    }
    
    /**
     * Only states 0, 1, 2 and 6 can be interrupted, and re-entering one of them restarts it. The
     * result is also true when the fighter was already in state b.
     */
    public boolean tryState(final byte b) {
        if (this.state == 0 || this.state == 2 || this.state == 1 || this.state == 6) {
            this.setState(b, false, false);
        }
        return this.state == b;
    }
    
    /**
     * characterId must be set before loadFrames and loadFrameTable, which index by it, and frames
     * must be loaded before setState, which reads them. loadImages is separate and is not called
     * here.
     */
    public void loadCharacter(final byte characterId, final boolean flipped, final boolean leftSide) {
        this.currentFrame = -1;
        this.lives = 0;
        this.poseFrame = 10;
        this.stamina = 100;
        this.currentHealth = this.maxHealth;
        this.projectileFrame = 100000;
        this.landed = false;
        this.characterId = characterId;
        this.leftSide = leftSide;
        this.flipped = flipped;
        this.loadFrames();
        this.loadFrameTable();
        this.initStateTable();
        this.height = 0;
        // Both sides start on the ground line y 195 with height 0, the left at x 136 and the right
        // at 216.
        if (leftSide) {
            this.setPosition(136, 195);
        }
        else {
            this.setPosition(216, 195);
        }
        this.health = -1000000;
        this.setState((byte)0, false, true);
        this.advanceFrame();
    }
    
    /**
     * Draws only the effect: each part of frameData[currentFrame] is placed relative to
     * projectileX and projectileY, with projectileFlipped passed along.
     */
    public void draw(final Viewport viewport) {
        if (this.projectileActive && this.currentFrame > -1) {
            // Parts start at entry 2; entry 1 of a frame is the hitbox read by updateProjectileBox.
            for (int i = 2; i < this.frameData[this.currentFrame].length; ++i) {
                this.drawPart(viewport, this.frameData[this.currentFrame][i][0], this.frameData[this.currentFrame][i][1], this.projectileX, this.frameData[this.currentFrame][i][2], this.projectileY + this.frameData[this.currentFrame][i][3], this.projectileFlipped);
            }
        }
    }
    
    /**
     * Subtracts the attacker's damage as loaded from MOVES by its last startMove; checkKnockOut is
     * what reacts once health is at or below 0.
     */
    public void applyDamage(final Fighter fighter) {
        this.currentHealth -= fighter.damage;
    }
    
    public void loadImages() {
        // For id 2 this loads 76 regions from /datas/2.mou.
        this.setRegions(GameUtil.loadImageSet(this.regionCounts[this.characterId], 5, "/datas/" + this.characterId + ".mou"));
        GameUtil.finishLoading();
    }
    
    /**
     * One tick against the opponent. Guard state 2 becomes 6 while the opponent is active or has
     * an effect out, and 6 returns to 0 once both have ended.
     */
    public void update(final Fighter fighter) {
        if (this.state == 2 && (fighter.active || fighter.projectileActive)) {
            this.setState((byte)6, false, true);
        }
        if (this.state == 6 && !fighter.active && !fighter.projectileActive) {
            this.setState((byte)0, false, true);
        }
        // An idle fighter above the ground starts to fall: airborne state -17 with launch(10, 3,
        // -4).
        if (this.state == 0 && this.height > 0) {
            this.setState((byte)(-17), false, true);
            this.launch(10, 3, -4);
        }
        if (this.state != 0 && this.state != 1 && this.state != 2) {
            if (this.state != 8 && this.state != 9) {
                // Active states other than 8 and 9 push the combo delay far past its limit of 5, so
                // the combo step is cleared on the next idle tick.
                this.comboDelay = 10000;
                this.comboStep = 0;
                this.comboActive = false;
            }
        }
        else if (this.comboDelay < 5) {
            ++this.comboDelay;
        }
        else {
            this.comboStep = 0;
            this.comboActive = false;
        }
        this.advanceFrame();
        if (this.stateTimer < 6) {
            ++this.stateTimer;
        }
        if (this.charging) {
            if (this.energyTick < 10) {
                ++this.energyTick;
            }
            else {
                this.energyTick = 0;
                this.energy += 2;
            }
        }
        this.y = 195 - this.height;
        this.updateHitbox();
        this.updateAttackbox();
        // updateProjectile sets currentFrame, which updateProjectileBox reads, so this order keeps
        // the box on the current picture.
        this.updateProjectile();
        this.updateProjectileBox();
    }
    
    public void loadFrames() {
        // For id 0 this loads 65 frames from /datas/0.fl and /datas/0.frm.
        this.setFrameData(GameUtil.loadFrameSet(this.frameCounts[this.characterId], 4, "/datas/" + this.characterId + ".fl", "/datas/" + this.characterId + ".frm"));
        GameUtil.finishLoading();
    }
    
    public void checkKnockOut(final Fighter fighter) {
        // States -23 and -24 are the knockout fall (stateTable sends 23 to -24), so a fighter
        // already falling is not knocked out again.
        if (this.currentHealth <= 0 && this.state != -23 && this.state != -24) {
            this.owner.resultDelay = 5;
            this.setState((byte)(-23), false, false);
            // launch(15, 3, -6) gives heights 15, 27, 36, 42, 45, 45, and the pose ends on that
            // sixth tick when the velocity reaches -3; x moves 6 per tick, against the direction
            // that frame x steps use.
            this.launch(15, 3, -6);
            this.startFall();
            this.fallen = false;
            fighter.hitActive = false;
            fighter.hitConfirmed = true;
            this.hitType = -1;
            fighter.attackType = -1;
        }
    }
    
    public void loadFrameTable() {
        this.frames = GameConstants.CHARACTER_ANIMATIONS[this.characterId];
    }
    
    public void initStateTable() {
        // Successors that equal their own row, such as 0, 6, 26 and 33, replay the same animation;
        // state 4 passes to airborne -5, and 32 passes to 33, which then loops.
        this.stateTable = new byte[][] { { 0, 0, 1 }, { 1, 0, 1 }, { 2, 0, 1 }, { 0, 0, 0 }, { -5, 0, 1 }, { 0, 0, 1 }, { 6, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 16, 0, 0 }, { 0, 0, 1 }, { -18, 0, 1 }, { 15, 0, 0 }, { -20, 0, 1 }, { 0, 0, 1 }, { 21, 0, 0 }, { 0, 0, 1 }, { -24, 0, 0 }, { 25, 0, 0 }, { 26, 0, 0 }, { 26, 0, 0 }, { 27, 0, 0 }, { 28, 0, 0 }, { -17, 0, 1 }, { -17, 0, 1 }, { 0, 0, 1 }, { 33, 0, 0 }, { 33, 0, 0 } };
    }
    
    public void updateProjectile() {
        if (this.projectileActive) {
            // A launched effect from startFall rises and falls, looping its animation while it is
            // above y 195.
            if (this.launched) {
                this.projectileY -= this.launchVelocity;
                if (this.projectileY < 195) {
                    this.launchVelocity -= this.launchDecay;
                    this.projectileX += this.launchDrift;
                    if (this.projectileFrame < GameConstants.EFFECT_ANIMATIONS[this.projectileAnim].length - 1) {
                        ++this.projectileFrame;
                    }
                    else {
                        this.projectileFrame = 0;
                    }
                    this.currentFrame = GameConstants.EFFECT_ANIMATIONS[this.projectileAnim][this.projectileFrame][0];
                }
                else {
                    // On landing the effect stays on its last frame at y 201, and projectileActive
                    // is not cleared on this path.
                    this.projectileY = 201;
                    this.currentFrame = GameConstants.EFFECT_ANIMATIONS[this.projectileAnim][GameConstants.EFFECT_ANIMATIONS[this.projectileAnim].length - 1][0];
                }
            }
            else if (this.projectileFrame < GameConstants.EFFECT_ANIMATIONS[this.projectileAnim].length) {
                if (this.projectileFlipped) {
                    this.projectileX += GameConstants.EFFECT_ANIMATIONS[this.projectileAnim][this.projectileFrame][1];
                }
                else {
                    this.projectileX -= GameConstants.EFFECT_ANIMATIONS[this.projectileAnim][this.projectileFrame][1];
                }
                this.currentFrame = GameConstants.EFFECT_ANIMATIONS[this.projectileAnim][this.projectileFrame][0];
                this.projectileY += GameConstants.EFFECT_ANIMATIONS[this.projectileAnim][this.projectileFrame][2];
                ++this.projectileFrame;
            }
            else {
                // After the last row the effect ends, and the owner's knockout flags are cleared
                // along with it.
                this.owner.leftKnockedOut = false;
                this.owner.rightKnockedOut = false;
                this.projectileActive = false;
                this.projectileLive = false;
            }
        }
    }
    
    /**
     * Entry 1 of a frame is left, top, right, bottom relative to the effect. When the effect is
     * not flipped (projectileFlipped, as drawn) it is mirrored: left 10 and right 40 at projectileX
     * 100 give 60..90, and 110..140 when flipped.
     */
    public void updateProjectileBox() {
        if (this.currentFrame > -1) {
            if (this.projectileFlipped) {
                this.projLeft = this.projectileX + this.frameData[this.currentFrame][1][0];
                this.projRight = this.projectileX + this.frameData[this.currentFrame][1][2];
            }
            else {
                this.projLeft = this.projectileX - this.frameData[this.currentFrame][1][2];
                this.projRight = this.projectileX - this.frameData[this.currentFrame][1][0];
            }
            this.projTop = this.frameData[this.currentFrame][1][1] + this.projectileY;
            this.projBottom = this.frameData[this.currentFrame][1][3] + this.projectileY;
        }
        else {
            this.projTop = 0;
            this.projBottom = 0;
            this.projRight = 0;
            this.projLeft = 0;
        }
    }
    
    /**
     * Plays one animation step of the current state and applies its movement. Any exception is
     * printed and the rest of the step is skipped.
     */
    public void advanceFrame() {
        try {
            // Negative states are airborne animations moved by the launch velocity
            if (this.state < -1 && this.state > -100) {
                // A single-frame airborne state holds its picture, so only the pose or landing
                // checks below end it.
                if (this.frames[-this.state].length == 1) {
                    this.frame = this.frames[-this.state][0][0];
                }
                else if (this.frameTimer < this.frames[-this.state].length) {
                    this.frame = this.frames[-this.state][this.frameTimer][0];
                    ++this.frameTimer;
                }
                else {
                    // Even after the switch here, the physics below still runs this tick.
                    this.setState(this.stateTable[-this.state][0], this.stateTable[-this.state][1] == 1, this.stateTable[-this.state][2] == 1);
                }
                this.height += this.velocityY;
                this.velocityY -= this.gravity;
                if (this.flipped) {
                    this.x += this.velocityX;
                }
                else {
                    this.x -= this.velocityX;
                }
                // Once velocityY is at or below -gravity the pose passes to its successor, and
                // this happens once per launch because poseActive is cleared.
                if (this.velocityY <= -this.gravity && this.poseActive) {
                    this.poseActive = false;
                    this.setState(this.stateTable[-this.state][0], this.stateTable[-this.state][1] == 1, this.stateTable[-this.state][2] == 1);
                }
                // Landing clamps height to 0, ends the launch and passes the current state to its
                // successor.
                if (this.height <= 0) {
                    this.landed = true;
                    this.height = 0;
                    this.launchActive = false;
                    this.setState(this.stateTable[-this.state][0], this.stateTable[-this.state][1] == 1, this.stateTable[-this.state][2] == 1);
                }
            }
            else if (this.state >= 0) {
                // Grounded rows with extra entries move the fighter: a row {f, 4, -2} moves x by
                // +4 when flipped or -4 otherwise and height by -2, and a downward step that
                // brings height to 0 or below marks landed; height is not clamped here.
                if (this.frameTimer < this.frames[this.state].length) {
                    if (this.frames[this.state][this.frameTimer].length > 1) {
                        if (this.flipped) {
                            this.x += this.frames[this.state][this.frameTimer][1];
                        }
                        else {
                            this.x -= this.frames[this.state][this.frameTimer][1];
                        }
                        this.height += this.frames[this.state][this.frameTimer][2];
                        if (this.frames[this.state][this.frameTimer][2] < 0 && this.height <= 0) {
                            this.landed = true;
                        }
                    }
                    this.frame = this.frames[this.state][this.frameTimer][0];
                    ++this.frameTimer;
                }
                else {
                    // When the frames run out, the successor starts and plays its first step in
                    // the same call, so every tick shows a new frame.
                    this.setState(this.stateTable[this.state][0], this.stateTable[this.state][1] == 1, this.stateTable[this.state][2] == 1);
                    this.advanceFrame();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void startFall() {
        // Starts the launched effect with the character's own animation at the fighter's x, 18
        // above its y, and runs its first step at once.
        this.launched = true;
        this.projectileActive = true;
        this.launchVelocity = 18;
        this.launchDecay = 3;
        this.launchDrift = (this.flipped ? -2 : 2);
        this.projectileFrame = 0;
        this.projectileX = this.x;
        this.projectileY = this.y - this.launchVelocity;
        this.projectileAnim = this.characterId;
        this.updateProjectile();
    }
}
