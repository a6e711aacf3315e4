import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    private static int stateFlags;
    private static boolean demoMode;
    private static byte[] frameData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int[] playerState;
    private static int[][] activeEntities;
    public static int[][] spriteData;
    public static int[][][] units;
    private static int botCooldown;
    private static int cooldown2;
    private static boolean chasing;
    private static Image spriteSheet;
    public static int intersectX;
    private static int[] candidateIndices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public static void updateAi() {
        int side = playerState[13];
        // Sides are indexed 0 and 1, so side ^ 1 is the opposing side.
        if (units[side ^ 1][0][10] != 3) {
            applyCommand(units[side ^ 1][0], spriteData[side], 0, 0, 3);
        }
        int[] unit = units[side][0];
        if (unit[10] == 43) {
            if (unit[14] != 0) {
                performAction(spriteData[0], 10, true);
                performAction(spriteData[1], 10, true);
                stateFlags = 8192;
            } else {
                applyCommand(unit, spriteData[side], 0, 0, 3);
            }
            return;
        }
        if (unit[22] != 0) {
            return;
        }
        if (unit[16] == 0) {
            moveToIntercept(unit, side, unit[0] >> 16, unit[1] >> 16);
            int distSq = 1000;
            if ((stateFlags & 0xc0000) == 0) {
                int other = side ^ 1;
                if (activeEntities[other][14] == 1) {
                    // Subtraction binds before >>, so the 16.16 difference becomes whole pixels.
                    int dx = unit[0] - activeEntities[other][0] >> 16;
                    int dy = unit[1] - activeEntities[other][1] >> 16;
                    distSq = dx * dx + dy * dy;
                    // close enough to take over the other side's entity
                    if (distSq < 36) {
                        unit[20] = 0;
                        activeEntities[other][14] = 0;
                        applyCommand(activeEntities[other], spriteData[other], 0, 0, 3);
                        chasing = updateEntityAi(unit, side);
                        return;
                    }
                }
            }
            // Runs only when playerState[4] and unit[24] have opposite signs or either is zero.
            if (playerState[4] * unit[24] <= 0 && (chasing || distSq < 256)) {
                // Projects the player 30 ticks ahead, in pixels.
                int aheadX = playerState[0] + playerState[3] * 30 >> 16;
                int aheadY = playerState[1] + playerState[4] * 30 >> 16;
                // does the projected path cross the unit's horizontal reach?
                if (intersectLines(playerState[0] >> 16, playerState[1] >> 16, aheadX, aheadY, unit[0] >> 16, unit[1] >> 16, (unit[0] >> 16) + 10, unit[1] >> 16)) {
                    int centerOffset = intersectX - 48;
                    int reach = intersectX - (unit[0] >> 16);
                    int gapY = playerState[1] - unit[1];
                    // Demo mode mirrors the intercept about x = 48 in 64 of 256 cases, about one
                    // in four.
                    if (demoMode && (nextRandom() & 0xff) < 64) {
                        centerOffset = -centerOffset;
                        intersectX = 48 + centerOffset;
                        reach = -reach;
                    }
                    int ticks;
                    // Both values are 16.16, so the quotient is a tick count. Zero speed gives 6,
                    // which fails the ticks < 5 checks below.
                    if (playerState[4] != 0) {
                        ticks = gapY / playerState[4];
                    } else {
                        ticks = 6;
                    }
                    if (ticks < 0) {
                        ticks = -ticks;
                    }
                    if (centerOffset < 15 && centerOffset > -15) {
                        if (reach <= -2 && reach > -20 && ticks < 5) {
                            applyCommand(unit, spriteData[side], intersectX << 16, unit[1], 39);
                            unit[5] = 40;
                            unit[2] = 0;
                            cooldown2 = 10;
                        } else if (reach > 2 && reach < 20 && ticks < 5) {
                            applyCommand(unit, spriteData[side], intersectX << 16, unit[1], 40);
                            unit[5] = 40;
                            unit[2] = 0;
                            cooldown2 = 10;
                        } else {
                            // The >> 8 leaves 8.8 units, so the square exceeds 65536 only past one
                            // pixel. A 2-pixel drift gives 512, squared 262144.
                            int drift = unit[0] - (intersectX << 16) >> 8;
                            if (drift * drift > 65536) {
                                applyCommand(unit, spriteData[side], intersectX << 16, unit[1], 4);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void moveToIntercept(int[] unit, int side, int unitX, int unitY) {
        // Looks two ticks ahead, kept in 16.16.
        int aheadX = playerState[0] + (playerState[3] << 1);
        int aheadY = playerState[1] + (playerState[4] << 1);
        int targetY = aheadY;
        int dx = aheadX - unit[0] >> 8;
        int dy = aheadY - unit[1] >> 8;
        // && binds tighter than ||, so the distance test pairs only with unit[10] == 4.
        if (!chasing && (unit[10] == 3 || dx * dx + dy * dy >> 16 < 120 && unit[10] == 4) && (stateFlags & 0x100800) == 0) {
            if (targetY < 0) {
                targetY = -targetY;
            }
            if (spriteData[side][6] == 0) {
                // 10485760 is 160 << 16, so y is mirrored about 160 pixels.
                targetY = 10485760 - targetY;
            }
            // Gives 0.375 * x + 30 pixels in 16.16. For x = 48 this is 18 + 30 = 48.
            int goalX = 24576 * (aheadX >> 16) + 1966080;
            int goalY = 12320 * (targetY >> 16);
            if (spriteData[side][6] == 0) {
                goalY = 10485760 - goalY;
            }
            int offX = goalX - unit[0] >> 8;
            int offY = goalY - unit[1] >> 8;
            if (dx * dx + dy * dy >> 16 < 0 && (offX > 50 || offX < -50)) {
                applyCommand(unit, spriteData[side], playerState[0], goalY, 4);
            } else if (offX * offX + offY * offY >> 8 > 150 || offX * offX + offY * offY >> 8 < -150) {
                applyCommand(unit, spriteData[side], goalX, goalY, 4);
            }
        }
    }
}
