import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Match state lives in static fields, so every instance of this canvas shares one match.
 */
class GameCanvas extends Canvas implements Runnable {
    public static int inputFlags;
    public static GameScreen gameData;
    public static SoundPlayer soundPlayer;
    private static int timer;
    private static int stateFlags;
    private static int effectId;
    private static boolean attackPending;
    private static Image hudImage2;
    private static boolean demoMode;
    private static int actionCount;
    public static int playerMode;
    private static byte[] frameTable =
            {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static boolean tutorialShown;
    private static int menuRow;
    private static int bonusLevel;
    /**
     * Slots 0..8 follow actionCount directly. Slots 8 and 9 alternate once the count passes 9.
     */
    private static byte[] keys = new byte[10];
    private static int[] playerState;
    private static int sideIndex;
    private static int cameraY;
    private static int[][] activeEntities;
    public static int[][] spriteData;
    /**
     * units[side][slot]: [0],[1] hold the position in 16.16 fixed point, [3],[4] the velocity,
     * [25] the heading in 32 steps, and [34] packed per-byte tuning values.
     */
    public static int[][][] units;
    private static byte[][] bufferA;
    private static byte[][] bufferB;
    private static byte[] bufferA2;
    private static int currentSide;
    private static byte[] rowOffsets;
    private static byte[] colOffsets;
    private static int kickTimer;
    private static int animTick;
    private static int attackTarget;
    private static int aimTarget;
    private static boolean targetLocked;
    private static boolean canAim;
    private static int frameIndex2;
    public static boolean firstTurn;
    private static int activeMask;
    private static int awayScore;
    private static int hintIndex;
    private static int fireCooldown;
    private static int cooldown;
    private static int cornerCount;
    private static boolean canRush;
    private static boolean canGuard;
    private static int iconIndex;
    private static int frameIndex;
    private static int currentSlot;
    private static int angleStep;
    private static int defaultSprite;
    private static int startTime;
    public static int playerSelect;
    private static int cursorSide;
    private static int cycle;
    public static int energy;
    public static int energyB;
    private static boolean hasTarget;
    private static boolean damaged;
    private static boolean guardLeft;
    private static boolean attacking;
    private static boolean halted;
    private static int pendingState;
    private static int bounceHeight;
    private static boolean chasing;
    private static Image spriteSheet;
    private static Image hudImage;
    public static boolean forceRedraw;
    private static int[] sinTable;
    private static int cycleIndex;
    private static int candidateCount;
    private static int[] candidateDistances =
            {1, 1, 1, 1, 1,
             1, 1, 1, 1, 1,
             1, 1};
    private static int[] candidateIndices =
            {1, 1, 1, 1, 1,
             1, 1, 1, 1, 1,
             1, 1};

    // Per-frame update: steps the units, the AI and the match state.
    private static void updateFrame() {
        sideIndex = playerState[0];
        cameraY = playerState[1];
        System.gc();
        if (cooldown > 0) {
            cooldown--;
        }
        cornerCount = -1;
        int counter = 0;
        // chasing holds only while playerState[11] is 0. Case 8 sets it to 1.
        chasing = playerState[11] == 0;
        updatePlayerPhysics();
        if (stateFlags != 4096 || forceRedraw) {
            // Re-anchoring the start time to now minus the count already reached freezes
            // defaultSprite while stateFlags is not exactly 4096 (or a redraw is forced). Line 839
            // then counts on from that value only during state 4096. playerSelect must not be
            // zero, because line 839 divides by it.
            startTime = (int) System.currentTimeMillis() - defaultSprite * playerSelect;
            forceRedraw = false;
        }
        if (stateFlags >= 4096) {
            if ((stateFlags & 212992) != 0) {
                // With no input or no pending attack, players are stepped only in gameMode 0. With
                // both present, they are stepped in every mode, and the pending attack is
                // consumed.
                if (inputFlags == 0 || !attackPending) {
                    GameScreen screen = gameData;
                    if (GameScreen.gameMode == 0) {
                        updatePlayers(units[0], spriteData[0], true);
                        updatePlayers(units[1], spriteData[1], true);
                        attackPending = false;
                    }
                } else {
                    updatePlayers(units[0], spriteData[0], true);
                    updatePlayers(units[1], spriteData[1], true);
                    attackPending = false;
                }
            }
            if ((stateFlags & 786432) != 0) {
                updateScroll();
            }
            // Post-decrement resets the counter after 1001 frames, clearing hintIndex each time.
            if (awayScore-- <= 0) {
                awayScore = 1000;
                hintIndex = -1;
            }
            int col;
            int row;
            if ((stateFlags & 106496) != 0) {
                col = playerState[9];
                row = playerState[10];
            } else {
                // This maps the 16.16 position to a cell. The column is x*192/96/8, which is x/4.
                // The row is y*256/160/8. For example, x=48, y=80 gives col 12, row 16. x=96 gives
                // 24, which is clamped to 23 below. y=160 gives 32, which is clamped to 31.
                col = (playerState[0] >> 16) * 192 / 96 >> 3;
                row = (playerState[1] >> 16 << 8) / 160 >> 3;
            }
            int edge = 0;
            // edge records which bound was hit: 1 for either side, 2 for the top row, 3 for the
            // bottom row. The row tests come last, so a row edge overrides a column edge.
            if (col < 0) {
                col = 0;
                edge = 1;
            }
            if (col > 23) {
                col = 23;
                edge = 1;
            }
            if (row < 0) {
                row = 0;
                edge = 2;
            }
            if (row > 31) {
                row = 31;
                edge = 3;
            }
            // While frameIndex is 1, leaving the grid calls attemptMove once per frame. Otherwise
            // it is re-armed only after the focus is back inside the grid in state 4096.
            if (frameIndex == 1) {
                if (edge != 0) {
                    attemptMove(edge);
                }
            } else if (edge == 0 && stateFlags == 4096) {
                frameIndex = 1;
            }
            // Bits 0..7 of this mask mark directions blocked at this column/row. A direction d is
            // usable only when bufferA2[d] is 0 and bit d of the mask is clear.
            int offsetMask = rowOffsets[col] | colOffsets[row];
            byte[] colData = bufferA[col];
            byte[] rowData = bufferB[row];
            int cell = (row << 8) + col;
            if ((stateFlags & 499712) == 0 && !demoMode) {
                // Each frame handles one slot of each side, cycling frameIndex2 through 1..10. The
                // byte index is slot*4 + currentSide*2, plus 1 for side 1. For example, slot 3
                // with currentSide 1 reads bytes 14 and 15 of the column and row tables.
                int bufIndex = (frameIndex2 << 2) + (currentSide << 1);
                for (int side = 0; side < 2; side++) {
                    int[] unit = units[side][frameIndex2];
                    // The command is re-issued only when the unit's stored cell (unit[9]) differs
                    // from the current one, so a unit is not re-targeted every frame while the
                    // focus stays in one cell. Table bytes are pixel coordinates and are shifted
                    // into 16.16.
                    if (unit[16] == 0 && unit[9] != cell) {
                        unit[9] = cell;
                        applyCommand(unit, spriteData[side], (colData[bufIndex] & 255) << 16, (rowData[bufIndex] & 255) << 16, 4);
                    }
                    bufIndex++;
                }
                frameIndex2++;
                if (frameIndex2 > 10) {
                    // The slot wraps to 1, not 0.
                    frameIndex2 = 1;
                }
            }
            if ((stateFlags & 1193984) != 0) {
                updateEnemy();
            }
            fireCooldown--;
            if (currentSide != 0 && (stateFlags & 40960) == 0 && ((inputFlags & 16) != 0 || tutorialShown)) {
                // fireCooldown drops by one each frame. Setting it to -1 elsewhere makes this test
                // pass on the next frame.
                if (fireCooldown < 0 || tutorialShown) {
                    scanNearbyEntities();
                }
                if (stateFlags == 4096) {
                    // This cycles through candidateIndices[1..candidateCount], and slot 0 is
                    // skipped after the first wrap. candidateCount must stay at 11 or less, since
                    // the arrays hold 12 entries.
                    issueOrder(0, candidateIndices[cycleIndex], 18);
                    cycleIndex++;
                    if (cycleIndex > candidateCount) {
                        cycleIndex = 1;
                    }
                }
                if (activeEntities[0][10] != 7) {
                    // Bit value 16 is kept only while the first active entity is still in state 7.
                    inputFlags &= -17;
                }
                tutorialShown = false;
            }
            int moveAngle = 0;
            int targetIdx = -1;
            int speedScale = 1000;
            for (int player = 0; player < 2; player++) {
                int command = -1;
                int[] entity = activeEntities[player];
                switch (entity[10]) {
                    case 2:
                        attackUnit(entity, player, 128, entity[27]);
                        // The active entity is switched first, but `entity` still refers to the
                        // previous one. The writes to [11] and [21] below therefore go to the
                        // entity that acted, not to the new active one.
                        activeEntities[player] = units[player][entity[27]];
                        entity[11] = 3;
                        entity[21] = 8;
                        if (player == 1) {
                            fireCooldown = -1;
                        }
                        break;
                    case 7:
                    case 34:
                    case 35:
                        if (entity[14] == 1) {
                            command = 8;
                            entity[21] = 0;
                            break;
                        }
                        if (!chasing) {
                            command = 3;
                            entity[21] = 0;
                            break;
                        }
                        if (--entity[21] < 0) {
                            playerState[12] = 0;
                            command = 18;
                            entity[21] = 0;
                            break;
                        }
                        if (player == 0) {
                            cornerCount = entity[12];
                            if ((inputFlags & 16) != 0) {
                                entity[2] = 128;
                                inputFlags = 0;
                            }
                        }
                        break;
                    case 8:
                        playerState[11] = 1;
                        if (player == 0) {
                            // Each frame the bit is held, the charge grows by 5, up to 70. Once
                            // the bit is released with more than 5 charged, damaged (or attacking,
                            // for energyB) is set so the action fires on release.
                            if ((inputFlags & 32) != 0 && canRush) {
                                hasTarget = true;
                                energy += 5;
                                if (energy > 70) {
                                    energy = 70;
                                }
                            } else if (energy > 5) {
                                damaged = true;
                            }
                            if ((inputFlags & 16) != 0 && canGuard) {
                                guardLeft = true;
                                energyB += 5;
                                if (energyB > 70) {
                                    energyB = 70;
                                }
                            } else if (energyB > 5) {
                                attacking = true;
                            }
                            if (!hasTarget && !guardLeft) {
                                aimTarget = -1;
                                attackTarget = -1;
                                animTick = -1;
                                targetLocked = false;
                            }
                            cornerCount = entity[12];
                            steerEntity(entity, true);
                            entity[30]++;
                            targetIdx = entity[12];
                            speedScale = 0;
                            if (!guardLeft && !hasTarget) {
                                int dx = (entity[0] >> 16) - 48;
                                int dy = entity[1] >> 16;
                                if (spriteData[player][6] == 1) {
                                    dy = 160 - dy;
                                }
                                if (dy < 60 && (dx < -30 || dx > 30) && entity[28] != -1) {
                                    attackTarget = aimTarget = entity[28];
                                    animTick = -1;
                                } else {
                                    animTick = entity[27];
                                    attackTarget = entity[26];
                                }
                                if ((dy < 60 && (dx >= -30 || dx <= 30) || dy > 60 && dy < 80) && animTick != -1 && canAim) {
                                    targetLocked = true;
                                }
                            }
                            if (attacking && canGuard) {
                                if (animTick == -1 && attackTarget == -1 && aimTarget == -1) {
                                    if (entity[30] > 4) {
                                        planMove(entity, entity[25] << 3, 250, false);
                                        entity[11] = 18;
                                    }
                                } else {
                                    int dx = 200;
                                    int dy = 0;
                                    // Below 30 charge, animTick is preferred over attackTarget. At
                                    // 30 or more, attackTarget wins. Using aimTarget passes -1
                                    // instead of 200 as the attack argument.
                                    if (energyB < 30) {
                                        if (player == 0 && targetLocked && animTick != -1) {
                                            int target = animTick;
                                            approachTarget(entity, player, units[player][target]);
                                            activeEntities[player] = units[player][target];
                                        } else {
                                            int aimIndex;
                                            if (aimTarget != -1) {
                                                dx = -1;
                                                aimIndex = aimTarget;
                                            } else if (animTick != -1) {
                                                aimIndex = animTick;
                                            } else {
                                                aimIndex = attackTarget;
                                            }
                                            attackUnit(entity, player, dx, aimIndex);
                                            activeEntities[player] = units[player][aimIndex];
                                        }
                                    } else {
                                        int aimIndex;
                                        if (aimTarget != -1) {
                                            dx = -1;
                                            aimIndex = aimTarget;
                                        } else if (attackTarget != -1) {
                                            aimIndex = attackTarget;
                                        } else {
                                            aimIndex = animTick;
                                        }
                                        attackUnit(entity, player, dx, aimIndex);
                                        activeEntities[player] = units[player][aimIndex];
                                    }
                                    entity[11] = 3;
                                }
                                inputFlags &= -17;
                            } else if (canRush && damaged) {
                                chooseMove(entity, player, 4, false);
                                tutorialShown = true;
                                entity[11] = 18;
                                inputFlags &= -33;
                            }
                        } else {
                            if (entity[21] > 0) {
                                entity[21]--;
                            }
                            int iconLevel = iconIndex;
                            if (offsetMask != 0) {
                                iconLevel += 100;
                            }
                            int health = entity[19];
                            if (health < 100) {
                                iconLevel += 100 - health;
                                if (iconLevel > 256) {
                                    iconLevel = 256;
                                }
                            }
                            // The top byte of entity[34] weights the slowdown. For example,
                            // iconLevel 100 and top byte 5 give 256-100*5/10 = 206. iconLevel is
                            // capped at 256 only on the health<100 path.
                            speedScale = 256 - iconLevel * (entity[34] >> 24 & 255) / 10;
                            int dataIndex;
                            if (player == 0) {
                                // colData holds 4 bytes per entity[12] slot. Player 0 reads byte 0
                                // and player 1 reads byte 3.
                                dataIndex = (entity[12] << 2) + 0;
                            } else {
                                dataIndex = (entity[12] << 2) + 3;
                            }
                            int posY;
                            // When entity[18] is non-zero, y is mirrored as 160-y, so the same
                            // distance thresholds serve both orientations.
                            if (entity[18] == 0) {
                                posY = entity[1] >> 16;
                            } else {
                                posY = 160 - (entity[1] >> 16);
                            }
                            int diffX;
                            if (posY > 30) {
                                diffX = entity[0] - ((colData[dataIndex] & 255) << 16) >> 16;
                            } else {
                                diffX = (entity[0] >> 16) - 48;
                            }
                            int preferred;
                            if (entity[18] == 0) {
                                // The dead zone is diffX -12..12. Inside it the entity heads
                                // straight: 4 normally, 0 when mirrored. Otherwise it heads
                                // diagonally toward the target column: 3/5, or 1/7 when mirrored.
                                if (diffX > -13 && diffX < 13) {
                                    preferred = 4;
                                } else if (diffX < 0) {
                                    preferred = 3;
                                } else {
                                    preferred = 5;
                                }
                            } else if (diffX > -13 && diffX < 13) {
                                preferred = 0;
                            } else if (diffX < 0) {
                                preferred = 1;
                            } else {
                                preferred = 7;
                            }
                            int absDx = (entity[0] >> 16) - 48;
                            if (absDx < 0) {
                                absDx = -absDx;
                            }
                            entity[30]++;
                            if (entity[30] > 1) {
                                targetIdx = entity[12];
                                // Near the centre line (|dx| < 24) and within 24-entity[31] pixels
                                // of the near end, a move is chosen. Otherwise, after 20 frames in
                                // this state, the unit in entity[27] is targeted.
                                if (absDx < 24 && posY < 24 - entity[31]) {
                                    if (chooseMove(entity, player, 4, false)) {
                                        entity[11] = 3;
                                    }
                                } else if (entity[27] != -1 && entity[30] > 20) {
                                    attackUnit(entity, player, 188, entity[27]);
                                    activeEntities[player] = units[player][entity[27]];
                                    entity[11] = 3;
                                    fireCooldown = -1;
                                } else if (health < 144 && entity[21] == 0) {
                                    int curDir = entity[25] >> 2;
                                    int altDir;
                                    if (entity[18] == 0) {
                                        altDir = 4;
                                    } else {
                                        altDir = 0;
                                    }
                                    // When the current heading is blocked, headings are tried in
                                    // this order: the preferred one, the straight alternative, ±1
                                    // step, ±2 steps, and finally the reverse (+4). The reverse is
                                    // taken without checking it. entity[21]=8 then keeps the new
                                    // heading for 8 frames, because the turn branches need
                                    // entity[21] to be 0.
                                    if (bufferA2[curDir] != 0 || (offsetMask & 1 << curDir) != 0) {
                                        int newDir;
                                        if (bufferA2[preferred] == 0 && (offsetMask & 1 << preferred) == 0) {
                                            newDir = preferred;
                                        } else if (bufferA2[altDir] == 0 && (offsetMask & 1 << altDir) == 0) {
                                            newDir = altDir;
                                        } else {
                                            int nextDir = curDir + 1 & 7;
                                            if (bufferA2[nextDir] == 0 && (offsetMask & 1 << nextDir) == 0) {
                                                newDir = nextDir;
                                            } else {
                                                int prevDir = curDir - 1 & 7;
                                                if (bufferA2[prevDir] == 0 && (offsetMask & 1 << prevDir) == 0) {
                                                    newDir = prevDir;
                                                } else {
                                                    int dir2 = curDir + 2 & 7;
                                                    if (bufferA2[dir2] == 0 && (offsetMask & 1 << dir2) == 0) {
                                                        newDir = dir2;
                                                    } else {
                                                        int plus2 = curDir - 2 & 7;
                                                        if (bufferA2[plus2] == 0 && (offsetMask & 1 << plus2) == 0) {
                                                            newDir = plus2;
                                                        } else {
                                                            newDir = curDir + 4 & 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        entity[21] = 8;
                                        // entity[25] keeps the heading in 32 steps (dir*4).
                                        // Shifting left by 5 (dir*32) indexes the 256-entry
                                        // sinTable. Adding 64, a quarter turn, gives the cosine.
                                        // Speed is the low byte of entity[34], where 128 leaves
                                        // the table value unscaled: sin*128>>7.
                                        entity[25] = newDir << 2;
                                        int angleIdx = newDir << 5;
                                        entity[3] = sinTable[angleIdx] * (entity[34] & 255) >> 7;
                                        entity[4] = sinTable[angleIdx + 64 & 255] * (entity[34] & 255) >> 7;
                                        playerState[17] = sinTable[angleIdx] * 3;
                                        playerState[18] = sinTable[angleIdx + 64 & 255] * 3;
                                    }
                                } else if (entity[25] >> 2 != preferred && bufferA2[preferred] == 0 && (offsetMask & 1 << preferred) == 0 && entity[21] == 0) {
                                    entity[21] = 8;
                                    entity[25] = preferred << 2;
                                    int angle2 = preferred << 5;
                                    entity[3] = sinTable[angle2 & 255] * (entity[34] & 255) >> 7;
                                    entity[4] = sinTable[angle2 + 64 & 255] * (entity[34] & 255) >> 7;
                                    playerState[17] = sinTable[angle2 & 255] * 3;
                                    playerState[18] = sinTable[angle2 + 64 & 255] * 3;
                                }
                            }
                        }
                        moveAngle = entity[25] << 3;
                        break;
                    case 10: {
                        int[] opponent = activeEntities[player ^ 1];
                        int dx = entity[0] - opponent[0] >> 16;
                        int dy = entity[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (player == 0) {
                            cornerCount = entity[12];
                            steerEntity(entity, false);
                            if (chasing) {
                                turnToward(entity, playerState[0] + playerState[3], playerState[1] + playerState[4], 0);
                            }
                            // The position is clamped in 16.16 to -10..106 px horizontally and
                            // -10..170 px vertically, which is 10 px beyond the 96x160 field.
                            if (entity[0] < -655360) {
                                entity[0] = -655360;
                            }
                            if (entity[0] > 6946816) {
                                entity[0] = 6946816;
                            }
                            if (entity[1] < -655360) {
                                entity[1] = -655360;
                            }
                            if (entity[1] > 11141120) {
                                entity[1] = 11141120;
                            }
                            if ((inputFlags & 32) != 0) {
                                command = 30;
                                inputFlags &= -33;
                                break;
                            }
                            // distSq < 9 means the two are closer than 3 px. The chance of taking
                            // flag 14 is (byte 1 of entity[34])/256.
                            if (distSq < 9 && opponent[14] == 1 && (nextRandom() & 255) < (entity[34] >> 8 & 255)) {
                                opponent[14] = 0;
                                activeEntities[player ^ 1][14] = 0;
                                applyCommand(opponent, spriteData[player ^ 1], 0, 0, 20);
                                chasing = updateEntityAi(entity, player);
                            }
                            break;
                        }
                        if (entity[24] > 0) {
                            dy = -dy;
                        }
                        if (opponent[14] == 0) {
                            command = 18;
                            break;
                        }
                        if (dy < 0) {
                            command = 19;
                            break;
                        }
                        // Beyond 12 px, the entity re-aims only when the opponent's heading
                        // (opponent[25]) has changed since the last aim, which is cached in
                        // entity[20]. With an activeMask bit set, it leads the target by 16 frames
                        // of velocity.
                        if (distSq > 144 && entity[20] != opponent[25]) {
                            int tx;
                            int ty;
                            if ((activeMask & opponent[7]) != 0) {
                                tx = opponent[0] + (opponent[3] << 4);
                                ty = opponent[1] + (opponent[4] << 4);
                            } else {
                                tx = opponent[0];
                                ty = opponent[1];
                            }
                            entity[20] = opponent[25];
                            aimAt(entity, tx, ty, player);
                            break;
                        }
                        // Between 5 and 7 px, the chance is one eighth of the tackle chance from
                        // byte 1 of entity[34].
                        if (distSq < 49 && distSq > 25 && (nextRandom() & 255) < (entity[34] >> 8 & 255) >> 3) {
                            command = 30;
                            break;
                        }
                        if (distSq < 9 && (nextRandom() & 255) < (entity[34] >> 8 & 255)) {
                            opponent[14] = 0;
                            if ((player ^ 1) == 0 && opponent[12] < 9) {
                                GameScreen screen = gameData;
                                if (GameScreen.musicOn > 0) {
                                    GameScreen screen2 = gameData;
                                    if (GameScreen.gameMode != 0 && (nextRandom() & 255) > 230 && !firstTurn) {
                                        applyCommand(opponent, spriteData[player ^ 1], 0, 0, 45);
                                        opponent[32] = 3;
                                        firstTurn = true;
                                        chasing = updateEntityAi(entity, player);
                                        tutorialShown = true;
                                        break;
                                    }
                                }
                            }
                            if ((nextRandom() & 255) <= 190) {
                                GameScreen screen = gameData;
                                if (GameScreen.musicOn == 0) {
                                    int reaction;
                                    if ((nextRandom() & 255) > 128) {
                                        reaction = 31;
                                    } else {
                                        reaction = 3;
                                    }
                                    applyCommand(entity, spriteData[player], 0, 0, reaction);
                                    entity[22] = 54;
                                    break;
                                }
                            }
                            applyCommand(opponent, spriteData[player ^ 1], 0, 0, 20);
                            chasing = updateEntityAi(entity, player);
                            tutorialShown = true;
                        }
                        break;
                    }
                    case 11: {
                        int[] opponent = activeEntities[player ^ 1];
                        int dx = entity[0] - opponent[0] >> 16;
                        int dy = entity[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (entity[24] > 0) {
                            dy = -dy;
                        }
                        if (dy >= 0 && opponent[14] != 0) {
                            if (distSq < 9) {
                                opponent[14] = 0;
                                applyCommand(opponent, spriteData[player ^ 1], 0, 0, 20);
                                chasing = updateEntityAi(entity, player);
                                tutorialShown = true;
                                break;
                            }
                            if (distSq > 144 && entity[20] != opponent[25]) {
                                command = 10;
                            }
                            break;
                        } else {
                            command = 3;
                            break;
                        }
                    }
                    case 13: {
                        int found = findTargetIndex(entity, player, 0);
                        if (found >= 0) {
                            entity[27] = found;
                            entity[8] = 0;
                            attackUnit(entity, player, 184, found);
                            command = 3;
                            fireCooldown = -1;
                            activeEntities[player] = units[player][entity[27]];
                            stateFlags = 4096;
                            pendingState = -1;
                        }
                        break;
                    }
                    case 15: {
                        if (player == 1 && (inputFlags & 16) != 0 && cooldown <= 0) {
                            executeTurn(spriteData[0]);
                            executeTurn(spriteData[1]);
                            command = 15;
                            cooldown = 12;
                            bounceHeight = 8;
                        }
                        int found = findTargetIndex(entity, player, 12);
                        if (found >= 0) {
                            kickTimer = found;
                            pendingState = -1;
                            command = 16;
                        }
                        break;
                    }
                    case 17: {
                        entity[27] = kickTimer;
                        attackUnit(entity, player, 192, kickTimer);
                        fireCooldown = -1;
                        activeEntities[player] = units[player][entity[27]];
                        entity[11] = 3;
                        stateFlags = 4096;
                        break;
                    }
                    case 18: {
                        int dx = entity[0] - playerState[0] >> 16;
                        int dy = entity[1] - playerState[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (!chasing) {
                            if (entity[24] > 0) {
                                dy = -dy;
                            }
                            if (player == currentSide) {
                                command = 3;
                                break;
                            } else if (dy > 0) {
                                command = 10;
                                break;
                            } else {
                                command = 19;
                                break;
                            }
                        }
                        if (distSq > 9) {
                            // Here entity[20] holds the previous squared distance, unlike case 10,
                            // where it caches a heading. The entity re-aims, leading by 4 frames,
                            // every 8 frames or whenever the gap grew.
                            if (entity[21]-- <= 0 || distSq > entity[20]) {
                                aimAt(entity, playerState[0] + (playerState[3] << 2), playerState[1] + (playerState[4] << 2), player);
                                entity[21] = 8;
                            }
                            entity[20] = distSq;
                        }
                        break;
                    }
                    case 19: {
                        int[] opponent = activeEntities[player ^ 1];
                        int[] opponent2 = activeEntities[player ^ 1];
                        int dx = entity[0] - opponent2[0] >> 16;
                        int dy = entity[1] - opponent2[1] >> 16;
                        int distSq = dx * dx + dy * dy;
                        if (chasing) {
                            command = 18;
                            break;
                        }
                        if (entity[24] > 0) {
                            dy = -dy;
                        }
                        if (player == currentSide) {
                            command = 3;
                        } else if (dy > 0) {
                            command = 10;
                        } else {
                            if (entity[21]-- <= 0 || distSq > entity[20]) {
                                aimAt(entity, opponent2[0], opponent2[1], player);
                                entity[21] = 8;
                            }
                            if (distSq < 9) {
                                int gap = spriteData[player ^ 1][8] - spriteData[player][8];
                                if (gap < 0) {
                                    gap = 0;
                                }
                                // threshold = gap*32 + 32, with gap clamped at 0. Gap 0 gives
                                // 32/256. Gap 3 gives 128, about one half. Gap 7 or more gives 256
                                // or more, so the roll always passes.
                                int threshold = (gap << 5) + 32;
                                if ((activeMask & opponent2[7]) == 0) {
                                    opponent2[14] = 0;
                                    applyCommand(opponent2, spriteData[player ^ 1], 0, 0, 20);
                                    chasing = updateEntityAi(entity, player);
                                    tutorialShown = true;
                                } else if ((nextRandom() & 255) < threshold) {
                                    command = 30;
                                }
                            }
                        }
                        entity[20] = distSq;
                        break;
                    }
                    case 23: {
                        int found = findTargetIndex(entity, player, 20);
                        if (found >= 0) {
                            int[] candidate = units[player][found];
                            int dx = entity[0] - candidate[0] >> 16;
                            int dy = entity[1] - candidate[1] >> 16;
                            if (dx * dx + dy * dy < 225) {
                                entity[27] = found;
                                attackUnit(entity, player, 192, found);
                                fireCooldown = -1;
                            } else {
                                entity[28] = found;
                                attackUnit(entity, player, -1, found);
                            }
                            activeEntities[player] = units[player][found];
                            entity[11] = 3;
                            stateFlags = 4096;
                            pendingState = -1;
                        }
                        break;
                    }
                    // There is no break at the end of this case, so it continues into case 24 and
                    // also repositions playerState.
                    case 25: {
                        if (player == 1 && (inputFlags & 16) != 0 && cooldown <= 0) {
                            executeTurn(spriteData[0]);
                            executeTurn(spriteData[1]);
                            command = 25;
                            cooldown = 12;
                            bounceHeight = 8;
                        }
                        int found = findTargetIndex(entity, player, 12);
                        if (found >= 0) {
                            kickTimer = found;
                            pendingState = -1;
                            command = 17;
                        }
                    }
                    case 24:
                        // playerState is placed at twice the sinTable value ahead of the entity
                        // along its heading.
                        int angle = entity[25] << 3;
                        playerState[0] = entity[0] + sinTable[angle] * 2;
                        playerState[1] = entity[1] + sinTable[angle + 64 & 255] * 2;
                        playerState[2] = 0;
                        break;
                    case 27: {
                        int found = findTargetIndex(entity, player, 20);
                        if (found >= 0) {
                            currentSlot = entity[33];
                            angleStep = entity[12];
                            int posY;
                            if (entity[18] == 0) {
                                posY = entity[1] >> 16;
                            } else {
                                posY = 160 - (entity[1] >> 16);
                            }
                            if (player == 1 && (nextRandom() & 255) < 196 && posY < 53) {
                                chooseMove(entity, player, (nextRandom() & 1) * 16 - 6, false);
                            } else {
                                entity[27] = found;
                                attackUnit(entity, player, 184, found);
                                activeEntities[player] = units[player][entity[27]];
                            }
                            entity[11] = 3;
                            stateFlags = 4096;
                            pendingState = -1;
                            fireCooldown = -1;
                        }
                        break;
                    }
                    case 29:
                        if (!halted) {
                            int trigger = 0;
                            if (player != 0 && (player != 1 || playerMode != 2)) {
                                // The AI side triggers once spriteData[0][5] + spriteData[1][5]
                                // reaches 22. The human side (player 0, or player 1 in playerMode
                                // 2) triggers on releasing bit 32 with more than 5 charged.
                                if (spriteData[0][5] + spriteData[1][5] >= 22) {
                                    trigger = 1;
                                }
                            } else {
                                if ((inputFlags & 32) != 0) {
                                    energy += 5;
                                    if (energy > 70) {
                                        energy = 70;
                                    }
                                } else if (energy > 5) {
                                    damaged = true;
                                    cornerCount = entity[12];
                                    trigger = 1;
                                }
                                timer = 36;
                            }
                            if (demoMode && player == 1 && timer-- <= 0) {
                                trigger = 1;
                            }
                            if (trigger == 1) {
                                currentSlot = entity[33];
                                angleStep = entity[12];
                                if (player == 1 && playerMode == 1) {
                                    // menuRow = (0..63 - 31)>>1, which lies in -16..16. bonusLevel
                                    // lies in 0..7. energy is 70*224>>8 = 61 or 70*256>>8 = 70.
                                    menuRow = (nextRandom() & 63) - 31 >> 1;
                                    bonusLevel = nextRandom() & 7;
                                    energy = 70 * ((nextRandom() & 32) + 224) >> 8;
                                }
                                chooseMove(entity, player, 1, false);
                                entity[11] = 3;
                                // From state 524288 the next state is 1048576 with a 72-frame
                                // wait. From any other state it is 4096.
                                if (stateFlags == 524288) {
                                    timer = 72;
                                    stateFlags = 1048576;
                                    break;
                                } else {
                                    stateFlags = 4096;
                                }
                            }
                        }
                        break;
                    case 30: {
                        int dx = entity[0] - playerState[0] >> 16;
                        int dy = entity[1] - playerState[1] >> 16;
                        // A squared distance under 6 means closer than about 2.4 px. A roll above
                        // 102 takes flag 14, about 60% of the time.
                        if (dx * dx + dy * dy < 6 && activeEntities[player ^ 1][14] == 1) {
                            if ((nextRandom() & 255) > 102) {
                                activeEntities[player ^ 1][14] = 0;
                                applyCommand(activeEntities[player ^ 1], spriteData[player ^ 1], 0, 0, 31);
                                chasing = updateEntityAi(entity, player);
                                if (player == 1) {
                                    tutorialShown = true;
                                }
                                break;
                            } else {
                                planAction(currentSide, entity, activeEntities[player ^ 1]);
                            }
                        }
                        break;
                    }
                }
                if (command != -1) {
                    applyCommand(entity, spriteData[player], 0, 0, command);
                }
            }
            int[] current = activeEntities[currentSide];
            if (current[14] == 1) {
                // When flag 14 is held, a heading of 5..15 steps gives +2 and any other heading
                // gives -2.
                if (current[25] > 4 && current[25] < 16) {
                    playerState[15] = 2;
                } else {
                    playerState[15] = -2;
                }
            } else {
                playerState[15] = 0;
            }
            // This receives the values left by the last player that set them. The defaults are -1,
            // 0 and 1000 when no player touched them.
            updateAiTargets(targetIdx, moveAngle, speedScale);
            if (stateFlags == 4096) {
                // Elapsed milliseconds divided by playerSelect gives the count. For example, with
                // playerSelect 1000 and 12000 ms elapsed, the count is 12. It is capped at 45 when
                // cursorSide is 0 and at 15 otherwise. Reaching the cap resets the turn and
                // switches stateFlags to 16.
                defaultSprite = ((int) System.currentTimeMillis() - startTime) / playerSelect;
                int limit;
                if (cursorSide == 0) {
                    limit = 45;
                } else {
                    limit = 15;
                }
                if (defaultSprite >= limit) {
                    defaultSprite = limit;
                    SoundPlayer sound = soundPlayer;
                    sound.playSfx(1, false);
                    inputFlags = 0;
                    resetTurn();
                    timer = 72;
                    performAction(spriteData[0], 5, false);
                    performAction(spriteData[1], 5, false);
                    stateFlags = 16;
                }
            }
            if (stateFlags == 1048576) {
                timer--;
                if (timer < 0) {
                    if (actionCount >= 1) {
                        // actionCount 1..9 marks keys[actionCount-1]. Higher counts alternate
                        // between keys[8] and keys[9] by parity. If the direct slot is not -1, the
                        // slot 8/9 test still runs. -1 marks a pending slot; it becomes 0 with a
                        // sound.
                        if (actionCount < 10 && keys[actionCount - 1] == -1) {
                            keys[actionCount - 1] = 0;
                            SoundPlayer sound = soundPlayer;
                            sound.playSfx(0, false);
                        } else if (keys[8 + (actionCount - 1 & 1)] == -1) {
                            keys[8 + (actionCount - 1 & 1)] = 0;
                            SoundPlayer sound = soundPlayer;
                            sound.playSfx(0, false);
                        }
                    }
                    timer = 36;
                    stateFlags = 2048;
                }
            }
        }
        // This runs every frame, even when stateFlags is below 4096.
        updateEntities();
    }

}
