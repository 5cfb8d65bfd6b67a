import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

    static AppTHQWWEX instance;

    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;

    private static int[] angleTable = new int[72];
    private static int[] lastIds = {-1, -1, -1};
    private static byte[] buffer;
    private static boolean paused;
    private static boolean ready;
    private static byte[][] charClasses;
    private static byte[][][] animData;
    private static char pendingChar;
    private static int frameCounter;
    private static Clock renderer;
    private static boolean soundOn;
    private static Transform camTransform;
    private static Graphics3D graphics3d;
    private static World world;
    private static Background background;
    private static Mesh groundMesh;


    static StringBuffer textBuffer;
    static int elapsedTime;
    static boolean gameOver;
    static boolean paintPending;
    static int holdStartTick;
    static int eventPeriod;
    static int cameraDistance;
    private static int aiProfile;
    private static int aiBaseRate;
    private static int cameraHeight;
    private static int aiSpeedRate;
    private static int fastRate;
    private static boolean menuActive;
    static int mapMode;
    static int[] playerStatus;
    static int[] coordA;
    static int[] coordB;
    static int[] coordC;

    private static int[] entityAngle;
    static int[] entityStart;

    static int difficulty;
    static FighterAi playerUnit;
    private static FighterAi cpuUnit;

    static int cameraTarget;
    private static boolean driftAllowed;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;
    private static int[] pathBuffer;
    static int sceneId;
    private static int pendingMsg;
    private static int transitionTimer;
    private static int messageId;
    static int barWidth;
    private static int attackMode;
    static int lastHitMask;
    private static int lastCountdown;
    private static int scrollY;
    private static int scrollDir;
    private static int scrollTimer;
    private static int[] qTable;
    private static int lastMoveType;
    private static int animFrame;
    private static int lastRoll;

    private static void renderScene(boolean showHud) {
        if (!isMenuActive()) {
            // The camera is left untouched while a menu is active.
            updateSceneCamera(100);
        }
        drawPacked(GameData.timeStamp, 0, 0);
        Graphics g2 = graphics;
        try {
            graphics3d.bindTarget(g2, true, 2);
            background.setColor(987151);
            background.setColorClearEnable(true);
            graphics3d.render(world);
            drawUnit(playerUnit);
            drawUnit(cpuUnit);
            for (int slot = 0; slot < mapMode; slot++) {
                if (playerStatus[slot] == 1) {
                    camTransform.setIdentity();
                    // Entity coordinates are fixed-point; 7.5e-05 scales them to world units, so
                    // 10000 becomes 0.75.
                    camTransform.postTranslate(coordA[slot] * 7.5e-05F, 0.0f, coordB[slot] * 7.5e-05F);
                    AnimationController ac = (AnimationController) ((Object3D) groundMesh).find(10);
                    setActiveAnimation(groundMesh, ac);
                    ((Object3D) groundMesh).animate((frameCounter * 36) % ac.getActiveIntervalEnd());
                    graphics3d.render(groundMesh, camTransform);
                } else if (playerStatus[slot] == 3 || playerStatus[slot] == 4) {
                    camTransform.setIdentity();
                    camTransform.postTranslate(coordA[slot] * 7.5e-05F, coordC[slot] * 7.5e-05F, coordB[slot] * 7.5e-05F);
                    // Angles use 512 units per turn, so 128 units gives 90 degrees and the
                    // rotation becomes 0.
                    camTransform.postRotate(90 - ((entityAngle[slot] * 360) >> 9), 0.0f, 1.0f, 0.0f);
                    AnimationController ac2 = (AnimationController) ((Object3D) groundMesh).find(playerStatus[slot] == 3 ? 5 : 6);
                    setActiveAnimation(groundMesh, ac2);
                    // the clip plays once and holds on its last frame
                    int fe = ac2.getActiveIntervalEnd();
                    int am = min(fe - 1, renderer.currentTime() - entityStart[slot]);
                    ((Object3D) groundMesh).animate(am);
                    graphics3d.render(groundMesh, camTransform);
                    // am stays at fe - 1 once the clip is held, so initParticle is called on every
                    // frame after the clip ends, not just once.
                    if (am == fe - 1) {
                        initParticle(slot);
                    }
                }
            }
        } catch (Exception e) {
            // a failed 3D pass leaves the frame as it is
        } finally {
            // The release sits in finally so every bindTarget is paired with a release even when
            // render throws; a target still bound would break later 2D drawing on the same
            // Graphics.
            graphics3d.releaseTarget();
        }
        updateEvents(1);
        if (showHud) {
            Graphics g3 = graphics;
            g3.setColor(1973790);
            fillRectIfVisible(g3, 0, 0, screenWidth, 7);
            g3.setColor(12634061);
            fillRectIfVisible(g3, 0, 7, screenWidth, 1);
            int hx = 2 + (screenWidth >> 1) + 9;
            drawSprite(g3, 43, (screenWidth >> 1) - 54, 0, 0);
            drawSprite(g3, 43, screenWidth >> 1, 0, 1);
            if (difficulty == 3 || difficulty == 5) {
                // remaining round time as m:ss
                int rem = elapsedTime > 4320 ? 0 : (4320 - elapsedTime) / 36;
                // Digits are drawn right to left, 18 pixels apart, starting 11 pixels right of
                // centre; the last argument 10 is the separator, with the minutes digit 9 pixels
                // further left.
                drawSprite(g3, 42, hx, 0, rem % 10);
                int rem2 = rem / 10;
                hx -= 18;
                drawSprite(g3, 42, hx, 0, rem2 % 6);
                int rem3 = rem2 / 6;
                hx -= 18;
                drawSprite(g3, 42, hx, 0, 10);
                drawSprite(g3, 42, hx -= 9, 0, rem3 % 10);
            }
            int barX = (screenWidth >> 1) - 54 + 9;
            int rightBarX = screenWidth - 2 - barX;
            int leftY = fontHeight(1);
            drawUnitBars(g3, 2, leftY, barX, true, playerUnit, 0);
            leftY += 12;
            drawUnitBars(g3, 2, leftY, barX + 12, false, playerUnit, 2);
            leftY += 23;
            drawMeter(g3, 12, leftY, barX, playerUnit.comboCount, true, false);
            int rightY = fontHeight(1);
            drawUnitBars(g3, rightBarX, rightY, barX, true, cpuUnit, 1);
            rightY += 12;
            drawUnitBars(g3, rightBarX - 12, rightY, barX + 12, false, cpuUnit, 3);
            rightY += 23;
            drawMeter(g3, rightBarX + barX - 10, rightY, barX, cpuUnit.comboCount, false, true);
            drawTextLine(1, g3, playerUnit.name, 2, 0, 0);
            drawTextLine(1, g3, cpuUnit.name, screenWidth - 2, 0, 8);
            if (playerUnit.lastHitTime == -1 && cpuUnit.lastHitTime == -1) {
                lastCountdown = -1;
            } else {
                int lt;
                int seconds;
                // The gap since the last hit is capped at 360 ticks (10 s), so seconds stays
                // within 1..10. lastCountdown stops the same second from opening a second popup.
                if ((lt = min(360, elapsedTime - max(cpuUnit.lastHitTime, playerUnit.lastHitTime))) > 0
                        && (seconds = lt / 36) >= 1 && lastCountdown != seconds && seconds <= 10) {
                    formatText(getString(171));
                    replaceIndexedArg(textBuffer, 0, Integer.toString(seconds));
                    String tips = textBuffer.toString();
                    cameraTarget = showPopup(tips, 1300, -1);
                    lastCountdown = seconds;
                }
            }
            // animFrame runs 0..6. It restarts at 1 when leaving move type 0, drops to 0 when
            // returning to it, and otherwise starts at 3; it then advances by one per frame up to
            // 6.
            if (lastMoveType != playerUnit.actionKind) {
                if (lastMoveType == 0) {
                    animFrame = 1;
                } else if (playerUnit.actionKind == 0) {
                    animFrame = 0;
                } else {
                    animFrame = 3;
                }
                lastMoveType = playerUnit.actionKind;
                if (lastMoveType == 6) {
                    // Bits 1, 4, 2 and 8 of rngSeed seed slots 1..4. Each slot starts at 0 or 1
                    // and is then stepped toward 0 or 6 below.
                    qTable[1] = (cpuUnit.rngSeed & 1) != 0 ? 1 : 0;
                    qTable[2] = (cpuUnit.rngSeed & 4) != 0 ? 1 : 0;
                    qTable[3] = (cpuUnit.rngSeed & 2) != 0 ? 1 : 0;
                    qTable[4] = (cpuUnit.rngSeed & 8) != 0 ? 1 : 0;
                }
            } else if (animFrame < 6) {
                animFrame++;
            }
            Graphics g4 = graphics;
            int centerX = GameData.viewX + (GameData.viewW >> 1);
            int centerY = GameData.viewY + (GameData.viewH >> 1);
            int overlaySprite = 26;
            if (lastMoveType == 0 || lastMoveType == 6) {
                // In the idle layouts the frame falls back by 2 per call, clamped at 0, so the
                // slide-in retreats about twice as fast as it opens.
                if (animFrame > 0 && (animFrame = animFrame - 2) < 0) {
                    animFrame = 0;
                }
                int af3 = animFrame;
                // At frame 3 the frame sprite sits 27 pixels right of centre and the icon 36
                // pixels left; neither is drawn at 0 or 6.
                int x4 = (55 * (6 - af3)) / 6;
                int y4 = (af3 * 72) / 6;
                if (af3 != 6 && af3 != 0) {
                    drawSprite(g4, 32, centerX + x4, centerY, 0);
                    drawSprite(g4, 33, centerX - y4, centerY, bitCount(lastRoll - 1));
                }
            }
            // && binds tighter than ||, so attack modes 2 and 3 enter this block whatever the move
            // type.
            if (lastMoveType == 6 && playerUnit.canAttackNow() || attackMode == 2 || attackMode == 3) {
                int x1 = (cpuUnit.rngSeed & 1) != 0 ? 4 : -1;
                int x2 = (cpuUnit.rngSeed & 4) != 0 ? 4 : -1;
                int y1 = (cpuUnit.rngSeed & 2) != 0 ? 4 : -1;
                int y2 = (cpuUnit.rngSeed & 8) != 0 ? 4 : -1;
                int total = 0;
                // Each slot moves 4 toward 6 when its bit is set and toward 0 when it is clear,
                // then is clamped to 0..6. A slot seeded at 1 reaches 5, then 6.
                if (attackMode != 2 && attackMode != 3) {
                    if (x1 != -1) {
                        qTable[1] = qTable[1] + 4;
                    } else {
                        qTable[1] = qTable[1] - 4;
                    }
                    if (x2 != -1) {
                        qTable[2] = qTable[2] + 4;
                    } else {
                        qTable[2] = qTable[2] - 4;
                    }
                    if (y1 != -1) {
                        qTable[3] = qTable[3] + 4;
                    } else {
                        qTable[3] = qTable[3] - 4;
                    }
                    if (y2 != -1) {
                        qTable[4] = qTable[4] + 4;
                    } else {
                        qTable[4] = qTable[4] - 4;
                    }
                    for (int j2 = 1; j2 < 5; j2++) {
                        qTable[j2] = clamp(qTable[j2], 0, 6);
                        total += qTable[j2];
                    }
                } else {
                    // In attack modes 2 and 3 every slot fades by 4 per frame. When all reach 0,
                    // total is 0 and the mode is reset to 0 below.
                    for (int j3 = 1; j3 < 5; j3++) {
                        qTable[j3] = qTable[j3] - 4;
                        if (qTable[j3] < 0) {
                            qTable[j3] = 0;
                        }
                        total += qTable[j3];
                    }
                    overlaySprite = attackMode == 2 ? 36 : 37;
                }
                if (total != 0) {
                    int x12 = (55 * (6 - qTable[1])) / 6;
                    int x22 = (68 * qTable[1]) / 6;
                    int y12 = (55 * (6 - qTable[2])) / 6;
                    int y22 = (68 * qTable[2]) / 6;
                    int x23 = (55 * (6 - qTable[3])) / 6;
                    int x24 = (68 * qTable[3]) / 6;
                    int y23 = (55 * (6 - qTable[4])) / 6;
                    int y24 = (68 * qTable[4]) / 6;
                    // The direction just hit is drawn even when its bit is clear; it uses frame
                    // offset 0 instead of 4.
                    switch (lastHitMask) {
                        case 1:
                            x1 = x1 == -1 ? 0 : x1;
                            break;
                        case 2:
                            y1 = y1 == -1 ? 0 : y1;
                            break;
                        case 4:
                            x2 = x2 == -1 ? 0 : x2;
                            break;
                        case 8:
                            y2 = y2 == -1 ? 0 : y2;
                            break;
                    }
                    // The order of the three passes sets the layering: backgrounds, then arrows,
                    // then icons on top.
                    if (qTable[1] != 0 && x1 != -1) {
                        drawSprite(g4, 28, centerX - x12, centerY, 0);
                    }
                    if (qTable[2] != 0 && x2 != -1) {
                        drawSprite(g4, 30, centerX + y12, centerY, 0);
                    }
                    if (qTable[3] != 0 && y1 != -1) {
                        drawSprite(g4, 29, centerX, centerY - x23, 0);
                    }
                    if (qTable[4] != 0 && y2 != -1) {
                        drawSprite(g4, 31, centerX, centerY + y23, 0);
                    }
                    if (qTable[1] != 0 && x1 != -1) {
                        drawSprite(g4, 27, centerX - x12, centerY, 0);
                    }
                    if (qTable[2] != 0 && x2 != -1) {
                        drawSprite(g4, 27, centerX + y12, centerY, 2);
                    }
                    if (qTable[3] != 0 && y1 != -1) {
                        drawSprite(g4, 27, centerX, centerY - x23, 1);
                    }
                    if (qTable[4] != 0 && y2 != -1) {
                        drawSprite(g4, 27, centerX, centerY + y23, 3);
                    }
                    if (qTable[1] != 0 && x1 != -1) {
                        drawSprite(g4, 35, centerX + x22, centerY, x1 + 2);
                    }
                    if (qTable[2] != 0 && x2 != -1) {
                        drawSprite(g4, 35, centerX - y22, centerY, x2 + 0);
                    }
                    if (qTable[3] != 0 && y1 != -1) {
                        drawSprite(g4, 35, centerX, centerY + x24, y1 + 1);
                    }
                    if (qTable[4] != 0 && y2 != -1) {
                        drawSprite(g4, 35, centerX, centerY - y24, y2 + 3);
                    }
                } else {
                    setAttackMode(0);
                }
            }
            if (lastMoveType != 0 && lastMoveType != 6) {
                int leftFlag = 0;
                int upFlag = 0;
                int rightFlag = 0;
                int downFlag = 0;
                int centerFlag = 0;
                if (lastMoveType == 1) {
                    rightFlag = playerUnit.actionFlags & 0x8000d8;
                    centerFlag = playerUnit.actionFlags & 0x1403b27;
                    if (rightFlag != 0 && gameOver && paintPending) {
                        centerFlag = rightFlag;
                        rightFlag = 0;
                    }
                    if (qTable[3] != rightFlag && rightFlag != 0) {
                        animFrame = 1;
                    }
                    if (qTable[3] != 0) {
                        lastRoll = qTable[3];
                    }
                    if (rightFlag == 0 && (animFrame = animFrame - 2) < 0) {
                        animFrame = 0;
                    }
                    int iconOffset = 0;
                    int stunFlag = playerUnit.actionFlags & 0x80;
                    if (stunFlag != 0 && playerUnit.isOpponentStunned()) {
                        // stunFlag can only be 0x80, so bitCount(0x7F) is 7 and the offset is 18.
                        iconOffset = 25 - bitCount(stunFlag - 1);
                    }
                    int frame = animFrame;
                    int slideIn = (55 * (6 - frame)) / 6;
                    int slideOut = (frame * 72) / 6;
                    int shake = 0;
                    // While this flag holds, the centre shakes between 0 and 2 pixels on alternate
                    // frames.
                    if ((playerUnit.actionFlags & 0x400000) != 0 && playerUnit.state != 75 && elapsedTime > 72) {
                        shake = (frameCounter & 1) << 1;
                    }
                    drawFrame(g4, 22, centerX + shake, centerY);
                    if (frame != 6 && frame != 0) {
                        drawSprite(g4, 32, centerX + slideIn, centerY, 0);
                        if (rightFlag != 0) {
                            drawSprite(g4, 33, centerX - slideOut, centerY, bitCount(rightFlag - 1) + iconOffset);
                        } else {
                            drawSprite(g4, 33, centerX - slideOut, centerY, bitCount(lastRoll - 1) + iconOffset);
                        }
                    }
                    if ((centerFlag & 0x1000b02) != 0) {
                        // Hold progress is scaled to 0..512 over eventPeriod - 3 ticks. With
                        // eventPeriod 35, 16 ticks in gives 256. It is capped at 512.
                        barWidth = min(512, gameOver ? (((elapsedTime + 1) - holdStartTick) << 9) / (eventPeriod - 3) : 0);
                        drawLine(g4, centerX, centerY, 23, 24, 78, barWidth);
                        drawFrame(g4, 25, centerX, centerY);
                    } else if (paintPending) {
                        drawLine(g4, centerX, centerY, 23, 24, 78, 512);
                        drawFrame(g4, 25, centerX, centerY);
                    } else {
                        drawFrame(g4, 22, centerX + shake, centerY);
                    }
                    if (centerFlag != 0) {
                        drawSprite(g4, 33, centerX + shake, centerY, bitCount(centerFlag - 1));
                    } else {
                        g4.setColor(0);
                        // With no centre flag the middle is filled with a black disc of radius 17.
                        g4.fillArc(centerX - 17, centerY - 17, 34, 34, 0, 360);
                    }
                    if (rightFlag != 0 && frame == 6) {
                        drawSprite(g4, 32, centerX + slideIn, centerY, 0);
                        drawSprite(g4, 33, centerX - slideOut, centerY, bitCount(rightFlag - 1) + iconOffset);
                    }
                } else {
                    int af33 = animFrame;
                    if (lastMoveType == 4 || lastMoveType == 5) {
                        // For move types 4 and 5 the slide follows the AI timer instead: it opens
                        // over the first 6 ticks after aiBaseRate, then closes as the next reroll
                        // nears.
                        if (elapsedTime - aiBaseRate < 6) {
                            af33 = elapsedTime - aiBaseRate;
                        } else if (aiBaseRate < elapsedTime - cameraHeight + 4) {
                            af33 = 3 - (elapsedTime - cameraHeight - aiBaseRate);
                        }
                    }
                    int x5 = (55 * (6 - af33)) / 6;
                    int y52 = (af33 * 64) / 6;
                    int iconSprite = 33;
                    if (lastMoveType == 3 || lastMoveType == 2) {
                        // split the pending flags into their lowest set bits
                        int pending = playerUnit.actionFlags & 0x3fc000;
                        // x & -x keeps only the lowest set bit. The first three set bits go to
                        // left, up and right, and downFlag keeps every bit left over. For example,
                        // 0x3C000 gives 0x4000, 0x8000, 0x10000 and 0x20000.
                        leftFlag = pending & (-pending);
                        int rest = pending & (~leftFlag);
                        upFlag = rest & (-rest);
                        int rest2 = rest & (~upFlag);
                        rightFlag = rest2 & (-rest2);
                        downFlag = rest2 & (~rightFlag);
                        // After 72 ticks in the same state, the icons jitter by one or two pixels
                        // on alternate frames.
                        if (elapsedTime - playerUnit.stateStartTime > 72) {
                            x5 += (frameCounter & 1) << 1;
                            y52 -= frameCounter & 1;
                        }
                    } else if (lastMoveType == 4 || lastMoveType == 5) {
                        switch (aiProfile) {
                            case 0:
                                leftFlag = 4;
                                break;
                            case 1:
                                upFlag = 2;
                                break;
                            case 2:
                                rightFlag = 1;
                                break;
                            case 3:
                                downFlag = 8;
                                break;
                        }
                        if (!menuActive) {
                            // Shifting by 4 moves the bitCount(flag - 1) frame index up by 4. For
                            // example, 4 gives frame 2, and 64 gives frame 6.
                            leftFlag <<= 4;
                            upFlag <<= 4;
                            rightFlag <<= 4;
                            downFlag <<= 4;
                        }
                        iconSprite = 35;
                    }
                    if (af33 != 0) {
                        if (leftFlag != 0) {
                            drawSprite(g4, 28, centerX - x5, centerY, 0);
                        }
                        if (rightFlag != 0) {
                            drawSprite(g4, 30, centerX + x5, centerY, 0);
                        }
                        if (upFlag != 0) {
                            drawSprite(g4, 29, centerX, centerY - x5, 0);
                        }
                        if (downFlag != 0) {
                            drawSprite(g4, 31, centerX, centerY + x5, 0);
                        }
                    }
                    drawFrame(g4, 22, centerX, centerY);
                    if (af33 != 0) {
                        if (leftFlag != 0) {
                            drawSprite(g4, 27, centerX - x5, centerY, 0);
                        }
                        if (rightFlag != 0) {
                            drawSprite(g4, 27, centerX + x5, centerY, 2);
                        }
                        if (upFlag != 0) {
                            drawSprite(g4, 27, centerX, centerY - x5, 1);
                        }
                        if (downFlag != 0) {
                            drawSprite(g4, 27, centerX, centerY + x5, 3);
                        }
                        if (leftFlag != 0) {
                            drawSprite(g4, iconSprite, centerX + y52, centerY, bitCount(leftFlag - 1));
                        }
                        if (rightFlag != 0) {
                            drawSprite(g4, iconSprite, centerX - y52, centerY, bitCount(rightFlag - 1));
                        }
                        if (upFlag != 0) {
                            drawSprite(g4, iconSprite, centerX, centerY + y52, bitCount(upFlag - 1));
                        }
                        if (downFlag != 0) {
                            drawSprite(g4, iconSprite, centerX, centerY - y52, bitCount(downFlag - 1));
                        }
                    }
                }
                if (lastMoveType == 2 || lastMoveType == 3) {
                    drawFrame(g4, 23, centerX, centerY);
                    drawFrame(g4, 25, centerX, centerY);
                }
                if (lastMoveType != 4 && lastMoveType != 5) {
                    if (lastMoveType == 2 || lastMoveType == 3) {
                        drawFrame(g4, 26, centerX, centerY);
                    }
                } else {
                    drawFacingSprite(centerX, centerY, 1000 - cameraDistance);
                    if (aiBaseRate < elapsedTime - cameraHeight) {
                        // pick a direction different from the current one
                        int roll;
                        // Only one of the four values is excluded, so this loop ends, provided
                        // randomBelow(4) yields 0..3.
                        while ((roll = randomBelow(4)) == aiProfile) {
                        }
                        aiProfile = roll;
                        aiBaseRate = elapsedTime;
                        if (lastMoveType == 5) {
                            if (playerUnit.state == 57) {
                                // The step works out to signum * 72: the rate grows by 72 in
                                // magnitude, and a rate of 0 never changes.
                                fastRate += ((signum(fastRate) * 36) << 2) / 2;
                            } else if (elapsedTime % 8 == 0) {
                                aiSpeedRate += ((signum(aiSpeedRate) * 36) << 2) / 2;
                            }
                        }
                    }
                    drawSprite(g4, 25, centerX, centerY, 0);
                }
                // These are kept for the next frame. qTable[3] is compared at the start of the
                // move type 1 branch to restart the slide when the right flag changes.
                qTable[0] = centerFlag;
                qTable[1] = leftFlag;
                qTable[2] = upFlag;
                qTable[3] = rightFlag;
                qTable[4] = downFlag;
            } else {
                drawFrame(g4, 22, centerX, centerY);
                if (overlaySprite != 26) {
                    drawFrame(g4, overlaySprite, centerX, centerY);
                } else {
                    drawSprite(g4, 33, centerX, centerY, 26);
                }
            }
        }
        updateEvents(6);
        restoreClip();
        Graphics g5 = graphics;
        if (sceneId != 0 && pendingMsg != -1) {
            // message box grows in and shrinks out with an eased scale
            int w2 = 1024;
            if (transitionTimer < 1024) {
                // The first quarter of the timer eases in quadratically: 512 gives 256 of 1024.
                // Between 3072 and 4096 it eases out, so 3584 gives 768 and 4096 gives 0.
                w2 = (transitionTimer * transitionTimer) >> 10;
            } else if (transitionTimer > 3072) {
                w2 = 1024 - (((1024 - (4096 - transitionTimer)) * (1024 - (4096 - transitionTimer))) >> 10);
            }
            int h2 = fontHeight(1);
            long box = packLong(GameData.mapX, GameData.mapZ, GameData.mapY, clamp(messageId, h2 << 1, h2 << 2) + ((GameData.viewBottom - GameData.mapZ) << 1));
            int boxW = unpackY(box);
            // The box is shrunk around its centre. Half of the missing width and height, ((1024 -
            // w2) >> 11), is added to x and y.
            drawRegion(((int) (box >> 48) & 65535) + ((boxW * (1024 - w2)) >> 11), ((int) (box >> 32) & 65535) + (((((int) box) & 65535) * (1024 - w2)) >> 11), (boxW * w2) >> 10, (w2 * (((int) box) & 65535)) >> 10);
            fillBackground(14935011);
            drawRegion(1, 1, screenWidth - 2, screenHeight - 2);
            fillBackground(1118481);
            restoreClip();
            // Text is laid out only once the box is fully open, so it never overflows a partly
            // scaled frame.
            if (w2 == 1024) {
                int dx = GameData.viewRight - GameData.mapX;
                int dy = GameData.viewBottom - GameData.mapZ;
                drawRegion(dx, dy, screenWidth - (dx << 1), screenHeight - dy);
                drawWrappedText(g5, 0, scrollY, screenWidth, 1000, getString(pendingMsg), 0, 1, 20, true);
                int textBottom = messageId + scrollY;
                // When the text bottom rises past the screen while scrolling up, the direction
                // reverses to one font line per step after a 108-tick (3 s) pause.
                if (textBottom < screenHeight && scrollDir < 0) {
                    scrollDir = fontHeight(1);
                    scrollTimer = elapsedTime + 108;
                } else if (scrollY >= 0 && scrollDir > 0) {
                    scrollDir = -1;
                    scrollTimer = elapsedTime + 108;
                } else if (elapsedTime >= scrollTimer) {
                    // While scrolling up it pauses again each time (scrollY - 1) is a multiple of
                    // the screen height, showing the text a page at a time.
                    if (elapsedTime == scrollTimer || scrollY == 0 || (scrollY - 1) % screenHeight != 0 || scrollDir >= 0) {
                        scrollY += scrollDir;
                    } else {
                        scrollTimer = elapsedTime + 108;
                    }
                }
                restoreClip();
            }
            restoreClip();
        }
    }
}
