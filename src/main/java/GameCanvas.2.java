import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    public static int displayFlags;
    public static GameData gameData;
    private static int stateFlags;
    private static boolean attackPending;
    private static boolean demoMode;
    private static byte[] actionTable;
    private static byte[] frameTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int menuRow;
    private static int bonusLevel;
    private static int[] playerState;
    private static int[][] activeEntities;
    public static int[][] spriteData;
    public static int[][][] units;
    private static int currentSide;
    private static int animTick;
    private static int attackTarget;
    private static int aimTarget;
    private static boolean ballFree;
    private static boolean acted;
    private static int activeMask;
    private static int awayScore;
    private static int hintIndex;
    private static int fireCooldown;
    private static int leaderIndex;
    private static int leaderSide;
    private static int cursorSlot;
    private static int defaultSprite;
    private static int cycle;
    public static int energy;
    public static int energyB;
    private static boolean hasTarget;
    private static boolean damaged;
    private static boolean guardLeft;
    private static boolean attacking;
    private static int bounceHeight;
    private static Image spriteSheet;
    private static int[] sinTable;

    private static void performAction(int[] unit, int action, boolean includeSelf) {
        unit[4] = action;
        int team = unit[0];
        int[][] squad = units[team];
        int active = 0;
        for (int slot = 0; slot < 11; slot++) {
            // unit[5] starts as the count of members in state 3 or above, and flag 4 of the action
            // table adds to it.
            if (squad[slot][32] >= 3) {
                active++;
            }
        }
        unit[5] = active;
        switch (action) {
            case 0:
                resetTurn();
                // The slot pairs in unit[9..30] are read after each layout call, so placement uses
                // the staggered layout and the aim uses the regular one computed after it.
                resetSlotsStaggered(unit);
                for (int slot = 0; slot < 11; slot++) {
                    if (squad[slot][32] < 3) {
                        applyCommand(squad[slot], unit, 0, 0, 0);
                        setPosition(squad[slot], unit[9 + (slot * 2) + 0], unit[9 + (slot * 2) + 1]);
                    }
                }
                resetSlots(unit);
                int teamIndex = unit[0];
                for (int index = 0; index < 11; index++) {
                    if (squad[index][32] < 3) {
                        aimAt(squad[index], unit[9 + (index * 2) + 0], unit[9 + (index * 2) + 1], index);
                    }
                }
                layoutSlots(unit, currentSide, true, false);
                activeEntities[teamIndex] = squad[10];
                return;
            case 1:
                layoutSlots(unit, currentSide, true, false);
                for (int slot = 0; slot < 11; slot++) {
                    if (squad[slot][32] < 4) {
                        applyCommand(squad[slot], unit, 0, 0, 1);
                    }
                }
                activeEntities[team] = squad[10];
                return;
            case 2:
                resetTurn();
                for (int slot = 0; slot < 11; slot++) {
                    applyCommand(squad[slot], unit, 0, 0, 3);
                }
                if (currentSide == team) {
                    applyCommand(squad[9], unit, 0, 0, 7);
                    applyCommand(squad[10], unit, 0, 0, 2);
                    squad[10][27] = 9;
                    squad[10][26] = 9;
                    squad[9][27] = -1;
                    squad[9][26] = -1;
                    if (currentSide == 0) {
                        attackTarget = 9;
                        animTick = 9;
                    }
                }
                activeEntities[team] = squad[10];
                return;
            case 3:
                int cursor = cursorSlot;
                // A roll above 128 keeps the cursor's spot. Otherwise step is 0..24 (roll 128
                // gives 48 * 128 >> 8 = 24), counted in from x 1 or x 95 depending on the cursor's
                // half.
                int roll = nextRandom() & 255;
                int sx;
                int sy;
                if (roll > 128) {
                    sx = squad[cursor][0] >> 16;
                    sy = squad[cursor][1] >> 16;
                } else {
                    int step = (48 * roll) >> 8;
                    if (squad[cursor][0] < 3145728) {
                        sx = 1 + step;
                    } else {
                        sx = 95 - step;
                    }
                    sy = 1;
                    if (unit[6] == 1) {
                        // The line is at y 1, or at 159 when unit[6] is 1.
                        sy = 160 - sy;
                    }
                }
                int px = sx << 16;
                int py = sy << 16;
                applyCommand(squad[cursor], unit, px, py, 4);
                squad[cursor][6] -= cursor;
                for (int slot2 = 5; slot2 < 11; slot2++) {
                    if (squad[slot2][32] < 4) {
                        applyCommand(squad[slot2], unit, px, py, 4);
                        squad[slot2][6] -= slot2;
                    }
                }
                return;
            case 4:
                int start = includeSelf ? 0 : 1;
                for (int slot3 = start; slot3 < 11; slot3++) {
                    applyCommand(squad[slot3], unit, 0, 0, 3);
                }
                return;
            case 5:
                resetSlots(unit);
                for (int slot4 = 0; slot4 < 11; slot4++) {
                    applyCommand(squad[slot4], unit, unit[9 + (slot4 * 2) + 0], unit[9 + (slot4 * 2) + 1], 21);
                    squad[slot4][11] = 21;
                }
                resetSlotsStaggered(unit);
                return;
            case 7:
                updatePlayers(squad, unit, false);
                attackPending = true;
                if (currentSide == team) {
                    int pick = findPlayerIndex(team, 5);
                    // The taker stands 2 units (131072) beyond the ball on the side of the centre
                    // line at 48 where the ball lies.
                    int offset = playerState[0] < 3145728 ? -131072 : 131072;
                    bounceHeight = 0;
                    applyCommand(squad[pick], unit, playerState[0] + offset, playerState[1], 12);
                    activeEntities[team] = squad[pick];
                    return;
                }
                return;
            case 8:
                int index = (currentSide << 1) + team;
                layoutSlots(unit, currentSide, false, false);
                for (int s = 1; s < 11; s++) {
                    applyCommand(squad[s], unit, unit[9 + (s * 2) + 0], unit[9 + (s * 2) + 1], 4);
                }
                if (currentSide == team) {
                    bounceHeight = 0;
                    // With squad[0][24] at ±1, the target lies 4 units (1 << 18) against the
                    // unit's direction.
                    int shift = squad[0][24] << 18;
                    int ty = playerState[1] - shift;
                    applyCommand(squad[0], unit, playerState[0], ty, 14);
                    activeEntities[team] = squad[0];
                    return;
                }
                return;
            case 9:
                updatePlayers(squad, unit, false);
                attackPending = true;
                if (currentSide == team) {
                    int pick2 = findPlayerIndex(team, 5);
                    bounceHeight = 0;
                    int px2 = playerState[0];
                    int tx;
                    // This offset is 2 units to the left of centre but 3 units to the right of it.
                    if (px2 < 3145728) {
                        tx = px2 - 131072;
                    } else {
                        tx = px2 + 196608;
                    }
                    applyCommand(squad[pick2], unit, tx, playerState[1], 22);
                    activeEntities[team] = squad[pick2];
                    return;
                }
                return;
            case 10:
                int index2 = (currentSide << 1) + team;
                layoutSlots(unit, currentSide, false, false);
                for (int s2 = 1; s2 < 11; s2++) {
                    applyCommand(squad[s2], unit, unit[9 + (s2 * 2) + 0], unit[9 + (s2 * 2) + 1], 4);
                }
                if (currentSide == team && includeSelf) {
                    // Target y is 10, or 150 when unit[6] is 0. x 3145728 is 48 in 16.16.
                    int y = 10;
                    if (unit[6] == 0) {
                        y = 160 - y;
                    }
                    bounceHeight = 0;
                    applyCommand(squad[0], unit, 3145728, y << 16, 24);
                    activeEntities[team] = squad[0];
                    return;
                }
                return;
            case 11:
                updatePlayers(squad, unit, false);
                attackPending = true;
                if (currentSide != team) {
                    updateTargets(team);
                    return;
                }
                int pick3 = findPlayerIndex(team, 5);
                bounceHeight = 0;
                applyCommand(squad[pick3], unit, playerState[0], playerState[1] - (squad[pick3][23] << 16), 26);
                activeEntities[team] = squad[pick3];
                return;
            case 12:
                updatePlayers(squad, unit, false);
                if (currentSide == team) {
                    int pick4 = findPlayerIndex(team, 9);
                    int dy = -131072;
                    if (unit[6] == 0) {
                        dy = -dy;
                    }
                    applyCommand(squad[pick4], unit, playerState[0], playerState[1] + dy, 28);
                    activeEntities[team] = squad[pick4];
                    return;
                }
                return;
            case 13:
                for (int slot5 = 10; slot5 >= 0; slot5--) {
                    applyCommand(squad[slot5], unit, 0, 0, 3);
                }
                if (leaderSide == team) {
                    // The target is (-20, 80) in whole units, left of the 0..96 span used
                    // elsewhere.
                    applyCommand(squad[leaderIndex], unit, -1310720, 5242880, 4);
                    return;
                }
                return;
            case 14:
                initSprites(squad, unit);
                if (currentSide == team) {
                    int pick5 = findPlayerIndex(team, 9);
                    resetUnit(squad[pick5], unit, pick5);
                    // Placed at (48, 120) in 16.16.
                    squad[pick5][0] = 3145728;
                    squad[pick5][1] = 7864320;
                    applyCommand(squad[pick5], unit, playerState[0], playerState[1] - 3, 28);
                    activeEntities[team] = squad[pick5];
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void executeTurn(int[] unit) {
        layoutSlots(unit, currentSide, true, false);
        int team = unit[0];
        for (int index = 0; index < 11; index++) {
            if (units[team][index][32] < 4) {
                setPosition(units[team][index], unit[9 + (index * 2) + 0], unit[9 + (index * 2) + 1]);
                applyCommand(units[team][index], unit, 0, 0, 3);
            }
        }
        // After a turn every member counts as active.
        unit[5] = 11;
    }

    private static void resetUnit(int[] unit, int[] target, int side) {
        // Only indices 0..31 are cleared, so unit[32], unit[34], unit[35] and later entries
        // survive.
        for (int index = 0; index < 32; index++) {
            unit[index] = 0;
        }
        unit[12] = side;
        unit[18] = target[6];
        // Each slot and team gets its own activeMask bit. Slot 10 of team 0 takes bit 0 and slot 0
        // of team 1 takes bit 21, so all 22 bits fit in an int.
        unit[7] = 1 << (((10 - side) * 2) + target[0]);
        // unit[24] is +1 when target[6] is 1 and -1 otherwise, and serves as the sign of the
        // unit's direction along y.
        if (unit[18] == 1) {
            unit[24] = 1;
        } else {
            unit[24] = -1;
        }
    }

    private static void resetTurn() {
        hasTarget = false;
        guardLeft = false;
        ballFree = false;
        acted = false;
        attackTarget = -1;
        animTick = -1;
        aimTarget = -1;
        energy = 5;
        hasTarget = false;
        guardLeft = false;
        energyB = 5;
        attacking = false;
        damaged = false;
    }

    // Switches the unit to the given action, using the four-byte entry of the action table.
    private static void applyCommand(int[] unit, int[] target, int x, int y, int action) {
        // Units in state 4 ignore every command. aimAt likewise acts only on states up to 4.
        if (unit[32] == 4) {
            return;
        }
        // Team 0 never takes actions 18 or 19; they become 10.
        if (target[0] == 0 && (action == 18 || action == 19)) {
            action = 10;
        }
        if (action == -1) {
            action = 3;
        }
        // A unit already in action 45 is only moved to (-3, 70) and keeps its action. Entering 45
        // also sets unit[22] to Integer.MIN_VALUE below.
        if (unit[10] == 45) {
            setPosition(unit, -196608, 4587520);
            return;
        }
        // Each action owns four table bytes: unsigned byte 0 goes to unit[17], signed byte 1 to
        // unit[16], byte 2 is the follow-up action in unit[11], and byte 3 holds the flags.
        int offset = action * 4;
        int side = unit[12];
        unit[10] = action;
        unit[17] = actionTable[offset + 0] & 255;
        unit[16] = actionTable[offset + 1];
        unit[11] = actionTable[offset + 2];
        unit[22] = 0;
        unit[8] = 0;
        byte flags = actionTable[offset + 3];
        if ((flags & 1) != 0) {
            aimAt(unit, x, y, side);
        }
        if ((flags & 2) != 0) {
            // XOR with -1 inverts the unit's bit, so this clears it from activeMask.
            activeMask &= unit[7] ^ (-1);
        }
        if ((flags & 4) != 0) {
            target[5]++;
        }
        if ((flags & 8) != 0) {
            if (unit[0] < 3145728) {
                unit[25] = 8;
            } else {
                unit[25] = 24;
            }
        }
        if ((flags & 16) != 0) {
            if (unit[18] == 0) {
                unit[25] = 16;
            } else {
                unit[25] = 0;
            }
        }
        if ((flags & 32) != 0) {
            GameData data = gameData;
            // This gives 18 when musicOn is 1 and 18 - 4 = 14 when it is 0.
            unit[22] = 18 - (((1 - GameData.musicOn) * 18) >> 2);
        }
        if ((flags & 64) != 0) {
            unit[21] = defaultSprite;
        }
        if (action == 3) {
            int dx = (playerState[0] - unit[0]) >> 16;
            int dy = (playerState[1] - unit[1]) >> 16;
            int flag;
            if ((dx * dx) + (dy * dy) < 9) {
                if (unit[18] == 0) {
                    flag = 4;
                } else {
                    flag = 0;
                }
            } else {
                // Adding 16 centres eight 32-step sectors on the main directions. Sectors 3..6
                // give facing 16 and all others give 0.
                int sector = (((approximateAngle(dx, dy) + 16) & 224) >> 5);
                if (sector <= 2 || sector > 6) {
                    flag = 0;
                } else {
                    flag = 4;
                }
            }
            // unit[25] counts 32 steps per full turn, so 16 faces opposite to 0.
            unit[25] = flag << 2;
            activeMask &= unit[7] ^ (-1);
        } else if (action == 1) {
            aimAt(unit, target[9 + (side * 2) + 0], target[9 + (side * 2) + 1], target[0]);
        } else if (action == 21) {
            aimAt(unit, target[9 + (side * 2) + 0], target[9 + (side * 2) + 1], target[0]);
        } else if (action == 16) {
            aimAt(unit, playerState[0], playerState[1], target[0]);
        } else if (action == 7) {
            unit[21] = 9;
        } else if (action == 8) {
            unit[21] = 0;
            unit[30] = 0;
            unit[6] = 10000;
            unit[27] = -1;
            unit[26] = -1;
            unit[28] = -1;
            unit[14] = 1;
            unit[3] = 0;
            energy = 5;
            damaged = false;
            energyB = 5;
            attacking = false;
            guardLeft = false;
            hasTarget = false;
            ballFree = false;
            acted = false;
            if (target[0] == 0) {
                displayFlags &= -17;
                unit[17] = 96;
                activeMask &= unit[7] ^ (-1);
                unit[4] = 0;
            } else {
                // unit[31] gets a random value in -7..8.
                unit[31] = ((nextRandom() & 255) & 15) - 7;
                unit[4] = (unit[24] * (unit[34] & 255)) << 9;
                activeMask |= unit[7];
            }
            playerState[17] = 0;
            playerState[18] = (unit[24] * 2) << 16;
            if (unit[18] == 0) {
                unit[25] = 16;
            } else {
                unit[25] = 0;
            }
        } else if (action == 10) {
            if (target[0] == 0) {
                unit[6] = 10000;
                if ((activeMask & unit[7]) == 0) {
                    displayFlags &= -17;
                    unit[17] = 96;
                    unit[3] = 0;
                    unit[4] = 0;
                    if (unit[18] == 0) {
                        unit[25] = 16;
                    } else {
                        unit[25] = 0;
                    }
                }
            } else {
                int[] other = activeEntities[target[0] ^ 1];
                int tx;
                int ty;
                if ((activeMask & other[7]) != 0) {
                    // A moving opponent is led by 16 times its velocity.
                    tx = other[0] + (other[3] << 4);
                    ty = other[1] + (other[4] << 4);
                } else {
                    tx = other[0];
                    ty = other[1];
                }
                unit[20] = other[25];
                aimAt(unit, tx, ty, target[0]);
            }
        } else if (action == 39 || action == 40) {
            // The speed byte is doubled only for this aim and then restored, so only the velocity
            // and unit[6] see the higher speed. Action 34 does the same with 1.5: 40 becomes 60,
            // giving unit[35] = 32768 / 60 = 546.
            int saved = unit[34];
            unit[34] = (unit[34] & 255) << 1;
            unit[35] = 32768 / unit[34];
            aimAt(unit, x, y, unit[12]);
            unit[34] = saved;
            unit[35] = 32768 / (saved & 255);
        } else if (action == 18 || action == 19 || action == 35) {
            int tx2;
            int ty2;
            if (action == 18 || action == 35) {
                if (playerState[11] == 0) {
                    tx2 = playerState[0] + (playerState[3] << 2);
                    ty2 = playerState[1] + (playerState[4] << 2);
                } else {
                    tx2 = playerState[0];
                    ty2 = playerState[1];
                }
            } else {
                int[] other2 = activeEntities[target[0] ^ 1];
                if ((activeMask & other2[7]) != 0) {
                    tx2 = other2[0] + (other2[3] << 4);
                    ty2 = other2[1] + (other2[4] << 4);
                } else {
                    tx2 = other2[0];
                    ty2 = other2[1];
                }
            }
            aimAt(unit, tx2, ty2, target[0]);
            unit[6] = 100;
            unit[20] = 40000;
            unit[21] = 8;
        } else if (action == 30) {
            activeMask |= unit[7];
            int angle = unit[25] << 3;
            // The shift here is 8 against 7 in aimAt, so the unit runs at half its aimed speed
            // along its facing, which is unit[25] * 8 on the 256-step circle.
            unit[3] = (sinTable[angle] * (unit[34] & 255)) >> 8;
            unit[4] = (sinTable[(angle + 64) & 255] * (unit[34] & 255)) >> 8;
            unit[6] = 13;
        } else if (action == 13) {
            playerState[11] = 1;
            playerState[0] = unit[0];
            playerState[1] = unit[1];
            playerState[2] = 294912;
            unit[14] = 1;
        } else if (action == 34) {
            int saved2 = unit[34];
            unit[34] = ((unit[34] & 255) * 3) >> 1;
            unit[35] = 32768 / unit[34];
            aimAt(unit, x, y, unit[12]);
            unit[34] = saved2;
            unit[35] = 32768 / (saved2 & 255);
        } else if (action == 4 && unit[12] == 0 && (y < 0 || y >= 10485760)) {
            if (y < 0) {
                aimAt(unit, x, 100, side);
            } else {
                aimAt(unit, x, 10420224, side);
            }
        }
        if (action == 45) {
            unit[22] = Integer.MIN_VALUE;
        }
    }

    private static void setPosition(int[] unit, int x, int y) {
        unit[0] = x;
        unit[1] = y;
    }

    private static void aimAt(int[] unit, int x, int y, int side) {
        if (unit[32] <= 4) {
            int dx = (x - unit[0]) >> 16;
            int dy = (y - unit[1]) >> 16;
            int dist = integerSqrt((dx * dx) + (dy * dy));
            int angle = approximateAngle(dx, dy);
            // unit[35] holds 32768 / speed, so unit[6] is dist * 128 / speed. Dist 30 at speed 64
            // gives 60.
            unit[6] = (dist * unit[35]) >> 8;
            unit[3] = (sinTable[angle] * (unit[34] & 255)) >> 7;
            unit[4] = (sinTable[(angle + 64) & 255] * (unit[34] & 255)) >> 7;
            // unit[8] gets a random 0, 4, 8 or 12.
            unit[8] = (nextRandom() & 3) << 2;
            // The 256-step angle is snapped to one of eight directions, stored as 0, 4, ..., 28.
            unit[25] = (((angle + 16) & 224) >> 3) & 31;
            activeMask |= unit[7];
        }
    }

    private static void turnToward(int[] unit, int x, int y, int side) {
        int dx = (x - unit[0]) >> 16;
        int dy = (y - unit[1]) >> 16;
        int dist = integerSqrt((dx * dx) + (dy * dy));
        int angle2 = approximateAngle(dx, dy);
        // Unlike aimAt, this leaves unit[8] and activeMask untouched.
        int diff = ((((angle2 + 16) & 224) >> 3) - unit[25]) & 31;
        if (diff >= -8 && diff <= 8) {
            unit[6] = (dist * unit[35]) >> 8;
            unit[3] = (sinTable[angle2] * (unit[34] & 255)) >> 7;
            unit[4] = (sinTable[(angle2 + 64) & 255] * (unit[34] & 255)) >> 7;
            unit[25] = (((angle2 + 16) & 224) >> 3) & 31;
        }
    }

    private static void planMove(int[] unit, int angle, int power, boolean force) {
        playerState[3] = (sinTable[angle] * power) >> 7;
        playerState[4] = (sinTable[(angle + 64) & 255] * power) >> 7;
        playerState[5] = 0;
        awayScore = 5;
        hintIndex = unit[7];
        unit[14] = 0;
        // Units above 40 in unit[2] continue with the follow-up action from the table. Others take
        // 38 when forced and 44 otherwise.
        if (unit[2] > 40) {
            applyCommand(unit, spriteData[currentSide], 0, 0, unit[11]);
        } else if (force) {
            applyCommand(unit, spriteData[currentSide], 0, 0, 38);
        } else {
            applyCommand(unit, spriteData[currentSide], 0, 0, 44);
        }
        playerState[11] = 0;
        // resetTurn runs last, so energy and the turn flags are cleared after every move.
        resetTurn();
    }

    // Chooses the direction, strength and lift of a kick towards the goal and starts it.
    private static boolean chooseMove(int[] unit, int side, int spread, boolean forced) {
        // energy must be read before planMove, because planMove ends with resetTurn, which sets it
        // back to 5.
        int charge = energy;
        energy = 5;
        damaged = false;
        // Either bit in 0xc0000 selects an aimed shot, which takes its angle from menuRow instead
        // of from the goal.
        int shotMode = (stateFlags & 0xc0000) != 0 ? 1 : 0;
        int lob;
        // Side 1 lobs only on a random 20-in-64 chance. Any lob also needs charge under 30 and
        // neither a forced nor an aimed shot.
        if (shotMode == 0 && !forced && (side != 1 || (nextRandom() & 63) < 20)) {
            lob = charge < 30 ? 1 : 0;
        } else {
            lob = 0;
        }
        int angle;
        int outOfRange;
        int dist;
        if (shotMode != 0) {
            int base = 0;
            if (!demoMode) {
                base = 128 * (1 - unit[18]);
            }
            if (menuRow > 0 && menuRow < 55) {
                // menuRow is stored back scaled by 1.5, so every call with a value in 1..54 raises
                // it again. For example, 40 becomes 60.
                menuRow = (menuRow * 3) >> 1;
            }
            if ((playerState[1] >> 16) < 80) {
                angle = (base - menuRow) & 255;
            } else {
                angle = (base + menuRow) & 255;
            }
            outOfRange = 0;
            dist = 0;
        } else {
            // The aim is the goal mouth at x 48, with spread pushed away from the centre. Goal y
            // is 0 or 160 depending on unit[18].
            int dx = 48 - (unit[0] >> 16);
            int aimX;
            if (dx > 0) {
                aimX = dx + spread;
            } else {
                aimX = dx - spread;
            }
            int dy;
            if (unit[18] == 0) {
                dy = -(unit[1] >> 16);
            } else {
                dy = 160 - (unit[1] >> 16);
            }
            dist = integerSqrt((dy * dy) + (aimX * aimX));
            // A goal more than 100 units away in y is out of range. The kick then keeps the
            // current facing, drops the charge, goes at half speed, gets extra lift and is not
            // counted in matchStats.
            outOfRange = dy >= -100 && dy <= 100 ? 0 : 1;
            angle = approximateAngle(aimX, dy);
            // turn is folded into 0..128 of the 256-step circle. Unless forced, anything over 64,
            // a quarter turn, keeps the current facing.
            int turn = angle - (unit[25] << 3);
            if (turn < 0) {
                turn = -turn;
            }
            if (turn > 128) {
                turn = 256 - turn;
            }
            // This parses as (!forced && turn > 64) || outOfRange != 0.
            if (!forced && turn > 64 || outOfRange != 0) {
                angle = unit[25] << 3;
            }
        }
        if (outOfRange != 0) {
            charge = 0;
        } else {
            GameData data = gameData;
            GameData.matchStats[2 + side]++;
        }
        if (shotMode != 0) {
            // Power scales the speed byte in bits 16..23 of unit[34] by charge / 35, plus one.
            // Speed 100 gives 101 with charge 35 and 201 with charge 70.
            planMove(unit, angle, ((((unit[34] >> 16) & 255) * ((charge << 16) / 70)) >> 15) + 1, true);
        } else if (outOfRange != 0) {
            planMove(unit, angle, ((unit[34] >> 16) & 255) >> 1, true);
        } else {
            planMove(unit, angle, (unit[34] >> 16) & 255, true);
        }
        // A kick starting below 2 units (131072) in playerState[2] gets a playerState[5] of 69632,
        // which is 1.0625 in 16.16.
        if (playerState[2] < 131072) {
            playerState[5] = 69632;
        }
        if (shotMode != 0) {
            if (bonusLevel != 0) {
                playerState[5] = 86016 + (charge << 8);
            }
            if ((nextRandom() & 255) > 180 && charge > 52) {
                playerState[5] += (8192 + charge) << 3;
            }
        } else if (lob != 0 || outOfRange != 0) {
            // For any positive dist the quotient is exactly 4096, so lift is (4096 + 768) * 24 =
            // 116736, and the stored value adds a sixteenth to give 124032. Out of range, lift is
            // first raised to 175104.
            int lift = ((((dist << 14) / ((dist << 6) >> 4)) + 768) * 12288) >> 9;
            if (outOfRange != 0) {
                lift = (lift * 3) >> 1;
            }
            playerState[5] = lift + (lift >> 4);
        }
        playerState[12] = 0;
        return true;
    }

    private static boolean approachTarget(int[] unit, int team, int[] target) {
        int ux = unit[0];
        int uy = unit[1];
        int tx = target[0];
        int ty = target[1];
        // fade is 20 at y 80 and falls to 0 at y 0 or 160: sqrt(6400 - 0) = 80, shifted right by
        // 2.
        int fade = integerSqrt(6400 - (((playerState[1] >> 16) - 80) * ((playerState[1] >> 16) - 80))) >> 2;
        int goalY = unit[18] == 0 ? 0 : 160;
        int dir = approximateAngle(48 - (target[0] >> 16), goalY - (target[1] >> 16));
        int ox = fade * sinTable[dir];
        int oy = fade * sinTable[dir + 64 & 255];
        int heading = approximateAngle((((tx - ux) + ox) >> 16), (((ty - uy) + oy) >> 16));
        int cosH = sinTable[heading & 255];
        int sinH = sinTable[(heading + 64) & 255];
        int relX = ((tx - ux) + ox) >> 16;
        int proj = (relX * cosH) + ((((ty - uy) + oy) >> 16) * sinH);
        int dist = proj >> 16;
        applyCommand(target, spriteData[team], ux + (cosH * (dist + 2)), uy + (sinH * (dist + 2)), 34);
        int reach = target[6];
        if (reach < 5) {
            reach = 5;
        }
        target[21] = 50;
        int power = (((proj / (reach << 16)) * 8) + 15) & 255;
        int power2 = power + (((((proj >> 1) * (proj >> 17)) * 3) >> 1) >> 16);
        int maxPower = ((unit[34] >> 16) & 255) * 7 >> 2;
        if (power2 > maxPower) {
            power2 = maxPower;
        }
        // The floor is applied after the cap, so it wins when maxPower is below 150. The power
        // passed on is then 150 * 5 / 4 = 187.
        if (power2 < 150) {
            power2 = 150;
        }
        planMove(unit, heading, (power2 * 5) / 4, false);
        playerState[12] = 1;
        return true;
    }

    private static void attackUnit(int[] unit, int team, int offset, int index) {
        int reverse = offset < 0 ? 1 : 0;
        if (reverse == 0) {
            // A given power is raised by half, so 40 becomes 60.
            offset = (offset * 3) >> 1;
        }
        int prevEnergy = energy;
        energyB = 5;
        ballFree = false;
        guardLeft = false;
        attacking = false;
        if (currentSide == 1) {
            fireCooldown = -1;
        }
        int[] defender = units[team][index];
        // The aim point leads the defender by defender[18] * 2 units in y, and not at all when the
        // power comes from the distance.
        int lead = reverse != 0 ? 0 : defender[18] * 2 << 16;
        int dx = (defender[0] - playerState[0]) >> 16;
        int dy = ((defender[1] + lead) - playerState[1]) >> 16;
        int dir = approximateAngle(dx, dy);
        int d2 = (dx * dx) + (dy * dy);
        int boost = 0;
        int offset2 = 0;
        // Lift is given only to passes longer than 20 units (d2 above 400) or to distance-derived
        // ones.
        if (d2 > 400 || reverse != 0) {
            int dist = integerSqrt(d2);
            if (reverse != 0) {
                // a negative power means the power follows from the distance
                offset = dist << 6 >> 4;
                // Power becomes dist * 4, clamped to 4..100. Dist 10 gives 40, ratio 10 << 14 / 40
                // = 4096, plus 768, so boost is 4864 * 24 = 116736, and the move runs at double
                // power, 80.
                if (offset < 4) {
                    offset = 4;
                }
                if (offset > 100) {
                    offset = 100;
                }
            }
            int ratio = (dist << 14) / offset;
            if (reverse != 0) {
                ratio += 768;
                offset <<= 1;
            }
            boost = (ratio * 12288) >> 9;
        }
        planMove(unit, dir, offset, false);
        playerState[5] = boost;
        applyCommand(defender, spriteData[team], 0, 0, 7);
        if (reverse != 0) {
            defender[21] = 72;
            defender[22] = 72;
        }
        playerState[12] = 1;
    }
}
