import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    public static int displayFlags;
    public static GameScreen gameData;
    public static SoundPlayer soundPlayer;
    private static int stateFlags;
    private static Image spriteSheet;
    private static byte[] frameTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int menuRow;
    private static int bonusLevel;
    private static int[] playerState;
    private static int[][] activeEntities;
    public static int[][] spriteData;
    public static int[][][] units;
    private static byte[][] boardCells;
    private static int[][] ballPaths;
    private static int[] entityPieceSlot;
    private static byte[] slotCounts;
    private static int[] entityAngleBin;
    private static byte[] angleCounts;
    private static int currentSide;
    private static boolean facingTarget;
    private static int stepCounter;
    private static int activeMask;
    private static int awayScore;
    private static int hintIndex;
    private static int fireCooldown;
    private static int cooldown;
    private static int lastKeyBits;
    private static int cornerCount;
    private static boolean aiEnabled;
    private static int weightTotal;
    /**
     * Indexed by the slot (tx + 2) >> 2 & 7. weightTotal is the sum of these weights over every
     * opponent that holds a slot, so it must change together with slotCounts.
     */
    private static byte[] pieceWeights = {50, 50, 30, 10, 10, 10, 30, 50};
    private static int currentSlot;
    private static int angleStep;
    private static int cycle;
    private static boolean acted;
    private static boolean halted;
    private static int pendingState;
    private static int bounceHeight;
    private static boolean chasing;
    private static Image auxImage;
    private static int[] sinTable;
    /**
     * Maps the four direction key bits to one of eight directions. Unused key combinations map to
     * 0. Shifting by 5 gives a 256-step angle, e.g. 5 -> 160.
     */
    private static byte[] directionMap = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
    private static int cycleIndex;
    private static int candidateCount;
    /**
     * Slot 0 is a fixed entry (distance 500) that the sort never moves, and candidates fill from
     * 1. At most 10 are found, so no more than 11 of the 12 entries are used.
     */
    private static int[] candidateDistances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] candidateIndices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Runs when an entity reaches the ball and returns the new value of chasing. It returns true
     * to leave the ball loose, including after a deflection or a chip. It returns false once the
     * entity has taken the ball.
     */
    private static boolean updateEntityAi(int[] entity, int mode) {
        if (entity[32] == 4) {
            return true;
        }
        if (entity[12] == 0) {
            if (playerState[14] == 1) {
                playerState[14] = 0;
                return true;
            }
            // Speeds are reduced to 1/256 before squaring so the squares fit in an int. For
            // example, 0x18000 on both axes gives 384² + 384² = 294912, which is over 200000.
            int ldist = playerState[3] >> 8;
            int lhdist = playerState[4] >> 8;
            ldist *= ldist;
            lhdist *= lhdist;
            int diff = (nextRandom() >> 8) & 255;
            // 17 of the 256 values, so about one touch in 15 is ignored outright.
            if (diff <= 16) {
                return true;
            } else if (((nextRandom() & 255) < 128) && ((ldist + lhdist) > 200000)) {
                currentSide = mode;
                playerState[3] = ((nextRandom() & 255) > 128) ? -playerState[3] : playerState[3];
                playerState[4] = ((nextRandom() & 255) > 128) ? -playerState[4] : playerState[4];
                playerState[5] += 0x00001000;
                // Marks a deflection, so the very next touch clears this flag at the top and lets
                // the ball pass once more.
                playerState[14] = 1;
                return true;
            }
        } else {
            playerState[14] = 0;
            if (entity[22] > 0 && entity[10] != 7) {
                return true;
            }
        }
        if (mode == 1) {
            // (dy >> 8)² >> 16 is the squared distance in whole pixels, so under 20 means within
            // about 4 pixels.
            int dx = (units[0][0][1] - entity[1]) >> 8;
            dx *= dx;
            if ((dx >> 16) < 20) {
                entity[2] = 0x0080;
            }
        }
        boolean chip = false;
        if (entity[12] != 0 && entity[2] != 0 && playerState[2] > 0x00018000) {
            chip = true;
        }
        playerState[14] = 0;
        currentSlot = entity[33];
        angleStep = entity[12];

        // Cleared so that the previous holder, whose [7] resetAttack stored here, is no longer
        // skipped by the pickup test in updateEntities.
        hintIndex = -1;

        currentSide = mode;
        playerState[11] = 1;
        playerState[12] = 0;
        playerState[5] = 0;
        playerState[3] = 0;
        playerState[4] = 0;

        entity[14] = 1;

        activeEntities[mode] = entity;
        resetTurn();
        if (chip) {
            applyTimedCommand(entity, mode, 4, true);
            entity[11] = 3;
            return true;
        }
        playerState[2] = 0;
        if (entity[12] == 0) {
            // Under these state bits the ball is held 3 pixels above the entity in y, not played.
            if ((stateFlags & 0x100800) != 0) {
                playerState[0] = entity[0];
                playerState[1] = entity[1] - 0x00030000;
                if (entity[10] >= 39 && entity[10] <= 42) {
                    if (GameScreen.languageChoice == 0) {
                        SoundPlayer.playSfx(3, false);
                    }
                }
            } else {
                int fm = 16;
                if (spriteData[mode][6] == 1) {
                    fm = 32 - fm;
                }
                playerState[9] = 12;
                playerState[10] = fm;
                boolean ismess = false;
                if (entity[10] < 39 || entity[10] > 42) {
                    ismess = true;
                }
                performAction(spriteData[0], 10, ismess);
                performAction(spriteData[1], 10, ismess);
                // This replaces every other state bit, not just adds 0x2000.
                stateFlags = 0x2000;
                if (!ismess) {
                    if (GameScreen.languageChoice == 0) {
                        SoundPlayer.playSfx(3, false);
                    }
                }
            }
        } else if (entity[16] != 1) {
            applyCommand(entity, spriteData[mode], 0, 0, 8);
        }
        return false;
    }

    /**
     * Does nothing unless the ball is held (playerState[11] == 1). Afterwards the releasing
     * entity's [7] sits in hintIndex, so it cannot pick the ball straight back up.
     */
    private static void resetAttack() {
        if (playerState[11] == 1) {
            int owner = currentSide;

            playerState[5] = 0;
            playerState[3] = 0;
            playerState[4] = 0;

            playerState[11] = 0;

            activeEntities[owner][14] = 0;
            awayScore = 0x0005;

            hintIndex = activeEntities[owner][7];
        }
    }

    public static void drawSpriteFrame(Graphics g, Image sheet, byte[] frames, int index,
            int x, int y, boolean isrev) {
        // compact frames hold 4 bytes (clip size, sheet offset), full ones add a 2-byte anchor
        int frameOffset = index * (isrev ? 4 : 6);
        // The anchor is subtracted so that (x, y) names the anchor point. All bytes are read
        // unsigned, 0..255.
        if (!isrev) {
            x -= frames[frameOffset + 4] & 0xff;
            y -= frames[frameOffset + 5] & 0xff;
        }
        g.setClip(x, y, frames[frameOffset + 0] & 0xff, frames[frameOffset + 1] & 0xff);
        // The clip limits drawing to the frame rectangle while the whole sheet is shifted under
        // it. Anchor 20 is TOP | LEFT. The clip stays set after return.
        g.drawImage(sheet, x - (frames[frameOffset + 2] & 0xff),
                y - (frames[frameOffset + 3] & 0xff), 20);
    }

    private static void scanNearbyEntities() {
        cycleIndex = 1;
        fireCooldown = 27;

        candidateCount = 1;
        candidateDistances[0] = 500;
        // The probe point sits 15 pixels along units[0][0][24] from the ball.
        int bpx = (playerState[0]) >> 16;
        int bpy = (playerState[1]) >> 16;
        int diff = units[0][0][24];
        bpy = bpy - 15 * diff;
        for (int i = 1; i < 11; i++) {
            int[] ot = units[0][i];
            if (ot[32] == 4) {
                continue;
            }
            if (ot[22] != 0) {
                continue;
            }
            int opx = (ot[0]) >> 16;
            int opy = (ot[1]) >> 16;
            int dx = (opx - bpx) * (opx - bpx);
            dx += (opy - bpy) * (opy - bpy);
            // 1600 is 40 pixels, squared.
            if (dx < 1600) {
                candidateIndices[candidateCount] = i;
                candidateDistances[candidateCount] = dx;
                candidateCount++;
            }
        }
        // With nothing in range, candidateCount stays 1 and only the fixed entry is valid.
        if (candidateCount == 1) {
            return;
        }
        sortByDistance(candidateCount, candidateDistances, candidateIndices);
        // Keeps the fixed entry plus the three nearest.
        if (candidateCount > 4) {
            candidateCount = 4;
        }
    }

    public static void sortByDistance(int count, int[] distances, int[] indices) {
        // insertion sort from index 1 upwards, index 0 is left in place
        for (int i = 2; i < count; i++) {
            // The strict > keeps equal distances in scan order. A count of 2 or less changes
            // nothing.
            int j = i;
            int orig = distances[j];
            int pl = indices[j];
            while ((j > 1) && (distances[j - 1] > orig)) {
                distances[j] = distances[j - 1];
                indices[j] = indices[j - 1];
                j--;
            }
            distances[j] = orig;
            indices[j] = pl;
        }
    }

    private static void pickTarget(int mode, int index, int ctrl) {
        bounceHeight++;
        // The first 17 calls report no choice (-1). The 18th picks the nearest team mate. Later
        // calls only move the choice by direction key.
        if (bounceHeight < 18) {
            pendingState = -1;
        } else if (bounceHeight == 18) {
            int diff = 0;
            int originX = units[mode][index][0];
            // Roughly three times in four (191 of 256), side 1 measures from x = 48 instead of the
            // entity's own x.
            if ((mode == 1) && ((nextRandom() & 255) > 64)) {
                originX = 48 << 16;
            }
            int originY = units[mode][index][1];
            // If no team mate qualifies, diff stays 0 and 0 is reported.
            int leastDist = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                if (i == index) {
                    continue;
                }
                if (units[mode][i][32] >= 3) {
                    continue;
                }
                int tdx = (units[mode][i][0] - originX) >> 16;
                int tdy = (units[mode][i][1] - originY) >> 16;
                int dx = tdx * tdx + tdy * tdy;
                if (dx < leastDist) {
                    leastDist = dx;
                    diff = i;
                }
            }
            pendingState = diff;
        } else if (((ctrl & 0xf) != 0) && (mode != 1)) {
            // move the selection to the nearest team mate in the pressed direction
            int last = pendingState;
            // Reached only after the 18th call has stored an index in pendingState.
            int px = units[mode][last][0] >> 16;
            int py = units[mode][last][1] >> 16;
            int swait = 1;
            int swaith = 1;
            int manc = 0;
            // Only a single key bit moves the choice. Any combination leaves both divisors at 1
            // and looks toward larger x.
            if (ctrl == 1) {
                swait = -4;
            }
            if (ctrl == 2) {
                swait = 4;
            }
            if (ctrl == 4) {
                swaith = 4;
                manc = 1;
            }
            if (ctrl == 8) {
                swaith = -4;
                manc = 1;
            }

            int diff = -1;
            int dd = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                if (i == index) {
                    continue;
                }
                if (i == last) {
                    continue;
                }
                if (units[mode][i][32] >= 3) {
                    continue;
                }
                // Dividing the pressed axis by ±4 picks its direction and shrinks its weight 16
                // times in the squared sum. For example, a mate 20 pixels ahead and 4 across
                // scores 5² + 4² = 41. Less than 4 pixels ahead truncates to 0 and is skipped.
                int disx = (((units[mode][i][0] >> 16) - px) / swait);
                int disy = (((units[mode][i][1] >> 16) - py) / swaith);
                if ((manc == 0) ? (disx <= 0) : (disy <= 0)) {
                    continue;
                }
                int dis = disx * disx + disy * disy;
                if (dis < dd) {
                    diff = i;
                    dd = dis;
                }
            }
            if (diff != -1) {
                pendingState = diff;
            }
        }
    }

    /**
     * Returns -1 when halted or when no choice is confirmed. With kind 0, the key bits are used up
     * here and cleared.
     */
    private static int findTargetIndex(int[] entity, int kind, int mode) {
        int diff = -1;
        if (!halted) {
            if (kind == 0) {
                cornerCount = entity[12];
                pickTarget(0, cornerCount, displayFlags);
                if ((displayFlags & 0x0010) != 0) {
                    diff = pendingState;
                }
                displayFlags = 0;
            } else {
                pickTarget(1, entity[12], 0);
                if ((spriteData[0][5] + spriteData[1][5]) >= mode) {
                    diff = pendingState;
                }
            }
        }
        return diff;
    }

    private static void issueOrder(int mode, int index, int ctrl) {
        if (index == -1) {
            return;
        }
        // The previously active entity gets command 3 when control moves away, unless its [22]
        // timer is running.
        if (activeEntities[mode][12] != index) {
            if (activeEntities[mode][22] == 0) {
                applyCommand(activeEntities[mode], spriteData[mode], 0, 0, 3);
            }
            activeEntities[mode] = units[mode][index];
        }
        int entityState = activeEntities[mode][10];
        // Entities in these states keep their current action and get no new command.
        if ((entityState == 10) || (entityState == 11) || (entityState == 18)
                || (entityState == 19) || (entityState == 30) || (entityState == 7)
                || (entityState == 38) || (entityState == 44)) {
            return;
        }
        applyCommand(activeEntities[mode], spriteData[mode], 0, 0, ctrl);
    }

    private static void steerEntity(int[] entity, boolean isFastBall) {
        if ((displayFlags & 0xf) == 0) {
            return;
        }
        // While cooldown runs, holding the same keys does nothing. A different key combination is
        // taken at once.
        if ((cooldown > 0) && (lastKeyBits == (displayFlags & 0xf))) {
            return;
        }
        int offset = directionMap[displayFlags & 0xf];
        int sqc = entity[25] >> 2;
        if ((activeMask & entity[7]) != 0) {
            // a turn of two steps around the eight directions is taken one step at a time
            int diff = offset - sqc;
            // A difference of ±6 is a wrap of ±2 past 7 -> 0. A single step or a reversal (4
            // apart) is applied directly.
            if ((offset == 1) && (sqc == 7)) {
                diff = 2;
            }
            if ((offset == 7) && (sqc == 1)) {
                diff = -2;
            }
            if ((offset == 0) && (sqc == 6)) {
                diff = 2;
            }
            if ((offset == 6) && (sqc == 0)) {
                diff = -2;
            }
            int absDiff = diff;
            if (absDiff < 0) {
                absDiff = -absDiff;
            }
            if (absDiff == 2) {
                if (diff > 0) {
                    offset = (sqc + 1) & 7;
                } else {
                    offset = (sqc - 1) & 7;
                }
                cooldown = 3;
                lastKeyBits = (displayFlags & 0xf);
            }
        }
        // Set even when the direction turns out unchanged below.
        entity[6] = 10000;

        if (((activeMask & entity[7]) != 0) && (offset == sqc)) {
            return;
        }
        entity[17] = 32;
        activeMask |= entity[7];

        // 8 directions times 32 gives a 256-step angle. [25] holds the direction times 4, so >> 2
        // recovers it, e.g. 5 -> 160 -> 20 -> 5.
        int angle = offset << 5;
        entity[25] = angle >> 3;
        // Adding 64 to the angle is a quarter turn of the 256-entry table. A speed byte of 128
        // gives the full table amplitude.
        entity[3] = (sinTable[angle] * (entity[34] & 0xff)) >> 7;
        entity[4] = (sinTable[(angle + 64) & 0xff] * (entity[34] & 0xff)) >> 7;
        if (!isFastBall) {
            return;
        }
        int surge = 2;
        if ((activeMask & entity[7]) != 0) {
            surge = 3;
        }
        playerState[17] = sinTable[angle] * surge;
        playerState[18] = sinTable[(angle + 64) & 0xff] * surge;
    }

    /**
     * Positions are 16.16 fixed point. Only a ball not held (playerState[11] == 0) moves.
     */
    private static void updatePlayerPhysics() {
        if (playerState[11] == 0) {
            int level = playerState[1] >> 16;
            int goffest = playerState[2];

            playerState[5] -= 0x3000;
            playerState[0] += playerState[3];
            playerState[1] += playerState[4];
            playerState[2] += playerState[5];

            if (playerState[2] <= 0) {
                playerState[2] = 0;
                // On landing, vertical speed reverses and keeps 11/16 of its size.
                playerState[5] = -((playerState[5] * 11) >> 4);
            }
            if (playerState[2] == 0) {
                // On the ground, speed drops to 60/64 per tick.
                playerState[3] = (playerState[3] * 60) >> 6;
                playerState[4] = (playerState[4] * 60) >> 6;
            }
            int ix = (playerState[0] >> 16) - 48;
            int iy = playerState[1] >> 16;
            // Compares with the previous y, so this fires only on the tick y crosses 0 or 160.
            if (((iy < 0) && (level >= 0))
                    || ((iy >= 160) && (level < 160))) {
                if (playerState[2] < 0x00060000) {
                    // Below height 6, the 2-pixel bands at ix -9..-8 and 8..9 throw the ball back.
                    // It is set on the line, x speed keeps 3/4 and y speed reverses at 3/4.
                    if (((ix <= -8) && (ix > -10))
                            || ((ix < 10) && (ix >= 8))) {
                        if (iy < 0) {
                            playerState[1] = 0x00000000;
                        } else {
                            playerState[1] = 0x009F0000;
                        }
                        playerState[3] = (playerState[3] * 3) >> 2;
                        playerState[4] = -((playerState[4] * 3) >> 2);
                    }
                }
            }
            // A ball that was at least 6 high and drops below that within 5 pixels past the line
            // and |ix| <= 10 is put back at 6, with vertical speed reversed at 3/4.
            if (((((iy < 0) && (iy >= -5))
                    || ((iy >= 160) && (iy <= 165)))
                    && (ix >= -10) && (ix <= 10)) && (goffest >= 0x00060000)) {
                if (playerState[2] < 0x00060000) {
                    playerState[2] = 0x00060000;
                    playerState[5] = -((playerState[5] * 3) >> 2);
                }
            }
        }
        if (playerState[1] > 80 << 16) {
            playerState[13] = spriteData[0][6];
        } else {
            playerState[13] = spriteData[0][6] ^ 1;
        }
    }

    private static void updateScroll() {
        if ((displayFlags & 1) == 1) {
            menuRow -= 3;
        }
        if ((displayFlags & 2) == 2) {
            menuRow += 3;
        }
        // menuRow stays in -30..30 in steps of 3, and bonusLevel in 0..55 in steps of 5.
        if (menuRow < -30) {
            menuRow = -30;
        }
        if (menuRow > 30) {
            menuRow = 30;
        }

        if ((displayFlags & 4) != 0) {
            bonusLevel += 0x0005;
        }
        if ((displayFlags & 8) != 0) {
            bonusLevel -= 0x0005;
        }
        if (bonusLevel < 0) {
            bonusLevel = 0;
        }
        if (bonusLevel > 55) {
            bonusLevel = 55;
        }
    }

    private static void updateAiTargets(int order, int isset, int num) {
        int opposingIdx = -1;
        int alignedIdx = -1;
        int nearestOwnIdx = -1;

        // Distances are squared pixels, so 40000 means nothing nearer than 200 pixels was found.
        int opposingDist = 40000;
        int alignedDist = 40000;
        int nearestOppDist = 40000;
        int nearestOwnDist = 40000;
        int px = playerState[0];
        int py = playerState[1];

        int farBest = 0;
        int nearBest = 0;
        if (order >= 0) {
            activeEntities[currentSide][27] = -1;
            activeEntities[currentSide][26] = -1;
        }
        for (int i = 10; i >= 1; i--) {
            for (int j = 0; j < 2; j++) {
                int[] os = units[j][i];
                if (os[32] >= 3) {
                    continue;
                }
                if ((os[10] == 33) && (stateFlags == 0x1000)) {
                    applyCommand(os, spriteData[j], 0, 0, 3);
                }
                int zx = os[0];
                int zy = os[1];
                // keep the per-side grid occupancy in step with the entity's position
                int oldCell = ballPaths[j][i];
                // The old cell is released before the new one is counted, so each cell holds
                // exactly the entities now in it. Negative coordinates leave an entity out of the
                // grid as -1.
                if (oldCell >= 0) {
                    boardCells[j][oldCell]--;
                }
                int newCell;
                if ((zx >= 0) && (zy >= 0)) {
                    // 8-pixel cells, 16 per row, capped at 383. For example, x 50 and y 100 give
                    // 12 * 16 + 6 = 198.
                    newCell = (zy >> 19 << 4) + (zx >> 19);
                    if (newCell >= 384) {
                        newCell = 383;
                    }
                    boardCells[j][newCell]++;
                } else {
                    newCell = -1;
                }
                ballPaths[j][i] = newCell;
                int tx = (zx - px) >> 16;
                int ty = (zy - py) >> 16;
                int dis = tx * tx + ty * ty;
                if (j == currentSide) {
                    // Pass targets for the current side are only recomputed when order >= 0. Their
                    // slots were reset to -1 above.
                    if (order >= 0) {
                        if (activeEntities[j][12] != i) {
                            int doj;
                            if (os[18] == 0) {
                                doj = os[1] >> 16;
                            } else {
                                doj = 160 - (os[1] >> 16);
                            }
                            // This checks the entity is within 35 pixels of its own end, measured
                            // by [18], and within 35 pixels of x = 48.
                            if (doj < 35) {
                                int dojx = (os[0] >> 16) - 48;
                                if (dojx < 0) {
                                    dojx = -dojx;
                                }
                                if (dojx < 35) {
                                    if (dis > 1000) {
                                        activeEntities[j][28] = i;
                                    } else {
                                        activeEntities[j][27] = i;
                                    }
                                }
                            }
                            int x = 10;
                            if ((ty * os[24]) > 0) {
                                x += 100;
                            }
                            int angle = approximateAngle(tx, ty);
                            int coj = angle - isset;
                            if (coj < 0) {
                                coj = -coj;
                            }
                            // The angle difference is folded into 0..128 on the 256-step scale.
                            // Only mates within a quarter turn are scored.
                            if (coj > 128) {
                                coj = 256 - coj;
                            }
                            if (coj <= 64) {
                                // 32 bins of 8 angle steps, rounded to the nearest, e.g. angle 60
                                // -> bin 8.
                                int bin = (angle + 4) >> 3 & 0x1f;
                                int score = 128 - coj;
                                if (j == 0) {
                                    // angleCounts and boardCells are rebuilt within this same
                                    // loop. Opponents not yet visited still count at their
                                    // previous position.
                                    if (angleCounts[bin] == 0 && angleCounts[(bin + 1) & 0x1f] == 0
                                            && angleCounts[(bin - 1) & 0x1f] == 0) {
                                        score += 20;
                                    }
                                    if (dis < 1600) {
                                        if (score > nearBest) {
                                            nearBest = score;
                                            activeEntities[j][27] = i;
                                            facingTarget = coj <= 64;
                                        }
                                    } else if (score > farBest && os[0] > 0 && os[1] > 0) {
                                        farBest = score;
                                        activeEntities[j][26] = i;
                                    }
                                } else {
                                    int stx = ((os[0] >> 16) - 4) >> 3;
                                    int sty = ((os[1] >> 16) - 4) >> 3;
                                    if (stx >= 0 && sty >= 0) {
                                        int cell = (sty << 4) + stx;
                                        int other = j ^ 1;
                                        // Counts opponents in the 2x2 cells under the mate. For
                                        // example, num 150 allows one of them (192 > 150) but not
                                        // two (128).
                                        if ((4 - (boardCells[other][cell] + boardCells[other][cell + 1]
                                                + boardCells[other][cell + 16]
                                                + boardCells[other][cell + 17]) << 6) > num
                                                && angleCounts[bin] == 0
                                                && angleCounts[(bin + 1) & 0x1f] == 0
                                                && angleCounts[(bin - 1) & 0x1f] == 0) {
                                            if (dis < 2500) {
                                                if (score > nearBest) {
                                                    nearBest = score;
                                                    activeEntities[j][27] = i;
                                                }
                                            } else if (score > farBest) {
                                                farBest = score;
                                                activeEntities[j][26] = i;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (i != 0 && os[22] == 0 && dis < nearestOwnDist) {
                        nearestOwnDist = dis;
                        nearestOwnIdx = i;
                    }
                } else {
                    if (dis < nearestOppDist) {
                        nearestOppDist = dis;
                    }
                    if (i != 0 && os[22] == 0) {
                        if ((ty * os[24]) < 0) {
                            if (dis < opposingDist) {
                                opposingDist = dis;
                                opposingIdx = i;
                            }
                        } else if (dis < alignedDist) {
                            alignedDist = dis;
                            alignedIdx = i;
                        }
                    }
                    int slot;
                    // The old slot and bin are removed before new ones are added. A far opponent
                    // then holds neither, and the totals stay exact.
                    if ((slot = entityPieceSlot[i]) >= 0) {
                        entityPieceSlot[i] = -1;
                        weightTotal -= pieceWeights[slot];
                        slotCounts[slot]--;
                    }
                    int oldBin;
                    if ((oldBin = entityAngleBin[i]) >= 0) {
                        entityAngleBin[i] = -1;
                        angleCounts[oldBin]--;
                    }
                    if (dis < 900) {
                        int newBin = (approximateAngle(tx, ty) + 4) >> 3 & 0x1f;
                        angleCounts[newBin]++;
                        entityAngleBin[i] = newBin;
                        if (dis < 144) {
                            // tx is within -11..11 here. For example, tx -2 -> 0, tx 5 -> 1, tx -3
                            // -> 7.
                            int newSlot = (tx + 2) >> 2 & 7;
                            weightTotal += pieceWeights[newSlot];
                            slotCounts[newSlot]++;
                            entityPieceSlot[i] = newSlot;
                        }
                    }
                }
            }
        }
        if (stateFlags == 0x1000) {
            int positioning = 0;
            int cy;
            if (chasing) {
                positioning = 18;
                if (opposingDist < alignedDist) {
                    cy = opposingIdx;
                } else {
                    cy = alignedIdx;
                }
                if (playerState[12] == 0) {
                    issueOrder(currentSide, nearestOwnIdx, positioning);
                }
            } else {
                int side;
                if (activeEntities[currentSide][18] == 0) {
                    side = activeEntities[currentSide][1] >> 16;
                } else {
                    side = 160 - (activeEntities[currentSide][1] >> 16);
                }
                cy = -1;
                // When the active entity is within 40 pixels of its end, the nearest opponent on
                // the opposing side is always taken.
                if (side < 40) {
                    cy = opposingIdx;
                    positioning = 10;
                }
                if (cy == -1) {
                    if (alignedDist < (opposingDist >> 2)) {
                        positioning = 19;
                        cy = alignedIdx;
                    } else {
                        positioning = 10;
                        cy = opposingIdx;
                    }
                }
            }
            // issueOrder ignores cy = -1, so no order goes out when nothing was found.
            if (currentSide == 0) {
                issueOrder(currentSide ^ 1, cy, positioning);
            }
        }
        // Stays 40000 when no opponent was seen.
        activeEntities[currentSide][19] = nearestOppDist;
    }

    private static void updateEntities() {
        int px = playerState[0];
        int py = playerState[1];
        // One bit per entity in visiting order, from (10, 0) as bit 0 and (10, 1) as bit 1
        // downwards. It is shifted on every path, including the skip below.
        int pvx = activeMask;
        for (int i = 10; i >= 0; i--) {
            for (int j = 0; j < 2; j++) {
                int[] os = units[j][i];
                if (os[32] < 4 && stateFlags != 0x00000002) {
                    int tx = os[0] >> 16;
                    int ty = os[1] >> 16;
                    // Entities outside this box are skipped unless [32] >= 4 or stateFlags is 2.
                    if ((tx < -50) || (tx > 146) || (ty < -50) || (ty > 210)) {
                        pvx >>= 1;
                        continue;
                    }
                }
                if (os[10] == 45) {
                    // A timer this large does not run out in practice.
                    os[22] = 0x40000000;
                }
                if (os[22] > 0) {
                    // When the [22] timer reaches zero, the stored command [11] is applied.
                    if (--os[22] <= 0) {
                        applyCommand(os, spriteData[j], 0, 0, os[11]);
                    }
                }
                if ((pvx & 1) != 0) {
                    os[0] += os[3];
                    os[1] += os[4];
                }
                if (os[5] != 0 || os[2] != 0) {
                    os[2] += os[5];
                    if (os[2] < 0) {
                        os[2] = 0;
                        os[5] = 0;
                    }
                    os[5] -= ((os[12] != 0) ? 4 : 8);
                }
                if (os[10] == 8) {
                    // A carried ball sits half the last kick impulse ahead of the entity.
                    playerState[0] = os[0] + (playerState[17] >> 1);
                    playerState[1] = os[1] + (playerState[18] >> 1);
                    playerState[2] = 0;
                }
                if (chasing) {
                    int relx = (os[0] - px) >> 8;
                    int rely = (os[1] - py) >> 8;
                    // Offsets are in 1/256 pixel, so 1024 is 4 pixels and 0x96 is about 0.6.
                    int limx = (os[10] != 30 && (os[10] < 39 || os[10] > 42)) ? 1024 : 1280;
                    int limy = (os[12] == 0) ? 0x96 : 0x015e;
                    if (relx >= -limx && relx <= limx && rely >= -limy && rely < limy) {
                        int limh;
                        int limmx;
                        if (i == 0) {
                            limh = (os[2] + 0x00060000) & 0x3fffffff;
                            limmx = 0;
                        } else {
                            limh = (sinTable[os[2]] << 1) + 0x00030000;
                            limmx = 0;
                        }
                        // The entity in hintIndex, the last to release the ball, is skipped.
                        if (aiEnabled && os[7] != hintIndex && playerState[2] <= limh
                                && (os[22] == 0 || os[10] == 7 || os[12] == 0)) {
                            if (os[12] == 0) {
                                if (playerState[2] >= limmx) {
                                    if (os[10] != 39 && os[10] != 40
                                            && os[10] != 41 && os[10] != 42) {
                                        applyCommand(os, spriteData[j], 0, 0, 3);
                                    }
                                    if (currentSide != j) {
                                        GameScreen.scores[4 + (j ^ 1)]++;
                                    }
                                    os[20] = 0;
                                    if (i != 0 && (stateFlags & 0x100800) != 0) {
                                        break;
                                    }
                                    chasing = updateEntityAi(os, j);
                                    if (!chasing && (stateFlags & 0x100800) != 0) {
                                        playerState[5] = playerState[4] = playerState[3] = 0;
                                    }
                                    if ((stateFlags & 0x100800) != 0 && stateFlags != 32) {
                                        attemptMove(1);
                                    }
                                }
                            } else {
                                chasing = updateEntityAi(os, j);
                            }
                        }
                    }
                }
                if (os[17] == 24) {
                    if (os[8] >= 6) {
                        applyCommand(os, spriteData[(j & 1)], 0, 0, os[11]);
                    }
                } else if (os[17] == 24 && os[8] > 6) {
                    activeMask &= ~os[7];
                    applyCommand(os, spriteData[(j & 1)], 0, 0, os[11]);
                }
                pvx >>= 1;
            }
        }
    }
}
