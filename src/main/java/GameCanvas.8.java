import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A single canvas whose static phase2 state decides what paint draws. A 30 ms thread drives
 * repaints and key handling.
 */
class GameCanvas extends Canvas implements Runnable {
  public static MIDlet midlet;
  private static boolean initialized;
  private static Thread gameThread;
  private static byte[] keyActions;
  public static int displayFlags;
  public static GameScreen gameScreen;
  public static SoundPlayer soundPlayer;
  public static boolean busy = false;
  public static int busyCount;
  private static int timer;
  private static int splashIndex;
  private static int loadDelay;
  public static int phase2;
  public static int nextState;
  public static int loadingMode;
  private static int tickCount;
  private static Image[] splashImages;
  private static int menuIndex;
  private static boolean started;
  private static Image injuryImage;
  private static byte ballAnimFrame;
  private static Image teamAImage;
  private static Image teamBImage;
  private static byte[] playerFrames;
  private static byte[] kitColors;
  private static Image targetImage;
  private static Image goalbitsImage;
  private static Image ballImage;
  private static Image markerImage;
  private static Image penaltiesImage;
  private static Image upperArcImage;
  private static Image lowerArcImage;
  private static byte[] goalbitsFrames;
  private static byte[] markOffsets;
  private static byte[] penaltiesFrames;
  private static boolean demoMode;
  private static int currentTeam;
  private static int[] auxPoint;
  private static byte[] playerStates;
  private static byte[] animSequence = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };
  private static int[] selectedPlayers = { 10, 10 };
  private static int[] eventData;
  private static int[][] activeEntities;
  public static int[][] teamStats;
  public static int[][][] players;
  private static byte[][] pitchRows;
  private static byte[][] pitchColumns;
  private static byte[][] teamPaths;
  private static int[][] ballPlayerDistance;
  private static int[] animationTick;
  private static byte[] teamFlags;
  private static int[] playerTimers;
  private static byte[] pathIndex;
  private static int homeTeam;
  private static byte[] rowOffsets;
  private static byte[] columnOffsets;
  private static byte[] markerSlots;
  public static byte[] timeDigits;
  private static int frameIndex;
  public static boolean showInjury;
  private static int viewX;
  private static int viewY;
  private static int gameMinute;
  private static int startTime;
  public static int minuteDuration;
  private static int periodType;
  private static int halfIndex;
  private static int idleTime;
  public static int energyA;
  public static int energyB;
  private static boolean hasItem;
  private static boolean attackingB;
  private static boolean damageB;
  private static boolean guardB;
  private static boolean halt;
  private static Image imgPanel;
  private static Image imgRadar;
  private static Image sideBarImage;
  private static Image imgHud;
  private static Image hudBar;
  private static byte[] framesTable;
  public static boolean needsRedraw;
  public static boolean endLoad = false;
  private static int[] workBuffer;
  private static byte[] arctanTable;

  private static void drawHud(final Graphics graphics, int x, final int y) {
    int marginX = 0;

    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 3, x + marginX, y, true);
    marginX += GameCanvas.framesTable[16];

    // Restores the full 176x204 clip before drawing whole images.
    graphics.setClip(0, 0, 176, 204);
    graphics.drawImage(GameCanvas.imgPanel, x + marginX, y, Graphics.TOP | Graphics.LEFT);
    marginX += GameCanvas.framesTable[16] * 18;

    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 7, x + marginX, y, true);
    marginX += GameCanvas.framesTable[16];

    if (GameCanvas.phase2 != 9 && !GameCanvas.demoMode) {
      final int minutes;
      if (GameCanvas.periodType == 0) {
        // Each earlier half adds 45 minutes when periodType is 0, and 15 minutes otherwise.
        minutes = GameCanvas.gameMinute + (GameCanvas.halfIndex * 45);
      } else {
        minutes = GameCanvas.gameMinute + (GameCanvas.halfIndex * 15);
      }

      // Adds 48, the ASCII code of '0'. Only two digits are written, so the clock shows 0 to 99.
      GameCanvas.timeDigits[0] = (byte) ((minutes / 10) + 48);
      GameCanvas.timeDigits[1] = (byte) ((minutes % 10) + 48);
      // Raises the text by half of fontData[377], the font height drawMessage also uses as its
      // line size, to centre it on the bar.
      GameScreen.drawText(graphics, GameCanvas.timeDigits, 0, 2, x + GameCanvas.framesTable[16], 1 + y - (GameScreen.fontData[377] >> 1), 20);

      final int scoreX = GameCanvas.framesTable[16] + x + GameCanvas.framesTable[16] * 4;
      GameCanvas.drawScore(graphics, scoreX, 1 + y - (GameScreen.fontData[377] >> 1));

      GameCanvas.idleTime--;

      graphics.setClip(0, 0, 176, 204);
      // the bottom bar is drawn from the left edge of the screen
      x = 0;
      marginX = 2;
      // Counts 0 to 15 and wraps, so the injury image below shows for 8 frames out of every 16.
      GameCanvas.ballAnimFrame = (byte) (GameCanvas.ballAnimFrame + 1 & 0xf);
      if (GameCanvas.showInjury && GameCanvas.ballAnimFrame >= 8) {
        graphics.drawImage(
          GameCanvas.injuryImage,
          x + marginX,
          204 - (GameCanvas.framesTable[1] + 6),
          Graphics.BOTTOM | Graphics.LEFT
        );
      }
      drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 0, x + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
      marginX += GameCanvas.framesTable[0];

      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(GameCanvas.sideBarImage, x + marginX, 204 - (GameCanvas.framesTable[1] + 2), 20);
      marginX += GameCanvas.framesTable[4] * 24;

      drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 2, x + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
      marginX += GameCanvas.framesTable[8];
    }

    if (!GameCanvas.halt && GameCanvas.splashIndex != 16) {
      if (GameCanvas.demoMode) {
        GameScreen.drawIcon(
          graphics,
          GameCanvas.players[1 - (GameCanvas.currentTeam & 1)][GameCanvas.selectedPlayers[1 - (GameCanvas.currentTeam & 1)]][33],
          2 + x + (marginX >> 1),
          204 - (GameCanvas.framesTable[1] + 2),
          Graphics.TOP | Graphics.HCENTER
        );
      } else {
        // Centred on the bottom bar: marginX >> 1 is half the width drawn so far.
        GameScreen.drawIcon(
          graphics,
          GameCanvas.activeEntities[0][33],
          2 + x + (marginX >> 1),
          204 - (GameCanvas.framesTable[1] + 2),
          Graphics.TOP | Graphics.HCENTER
        );
      }
    }
  }

  private static void drawPanel(final Graphics graphics, final int x, final int y) {
    graphics.setClip(0, 0, 176, 204);
    graphics.setColor(0xFCFCFC);
    graphics.fillRoundRect(x, y, 90, 30, 5, 5);

    graphics.setColor(0x1C4404);
    graphics.fillRoundRect(x + 2, y + 2, 90 - 4, 26, 5, 5);

    GameCanvas.drawScore(graphics, x, 5 + y - (GameScreen.fontData[377] >> 1));

    // the bottom bar is drawn from the left edge of the screen
    final int left = 0;
    int marginX = 2;
    graphics.setClip(0, 0, 176, 204);
    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 0, left + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
    marginX += GameCanvas.framesTable[0];

    graphics.setClip(0, 0, 176, 204);
    graphics.drawImage(GameCanvas.sideBarImage, left + marginX, 204 - (GameCanvas.framesTable[1] + 2), 20);
    marginX += GameCanvas.framesTable[4] * 24;

    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 2, left + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
    marginX += GameCanvas.framesTable[8];

    GameScreen.drawIcon(
      graphics,
      GameCanvas.players[1 - (GameCanvas.currentTeam & 1)][GameCanvas.selectedPlayers[1 - (GameCanvas.currentTeam & 1)]][33],
      2 + left + (marginX >> 1),
      204 - (GameCanvas.framesTable[1] + 2),
      Graphics.TOP | Graphics.HCENTER
    );
  }

  public static void drawBackdrop(final Graphics graphics) {
    int marginX = 0;
    for (int i = 0; i < 11; i++) {
      drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 9, marginX, 0, true);
      marginX += GameCanvas.framesTable[36];
    }
  }

  public static void drawEnergyBar(final Graphics graphics, final int x, final int y) {
    int marginX = 0;
    int barWidth = 0;

    // Clips to the bar's corner of the screen while its end cap is drawn.
    graphics.setClip(141, 194, 32, 8);
    marginX -= GameCanvas.framesTable[40];

    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 10, x + marginX, y - (GameCanvas.framesTable[41] >> 1), true);
    marginX -= GameCanvas.framesTable[36] * 11;

    graphics.setClip(0, 0, 176, 204);
    graphics.drawImage(GameCanvas.imgRadar, x + marginX, y - (GameCanvas.framesTable[37] >> 1), 20);
    marginX -= GameCanvas.framesTable[32];

    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 8, x + marginX, y - (GameCanvas.framesTable[33] >> 1), true);
    if (GameCanvas.energyA > 5) {
      // Energy is taken as a fraction of 70 in 16.16 fixed point and applied to the bar width
      // minus 5. E.g. width 65 and energy 35 gives 60 * 32768 >> 16 = 30. energyA wins over
      // energyB, and at 5 or less the bar stays empty.
      barWidth = (GameCanvas.hudBar.getWidth() - 5) * ((GameCanvas.energyA << 16) / 70) >> 16;
    } else if (GameCanvas.energyB > 5) {
      barWidth = (GameCanvas.hudBar.getWidth() - 5) * ((GameCanvas.energyB << 16) / 70) >> 16;
    }

    marginX += 3;
    // The clip width crops hudBar to the energy fraction computed above.
    graphics.setClip(x + marginX, 0, barWidth, 204);
    graphics.drawImage(GameCanvas.hudBar, x + marginX, y, Graphics.VCENTER | Graphics.LEFT);

    // 28086 / 65536 is 30 / 70, so the marker sits where an energy of 30 would end. E.g. width 65
    // gives 60 * 28086 >> 16 = 25.
    final int markerX = (GameCanvas.hudBar.getWidth() - 5) * 28086 >> 16;
    drawSpriteFrame(graphics, GameCanvas.imgHud, GameCanvas.framesTable, 11, x + marginX + markerX, y - (GameCanvas.framesTable[33] >> 1), true);
  }

  public static void drawResultText(final Graphics graphics, final int x, final int y, final int twoPlayers) {
    final int textIndex;
    // 0 for the first half, 2 or 3 for a level score in gameMode 3, and 1 otherwise. The text is
    // always centred at (88, 102), the middle of the 176x204 screen.
    if (GameCanvas.halfIndex == 0) {
      textIndex = 0;
    } else if (GameScreen.gameMode == 3 && GameCanvas.teamStats[0][8] == GameCanvas.teamStats[1][8]) {
      textIndex = GameCanvas.periodType == 0 ? 2 : 3;
    } else {
      textIndex = 1;
    }
    final byte[] text = GameScreen.optionSlots[textIndex];
    GameScreen.drawText(
      graphics,
      text,
      1,
      GameScreen.optionSlots[textIndex][0] & 0xFF,
      88, 102,
      Graphics.TOP | Graphics.HCENTER
    );
  }

  private static void drawGoal(final Graphics graphics, final int x, int y, final int eventoId) {
    switch (eventoId) {
      case 0: {
        drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 2, x, y, true);
        drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 1, x - 1, y + 7 - 2, true);
        final int offset = 0;
        drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 1, x + GameCanvas.goalbitsFrames[8] + offset, y, true);
        drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 1, x + GameCanvas.goalbitsFrames[8] + offset, y - 2, true);
        break;
      }

      case 1: {
        for (int i = 0; i < 4; i++) {
          drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 0, x + i * GameCanvas.goalbitsFrames[0], y + i * 6 + 7 + 2, true);
          drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 3, x + i * 24, y + i * 6, true);
        }

        // The four net tiles step 24 px right and 6 px down each, ending 96 and 24 away, where the
        // post of case 0 is drawn.
        drawGoal(graphics, x + 96, y + 24 + 1, 0);
        break;
      }

      case 2: {
        drawGoal(graphics, x, y, 0);

        y -= 7;
        final int left = x + GameCanvas.goalbitsFrames[0];
        for (int i = 0; i < 4; i++) {
          drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 0, left + i * GameCanvas.goalbitsFrames[0], y + i * 6 + 7 + 2, true);
        }

        break;
      }

      case 3: {
        for (int i = 0; i < 4; i++) {
          drawSpriteFrame(graphics, GameCanvas.goalbitsImage, GameCanvas.goalbitsFrames, 3, x + i * 24, y + i * 6, true);
        }

        drawGoal(graphics, x + 96 + 1, y + 24 + 3, 0);
        break;
      }

      default:
        break;
    }
  }

  public static void drawMessage(final Graphics graphics, final int id, final int labelIndex) {
    int index = id;
    // Single-bit ids are mapped to indexes 0 to 8. Any other id is used as the index itself.
    switch (index) {
      case 64:
        index = 5;
        break;
      case 128:
        index = 6;
        break;
      case 256:
        index = 7;
        break;
      case 512:
        index = 8;
        break;
      case 16384:
        index = 0;
        break;
      case 32768:
        index = 1;
        break;
      case 65536:
        index = 2;
        break;
      case 131072:
        index = 3;
        break;
      case 262144:
        index = 4;
        break;
      default:
        break;
    }

    final int size = GameScreen.fontData[377] + 2;
    int posy = 102 - size;

    // cards: red, or yellow for index 7
    if (index > 6) {
      final int boxHeight = 47;
      // 47 * 3 >> 2 is 35. The shift binds after the subtraction, so the box's left edge is (176 -
      // 35) >> 1 = 70, centred on the screen.
      final int boxWidth = boxHeight * 3 >> 2;
      int color = 0xFF0000;
      if (index == 7) {
        color = 0xFFFF00;
      }
      graphics.setColor(color);
      graphics.setClip(0, 0, 176, 204);
      graphics.fillRoundRect(
        176 - boxWidth >> 1,
        posy - boxHeight - 2,
        boxWidth, boxHeight, 4, 4
      );
    }

    // Indexes 5 and up draw a label line and then the message above it. Lower indexes move the
    // message down into the label's place.
    if (index >= 5) {
      int i = 0;
      // Scans to the zero terminator, so i - 1 is the label length. A label without a 0 runs past
      // the array.
      while (GameScreen.labels[labelIndex][i++] != 0)
        ;
      GameScreen.drawText(graphics, GameScreen.labels[labelIndex], 0, i - 1, 88, posy + size, Graphics.TOP | Graphics.HCENTER);
    } else {
      posy += size;
    }

    // controlMaps entries, like optionSlots, hold their length in byte 0 and the text from byte 1.
    GameScreen.drawText(graphics, GameScreen.controlMaps[index], 1, GameScreen.controlMaps[index][0] & 0xFF, 88, posy, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Positions are 24, 80, 16, 48 and 158 shifted left by 16. Outfield players 1 to 10 get only a
   * frame position with mode 4, while player 0 also gets setPosition and mode 3.
   */
  private static void initSprites(final int[][] sprites, final int[] team) {
    final int teamId = team[0];

    for (int i = 0; i < 11; i++) {
      if (i != 0) {
        GameCanvas.auxPoint[0] = 1572864;
        GameCanvas.auxPoint[1] = 5242880;
        setFramePosition(sprites[i], team, GameCanvas.auxPoint[0], GameCanvas.auxPoint[1], 4);
      } else {
        // the goalkeeper starts in front of his own goal
        if (teamId == GameCanvas.homeTeam) {
          GameCanvas.auxPoint[0] = 1048576;
        } else {
          GameCanvas.auxPoint[0] = 3145728;
        }
        GameCanvas.auxPoint[1] = 10354688;
        setPosition(sprites[i], GameCanvas.auxPoint[0], GameCanvas.auxPoint[1]);
        setFramePosition(sprites[i], team, GameCanvas.auxPoint[0], GameCanvas.auxPoint[1], 3);
        sprites[i][24] = -1;
        sprites[i][18] = 0;
      }
    }
  }

  public void hideNotify() {
    GameCanvas.needsRedraw = true;
    GameCanvas.busy = true;
  }

  public void showNotify() {
    GameCanvas.needsRedraw = true;
    if (GameCanvas.phase2 == 0 || GameCanvas.phase2 == 10) {
      // Restarts the splash timer so time spent hidden does not skip a splash image.
      GameCanvas.timer = (int) System.currentTimeMillis();
    }

    if (GameCanvas.phase2 == 5) {
      // Rebases the match clock so the elapsed time resumes at gameMinute, e.g. minute 10 with
      // minuteDuration 1000 sets startTime to now - 10000.
      GameCanvas.startTime = (int) System.currentTimeMillis() - GameCanvas.gameMinute * GameCanvas.minuteDuration;
    }

    startThread();
    GameCanvas.displayFlags = 0;
    GameCanvas.busy = true;
    if (GameCanvas.gameScreen != null) {
      GameScreen.dirty = 10;
    }
  }

  public void keyRepeated(final int keyCode) {}

  public void keyReleased(final int keyCode) {
    GameCanvas.displayFlags = 0;
  }

  public void keyPressed(int keyCode) {
    // Negative key codes are folded to positive. The & 0xFF below makes codes above 255 share
    // table entries.
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    // the diagonal keys, '#' and '*' only count during a match
    if (keyCode != '1' && keyCode != '3' && keyCode != '7' && keyCode != '9' && keyCode != '#' && keyCode != '*'
        || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 9) {
      GameCanvas.displayFlags = GameCanvas.keyActions[keyCode & 0xFF] & 0xFF;
    }
  }

  public void run() {
    while (GameCanvas.gameThread != null) {
      try {
        Thread.sleep(30L);
        Thread.yield();
      } catch (Exception e) {}

      // A match state that is busy or hidden is left for state 1 with nextState 3. hideNotify,
      // showNotify and the 0x40 flag in paint all set busy to get here.
      if ((GameCanvas.phase2 == 5 || GameCanvas.phase2 == 9) && (GameCanvas.busy || !isShown())) {
        GameCanvas.busy = false;
        GameCanvas.nextState = 3;
        GameCanvas.loadingMode = 5;
        GameCanvas.setState(1);
      }

      final int initial = (int) System.currentTimeMillis();
      repaint();
      serviceRepaints();
      // Pads each pass so repaint plus wait takes at least 50 ms, on top of the fixed 30 ms sleep
      // above.
      int delay = 50 - ((int) System.currentTimeMillis() - initial);
      if (delay < 0) {
        delay = 0;
      }
      if (delay > 0) {
        try {
          Thread.sleep(delay);
        } catch (Exception e) {}
      }

      // Phase 10 ends this loop by clearing the thread, then closes the MIDlet.
      if (GameCanvas.phase2 == 10) {
        stopThread();
        GameCanvas.midlet.notifyDestroyed();
      }
    }
  }

  public void paint(final Graphics graphics) {
    if (GameCanvas.initialized) {
      switch (GameCanvas.phase2) {
        case 0:
          GameCanvas.drawSplash(graphics);
          break;

        case 1:
          GameCanvas.updateLoading(graphics);
          break;

        case 2:
        case 3:
        case 6:
          GameScreen.render(graphics, GameCanvas.displayFlags);
          // Cleared after one render so a key press acts once, not on every frame until release.
          GameCanvas.displayFlags = 0;
          break;

        case 4:
          GameCanvas.updateMenu(graphics);
          break;

        case 5:
        case 9:
          // With flag 0x40 the frame is neither updated nor drawn, and the run loop leaves the
          // match on its next pass.
          if ((GameCanvas.displayFlags & 0x40) != 0) {
            GameCanvas.busy = true;
            break;
          }
          GameCanvas.updateFrame();
          GameCanvas.paintScene(graphics);
          break;

        default:
          break;
      }
    }
  }

  private static void drawLoadingBar(final Graphics graphics) {
    // Without a background, nothing is drawn until loadDelay has run out.
    if (GameScreen.background != null) {
      GameScreen.dirty = 0x1e;
      GameScreen.drawBackground(graphics, 0);
    } else if (GameCanvas.loadDelay > 0) {
      return;
    }

    try {
      if (GameScreen.fontData != null && GameScreen.fontImages != null && GameScreen.fontImages[2] != null) {
        GameScreen.paletteIndex = 2;
        final int offset = GameScreen.getChildOffset(0x72, 0);
        GameScreen.drawRecord(graphics, offset, 4, 16, 20);
      }
    } catch (final Exception e) {}

    graphics.setClip(0, 0, 176, 204);

    // busyCount is a stage count from 0 to 8, scaled to a percentage in 16.16 fixed point, e.g.
    // busyCount 4 gives 50. At 0 the width below is -2, which fillRect draws as nothing.
    int progress = 100 * (GameCanvas.busyCount << 16) / 8 >> 16;
    final int x = 38;

    graphics.setColor(0x101010);
    graphics.fillRect(x, 154, 100, 20);

    graphics.setColor(0xBB1010);
    if (GameCanvas.endLoad) {
      progress = 100;
    }
    graphics.fillRect(x + 1, 155, progress - 2, 18);

    graphics.setColor(0x000000);
    graphics.fillRect(0, 188, 176, 16);
  }

  private static void updateMenu(final Graphics graphics) {
    // A new load sequence starts with endLoad cleared, so the bar is not shown as full.
    if (GameCanvas.busyCount == 0) {
      GameCanvas.endLoad = false;
    }

    GameCanvas.loadDelay--;
    if (GameCanvas.loadDelay < 0) {
      if (GameCanvas.loadingMode != 3 && GameCanvas.loadingMode != 6) {
        if (GameCanvas.busyCount == 0) {
          GameScreen.releaseResources();
        }
        // setState runs only once the whole sequence has returned true.
        if (GameCanvas.loadStage(true, GameCanvas.busyCount)) {
          GameCanvas.setState(GameCanvas.nextState);
        }
      } else {
        if (GameCanvas.busyCount == 0) {
          GameScreen.releaseResources();
        }
        if (GameCanvas.loadStage(false, GameCanvas.busyCount)) {
          if (GameCanvas.demoMode) {
            GameCanvas.nextState = 9;
          } else {
            GameCanvas.nextState = 5;
          }
          GameCanvas.setState(GameCanvas.nextState);
        }
      }
    }

    GameCanvas.drawLoadingBar(graphics);
  }

  private static void updateLoading(final Graphics graphics) {
    GameCanvas.drawLoadingBar(graphics);

    GameCanvas.loadDelay--;
    if (GameCanvas.loadDelay < 0) {
      GameCanvas.releaseCaches(GameCanvas.nextState != 3 && GameCanvas.nextState != 8);
      if (GameScreen.loadStage(GameCanvas.busyCount)) {
        if (GameCanvas.loadingMode == 7) {
          GameScreen.advanceRound();
        }
        System.gc();
        GameCanvas.setState(GameCanvas.nextState);
      }
    }
  }

  private static void drawSplash(final Graphics graphics) {
    final int elapsedTime = (int) System.currentTimeMillis() - GameCanvas.timer;

    try {
      graphics.setGrayScale(255);
      graphics.fillRect(0, 0, 176, 204);

      int y = 102;
      if (GameCanvas.splashIndex == 2) {
        y = 102;
      }

      graphics.drawImage(
        GameCanvas.splashImages[GameCanvas.splashIndex],
        88,
        y,
        Graphics.VCENTER | Graphics.HCENTER
      );
    } catch (final Exception e) {
      // If a splash image fails to draw from index 4 on, resources are released and the index is
      // set back to 3.
      if (GameCanvas.splashIndex >= 4) {
        GameScreen.releaseResources();
        GameCanvas.busyCount = 0;
        GameCanvas.splashIndex = 3;
      }
    }

    if (elapsedTime > 2000) {
      GameCanvas.timer = (int) System.currentTimeMillis();
      GameCanvas.splashIndex++;
      if (GameCanvas.splashIndex == 4) {
        for (int i = 0; i < 4; i++) {
          if (i > 2000) {
            GameCanvas.splashImages[i] = null;
          }
        }
        GameCanvas.splashImages = null;
        System.gc();

        GameCanvas.busy = false;
        // Blocks inside paint until GameScreen has finished all its load stages.
        while (!GameScreen.loadStage(GameCanvas.busyCount))
          ;

        // A negative index means the app property named no known language, and screen 39 is shown.
        GameScreen.languageChoice = GameScreen.languageIndexOf(GameCanvas.midlet.getAppProperty("UNITYFORCELANGUAGE"));
        if (GameScreen.languageChoice < 0) {
          GameScreen.setScreen(39, 0);
        }

        GameCanvas.setState(2);
        return;
      }
    }
  }

  private static boolean loadStage(final boolean dynamic, final int n) {
    try {
      switch (n) {
        // Drops the font so its memory is free before the large images of stage 1.
        case 0:
          if (GameScreen.fontImages != null) {
            GameScreen.fontImages = null;
            GameScreen.fontData = null;
          }
          System.gc();
          break;

        case 1: {
          System.gc();

          // pick two kits whose colours differ
          int paletteA = 1;
          int paletteB = 7;
          if (GameCanvas.colorLookup[GameCanvas.kitColors[paletteA]] == GameCanvas.colorLookup[GameCanvas.kitColors[paletteB]]) {
            paletteB = 5;
          }
          if (GameCanvas.colorLookup[GameCanvas.kitColors[paletteA]] == GameCanvas.colorLookup[GameCanvas.kitColors[paletteB]]) {
            paletteB = 5;
          }
          if (GameCanvas.colorLookup[GameCanvas.kitColors[paletteA]] == GameCanvas.colorLookup[GameCanvas.kitColors[paletteB]]) {
            paletteA = 3;
          }
          System.gc();

          byte[] tempData = loadResource("/players_new.png", 0x2E09);
          // Each kit uses two paletteMap entries, at kitColors index p - 1 and p, so both palettes
          // must be at least 1.
          GameCanvas.teamAImage = buildImage(tempData, 0x2E09, GameCanvas.paletteMap[GameCanvas.kitColors[paletteA - 1]], GameCanvas.paletteMap[GameCanvas.kitColors[paletteA]]);
          GameCanvas.teamBImage = buildImage(tempData, 0x2E09, GameCanvas.paletteMap[GameCanvas.kitColors[paletteB - 1]], GameCanvas.paletteMap[GameCanvas.kitColors[paletteB]]);
          tempData = null;
          System.gc();
          break;
        }

        case 2:
          GameCanvas.playerFrames = loadResource("/players_new.bin", 0x288);
          break;

        case 3:
          GameCanvas.goalbitsFrames = loadResource("/goalbits.bin", 0x10);
          GameCanvas.goalbitsImage = Image.createImage("/goalbits.png");
          GameCanvas.markerImage = Image.createImage("/marker.png");
          GameCanvas.ballImage = Image.createImage("/ball.png");
          break;

        case 4:
          GameCanvas.markOffsets = loadResource("/markoff.bin", 0x3c);
          GameCanvas.playerStates = loadResource("/pstate.bin", 0xB8);
          GameCanvas.imgHud = Image.createImage("/HUD.png");
          GameCanvas.framesTable = loadResource("/HUD.bin", 0x30);

          GameCanvas.hudBar = Image.createImage("/HUD_bar.png");

          // Each cached strip is a tile width times a tile count: 18 for the panel, 11 for the
          // radar and 24 for the side bar. The marginX advances in drawHud and drawEnergyBar use
          // the same counts.
          GameCanvas.imgPanel = Image.createImage(GameCanvas.framesTable[24] * 18, GameCanvas.framesTable[25]);
          GameCanvas.drawHeader(GameCanvas.imgPanel.getGraphics());

          GameCanvas.imgRadar = Image.createImage(GameCanvas.framesTable[36] * 11, GameCanvas.framesTable[37]);
          GameCanvas.drawBackdrop(GameCanvas.imgRadar.getGraphics());

          GameCanvas.sideBarImage = Image.createImage(GameCanvas.framesTable[4] * 24, GameCanvas.framesTable[5]);
          GameCanvas.drawSideBar(GameCanvas.sideBarImage.getGraphics());

          break;

        case 5: {
          GameCanvas.buildSinTable();
          // 8 rows of 64 bytes are filled from the first 16 bytes of atan.bin, taken as 8 pairs.
          // The last 8 bytes are copied from offset 24.
          GameCanvas.arctanTable = new byte[512 + 8];
          byte[] temp = loadResource("/atan.bin", 0x20);
          System.arraycopy(temp, 24, GameCanvas.arctanTable, 512, 8);
          for (int i = 0, pos = 0; i < 0x10; i += 2, pos += 0x40) {
            fillBitRow(temp, temp[i], pos, temp[i + 1]);
          }
          temp = null;
          System.gc();
          // Only the first 59 of the 68 slots start as -1; the rest stay 0.
          GameCanvas.markerSlots = new byte[68];
          for (int i = 0; i < 59; i++) {
            GameCanvas.markerSlots[i] = -1;
          }
          break;
        }

        case 6:
          // With dynamic false, none of these arrays are created here. A non-dynamic load
          // therefore relies on an earlier dynamic load, or the loops below throw and the stage is
          // retried.
          if (dynamic) {
            GameCanvas.penaltiesImage = Image.createImage("/penalties.png");
            GameCanvas.penaltiesFrames = loadResource("/penalties.bin", 0x0C);
          }

          if (dynamic) {
            GameCanvas.pitchRows = new byte[24][44];
            GameCanvas.pitchColumns = new byte[32][44];
            GameCanvas.teamPaths = new byte[2][384];
            GameCanvas.ballPlayerDistance = new int[2][11];
            GameCanvas.eventData = new int[19];
            GameCanvas.rowOffsets = new byte[24];
            GameCanvas.columnOffsets = new byte[32];
            GameCanvas.auxPoint = new int[2];
            GameCanvas.activeEntities = new int[2][];
            GameCanvas.animationTick = new int[11];
            GameCanvas.teamFlags = new byte[8];
            GameCanvas.playerTimers = new int[11];
            GameCanvas.pathIndex = new byte[32];
          }

          for (int i = 0; i < 24; i++) {
            // The first 2 rows get -32 and the last 2 (22 and 23) get 14; all other rows get 0.
            GameCanvas.rowOffsets[i] = (i < 2 ? (byte) -32 : (i > 21 ? (byte) 14 : 0));
          }
          for (int i = 0; i < 32; i++) {
            // The first 4 columns get 56 and the last 4 (28 to 31) get -125.
            GameCanvas.columnOffsets[i] = (i < 4 ? (byte) 56 : (i > 27 ? (byte) -125 : 0));
          }

          break;

        case 7:
          GameCanvas.energyA = 5;
          GameCanvas.attackingB = false;
          GameCanvas.damageB = false;
          GameCanvas.hasItem = false;
          GameCanvas.energyB = 5;
          GameCanvas.guardB = false;
          GameCanvas.targetImage = Image.createImage("/target.png");
          GameCanvas.injuryImage = Image.createImage("/injury.png");
          break;

        case 8:
          GameCanvas.endLoad = true;
          SoundPlayer.stopCurrent();
          GameCanvas.busyCount = 0;
          GameCanvas.started = false;

          GameScreen.fontData = null;
          GameScreen.fontData = loadResource("/font.bin", 0x34C);
          GameScreen.fontImages = new Image[4];
          GameScreen.fontImages[0] = null;
          GameScreen.fontImages[1] = null;
          GameScreen.fontImages[2] = null;
          GameScreen.fontImages[0] = Image.createImage("/font.png");
          GameScreen.paletteIndex = 0;
          GameCanvas.upperArcImage = Image.createImage("/higher_pitch_arc.png");
          GameCanvas.lowerArcImage = Image.createImage("/lower_pitch_arc.png");

          // Stage 8 is the only stage that returns true. It resets busyCount to 0 for the next
          // load and sets endLoad so the bar shows as full.
          return true;

        default:
          break;
      }
    } catch (final Exception e) {
      return false;
    }

    System.gc();
    // Only a stage that completes advances busyCount; an exception returns false before this line,
    // so the same stage is tried again on the next frame.
    GameCanvas.busyCount++;
    return false;
  }
}
