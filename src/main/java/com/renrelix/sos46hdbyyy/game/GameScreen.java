/*
 * Runs a fixed-rate game loop on its own thread and paints whichever screen the BattleScene's
 * phase selects. Each pass of run() lets the scene handle input and update, then requests a
 * repaint and waits for it. onPaint copies the scene's phase and counters into screenId,
 * screenFrame and subFrame, advances the shared tick, and dispatches through renderFrame to one
 * draw method per screen. The draw methods read image arrays that stay null until
 * loadStateResources runs the matching load step. Several draw methods also write scene and
 * fighter state back, such as flash flags, hitPause, previewFrame and blink flags, so painting
 * takes part in the game's timing.
 */
package com.renrelix.sos46hdbyyy.game;

import app.ui.GameCanvas;
import app.ui.Graphics;
import app.ui.GraphicsWrapper;
import app.ui.display.ImageData;
import app.ui.TextStyle;

import app.core.MidletApp;

import com.renrelix.sos46hdbyyy.engine.GameUtil;
import com.renrelix.sos46hdbyyy.engine.KeyState;
import com.renrelix.sos46hdbyyy.engine.MidiPlayer;
import com.renrelix.sos46hdbyyy.engine.Position;
import com.renrelix.sos46hdbyyy.engine.Renderer;
import com.renrelix.sos46hdbyyy.engine.Sprite;
import com.renrelix.sos46hdbyyy.engine.Viewport;

import java.io.InputStream;
import java.util.Random;

/**
 * Serves both as the canvas that receives paint and key callbacks and as the Runnable whose run()
 * is the game loop started from the constructor.
 */
public class GameScreen extends GameCanvas implements GameConstants, Runnable {
    /**
     * Weapon animation sprites built in load step 9 from identical tables. drawSkyScroll places
     * one at its fighter and rewinds it to frame 0 when that fighter is attacking. drawBattle then
     * plays it forward one frame per paint while game.introDone is set.
     */
    Sprite player1Weapon;
    Sprite player2Weapon;
    /**
     * screenId, screenFrame and subFrame are copies of game.phase, game.frameCounter and
     * game.roundTimer, taken at the start of each onPaint. renderFrame switches on screenId, and
     * drawDialog, drawTransition, drawCloudLayer and drawFadeIn time themselves by screenFrame.
     */
    public byte screenId;
    public int screenFrame;
    public int subFrame;
    GraphicsWrapper graphics;
    Position[] effectImages;
    Position[] mapImages;
    Position[] numberImages;
    Position[] hitImages;
    Position[] hudImages;
    /**
     * Filled in load step 7 with 10 entries. Indices 0-4 are plain head images and 5-9 the packed
     * variants, which the versus screen and the HUD pick with characterId + 5 when a fighter has
     * customSkin.
     */
    Position[] headImages;
    Position[] chargeImages;
    /**
     * Set in drawSkyScroll whenever game.flashTimer is 0 and moved from there. They stay 0 until
     * the first such frame.
     */
    int bannerX;
    int bannerY;
    /**
     * Used only for map 1. spawnTimer counts paints since the last reset, spawnInterval is the
     * random length of the current cycle, and spawnLane picks one of the 60 px lanes where drawMap
     * shows a two-image animation in the cycle's first four paints.
     */
    public int spawnTimer;
    public int spawnInterval;
    public int spawnLane;
    /**
     * Captured by onHideContent and used by onShowContent to put the scene's frame counter back.
     */
    public int savedFrame;
    byte savedPhase;
    Position[] uiImages;
    Position[] wordImages;
    Position[] menuImages;
    Position versusImage;
    Position[] chainImages;
    Position smallNumberImage;
    Position[] passImages;
    Position loadingImage;
    Position[] keyImages;
    Position logoImage;
    /**
     * Copied from game.opponentId in load step 4. drawMap and drawBattle index every per-map table
     * with it, so it must match the images currently in mapImages.
     */
    int mapId;
    /**
     * Together with pathStep, pointerX, pointerY and pointerPhase, this drives the pointer
     * animation in drawIntro. Phase 0 walks one of two fixed paths, phase 1 plays arrows at the
     * end point, and phase 2 waits before a new random path is picked.
     */
    int pathIndex;
    int pathStep;
    int pointerX;
    int pointerY;
    byte pointerPhase;
    /**
     * Allocated on the first drawParticles call with that call's count. Later calls reuse the same
     * array whatever count they pass. Each row holds x, y and a 0/1 image choice.
     */
    int[][] particles;
    /**
     * Vertical drift of the cloud layout. drawCloudLayer accumulates it and drawTransition resets
     * it to 0 at screenFrame 30.
     */
    int cloudOffset;
    /**
     * Head x positions for the versus slide-in. drawVersus resets them whenever game.frameCounter
     * is 0 or less.
     */
    int player2SlideX;
    int player1SlideX;
    /**
     * Chain scroll for the versus screen, cycling through 0, 2, ..., 30.
     */
    int versusChainOffset;
    private boolean stopped;
    TextStyle font;
    /**
     * Paint counter wrapping through 0-59 in onPaint. Blinks use tick % 4 < 2, which is two paints
     * on and two off, or tick % 2. Because 60 is a multiple of 4, both patterns stay even across
     * the wrap.
     */
    int tick;
    Renderer painter;
    Viewport canvas;
    Position[] player1Images;
    Position[] player2Images;
    LightningBolt lightning;
    int optionCount;
    int chainScroll;
    int bgScroll;
    /**
     * Ten sparks for drawSkyScroll. Each row holds a 0/1 choice between chargeImages 2 and 3, then
     * x and y. The rows are rescattered whenever game.flashTimer is 0.
     */
    int[][] sparks;
    Position[] dialogImages;
    final int timeLimit;
    boolean hidden;
    /**
     * Step of the scrolling text line. Every drawScrollingText call shares it, so two callers in
     * one paint would advance the same step.
     */
    int scrollTextStep;
    GameMidlet midlet;
    BattleScene game;
    MidiPlayer soundPlayer;
    /**
     * References read from game.leftFighter and game.rightFighter at construction. If the scene
     * later replaced those objects, these fields would still hold the old ones.
     */
    public Fighter player1;
    public Fighter player2;

    /**
     * The scene is built first because soundPlayer, player1 and player2 are read from it. The loop
     * thread is started last, so run() begins only after every field here is assigned. Image
     * fields stay null until loadStateResources runs their steps.
     */
    public GameScreen(GameMidlet midlet) {
        this.font = TextStyle.create(32, 0, 8);
        this.tick = 0;
        this.painter = new Renderer();
        this.canvas = new Viewport();
        this.player1Images = new Position[1];
        this.player2Images = new Position[1];
        this.lightning = new LightningBolt(new Random());
        this.optionCount = GameConstants.optionLabels.length;
        this.chainScroll = 0;
        this.bgScroll = 0;
        this.sparks = new int[10][3];
        this.dialogImages = new Position[3];
        this.timeLimit = 60;
        this.hidden = false;
        this.scrollTextStep = 0;

        this.midlet = midlet;
        this.game = new BattleScene(this, this.canvas);
        this.soundPlayer = this.game.soundPlayer;
        this.player1 = this.game.leftFighter;
        this.player2 = this.game.rightFighter;
        startThread();
    }

    public void drawBorder() {
        this.painter.drawAnchored(this.uiImages[12], 240, 320, 0, 40);
    }

    public void drawVersus() {
        // Particles are drawn first so the heads, chains and decor cover them. Mode 1 shifts each
        // particle 40 px left after drawing it, inside the band y 100 to 220.
        drawParticles(0, 100, 240, 120, 1, 20);
        // Frames 0-6 slide the heads by 28 px per paint, and frame 0 first resets them to 0 and
        // 240. After the seven steps player 2's head sits at x 196 and player 1's at 44, where
        // they stay. The vs image is drawn from frame 7 on.
        int frame = this.game.frameCounter;
        if (frame < 7) {
            if (frame <= 0) {
                this.player2SlideX = 0;
                this.player1SlideX = 240;
            }
            this.player2SlideX = this.player2SlideX + 28;
            this.player1SlideX = this.player1SlideX - 28;
        } else {
            this.painter.drawAnchored(this.versusImage, 120, 160, 0, 3);
        }

        // A customSkin fighter uses the packed head at characterId + 5.
        if (this.player1.customSkin) {
            painter.drawAnchored(headImages[player1.characterId + 5], player1SlideX, 135, 0, 3);
        } else {
            painter.drawAnchored(headImages[player1.characterId], player1SlideX, 135, 0, 3);
        }
        if (this.player2.customSkin) {
            painter.drawAnchored(headImages[player2.characterId + 5], player2SlideX, 185, 2, 3);
        } else {
            painter.drawAnchored(headImages[player2.characterId], player2SlideX, 185, 2, 3);
        }

        // The offset grows by 2 up to 30 and then wraps to 0, matching the 30 px link spacing so
        // the wrap does not jump. The top row moves left and the bottom row moves right.
        if (this.versusChainOffset < 29) {
            this.versusChainOffset += 2;
        } else {
            this.versusChainOffset = 0;
        }

        for (int i = 0; i < 10; i++) {
            painter.drawAnchored(this.chainImages[0], -versusChainOffset + (i * 30), 100, 5, 20);
            painter.drawAnchored(this.chainImages[0], versusChainOffset - 30 + (i * 30), 220, 5, 20);
        }

        drawDecor();

        // On frame 7 a full-screen fill is drawn over everything above it.
        if (frame == 7) {
            fillScreen(16777215);
        }
    }

    public void drawBattle() {
        // The background is chosen by the first match in this order. introDone gives the charge
        // backdrop. cameraDone gives a single flash and is cleared right here, so the scene must
        // set it again for another flash. rightKnockedOut gives a solid fill. Round state 3
        // flickers between two colours every two paints once either health is 0 or less. Anything
        // else draws the map. In round state 3 with both fighters alive, only the cleared screen
        // shows.
        if (this.game.introDone) {
            drawSkyScroll();
        } else if (this.game.cameraDone) {
            fillScreen(16777215);

            this.game.cameraDone = false;
        } else if (this.game.rightKnockedOut) {
            fillScreen(5514571);
        } else if (this.game.roundState == 3) {
            if (this.player1.currentHealth <= 0 || this.player2.currentHealth <= 0) {
                if (this.tick % 4 < 2) {
                    this.graphics.setColor(16777215);
                } else {
                    this.graphics.setColor(16711680);
                }
                this.graphics.fillRect(0, 0, 240, 320);
            }

        } else {
            drawMap();
        }
        // This is drawn after the background and before the fighters, so when either stamina is 0
        // it replaces the background with a flat colour.
        if (this.player1.stamina == 0 || this.player2.stamina == 0) {
            fillScreen(11782380);
        }
        // Shadows go down before the bodies so the bodies cover them.
        drawPlayerArc(this.player1);
        drawPlayerArc(this.player2);

        // Draw order decides overlap, and the fighter drawn second ends up on top. A grabbing
        // player 1 is drawn first, so it sits under player 2.
        if (this.player1.grabbing) {
            this.player1.drawParts(this.canvas);
            this.player2.drawParts(this.canvas);
        } else {
            this.player2.drawParts(this.canvas);
            this.player1.drawParts(this.canvas);
        }

        // With leftKnockedOut, the body parts just drawn are covered by a full-screen fill. Only
        // the draw() calls below and the later steps show on top of it.
        if (this.game.leftKnockedOut) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
        }

        this.player1.draw(this.canvas);
        this.player2.draw(this.canvas);

        // During a clash, a spark at the fighters' midpoint alternates each paint between one
        // image and a three-image burst. midX is in world units, and toScreenX maps it through the
        // camera.
        if (this.game.clashActive) {
            int midX = (this.player1.x + this.player2.x) / 2;
            if (this.tick % 2 == 0) {
                this.canvas.drawImage(this.hudImages[12], this.canvas.toScreenX(midX), 115, 0, 33);

            } else {
                this.canvas.drawImage(this.hudImages[13], this.canvas.toScreenX(midX), 115, 0, 33);
                this.canvas.drawImage(this.hudImages[14], this.canvas.toScreenX(midX) - 16, 117, 0, 33);
                this.canvas.drawImage(this.hudImages[14], this.canvas.toScreenX(midX) + 16, 117, 2, 33);
            }
        }
        drawEffects();
        // Weapon frames advance every paint, even past the last frame. Drawing stops once frame
        // reaches frameData.length and resumes only after drawSkyScroll rewinds it to 0.
        if (this.game.introDone) {
            if (this.player1Weapon.frame < this.player1Weapon.frameData.length) {
                this.player1Weapon.drawParts(this.canvas);
            }
            this.player1Weapon.frame++;
            if (this.player2Weapon.frame < this.player2Weapon.frameData.length) {
                this.player2Weapon.drawParts(this.canvas);
            }
            this.player2Weapon.frame++;
        }
        // Map 3 adds seven copies of mapImages[3] on a diagonal, stepping 36 px on both axes, in
        // front of the fighters. This happens only when none of the special backgrounds above is
        // active.
        if (!this.game.introDone
                && !this.game.cameraDone
                && !this.game.leftKnockedOut
                && !this.game.rightKnockedOut
                && this.game.roundState != 3
                && this.mapId == 3) {
            int[][] posList = {{75, 3}, {111, 39}, {147, 75},
                    {183, 111}, {219, 147}, {255, 183}, {39, -33}};
            for (int i = 0; i < posList.length; ++i) {
                this.painter.drawImage(mapImages[3], posList[i][0], posList[i][1], 0);
            }
        }
        int roundTimer = this.game.roundTimer;
        switch (this.game.roundState) {
            // In the round intro, word 3 drops 2 px per paint for 5 paints, then word 2 does the
            // same. Words 0 and 1 then drop together for 5 paints and hold for three. From 18 they
            // part diagonally by 4 px per paint on each axis, with a fill at 18. At roundTimer 20
            // the offset is 12, putting word 0 at 88,140 and word 1 at 128,124.
            case 1:
                if (roundTimer < 5) {
                    this.painter.drawAnchored(this.wordImages[3], 120, roundTimer * 2 + 168, 0, 33);
                } else if (roundTimer < 10) {
                    this.painter.drawAnchored(this.wordImages[2], 122, (roundTimer - 5) * 2 + 162,
                            0, 33);
                } else if (roundTimer < 15) {
                    this.painter.drawAnchored(this.wordImages[0], 107, (roundTimer - 10) * 2 + 113,
                            0, 20);
                    this.painter.drawAnchored(this.wordImages[1], 109, (roundTimer - 10) * 2 + 131,
                            0, 20);
                } else if (roundTimer < 18) {
                    this.painter.drawAnchored(this.wordImages[0], 107, 113 + 10, 0, 20);
                    this.painter.drawAnchored(this.wordImages[1], 109, 131 + 10, 0, 20);
                } else {
                    if (roundTimer == 18) {
                        this.graphics.setColor(15595519);
                        this.graphics.fillRect(0, 0, 240, 320);
                    }
                    this.painter.drawAnchored(this.wordImages[0], 107 - (roundTimer - 17) * 4 - 7,
                            107 + 10 + (roundTimer - 17) * 4 + 6 + 5, 0, 20);
                    this.painter.drawAnchored(this.wordImages[1],
                            109 + (roundTimer - 17) * 4 + 7, 125 + 10 - (roundTimer - 17) * 4 + 6
                                    - 5, 0, 20);
                }
                break;
            case 2:
                // The prompt scrolls only in sub-phase 4. It starts at x 240 and moves 4 px per
                // paint for 150 paints before the pass restarts.
                if (this.game.subPhase == 4) {
                    drawScrollingText("按０键进入设置菜单", 150, 4, 0, 50, 16777215, 255, 240);
                }
                break;
            case 4:
                // For roundTimer 0-3 the two rank words start 100, 75, 50 and then 25 px on either
                // side of x 120 and close in. At 4 a full fill flashes and they are drawn 6 px
                // past the centre, then from 5 on they rest 4 px past it. rankImageIds[rankIndex]
                // gives both wordImages indices.
                if (roundTimer < 4) {
                    this.painter.drawAnchored(
                            this.wordImages[GameConstants.rankImageIds[this.game.rankIndex][0]],
                            120 - (4 - roundTimer) * 25, 155, 0, 10);
                    this.painter.drawAnchored(
                            this.wordImages[GameConstants.rankImageIds[this.game.rankIndex][1]],
                            120 + (4 - roundTimer) * 25, 165, 0, 6);
                } else {
                    if (roundTimer == 4) {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, 0, 240, 320);

                        this.painter.drawAnchored(
                                this.wordImages[GameConstants.rankImageIds[this.game.rankIndex][0]],
                                126, 155, 0, 10);
                        this.painter.drawAnchored(
                                this.wordImages[GameConstants.rankImageIds[this.game.rankIndex][1]],
                                114, 165, 0, 6);
                    } else {
                        this.painter.drawAnchored(
                                this.wordImages[GameConstants.rankImageIds[this.game.rankIndex][0]],
                                124, 155, 0, 10);
                        this.painter.drawAnchored(
                                this.wordImages[GameConstants.rankImageIds[this.game.rankIndex][1]],
                                116, 165, 0, 6);
                    }

                }

                break;
            case 5:
                int roundScore2;
                int num2;
                switch (this.game.subPhase) {
                    case 0:
                    case 1:
                        this.canvas.drawText("生命奖励", 20, 20, 20, 16776089, 0);
                        drawNumber(this.game.healthBonus, 140, 105 + 4, 20);
                        this.canvas.drawText("时间奖励", 20, 50, 20, 16776089, 0);
                        drawNumber(this.game.timeScore, 140, 135 + 4, 20);
                        // The combo count uses hitImages digits 18 px apart from x 20. num2 ends
                        // as the x just past the last digit, and the label hitImages[11] is placed
                        // there. A bestCombo of 42 draws 4 at 20, 2 at 38 and the label at 58. Up
                        // to three digits fit this layout.
                        if (this.game.bestCombo < 10) {
                            drawHitDigit(this.game.bestCombo, 20, 152);
                            num2 = 38;
                        } else if (this.game.bestCombo < 100) {
                            drawHitDigit(this.game.bestCombo / 10, 20, 152);
                            drawHitDigit(this.game.bestCombo % 10, 38, 152);
                            num2 = 56;
                        } else {
                            drawHitDigit(this.game.bestCombo / 100, 20, 152);
                            drawHitDigit(this.game.bestCombo % 100 / 10, 38, 152);
                            drawHitDigit(this.game.bestCombo % 10, 56, 152);
                            num2 = 74;
                        }
                        this.canvas.drawImage(this.hitImages[11], num2 + 2, 74 + 4, 0, 20);
                        drawNumber(this.game.comboScore, 140, 165 + 4, 20);
                        this.canvas.drawText("完美奖励", 20, 110, 20, 16776089, 0);
                        drawNumber(this.game.perfectBonus, 140, 195 + 4, 20);
                        this.canvas.drawText("本局得分", 20, 140, 20, 16776089, 0);
                        drawNumber(this.game.roundScore, 140, 225 + 4, 20);
                        this.canvas.drawText("总分", 20, 170, 20, 16776089, 0);
                        drawNumber(this.game.totalScore, 140, 255 + 4, 20);
                        break;
                    case 2:
                        // pageScore is right-aligned so its last digit sits at x 180, with
                        // wordImages[6] after it at x 200. For example, 57 draws 5 at 160 and 7 at
                        // 180.
                        roundScore2 = this.game.pageScore;
                        if (roundScore2 < 10) {
                            this.canvas.drawImage(this.numberImages[roundScore2], 200 - 20, 20, 0, 20);
                        } else if (roundScore2 < 100) {
                            this.canvas.drawImage(this.numberImages[roundScore2 / 10], 200 - 20 - 20, 20, 0, 20);
                            this.canvas.drawImage(this.numberImages[roundScore2 % 10], 200 - 20, 20, 0, 20);
                        } else {
                            this.canvas.drawImage(this.numberImages[roundScore2 / 100], 200 - 20 - 20 - 20, 20, 0, 20);
                            this.canvas.drawImage(this.numberImages[roundScore2 % 100 / 10], 200 - 20 - 20, 20, 0, 20);
                            this.canvas.drawImage(this.numberImages[roundScore2 % 10], 200 - 20, 20, 0, 20);
                        }
                        this.canvas.drawImage(this.wordImages[6], 200, 20 - 10, 0, 20);
                        break;
                    case 3:
                        // Both times are drawn by drawTime, which puts the seconds at the given x
                        // and any minutes 26 px to the left.
                        this.canvas.drawText("本局时间", 20, 80, 20, 16776089, 0);
                        drawTime(this.game.timeBonusUnit, 150, 168);
                        this.canvas.drawText("总时间", 20, 120, 20, 16776089, 0);
                        drawTime(this.game.bonusScore, 150, 208);
                        break;
                }
                break;
            case 7:
                // Tutorial step: which keys to show for game.tutorialStep. Steps without a case show
                // only the page labels below.
                switch (this.game.tutorialStep) {
                    case 0:
                        drawKey(4, 120, 60, 0);
                        break;
                    case 1:
                        drawKey(6, 120, 60, 0);
                        break;
                    case 2:
                        drawKey(4, 100, 60, 0);
                        drawKey(10, 120, 59, 1);
                        drawKey(4, 140, 60, 0);
                        break;
                    case 3:
                        drawKey(6, 100, 60, 0);
                        drawKey(10, 120, 59, 1);
                        drawKey(6, 140, 60, 0);
                        break;
                    case 4:
                        drawKey(1, 90, 60, 0);
                        this.canvas.drawText(",", 105, 60, 33, 16776089, 0);
                        drawKey(2, 120, 60, 0);
                        this.canvas.drawText(",", 135, 60, 33, 16776089, 0);
                        drawKey(3, 150, 60, 0);
                        break;
                    case 5:
                        drawKey(5, 120, 60, 0);
                        break;
                    case 6:
                        this.canvas.drawText("击中对手", 120, 40, 33, 16776089, 0);
                        drawKey(5, 80, 60, 0);
                        drawKey(10, 100, 59, 1);
                        drawKey(5, 120, 60, 0);
                        drawKey(10, 140, 59, 1);
                        drawKey(5, 160, 60, 0);
                        break;
                    case 7:
                        drawKey(7, 120, 60, 0);
                        break;
                    case 8:
                        drawKey(8, 120, 60, 0);
                        break;
                    case 9:
                        drawKey(9, 120, 60, 0);
                        break;
                    case 10:
                        drawKey(5, 120, 60, 0);
                        break;
                    case 11:
                        this.canvas.drawText("对方防御时候击打对方", 120, 50, 17, 16776089, 0);
                        this.canvas.drawText("可以将对方破防", 120, 70, 17, 16776089, 0);
                        break;
                    case 30:
                        this.canvas.drawText("输入正确", 120, 50, 17, 16776089, 0);
                        break;
                }
                // The two page labels are drawn on every tutorial step, including steps that show
                // no keys.
                this.canvas.drawText("下页", 0, 200, 36, 16776089, 0);
                this.canvas.drawText("跳过", 240, 200, 40, 16776089, 0);
                break;
        }
        // Combo counters appear only when lives is above 1. hitBlinkTicks is bumped right after
        // each draw, so drawPlayerHits toggles its label only while the counter is still 0, which
        // is the paint after it was last set to 0.
        if (this.player1.lives > 1) {
            drawPlayerHits(this.player1, 0);
            this.player1.hitBlinkTicks++;
        }
        if (this.player2.lives > 1) {
            drawPlayerHits(this.player2, 1);
            this.player2.hitBlinkTicks++;
        }

        // The demo hint blinks two paints on, two off, during sub-phase 5.
        if (this.game.subPhase == 5 && this.tick % 4 < 2) {
            this.canvas.drawText("自动演示，按０键结束", 120, 60, 33, 16777215, 0xFF);
        }

        // The HUD is drawn last so it sits on top of every fighter, effect and overlay.
        drawHud();
    }

    /**
     * Backdrop driven by game.flashTimer. Frame 0 places the weapon sprites and scatters the sparks.
     * Frames 0-2 slide the banner in, and from frame 3 on the colour band closes toward its
     * middle.
     */
    public void drawSkyScroll() {

        if (this.game.flashTimer == 0) {
            if (this.player1.attacking) {
                // The weapon starts at the fighter's weapon offset, mirrored by facing. attacking
                // is cleared so this runs once per attack.
                if (this.player1.flipped) {
                    this.player1Weapon.x = this.player1.x + this.player1.weaponOffsetX;
                } else {
                    this.player1Weapon.x = this.player1.x - this.player1.weaponOffsetX;
                }
                this.player1Weapon.y = this.player1.y - this.player1.weaponOffsetY;
                this.player1Weapon.frame = 0;
                this.player1.attacking = false;
            }
            if (this.player2.attacking) {
                if (this.player2.flipped) {
                    this.player2Weapon.x = this.player2.x + this.player2.weaponOffsetX;
                } else {
                    this.player2Weapon.x = this.player2.x - this.player2.weaponOffsetX;
                }
                this.player2Weapon.y = this.player2.y - this.player2.weaponOffsetY;
                this.player2Weapon.frame = 0;
                this.player2.attacking = false;
            }
            // The banner starts at -270 and gains 90 per frame while flashTimer < 3. It sits at
            // -180, -90, then 0 for flashTimer 0, 1 and 2, and stays at 0 after that.
            this.bannerX = -270;
            this.bannerY = 135;
            for (int i = 0; i < this.sparks.length; i++) {
                this.sparks[i][0] = GameUtil.randomBelow(2);
                this.sparks[i][1] = GameUtil.randomBelow(240);
                this.sparks[i][2] = GameUtil.randomBelow(300);
            }
        }
        // The colour set here is used by both the outline and the fill below. For flashTimer 0-2
        // the fill covers the whole canvas, and later only the shrinking band.
        this.canvas.setColor(5177344);
        this.canvas.drawRect(0, 0, 240, 320);
        // Sparks are drawn before the fill, so the full-canvas fill of flashTimer 0-2 covers them.
        // From 3 on, only the band covers them.
        for (int i = 0; i < this.sparks.length; i++) {
            this.canvas.drawImage(this.chargeImages[2 + this.sparks[i][0]], this.sparks[i][1],
                    this.sparks[i][2], 0, 20);
            // Sparks drift 10 px left per frame. They are re-placed only when flashTimer returns to
            // 0.
            this.sparks[i][1] -= 10;
        }
        if (this.game.flashTimer < 3) {
            this.bannerX = this.bannerX + 90;
            this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height);
        } else {
            // A 50 px band centred at bannerY + 25 that shrinks by 16 px per frame. flashTimer 4
            // gives y 143 and height 34; flashTimer 6 gives height 2. Past 6 the height goes
            // negative.
            this.canvas.fillRect(0, this.bannerY + (this.game.flashTimer - 3) * 8, this.canvas.width,
                    50 - (this.game.flashTimer - 3) * 8 * 2);
        }
        // Three banner pieces 91 px apart, each repeated 25 px lower with transform 1, are drawn
        // on top of the fill.
        this.canvas.drawImage(this.chargeImages[1], this.bannerX, this.bannerY, 0, 20);
        this.canvas.drawImage(this.chargeImages[1], this.bannerX, this.bannerY + 25, 1, 20);
        this.canvas.drawImage(this.chargeImages[1], this.bannerX + 91, this.bannerY, 0, 20);
        this.canvas.drawImage(this.chargeImages[1], this.bannerX + 91, this.bannerY + 25, 1, 20);
        this.canvas.drawImage(this.chargeImages[1], this.bannerX + 182, this.bannerY, 0, 20);
        this.canvas.drawImage(this.chargeImages[1], this.bannerX + 182, this.bannerY + 25, 1, 20);
        // Resets the clip to the full screen for whatever is drawn next.
        this.graphics.setClip(0, 0, 240, 320);
    }

    public void drawMap() {
        // tempX keeps the camera x so each layer can set its own parallax value and the camera can
        // be put back at the end. Code drawn after drawMap depends on that restore.
        int tempX = canvas.cursorX;
        graphics.setColor(mapBackColors[mapId]);
        // The flat back colour for the map goes down before any layer. It is offset left by the
        // camera x and is 195 px tall from the viewport's top bound.
        graphics.fillRect(-canvas.cursorX, canvas.boundTop, canvas.boundWidth, 195);

        for (int i = 0; i < mapOps[mapId].length; i++) {
            // each layer scrolls with its own parallax factor
            canvas.cursorX = mapOpScale[mapId][i] * tempX / 12;

            // The op in mapOps[mapId][i][0] decides the layer. Op 0 draws image [1] at every
            // listed position. Op 1 tiles image [1] in [2] rows by [3] columns from the first
            // position, stepping by the image's getX and getY. Op 2 animates the layer by tick.
            // For parallax, a scale of 6 with camera x 100 gives a layer x of 50, which is half
            // speed, and 12 moves with the camera.
            switch (mapOps[mapId][i][0]) {
                case 0:

                    for (int cnt = 0; cnt < mapOpPositions[mapId][i].length; cnt++) {
                        painter.drawImage(mapImages[mapOps[mapId][i][1]], mapOpPositions[mapId][i][cnt][0],
                                mapOpPositions[mapId][i][cnt][1],
                                mapOpPositions[mapId][i][cnt][2]);

                    }

                    break;
                case 1:
                    for (int cnt = 0; cnt < mapOps[mapId][i][2]; cnt++) {
                        for (int cnt2 = 0; cnt2 < mapOps[mapId][i][3]; cnt2++) {
                            painter.drawImage(mapImages[mapOps[mapId][i][1]],
                                    mapOpPositions[mapId][i][0][0]
                                            + mapImages[mapOps[mapId][i][1]].getX() * cnt2,
                                    mapOpPositions[mapId][i][0][1]
                                            + mapImages[mapOps[mapId][i][1]].getY() * cnt,
                                    mapOpPositions[mapId][i][0][2]);
                        }
                    }
                    break;
                case 2:
                    // tick % length cycles through the entries. An entry whose image index is
                    // below 0 shows nothing for that paint. Fields 1 and 2 give the position, and
                    // field 4 is the last drawImage argument.
                    int len = tick % mapOpPositions[mapId][i].length;
                    if (mapOpPositions[mapId][i][len][0] > -1) {

                        painter.drawImage(mapImages[mapOpPositions[mapId][i][len][0]],
                                mapOpPositions[mapId][i][len][1], mapOpPositions[mapId][i][len][2],
                                mapOpPositions[mapId][i][len][4]);
                    }
                    break;
            }
        }

        // When the timer reaches the interval, a new interval and lane are drawn and nothing shows
        // that paint. Otherwise the lane is drawn at 3/12 parallax for timer values 0-3,
        // alternating images 13 and 14. With interval 10, a cycle is four animated paints, six
        // empty ones and the reset paint.
        if (mapId == 1) {
            if (spawnTimer >= spawnInterval) {
                spawnInterval = GameUtil.randomRange(8, 16);
                spawnLane = GameUtil.randomBelow(5);
                spawnTimer = 0;
            } else {
                canvas.cursorX = tempX * 3 / 12;
                if (spawnTimer == 0) {
                    painter.drawImage(mapImages[13], spawnLane * 60 - 5, 61, 0);
                } else if (spawnTimer == 1) {
                    painter.drawImage(mapImages[14], spawnLane * 60 - 3, 62, 0);
                } else if (spawnTimer == 2) {
                    painter.drawImage(mapImages[13], spawnLane * 60 - 5, 61, 0);
                } else if (spawnTimer == 3) {
                    painter.drawImage(mapImages[14], spawnLane * 60 - 3, 62, 0);
                }

                spawnTimer++;
            }
        }

        canvas.cursorX = tempX;
    }

    public void drawHud() {
        // hudImages[0] is drawn twice side by side: with transform 2 at x 0, and as-is at its own
        // width.
        this.painter.drawAnchored(this.hudImages[0], 0, 0, 2, 20);
        this.painter.drawAnchored(this.hudImages[0], this.hudImages[0].getX(), 0, 0, 20);

        this.graphics.setColor(16776192);
        // Health bars are 84 px at full health, since the width is currentHealth * 84 / maxHealth,
        // so 50 of 100 gives 42. maxHealth must not be 0. Player 1's bar grows right from x 3, and
        // player 2's ends at x 237 and grows left. The lines below outline each bar in two
        // colours.
        this.graphics.fillRect(3, 7 + 1, this.player1.currentHealth * 84 / this.player1.maxHealth, 8);
        this.graphics.fillRect(237 - this.player2.currentHealth * 84 / this.player2.maxHealth, 7 + 1,
                this.player2.currentHealth * 84 / this.player2.maxHealth, 8);

        this.graphics.setColor(16776909);
        this.graphics.drawLine(3, 7, this.player1.currentHealth * 84 / this.player1.maxHealth + 3, 7);
        this.graphics.drawLine(237 - this.player2.currentHealth * 84 / this.player2.maxHealth, 7, 237, 7);
        this.graphics.drawLine(3, 7, 3, 7 + 8 + 1);
        this.graphics.drawLine(237 - this.player2.currentHealth * 84 / this.player2.maxHealth, 7,
                237 - this.player2.currentHealth * 84 / this.player2.maxHealth, 7 + 8 + 1);

        this.graphics.setColor(9669131);
        this.graphics.drawLine(3, 7 + 8 + 1, this.player1.currentHealth * 84 / this.player1.maxHealth + 3,
                7 + 8 + 1);
        this.graphics.drawLine(237 - this.player2.currentHealth * 84 / this.player2.maxHealth, 7 + 8 + 1,
                237, 7 + 8 + 1);
        this.graphics.drawLine(this.player1.currentHealth * 84 / this.player1.maxHealth + 3, 7,
                this.player1.currentHealth * 84 / this.player1.maxHealth + 3, 7 + 8 + 1);
        this.graphics.drawLine(237, 7, 237, 7 + 8 + 1);

        this.painter.drawAnchored(this.hudImages[8], 86, 45, 0, 20);
        drawPlayerFace(this.player1, 66);
        drawPlayerFace(this.player2, 152);

        this.graphics.setColor(61695);
        // hitPause 24 fills the meter's 62 px. drawPlayerFace, called just above, can set hitPause
        // to 12, which shows as 31 px in the same paint.
        this.graphics.fillRect(88, 47, this.game.hitPause * 62 / 24, 3);

        // Two-digit countdown from timeLeft. With the timer stopped it shows 00.
        if (this.game.timerRunning) {
            drawNumberAt(this.game.timeLeft / 10, 104, 4);
            drawNumberAt(this.game.timeLeft % 10, 116, 4);
        } else {
            drawNumberAt(0, 104, 4);
            drawNumberAt(0, 116, 4);
        }

        // Energy is counted in stocks of 80. energy / 80 is the stock number shown and energy % 80
        // the partial bar, except at exactly 400, where the bar is drawn full. Energy 200 gives
        // stock 2 and a 40/80 bar of 28 px, and 400 gives stock 5 with the full 57 px bar.
        int n13;
        if (this.player1.energy == 400) {
            n13 = 80;
        } else {
            n13 = this.player1.energy % 80;
        }
        int n14;
        if (this.player2.energy == 400) {
            n14 = 80;
        } else {
            n14 = this.player2.energy % 80;
        }

        this.painter.drawAnchored(this.hudImages[7], 0, 289, 0, 20);
        this.painter.drawAnchored(this.hudImages[7], 120, 289, 2, 20);

        this.graphics.setColor(2058464);
        this.graphics.fillRect(35, 308 + 1, n13 * 57 / 80, 4);
        this.graphics.fillRect(205 - n14 * 57 / 80, 308 + 1, n14 * 57 / 80, 4);

        this.graphics.setColor(9437163);
        this.graphics.drawLine(35, 308, n13 * 57 / 80 + 35, 308);
        this.graphics.drawLine(205 - n14 * 57 / 80, 308, 205, 308);
        this.graphics.drawLine(35, 308, 35, 308 + 4 + 1);
        this.graphics.drawLine(205 - n14 * 57 / 80, 308, 205 - n14 * 57 / 80, 308 + 4 + 1);

        this.graphics.setColor(983111);
        this.graphics.drawLine(35, 308 + 4 + 1, n13 * 57 / 80 + 35, 308 + 4 + 1);
        this.graphics.drawLine(205 - n14 * 57 / 80, 308 + 4 + 1, 205, 308 + 4 + 1);
        this.graphics.drawLine(n13 * 57 / 80 + 35, 308, n13 * 57 / 80 + 35, 308 + 4 + 1);
        this.graphics.drawLine(205, 308, 205, 308 + 4 + 1);

        // With at least one stock, every other pair of paints replaces the digit with
        // hudImages[stock], so the count flashes. Energy 400 uses index 5.
        if (this.player1.energy / 80 > 0 && this.tick % 4 < 2) {
            this.painter.drawAnchored(this.hudImages[this.player1.energy / 80], 1, 295, 0, 20);
        } else {
            drawNumberAt(this.player1.energy / 80, 1, 297);
        }
        if (this.player2.energy / 80 > 0 && this.tick % 4 < 2) {
            this.painter.drawAnchored(this.hudImages[this.player2.energy / 80], 220, 295, 0, 20);
        } else {
            drawNumberAt(this.player2.energy / 80, 222, 297);
        }

        if (this.player1.customSkin) {
            painter.drawAnchored(headImages[player1.characterId + 5], 0, 20, 0, 20);
        } else {
            painter.drawAnchored(headImages[player1.characterId], 0, 20, 0, 20);
        }
        if (this.player2.customSkin) {
            painter.drawAnchored(headImages[player2.characterId + 5], 188, 20, 2, 20);
        } else {
            painter.drawAnchored(headImages[player2.characterId], 188, 20, 2, 20);
        }

        // Two round markers per side. Each shows hudImages[6] while leftRounds or rightRounds
        // passes its threshold of 0 or 1, and hudImages[15] otherwise. Player 2's markers fill
        // from x 167 toward 154.
        if (this.game.leftRounds > 0) {
            this.painter.drawAnchored(this.hudImages[6], 61, 20, 0, 20);
        } else {
            this.painter.drawAnchored(this.hudImages[15], 61, 20, 0, 20);
        }
        if (this.game.leftRounds > 1) {
            this.painter.drawAnchored(this.hudImages[6], 61 + 13, 20, 0, 20);
        } else {
            this.painter.drawAnchored(this.hudImages[15], 61 + 13, 20, 0, 20);
        }
        if (this.game.rightRounds > 0) {
            this.painter.drawAnchored(this.hudImages[6], 167, 20, 0, 20);
        } else {
            this.painter.drawAnchored(this.hudImages[15], 167, 20, 0, 20);
        }
        if (this.game.rightRounds > 1) {
            this.painter.drawAnchored(this.hudImages[6], 154, 20, 0, 20);
        } else {
            this.painter.drawAnchored(this.hudImages[15], 154, 20, 0, 20);
        }
    }

    public void drawEffects() {
        // Rows of game.effectSlots are read as effects here: [0] x, [1] y, [2] 1 when active, [3]
        // frame, [4] nonzero to mirror, [5] effect type.
        int[][] effects = this.game.effectSlots;
        for (int i = 0; i < effects.length; i++) {
            // Only active slots are drawn. effectIndex maps the effect type and current frame to a
            // part list b. Each part row gives an image index, a value passed straight through to
            // the painter, and x and y offsets from the effect position.
            if (effects[i][2] == 1) {
                byte b = GameConstants.effectIndex[effects[i][5]][effects[i][3]];
                if (effects[i][4] == 0) {
                    for (int j = 0; j < GameConstants.effectParts[b].length; j++) {
                        this.painter.drawAtLogical(
                                this.effectImages[GameConstants.effectParts[b][j][0]], 0, 0,
                                this.effectImages[GameConstants.effectParts[b][j][0]].getX(),
                                this.effectImages[GameConstants.effectParts[b][j][0]].getY(),
                                GameConstants.effectParts[b][j][1], effects[i][0]
                                        + GameConstants.effectParts[b][j][2], effects[i][1]
                                        + GameConstants.effectParts[b][j][3]);
                    }
                } else {
                    // Mirrored effects subtract the x offset so parts land on the other side of
                    // the centre, while y offsets are unchanged.
                    for (int j = 0; j < GameConstants.effectParts[b].length; j++) {
                        this.painter.drawMirrored(
                                this.effectImages[GameConstants.effectParts[b][j][0]], 0, 0,
                                this.effectImages[GameConstants.effectParts[b][j][0]].getX(),
                                this.effectImages[GameConstants.effectParts[b][j][0]].getY(),
                                GameConstants.effectParts[b][j][1], effects[i][0]
                                        - GameConstants.effectParts[b][j][2], effects[i][1]
                                        + GameConstants.effectParts[b][j][3]);
                    }
                }
                // Type 0 also scatters 20 dots. Each drawLine starts and ends at the same random
                // point within about 10 px of the effect centre, and subtracting the camera cursor
                // turns it into screen space.
                if (effects[i][5] == 0) {
                    this.canvas.setColor(16711680);
                    for (int j = 0; j < 20; j++) {
                        int n3 = GameUtil.randomBelow(20) - 10;
                        int n4 = GameUtil.randomBelow(20) - 10;
                        this.canvas.drawLine(effects[i][0] + n3 - this.canvas.cursorX,
                                effects[i][1] + n4 - this.canvas.cursorY, n3 + effects[i][0]
                                        - this.canvas.cursorX, n4 + effects[i][1] - this.canvas.cursorY);
                    }
                }
            }
        }
    }

    public void drawAbout() {
        // Static information screen drawn over the scrolling background and decor, with the border
        // last.
        drawScrollingBackground();
        drawDecor();
        this.graphics.setColor(16776089);
        this.graphics.drawString("开发商：", 30, 50, 20);
        this.graphics.drawString("示例工作室", 30, 80, 20);
        this.graphics.drawString("客服电话：", 30, 110, 20);
        this.graphics.drawString("000-00000000", 30, 140, 20);
        this.graphics.drawString("版本号：v1.0", 30, 170, 20);
        drawBorder();
    }

    public void drawSettings() {
        drawScrollingBackground();
        drawDecor();
        this.painter.drawAnchored(this.uiImages[14], 120, 80, 0, 17);
        this.graphics.setColor(16776089);
        this.graphics.drawString("游戏设置", 120, 84, 17);
        this.graphics.drawString("音量", 40, 150, 20);
        // Four volume bars; as many as the volume are lit.
        for (int i = 1; i < 5; i++) {
            if (i <= this.soundPlayer.volume) {
                this.graphics.setColor(3329215);
            } else {
                this.graphics.setColor(20066);
            }
            // The bars are 6 px wide at 14 px spacing from x 85. A volume of 2 lights the first
            // two.
            this.graphics.fillRect((i - 1) * 14 + 85, 150, 6, 14);
        }
        drawFooter();
    }

    public void drawDifficulty() {
        drawScrollingBackground();
        drawDecor();
        this.graphics.setColor(16776089);
        this.graphics.drawString("难度", 72, 160, 20);
        // The two arrows beside the stage name step 1 px outward and back every two paints.
        if (this.tick % 4 < 2) {
            this.painter.drawAnchored(this.uiImages[10], 122, 162, 0, 24);
            this.painter.drawAnchored(this.uiImages[10], 162, 162, 2, 20);
        } else {
            this.painter.drawAnchored(this.uiImages[10], 121, 162, 0, 24);
            this.painter.drawAnchored(this.uiImages[10], 163, 162, 2, 20);
        }
        // stageChoice indexes stageNames directly, centred at x 142 between the arrows.
        this.graphics.drawString(GameConstants.stageNames[this.game.stageChoice], 142, 160, 17);
        drawFooter();
        drawBorder();
    }

    public void releaseCache() {
    }

    public void loadDialogImages() {
        // Fills entries 0-2 of the array made in the constructor with 60/01.thumb to 60/03.thumb.
        for (int i = 0; i < 3; i++) {
            this.dialogImages[i] = loadImage("60/" + thumbName(i + 1));
        }
    }

    public void clearScreen() {
        // onPaint calls this before every screen, so each screen starts from a cleared frame.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
    }

    public void startThread() {
        (new Thread(this)).start();
    }

    /**
     * Both stop methods only set the flag. The loop ends after its current pass and then calls
     * midlet.destroyApp(true).
     */
    public void stopLoop() {
        stopped = true;
    }

    public void shutdown() {
        stopped = true;
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    @Override
    public void onHideContent() {
        // frameCounter is saved on hide and put back on show, so the scene's counter resumes where
        // it was. The loop runs on while hidden, so it is put back only in the phase it came from.
        hidden = true;
        savedFrame = game.frameCounter;
        savedPhase = game.phase;
    }

    @Override
    public void onShowContent() {
        hidden = false;
        if (game.phase == savedPhase) {
            game.frameCounter = savedFrame;
        }
    }

    public boolean isPaused() {
        // Reports the flag that onHideContent and onShowContent set. run() does not read it, so
        // the loop keeps stepping while hidden.
        return hidden;
    }

    public int drawWrappedText(String text, int x, int y, int maxWidth, int color) {
        graphics.setColor(color);
        int charsPerLine = maxWidth / 20;
        // lineCount counts full lines, so it is also the index of the last, possibly partial,
        // line. 25 characters at 10 per line give lineCount 2 and lines of 10, 10 and 5. When the
        // length is an exact multiple, the final pass has len 0 and draws nothing. maxWidth must
        // be at least 20, or the divisions by charsPerLine fail.
        int lineCount = text.length() / charsPerLine;
        for (int i = 0; i <= lineCount; i++) {
            int len = i == lineCount ? text.length() % charsPerLine : charsPerLine;
            if (len != 0) {
                // Lines are 21 px apart and inset by half the width left over after whole 20 px
                // cells.
                graphics.drawSubstring(text, i * charsPerLine, len,
                        x + maxWidth % 20 / 2, y + i * (20 + 1), 20);
            }
        }
        // drawCharacterSelect uses this return value to size how far the help text scrolls.
        return lineCount;
    }

    public Position loadImage(final String s) {
        return GameUtil.loadImage("/image/" + s);
    }

    public Position loadImageData(final String s, final int length) {
        // Reads exactly length bytes, so length must equal the stored size of that file. The bytes
        // are decoded, runNextTask runs, and the image is wrapped with its width and height. Any
        // exception prints the name and returns null, so arrays built from this can hold null
        // entries.
        Position cut = null;
        try {
            final InputStream resourceAsStream = MidletApp.openResource(this.getClass(), "/image/" + s);
            final byte[] b = new byte[length];
            for (int i = 0; i < b.length; ++i) {
                // resource bytes are stored shifted by 4
                b[i] = (byte) (resourceAsStream.read() - 4);
            }
            ImageData imageData = ImageData.decode(b, 0, b.length);
            resourceAsStream.close();
            // Runs after every decode, so each large byte buffer can be collected and other
            // threads get a turn before the next load.
            this.runNextTask();
            cut = new Position(imageData, imageData.width(), imageData.height());
        } catch (Exception ex) {
            System.out.println("create Image error " + s);
            cut = null;
        }
        return cut;
    }

    public void runNextTask() {
        System.gc();
        Thread.yield();
    }

    @Override
    public void onKeyDown(int keyCode) {
        // Presses are only recorded in KeyState here, and the loop reads them later.
        KeyState.press(keyCode);
    }

    public void drawTime(final int n, final int n2, final int n3) {
        // Minutes are right-aligned to end 26 px left of n2 and appear only when there is at least
        // one. Seconds are n % 60, right-aligned at n2 and not zero-padded, so 65 shows as 1 then
        // 5. Small glyph 11 follows the minutes once and the seconds twice, 6 px apart.
        if (n / 60 > 0) {
            drawNumber(n / 60, n2 - 26, n3, 24);
            drawSmallDigit(11, n2 - 26, n3 - 3);
        }
        drawNumber(n % 60, n2, n3, 24);
        drawSmallDigit(11, n2, n3 - 3);
        drawSmallDigit(11, n2 + 6, n3 - 3);
    }

    public void drawNumber(final int n, final int n2, final int n3, final int n4) {
        final String value = String.valueOf(n);
        // Code 20 places digits left to right from n2, and 24 right-aligns them so the last digit
        // ends at n2. Any other code draws nothing. Digits are 9 px apart, so 305 with code 24 at
        // 140 puts 3 at 113, 0 at 122 and 5 at 131. Each character is parsed as a digit, so n must
        // not be negative.
        if (n4 == 20) {
            for (int i = 0; i < value.length(); ++i) {
                this.drawSmallDigit(Integer.valueOf(String.valueOf(value.charAt(i))), i * 9 + n2,
                        n3);
            }
        } else if (n4 == 24) {
            for (int j = 0; j < value.length(); ++j) {
                this.drawSmallDigit(Integer.valueOf(String.valueOf(value.charAt(j))), n2
                        - (value.length() - j) * 9, n3);
            }
        }
    }

    public void drawParticles(final int n, final int n2, final int n3, final int n4, final int n5,
            final int n6) {
        // The rectangle is at x n and y n2 with width n3 and height n4. Mode n5 is 0 to move up or
        // 1 to move left, and n6 is a count used only on the first call. Every call first
        // rescatters all particles inside the rectangle. It then draws each one with menuImages 14
        // or 15 and steps it 40 px. A particle past minus half of n3 is reseeded near the far
        // edge.
        if (this.particles == null) {
            this.particles = new int[n6][3];
        }
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i][0] = GameUtil.randomRange(n, n + n3);
            this.particles[i][1] = GameUtil.randomRange(n2, n2 + n4);
            this.particles[i][2] = GameUtil.randomBelow(2);
        }
        for (int j = 0; j < this.particles.length; ++j) {
            if (n5 == 0) {
                this.painter.drawAnchored(this.menuImages[this.particles[j][2] + 14], this.particles[j][0],
                        this.particles[j][1], 0, 20);
                this.particles[j][1] -= 40;
            } else if (n5 == 1) {
                this.painter.drawAnchored(this.menuImages[this.particles[j][2] + 14], this.particles[j][0],
                        this.particles[j][1], 5, 20);
                this.particles[j][0] -= 40;
            }
            if ((this.particles[j][1] <= -n3 / 2 && n5 == 0) || (this.particles[j][0] <= -n3 / 2 && n5 == 1)) {
                if (n5 == 0) {
                    this.particles[j][0] = GameUtil.randomRange(n, n + n3);
                    this.particles[j][1] = GameUtil.randomRange(n2 + n4 - 20, n2 + n4 + 20);
                } else {
                    this.particles[j][0] = GameUtil.randomRange(n + n3 - 20, n + n3 + 20);
                    this.particles[j][1] = GameUtil.randomRange(n2, n2 + n4);
                }
                this.particles[j][2] = GameUtil.randomBelow(2);
            }
        }
    }

    @Override
    protected void onPaint(Graphics g) {
        // The draw methods use this stored Graphics, which is set only here, and the painter is
        // pointed at it before anything is drawn.
        this.graphics = g;
        this.painter.setDrawer(this.graphics);
        this.graphics.setFont(this.font);
        clearScreen();
        this.screenId = this.game.phase;
        this.screenFrame = this.game.frameCounter;
        this.subFrame = this.game.roundTimer;
        // Advances once per paint and wraps after 59.
        if (this.tick < 59) {
            this.tick++;
        } else {
            this.tick = 0;
        }
        renderFrame();
    }

    public void drawPlayerArc(final Fighter fighter) {
        this.graphics.setColor(0);
        // The shadow's half-width n is half the attack box span, minus a sixth of the height, plus
        // 5. It is drawn 6 px tall at world y 192. A span of 40 and height of 60 give n = 20 - 10
        // + 5 = 15, so a 30 px ellipse centred on the fighter.
        final int n = Math.abs(fighter.attackRight - fighter.attackLeft) / 2 - fighter.height / 6
                + 5;
        this.graphics.fillArc(this.canvas.toScreenX(fighter.x - n), this.canvas.toScreenY(192), n * 2, 6,
                0, 360);
    }

    /**
     * Stamina below 6 shows the dazed face, offset by the stamina value when below 3. Otherwise
     * staggered toggles the blink face every frame and is cleared here, so it must be set again
     * each tick to keep the blink going.
     */
    public void drawPlayerFace(final Fighter player, final int n) {
        if (player.stamina < 6) {
            if (player.stamina < 3) {
                // Below 3, the two halves part by the stamina value. Stamina 0 puts both at 41,
                // and 2 puts them at 43 and 39, the same spread as the fixed 3-5 branch.
                this.painter.drawAnchored(this.hudImages[10], n, player.stamina + 41, 0, 20);
                this.painter.drawAnchored(this.hudImages[11], n + 10, 41 - player.stamina, 0, 20);
            } else {
                this.painter.drawAnchored(this.hudImages[10], n, 43, 0, 20);
                this.painter.drawAnchored(this.hudImages[11], n + 10, 39, 0, 20);
            }
            // Stamina 5 sets game.hitPause to 12 on every paint it lasts, and drawHud shows that
            // in the meter drawn right after the faces.
            if (player.stamina == 5) {
                this.game.hitPause = 12;
            }
        } else {
            if (player.staggered) {
                player.faceBlink = !player.faceBlink;
            } else {
                player.faceBlink = false;
            }
            if (player.faceBlink) {
                this.painter.drawAnchored(this.hudImages[10], n, 41, 0, 20);
                this.painter.drawAnchored(this.hudImages[11], n + 10, 41, 0, 20);
            } else {
                this.painter.drawAnchored(this.hudImages[9], n, 41, 0, 20);
            }
            player.staggered = false;
        }
    }

    public void drawScrollingText(final String s, final int n, final int n2, final int n3,
            final int n4, final int n5, final int n6, final int n7) {
        // n is the number of paints per pass and n2 the pixels moved per paint. n3 + n7 is the
        // start x, n4 the y, and n5 and n6 go to drawText. The paint after a pass ends draws
        // nothing and resets the step. The battle prompt (150, 4, start 240) finishes at x 240 -
        // 149 * 4 = -356.
        if (this.scrollTextStep < n) {
            this.canvas.drawText(s, n3 + n7 - this.scrollTextStep * n2, n4, 20, n5, n6);
            ++this.scrollTextStep;
        } else {
            this.scrollTextStep = 0;
        }
    }

    public Position[] loadImageArrayWithSizes(final String s, final int n, final int[] array) {
        final Position[] array3 = new Position[n];
        for (int i = 0; i < n; ++i) {
            // array[i] is the byte length for file i, named by thumbName(i), so the size array
            // needs at least n entries in file order.
            array3[i] = this.loadImageData(s + "/" + thumbName(i), array[i]);
        }
        return array3;
    }

    public void renderFrame() {
        // The viewport and painter are linked again on every frame with a 240x320 size and a full
        // clip. A screenId with no case below leaves only the cleared screen.
        this.canvas.setRenderer(this.painter);
        this.canvas.setSize(240, 320);
        this.painter.setViewport(this.canvas);
        this.graphics.setClip(0, 0, 240, 320);
        switch (this.screenId) {
            case 0:
                this.drawIntro();
                break;
            case 1:
                this.drawWhiteScreen();
                break;
            case 2:
                this.drawDialog();
                break;
            case 3:
                this.drawLoading();
                break;
            case 4:
                this.drawSettings();
                break;
            case 5:
                this.drawBattle();
                break;
            case 6:
                this.drawCharacterSelect();
                break;
            case 7:
                this.drawTransition();
                break;
            case 8:
                this.drawVersus();
                break;
            case 9:
                this.drawMainMenu();
                break;
            case 10:
                this.drawPause();
                break;
            case 11:
                this.drawStartTips();
                break;
            case 12:
                this.drawWeaponText();
                break;
            case 13:
                this.drawRankList();
                break;
            case 14:
                this.drawGameOver();
                break;
            case 15:
                this.drawChallengeResult();
                break;
            case 16:
                this.drawThanks();
                break;
            case 17:
                this.drawDefeat();
                break;
            case 18:
                this.drawOptions();
                break;
            case 19:
                this.drawStats();
                break;
            case 20:
                this.drawUnlock();
                break;
            case 21:
                this.drawSoundPrompt();
                break;
            case 22:
                this.drawFadeIn();
                break;
            case 23:
                this.drawAbout();
                break;
            case 25:
                this.drawDifficulty();
                break;
            case 26:
                this.drawLogo();
                break;
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        KeyState.release(keyCode);
    }

    public void drawArrow(final int n, final int n2, final int n3) {
        // Directions 0-3 use one of two arrow images with different transforms. Callers pass a
        // counter % 4 to spin the arrow, and any other value draws nothing.
        switch (n) {
            case 0:
                this.painter.drawAnchored(this.menuImages[10], n2 - 9, n3 - 6, 0, 20);
                break;
            case 1:
                this.painter.drawAnchored(this.menuImages[11], n2 - 6, n3 - 7, 2, 20);
                break;
            case 2:
                this.painter.drawAnchored(this.menuImages[10], n2 - 6, n3 - 9, 5, 20);
                break;
            case 3:
                this.painter.drawAnchored(this.menuImages[11], n2 - 6, n3 - 7, 0, 20);
                break;
        }
    }

    public void drawKey(final int n, final int n2, final int n3, final int n4) {
        // Mode 0 bobs the key 1 px down every other pair of paints. Any other mode draws it still,
        // as the separator image 10 is drawn between keys in the tutorial.
        if (n4 == 0) {
            if (this.tick % 4 < 2) {
                this.canvas.drawImage(this.keyImages[n], n2, n3, 0, 33);
            } else {
                this.canvas.drawImage(this.keyImages[n], n2, n3 + 1, 0, 33);
            }
        } else {
            this.canvas.drawImage(this.keyImages[n], n2, n3, 0, 33);
        }
    }

    /**
     * hitsBlink picks the hits label. It toggles each frame while hitBlinkTicks is 0 and
     * stays on otherwise. Player 1's digits start at x 2; player 2's end at x 186.
     */
    public void drawPlayerHits(final Fighter fighter, final int n) {
        if (fighter.hitBlinkTicks == 0) {
            fighter.hitsBlink = !fighter.hitsBlink;
        } else {
            fighter.hitsBlink = true;
        }
        if (n == 0) {
            // n2 ends as the x after the last 18 px digit, where the label goes. Player 2's digits
            // are right-aligned to end at 186, and its label stays at a fixed x of 207.
            int n2 = 0;
            if (fighter.lives < 10) {
                this.drawHitDigit(fighter.lives, 2, 130);
                n2 = 20;
            } else if (fighter.lives < 100) {
                this.drawHitDigit(fighter.lives / 10, 2, 130);
                this.drawHitDigit(fighter.lives % 10, 20, 130);
                n2 = 38;
            } else {
                this.drawHitDigit(fighter.lives / 100, 2, 130);
                this.drawHitDigit(fighter.lives % 100 / 10, 20, 130);
                this.drawHitDigit(fighter.lives % 10, 38, 130);
                n2 = 56;
            }
            if (!fighter.hitsBlink) {
                this.painter.drawAnchored(this.hitImages[10], n2, 134, 0, 20);
            } else {
                this.painter.drawAnchored(this.hitImages[11], n2 + 2, 136, 0, 20);
            }
        } else {
            if (fighter.lives < 10) {
                this.drawHitDigit(fighter.lives, 186, 130);
            } else if (fighter.lives < 100) {
                this.drawHitDigit(fighter.lives / 10, 168, 130);
                this.drawHitDigit(fighter.lives % 10, 186, 130);
            } else {
                this.drawHitDigit(fighter.lives / 100, 150, 130);
                this.drawHitDigit(fighter.lives % 100 / 10, 168, 130);
                this.drawHitDigit(fighter.lives % 10, 186, 130);
            }
            if (!fighter.hitsBlink) {
                this.painter.drawAnchored(this.hitImages[10], 207, 134, 0, 20);
            } else {
                this.painter.drawAnchored(this.hitImages[11], 209, 136, 0, 20);
            }
        }
    }

    public void drawMultilineText(final String s, final int n, final int n2, final int n3,
            final int color) {
        try {
            // Characters go into a grid of n3 / 20 columns, 20 px wide, with rows 25 px apart,
            // inset by half the leftover width. n6 is how far the grid position runs ahead of the
            // character index i.
            final int n4 = n3 / 20;
            final int n5 = n3 % 20 / 2;
            final StringBuffer sb = new StringBuffer(s);
            this.graphics.setColor(color);
            int n6 = 0;
            for (int i = 0; i < sb.length(); ++i) {
                final Character c = new Character(sb.charAt(i));
                // '|' breaks the line
                if (c.equals(new Character('|')) || c == null) {
                    // A '|' jumps to the next row. n6 gains the cells left in the row minus one,
                    // because i already moves past the '|'. With 10 columns, "ab|c" puts c in cell
                    // 10, the start of row 1. At a row start the '|' only takes back its own cell,
                    // so it adds no empty row.
                    if ((i + n6) % n4 != 0) {
                        n6 += n4 - (i + n6) % n4 - 1;
                    } else {
                        --n6;
                    }
                } else {
                    this.graphics.drawString(String.valueOf(c), n + n5 + (n6 + i) % n4 * 20, n2
                            + (n6 + i) / n4 * (20 + 5), 20);
                }
            }
        } catch (Exception ex) {
        }
    }

    public Position[] loadNumberedImages(final String s, final int n) {
        final Position[] array2 = new Position[n];
        for (int i = 0; i < n; ++i) {
            // Loads s/00.thumb through s/(n-1).thumb in order, so each image index equals its file
            // number.
            array2[i] = this.loadImage(s + "/" + this.thumbName(i));
        }
        return array2;
    }

    public void drawWhiteScreen() {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the three menu slots of menuLayout[n]. Labels wrap around optionLabels, and the length
     * is added before % so a negative sum stays in range: cursor 0 with slot offset 0 gives index
     * length - 2. While inCooldown is set without scrollForward, the base is -1 instead of -2.
     */
    public void drawMenuRing(final int n) {
        for (int i = 0; i < 3; ++i) {
            this.painter
                    .drawAnchored(
                            this.uiImages[GameConstants.menuLayout[n][i][0]],
                            GameConstants.menuLayout[n][i][1] + 32,
                            GameConstants.menuLayout[n][i][2] + 80, 0, 20);
            // Slot 2 is the highlighted label, and the other two slots use the second colour.
            if (i == 2) {
                this.graphics.setColor(16776089);
            } else {
                this.graphics.setColor(10196789);
            }
            String s;
            if (this.game.inCooldown) {
                if (this.game.scrollForward) {
                    s = GameConstants.optionLabels[(this.game.menuCursor
                            - 2
                            + GameConstants.menuLayout[n][i][3] + GameConstants.optionLabels.length)
                            % GameConstants.optionLabels.length];
                } else {
                    s = GameConstants.optionLabels[(this.game.menuCursor
                            - 1
                            + GameConstants.menuLayout[n][i][3] + GameConstants.optionLabels.length)
                            % GameConstants.optionLabels.length];
                }
            } else {
                s = GameConstants.optionLabels[(this.game.menuCursor
                        - 2
                        + GameConstants.menuLayout[n][i][3] + GameConstants.optionLabels.length)
                        % GameConstants.optionLabels.length];
            }
            // Labels are centred on the slot image at the menuLayout offsets plus the fixed shifts
            // of the ring's 32,80 origin.
            this.graphics.drawString(s, GameConstants.menuLayout[n][i][1] + 37 + 32 + 5, GameConstants.menuLayout[n][i][2]
                    + 18 + 80 + 1 + 3, 33);
        }
    }

    public void drawNumberAt(final int n, final int n2, final int n3) {
        // n indexes numberImages directly, so it must be a single digit 0-9.
        this.painter.drawAnchored(this.numberImages[n], n2, n3, 0, 20);
    }

    public void drawDialog() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        // The box size comes from image 0: its width n and height n2 - 100, centred horizontally.
        // n3 = (240 - n) >> 1 because minus binds tighter than the shift. For a 60 px tall image,
        // n2 is 160 and n4 is 80 + 45 = 125.
        final int n = this.dialogImages[0].getX();
        final int n2 = this.dialogImages[0].getY() + 100;
        final int n3 = 240 - n >> 1;
        final int n4 = (320 - n2 >> 1) + 45;
        this.graphics.setClip(n3, n4, n, n2 - 100);
        this.graphics.setColor(16518161);
        this.graphics.fillRect(n3, n4, n, n2 - 100);
        this.graphics.setColor(0);
        // Image 1 slides down by screenFrame * 2 * n2 / 20 px, with a colour 0 fill below it, both
        // clipped to the box, which uncovers the box fill above. With n2 = 160 it moves 16 px per
        // frame and is 160 px down at frame 10. Image 0 is drawn last, on top.
        this.graphics.fillRect(n3, this.screenFrame * 2 * n2 / 20 + n4, n, n2 + 32 - (this.screenFrame * 2 * n2 / 20 + n4));
        this.graphics.drawImage(this.dialogImages[1].frame, n3, n2 * (this.screenFrame * 2) / 20 + n4, 20);
        this.graphics.drawImage(this.dialogImages[0].frame, n3, n4, 20);
    }

    public void drawCloudLayer(final int n) {
        final int offset = this.cloudOffset;
        // The drift step is 4 * (screenFrame - n + 1). When n equals screenFrame + 1 the step is 0
        // and the clouds hold still. With a fixed n they speed up, so n = 30 at screenFrame 35
        // adds 24 px.
        this.cloudOffset = 4 * (this.screenFrame - n + 1) + offset;
        for (int i = 0; i < GameConstants.cloudLayout.length; ++i) {
            this.painter.drawFrame(this.menuImages[GameConstants.cloudLayout[i][0]],
                    32 + GameConstants.cloudLayout[i][2], 50
                            + GameConstants.cloudLayout[i][3] + this.cloudOffset, GameConstants.cloudLayout[i][1],
                    20);
        }
    }

    public void drawSmallDigit(final int digit, final int n, final int n2) {
        // Only an 8x9 window at (n, n2) is drawn, and the digit strip is shifted left by digit * 8
        // so one glyph shows, for example 3 at n - 24. Afterwards the clip is set to the full
        // canvas, not back to any clip the caller had.
        this.painter.drawer.setClip(n, n2, 8, 9);
        this.painter.drawAnchored(this.smallNumberImage, n - digit * 8, n2, 0, 20);
        this.painter.drawer.setClip(0, 0, this.canvas.width, this.canvas.height);
    }

    public void drawLogo() {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 240, 320);
        try {
            this.painter.drawAnchored(this.logoImage, 120, 160, 0, 3);
        } catch (Exception ex) {
            ex.toString();
        }
    }

    public void drawMenuBackground(final int o) {
        // o shifts the whole background down: the fill starts at o + 80, the chain at o, and the
        // hills at o + 50. chainScroll runs 0-58 and the six links are 59 px apart, so the wrap
        // does not jump. The lightning is animated only when o is 0, once drawFadeIn has finished
        // sliding the background in.
        this.graphics.setColor(6956);
        this.graphics.fillRect(0, o + 80, this.canvas.width, this.canvas.height);
        if (this.chainScroll < 58) {
            ++this.chainScroll;
        } else {
            this.chainScroll = 0;
        }
        for (int i = 0; i < 6; ++i) {
            this.painter.drawAnchored(this.menuImages[7], -this.chainScroll + i * 59, o, 0, 20);
        }
        if (o == 0) {
            this.lightning.animate(this.graphics, 120, 80, -80, 80, -1, 1, 12, 50, 240, 320, 50, 20);
        }
        for (int j = 0; j < GameConstants.hillLayout.length; ++j) {
            this.painter.drawFrame(this.menuImages[GameConstants.hillLayout[j][0]],
                    32 + GameConstants.hillLayout[j][2], 50
                            + GameConstants.hillLayout[j][3] + o, GameConstants.hillLayout[j][1],
                    20);
        }
    }

    public void drawNumberRight(final int n, final int n2, final int n3) {
        // Works like drawNumber's right alignment but with 16 px hitImages digits, so 12 at 192
        // puts 1 at 160 and 2 at 176. n must not be negative.
        final String value = String.valueOf(n);
        for (int i = 0; i < value.length(); ++i) {
            this.drawHitDigit(Integer.valueOf(String.valueOf(value.charAt(i))), n2
                    - (value.length() - i) * 16, n3);
        }
    }

    public void drawLoading() {
        // Progress is frameCounter as a percentage of attackScript's length. The bar is n * 86 /
        // 100 px long, so 40% gives 34 px.
        final int n = this.game.frameCounter * 100 / this.game.attackScript.length;
        this.graphics.setColor(16376490);
        this.painter.drawAnchored(this.loadingImage, 50, 286, 0, 20);
        this.graphics.drawString("数据读取" + n + "%", 96, 282, 33);
        this.graphics.setColor(4307930);
        this.graphics.drawLine(52, 289, n * 86 / 100 + 52, 289);
        this.graphics.setColor(2055610);
        this.graphics.drawLine(52, 290, n * 86 / 100 + 52, 290);
        for (int i = 0; i < GameConstants.progressSprites.length; ++i) {
            int n2 = 0;
            int n3 = 0;
            // progressSprites[i][1] is both the drawFrame argument and the selector for how the
            // sprite moves with progress. 0 moves it left and down, 2 down, 3 right and up, and 7
            // right, each by up to 50 px at 100%. Other values leave it in place, and 40% gives a
            // 20 px shift.
            switch (GameConstants.progressSprites[i][1]) {
                case 0:
                    n2 = -(n * 50) / 100;
                    n3 = n * 50 / 100;
                    break;
                case 2:
                    n2 = 0;
                    n3 = n * 50 / 100;
                    break;
                case 3:
                    n2 = n * 50 / 100;
                    n3 = -(n * 50) / 100;
                    break;
                case 7:
                    n2 = n * 50 / 100;
                    n3 = 0;
                    break;
            }
            this.painter.drawFrame(this.chainImages[GameConstants.progressSprites[i][0]],
                    GameConstants.progressSprites[i][2] + n2, GameConstants.progressSprites[i][3]
                            + n3, GameConstants.progressSprites[i][1], 20);
        }
    }

    public void fillScreen(final int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, 240, 320);
    }

    public void drawHitDigit(final int digit, final int n, final int n2) {
        this.painter.drawAnchored(this.hitImages[digit], n, n2, 0, 20);
    }

    public void drawSoundPrompt() {
        drawDecor();
        this.graphics.setColor(16776089);
        this.graphics.drawString("是否开启声音？", 120, 160, 33);
        drawFooter();
        drawBorder();
    }

    public void loadStateResources(final int n) {
        // Loads the images one load step needs. The step numbers are shared with
        // releaseStateResources, and a step with no case does nothing.
        Position originalImage = null;
        ImageData imageData = null;
        switch (n) {
            case 0:
                // A customSkin fighter reads a packed image together with the .dat file named
                // after its character, passing that character's packedWidths and packedHeights
                // entries and flag 4. A plain skin goes through loadImageData with
                // packedWidths[id] as the byte count. Either way the one image becomes entry 0 of
                // the fighter's array before loadImages and setImages.
                if (this.player1.customSkin) {
                    imageData = GameUtil.loadPackedImage("/image/" + thumbName(this.player1.characterId),
                            "/image/0" + this.player1.characterId + ".dat",
                            GameConstants.packedWidths[this.player1.characterId],
                            GameConstants.packedHeights[this.player1.characterId], (byte) 4);
                    originalImage = new Position(imageData, imageData.width(), imageData.height());

                } else {
                    originalImage = loadImageData(thumbName(this.player1.characterId),
                            GameConstants.packedWidths[this.player1.characterId]);
                }
                this.player1Images[0] = originalImage;
                this.player1.loadImages();
                this.player1.setImages(this.player1Images);
                break;
            case 1:
                if (this.player2.customSkin) {
                    imageData = GameUtil.loadPackedImage("/image/" + thumbName(this.player2.characterId),
                            "/image/0" + this.player2.characterId + ".dat",
                            GameConstants.packedWidths[this.player2.characterId],
                            GameConstants.packedHeights[this.player2.characterId], (byte) 4);
                    originalImage = new Position(imageData, imageData.width(), imageData.height());

                } else {
                    originalImage = loadImageData(thumbName(this.player2.characterId),
                            GameConstants.packedWidths[this.player2.characterId]);
                }
                this.player2Images[0] = originalImage;
                this.player2.loadImages();
                this.player2.setImages(this.player2Images);
                break;
            case 3:
                this.effectImages = this.loadNumberedImages("effect", 19);
                break;
            case 4:
                // mapId is set from opponentId first because the size table, the count table and
                // drawMap all index by it, so it must be 0-4. array2 holds the file count for each
                // map and equals the length of each size row.
                this.mapId = this.game.opponentId;
                // byte sizes of each map's image files
                final int[][] array = {{428, 1437, 1191, 1014, 224, 1034, 178, 660, 874, 221, 320},
                        {988, 929, 193, 234, 235, 206, 271, 1216, 500, 177, 156, 363, 369, 415, 345,
                                1205},
                        {1445, 746, 1379, 1975, 2770, 680, 1384, 1227, 1113, 525},
                        {707, 764, 318, 202, 1879, 202, 1206, 252, 209, 204, 216, 906},
                        {403, 1150, 638, 496, 297, 294, 269, 279, 213, 201, 207, 208, 712, 520, 345,
                                196, 1060, 455}};
                final String string = "map/0" + String.valueOf(this.mapId);
                final int mapId = this.mapId;
                final int[] array2 = {11, 16, 10, 12, 18};
                this.mapImages = this.loadImageArrayWithSizes(string, array2[mapId], array[this.mapId]);
                break;
            case 5:
                this.numberImages = this.loadNumberedImages("number", 10);
                break;
            case 6:
                this.hudImages = loadNumberedImages("fightsurface", 16);
                break;
            case 7:
                // Plain heads fill 0-4 by name. The loop below fills 5-9 with packed heads, using
                // per-head sizes from array3 and array4 and flag 0.
                this.headImages = new Position[10];
                for (int q = 0; q < 5; ++q) {
                    headImages[q] = loadImage("head/" + thumbName(q));
                }
                final short[] array3 = {853, 1131, 988, 1087, 682};
                final short[] array4 = {86, 89, 77, 200, 68};
                for (int i = 0; i < 5; ++i) {
                    final ImageData loadPackedImage2 = GameUtil.loadPackedImage("/image/head/" + thumbName(i),
                            "/image/head/" + "0" + i + ".dat", array3[i], array4[i], (byte) 0);

                    final Position originalImage2 = new Position(
                            loadPackedImage2, loadPackedImage2.width(), loadPackedImage2.height());
                    headImages[i + 5] = originalImage2;
                }
                break;
            case 8:
                this.hitImages = this.loadNumberedImages("hits", 12);
                break;
            case 9:
                this.chargeImages = this.loadNumberedImages("charge", 4);
                // Both weapon sprites get chargeImages and the very same regions and frames
                // arrays, so changing a table changes both weapons.
                int[][] regions = {{0, 56, 17, 20, 10}, {0, 24, 0, 32, 28}, {0, 31, 30, 5, 22},
                        {0, 29, 30, 1, 19}, {0, 24, 50, 7, 7}, {0, 8, 31, 13, 12},
                        {0, 8, 51, 11, 5}, {0, 4, 30, 4, 27}, {0, 0, 30, 3, 19},
                        {0, 0, 0, 24, 26}, {0, 56, 3, 27, 12}, {0, 84, 0, 18, 33},
                        {0, 85, 33, 17, 23}, {0, 34, 28, 26, 12}, {0, 65, 28, 20, 20},
                        {0, 52, 42, 13, 13}, {0, 36, 41, 15, 16}};
                int[][][] frames = {{{0, 0, 0, 0}, {0, 0, 0, 0}, {9, 0, -12, -16}},
                        {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 0, -17, -13}, {7, 0, -4, -40}, {0, 0, 15, 4},
                                {14, 0, 0, -20}, {14, 5, 20, 0}, {14, 3, 0, 20}, {14, 6, -20, 0}},
                        {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 5, 13, -17}, {7, 5, 40, -4}, {0, 5, -4, 15},
                                {16, 0, -15, -15}, {16, 5, 16, -15}, {16, 3, 16, 16}, {16, 6, -15, 16}},
                        {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 3, 17, 13}, {7, 3, 4, 40}, {0, 3, -15, -4},
                                {15, 0, -7, -6}},
                        {{0, 0, 0, 0}, {0, 0, 0, 0}, {12, 0, 1, -17}, {11, 0, -17, -17}, {10, 0, 16, 5},
                                {8, 0, -4, -37}},
                        {{0, 0, 0, 0}, {0, 0, 0, 0}, {13, 0, 23, 10}, {3, 0, 0, 8}, {5, 0, -21, 9}, {4, 0, 22, -25},
                                {6, 0, -31, -13}, {2, 0, -8, -50}}};
                this.player1Weapon = new Sprite();
                this.player1Weapon.setData(this.chargeImages, regions, frames);

                this.player2Weapon = new Sprite();
                this.player2Weapon.setData(this.chargeImages, regions, frames);
                break;
            case 10:
                this.uiImages = this.loadNumberedImages("surface", 18);
                break;
            case 46:
                // Steps 46-53 load single UI pieces. Step 46 pairs with releaseStateResources(46),
                // which drops the logo again.
                this.logoImage = loadImage("muzhi.thumb");
                break;
            case 47:
                this.keyImages = this.loadNumberedImages("keys", 11);
                break;
            case 48:
                this.passImages = this.loadNumberedImages("gamepass", 7);
                break;
            case 49:
                this.loadingImage = loadImage("loading.thumb");
                this.chainImages = this.loadNumberedImages("chain", 2);
                break;
            case 50:
                this.versusImage = loadImage("vs.thumb");
                break;
            case 51:
                this.wordImages = loadNumberedImages("word", 12);
                break;
            case 52:
                this.menuImages = loadNumberedImages("menu", 16);
                break;
            case 53:
                this.smallNumberImage = loadImage("smallnumber.thumb");
                break;
            case 100:
                this.releaseCache();
                break;
            case 101:
                this.loadDialogImages();
                break;
        }
    }

    public void drawStartTips() {
        this.drawScrollingBackground();
        // Shows the tip text for game.optionIndex in a 10-column grid, and two arrows bob 1 px in
        // opposite directions every two paints.
        this.drawMultilineText(GameConstants.optionTexts[this.game.optionIndex], 20, 25, 200, 16776089);
        if (this.tick % 4 < 2) {
            this.painter.drawAnchored(this.uiImages[10], 111, 292, 6, 20);
            this.painter.drawAnchored(this.uiImages[10], 118, 292, 5, 20);
        } else {
            this.painter.drawAnchored(this.uiImages[10], 111, 293, 6, 20);
            this.painter.drawAnchored(this.uiImages[10], 118, 291, 5, 20);
        }
        this.drawDecor();
        drawBorder();
    }

    public void releaseStateResources(final int n) {
        // Only steps 46 and 101 free anything. Step 46 also clears GameUtil's cache, and step 101
        // drops the dialog array itself.
        switch (n) {
            case 46:
                this.logoImage = null;
                GameUtil.clearCache();
                break;
            case 101:
                for (int i = 0; i < 3; ++i) {
                    this.dialogImages[i] = null;
                }
                this.dialogImages = null;
                break;
        }
    }

    public String thumbName(final int i) {
        // Pads to two digits, so 7 becomes "07.thumb" and 12 becomes "12.thumb".
        String str = "";
        if (i < 10) {
            str += "0" + i;
        } else {
            str += "" + i;
        }
        str += ".thumb";
        return str;
    }

    public void drawMainMenu() {
        this.drawScrollingBackground();
        this.drawDecor();
        final String[] array = { "继续游戏", "帮    助", "设    置", "回主菜单" };
        for (int i = 0; i < 4; ++i) {
            // The selected row gets the highlight and an animation that cycles uiImages 15, 16,
            // 17, 16 as tick % 4 goes from 0 to 3. Rows are 35 px apart from y 118.
            if (this.game.pauseIndex == i) {
                this.painter.drawAnchored(this.uiImages[14], 120, i * 35 + 68 + 50, 0, 33);
                this.graphics.setColor(16776089);
                if (this.tick % 4 == 3) {
                    this.painter.drawAnchored(this.uiImages[16], 120, i * 35 + 72 + 50, 0,
                            33);
                } else {
                    this.painter.drawAnchored(this.uiImages[this.tick % 4 + 15], 120,
                            i * 35 + 72 + 50, 0, 33);
                }
            } else {
                this.painter.drawAnchored(this.uiImages[13], 120, i * 35 + 68 + 50, 0, 33);
                this.graphics.setColor(10196789);
            }
            this.graphics.drawString(array[i], 120, i * 35 + 60 + 50 + 2, 33);
        }
        drawFooter();
        drawBorder();
    }

    public void drawPause() {
        drawScrollingBackground();
        drawDecor();
        this.graphics.setColor(16776089);
        painter.drawAnchored(uiImages[14], 120, 162, 0, 33);
        graphics.drawString("暂    停", 120, 156, 33);
        drawBorder();
    }

    public void drawWeaponText() {
        drawDecor();
        // The colour value grows by 1118481 per frame and caps at 16777215, which is reached after
        // 15 frames (15 × 1118481 = 16777215). Each later line runs the same ramp starting 20
        // frames after the one before.
        this.graphics.setColor((this.game.frameCounter * 1118481 <= 16777215) ? (this.game.frameCounter * 1118481) : 16777215);
        this.graphics.drawString("握紧武器", 120, 115, 40);
        if (this.game.frameCounter > 20) {
            this.graphics.setColor(((this.game.frameCounter - 20) * 1118481 <= 16777215) ? ((this.game.frameCounter - 20) * 1118481) : 16777215);
            this.graphics.drawString("挑战对手", 120, 145, 36);
        }
        if (this.game.frameCounter > 40) {
            this.graphics.setColor(((this.game.frameCounter - 40) * 1118481 <= 16777215) ? ((this.game.frameCounter - 40) * 1118481) : 16777215);
            this.graphics.drawString("这是你唯一的选择", 120, 175, 33);
        }
        if (this.game.frameCounter > 60) {
            this.graphics.setColor(((this.game.frameCounter - 60) * 1118481 <= 16777215) ? ((this.game.frameCounter - 60) * 1118481) : 16777215);
            this.graphics.drawString("你的命运", 120, 205, 33);
        }
    }

    public void drawRankList() {
        // The victory layout for player 1's character is drawn over passImages[6]. For
        // frameCounter 0-9, two bars cover the picture and open by 7 px per paint, each with a 1
        // px edge line. After that only the edge lines at y 95 and 221 remain.
        this.painter.drawAnchored(this.passImages[6], 32, 95, 0, 20);
        for (int i = 0; i < GameConstants.victoryLayout[this.player1.characterId].length; ++i) {
            this.painter.drawFrame(this.passImages[GameConstants.victoryLayout[this.player1.characterId][i][0]], 32 + GameConstants.victoryLayout[this.player1.characterId][i][2], 50 + GameConstants.victoryLayout[this.player1.characterId][i][3], GameConstants.victoryLayout[this.player1.characterId][i][1], 20);
        }
        if (this.game.frameCounter < 10) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 95, 240, (10 - this.game.frameCounter) * 7);
            this.graphics.fillRect(0, 108 + this.game.frameCounter * 7 + 50, 240, 63);
            this.graphics.setColor(8866152);
            this.graphics.fillRect(0, (10 - this.game.frameCounter) * 7 + 45 + 50, 240, 1);
            this.graphics.fillRect(0, 108 + this.game.frameCounter * 7 + 50, 240, 1);
        } else {
            this.graphics.setColor(8866152);
            this.graphics.fillRect(0, 95, 240, 1);
            this.graphics.fillRect(0, 221, 240, 1);
        }
        // From frame 11 the message scrolls up 2 px per paint from y 320, clipped to the band
        // between the edge lines. At stageIndex 2 the last line is left out.
        if (this.game.frameCounter > 10) {
            this.graphics.setClip(0, 95, 240, 126);
            final String[] array = { "祝贺你", "", "击败了所有对手", "", "请挑战更高难度" };
            this.graphics.setColor(16776089);
            if (this.game.stageIndex == 2) {
                for (int j = 0; j < array.length - 1; ++j) {
                    this.graphics.drawString(array[j], 120, 320 - (this.game.frameCounter - 10) * 2 + j * 20, 17);
                }
            } else {
                for (int k = 0; k < array.length; ++k) {
                    this.graphics.drawString(array[k], 120, 320 - (this.game.frameCounter - 10) * 2 + k * 20, 17);
                }
            }
        }
    }

    public void drawGameOver() {
        this.drawScrollingBackground();
        this.drawDecor();
        this.player1.drawParts(this.canvas);
        // The countdown digit falls from 9 to 0 over 100 frames, 10 frames per digit, and the
        // prompt disappears once frameCounter reaches 100.
        if (this.game.frameCounter < 100) {
            this.drawNumberAt((99 - this.game.frameCounter) / 10, 106, 60);
            this.graphics.setColor(16776089);
            this.graphics.drawString("游戏失败", 120, 150, 33);
            this.graphics.drawString("是否继续挑战?", 120, 170, 33);
        }
        this.drawFooter();
        drawBorder();
    }

    public void drawChallengeResult() {
        this.drawScrollingBackground();
        this.drawDecor();
        this.graphics.setColor(16776089);
        // A positive pageScore shows the count of opponents beaten, and zero or less shows the
        // encouragement text instead.
        if (this.game.pageScore > 0) {
            this.graphics.drawString("祝贺你", 120, 150, 33);
            this.graphics.drawString("击败", 120, 170, 33);
            this.graphics.drawString(String.valueOf(this.game.pageScore) + "名对手", 120, 190, 33);
        } else {
            this.graphics.drawString("不要气馁，", 120, 150, 33);
            this.graphics.drawString("继续来挑战吧！", 120, 170, 33);
        }
        drawBorder();
    }

    public void drawThanks() {
        this.drawScrollingBackground();
        this.drawDecor();
        this.graphics.setColor(16776089);
        this.graphics.drawString("祝贺你", 120, 140, 33);
        this.graphics.drawString("本次用时", 120, 160, 33);
        this.drawTime(this.game.bonusScore, 137, 175);
        drawBorder();
    }

    public void drawDefeat() {
        this.drawScrollingBackground();
        this.drawDecor();
        this.graphics.setColor(16776089);
        this.graphics.drawString("挑战失败", 120, 160, 33);
        this.graphics.drawString("游戏结束", 120, 180, 33);
        drawBorder();
    }

    public void drawOptions() {
        this.drawScrollingBackground();
        int n;
        // The list scrolls 60 px per row so the selected row stays on screen. Row 0 gives offset
        // 0, rows 1-4 give (1 - slot) * 60, and row 5 gives (2 - slot) * 60, which is -180, the
        // same as row 4.
        if (this.game.selectedSlot == 0) {
            n = 0;
        } else if (this.game.selectedSlot == 5) {
            n = 0 + (-this.game.selectedSlot + 2) * 60;
        } else {
            n = 0 + (-this.game.selectedSlot + 1) * 60;
        }
        final String[] array = { "玩家能量", "玩家智能", "电脑能量", "电脑智能", "选择人物", "回主菜单" };
        final String[][] array2 = { { "正常", "", "无限" }, { "手动", "", "智能" }, { "正常", "", "无限" }, { "静止", "智能", "防御", "跳跃" } };
        for (int i = 0; i < array.length; ++i) {
            if (i == this.game.selectedSlot) {
                this.painter.drawAnchored(this.uiImages[10], 117, i * 60 + 20 + 2 + n, 0, 20);
                this.graphics.setColor(16776415);
            } else {
                this.graphics.setColor(12363776);
            }
            this.graphics.drawString(array[i], 57, i * 60 + 20 + n, 20);
        }
        // Rows 0-2 have two choices at k 0 and 2 with an empty middle entry. k / 2 maps k onto the
        // option value, so value 1 matches k 2, and the marker moves 80 px per value. Row 3 has
        // four choices 40 px apart, and its marker moves 40 px per value.
        for (int j = 0; j < array2.length; ++j) {
            for (int k = 0; k < array2[j].length; ++k) {
                if (j == 3) {
                    this.painter.drawAnchored(this.uiImages[10], 39 + this.game.optionValues[j] * 40 + 32 - 15, j * 60 + 40 + n, 6, 20);
                    if (j == this.game.selectedSlot) {
                        if (k == this.game.optionValues[j]) {
                            if (this.tick % 4 < 2) {
                                this.graphics.setColor(16721446);
                            } else {
                                this.graphics.setColor(16777215);
                            }
                        } else {
                            this.graphics.setColor(16776415);
                        }
                    } else if (k == this.game.optionValues[j]) {
                        this.graphics.setColor(12976179);
                    } else {
                        this.graphics.setColor(12363776);
                    }
                } else {
                    this.painter.drawAnchored(this.uiImages[10], 39 + this.game.optionValues[j] * 80 + 32 - 15, j * 60 + 40 + n, 6, 20);
                    if (j == this.game.selectedSlot) {
                        if (k / 2 == this.game.optionValues[j]) {
                            if (this.tick % 4 < 2) {
                                this.graphics.setColor(16777215);
                            } else {
                                this.graphics.setColor(16721446);
                            }
                        } else {
                            this.graphics.setColor(16776415);
                        }
                    } else if (k / 2 == this.game.optionValues[j]) {
                        this.graphics.setColor(12976179);
                    } else {
                        this.graphics.setColor(12363776);
                    }
                }
                this.graphics.drawString(array2[j][k], 10 + k * 40 + 32, 50 + j * 60 + n, 20);
            }
        }
        this.drawDecor();
        this.drawBorder();
        // The footer appears only while row 4 or 5 is selected.
        if (this.game.selectedSlot > 3) {
            this.drawFooter();
        }
    }

    public void drawStats() {
        this.drawScrollingBackground();
        this.drawDecor();
        // rowCursor picks the character's record row and head, and colCursor picks which of the
        // two stat pages is shown.
        final byte i = this.game.rowCursor;
        final byte j = this.game.colCursor;
        final int[] array = this.game.records[i];
        this.painter.drawAnchored(this.uiImages[2], 32, 23, 0, 20);
        if (!this.game.isCharacterUnlocked(i)) {
            this.painter.drawAnchored(this.uiImages[9], 34, 24, 0, 20);
        } else {
            this.painter.drawAnchored(this.headImages[i], 34, 24, 0, 20);
        }
        this.graphics.setColor(16776089);
        this.graphics.drawString(GameConstants.characterNames[i], 112, 30, 20);
        this.graphics.drawString("胜率", 112, 50, 20);
        // A non-positive array[0] is overwritten with 10 in the stored record itself before the
        // percentage array[1] * 100 / array[0] is taken. For example, 3 of 10 shows 30.
        if (array[0] <= 0) {
            array[0] = 10;
        }
        this.drawNumber(array[1] * 100 / array[0], 178, 58, 24);
        this.drawSmallDigit(10, 178, 58);
        if (j == 0) {
            this.graphics.drawString("战斗总时", 25, 90, 20);
            // Values of 59940 (999 × 60) and above show a text label instead of a time.
            if (array[2] >= 59940) {
                this.graphics.drawString("拇指达人", 125, 90, 20);
            } else {
                this.drawTime(array[2], 176, 94);
            }
            this.graphics.drawString("最高分数", 25, 120, 20);
            this.graphics.drawString(GameConstants.stageNames[0], 25, 150, 20);
            this.drawNumber(array[3], 184, 154, 24);
            this.graphics.drawString(GameConstants.stageNames[1], 25, 180, 20);
            this.drawNumber(array[4], 184, 184, 24);
            this.graphics.drawString(GameConstants.stageNames[2], 25, 210, 20);
            this.drawNumber(array[6], 184, 214, 24);
        } else {
            this.graphics.drawString("最快时间", 25, 90, 20);
            this.drawTime(array[5], 176, 94);
            this.graphics.drawString("生存斩杀", 25, 120, 20);
            this.drawNumber(array[7], 184, 124, 24);
            this.graphics.drawString("最高连击", 25, 161, 20);
            // The digits are right-aligned so the last one ends at x 139, with the label at 162.
            if (array[9] < 10) {
                this.drawHitDigit(array[9], 139, 152);
            } else if (array[9] < 100) {
                this.drawHitDigit(array[9] / 10, 121, 152);
                this.drawHitDigit(array[9] % 10, 139, 152);
            } else {
                this.drawHitDigit(array[9] / 100, 103, 152);
                this.drawHitDigit(array[9] % 100 / 10, 121, 152);
                this.drawHitDigit(array[9] % 10, 139, 152);
            }
            this.painter.drawAnchored(this.hitImages[11], 162, 158, 0, 20);
            this.graphics.drawString("总斩杀", 25, 211, 20);
            this.drawNumberRight(array[1], 192, 203);
        }
        if (this.tick % 4 < 2) {
            this.painter.drawAnchored(this.uiImages[10], 19, 24, 0, 20);
            this.painter.drawAnchored(this.uiImages[10], 94, 24, 2, 20);
            this.painter.drawAnchored(this.uiImages[10], 111, 270, 5, 20);
            this.painter.drawAnchored(this.uiImages[10], 118, 270, 6, 20);
        } else {
            this.painter.drawAnchored(this.uiImages[10], 20, 24, 0, 20);
            this.painter.drawAnchored(this.uiImages[10], 93, 24, 2, 20);
            this.painter.drawAnchored(this.uiImages[10], 111, 271, 5, 20);
            this.painter.drawAnchored(this.uiImages[10], 118, 269, 6, 20);
        }
        this.drawBorder();
    }

    @Override
    public void run() {
        try {
            // Each pass runs input, logic, the repaint request and the wait, all inside the timed
            // span. Any exception stops the loop after printing its trace, and destroyApp(true)
            // runs after the loop whichever way it ended.
            while (!this.stopped) {
                final long now = this.now();
                this.game.handleInput();
                this.game.updateLogic();
                this.requestRepaint();
                this.waitForRepaint();
                final long now2 = this.now();
                // keep roughly 100 ms per frame
                if (now2 - now < 100L) {
                    // A pass that took 30 ms sleeps for 70 ms, and a pass that took 100 ms or more
                    // does not sleep.
                    Thread.sleep(100L - (now2 - now));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        midlet.destroyApp(true);
    }

    public void drawUnlock() {
        this.drawScrollingBackground();
        this.drawDecor();
        this.graphics.setColor(16776089);
        // A value of -1 means nothing was unlocked, so either message can be shown alone.
        if (this.game.unlockedCharacter > -1) {
            this.graphics.drawString("新角色" + GameConstants.characterNames[this.game.unlockedCharacter] + "开启", 120, 140, 33);
        }
        if (this.game.unlockedColor > -1) {
            this.graphics.drawString(GameConstants.characterNames[this.game.unlockedColor] + "新颜色开启", 120, 180, 33);
            this.graphics.drawString("选人画面0键切换颜色", 120, 200, 33);
        }
        this.drawBorder();
    }

    public void drawIntro() {
        this.drawMenuBackground(0);
        this.painter.drawAnchored(this.menuImages[9], 34, 6, 0, 20);

        final int[][][] array = {{{69, 12}, {76, 12}, {84, 11}, {91, 11}, {100, 10}, {108, 9},
                {116, 8}, {124, 7}, {132, 6}, {136, 6}, {133, 13}, {130, 20}, {129, 28}, {128, 35},
                {126, 43}},
                {{127, 43}, {134, 46}, {140, 46}, {144, 46}, {148, 46}, {156, 45}, {158, 43},
                        {160, 39}, {162, 32}, {164, 24}, {165, 16}, {169, 20}, {173, 25}, {177, 28},
                        {180, 32}, {172, 39}}};

        // In phase 0, one path point is drawn per paint. The paint after the last point draws no
        // pointer and switches to phase 1.
        if (pointerPhase == 0) {
            if (pathStep < array[pathIndex].length) {
                pointerX = array[pathIndex][pathStep][0];
                pointerY = array[pathIndex][pathStep][1];

                painter.drawAnchored(menuImages[12], pointerX, pointerY, 0, 3);
                ++pathStep;
            } else {
                pathStep = 0;
                pointerPhase = 1;
            }

        } else if (pointerPhase == 1) {
            // Phase 1 draws arrows for pathStep 0-4, turning them by pathStep % 4, then the
            // pointer at 5. Step 6 switches to phase 2 with nothing drawn, and the trailing
            // increment makes phase 2 start at 1. Phase 2 then waits until pathStep reaches 30.
            if (pathStep < 5) {
                drawArrow(pathStep % 4, pointerX, pointerY);
            } else if (pathStep == 5) {
                painter.drawAnchored(menuImages[12], pointerX, pointerY, 0, 3);
            } else {
                pathStep = 0;
                pointerPhase = 2;
            }
            ++pathStep;

        } else {
            if (pathStep < 30) {
                ++pathStep;
            } else {
                pathIndex = GameUtil.randomBelow(2);
                pathStep = 0;
                pointerPhase = 0;
            }
        }

        // While inCooldown, the layout index follows inputDelay, counted down from 3 when
        // scrollForward; otherwise layout 0 is used.
        if (this.game.inCooldown) {
            if (this.game.scrollForward) {
                this.drawMenuRing(3 - this.game.inputDelay);
            } else {
                this.drawMenuRing(this.game.inputDelay);
            }
        } else {
            this.drawMenuRing(0);
        }

        drawFooter();
    }

    public void drawTransition() {
        this.graphics.setClip(0, 0, 240, 320);
        // screenFrame 0-7 spins one arrow at the centre over the tiled background.
        if (this.screenFrame < 8) {
            this.painter.drawAnchored(this.uiImages[0], 0, 0, 0, 20);
            this.painter.drawAnchored(this.uiImages[0], 176, 0, 0, 20);
            this.painter.drawAnchored(this.uiImages[0], 0, 220, 0, 20);
            this.painter.drawAnchored(this.uiImages[0], 176, 220, 0, 20);
            this.drawArrow(this.screenFrame % 4, 120, 160);
        } else if (this.screenFrame < 30) {
            this.painter.drawAnchored(this.uiImages[0], 0, 0, 0, 20);
            this.painter.drawAnchored(this.uiImages[0], 176, 0, 0, 20);
            this.painter.drawAnchored(this.uiImages[0], 0, 220, 0, 20);
            this.painter.drawAnchored(this.uiImages[0], 176, 220, 0, 20);
            for (int i = 0; i < 5; ++i) {
                // Five arrows sit 72 degrees apart, turn 20 degrees per frame and move out as
                // (screenFrame - 8) * 5 grows. At frame 18 that factor is 50 before the division
                // by 256.
                this.drawArrow((this.screenFrame + i) % 4, (this.screenFrame - 8) * 5
                        * GameUtil.sin(i * 72 - this.screenFrame * 20) / 256 + 120, (this.screenFrame - 8) * 5
                        * GameUtil.cos(i * 72 - this.screenFrame * 20) / 256 + 160);
            }
        } else if (this.screenFrame == 30) {
            this.fillScreen(16777215);
            this.cloudOffset = 0;
        } else if (this.screenFrame < 240) {
            this.drawParticles(0, 0, 240, 320, 0, 20);
            if (this.screenFrame < 40) {
                this.drawCloudLayer(30);
            } else if (this.screenFrame < 70) {
                this.drawCloudLayer(this.screenFrame + 1);
                this.graphics.setColor(16776089);
                if (this.screenFrame < 44) {
                    this.graphics.drawString(GameConstants.introTexts[0][0], (this.screenFrame - 40) * 30 - 120, 136, 20);
                    this.graphics.drawString(GameConstants.introTexts[0][1], (this.screenFrame - 40) * 30 - 120, 190, 20);
                } else {
                    this.graphics.drawString(GameConstants.introTexts[0][0], 0, 136, 20);
                    this.graphics.drawString(GameConstants.introTexts[0][1], 0, 190, 20);
                }
            } else if (this.screenFrame < 80) {
                this.drawCloudLayer(70);
            } else if (this.screenFrame < 110) {
                this.drawCloudLayer(this.screenFrame + 1);
                this.graphics.setColor(16776089);
                if (this.screenFrame < 84) {
                    this.graphics.drawString(GameConstants.introTexts[1][0], 240 + 120 - (this.screenFrame - 80) * 30, 136, 24);
                    this.graphics.drawString(GameConstants.introTexts[1][1], 240 + 120 - (this.screenFrame - 80) * 30, 190, 24);
                } else {
                    this.graphics.drawString(GameConstants.introTexts[1][0], 240, 136, 24);
                    this.graphics.drawString(GameConstants.introTexts[1][1], 240, 190, 24);
                }
            } else if (this.screenFrame < 120) {
                this.drawCloudLayer(110);
            } else if (this.screenFrame < 150) {
                this.drawCloudLayer(this.screenFrame + 1);
                this.graphics.setColor(16776089);
                if (this.screenFrame < 124) {
                    this.graphics.drawString(GameConstants.introTexts[2][0], (this.screenFrame - 120) * 30 - 120, 136, 20);
                    this.graphics.drawString(GameConstants.introTexts[2][1], (this.screenFrame - 120) * 30 - 120, 190, 20);
                } else {
                    this.graphics.drawString(GameConstants.introTexts[2][0], 0, 136, 20);
                    this.graphics.drawString(GameConstants.introTexts[2][1], 0, 190, 20);
                }
            } else if (this.screenFrame < 160) {
                this.drawCloudLayer(150);
            } else if (this.screenFrame < 190) {
                this.drawCloudLayer(this.screenFrame + 1);
                this.graphics.setColor(16776089);
                if (this.screenFrame < 164) {
                    this.graphics.drawString(GameConstants.introTexts[3][0], 240 + 120 - (this.screenFrame - 160) * 30, 136, 24);
                    this.graphics.drawString(GameConstants.introTexts[3][1], 240 + 120 - (this.screenFrame - 160) * 30, 190, 24);
                } else {
                    this.graphics.drawString(GameConstants.introTexts[3][0], 240, 136, 24);
                    this.graphics.drawString(GameConstants.introTexts[3][1], 240, 190, 24);
                }
            } else if (this.screenFrame < 200) {
                this.drawCloudLayer(190);
            } else if (this.screenFrame < 230) {
                this.drawCloudLayer(this.screenFrame + 1);
                this.graphics.setColor(16776089);
                if (this.screenFrame < 204) {
                    this.graphics.drawString(GameConstants.introTexts[4][0], (this.screenFrame - 200) * 30 - 120, 136, 20);
                    this.graphics.drawString(GameConstants.introTexts[4][1], (this.screenFrame - 200) * 30 - 120, 190, 20);
                } else {
                    this.graphics.drawString(GameConstants.introTexts[4][0], 0, 136, 20);
                    this.graphics.drawString(GameConstants.introTexts[4][1], 0, 190, 20);
                }
            } else {
                this.drawCloudLayer(230);
            }
        }
        this.graphics.setColor(0);
        // From frame 30 on, 50 px bars cover the top and bottom of the screen.
        if (this.screenFrame >= 30) {
            this.graphics.fillRect(0, 0, 240, 50);
            this.graphics.fillRect(0, 270, 240, 50);
        }
    }

    public void drawFadeIn() {
        // The menu background slides up into place: o is 220 - (screenFrame + 1) * 22, which is
        // 198 at frame 0 and 0 at frame 9. After that the screen is filled.
        if (this.screenFrame < 10) {
            this.drawParticles(0, 0, 240, 320, 0, 20);
            this.drawMenuBackground(220 - (this.screenFrame + 1) * 22);
        } else {
            this.fillScreen(16777215);
        }
    }

    public void drawCharacterSelect() {
        this.drawScrollingBackground();
        this.drawDecor();
        // Slot i gets the left cursor frame while leftCursor is on it. The right cursor and the
        // left confirmation frame appear only after the left selection ends.
        for (int i = 0; i < GameConstants.skillSlots.length; ++i) {
            this.painter.drawAnchored(this.uiImages[2], GameConstants.skillSlots[i][0], GameConstants.skillSlots[i][1] - 20, 0, 20);
            if (this.game.leftCursor == i) {
                this.painter.drawAnchored(this.uiImages[3], GameConstants.skillSlots[i][0] - 6, GameConstants.skillSlots[i][1] - 6 - 20, 0, 20);
            }
            if (!this.game.inLeftSelect) {
                if (i == this.game.leftCursor) {
                    this.painter.drawAnchored(this.uiImages[1], GameConstants.skillSlots[i][0], GameConstants.skillSlots[i][1] - 20, 0, 20);
                }
                if (this.game.rightCursor == i) {
                    this.painter.drawAnchored(this.uiImages[4], GameConstants.skillSlots[i][0] - 6, GameConstants.skillSlots[i][1] - 6 - 20, 0, 20);
                }
            }
            if (!this.game.isCharacterUnlocked(i)) {
                this.painter.drawAnchored(this.uiImages[9], GameConstants.skillSlots[i][0] + 2, GameConstants.skillSlots[i][1] + 1 - 20, 0, 20);
            } else if ((this.game.leftConfirmed && i == this.game.leftCursor && i != this.game.rightCursor) || (this.game.rightConfirmed && i == this.game.rightCursor) || (!this.game.leftConfirmed && i == this.game.leftCursor && i == this.game.rightCursor && !this.game.inLeftSelect)) {
                this.painter.drawAnchored(this.headImages[5 + i], GameConstants.skillSlots[i][0] + 1, GameConstants.skillSlots[i][1] + 1 - 20, 0, 20);
            } else {
                this.painter.drawAnchored(this.headImages[i], GameConstants.skillSlots[i][0] + 1, GameConstants.skillSlots[i][1] + 1 - 20, 0, 20);
            }
        }
        // Help text scrolls up 2 px per paint from y 295 inside a 200x115 window. It restarts
        // after 115 + (lines + 1) * 20 px, which is enough for the last line to leave the window,
        // and the full clip is restored afterwards.
        this.graphics.setClip(20, 180, 200, 115);
        int n2;
        if (this.game.inLeftSelect) {
            n2 = this.drawWrappedText(GameConstants.helpTexts[this.game.leftCursor], 20, 115 + 180 - this.game.previewFrame, 200, 16776089);
        } else {
            n2 = this.drawWrappedText(GameConstants.helpTexts[this.game.rightCursor], 20, 115 + 180 - this.game.previewFrame, 200, 16776089);
        }
        if (this.game.previewFrame < 115 + (n2 + 1) * 20) {
            this.game.previewFrame += 2;
        } else {
            this.game.previewFrame = 0;
        }
        this.graphics.setClip(0, 0, 240, 320);
        this.drawFooter();
        this.drawBorder();
    }

    public void drawScrollingBackground() {
        // bgScroll steps 0, 4, ..., 172 and wraps. Three copies spaced 176 px apart in each of two
        // rows keep the band covered while it moves.
        if (this.bgScroll < 171) {
            this.bgScroll += 4;
        } else {
            this.bgScroll = 0;
        }
        this.painter.drawAnchored(this.uiImages[0], this.bgScroll, 208, 0, 20);
        this.painter.drawAnchored(this.uiImages[0], this.bgScroll - 176, 208, 0, 20);
        this.painter.drawAnchored(this.uiImages[0], this.bgScroll + 176, 208, 0, 20);
        this.painter.drawAnchored(this.uiImages[0], this.bgScroll, 0, 0, 20);
        this.painter.drawAnchored(this.uiImages[0], this.bgScroll - 176, 0, 0, 20);
        this.painter.drawAnchored(this.uiImages[0], this.bgScroll + 176, 0, 0, 20);
    }

    public void drawDecor() {
        for (int i = 0; i < GameConstants.decorLayout.length; ++i) {
            // Each decorLayout row adds 5 to its first value to get the uiImages index, draws the
            // whole image with the row's second value, and shifts the y by 100.
            this.painter.drawRegion(this.uiImages[GameConstants.decorLayout[i][0] + 5], 0, 0, this.uiImages[GameConstants.decorLayout[i][0] + 5].getX(), this.uiImages[GameConstants.decorLayout[i][0] + 5].getY(), GameConstants.decorLayout[i][1], GameConstants.decorLayout[i][2], GameConstants.decorLayout[i][3] + 100);
        }
    }

    public void drawFooter() {
        this.painter.drawAnchored(this.uiImages[11], 0, 320, 0, 36);
    }
}
