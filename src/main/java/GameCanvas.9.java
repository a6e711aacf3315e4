import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Static game state shared across the program; fields stay null until loaded and can be dropped
 * again through releaseCaches.
 */
class GameCanvas extends Canvas implements Runnable {
   // ---------------------------------------------------------------- fields
   public static byte[] dataBuffer;
   
   private static byte[] pitchData;
   private static byte[] frameData, frameData2, aiData, animData, actionTable, clearTable, rowOffsets, colOffsets;
   private static byte[][] bufferA, bufferB, boardCells;
   private static byte[] bufferA2, angleCounts, animFrames;
   private static byte[] arctanTable, glyphWidths;
   private static byte[] tripletTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
   
   private static int[] sinTable, limits, playerState, entityPieceSlot, spareInts;
   private static int[][] ballPaths, activeEntities;
   
   private static Image fieldImage, ballImage, ballImage2, blackSprites, cloudImage, imgPanel, imgHud, goalbitsImage;
   private static Image hudImage, hudBar, markerImage, imgCursor, gameBackground, hudImage2, spriteSheet, fontImage;
   
   private static int cycle, phase;
   
   public static int busyCount;
   public static boolean cachesFlag;
   
   // ---------------------------------------------------------------- release caches
   public static void releaseCaches(boolean flag) {
      // cachesFlag is cleared only while busyCount is zero; the references below are dropped
      // either way.
      if (busyCount == 0) cachesFlag = false;

      cloudImage = null;
      imgHud = null;
      fieldImage = null;
      pitchData = null;
      hudImage2 = null;
      blackSprites = null;
      frameData = null;
      aiData = null;
      goalbitsImage = null;
      markerImage = null;
      ballImage2 = null;
      imgCursor = null;
      ballImage = null;
      frameData2 = null;
      actionTable = null;
      sinTable = null;
      arctanTable = null;
      clearTable = null;
      hudImage = null;
      hudBar = null;
      animFrames = null;
      gameBackground = null;
      imgPanel = null;
      spriteSheet = null;

      // With flag false the font, board buffers and player state survive, so only per-screen
      // images and tables need reloading.
      if (flag) {
         animData = null;
         fontImage = null;
         glyphWidths = null;
         bufferA = null;
         bufferB = null;
         boardCells = null;
         ballPaths = null;
         playerState = null;
         colOffsets = null;
         rowOffsets = null;
         limits = null;

         if (activeEntities != null) {
            // Rows are cleared before the outer array is dropped, so any code still holding
            // activeEntities sees null rows instead of stale entities.
            activeEntities[0] = activeEntities[1] = null;
         }

         activeEntities = null;
         entityPieceSlot = null;
         bufferA2 = null;
         spareInts = null;
         angleCounts = null;
      }

      System.gc();
   }

   // ---------------------------------------------------------------- resource loaders
   public static void loadForms() {
      // 385 bytes is 7 teams of 5 lines, each line 11 bytes: a count followed by up to 5 pairs of
      // (1-based slot, piece).
      dataBuffer = loadResource("/forms.bin", 385);
   }

   // ---------------------------------------------------------------- tile helpers
   public static void fillTable(int team, byte[] tiles) {
      int base = team * 5;
      // Entry 0 starts at zero and keeps that value unless some line of the team lists slot 1.
      tiles[0] = 0;

      for (int i = 0; i < 5; ++i) {
         int slot = (base + i) * 11;
         byte count = dataBuffer[slot + 0];

         for (int j = 0; j < count; ++j) {
            tiles[dataBuffer[slot + j * 2 + 1] - 1] = (byte) dataBuffer[slot + j * 2 + 2];
         }
      }
   }

   private static void buildTiles(byte[][] tilesA, byte[][] tilesB, int team, int formation, int half, int direction, int column) {
      int[] bands = new int[4];
      int[] rowShift = new int[5];
      int[][] rowsA = new int[3][11];
      int[][] rowsB = new int[4][11];
      int base = team * 5;
      int spacing;

      if (half == 1) {
         spacing = 8;
         bands[0] = 6;  bands[1] = 12; bands[2] = 20; bands[3] = 27;
      } else {
         spacing = 6;
         bands[0] = 8;  bands[1] = 15; bands[2] = 23; bands[3] = 29;
      }

      // Formation 4 widens the lateral gap and formation 5 narrows it, e.g. 6 becomes 8 or 4
      // outside half 1.
      if (formation == 4) spacing += 2;
      else if (formation == 5) spacing -= 2;

      byte maxCount = 0;

      for (int i = 0; i < 5; ++i) {
         int slot = (base + i) * 11;
         if (dataBuffer[slot + 0] > maxCount) maxCount = dataBuffer[slot + 0];
      }

      int offset;

      if (maxCount > 4) offset = 2;
      else if (maxCount < 4) offset = 4;
      else offset = 3;

      rowShift[0] = 8; rowShift[1] = 4; rowShift[2] = 0; rowShift[3] = -2; rowShift[4] = -5;

      for (int range = 0; range < 4; ++range) {
         if (range == 0) { rowShift[2] = -3; rowShift[3] = -7; rowShift[4] = -9; }
         if (range == 1) { rowShift[2] = -2; rowShift[3] = -5; rowShift[4] = -9; }
         if (range == 2) { rowShift[0] = 5; rowShift[1] = 2; rowShift[2] = 1; rowShift[3] = 0; }
         if (range == 3) { rowShift[0] = 2; rowShift[1] = 1; }

         // Depth is on a 0..32 grid scaled by 160/32, so range 0 gives 29*160/32 = 145 and range 3
         // gives 160.
         int coord = (32 - (3 - range)) * 160 / 32;
         if (direction == 1) coord = 160 - coord;
         rowsB[range][0] = coord;

         for (int p = 0; p < 5; ++p) {
            int slot = (base + p) * 11;
            byte count = dataBuffer[slot + 0];

            for (int j = 0; j < count; ++j) {
               int p2 = bands[range] + rowShift[p];

               if (half == 1) {
                  byte piece = dataBuffer[slot + j * 2 + 2];
                  if (piece >= 7 && formation == 3) p2 -= 4;
                  else if (piece == 1 || piece == 3) p2 -= 2;
                  else if (piece == 4 || piece == 6) --p2;
               }

               // Formation 0 pushes the row 2 units deeper, formation 1 leaves it, and larger
               // values are unaffected.
               if (formation < 2) p2 -= ((formation - 1) << 1);
               if (p2 < 4) p2 = 4;
               if (p2 > 29) p2 = 29;

               int pc = p2 * 160 / 32;
               if (direction == 1) pc = 160 - pc;
               rowsB[range][dataBuffer[slot + j * 2 + 1] - 1] = pc;
            }
         }
      }

      for (int range = 0; range < 3; ++range) {
         int coord = 12 * 96 / 24;
         rowsA[range][0] = coord;

         for (int p = 0; p < 5; ++p) {
            int slot = (base + p) * 11;
            byte count = dataBuffer[slot + 0];

            for (int j = 0; j < count; ++j) {
               int p2;

               if (direction == 0) p2 = count - 1 - j;
               else p2 = j;

               // Spreads the line evenly around lateral 12, e.g. count 4 with spacing 6 gives 3,
               // 9, 15, 21 and count 3 gives 6, 12, 18.
               if ((count & 1) == 0) p2 = 12 + spacing / 2 - count / 2 * spacing + p2 * spacing;
               else p2 = 12 - (count - 1) / 2 * spacing + p2 * spacing;

               if (range == 0) p2 -= offset;
               if (range == 2) p2 += offset;
               if (p2 < 1) p2 = 1;
               if (p2 > 22) p2 = 22;

               // Lateral positions are on a 0..24 grid scaled by 4 to the 0..96 range.
               rowsA[range][dataBuffer[slot + j * 2 + 1] - 1] = p2 * 96 / 24;
            }
         }
      }

      // Each call fills every fourth column starting at column, so four interleaved sets fit in 44
      // columns; buildTileSet uses columns 0 and 2 or 3 and 1.
      for (int i = 0, col = column; i < 11; ++i, col += 4) {
         // tilesA rows always run forward; tilesB rows follow the direction
         int rowA = 0;
         int start, step;

         if (direction == 0) { start = 0; step = 1; }
         else { start = 31; step = -1; }

         int a1 = rowsA[0][i], b1 = rowsB[0][i];

         for (int j = 0; j < 4; ++j) {
            tilesA[rowA][col] = (byte) a1;
            // Depths up to 160 do not fit a signed byte, so stored values above 127 wrap and have
            // to be read back unsigned.
            tilesB[start][col] = (byte) b1;
            rowA++;
            start += step;
         }

         int a2 = 0;

         // tilesA has three key rows, so it gets two 8-row ramps (24 rows in total), while tilesB
         // gets three ramps (32 rows).
         for (int range = 0; range < 3; ++range) {
            if (range != 2) {
               a1 = rowsA[range][i];
               a2 = rowsA[range + 1][i];
            }

            int b2 = rowsB[range][i];
            int b3 = rowsB[range + 1][i];

            for (int j = 0; j < 8; ++j) {
               if (range != 2) {
                  tilesA[rowA][col] = (byte) ((a1 * (8 - j) + a2 * j) >> 3);
                  rowA++;
               }

               // Linear blend in eighths, e.g. from 145 to 150 at j = 4: (145*4 + 150*4) >> 3 =
               // 147.
               tilesB[start][col] = (byte) ((b2 * (8 - j) + b3 * j) >> 3);
               start += step;
            }
         }

         a1 = rowsA[2][i];
         b1 = rowsB[3][i];

         for (int j = 0; j < 4; ++j) {
            tilesA[rowA][col] = (byte) a1;
            tilesB[start][col] = (byte) b1;
            rowA++;
            start += step;
         }
      }
   }

   private static void buildTileSet(int[] state, byte[][] tilesA, byte[][] tilesB) {
      int first;
      int second;

      if (state[0] == 0) { first = 0; second = 2; }
      else { first = 3; second = 1; }

      buildTiles(tilesA, tilesB, state[1], state[2], 1, state[6], first);
      buildTiles(tilesA, tilesB, state[1], state[2], 0, state[6], second);
   }

   // ---------------------------------------------------------------- layouts
   private static void resetSlotsStaggered(int[] slots) {
      for (int i = 0; i < 11; ++i) {
         int y = 86;
         int x = -10 - i * 8;
         // Side 1 mirrors y across the 160-high field.
         if (slots[6] == 1) y = 160 - y;
         // Positions are stored as 16.16 fixed point, with slot i's x at 9 + 2i and its y at 9 +
         // 2i + 1.
         slots[9 + i * 2 + 0] = x << 16;
         slots[9 + i * 2 + 1] = y << 16;
      }
   }

   private static void resetSlots(int[] slots) {
      for (int i = 0; i < 11; ++i) {
         int y = 86;
         int x = 13;
         if (slots[6] == 1) y = 160 - y;
         slots[9 + i * 2 + 0] = x << 16;
         slots[9 + i * 2 + 1] = y << 16;
      }
   }

   private static void layoutSlots(int[] slots, int owner, boolean skipGoalie, boolean flat) {
      int baseX, baseY, spacing;
      spacing = 20;
      baseX = 48;
      baseY = 155;
      if (slots[6] == 1) {
         baseY = 160 - baseY;
      }
      // Slot 0 gets the base spot first and keeps it unless the team data lists slot 1.
      slots[9] = baseX << 16;
      slots[10] = baseY << 16;

      int base = slots[1] * 5;
      for (int slot = 0; slot < 5; slot++) {
         int lineIdx = (base + slot) * 11;
         byte count = dataBuffer[lineIdx];
         for (int i = 0; i < count; i++) {
            int direction;
            if (slots[6] != 0) {
               direction = i;
            } else {
               direction = count - 1 - i;
            }
            int slotIdx = dataBuffer[lineIdx + i * 2 + 1] - 1;

            int px, py;
            if ((slotIdx != 9 && slotIdx != 10) || !skipGoalie) {
               if ((count & 1) == 0) {
                  px = baseX + (((spacing / 2) - (count / 2 * spacing)) + (direction * spacing));
               } else {
                  px = baseX + ((-((count - 1) / 2) * spacing) + (direction * spacing));
               }

               // For the side other than owner, the fifth line is pushed out to x 16 or 80.
               if (slot == 4 && slots[0] != owner) {
                  if (px > baseX) {
                     px = 80;
                  } else {
                     px = 16;
                  }
               }

               py = 135 - (slot * 12);
               if (!flat) {
                  // Jitter of -4..3 on each axis, with y capped at 134 before any mirroring.
                  px += ((nextRandom() & 7) - 4);
                  py += (((nextRandom() >> 5) & 7) - 4);

                  if (py > 134) {
                     py = 134;
                  }
               }
            } else {
               // Slots 9 and 10 get fixed spots instead of line positions when skipGoalie is set.
               if (slots[0] == owner) {
                  if (slotIdx == 10) {
                     px = 49;
                     py = 81;
                  } else {
                     px = 43;
                     py = 81;
                  }
               } else if (slotIdx == 9) {
                  px = 26;
                  py = 84;
               } else {
                  px = 70;
                  py = 84;
               }
            }

            if (slots[6] == 1) {
               py = 160 - py;
            }

            slots[9 + (slotIdx << 1) + 0] = px << 16;
            slots[9 + (slotIdx << 1) + 1] = py << 16;
         }
      }
   }
}
