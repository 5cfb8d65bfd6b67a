import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

    /*
     * Fields
     */

    static AppTHQWWEX instance;
    private static Graphics graphics;
    private static int[] arcTans = new int[72];
    private static final int[] invArcTans = new int[16];
    private static final int[] rawFileIndexes = new int[309];

    private static byte[] fileBuffer;
    private static byte[] decompressedData;
    private static byte[][] animationData;
    private static byte[][] imageData;

    private static char currentKey;

    private static Thread[] threads;

    // The game clock
    private static final Clock CLOCK;

    // The current in-game screen being displayed
    private static int currentInGameScreen;
    private static int nextState;

    private static boolean sound;

    private static DialogBox activeScreen;

    private static boolean flagVibrating;
    private static boolean flagNoDamage;
    private static boolean solvent;

    static StringBuffer textBuffer;

    static int currentTime;

    static int entitiesCount;

    static int[] entityFlags;
    static int[] coordA;
    static int[] coordB;
    private static int[] coordC;

    static int matchType;
    private static int arenaIndex;

    static FighterAi player;
    private static FighterAi opponent;

    private static int matchId;
    private static boolean playerTurn;
    private static boolean announcerActive;
    private static boolean announcerTurn;

    private static int stepCount;
    private static int climaxStep;
    private static int stepLimit;
    private static int textBase;
    private static int sequenceType;
    private static boolean sequenceActive;
    private static boolean announcerLine;
    private static int sequenceStep;
    private static int stepStartTime;
    private static int stepDuration;
    private static boolean fightersSwapped;
    private static boolean introVariant;

    private static DialogBox dialogBox;
    private static boolean dialogVisible;
    private static String speakerName;

    private static int cueTime;

    // AI action scores and the ticks until each action may be chosen again
    private static int[] aiScores;
    private static int[] aiCooldowns;
    static int aiAction;
    private static int aiActionTick;

    static int targetUnit;

    private static int[] valueTable;
    static int[] valueList;

    private static boolean entranceRunning;
    private static boolean cheerEnabled;
    private static boolean extraFlag;
    private static boolean auxFlag;

    private static int introLayout;
    private static int eventType;
    private static int aiLevel;
    private static String pendingText;

    /*
     * Methods
     */

    /**
     * Starts the given step of the current scripted sequence.
     * */
    private static void startSequenceStep(int sequenceStep) {
        // The step restarts its timer and closes any open dialog. Cases below set stepDuration
        // only when the step should last; otherwise 0 makes stepProgress report completion at
        // once.
        AppTHQWWEX.sequenceStep = sequenceStep;
        stepStartTime = CLOCK.getTime();
        stepDuration = 0;
        sequenceActive = true;
        hideDialog();
        steps: switch (sequenceType) {
            case 0:
            case 1:
                {
                    FighterAi actor = fightersSwapped ? opponent : player;
                    FighterAi partner = fightersSwapped ? player : opponent;
                    switch (AppTHQWWEX.sequenceStep) {
                        case 0:
                            {
                                stepDuration = 5000;
                                entranceCamera();
                                opponent.loadAnimation(83);
                                // The start point is packed and read back with unpackX, unpackY
                                // and unpackZ. Layout 0 outside arena 6 takes the first value and
                                // layout 1 the second. Other layouts except 2, outside arena 6,
                                // take the third, and everything else takes the last.
                                int start = introLayout == 0 && arenaIndex != 6 ? 573600496
                                        : introLayout == 1 ? 592474852 : introLayout != 2 && arenaIndex != 6 ? 573600501 : 1078025;
                                setPosition(new int[]{unpackX(start), unpackY(start), unpackZ(start)}, player);
                                setPosition(new int[]{0, 0, 124}, opponent);
                                opponent.setOpacity(128);
                                playSound(0, 256);
                                break steps;
                            }
                        case 1:
                            stepDuration = 5000;
                            showDialog();
                            playSound(1, 256);
                            break steps;
                        case 2:
                            {
                                vibrate(0);
                                if (introVariant) {
                                    playSound(7, 256);
                                } else {
                                    playSound(9, 256);
                                }
                                // Same choice as step 0, so without a swap the path begins where
                                // step 0 placed the player.
                                int start = introLayout == 0 && arenaIndex != 6 ? 573600496
                                        : introLayout == 1 ? 592474852 : introLayout != 2 && arenaIndex != 6 ? 573600501 : 1078025;
                                int middle = introLayout == 0 && arenaIndex != 6 ? 550531819
                                        : introLayout == 1 ? 572551900 : introLayout != 2 && arenaIndex != 6 ? 554726118 : 537948913;
                                int endChoice;
                                if (introLayout != 0 || arenaIndex == 6) {
                                    if (introLayout == 1) {
                                        endChoice = 555774669;
                                    } else if (introLayout == 2 || arenaIndex == 6) {
                                        endChoice = 538997468;
                                    } else {
                                        endChoice = 538997468;
                                    }
                                } else {
                                    endChoice = 538997468;
                                }
                                int end = endChoice;
                                // Four points; the last, (-1546, 0, 226), is where step 8's path
                                // begins.
                                setPosition(new int[]{unpackX(start), unpackY(start), unpackZ(start), unpackX(middle), unpackY(middle), unpackZ(middle), unpackX(end), unpackY(end),
                                        unpackZ(end), -1546, 0, 226}, actor);
                                if (introVariant) {
                                    ringCamera();
                                    stepDuration = 1000;
                                    // Parks the partner at the lowest int coordinates instead of
                                    // fading it as the other branch does.
                                    partner.x = Integer.MIN_VALUE;
                                    partner.y = Integer.MIN_VALUE;
                                    partner.lastX = partner.x;
                                    partner.lastY = partner.y;
                                } else {
                                    stepDuration = 1000;
                                    partner.setOpacity(128);
                                }
                                FighterAi current = actor;
                                int index;
                                // Each group of fighters has its own entrance cue
                                if ((index = actor.index) != 0 && index != 1 && index != 3 && index != -1) {
                                    if (index != 2 && index != 4 && index != 10 && index != -1 && index != -1) {
                                        if (index != 5 && index != 6 && index != -1 && index != -1) {
                                            if (index != 7 && index != 8 && index != 9 && index != -1) {
                                                playCue(32, 100, 0);
                                                break steps;
                                            }
                                            playCue(36, 100, 0);
                                            // A plain break leaves only the step switch, and the
                                            // return after it then ends the method, just as break
                                            // steps does.
                                            break;
                                        }
                                        playCue(35, 100, 0);
                                        break;
                                    }
                                    playCue(34, 100, 0);
                                    break;
                                }
                                playCue(33, 100, 0);
                                break;
                            }
                        case 3:
                            stepDuration = 4000;
                            break steps;
                        case 4:
                            {
                                stepDuration = 6000;
                                FighterAi current = actor;
                                // Restarts the path from step 2 at its first point, as setPosition
                                // does, but keeps the existing path array.
                                actor.x = current.path[0] << 7;
                                current.y = current.path[1] << 7;
                                current.z = current.path[2] << 7;
                                current.lastX = current.x;
                                current.lastY = current.y;
                                current.pathSegment = 0;
                                current.segmentLength = computeDistance(current, 0);
                                actor.loadAnimation(81);
                                if (!fightersSwapped) {
                                    opponent.loadAnimation(0);
                                }
                                playSound(2, 256);
                                break steps;
                            }
                        case 5:
                            stepDuration = 1000;
                            break steps;
                        case 6:
                            stepDuration = 3000;
                            playSound(9, 256);
                            break steps;
                        case 7:
                            {
                                actor.loadAnimation(82);
                                FighterAi current = actor;
                                int[] moves = new int[3];
                                switch (current.index) {
                                    case -1:
                                    case 10:
                                        moves[0] = 1;
                                        moves[1] = 2;
                                        break;
                                    case 0:
                                    case 1:
                                    case 3:
                                        moves[0] = 1;
                                        moves[1] = 2;
                                        break;
                                    case 2:
                                    case 4:
                                        moves[0] = 0;
                                        moves[1] = 1;
                                        break;
                                    case 5:
                                    case 6:
                                        moves[0] = 2;
                                        moves[1] = 3;
                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                        moves[0] = 0;
                                        moves[1] = 3;
                                        break;
                                    default:
                                        moves[0] = 0;
                                        moves[1] = 1;
                                        moves[2] = 3;
                                        break;
                                }
                                stepDuration = 3000;
                                break steps;
                            }
                        case 8:
                            {
                                int playerLeads = !fightersSwapped ? 1 : 0;
                                int delay = 1500;
                                // The lowest bit of the cue time tells who leads
                                cueTime = gameTime() + 1500 & 0x7ffffffe;
                                if (playerLeads != 0) {
                                    cueTime |= 1;
                                }
                                // Begins at step 2's end point and ends at (-1140, 0, 163), where
                                // step 9 resumes.
                                setPosition(new int[]{-1546, 0, 226, -1360, 0, 226, -1140, 0, 163}, actor);
                                actor.loadAnimation(chooseNextStand(actor));
                                playSound(10, 256);
                                break steps;
                            }
                        case 9:
                            if (!isStand(actor.animation)) {
                                actor.loadAnimation(chooseNextStand(actor));
                            }
                            ringCamera();
                            if (!fightersSwapped) {
                                opponent.animSpeed = 256;
                            }
                            // Sequence type 1 keeps z at 0 along the walk; otherwise the walk
                            // continues from step 8's end.
                            setPosition(new int[]{-1140, 0, sequenceType == 1 ? 0 : 163, -779, 0, sequenceType == 1 ? 0 : 63}, actor);
                            playSound(sequenceType == 1 ? 19 : 7, 256);
                            break steps;
                        case 10:
                            // Starts at step 9's end point for either sequence type.
                            setPosition(new int[]{-779, 0, sequenceType == 1 ? 0 : 63, -545, -30, sequenceType == 1 ? 0 : -4, -392, -30, 0}, actor);
                            playSound(3, 256);
                            break steps;
                        case 11:
                            actor.loadAnimation(68);
                            break steps;
                        case 12:
                            stepDuration = 500;
                            actor.loadAnimation(81);
                            if (fightersSwapped) {
                                if (introVariant) {
                                    setPosition(new int[]{-261, 0, 124, 115, 0, 124}, actor);
                                    break steps;
                                }
                                // A swap without introVariant detours through y -150 before the
                                // final point.
                                setPosition(new int[]{-261, 0, 124, -124, -150, 124, 115, 0, 124}, actor);
                                break steps;
                            }
                            setPosition(new int[]{-261, 0, 124, -124, 0, 124}, actor);
                            break steps;
                        case 13:
                            stepDuration = 3000;
                            // 128 is half the 256 used for the opponent in step 9.
                            actor.animSpeed = 128;
                            actor.loadAnimation(85);
                            playSound(4, 256);
                            break steps;
                        case 14:
                            stepDuration = 2000;
                            actor.loadAnimation(0);
                            // Vibrates for half this step's duration, which is 1000 here.
                            vibrate(stepDuration >> 1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 2:
                switch (AppTHQWWEX.sequenceStep) {
                    case 16:
                        stepDuration = 3000;
                        playSound(16, 256);
                        break;
                    case 17:
                        // At the limit the dialogue ends: state 92 is requested, and a zero
                        // duration completes the step at once.
                        if (stepCount >= stepLimit) {
                            int state = 92;
                            nextState = 92;
                            stepDuration = 0;
                            break;
                        }
                        // Sounds 12 and 13 are chosen only when getRandomBelow(100) is under 50
                        // and the announcer is inactive; otherwise 14 or 15 plays.
                        if (getRandomBelow(100) < 50 && !announcerActive) {
                            if (playerTurn) {
                                playSound(12, 256);
                            } else {
                                playSound(13, 256);
                            }
                        } else if (playerTurn) {
                            playSound(14, 256);
                        } else {
                            playSound(15, 256);
                        }
                        showDialog();
                        stepDuration = 4000;
                        break;
                    case 18:
                        stepCount++;
                        playerTurn = !playerTurn;
                        // The nested call for step 20 runs in full, including the animation choice
                        // below, before this call finishes its own. Step 20 has no case here, so
                        // it only restarts timing and hides the dialog.
                        if (stepCount == climaxStep) {
                            playSound(12, 256);
                            int state = 86;
                            nextState = 86;
                            startSequenceStep(20);
                        }
                        break;
                    case 19:
                        playerTurn = false;
                        break;
                    case 21:
                        announcerActive = true;
                        showDialog();
                        break;
                    case 23:
                        announcerActive = false;
                        showDialog();
                        break;
                    case 25:
                        playerTurn = false;
                        playSound(13, 256);
                        showDialog();
                        break;
                    default:
                        break;
                }
                // The fighter whose turn it is talks, the other one stays idle
                if (!announcerTurn && !announcerActive) {
                    if (playerTurn) {
                        player.loadAnimation(86);
                        opponent.loadAnimation(0);
                        // Each break here leaves the outer switch and ends the method.
                        break;
                    }
                    opponent.loadAnimation(86);
                    player.loadAnimation(0);
                    break;
                }
                opponent.loadAnimation(0);
                player.loadAnimation(0);
                return;
            case 3:
                switch (AppTHQWWEX.sequenceStep) {
                    case 26:
                        // Sound 13 plays on this step only for a match with an entrance theme and
                        // cheering enabled.
                        if (hasEntranceTheme(matchId) && cheerEnabled) {
                            playSound(13, 256);
                            return;
                        }
                        break steps;
                    case 27:
                        showDialog();
                        break;
                    case 28:
                        if (stepCount >= stepLimit) {
                            int state = 92;
                            nextState = 92;
                            return;
                        }
                        showDialog();
                        return;
                    case 29:
                        break;
                    default:
                        break steps;
                }
                // Only steps 27 and 29 reach this; step 26, step 28 and any other step leave
                // without counting.
                stepCount++;
                break;
            default:
                break;
        }
    }

    /** Builds and shows the dialog box for the current sequence step. */
    private static void showDialog() {
        // Only match 3 at stepCount 1 gives the line to the announcer. Announcer lines use box
        // style 0 and fighter lines style 2.
        if (matchId == 3 && stepCount == 1) {
            announcerTurn = true;
        } else {
            announcerTurn = false;
        }
        dialogVisible = true;
        if (!announcerTurn && !announcerActive) {
            AppTHQWWEX.dialogBox = new DialogBox(2);
        } else {
            AppTHQWWEX.dialogBox = new DialogBox(0);
        }
        // Image slot 11 is the one hideDialog frees.
        AppTHQWWEX.dialogBox.setFrame(Assets.dialogFrame, 1, 1, 11);
        DialogBox dialogBox;
        activeScreen = dialogBox = AppTHQWWEX.dialogBox;
        DialogBox textTarget = AppTHQWWEX.dialogBox;
        switch (sequenceType) {
            case 0:
            case 1:
                {
                    if (isSpecialMatch()) {
                        speakerName = new StringBuffer().append(getString(-1)).append(":").toString();
                    } else {
                        speakerName = new StringBuffer().append(getString(186)).append(":").toString();
                    }
                    int textId = -1;
                    // Only match ids 0 and 32 get intro text, taken from string 187 onward via
                    // getRandomBelow(3). All other ids leave textId at -1 and show empty text.
                    if (matchId != 0 && matchId != 32) {
                        if (matchId == 4) {
                            textId = -1;
                        } else if (matchId != 8 && matchId != 11) {
                            if (matchId == 14) {
                                textId = -1;
                            } else if (matchId == 15) {
                                textId = -1;
                            } else if (matchId == 19) {
                                textId = -1;
                            } else if (matchId == 20) {
                                textId = -1;
                            } else if (matchId == 24) {
                                textId = -1;
                            } else if (matchId == 25) {
                                textId = -1;
                            }
                        } else {
                            textId = -1;
                        }
                    } else {
                        textId = 187 + getRandomBelow(3);
                    }
                    if (textId != -1) {
                        setText(getString(textId));
                        replaceToken(AppTHQWWEX.textBuffer, 0, player.name);
                        replaceToken(AppTHQWWEX.textBuffer, 1, opponent.name);
                        // Origins and arenas both index the strings from 106, and match types
                        // index those from 88.
                        replaceToken(AppTHQWWEX.textBuffer, 2, getString(106 + player.origin));
                        replaceToken(AppTHQWWEX.textBuffer, 3, getString(106 + opponent.origin));
                        replaceToken(AppTHQWWEX.textBuffer, 4, getString(106 + arenaIndex));
                        replaceToken(AppTHQWWEX.textBuffer, 5, getString(88 + matchType));
                        StringBuffer textBuffer = AppTHQWWEX.textBuffer;
                        int origin = player.origin;
                        replaceToken(textBuffer, 6, getString(-1));
                        break;
                    }
                    setText("");
                    break;
                }
            case 2:
                // Event types 13 and 15 give the line to the announcer or the opponent; every
                // other event type gives it to the player.
                if (eventType != 13 && eventType != 15) {
                    speakerName = new StringBuffer().append(player.name).append(":").toString();
                } else if (announcerLine) {
                    if (isSpecialMatch()) {
                        speakerName = new StringBuffer().append(getString(-1)).append(":").toString();
                    } else {
                        speakerName = new StringBuffer().append(getString(186)).append(":").toString();
                    }
                } else {
                    speakerName = new StringBuffer().append(opponent.name).append(":").toString();
                }
                // When buildStepText is skipped, the box shows whatever textBuffer already holds.
                if (currentInGameScreen != -1 && !announcerActive) {
                    buildStepText();
                }
                break;
            case 3:
                buildStepText();
                if (playerTurn) {
                    speakerName = new StringBuffer().append(player.name).append(":").toString();
                    break;
                }
                speakerName = new StringBuffer().append(opponent.name).append(":").toString();
                break;
            default:
                break;
        }
        textTarget.setText(AppTHQWWEX.textBuffer.toString());
        requestRepaint();
    }

    private static void hideDialog() {
        dialogVisible = false;
        Object none = null;
        activeScreen = null;
        freeImage(11);
        requestRepaint();
    }

    private static void endSequence() {
        // Matches 27 and 28 end on the entrance camera, and all others on the ring camera.
        if ((matchId != 27 && matchId != 28 ? 0 : 1) != 0) {
            entranceCamera();
        } else {
            ringCamera();
        }
        if (hasEntranceTheme(matchId)) {
            playSound(5, 256);
            entranceRunning = false;
        }
        hideDialog();
    }

    private static void advanceSequence() {
        int next;
        // Finishing step 1 requests state 92 instead of starting step 2.
        if ((next = sequenceStep + 1) == 2) {
            int state = 92;
            nextState = 92;
            return;
        }
        if (sequenceType == 1 && sequenceStep == 1) {
            next = 9;
        }
        startSequenceStep(next);
    }

    private static boolean isSpecialMatch() {
        // Match ids 4 to 7 inclusive.
        if (4 <= matchId && matchId <= 7) {
            return true;
        }
        return false;
    }

    private static int stepElapsed() {
        return CLOCK.getTime() - stepStartTime;
    }

    /** Progress of the current step, from 0 to 1024. */
    private static int stepProgress() {
        // A zero duration counts as already finished and keeps the division below from dividing by
        // zero.
        if (stepDuration < 1) {
            return 1024;
        }
        // Elapsed time is multiplied by 1024 before dividing, so integer division keeps precision.
        // With stepDuration 4000 and 1000 elapsed this gives 1024000 / 4000 = 256.
        return clamp((CLOCK.getTime() - stepStartTime << 10) / stepDuration, 0, 1024);
    }

    static final boolean isSequenceScreen() {
        // Screen 45 and -1 both count as sequence screens.
        if (currentInGameScreen != 45 && currentInGameScreen != -1 && currentInGameScreen != -1 && currentInGameScreen != -1) {
            return false;
        }
        return true;
    }

    private static boolean isStand(int animation) {
        if (animation != 80 && animation != 87 && animation != 88) {
            return false;
        }
        return true;
    }

    /** Picks a stand animation, preferring one the fighter is not already playing. */
    private static int chooseNextStand(FighterAi fighter) {
        int rando;
        if ((rando = getRandomBelow(100)) < 33 && fighter.animation != 80) {
            return 80;
        }
        if (rando < 66 && fighter.animation != 87) {
            return 87;
        }
        if (fighter.animation != 88) {
            return 88;
        }
        if (rando < 84) {
            return 80;
        }
        return 87;
    }

    private static boolean isNormalHp(FighterAi fighter) {
        // currentHealth loses its low 8 bits before being compared with 3.6 percent of maxHealth,
        // rounded down. With maxHealth 1000 the threshold is 36, so currentHealth must be at least
        // 37 << 8 = 9472.
        if (fighter.currentHealth >> 8 > fighter.maxHealth * 36 / 1000) {
            return true;
        }
        return false;
    }

    /**
     * Places the fighter at the first point of the given path of (x, y, z)
     * triples and makes it follow that path.
     * */
    private static void setPosition(int[] path, FighterAi fighter) {
        // Path points are in whole units, and positions carry 7 extra bits, so (3, 0, 4) puts the
        // fighter at x 384 and z 512. The path is kept by reference and its length must be a
        // multiple of 3. A single point gives a segment length of 0.
        fighter.x = path[0] << 7;
        fighter.y = path[1] << 7;
        fighter.z = path[2] << 7;
        fighter.lastX = fighter.x;
        fighter.lastY = fighter.y;
        fighter.pathSegment = 0;
        fighter.path = path;
        fighter.segmentLength = computeDistance(fighter, 0);
    }

    /**
     * Length of the path segment from point j to point j + 1, scaled down by 8.
     * Returns 0 when the path has fewer than two points.
     * */
    private static int computeDistance(FighterAi fighter, int j) {
        if (fighter.path.length / 3 - 1 < 1) {
            return 0;
        }
        // Each coordinate gains 7 bits and the difference loses 3 before squaring, so the result
        // is in sixteenths of a path unit. From (0, 0, 0) to (3, 0, 4) the parts are 48, 0 and 64,
        // giving isqrt(6400) = 80, which is 5 units times 16. Point j + 1 must exist in the path.
        int x = (fighter.path[j * 3] << 7) - (fighter.path[(j + 1) * 3] << 7) >> 3;
        int y = (fighter.path[j * 3 + 1] << 7) - (fighter.path[(j + 1) * 3 + 1] << 7) >> 3;
        int z = (fighter.path[j * 3 + 2] << 7) - (fighter.path[(j + 1) * 3 + 2] << 7) >> 3;
        return isqrt(x * x + y * y + z * z);
    }

    private static void buildStepText() {
        // Each step's line is string textBase plus stepCount, so advancing stepCount moves to the
        // next line.
        setText(getString(textBase + stepCount));
        replaceToken(textBuffer, 0, player.name);
        replaceToken(textBuffer, 1, getString(106 + player.origin));
        // Origin 1 gives string 106, and any other origin gives 107.
        replaceToken(textBuffer, 2, getString(player.origin == 1 ? 106 : 107));
    }

    private static void resetAi() {
        aiAction = 0;
        aiActionTick = 0;
        clearAiHistory();
        // There are thirteen action slots, so aiScores and aiCooldowns must hold at least 13
        // entries.
        for (int slot = 0; slot < 13; slot++) {
            aiCooldowns[slot] = 0;
        }
    }

    /** Scores each of the opponent's possible actions for the current tick. */
    private static void scoreAiActions() {
        FighterAi opponent = AppTHQWWEX.opponent;
        for (int slot = 0; slot < 13; slot++) {
            aiScores[slot] = 0;
        }
        // Before tick 72, only slot 0 is scored.
        if (currentTime < 72) {
            aiScores[0] = 1;
            return;
        }
        // controlMode 6 likewise limits the opponent to slot 0.
        if (opponent.controlMode == 6) {
            aiScores[0] = 1;
            return;
        }
        // The lead is the percentage by which the opponent's momentum exceeds the player's,
        // measured against the opponent's own. Opponent 500 and player 200 give 60; opponent 200
        // and player 500 give -150. A zero opponent momentum yields -100 instead of dividing by
        // zero.
        int lead = opponent.momentum != 0 ? (opponent.momentum - player.momentum) * 100 / opponent.momentum : -100;
        if (currentTime > aiCooldowns[0]) {
            // An idle opponent keeps idling until it has idled for 36 ticks, or 108 ticks at
            // aiLevel 0. Beyond 72 ticks, idling is scored -1 instead of 0.
            if (aiAction == 0 && !aiIdleLongerThan(36 * (aiLevel == 0 ? 3 : 1))) {
                aiScores[0] = 1;
                return;
            }
            if (aiAction == 0 && aiIdleLongerThan(72)) {
                aiScores[0] = -1;
            }
        }
        if (currentTime > aiCooldowns[1]) {
            if (opponent.hasStatus(4) && opponent.hasFlags(1) == player.hasFlags(1)) {
                // Returns without clearing the other slots, so slot 0 may still hold -1 from the
                // idle check.
                aiScores[1] = 1;
                return;
            }
            if (opponent.style == 0 || opponent.style == 2) {
                aiScores[1] += 20;
            }
            if (player.momentum > 800) {
                aiScores[1] += 50;
            }
            if (player.stamina < 200) {
                aiScores[1] += 50;
            }
            if (opponent.hasStatus(1)) {
                aiScores[1] += 30;
            }
            if (player.state == 47 || player.state == 46) {
                aiScores[1] += 30;
            }
            if (player.state == 2 || player.state == 7) {
                aiScores[1] = 0;
            }
        }
        if (currentTime > aiCooldowns[2]) {
            if (player.state == 8) {
                aiScores[2] += 20;
            }
            if (!opponent.hasStatus(1)) {
                aiScores[2] += 30;
            }
            if (opponent.stamina < player.stamina >> 1) {
                aiScores[2] += 30;
            }
            if (player.state == 39 || player.state == 40) {
                aiScores[2] += 30;
            }
            if (aiIdleLongerThan(144) || !opponent.hasFlags(1)) {
                aiScores[2] = 0;
            }
        }
        if (currentTime > aiCooldowns[3] && !opponent.hasStatus(32)) {
            if ((player.state == 2 || player.state == 7) && player.stateEndTick > currentTime) {
                // A forced choice zeroes every slot first, since earlier slots may already hold
                // points. Only slot 3 is left at 1.
                for (int slot = 0; slot < 13; slot++) {
                    aiScores[slot] = 0;
                }
                aiScores[3] = 1;
                return;
            }
            if (player.hasFlags(16384) && opponent.hasFlags(1)) {
                aiScores[3] += 20;
            }
            if (opponent.style == 5 || opponent.style == 1) {
                aiScores[3] += 30;
            }
            if (!opponent.hasFlags(1) || opponent.hasStatus(4)) {
                aiScores[3] = 0;
            }
            // Only the lowest bit of facing is compared; when the two fighters differ there, slot
            // 3 is ruled out.
            if (((player.facing ^ AppTHQWWEX.opponent.facing) & 1) != 0) {
                aiScores[3] = 0;
            }
        }
        if (currentTime > aiCooldowns[4]) {
            if (opponent.hasFlags(30) && opponent.state != 40) {
                aiScores[4] += 20;
            }
            if (!player.hasStatus(1)) {
                aiScores[4] += 20;
            }
            if (player.hasStatus(64)) {
                aiScores[4] += 20;
            }
            if (opponent.style == 1) {
                aiScores[4] += 20;
            }
            if (player.state == 47 || player.state == 46) {
                aiScores[4] += 20;
            }
            if (opponent.hasStatus(4) || !opponent.hasFlags(1) || player.state == 39 || player.state == 40) {
                aiScores[4] = 0;
            }
        }
        if (currentTime > aiCooldowns[5]) {
            if (player.hasStatus(1) && opponent.hasStatus(1) && opponent.state != 8) {
                aiScores[5] += 40;
            }
            if (player.hasStatus(64)) {
                aiScores[5] += 30;
            }
            if (opponent.specialMeter == 1000) {
                aiScores[5] += 40;
            }
            if (opponent.hasStatus(4) || !player.hasStatus(1) || player.state == 2 || player.state == 7) {
                aiScores[5] = 0;
            }
        }
        // targetUnit becomes the first entity flagged 1. With none flagged, slot 6 gets nothing
        // and targetUnit keeps its old value.
        if (currentTime > aiCooldowns[6] && !opponent.hasStatus(4) && (opponent.target.statusBits & 0x1000) == 0) {
            for (int slot = 0; slot < entitiesCount; slot++) {
                if (entityFlags[slot] == 1) {
                    targetUnit = slot;
                    if (opponent.style == 6) {
                        aiScores[6] += 30;
                    }
                    if (matchType == 1) {
                        aiScores[6] += 30;
                    }
                    if (lead < -80) {
                        aiScores[6] += 50;
                    }
                    break;
                }
            }
        }
        if (currentTime > aiCooldowns[7] && opponent.specialMeter < 1000 && !opponent.hasStatus(4)) {
            aiScores[7] += 10;
            if (!player.hasStatus(1)) {
                aiScores[7] += 10;
            }
            if (opponent.style == 3) {
                aiScores[7] += 10;
            }
        }
        if (currentTime > aiCooldowns[8] && (opponent.statusBits & 4) != 0 && !opponent.hasStatus(4)) {
            // Lower stamina raises this score. Stamina 300 adds 70 and stamina 1000 adds 0;
            // stamina above 1000 makes it negative.
            aiScores[8] += 100 - opponent.stamina / 10;
        }
        // Match type 6 never scores slots 9 and 10. Types 1 and 2 always may. Types 0, 3, 4, 5, 7
        // and 8 need the player to carry flag 1, and any other type is excluded. The opponent must
        // also have status 1.
        if (matchType != 6 && (matchType == 1 || matchType == 2
                || (matchType == 0 || matchType == 3 || matchType == 4 || matchType == 5 || matchType == 7 || matchType == 8) && player.hasFlags(1)) && opponent.hasStatus(1)) {
            // Slot 9 needs player state 23 and a match type other than 4 or 5; match type 3 then
            // forces it.
            if (matchType != 4 && matchType != 5 && player.state == 23 && currentTime > aiCooldowns[9]) {
                if (matchType == 3) {
                    // As with slot 3, earlier points are wiped so that only slot 9 remains.
                    for (int slot = 0; slot < 13; slot++) {
                        aiScores[slot] = 0;
                    }
                    aiScores[9] = 1;
                    return;
                }
                aiScores[9] += 10;
                // A lead above 20 adds 20, and above 40 a further 30. So a lead of 50 with player
                // momentum under 100 totals 10 + 20 + 30 + 70 = 130.
                if (lead > 20) {
                    aiScores[9] += 20;
                    if (lead > 40) {
                        aiScores[9] += 30;
                    }
                }
                if (player.momentum < 100) {
                    aiScores[9] += 70;
                }
            } else if (player.state == 24 && currentTime > aiCooldowns[10]) {
                // Reached only when slot 9's conditions fail. Because && binds tighter than ||,
                // match types 5 and 3 force slot 10, and type 4 forces it only when the player's
                // momentum is 0.
                if (matchType == 5 || matchType == 4 && player.momentum == 0 || matchType == 3) {
                    for (int slot = 0; slot < 13; slot++) {
                        aiScores[slot] = 0;
                    }
                    aiScores[10] = 1;
                    return;
                }
                aiScores[10] += 10;
                if (lead > 20) {
                    aiScores[10] += 20;
                    if (lead > 40) {
                        aiScores[10] += 30;
                    }
                }
                if (player.momentum < 100) {
                    aiScores[10] += 70;
                }
            }
        }
        if (currentTime > aiCooldowns[11]) {
            if (opponent.lastAttackTick != -1 && currentTime - opponent.lastAttackTick > 253) {
                // 16777215 (2^24 - 1) far exceeds any other score built here, unless flag 1 below
                // zeroes the slot. A lastAttackTick of -1 skips this boost.
                aiScores[11] += 16777215;
            }
            if (opponent.hasStatus(4)) {
                aiScores[11] += 100;
            }
            if (opponent.hasFlags(1)) {
                aiScores[11] = 0;
            }
        }
    }

    static void setAiCooldown(int ticks) {
        // Checks use a strict >, so with currentTime 100 and 36 ticks the action stays blocked
        // until tick 137.
        aiCooldowns[aiAction] = currentTime + ticks;
    }

    static boolean aiIdleLongerThan(int ticks) {
        if (currentTime - aiActionTick > ticks) {
            return true;
        }
        return false;
    }

    /** Keeps the targeted entity if still flagged, else picks the first flagged one. */
    static void selectAiItem() {
        // targetUnit must index entityFlags. When no entity is flagged, the current action gets a
        // 36-tick cooldown.
        if (entityFlags[targetUnit] == 1) {
            return;
        }
        for (int slot = 0; slot < entitiesCount; slot++) {
            if (entityFlags[slot] == 1) {
                targetUnit = slot;
                return;
            }
        }
        setAiCooldown(36);
    }
}
