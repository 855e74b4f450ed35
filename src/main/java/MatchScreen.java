/*
 * Draws a football match frame laid out for a 176 by 208 pixel screen, and forwards key presses
 * and releases to a shared MatchState. paint caches the Graphics and its DirectGraphics, then
 * render recolours kits when the state asks, clamps the camera, and lays down the pitch, back
 * stands, stars, referees, linesmen and the depth-sorted players and ball. It finishes with either
 * the front stands, minimap, clock and score bar or the shrinking end-of-match box. Every draw
 * call reads the originX and originY that drawPitch sets, so drawPitch must run first each frame;
 * sprite banks come from the static loadSprites, which has to fill them before the constructor
 * runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pitch coordinate p maps to originX + p*320/WIDTH across and originY + p*600/LENGTH down, so
 * the whole pitch is 320 by 600 pixels and the screen shows a window onto it.
 */
public class MatchScreen extends GameScreen {

    MatchState state;
    Graphics graphics;
    DirectGraphics directGraphics;

    /**
     * Sixteen colour slots passed to sprite draws; drawPlayers points it at a row of
     * Football.paletyBASIC for each entity and then fills slots 2, 4, 5, 6, 10 and 12 to 15.
     */
    short[] palette = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Working values for the entity being drawn: colorGroup picks a colorTable row, and colorBank
     * and colorShade index Football.paletyBASIC_Prebarveni for the kit colours.
     */
    int colorGroup = 0;
    int colorShade = 0;
    int colorBank = 9;

    /**
     * One row per colour group: row 0 for entity 0, row 1 for entities 1 to 10, row 2 for entities
     * 12 to 21 and row 3 for entity 11. Column 0 indexes paletyBASIC, column 2 is the recolour
     * bank and column 3 the shade; render refills it whenever state.palettesDirty is set.
     */
    int[][] colorTable = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    /**
     * Minimap dot colours, which render sets from each side's kit to 0xFFFF00, 0xFFFFFF, 0xFF or
     * 0xFF0000; textColor is the blink colour for the controlled home dot.
     */
    int homeColor = 0xFF0000;
    int awayColor = 0xFF;
    int textColor = 0xFFFFFF;
    Sprite[] playerSprites, refereeSprites, keeperSprites;
    Sprite shadowSprite, ballShadowSprite, minimapSprite, titleSprite, arrowSprite, panelSprite, fanSprite, bannerSprite, tribuneSprite;
    Sprite[] ballSprites, starSprites, linesmanSprites, flagSprites;
    Image optionImage;
    /**
     * Localization keys for the decision board, indexed by row 0 to 14 in drawDecisionBoard;
     * localize falls back to the key itself when no string is found.
     */
    public static final String[] rowLabels = {"r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14"};
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Cleared by showMessage and set again by resumeGame; keyPressed ignores gameplay keys while
     * it is false, but keyReleased never checks it.
     */
    private boolean inputEnabled = true;
    /**
     * Camera centre in pitch units, copied from state.cameraTarget and clamped in render;
     * drawStands also tests cameraY to decide which end's stands are in view.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * The one sound object in use; playSound releases it before building the next, and hideNotify
     * stops it.
     */
    Sound sound;
    byte[] landingSound = null;
    byte[] goalSound = null;
    byte[] goalConcededSound = null;
    byte[] kickSound = null;
    byte[] ultraKickSound = null;
    byte[] whistleSound = null;
    byte[] postSound = null;
    byte[] foulSound = null;
    byte[] foul2Sound = null;
    /**
     * Screen position of the pitch's top-left corner, recomputed by drawPitch from the camera each
     * frame; every other drawing method adds it to scaled positions.
     */
    int originX = 0;
    int originY = 0;
    /**
     * Flips each time the controlled home player's minimap dot is drawn, so that dot alternates
     * between textColor and homeColor from frame to frame.
     */
    boolean toggle = true;

    /**
     * Takes sprite arrays straight from the static spriteBanks, so loadSprites must already have
     * filled banks 0 to 11. The shadow, arrow and option images and all sound clips are loaded
     * from resources here. A single try covers every step, so the first failure leaves every later
     * field null.
     */
    public MatchScreen(Football midlet, MatchState state) {
        super(midlet);
        this.state = state;
        try {

            playerSprites = spriteBanks[0];
            refereeSprites = spriteBanks[3];
            keeperSprites = spriteBanks[4];
            ballSprites = spriteBanks[1];
            starSprites = spriteBanks[2];
            shadowSprite = new Sprite(Image.createImage("/stinHrace.png"));
            ballShadowSprite = new Sprite(Image.createImage("/stinMice.png"));
            minimapSprite = spriteBanks[6][0];
            fanSprite = spriteBanks[7][0];
            bannerSprite = spriteBanks[8][0];
            linesmanSprites = spriteBanks[5];
            titleSprite = spriteBanks[10][0];
            flagSprites = spriteBanks[11];
            optionImage = Image.createImage("/option.png");
            panelSprite = new Sprite();
            // A 2 by 2 sprite of one repeated pixel value; it is later stretched with alpha 5 as
            // the dim backing of the decision board and the end box.
            panelSprite.setPixels(new short[]{-0xf01, -0xf01, -0xf01, -0xf01}, 2, 2);
            arrowSprite = new Sprite(Image.createImage("/sip.png"));
            tribuneSprite = spriteBanks[9][0];
            landingSound = readResource("/dopad.sc");
            goalSound = readResource("/gol_dal.sc");
            goalConcededSound = readResource("/gol_dostal.sc");
            kickSound = readResource("/kop.sc");
            whistleSound = readResource("/pistalka.sc");
            foulSound = readResource("/faul.sc");
            foul2Sound = readResource("/faul2.sc");
            ultraKickSound = readResource("/ultraKop.sc");
            postSound = readResource("/tyc.sc");
        } catch (Exception e) {
        }
    }

    /**
     * Input is enabled again only if continueMatch returns without throwing.
     */
    public void resumeGame() {
        try {
            state.continueMatch();
            inputEnabled = true;
        } catch (Exception e) {
        }
    }

    public void refresh(Object partToDraw) {
        repaint();
    }

    /**
     * The Graphics from the first paint is cached and reused on later paints. A pending sound
     * plays once: soundPlayed goes from 0 to 1 here and blocks repeats while it stays non-zero.
     */
    public void paint(Graphics g) {
        try {
            if (graphics == null || directGraphics == null) {
                graphics = g;
                directGraphics = DirectUtils.getDirectGraphics(graphics);
            }
            render();
            if (state.pendingSound != 0 && state.soundPlayed == 0) {
                state.soundPlayed++;
                playSound(state.pendingSound);
            }
        } catch (Exception e) {
        }
    }

    // Entity 22 is the ball; draws it (and the aiming arrow) either behind or in front of the players.
    private void drawBallOverlay(boolean front, int offsetX, int offsetY) {
        int ballX;
        int ballY;
        int frame;
        try {
            // A ball on the ground (airState[0] 0) and not held (carry[1] 0) is drawn only in the
            // back pass, and an airborne or held ball only in the front pass; callers choose the
            // pass.
            if (state.entities[22].airState[0] == 0 && state.entities[22].carry[1] == 0) {
                if (front) {
                    return;
                }
            } else if (!front) {
                return;
            }
            ballX = originX + state.entities[22].posX * 320 / MatchState.WIDTH;
            ballY = originY + state.entities[22].posY * 600 / MatchState.LENGTH;
            frame = state.entities[22].frame;

            // Height picks one of four frame sets spaced three apart: below 50 adds 0, 50 to 249
            // adds 3, 250 to 749 adds 6 and 750 or more adds 9. For example, height 300 gives
            // frame + 6.
            if (state.ballHeight >= 50) {
                if (state.ballHeight < 250) {
                    frame += 3;
                } else if (state.ballHeight < 750) {
                    frame += 6;
                } else {
                    frame += 9;
                }
            }

            // The shadow is pushed away from the pitch centre in proportion to height, and lift
            // raises both sprites by the vertical offset. Example: posY 5000 beyond CENTRE_Y at
            // height 500 gives 50*500*600/625000 = 24, so the ball is drawn 24 pixels higher while
            // the shadow stays at ballY - 3. On the near side of centre the shadow instead rises
            // 48 pixels above that.
            int shadowDx = ((state.entities[22].posX - MatchState.CENTRE_X) / 100) * state.ballHeight * 320 / 200000;
            int shadowDy = ((state.entities[22].posY - MatchState.CENTRE_Y) / 100) * state.ballHeight * 600 / 625000;
            int lift = Math.abs(shadowDy);

            // The shadow is 5 by 5 and the ball 11 by 11, both placed so that ballX, ballY falls
            // near their centre; offsetX and offsetY shift both for held positions.
            ballShadowSprite.drawStretched(directGraphics, ballX - 5 + 2 + shadowDx + offsetX, ballY - 5 + 2 + shadowDy - lift + offsetY, 5, 5, 0, 0xF);
            ballSprites[frame].drawStretched(directGraphics, ballX - 5 + offsetX, ballY - 5 - lift + offsetY, 11, 11, 0, 0xF);
            // A negative aimDirection means no aim arrow is drawn.
            if (state.aimDirection >= 0) {
                int dir = state.aimDirection;
                // The arrow tip lies one fifth of the direction vector away from the ball.
                int tipX = ballX + MatchState.directionVectors[dir][0] / 5;
                int tipY = ballY + MatchState.directionVectors[dir][1] / 5;
                // A higher kickPower gives a smaller divisor and side points further out:
                // kickPower 6 gives 10 and kickPower 10 gives 6. arrowLength moves the back points
                // out by 2 for each unit of aimStrength.
                int sideScale = 60 / state.kickPower;
                int arrowLength = 2 * state.aimStrength;

                int sideAX, sideAY, backAX, backAY, sideBX, sideBY, backBX, backBY;
                // Side A uses the vector eight directions back and side B the one eight ahead,
                // wrapping within indices 0 to 31. For example, dir 3 uses 27 and 11, and dir 28
                // uses 20 and 4.
                if (dir >= 8) {
                    sideAX = ballX + MatchState.directionVectors[dir - 8][0] / sideScale;
                    sideAY = ballY + MatchState.directionVectors[dir - 8][1] / sideScale;
                    backAX = tipX + arrowLength * MatchState.directionVectors[dir - 8][0] / 90;
                    backAY = tipY + arrowLength * MatchState.directionVectors[dir - 8][1] / 90;
                } else {
                    sideAX = ballX + MatchState.directionVectors[dir + 24][0] / sideScale;
                    sideAY = ballY + MatchState.directionVectors[dir + 24][1] / sideScale;
                    backAX = tipX + arrowLength * MatchState.directionVectors[dir + 24][0] / 90;
                    backAY = tipY + arrowLength * MatchState.directionVectors[dir + 24][1] / 90;
                }
                if (dir > 23) {
                    sideBX = ballX + MatchState.directionVectors[dir - 24][0] / sideScale;
                    sideBY = ballY + MatchState.directionVectors[dir - 24][1] / sideScale;
                    backBX = tipX + arrowLength * MatchState.directionVectors[dir - 24][0] / 90;
                    backBY = tipY + arrowLength * MatchState.directionVectors[dir - 24][1] / 90;
                } else {
                    sideBX = ballX + MatchState.directionVectors[dir + 8][0] / sideScale;
                    sideBY = ballY + MatchState.directionVectors[dir + 8][1] / sideScale;
                    backBX = tipX + arrowLength * MatchState.directionVectors[dir + 8][0] / 90;
                    backBY = tipY + arrowLength * MatchState.directionVectors[dir + 8][1] / 90;
                }
                try {
                    graphics.setColor(255);
                    // The back point of whichever side lies higher on screen is joined in blue
                    // (255) to the tip and to both side points.
                    if (sideBY < sideAY) {
                        graphics.drawLine(backBX, backBY, tipX, tipY);
                        graphics.drawLine(backBX, backBY, sideBX, sideBY);
                        graphics.drawLine(backBX, backBY, sideAX, sideAY);
                    } else {
                        graphics.drawLine(backAX, backAY, tipX, tipY);
                        graphics.drawLine(backAX, backAY, sideBX, sideBY);
                        graphics.drawLine(backAX, backAY, sideAX, sideAY);
                    }

                    // The two tip edges turn red once aim is locked or aimTimer passes 10, and are
                    // black before that.
                    if (state.aimLocked || state.aimTimer > 10) {
                        graphics.setColor(0xFF0000);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawLine(sideAX, sideAY, tipX, tipY);
                    graphics.drawLine(sideBX, sideBY, tipX, tipY);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    // Shadow size and direction depend on the position relative to the pitch centre.
    private void drawShadow(int x, int y, int ballposX, int ballposY) {
        // In each quadrant width = 2 + horizontal distance*52/WIDTH and height = 2 + vertical
        // distance*40/LENGTH, and the shadow is flipped and anchored so it grows away from the
        // centre. alpha = 16 - 13*(width+height)/50, clamped to 5 to 15, so larger shadows fade:
        // width 10 and height 8 give 16 - 234/50 = 12.
        int width, height, alpha;

        if (ballposX > MatchState.CENTRE_X) {
            if (ballposY > MatchState.CENTRE_Y) {
                width = 2 + (ballposX - MatchState.CENTRE_X) * 2 * 26 / MatchState.WIDTH;
                height = 2 + (ballposY - MatchState.CENTRE_Y) * 2 * 20 / MatchState.LENGTH;
                alpha = 16 - ((13 * (width + height)) / 50);

                if (alpha > 15) {
                    alpha = 15;
                } else if (alpha < 5) {
                    alpha = 5;
                }

                if (width > 0 && height > 0) {
                    // Right of and below centre: the top-left is held at (x-1, y-1), so the shadow
                    // grows right and down.
                    shadowSprite.drawStretched(directGraphics, x - 1, y - 1, width, height, DirectGraphics.FLIP_VERTICAL, alpha);
                }
            } else {
                width = 2 + (ballposX - MatchState.CENTRE_X) * 2 * 26 / MatchState.WIDTH;
                height = 2 + (MatchState.CENTRE_Y - ballposY) * 2 * 20 / MatchState.LENGTH;
                alpha = 16 - 13 * (width + height) / 50;
                if (alpha > 15) {
                    alpha = 15;
                } else if (alpha < 5) {
                    alpha = 5;
                }
                if (width > 0 && height > 0) {
                    // Above centre: the bottom edge is held at y+1, so taller shadows grow upward.
                    shadowSprite.drawStretched(directGraphics, x - 1, y - 7 + 1 + (7 - height), width, height, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, alpha);
                }
            }
        } else if (ballposY > MatchState.CENTRE_Y) {
            width = 2 + (MatchState.CENTRE_X - ballposX) * 2 * 26 / MatchState.WIDTH;
            height = 2 + (ballposY - MatchState.CENTRE_Y) * 2 * 20 / MatchState.LENGTH;
            alpha = 16 - 13 * (width + height) / 50;
            if (alpha > 15) {
                alpha = 15;
            } else if (alpha < 5) {
                alpha = 5;
            }
            if (width > 0 && height > 0) {
                // Left of centre: the right edge is held at x-1, so wider shadows grow leftward.
                shadowSprite.drawStretched(directGraphics, x - 16 + 1 + 14 - width, y - 1, width, height, 0, alpha);
            }
        } else {
            width = 2 + (MatchState.CENTRE_X - ballposX) * 2 * 26 / MatchState.WIDTH;
            height = 2 + (MatchState.CENTRE_Y - ballposY) * 2 * 20 / MatchState.LENGTH;
            alpha = 16 - 13 * (width + height) / 50;
            if (alpha > 15) {
                alpha = 15;
            } else if (alpha < 5) {
                alpha = 5;
            }
            if (width > 0 && height > 0) {
                shadowSprite.drawStretched(directGraphics, x - 16 + 1 + 14 - width, y - 7 + 1 + (7 - height), width, height, DirectGraphics.FLIP_HORIZONTAL, alpha);
            }
        }
    }

    /**
     * render passes frameOffset 0, 3, 6 or 9, added to state.starFrame to pick the star frame; the
     * star is drawn 10 pixels left of and 5 above the entity's screen point.
     */
    void drawStar(int playerIndex, int frameOffset) {
        int x = originX + state.entities[playerIndex].posX * 320 / MatchState.WIDTH;
        int y = originY + state.entities[playerIndex].posY * 600 / MatchState.LENGTH;
        int c = state.starFrame + frameOffset;
        starSprites[c].draw(directGraphics, x - 10, y - 5, Football.hvezdy, 0);
    }

    /**
     * The sprite is placed with the point (x, y) at 8 pixels in and 16 pixels down. The 3-pixel
     * highlight dot is positioned by dotX, dotY from the sprite's top-left and uses the current
     * colour, which drawPlayers sets to white.
     */
    private void drawLinesman(int x, int y, int sprite, int transform, boolean doDot, int dotX, int dotY) {
        linesmanSprites[sprite].draw(directGraphics, x - 8, y - 16, Football.fot, transform);
        if (doDot) {
            graphics.fillArc(x - 8 + dotX, y - 16 + dotY, 3, 3, 0, 360);
        }
    }

    /**
     * Draws three referees, two linesmen, then the 23 slots of state.drawOrder in sequence, so
     * later slots cover earlier ones. A figure is drawn only if its screen point lies within 40
     * pixels of the 176 by 208 area (x -40 to 216, y -40 to 248). Standard frames are direction*9
     * + step.
     */
    private void drawPlayers() {
        try {
            int screenX;
            for (int n = 0; n < 3; n++) {
                screenX = originX + state.referees[n].posX * 320 / MatchState.WIDTH;
                int screenY = originY + state.referees[n].posY * 600 / MatchState.LENGTH;

                if (screenX >= -40 && screenX <= 216 && screenY >= -40 && screenY <= 248) {
                    int frame = state.referees[n].direction * 9 + state.referees[n].frame;

                    // While a decision is shown, referees 0 and 2 use the gesture sprite, and
                    // referee 2 is mirrored: FLIP_HORIZONTAL * 2 / 2. Referee 1 keeps walking.
                    if (state.decisionTimer > 0 && n != 1) {
                        // Gesture sprites start at index 19, stepping 5 per refereeDecision[1]
                        // value; a value of 1 gives frame 24.
                        int refFrame = 19 + state.refereeDecision[1] * 5;
                        refereeSprites[refFrame].draw(directGraphics, screenX - 8, screenY - 16, Football.paletaRozhodci, DirectGraphics.FLIP_HORIZONTAL * n / 2);
                    } else {
                        playerSprites[frame].draw(directGraphics, screenX - 8, screenY - 16, Football.paletaRozhodci, 0);
                    }
                    drawShadow(screenX, screenY, state.referees[n].posX, state.referees[n].posY);
                }
            }

            graphics.setColor(0xFFFFFF);
            for (int n = 0; n < 2; n++) {
                screenX = originX + state.linesmen[n].posX * 320 / MatchState.WIDTH;
                int screenY = originY + state.linesmen[n].posY * 600 / MatchState.LENGTH;

                if (screenX >= -40 && screenX <= 216 && screenY >= -40 && screenY <= 248) {
                    boolean doDot = state.linesmen[n].highlighted;
                    // Frames 2 and -2 use sprite 1, plain and mirrored; frames -1 and 1 use sprite
                    // 0, plain and mirrored. Dot offsets follow the mirroring, and any other frame
                    // draws only the shadow.
                    switch (state.linesmen[n].frame) {
                        case -2:
                            drawLinesman(screenX, screenY, 1, DirectGraphics.FLIP_HORIZONTAL, doDot, 6, 2);
                            break;
                        case -1:
                            drawLinesman(screenX, screenY, 0, 0, doDot, 4, 2);
                            break;
                        case 1:
                            drawLinesman(screenX, screenY, 0, DirectGraphics.FLIP_HORIZONTAL, doDot, 10, 2);
                            break;
                        case 2:
                            drawLinesman(screenX, screenY, 1, 0, doDot, 8, 2);
                            break;
                    }

                    drawShadow(screenX, screenY, state.linesmen[n].posX, state.linesmen[n].posY);
                }
            }
        } catch (Exception e) {
        }

        for (int n = 0; n <= 22; n++) {
            try {
                int transform = 0;

                // The ball uses its sorted slot only when it is low (height at most 240) and
                // owned, which is the exact opposite of the test in drawStands(true). A drop kick
                // by entity 0 lifts it 8 pixels.
                if (state.drawOrder[n] == 22) {
                    if (state.ballHeight <= 240 && state.ballOwner >= 0) {
                        if (state.entities[0].action == MatchState.DROP_KICK) {
                            drawBallOverlay(false, 0, -8);
                        } else {
                            drawBallOverlay(false, 0, 0);
                        }
                    }
                } else if (state.entities[state.drawOrder[n]].status <= 1) {
                    if (state.drawOrder[n] == 0) {
                        colorGroup = 0;
                    } else if (state.drawOrder[n] == 11) {
                        colorGroup = 3;
                    } else if (state.drawOrder[n] < 11) {
                        colorGroup = 1;
                    } else {
                        colorGroup = 2;
                    }

                    // This makes palette the table row itself rather than a copy, so the slot
                    // writes below land in that row.
                    palette = Football.paletyBASIC[colorTable[colorGroup][0]];

                    // These team and entity combinations take paletyBASIC[1] and skip slots 2, 5
                    // and 6, which otherwise come from Football.paletyVlasy indexed by
                    // state.hairColors.
                    if ((state.homeTeam == 0 && (state.drawOrder[n] == 6 || state.drawOrder[n] == 8 || state.drawOrder[n] == 4)) || (state.awayTeam == 0 && (state.drawOrder[n] == 18 || state.drawOrder[n] == 16 || state.drawOrder[n] == 14)) || (state.homeTeam == 2 && state.drawOrder[n] == 0) || (state.awayTeam == 2 && state.drawOrder[n] == 11)) {
                        palette = Football.paletyBASIC[1];
                    } else {
                        palette[2] = Football.paletyVlasy[state.hairColors[state.drawOrder[n]]][0];
                        palette[5] = Football.paletyVlasy[state.hairColors[state.drawOrder[n]]][1];
                        palette[6] = Football.paletyVlasy[state.hairColors[state.drawOrder[n]]][2];
                    }

                    colorBank = colorTable[colorGroup][2];
                    colorShade = colorTable[colorGroup][3];

                    // Groups 0 and 3 always recolour from bank 9, at the shade given by their kit
                    // entry's first element. If either side shows 0xFFFF00 and that bank 9 entry
                    // starts with 2, shade 3 is used instead. Other groups use their colorTable
                    // bank and shade directly.
                    if (colorGroup == 0 || colorGroup == 3) {
                        colorShade = Football.paletyBASIC_Prebarveni[colorTable[colorGroup][2]][colorTable[colorGroup][3]][0];
                        if ((homeColor == 0xFFFF00 || awayColor == 0xFFFF00) && Football.paletyBASIC_Prebarveni[9][Football.paletyBASIC_Prebarveni[colorTable[colorGroup][2]][colorTable[colorGroup][3]][0]][0] == 2) {
                            colorShade = 3;
                        }
                        colorBank = 9;
                    }

                    // Slots 4, 10 and 12 to 15 take elements 1 to 6 of the chosen bank and shade
                    // entry.
                    palette[4] = Football.paletyBASIC_Prebarveni[colorBank][colorShade][1];
                    palette[10] = Football.paletyBASIC_Prebarveni[colorBank][colorShade][2];
                    palette[12] = Football.paletyBASIC_Prebarveni[colorBank][colorShade][3];
                    palette[13] = Football.paletyBASIC_Prebarveni[colorBank][colorShade][4];
                    palette[14] = Football.paletyBASIC_Prebarveni[colorBank][colorShade][5];
                    palette[15] = Football.paletyBASIC_Prebarveni[colorBank][colorShade][6];

                    int frame = state.entities[state.drawOrder[n]].direction * 9 + state.entities[state.drawOrder[n]].frame;

                    int screenX = originX + state.entities[state.drawOrder[n]].posX * 320 / MatchState.WIDTH;
                    int screenY = originY + state.entities[state.drawOrder[n]].posY * 600 / MatchState.LENGTH;

                    if (screenX >= -40 && screenX <= 216 && screenY >= -40 && screenY <= 248) {

                        // A carry[2] of -1 mirrors the figure; the same value multiplies the hold
                        // x offset below, so the ball follows the mirror.
                        if (state.entities[state.drawOrder[n]].carry[2] == -1) {
                            transform = DirectGraphics.FLIP_HORIZONTAL;
                        }

                        // A carry step above 0 draws the keeper, then the ball at the hold offset,
                        // then the keeper's front layer. The front layer is for entity 0 only and
                        // is 14 frames on. Entity 0 gets no back layer.
                        if (state.entities[state.drawOrder[n]].carry[0] > 0) {
                            if (state.drawOrder[n] > 0) {
                                keeperSprites[state.entities[state.drawOrder[n]].frame].draw(directGraphics, screenX - 9, screenY - 16, palette, transform);
                            }
                            if (state.entities[22].carry[1] != 0) {

                                // holdFrames, indexed by carry[1] and carry[0], selects a
                                // holdOffsets row whose x (signed by carry[2]) and y place the
                                // ball relative to the figure.
                                drawBallOverlay(true, state.entities[state.drawOrder[n]].carry[2] * MatchState.holdOffsets[MatchState.holdFrames[state.entities[state.drawOrder[n]].carry[1]][0][state.entities[state.drawOrder[n]].carry[0]]][0], MatchState.holdOffsets[MatchState.holdFrames[state.entities[state.drawOrder[n]].carry[1]][0][state.entities[state.drawOrder[n]].carry[0]]][1]);
                            }
                            if (state.drawOrder[n] == 0) {
                                keeperSprites[state.entities[state.drawOrder[n]].frame + 14].draw(directGraphics, screenX - 9, screenY - 16, palette, transform);
                            }
                        }
                        else if ((state.entities[state.drawOrder[n]].frame != 55) && (state.entities[state.drawOrder[n]].frame != 54)) {
                            // Frames 56 to 72 mirror when the entity is right of the pitch centre.
                            // The ball is drawn first at a per-frame offset, with x mirrored by
                            // side, then the figure over it. Example: frame 57 on the right gives
                            // side -1 and a ball offset of (3, -15).
                            if (state.entities[state.drawOrder[n]].frame > 55 && state.entities[state.drawOrder[n]].frame < 73) {
                                int side = 1;
                                if (state.entities[state.drawOrder[n]].posX > MatchState.CENTRE_X) {
                                    transform = DirectGraphics.FLIP_HORIZONTAL;
                                    side = -1;
                                }

                                int ballDx, ballDy;
                                switch (state.entities[state.drawOrder[n]].frame) {
                                    case 56:
                                        ballDx = 5;
                                        ballDy = -8;
                                        break;
                                    case 57:
                                        ballDx = -3;
                                        ballDy = -15;
                                        break;
                                    case 59:
                                        ballDx = -2;
                                        ballDy = -13;
                                        break;
                                    default:
                                        ballDx = -4;
                                        ballDy = -12;
                                        break;
                                }
                                drawBallOverlay(true, side * ballDx, ballDy);

                                playerSprites[state.entities[state.drawOrder[n]].frame].draw(directGraphics, screenX - 8, screenY - 16, palette, transform);
                            }
                            else if (state.entities[state.drawOrder[n]].frame < 100) {
                                playerSprites[frame].draw(directGraphics, screenX - 8, screenY - 16, palette, 0);
                            }
                            else {
                                // Frames of 100 and above are shifted by offsetX, offsetY and
                                // taken from refereeSprites. Above 200 the index is frame - 200;
                                // otherwise it is direction*5 + frame - 100, so frame 103 with
                                // direction 2 gives 13.
                                screenX += state.entities[state.drawOrder[n]].offsetX;
                                screenY += state.entities[state.drawOrder[n]].offsetY;

                                int frameIndex;
                                if (state.entities[state.drawOrder[n]].frame > 200) {
                                    frameIndex = state.entities[state.drawOrder[n]].frame - 100;
                                } else {
                                    frameIndex = state.entities[state.drawOrder[n]].direction * 5 + state.entities[state.drawOrder[n]].frame;
                                }

                                refereeSprites[frameIndex - 100].draw(directGraphics, screenX - 8, screenY - 16, palette, 0);
                            }
                        } else {
                            // Frames 54 and 55 skip the direction offset and index playerSprites
                            // directly.
                            playerSprites[state.entities[state.drawOrder[n]].frame].draw(directGraphics, screenX - 8, screenY - 16, palette, 0);
                        }

                        // The shadow is drawn after the figure, at the possibly shifted screen
                        // point.
                        drawShadow(screenX, screenY, state.entities[state.drawOrder[n]].posX, state.entities[state.drawOrder[n]].posY);
                    }
                }
            } catch (Exception e) {
                state.entities[n].counter = 0;
            }
        }
    }

    /**
     * Fills the screen with grass and sets originX and originY so the camera point lands at screen
     * (88, 104). It then draws stripes, outer lines, halfway line, centre circle, back stands,
     * boxes, spots and arcs. Example: a camera 100 pixels into the 320-pixel width gives originX =
     * -100 + 88 = -12.
     */
    private void drawPitch() {
        graphics.setColor(0x7BBD39);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        originX = -cameraX * 320 / MatchState.WIDTH + 88;
        originY = -cameraY * 600 / MatchState.LENGTH + 104;
        int cl = originX;
        int cr = cl + 320;
        int ct = originY;
        int cb = ct + 600;
        int cx = originX + 160;
        int cy = originY + 300;

        graphics.setColor(0x52B542);
        // Twelve 50-pixel bands start every 100 pixels, leaving alternate stripes of the base
        // green; bands lying wholly outside the 208-pixel height are skipped.
        for (int i = 0; i < 12; i++) {
            if (ct + 2 * i * 50 + 50 >= 0 && ct + 2 * i * 50 <= 208) {
                graphics.fillRect(Math.max(cl, 0), ct + 2 * i * 50, Math.min(cr, 176), 50);
            }
        }
        graphics.setColor(0xFFFFFF);
        // Each outer or halfway line is drawn only when it crosses the screen, and is clipped to 0
        // to 176 across and 0 to 208 down.
        if (cl >= 0 && cl <= 176) {
            graphics.drawLine(cl, Math.max(ct, 0), cl, Math.min(cb, 208));
        }
        if (cr >= 0 && cr <= 176) {
            graphics.drawLine(cr, Math.max(ct, 0), cr, Math.min(cb, 208));
        }
        if (ct >= 0 && ct <= 208) {
            graphics.drawLine(Math.max(cl, 0), ct, Math.min(cr, 176), ct);
        }
        if (cb >= 0 && cb <= 208) {
            graphics.drawLine(Math.max(cl, 0), cb, Math.min(cr, 176), cb);
        }
        if (cy >= 0 && cy <= 208) {
            graphics.drawLine(Math.max(cl, 0), cy, Math.min(cr, 176), cy);
        }
        graphics.fillArc(cx - 3, cy - 3, 6, 6, 0, 360);
        graphics.drawArc(cx - 35, cy - 35, 70, 70, 0, 360);
        // The back stands go down before the box markings and before all figures.
        drawStands(false);
        // Goal areas run from originX + 111 to originX + 209 and 34 pixels deep; penalty areas run
        // from 76 to 244 and 69 deep; both are centred on column 160 of the 320-pixel pitch.
        graphics.drawLine(originX + 192 + 17, cb, originX + 192 + 17, cb - 34);
        graphics.drawLine(originX + 128 - 17, cb, originX + 128 - 17, cb - 34);
        graphics.drawLine(originX + 192 + 17, ct, originX + 192 + 17, ct + 34);
        graphics.drawLine(originX + 128 - 17, ct, originX + 128 - 17, ct + 34);
        graphics.drawLine(originX + 192 + 17, ct + 34, originX + 128 - 17, ct + 34);
        graphics.drawLine(originX + 192 + 17, cb - 34, originX + 128 - 17, cb - 34);
        graphics.drawLine(originX + 192 + 52, cb, originX + 192 + 52, cb - 52 - 17);
        graphics.drawLine(originX + 128 - 52, cb, originX + 128 - 52, cb - 52 - 17);
        graphics.drawLine(originX + 192 + 52, ct, originX + 192 + 52, ct + 52 + 17);
        graphics.drawLine(originX + 128 - 52, ct, originX + 128 - 52, ct + 52 + 17);
        graphics.drawLine(originX + 192 + 52, ct + 52 + 17, originX + 128 - 52, ct + 52 + 17);
        graphics.drawLine(originX + 192 + 52, cb - 52 - 17, originX + 128 - 52, cb - 52 - 17);
        // Penalty spots sit 52 pixels in from each goal line, with 118-degree arcs of radius 35
        // around them; the last four arcs are radius-8 corner quarters.
        graphics.fillArc(originX + 160 - 3, cb - 52 - 3, 6, 6, 0, 360);
        graphics.fillArc(originX + 160 - 3, ct + 52 - 3, 6, 6, 0, 360);
        graphics.drawArc(originX + 160 - 35, ct + 52 - 35, 70, 70, 212, 118);
        graphics.drawArc(originX + 160 - 35, cb - 52 - 35, 70, 70, 31, 118);
        graphics.drawArc(cr - 8, ct - 8, 16, 16, 180, 90);
        graphics.drawArc(cl - 8, cb - 8, 16, 16, 0, 90);
        graphics.drawArc(cr - 8, cb - 8, 16, 16, 90, 90);
        graphics.drawArc(cl - 8, ct - 8, 16, 16, 270, 90);
    }

    /**
     * The fans at the bottom end are drawn only in the front pass, when cameraY exceeds 10416. The
     * banner at the top end is drawn only in the back pass and the twelve tribune tiles in both
     * passes, when cameraY is below 5208. Between the two thresholds neither end is drawn.
     */
    private void drawStands(boolean front) {
        int ct = originY;
        int cb = ct + 600;

        try {
            if (cameraY > 10416) {
                if (front) {
                    fanSprite.draw(directGraphics, originX + 160 - 33, cb - 20, Football.paletaBr1, 0);
                }
            } else if (cameraY < 5208) {
                if (!front) {
                    bannerSprite.draw(directGraphics, originX + 160 - 33, ct - 27, Football.paletaBr2, 0);
                }

                // Tiles step 39 pixels from originX - 74 and are skipped unless their left edge
                // lies between -40 and 177.
                for (int i = 0; i < 12; i++) {
                    if ((originX + 160 - (6 - i) * 39 > -40) && (originX + 160 - (6 - i) * 39 < 177)) {
                        tribuneSprite.draw(directGraphics, originX + 160 - (6 - i) * 39, ct - 80, Football.trib, 0);
                    }
                }
            }
        } catch (Exception e) {
        }

        // The front pass also draws a high or unowned ball, the case drawPlayers leaves out; the
        // ball's front layer is used when it is airborne.
        if (front && (state.ballHeight > 240 || state.ballOwner < 0)) {
            drawBallOverlay(state.entities[22].airState[0] != 0, 0, 0);
        }
    }

    /**
     * Draws a dim 60 by 75 panel with a two-colour border at column 78. Rows 12 and 13 show a
     * filled yellow or red rounded rectangle. Other rows show the arrow, turned 180 degrees when
     * refereeDecision[1] is 0 and upright when it is 1. The title sprite and the localized label
     * follow, in the medium font for rows below 4.
     */
    void drawDecisionBoard(int row) {
        try {
            int l, t, w, h;
            l = 78;
            t = 31;
            w = 60;
            h = 75;
            graphics.setColor(0xC1FF00);
            // The top is kept below two lines of small text: a font height of 20 gives max(31, 42)
            // = 42.
            graphics.drawRect(l, Math.max(t, smallFont.getHeight() * 2 + 2), w, h);
            graphics.setColor(0x0);
            graphics.drawRect(l - 1, Math.max(t, smallFont.getHeight() * 2 + 2) - 1, w + 2, h + 2);

            panelSprite.drawStretched(directGraphics, l, Math.max(t, smallFont.getHeight() * 2 + 2), w, h, 0, 5);

            if (row == 12 || row == 13) {
                if (row == 12) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0xFF0000);
                }

                graphics.fillRoundRect(l + w - 15, Math.max(t, smallFont.getHeight() * 2 + 2) + 8, 12, 20, 3, 3);
            } else {
                arrowSprite.drawStretched(directGraphics, l + w - 15, Math.max(t, smallFont.getHeight() * 2 + 2) + 4, 5, 15, DirectGraphics.ROTATE_180 * (1 - state.refereeDecision[1]), 0xF);
            }
            graphics.setColor(0xFF0000);

            if (row < 4) {
                graphics.setFont(mediumFont);
            } else {
                graphics.setFont(smallFont);
            }

            titleSprite.draw(directGraphics, l + 10, Math.max(t, smallFont.getHeight() * 2 + 2) + 10, Football.rozh, 0);
            graphics.drawString(localize(rowLabels[row]), 110, Math.max(t, smallFont.getHeight() * 2 + 2) + 10 + 46 + 4, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }

    /**
     * When the state marks palettes dirty, this rebuilds colorTable and the minimap colours once.
     * During a fade it only draws black stripes over the last frame and returns. Otherwise it
     * clamps the camera, draws the pitch, the stars under the figures, and the figures, then
     * either the end-of-match box or the front stands and on-screen display.
     */
    public void render() {
        if (state.palettesDirty) {
            // kitTeam is the colorTable row changed on a kit clash: row 2 when playingHome and row
            // 1 otherwise; rows 0 and 3 are never changed by it.
            int kitTeam = 2;
            if (!state.playingHome) {
                kitTeam = 1;
            }

            graphics.setClip(0, 0, getWidth(), getHeight());

            for (int i = 0; i < 4; i++) {
                colorTable[i][0] = 0;
            }

            // Teams 5 and 6 use base palettes 2 and 1 for both of their rows; every other team
            // uses 0.
            switch (state.homeTeam) {
                case 5:
                    colorTable[0][0] = 2;
                    colorTable[1][0] = 2;
                    break;
                case 6:
                    colorTable[0][0] = 1;
                    colorTable[1][0] = 1;
                    break;
            }

            switch (state.awayTeam) {
                case 5:
                    colorTable[2][0] = 2;
                    colorTable[3][0] = 2;
                    break;
                case 6:
                    colorTable[2][0] = 1;
                    colorTable[3][0] = 1;
                    break;
            }

            colorTable[0][2] = state.homeTeam;
            colorTable[0][3] = 0;
            colorTable[1][2] = state.homeTeam;
            colorTable[1][3] = 0;
            colorTable[2][2] = state.awayTeam;
            colorTable[2][3] = 0;
            colorTable[3][2] = state.awayTeam;
            colorTable[3][3] = 0;
            // Both kits look alike: the non-player team switches to an alternate kit.
            if (Football.paletyBASIC_Prebarveni[state.homeTeam][0][0] == Football.paletyBASIC_Prebarveni[state.awayTeam][0][0]) {
                // A clash in colour 2 moves the kit to bank 8, shade 0; any other clash keeps the
                // bank and takes shade 1.
                if (Football.paletyBASIC_Prebarveni[state.homeTeam][0][0] == 2) {
                    colorTable[kitTeam][2] = 8;
                    colorTable[kitTeam][3] = 0;
                } else {
                    colorTable[kitTeam][3] = 1;
                }
            }

            int previousAwayColor = awayColor;
            textColor = 0xFFFFFF;

            // Minimap colours follow the first element of each outfield row's kit entry. A value
            // of 0 gives yellow for team 0 and white otherwise, and for home also a black blink
            // colour; 1 gives blue and 2 gives red. Any other value keeps the previous colour.
            switch (Football.paletyBASIC_Prebarveni[colorTable[1][2]][colorTable[1][3]][0]) {
                case 0:
                    if (colorTable[1][2] == 0) {
                        homeColor = 0xFFFF00;
                    } else {
                        homeColor = 0xFFFFFF;
                    }
                    textColor = 0;
                    break;
                case 1:
                    homeColor = 0xFF;
                    break;
                case 2:
                    homeColor = 0xFF0000;
                    break;
            }

            switch (Football.paletyBASIC_Prebarveni[colorTable[2][2]][colorTable[2][3]][0]) {
                case 0:
                    if (colorTable[2][2] == 0) {
                        awayColor = 0xFFFF00;
                    } else {
                        awayColor = 0xFFFFFF;
                    }
                    break;
                case 1:
                    awayColor = 0xFF;
                    break;
                case 2:
                    awayColor = 0xFF0000;
                    break;
            }
            state.palettesDirty = false;
        }
        // With fadeStep 1 each 8-pixel stripe is fully black; step 2 gives 5 pixels, step 3 gives
        // 4 and step 6 only 1. The 30 stripes span 240 pixels, more than the screen width.
        if (state.fadeStep > 0) {
            graphics.setColor(0);
            int stripeWidth = 8;
            for (int i = 0; i < 30; i++) {
                graphics.fillRect(i * stripeWidth, 0, stripeWidth / state.fadeStep, getHeight());
                graphics.fillRect(i * stripeWidth, 0, stripeWidth * (6 - state.fadeStep) / 6, getHeight());
            }
            return;
        } else {
            cameraX = state.cameraTarget.posX;
            cameraY = state.cameraTarget.posY;
            // Clamps the camera to 672 to 4094 across and 885 to 13698 down, in pitch units.
            if (cameraX < 672) {
                cameraX = 672;
            }
            if (cameraY < 885) {
                cameraY = 885;
            }
            if (cameraX > 4094) {
                cameraX = 4094;
            }
            if (cameraY > 13698) {
                cameraY = 13698;
            }

            drawPitch();

            // The end box narrows by endScreenStep on each side, up to 52: an inset of 52 gives a
            // 72-pixel box with top 208*52/176 = 61. The pitch, stars and figures are clipped to
            // it.
            if (state.endScreenStep > 0) {
                int inset = Math.min(state.endScreenStep, 52);
                int boxSize = 176 - 2 * inset;
                int boxTop = 208 * inset / 176;
                graphics.clipRect(inset, boxTop, boxSize, boxSize);
            }

            // Stars are drawn before the figures, so they sit beneath them.
            if (state.starMode == 2) {
                drawStar(state.receiver, 0);
            }

            if (state.starMode == 1) {
                drawStar(state.activePlayer, 3);
            } else {
                drawStar(state.activePlayer, 6);
            }

            // Highlighted entities with status below 2 get the offset-9 star.
            for (int k = 0; k < 22; k++) {
                if ((state.entities[k].highlighted) && (state.entities[k].status < 2)) {
                    drawStar(k, 9);
                }
            }

            try {
                drawPlayers();
            } catch (Exception e) {
            }

            if (state.endScreenStep > 0) {
                int inset = Math.min(state.endScreenStep, 52);
                int boxSize = 176 - 2 * inset;
                int boxTop = 208 * inset / 176;

                // The clip is reset so the border, stands, score and flags can draw outside the
                // box; the dim panel fills the box only once it has fully shrunk.
                graphics.setClip(0, 0, getWidth(), getHeight());

                if (inset == 52) {
                    panelSprite.drawStretched(directGraphics, inset, boxTop, boxSize + 1, boxSize + 1, 0, 5);
                }

                graphics.setColor(0xC1FF00);
                graphics.drawRect(inset, boxTop, boxSize, boxSize);
                graphics.setColor(0x0);
                graphics.drawRect(inset - 1, boxTop - 1, boxSize + 2, boxSize + 2);

                drawStands(true);

                // The text is red when home is level or ahead and black otherwise, whichever side
                // playingHome selects.
                if (state.homeScore >= state.awayScore) {
                    graphics.setColor(0xFF0000);
                } else {
                    graphics.setColor(0);
                }

                graphics.setFont(mediumFont);

                String scoreLine = " " + TeamNames.names[state.homeTeam] + " " + state.homeScore + " : " + state.awayScore + " " + TeamNames.names[state.awayTeam];
                if (!state.playingHome) {
                    scoreLine = TeamNames.names[state.awayTeam] + " " + state.awayScore + " : " + state.homeScore + " " + TeamNames.names[state.homeTeam];
                }

                graphics.drawString(scoreLine, 88, inset - 20, Graphics.TOP | Graphics.HCENTER);
                // Flags move 4 pixels per goal of margin, clamped to half the box. Example:
                // playing home at 3-1 gives -8, so the left flag rises 8 and the right sinks 8;
                // when not playing home the sign flips, so the left team still rises when ahead.
                int flagShift = -(state.homeScore - state.awayScore) * 4;

                if (!state.playingHome) {
                    flagShift = -flagShift;
                }

                if (flagShift > boxSize / 2) {
                    flagShift = boxSize / 2;
                } else if (flagShift < -boxSize / 2) {
                    flagShift = -boxSize / 2;
                }

                graphics.setColor(0x0);
                graphics.drawRect(inset - 18, 99 + flagShift, 14, 10);
                graphics.drawRect(inset + boxSize + 3, 99 - flagShift, 14, 10);

                if (!state.playingHome) {
                    flagSprites[state.awayTeam].draw(directGraphics, inset - 17, 100 + flagShift, Football.vlaj, 0);
                    flagSprites[state.homeTeam].draw(directGraphics, inset + boxSize + 3 + 1, 100 - flagShift, Football.vlaj, 0);
                } else {
                    flagSprites[state.homeTeam].draw(directGraphics, inset - 17, 100 + flagShift, Football.vlaj, 0);
                    flagSprites[state.awayTeam].draw(directGraphics, inset + boxSize + 3 + 1, 100 - flagShift, Football.vlaj, 0);
                }

                graphics.setColor(0xFF);
                String pressToEnd = localize("pressToEnd");
                graphics.drawString(pressToEnd, 88, boxTop + boxSize + 22, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawStands(true);

                // The minimap sits at (0, 153); entity positions scale by 1/135 across and 1/289
                // down from row 154.
                minimapSprite.drawFaded(directGraphics, 0, 153, Football.paletaH, 0, 7);

                if (state.showTargetLine) {
                    int ogy = 154;
                    graphics.setColor(0);
                    graphics.drawLine(state.entities[state.activePlayer].posX / 135, ogy + state.entities[state.activePlayer].posY / 289, state.targetX / 135, ogy + state.targetY / 289);
                }

                for (int n = 0; n < 22; n++) {
                    if (state.entities[n].status <= 1) {
                        int xx = state.entities[n].posX / 135;
                        int yy = 154 + state.entities[n].posY / 289;
                        // Dots below row 189 move up one pixel.
                        if (yy > 154 + 35) {
                            yy--;
                        }
                        if (n < 11) {
                            graphics.setColor(homeColor);
                            // The controlled player blinks on the minimap.
                            if (n == state.activePlayer) {
                                if (toggle) {
                                    graphics.setColor(textColor);
                                    toggle = false;
                                } else {
                                    toggle = true;
                                }
                            }
                        } else {
                            graphics.setColor(awayColor);
                        }
                        graphics.fillArc(xx - 1, yy - 1, 3, 3, 0, 360);
                    }
                }

                // Decisions 4, 6 and 8 share row 1's board. Once decisionTimer is 5 or less, the
                // board stays while eventTimer is 1 to 19 and refereeDecision[2] is positive.
                if (state.decisionTimer > 5) {
                    if (state.refereeDecision[0] == 4 || state.refereeDecision[0] == 6 || state.refereeDecision[0] == 8) {
                        drawDecisionBoard(1);
                    } else {
                        drawDecisionBoard(state.refereeDecision[0]);
                    }
                } else if (state.eventTimer > 0 && state.eventTimer < 20 && state.refereeDecision[2] > 0) {
                    drawDecisionBoard(state.refereeDecision[0]);
                }

                if (state.showOptionIcon) {
                    graphics.drawImage(optionImage, 156, 188, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setColor(0xFFFF00);
                graphics.setFont(smallFont);

                // Seconds below 10 get a leading zero, so 5 and 7 read "5 : 07".
                String text = state.minutes + " : " + state.seconds;

                if (state.seconds < 10) {
                    text = state.minutes + " : 0" + state.seconds;
                }

                graphics.drawString(text, 175, 1, Graphics.TOP | Graphics.RIGHT);

                // Past minute 89 the added time shows in red under the clock.
                if (state.minutes > 89 && state.extraTime > 0) {
                    graphics.setColor(0xFF0000);
                    graphics.drawString(state.extraTime + " : 00", 175, smallFont.getHeight() + 1, Graphics.TOP | Graphics.RIGHT);
                }

                // The score bar puts the flag of the side playingHome selects on the left, with
                // the score centred at column 27 between the two 14 by 10 flag frames.
                graphics.setColor(0);
                graphics.drawRect(0, 0, 14, 10);
                graphics.drawRect(39, 0, 14, 10);

                if (!state.playingHome) {
                    graphics.drawString(state.awayScore + ":" + state.homeScore, 14 + 13, 1, Graphics.TOP | Graphics.HCENTER);
                    flagSprites[state.awayTeam].draw(directGraphics, 1, 1, Football.vlaj, 0);
                    flagSprites[state.homeTeam].draw(directGraphics, 40, 1, Football.vlaj, 0);
                } else {
                    graphics.drawString(state.homeScore + ":" + state.awayScore, 14 + 13, 1, Graphics.TOP | Graphics.HCENTER);
                    flagSprites[state.homeTeam].draw(directGraphics, 1, 1, Football.vlaj, 0);
                    flagSprites[state.awayTeam].draw(directGraphics, 40, 1, Football.vlaj, 0);
                }
            }
        }
    }

    /**
     * Blocks gameplay keys until resumeGame succeeds.
     */
    public void showMessage(long time, String text) {
        inputEnabled = false;
        super.showMessage(time, text);
    }

    /**
     * Stops any playing sound before the state handles being hidden.
     */
    public void hideNotify() {
        if (sound != null) {
            sound.stop();
        }

        state.onHide();
    }

    public void showNotify() {
        state.onShow();
    }

    /**
     * Digits 1 to 9 release as themselves; the up, left, right, down and fire actions release as
     * 2, 4, 6, 8 and 5. Digits are tested first, so a key that is both a digit and a game action
     * reports the digit.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM1) {
            state.keyUp(1);
            return;
        }
        if (keyCode == KEY_NUM2) {
            state.keyUp(2);
            return;
        }
        if (keyCode == KEY_NUM3) {
            state.keyUp(3);
            return;
        }
        if (keyCode == KEY_NUM4) {
            state.keyUp(4);
            return;
        }
        if (keyCode == KEY_NUM5) {
            state.keyUp(5);
            return;
        }
        if (keyCode == KEY_NUM6) {
            state.keyUp(6);
            return;
        }
        if (keyCode == KEY_NUM7) {
            state.keyUp(7);
            return;
        }
        if (keyCode == KEY_NUM8) {
            state.keyUp(8);
            return;
        }
        if (keyCode == KEY_NUM9) {
            state.keyUp(9);
            return;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                state.keyUp(2);
                break;
            case LEFT:
                state.keyUp(4);
                break;
            case RIGHT:
                state.keyUp(6);
                break;
            case DOWN:
                state.keyUp(8);
                break;
            case FIRE:
                state.keyUp(5);
                break;
        }
    }

    /**
     * handleSystemKey is tried first, even while input is blocked. Digits 1 to 9 press as
     * themselves; 0, star and pound as 10, 11 and 12; directions as 102, 104, 106 and 108; fire as
     * 5. The state can therefore tell a direction key from its matching digit on press, but not on
     * release.
     */
    public void keyPressed(int keyCode) {

        if (handleSystemKey(keyCode)) {
            return;
        }

        if (!inputEnabled) {
            return;
        }

        if (keyCode == KEY_NUM1) {
            state.keyDown(1);
            return;
        }
        if (keyCode == KEY_NUM2) {
            state.keyDown(2);
            return;
        }
        if (keyCode == KEY_NUM3) {
            state.keyDown(3);
            return;
        }
        if (keyCode == KEY_NUM4) {
            state.keyDown(4);
            return;
        }
        if (keyCode == KEY_NUM5) {
            state.keyDown(5);
            return;
        }
        if (keyCode == KEY_NUM6) {
            state.keyDown(6);
            return;
        }
        if (keyCode == KEY_NUM7) {
            state.keyDown(7);
            return;
        }
        if (keyCode == KEY_NUM8) {
            state.keyDown(8);
            return;
        }
        if (keyCode == KEY_NUM9) {
            state.keyDown(9);
            return;
        }
        if (keyCode == KEY_NUM0) {
            state.keyDown(10);
            return;
        }
        if (keyCode == KEY_STAR) {
            state.keyDown(11);
            return;
        }
        if (keyCode == KEY_POUND) {
            state.keyDown(12);
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                state.keyDown(102);
                break;
            case LEFT:
                state.keyDown(104);
                break;
            case RIGHT:
                state.keyDown(106);
                break;
            case DOWN:
                state.keyDown(108);
                break;
            case FIRE:
                state.keyDown(5);
                break;
        }
    }

    /**
     * Returns the key itself when the string table has no entry for it.
     */
    public String localize(String key) {
        String s = strings.lookup(key);
        if (s == null) {
            s = key;
        }
        return s;
    }

    /**
     * Shared by all instances and filled by loadSprites, with bankCount slots.
     */
    static Sprite[][] spriteBanks;
    static int bankCount = 12;

    /**
     * Reads count sprites of width*height bytes each, one palette index per pixel, all sharing the
     * given palette array; for example, 10 sprites of 16 by 16 take 2560 bytes. The bank array is
     * created on the first call, and a failed read stops loading, leaving the entries after it
     * null.
     */
    public static void loadSprites(InputStream is, int bank, int width, int height, int count, short[] palette) {
        if (spriteBanks == null) {
            spriteBanks = new Sprite[bankCount][];
        }
        Sprite[] sprites = new Sprite[count];
        try {
            // A single read may return fewer bytes, so each sprite is read in full.
            DataInputStream in = new DataInputStream(is);
            for (int i = 0; i < count; i++) {
                sprites[i] = new Sprite();
                sprites[i].setPalette(palette);
                byte[] data = new byte[width * height];
                in.readFully(data);
                sprites[i].setIndexedPixels(data, width, height);
                spriteBanks[bank] = sprites;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Type 0 stops and releases the current sound. Types 1 to 7 release it and build a clip: type
     * 4 uses the ultra kick clip when kickPower is 10, and type 7 picks one of two foul clips at
     * random.
     */
    public void playSound(int type) {

        if (!state.settings.isSoundEnabled()) {
            return;
        }

        try {
            // A new sound replaces the current one, which is released first.
            if (sound != null && type > 0 && type < 8) {
                sound.release();
            }
            switch (type) {
                case 0:
                    if (sound != null) {
                        sound.stop();
                        sound.release();
                        sound = null;
                        return;
                    }
                    break;
                case 1:
                    sound = new Sound(landingSound, 5);
                    break;
                case 2:
                    sound = new Sound(goalSound, 1);
                    break;
                case 3:
                    sound = new Sound(goalConcededSound, 1);
                    break;
                case 4:
                    if (state.kickPower == 10) {
                        sound = new Sound(ultraKickSound, 5);
                    } else {
                        sound = new Sound(kickSound, 5);
                    }
                    break;
                case 5:
                    sound = new Sound(whistleSound, 5);
                    break;
                case 6:
                    sound = new Sound(postSound, 5);
                    break;
                case 7:

                    // nextInt can return negative values, so the remainder is negative for about
                    // half of them and each foul clip is picked with roughly equal chance.
                    if (state.random.nextInt() % 128 < 0) {
                        sound = new Sound(foulSound, 5);
                    } else {
                        sound = new Sound(foul2Sound, 5);
                    }

                    break;

            }
            // play(1) plays the clip once.
            sound.play(1);

        } catch (Exception e) {
        }
    }

    /**
     * Reads the resource with a single read into a 4028-byte buffer and returns a copy sized to
     * the count that read returned; any exception gives null.
     */
    public byte[] readResource(String res) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(res);

            byte[] input = new byte[4028];

            byte[] result = new byte[inputStream.read(input)];
            for (int i = 0; i < result.length; i++) {
                result[i] = input[i];
            }

            inputStream.close();
            return result;
        } catch (Exception e) {
        }
        return null;
    }
}
