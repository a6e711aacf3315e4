import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable
{
    public static MIDlet midlet;
    public static int displayFlags;
    public static GameScreen gameData;
    public static SoundPlayer soundPlayer;
    public static boolean busy = false;
    private static int timer;
    private static int stateFlags;
    private static int ownerSlot;
    public static int phase2;
    public static int matchTime;
    public static int halfTime;
    private static int effectId;
    private static int fadeLevel;
    public static byte[] msgBuffer;
    private static int frameCounter;
    private static byte[] facingBytes;
    private static Image spriteSheet;
    private static byte[] sheetBytes;
    private static boolean demoMode;
    private static int actionCount;
    public static int playerMode;
    private static byte[] IDC_LEAD = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int menuRow;
    private static int bonusLevel;
    private static int[] cursors = {10, 10};
    private static byte[] keys = new byte[10];
    private static int[] playerState;
    public static int[][] spriteData;
    public static int[][][] units;
    private static byte[][] bufferB;
    private static byte[][] boardCells;
    private static int[][] ballPaths;
    private static int[] entityPieceSlot;
    private static byte[] bufferA2;
    private static int[] entityAngleBin;
    private static byte[] angleCounts;
    private static int currentSide;
    private static int animTick;
    private static int frameTimer;
    private static int frameIndex2;
    public static boolean firstTurn;
    private static int halfTimer;
    private static int activeMask;
    private static int awayScore;
    private static int hintIndex;
    private static int fireCooldown;
    private static int bestScore;
    private static int comboCount;
    private static int pendingAction;
    private static int leaderIndex;
    private static int leaderSide;
    private static boolean aiEnabled;
    private static boolean canRush;
    private static boolean canGuard;
    private static int iconIndex;
    private static long randomSeed = -739132197L;
    private static int moveTicks;
    private static int currentSlot;
    private static int playTime;
    private static int lastGoalTime;
    private static int defaultSprite;
    private static int startTime;
    public static int playerSelect;
    private static int cursorSide;
    private static int cycle;
    private static int lastPhase;
    private static int phase;
    private static int idleTime;
    public static boolean dirty;
    public static boolean goalScored;
    private static int pendingState;
    private static int bounceHeight;
    private static Image goalbitsImage;
    private static byte[] goalBytes;
    private static int[] sinTable;

    public static void applyUnitData(byte[] resource, int index, byte[] data, int player, boolean isP2)
    {
        // Team blocks are 360 bytes each after a 42-byte header, so index 2 starts at 42 + 720 =
        // 762.
        int off = 42 + index * 360;
        spriteData[player][1] = resource[off + 16] & 0xFF;
        spriteData[player][2] = resource[off + 17] & 0xFF;
        facingBytes[player * 4 + 0] = (byte)(resource[off + 18] & 0xFF);
        facingBytes[player * 4 + 1] = (byte)(resource[off + 19] & 0xFF);
        facingBytes[player * 4 + 2] = (byte)(resource[off + 20] & 0xFF);
        facingBytes[player * 4 + 3] = (byte)(resource[off + 21] & 0xFF);
        int max = 0;
        if (player == 0)
        {
            // With musicOn 2 this gives 12 + 8 = 20, with musicOn 1 it gives 0, and with musicOn 0
            // it gives -12.
            max = (gameData.musicOn - 1) * 12 +
                    (gameData.musicOn == 2 ? 8 : 0);
            if (gameData.gameMode == 3)
            {
                max += gameData.momentum;
            } else if (gameData.gameMode == 4)
            {
                max += gameData.momentum;
            }
        } else {
            if (isP2) {
                // Entry 8 counts the goals added in applyMoveResult, so a side that is behind gets
                // the difference added to its value at entry 2. The result is clamped to 0..10.
                int diff = spriteData[1][8] - spriteData[0][8];
                spriteData[1][2] += diff;
                if (spriteData[1][2] < 0)
                    spriteData[1][2] = 0;
                if (spriteData[1][2] > 10)
                    spriteData[1][2] = 10;
            }
            if (gameData.gameMode == 3)
            {
                max = -gameData.momentum;
            }
            else if (gameData.gameMode == 4)
            {
                max = -gameData.momentum;
            }
        }
        if ( (player == 0) && (gameData.musicOn == 0) )
            max <<= 2;
        int dst = 11 * player;
        for (int i = 0; i < 11; i++)
        {
            int[] unit = units[player][i];
            // unit records are 22 bytes each, starting 30 bytes into the team block
            int pos = off + 30 + 22 * (data == null ? i : data[i]);
            if (player == 0)
            {
                unit[32] = gameData.rowStates[data == null ? i : data[i]];
                if (unit[32] == 3)
                    firstTurn = true;
                else if (unit[10] == 45) {
                    unit[10] = 3;
                    unit[17] = 96;
                    firstTurn = false;
                }
            }
            unit[36] = data == null ? i : data[i];
            // Only the first 16 bytes of each 22-byte record are copied into the label.
            System.arraycopy(resource, pos, gameData.labels[dst + i], 0, 16);
            int maxSpeed = i == 0 ? 100 : 128;
            unit[33] = dst + i;
            int color7 = (resource[pos + 18] >> 4) & 15;

            // A low nibble of 15 gives 170 + 1920/10 = 362 when max is 0, which the clamp below
            // lowers to 254.
            int color6 = 170 - max + ((resource[pos + 18] & 15) << 7) / 10;
            int color5 = 64 + ((resource[pos + 20] >> 4 & 0xF) << 7) / 10;
            // With max 0, an outfield unit with nibble 10 gets (128 + 320/10) >> 1 = 80.
            int color4 = ((maxSpeed - max) + ((resource[pos + 19] & 15) << 5) / 10) >> 1;

            if ( (player == 1) && (gameData.triggered[1]) )
                color4 = 1;
            if ( (player == 1) && (i > 0) && (gameData.gameMode == 0) )
                color4 = 25;
            // This uses color4 before the 254 clamp below. With color4 = 80 the value stored is
            // 32768 / 80 = 409.
            unit[35] = 32768 / color4;
            if (color6 > 254) color6 = 254;
            if (color7 > 254) color7 = 254;
            if (color5 > 254) color5 = 254;
            if (color4 > 254) color4 = 254;
            // Each field is clamped to 254 so it fits in its own byte of the packed word. color7
            // is a nibble, so it never exceeds 15.
            unit[34] = (color7 << 24) | (color6 << 16) | (color5 << 8) | color4;
        }
    }

    public static void beginRound(int defendingPage, int center, int required, int roundPhase)
    {
        // setState case 3 reads this value to choose screen 24 or 23.
        lastPhase = defendingPage;
        cycle = 0;
        cursorSide = 0;
        phase = roundPhase;
        demoMode = false;
        int base = 24 + gameData.pageData[19] * 6;
        int secb2 = base + center * (30 + 22 * gameData.pageData[18]);
        base = 24 + gameData.pageData[19] * 6;
        int secb = base + required * (30 +
                22 * gameData.pageData[18]);
        // Entry 8 is the per-side goal count that applyMoveResult increments and applyUnitData
        // compares.
        spriteData[0][8] = 0;
        spriteData[1][8] = 0;

    }

    public static Image loadImageBlock(byte[] destinationBuffer, byte[] resource, int totalLength, int blockIndex) {
        Image returnedImage = null;
        // The header holds two little-endian 16-bit values: the block size at bytes 4-5 and the
        // destination offset at bytes 0-1. Blocks start at byte 8, so with a size of 40, block 2
        // starts at 88.
        int eachSize = ( (resource[4] & 0xFF) | ( (resource[5] & 0xFF) << 8) );
        int secpos = 8 + eachSize * blockIndex;
        int dpos = (resource[0] & 0xFF) | ( (resource[1] & 0xFF) << 8);
        // The destination buffer is patched in place, so every later decode of the same buffer
        // sees this block.
        System.arraycopy(resource, secpos, destinationBuffer, dpos, eachSize);
        returnedImage = Image.createImage(destinationBuffer, 0, totalLength);
        return returnedImage;
    }

    public static void startUnitMove(int unitIndex)
    {
        spriteData[2][1] = unitIndex;
        spriteData[2][6] = 0;
        layoutSlots(spriteData[2], 0, false, true);
    }

    private static void loadAssets()
    {
        try {
            // The argument is false only for match states 3 and 8.
            releaseCaches(matchTime != 3 && matchTime != 8);
            gameData.screenData = loadResource(GameScreen.menuFiles[GameScreen.languageChoice], GameScreen.menuFileSizes[GameScreen.languageChoice]);
            GameScreen.trimRecord();
            GameScreen.background = Image.createImage("/bg.png");
            GameScreen.icons = new Image[7];
            GameScreen.icons[0] = Image.createImage("/ml.png");
            GameScreen.icons[2] = Image.createImage("/fade.png");
            GameScreen.icons[3] = Image.createImage("/divider.png");
            GameScreen.icons[4] = Image.createImage("/frame.png");
            GameScreen.frameData = loadResource("/frame.bin", 32);
            // Dropping the old font references before calling gc lets their memory be reclaimed
            // before the new font is loaded.
            GameScreen.fontData = null;
            GameScreen.fontImages = null;
            System.gc();

            GameScreen.fontImages = new Image[4];
            GameScreen.fontPalette = loadResource("/font_pals.bin", 120);
            GameScreen.fontSheet = loadResource("/menu_font.png", 1674);
            GameScreen.fontImages[2] = loadImageBlock(GameScreen.fontSheet, GameScreen.fontPalette, 1674, 2);
            System.gc();
            // Any exception ends loading at the point of failure with no report, so fields reset
            // above may stay null.
            GameScreen.fontData = loadResource("/menu_font.bin", 850);
        } catch (Exception e) {
        }
    }

    public static void setState(int state)
    {
        // Recursive calls from cases 6 and 7 run this again, so phase2 ends up as 1 in those
        // cases.
        displayFlags = 0;
        phase2 = state;
        switch (state)
        {
            case 0:
                timer = (int)System.currentTimeMillis();
                stateFlags = 0;
                break;
            case 1:
                loadAssets();
            // Case 1 falls through on purpose, so after loading it also resets ownerSlot and busy.
            case 4:
                ownerSlot = 20;
                busy = false;
                break;
            case 3:
                if (lastPhase == 5)
                    gameData.setScreen(24, 0);
                else
                    gameData.setScreen(23, 0);
                break;
            case 5:
            case 9:
                idleTime = 68;
                if (dirty)
                {
                    activeMask = 0;
                    for (int i = 0; i < 19; i++)
                        playerState[i] = 0;
                    // Positions are 16.16 fixed point: 3 << 20 is x = 48 and 5 << 20 is y = 80,
                    // the centre of the 96 by 160 pitch.
                    playerState[0] = 3 << 20;
                    playerState[1] = 5 << 20;
                    defaultSprite = 0;
                    currentSide = (cycle ^ phase);
                    int side = (currentSide ^ 1);
                    initPlayer(spriteData[0], 0, side);
                    initPlayer(spriteData[1], 1, side ^ 1);
                    performAction(spriteData[0], 0, true);
                    performAction(spriteData[1], 0, true);
                    canRush = true;
                    canGuard = true;
                    if (state == 9)
                    {
                        timer = 0;
                        actionCount = 0;
                        for (int i = 0; i < 10; i++) {
                            // A value of -1 marks a demo slot that has no recorded outcome yet.
                            // attemptMove fills each slot only once.
                            keys[i] = (byte)-1;
                        }
                        cursors[0] = cursors[1] = 10;
                        demoMode = true;
                        stateFlags = 2048;
                    }
                    else
                    {
                        playerMode = 1;
                        stateFlags = 2;
                        aiEnabled = false;
                    }
                    // This starts as a large sentinel so the first real value is always lower.
                    bestScore = 1 << 30;
                    comboCount = 0;
                    fireCooldown = -1;
                    awayScore = 1000;
                    hintIndex = -1;
                    pendingState = -1;
                    bounceHeight = 0;
                    frameIndex2 = 1;
                    iconIndex = 0;
                    for (int i = 0; i < 11; i++)
                    {
                        ballPaths[0][i] = -1;
                        ballPaths[1][i] = -1;
                        entityAngleBin[i] = -1;
                        entityPieceSlot[i] = -1;
                    }
                    for (int i = 0; i < 8; i++)
                    {
                        bufferA2[i] = 0;
                    }
                    for (int i = 0; i < 32; i++)
                    {
                        angleCounts[i] = 0;
                    }
                    for (int i = 0; i < 384; i++)
                    {
                        boardCells[0][i] = 0;
                        boardCells[1][i] = 0;
                    }
                    dirty = false;
                    goalScored = true;
                }
                else
                {
                    refreshPlayerKit(spriteData[0], 0);
                    refreshPlayerKit(spriteData[1], 1);
                }
                // Backdating the start time by the time already played lets the clock continue
                // after a resume.
                startTime = (int)System.currentTimeMillis() - defaultSprite * playerSelect;
                break;
            case 6:
                halfTime = 6;
                matchTime = 8;
                if (cycle == 1) cursorSide++;
                cycle ^= 1;
                dirty = true;
                setState(1);
                break;
            case 7:
            {
                int base = (gameData.selectedPlayer ==
                        gameData.playerA ? 0 : 1);

                msgBuffer[0] = (byte)gameData.scores[base];
                msgBuffer[1] = (byte)gameData.scores[base ^ 1];
                matchTime = 2;
                halfTime = 7;
                setState(1);
            }
            break;
            case 8:
                gameData.setScreen(22, 0);
                // This overrides the 8 stored in phase2 at the top of the method.
                phase2 = 2;
                break;
            default:
                break;
        }
    }

    private static void attemptMove(int moveType)
    {
        moveTicks = 0;
        resetAttack();
        resetTurn();
        // This is the whole-unit distance of the ball from the centre line x = 48.
        int VELOC = (playerState[0] >> 16) - 48;
        boolean flag = false;
        // A score needs the ball within 8 units of the centre and a height below 393216 (6 << 16).
        // Move type 1 never scores here.
        if (moveType != 1 && VELOC > -8 && VELOC < 8 && playerState[2] < 393216)
        {
            applyMoveResult(moveType);
            flag = true;
        }
        else
        {
            pendingAction = moveType;
            // keep the ball position so it can be restored after the replay
            System.arraycopy(playerState, 0, playerState, 6, 3);
            timer = 30;
            stateFlags = 32;

            performAction(spriteData[0], 4, false);
            performAction(spriteData[1], 4, false);

            if (!demoMode)
            {
                soundPlayer.playSfx(0, false);
            }
        }
        if (demoMode)
        {
            // Action counts 1..10 map to slots 0..9. Beyond 10 the slots alternate, so 11 maps to
            // 8 and 12 maps to 9. The expression parses as (actionCount - 1) & 1.
            int idx = (actionCount > 10 ? 8 + (actionCount - 1 &
                    1) : actionCount - 1);
            if (keys[idx] == (byte)-1)
            {
                keys[idx] = (byte) (flag ? 1 : 0);
                soundPlayer.playSfx(0, false);
            }
        }
    }

    private static void applyMoveResult(int moveType)
    {
        int activeSlot = currentSide;
        if (playerState[14] == 1)
        {
            // Entry 14 equal to 1 swaps which side counts as in possession for the checks below.
            activeSlot ^= 1;
        }

        if (moveType == 2)
        {
            // 147456 is 2.25 << 16, which moves the ball 2.25 units past the line in the direction
            // of the move.
            playerState[1] -= 147456;
            moveType = 1;
        }
        else
        {
            playerState[1] += 147456;
            moveType = 0;
        }
        // XOR with entry 6 of sprite 0 accounts for which end each side is playing.
        int scoringSide = moveType ^ spriteData[0][6];
        currentSide = scoringSide;
        playerState[3] = 0;
        playerState[5] = playerState[4] = 0;
        soundPlayer.playSfx(0, false);

        gameData.scores[(scoringSide ^ 1)]++;

        if (activeSlot != scoringSide)
        {
            // Scores 4 and 5 are running counts, and 2 and 3 hold their highest value so far.
            gameData.scores[4 + (scoringSide ^ 1)]++;
            if (gameData.scores[4 + (scoringSide ^ 1)] >
                    gameData.scores[2 + (scoringSide ^ 1)]
                    )
                gameData.scores[2 + (scoringSide ^ 1)]++;
        }
        spriteData[scoringSide ^ 1][8]++;
        lastGoalTime = playTime;
        if (!demoMode)
        {
            idleTime = 68;
            int action;
            if (activeSlot != scoringSide)
            {
                stateFlags = 64;
                action = 3;
                timer = 54;
            }
            else
            {
                stateFlags = 128;
                action = 4;
                timer = 36;
            }
            performAction(spriteData[scoringSide ^ 1], action, false);
            performAction(spriteData[scoringSide], 4, false);
        }
        else
        {
            timer = 36;
            stateFlags = 2048;
        }
    }

    private static void applyTurnChange(int turn)
    {
        playerState[3] = 0;
        playerState[5] = playerState[4] = 0;
        if (!demoMode)
        {
            System.arraycopy(playerState, 6, playerState, 0, 3);
        }
        int newSlot = currentSide;
        if (turn == 1)
        {
            if (demoMode)
            {
                timer = 18;
                stateFlags = 2048;
            }
            else
            {
                currentSide = newSlot ^ 1;
                performAction(spriteData[0], 7, false);
                performAction(spriteData[1], 7, false);
                stateFlags = 16384;
                // Entries 0..2 were just restored from 6..8, so this caps the restored height at 3
                // units.
                if (playerState[8] > 3 << 16)
                {
                    playerState[2] = 3 << 16;
                }
            }
        }
        else
        {
            int side = (turn == 2 ? 1 : 0);
            side = spriteData[0][6] ^ side;
            currentSide = side;
            int VELOC = (playerState[0] >> 16) - 48;
            int newX;
            int newY;
            int newDx;
            int newDy;
            if (side == newSlot)
            {
                soundPlayer.playSfx(0, false);
                currentSide = side ^ 1;
                if (VELOC < 0)
                {
                    // The restart is placed on the touchline that matches the side of centre the
                    // ball left from.
                    newX = 0;
                }
                else
                {
                    newX = 95;
                }
                newY = 159;
                newDx = 12;
                newDy = 28;
            }
            else
            {
                newDx = 12;
                newDy = 16;
                newX = 48;
                newY = 153;
            }
            if (turn == 2)
            {
                // mirror for the other end of the pitch
                newY = 160 - newY;
                newDy = 32 - newDy;
            }

            if (demoMode)
            {
                timer = 18;
                stateFlags = 2048;
            }
            else
            {
                playerState[0] = newX << 16;
                playerState[1] = newY << 16;
                playerState[2] = 0;
                playerState[9] = newDx;
                playerState[10] = newDy;
                if (side == newSlot)
                {
                    // Scores 6 and 7 are counted only on this branch.
                    gameData.scores[6 + (side ^ 1)]++;
                    performAction(spriteData[0], 9, false);
                    performAction(spriteData[1], 9, false);
                    stateFlags = 65536;
                }
                else
                {
                    performAction(spriteData[0], 8, false);
                    performAction(spriteData[1], 8, false);
                    stateFlags = 32768;
                }
            }
        }
    }

    private static void updateTargets(int j)
    {
        int corner, gx;
        // The posts are at x 42 and 54, six units either side of centre. The near one is taken
        // first.
        if (playerState[0] < (3 << 20))
        {
            corner = 42;
            gx = 54;
        }
        else
        {
            corner = 54;
            gx = 42;
        }
        int yPlay;
        if (spriteData[j][6] == 0)
        {
            // yPlay is the ball's distance from the goal line this side attacks: y 160 for end 0
            // and y 0 for end 1.
            yPlay = 0xA0 - (playerState[1] >> 16);
        }
        else
        {
            yPlay = playerState[1] >> 16;
        }
        int lower = corner - (playerState[0] >> 16);
        int higher = gx - (playerState[0] >> 16);
        int dist1 = lower * lower + yPlay * yPlay;
        int dist2 = higher * higher + yPlay * yPlay;
        // The wall is formed only when the ball is more than 10 units out and within 64 units of
        // both posts. That range keeps the squared distances small.
        if (yPlay > 10 && dist1 < 64 * 64 && dist2 < 64 * 64)
        {
            int sqrt1 = integerSqrt(dist1);
            int sqrt2 = integerSqrt(dist2);
            if (sqrt1 > 0 && sqrt2 > 0)
            {
                if (spriteData[j][6] == 1)
                {
                    // The sign is flipped only after the distances are computed, so the offsets
                    // point back toward the end-1 goal.
                    yPlay = -yPlay;
                }
                int dx = lower * 10 / sqrt1;
                int dy = yPlay * 10 / sqrt1;
                int dx2 = higher * 10 / sqrt2;
                int dy2 = yPlay * 10 / sqrt2;
                int spanX = dx2 - dx;
                int spanY = dy2 - dy;
                int sqrt1_ = integerSqrt(spanX * spanX + spanY * spanY);
                if (sqrt1_ > 0)
                {
                    // The step is a 3-unit spacing in 16.16 along the line between the two points
                    // that lie 10 units toward each post.
                    int stepX = spanX * 3 * (1 << 16) / sqrt1_;
                    int stepY = spanY * 3 * (1 << 16) / sqrt1_;
                    int basex = dx * (1 << 16) + playerState[0];
                    int basey = dy * (1 << 16) + playerState[1];
                    // line up four units between the ball and the goal posts
                    for (int k = 0; k < 4; k++)
                    {
                        moveUnitTo(units[j][k + 7], spriteData[j], basex, basey, 32);
                        basex += stepX;
                        basey += stepY;
                    }
                }
            }
        }
    }

    private static void steerToward(int[] waypoints, int direction)
    {
        int targetX = waypoints[0];
        int targetY = waypoints[1];
        // 64 of the 256 angle bins is a quarter turn, and direction 1 always rotates by +64.
        int angleBin = 64;

        if (direction == 1)
        {
            if (playerState[1] >> 16 < 80)
            {
                // For direction 1 the target is kept at least 30 units from the goal line in the
                // ball's half, or at most 130 in the other half.
                if (targetY < 30 * (1 << 16))
                {
                    targetY = 30 * (1 << 16);
                }
            }
            else
            {
                if (targetY > 130 * (1 << 16))
                {
                    targetY = 130 * (1 << 16);
                }
            }
        }
        else
        {
            if (playerState[0] >> 16 > 48)
            {
                // The rotation direction flips per quadrant of the ball, relative to centre x 48
                // and mid y 80.
                angleBin = -angleBin;
            }
            if (playerState[1] >> 16 > 80)
            {
                angleBin = -angleBin;
            }
        }

        // The subtraction happens before the shift, so this is the whole-unit difference.
        int vx = targetX - playerState[0] >> 16;
        int vy = targetY - playerState[1] >> 16;
        if (vx * vx + vy * vy < 24 * 24)
        {
            int defAngle = approximateAngle(vx, vy);

            // rotate around the ball until the target lies inside the pitch
            while (true)
            {
                // Adding 64 bins gives the cosine. The table is scaled so that times 24 it gives a
                // 24-unit offset in 16.16.
                targetX = sinTable[defAngle] * 24 + playerState[0];
                targetY = sinTable[defAngle + 64 & 0xFF] * 24 + playerState[1];
                if (targetX > 4 * (1 << 16) &&
                        targetX < 96 * (1 << 16) &&
                        targetY > 8 * (1 << 16) &&
                        targetY < 160 * (1 << 16))
                {
                    break;
                }
                defAngle += angleBin;
                if (defAngle >= 256)
                {
                    defAngle -= 256;
                }
                if (defAngle < 0)
                {
                    defAngle += 256;
                }
            }
        }
        waypoints[0] = targetX;
        waypoints[1] = targetY;
    }

    private static void planAction(int defending, int[] spriteA, int[] spriteB)
    {
        resetTurn();
        gameData.scores[8 + (defending ^ 1)]++;
        resetAttack();
        currentSide = defending;
        int VELOC = (playerState[0] >> 16) - 48;

        int tmpy = playerState[1] >> 16;
        // After mirroring, tmpy is measured from the same goal line for both ends.
        if (spriteData[defending][6] == 1)
            tmpy = 160 - tmpy;
        if (gameData.languageChoice == 0)
        {
            if (soundPlayer.isSfxValid(5, false))
            {
                soundPlayer.playSfx(5, false);
            }
            else
            {
                soundPlayer.playSfx(0, false);
            }
        }
        else
            soundPlayer.playSfx(0, false);

        playerState[3] = 0;
        playerState[5] = playerState[4] = 0;
        playerState[2] = 0;

        int state = 11;
        int stateFlg = 131072;
        if (tmpy <= 26 && VELOC >= -25 && VELOC <= 25)
        {
            timer = 18;
            // 3080192 is 47 << 16. The y values below are 17 << 16 and 145 << 16.
            playerState[0] = 3080192;

            if (spriteData[defending][6] == 0)
            {
                playerState[1] = 1114112;
            }
            else
            {
                playerState[1] = 9502720;
            }
            playerState[6] = playerState[0];
            playerState[7] = playerState[1];

            menuRow = 0;
            bonusLevel = 0;
            state = 12;
            stateFlg = 1024;
            playerState[2] = 0;
        }
        // The branch below runs for 200 of the 256 values, which is about 78%.
        int rand = nextRandom() & 255;
        if (rand < 200 && (spriteA[12] < 9 ||
                spriteA[32] == 0))
        {
            timer = 36;
            frameCounter = 0;
            playerState[6] = playerState[0];
            playerState[7] = playerState[1];
            currentSlot = spriteA[33];
            spriteA[32]++;
            // The counter skips 3, so the values 2 and 4 choose state 13 and the rest choose state
            // 4.
            if (spriteA[32] == 3)
                spriteA[32] = 4;
            // These keep the state chosen above while the state 4 or 13 sequence plays first.
            effectId = stateFlg;
            fadeLevel = state;
            if (spriteA[32] != 4 && spriteA[32] != 2)
            {
                stateFlg = 256;
                state = 4;
            }
            else
            {
                leaderIndex = spriteA[12];
                leaderSide = defending ^ 1;
                stateFlg = 512;
                state = 13;
            }
        }
        stateFlags = stateFlg;
        // These work out to x / 4 and (y * 256 / 160) / 8. A centred ball at (48, 80) gives 12 and
        // 16, the same values applyTurnChange uses.
        playerState[9] = (playerState[0] >> 16) * 192 / 96 >> 3;
        playerState[10] = (playerState[1] >> 16 << 8) / 160 >> 3;
        performAction(spriteData[0], state, false);
        performAction(spriteData[1], state, false);
    }
}
