import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable {
	public static MIDlet midlet;
	private static boolean initialized;
	private static Thread thread;
	private static int[] animCycle = {0, 1, 2, 1};
	private static byte[] keyMap;
	public static int displayFlags;
	private static byte[] keyBuffer;
	public static GameScreen gameData;
	public static int currentScreen;
	private static String[] soundFiles = {"whistle1", "whistle2", "crowd", "greatsave", "foul", "injury"};
	private static String[] musicFiles = {"music"};
	public static SoundPlayer soundPlayer;
	public static boolean busy = false;
	public static int busyCount;
	private static int timer;
	private static int stateFlags;
	private static int loadDelay;
	public static int phase2;
	public static int nextState;
	public static int loadingMode;
	private static int stateTimer;
	private static int frameCount;
	public static byte[] goals;
	private static Image[] logoImages;
	private static int logoIndex;
	private static boolean attackPending;
	private static byte[] fontData;
	private static Image cloudImage;
	private static Image injuryImage;
	private static byte ballAnimFrame;
	private static Image teamAImage;
	private static Image blackSprites;
	private static byte[] playerFrames;
	private static byte[] kitColors;
	private static Image imgCursor;
	private static Image goalImage;
	private static Image ballImage;
	private static Image markerImage;
	private static Image penaltyIcons;
	private static Image higherArcImage;
	private static Image lowerArcImage;
	private static byte[] goalbitsFrames;
	private static byte[] frameData2;
	private static byte[] refereeFrames;
	private static byte[] penaltyIconFrames;
	private static boolean penaltyShootout;
	private static int actionCount;
	public static int playerCount;
	private static int[] auxPoint;
	private static byte[] actionTable;
	private static byte[] kickAnimTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static int[] goalBounds = {325, 348, 82, 103};
	private static boolean ballKicked;
	private static int aimOffset;
	private static int aimHeight;
	private static int[] cursors = {10, 10};
	/**
	 * Slots 0..8 follow actionCount directly. Slots 8 and 9 alternate once the count passes 9.
	 */
	private static byte[] penaltyResults = new byte[10];
	private static short[] goalPosts = {312, 292, 311, 289, 1293, 42, 1292, 39};
	private static int[] playerState;
	private static int lastBallX;
	private static int ballHolderTeam;
	private static int sector;
	private static int[][] activeEntities;
	public static int[][] spriteData;
	/**
	 * units[side][slot]: [0],[1] hold the position in 16.16 fixed point, [3],[4] the velocity,
	 * [25] the heading in 32 steps, and [34] packed per-byte tuning values.
	 */
	public static int[][][] units;
	private static byte[][] formationsX;
	private static byte[][] formationsY;
	private static byte[][] boardCells;
	private static int[][] ballPaths;
	private static int[] entitySlot;
	private static byte[] slotCounts;
	private static int[] entityAngleBin;
	private static byte[] angleCounts;
	private static int currentSide;
	private static byte[] rowOffsets;
	private static byte[] colOffsets;
	private static byte[] clearTable;
	public static byte[] textBuffer;
	private static int kickTimer;
	private static int animTick;
	private static int attackTarget;
	private static int aimTarget;
	private static boolean ballFree;
	private static boolean kickReleased;
	private static int formationSlot;
	public static boolean injuryPending;
	private static int targetMarkerX;
	private static int targetMarkerY;
	private static int markerDirA;
	private static int activeMarkerX;
	private static int activeMarkerY;
	private static int markerDirB;
	private static int bestMarkerX;
	private static int bestMarkerY;
	private static int markerDirC;
	private static int activeMask;
	private static int awayScore;
	private static int hintIndex;
	private static int fireCooldown;
	private static int cooldown;
	private static int lastKeyBits;
	private static int cameraX;
	private static int cameraY;
	private static int deltaX;
	private static int deltaY;
	private static int cornerCount;
	private static int pendingAction;
	private static int leaderIndex;
	private static int leaderSide;
	private static boolean aiEnabled;
	private static boolean canShoot;
	private static boolean canPass;
	private static int weightTotal;
	/**
	 * Indexed by the slot (tx + 2) >> 2 & 7. weightTotal is the sum of these weights over every
	 * opponent that holds a slot, so it must change together with slotCounts.
	 */
	private static byte[] slotWeights = {50, 50, 30, 10, 10, 10, 30, 50};
	private static long randomSeed = -739132197L;
	private static int injuryTimer;
	private static int currentSlot;
	private static int angleStep;
	private static int cursorSlot;
	private static int minute;
	private static int startTime;
	public static int matchTimer;
	private static int period;
	private static int halfIndex;
	private static int matchMode;
	private static int playerTeam;
	private static int idleTime;
	public static boolean dirty;
	public static boolean firstKickOff;
	public static int energy;
	public static int energyB;
	private static boolean shotCharging;
	private static boolean shotReleased;
	private static boolean passCharging;
	private static boolean passReleased;
	private static boolean halted;
	private static int hudTimer;
	private static int pendingState;
	private static int bounceHeight;
	private static int keyHeld;
	private static boolean chasing;
	private static boolean repaintAll;
	private static int blinkPhase;
	private static int logoCount;
	private static Image imgPanel;
	private static Image imgRadar;
	private static Image sideBarImage;
	private static Image hudImage;
	private static Image hudBar;
	private static byte[] framesTable;
	public static boolean forceRedraw;
	public static boolean endLoad = false;
	private static int[] sinTable;
	private static byte[] angleTable;
	/**
	 * Maps the four direction key bits to one of eight directions. Unused key combinations map to
	 * 0. Shifting by 5 gives a 256-step angle, e.g. 5 -> 160.
	 */
	private static byte[] directionMap = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
	private static int[] paletteMap = {0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923,
			13412399, 15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977,
			14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 16017543,
			12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 9910593, 10414789,
			6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 14410746, 10529456, 10529456, 11325950,
			4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 3955897, 5588138, 3359914, 2245785, 2244761};
	private static int[] colorLookup = {0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
			0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2};
	public static int intersectX;
	public static int intersectY;
	private static int[] pitchLines = {96, 263, 576, 144, 576, 144, 1056, 23, 1056, 23, 1631, 168, 1631, 168, 1149, 287, 1149,
			287, 672, 408, 672, 408, 96, 263, 576, 144, 1149, 287};
	private static int[] leftBoxLines = {242, 299, 384, 263, 384, 263, 671, 336, 671, 336, 530, 371, 288, 311, 335, 299, 335, 299,
			527, 348, 527, 348, 480, 359};
	private static int[] rightBoxLines = {1199, 60, 1056, 93, 1056, 93, 1344, 168, 1344, 168, 1487, 132, 1247, 72, 1202, 83, 1202,
			83, 1392, 132, 1392, 132, 1439, 120};
	private static int cycleIndex;
	private static int candidateCount;
	/**
	 * Slot 0 is a fixed entry (distance 500) that the sort never moves, and candidates fill from
	 * 1. At most 10 are found, so no more than 11 of the 12 entries are used.
	 */
	private static int[] candidateDistances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	private static int[] candidateIndices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static byte[] dataBuffer;

	public GameCanvas(MIDlet app) {
		System.gc();
		setFullScreenMode(true);
		midlet = app;
		busyCount = 0;
		keyMap = new byte[256];
		keyBuffer = new byte[4];
		goals = new byte[2];
		kitColors = new byte[8];
		currentScreen = 0;
		logoIndex = 0;
		soundPlayer = new SoundPlayer(midlet);
		SoundPlayer.load(soundFiles, 2, musicFiles, 1);
		spriteData = new int[3][32];
		units = new int[2][11][37];
		chasing = true;
		gameData = new GameScreen(this);
		for (int i1 = 0; i1 < 256; i1++) {
			keyMap[i1] = 0;
		}
		// key code -> action bits
		keyMap[50] = 4;
		keyMap[56] = 8;
		keyMap[52] = 1;
		keyMap[54] = 2;
		keyMap[53] = 16;
		keyMap[49] = 5;
		keyMap[51] = 6;
		keyMap[55] = 9;
		keyMap[57] = 10;
		keyMap[35] = 16;
		keyMap[42] = 32;
		keyMap[2] = 1;
		keyMap[5] = 2;
		keyMap[1] = 4;
		keyMap[6] = 8;
		keyMap[20] = 16;
		keyMap[21] = 64;
		keyMap[22] = 32;
		try {
			logoImages = new Image[4];
			for (int i1 = 0; i1 < 4; i1++) {
				// An exception stops loading at that logo, leaving it and all later entries null,
				// while logoCount stays 4.
				logoImages[i1] = Image.createImage(new StringBuffer().append("/logo").append(i1).append(".png").toString());
			}
		} catch (Exception e1) {}
		logoCount = 4;
		ballKicked = false;
		loadForms();
		textBuffer = new byte[30];
		System.gc();
		sector = 0;
		// advance the generator by a time-dependent amount
		for (int i1 = (int) System.currentTimeMillis() & 0xff; i1 > 0; i1--) {
			nextRandom();
		}
		setState(0);
		initialized = true;
		forceRedraw = false;
	}

	public synchronized void startThread() {
		// A thread is created only when none is recorded; after stop clears it, the next start
		// creates a new one.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stopThread() {
		thread = null;
	}

	// linear congruential generator
	public static int nextRandom() {
		// The seed is a long and is never masked, so it wraps modulo 2^64; the result is bits
		// 16-47 of it.
		randomSeed = 1103515245L * randomSeed + 12345L;
		return (int) (randomSeed >> 16);
	}

	public static byte[] loadResource(String name, int size) {
		byte[] data;
		try {
			InputStream in = midlet.getClass().getResourceAsStream(name);
			data = new byte[size];
			int remaining = size;
			int read;
			// This reads until size bytes arrive or the stream ends, so a short resource leaves
			// the rest zero. A missing resource gives a null stream, which is caught here, so the
			// caller gets null.
			for (int offset = 0; remaining > 0 && (read = in.read(data, offset, remaining)) >= 0; offset += read, remaining -= read) {}
			in.close();
		} catch (Exception e1) {
			data = null;
		}
		return data;
	}

	// CRC-32 of a PNG chunk (type + data)
	private static int crc32(byte[] data, int start, int end) {
		// Backing up 4 bytes includes the chunk type, which the PNG CRC covers along with the
		// data; end is exclusive.
		start -= 4;
		int length = end - start;
		int crc = -1;
		for (int i5 = 0; i5 < length; i5++) {
			// This is the bitwise reflected CRC-32 with polynomial 0xEDB88320, starting from all
			// ones and inverted at the end.
			int value = (crc ^ (byte) (data[i5 + start] & 0xff)) & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1) != 0) {
					value = 0xedb88320 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}
			crc = value ^ crc >>> 8;
		}
		return ~crc;
	}

	// rewrites palette entries of a PNG with two shaded colours and fixes the chunk CRC
	public static Image buildImage(byte[] png, int length, int primary, int secondary) {
		// The PNG signature (8 bytes) and IHDR chunk (25 bytes) end at offset 33. Bytes 33-36
		// therefore hold the big-endian length of the next chunk, its type sits at 37-40 and its
		// data starts at 41. This layout requires that chunk to be the palette.
		int paletteLength = (png[33] & 0xff) << 24 | (png[34] & 0xff) << 16 | (png[35] & 0xff) << 8 | png[36] & 0xff;
		for (int shade = 0; shade < 3; shade++) {
			for (int channel = 0; channel < 3; channel++) {
				// Shades 0, 1 and 2 subtract 0, 40 and 60 from each channel, clamped at 0, and
				// channel 0 takes bits 16-23 of the colour. For example, a primary red of 50 gives
				// 50, 10 and 0.
				int value = (primary >> (2 - channel) * 8 & 0xff) - (50 - 10 * shade) * shade;
				if (value < 0) {
					value = 0;
				}
				// Primary fills palette entries 4-6 and secondary fills entries 1-3, three bytes
				// each, so the chunk must hold at least seven entries.
				png[41 + (12 + shade * 3) + channel] = (byte) (value & 0xff);
				int value2 = (secondary >> (2 - channel) * 8 & 0xff) - (50 - 10 * shade) * shade;
				if (value2 < 0) {
					value2 = 0;
				}
				png[41 + (3 + shade * 3) + channel] = (byte) (value2 & 0xff);
			}
		}
		// The CRC must be recomputed after the edit, or a PNG decoder rejects the chunk. It is
		// stored big-endian right after the chunk data.
		int crc = crc32(png, 41, 41 + paletteLength);
		png[41 + paletteLength + 0] = (byte) (crc >> 24 & 0xff);
		png[41 + paletteLength + 1] = (byte) (crc >> 16 & 0xff);
		png[41 + paletteLength + 2] = (byte) (crc >> 8 & 0xff);
		png[41 + paletteLength + 3] = (byte) (crc >> 0 & 0xff);
		try {
			return Image.createImage(png, 0, length);
		} catch (Exception e1) {
			return null;
		}
	}

	private static void fillAngleTable(byte[] bits, int startValue, int offset, int step) {
		int value = startValue;
		// Bits are read from bits[16] onward, most significant first. Each entry is written before
		// its bit adds step, so entry i is startValue plus step times the number of set bits
		// before it.
		int byteIndex = 16;
		int bit = 7;
		for (int i7 = 0; i7 < 64; i7++) {
			angleTable[i7 + offset] = (byte) value;
			if ((bits[byteIndex] & 1 << bit) != 0) {
				value += step;
			}
			if (--bit < 0) {
				bit = 7;
				byteIndex++;
			}
		}
	}

	private static void loadSineTable() {
		sinTable = new int[256];
		byte[] data = loadResource("/sin.bin", 128);
		int index = 0;
		// This local hides the field of the same name.
		for (int half = 0; half < 2; half++) {
			int step = 2;
			int n = 0;
			int pos = 0;
			while (n < 128) {
				int value;
				// The file holds 64 little-endian 16-bit samples for the rising quarter. Index 64
				// is the peak 65536 (1.0 in 16.16), which does not fit in 16 bits, so it is set
				// here instead of read. The step then reverses, so indices 65-127 reread samples
				// 63 down to 1.
				if (n == 64) {
					value = 65536;
					step = -step;
				} else {
					value = data[pos + 0] & 0xff | (data[pos + 1] & 0xff) << 8;
				}
				// The second pass negates the first, giving 256 steps per full turn.
				if (half == 1) {
					value = -value;
				}
				sinTable[index] = value;
				index++;
				n++;
				pos += step;
			}
		}
		data = null;
		System.gc();
	}

	// intersection of two lines, result in intersectX / intersectY
	public static boolean intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int numerator = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
		int denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		// Parallel or degenerate lines return false and leave intersectX and intersectY unchanged.
		if (denominator == 0) {
			return false;
		}
		// t is the position along the first line in 1/256 units, where 256 means (x2, y2). It is
		// not clamped, so the point may lie beyond either segment.
		int t = (numerator << 8) / denominator;
		intersectX = x1 + (t * (x2 - x1) >> 8);
		intersectY = y1 + (t * (y2 - y1) >> 8);
		return true;
	}

	private static void drawPitch(int offsetX, int offsetY, Graphics graphics) {
		graphics.setColor(442369);
		graphics.setClip(0, 0, 176, 204);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(16777215);
		for (int i3 = 0; i3 < 28; i3 += 4) {
			graphics.drawLine(pitchLines[i3 + 0] - offsetX, pitchLines[i3 + 1] - offsetY, pitchLines[i3 + 2] - offsetX, pitchLines[i3 + 3] - offsetY);
		}
		// Each range is the scroll span in which a feature falls inside the 176-pixel-wide view.
		// For example, the centre ellipse spans x 767 to 961, so it shows for offsets 591 to 961.
		if (offsetX < 671) {
			for (int i3 = 0; i3 < 24; i3 += 4) {
				graphics.drawLine(leftBoxLines[i3 + 0] - offsetX, leftBoxLines[i3 + 1] - offsetY, leftBoxLines[i3 + 2] - offsetX, leftBoxLines[i3 + 3] - offsetY);
			}
		}
		if (offsetX > 880) {
			for (int i3 = 0; i3 < 24; i3 += 4) {
				graphics.drawLine(rightBoxLines[i3 + 0] - offsetX, rightBoxLines[i3 + 1] - offsetY, rightBoxLines[i3 + 2] - offsetX, rightBoxLines[i3 + 3] - offsetY);
			}
		}
		if (offsetX > 591 && offsetX < 961) {
			graphics.drawArc(767 - offsetX, 191 - offsetY, 194, 49, 0, 360);
		}
		if (offsetX > 951) {
			graphics.drawImage(higherArcImage, 1127 - offsetX, 116 - offsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (offsetX < 590) {
			graphics.drawImage(lowerArcImage, 444 - offsetX, 273 - offsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (offsetX > 686 && offsetX < 864) {
			graphics.fillRect(862 - offsetX, 215 - offsetY, 2, 2);
		}
		if (offsetX > 300 && offsetX < 478) {
			graphics.fillRect(476 - offsetX, 310 - offsetY, 2, 2);
		}
		if (offsetX > 1068 && offsetX < 1246) {
			graphics.fillRect(1244 - offsetX, 118 - offsetY, 2, 2);
		}
	}

	// table-based angle of the vector (dx, dy)
	private static int approximateAngle(int dx, int dy) {
		// Bit 0x100 marks negative dx, 0x80 negative dy, and 0x40 that dx was larger and the two
		// were swapped, so the table holds 8 octants of 64 entries.
		int index = 0;
		if (dx < 0) {
			index |= 0x100;
			dx = -dx;
		}
		if (dy < 0) {
			index |= 0x80;
			dy = -dy;
		}
		int angle;
		if (dx == dy) {
			// Exact diagonals, including (0, 0), read entry 512, 514, 516 or 518 by sign, so the
			// table must reach index 518.
			angle = angleTable[512 + (index >> 6)] & 0xff;
		} else {
			if (dy < dx) {
				index |= 0x40;
				int swap = dx;
				dx = dy;
				dy = swap;
			}
			if (dy == 0) {
				angle = angleTable[index] & 0xff;
			} else {
				// After the swap dx < dy, so (dx << 6) / dy stays within 0..63 inside the octant;
				// for example, dx 1 and dy 2 give 32.
				angle = angleTable[(dx << 6) / dy + index] & 0xff;
			}
		}
		return angle;
	}

	// integer square root (Newton), 1 for non-positive input
	private static int integerSqrt(int value) {
		// Non-positive input yields 1 rather than 0.
		if (value <= 0) {
			return 1;
		}
		int next = value;
		int current;
		do {
			current = next;
			// The loop stops once the estimate no longer drops, and that last estimate is
			// returned; for example, 10 gives 3 and 8 gives 3.
			next = current + value / current >> 1;
		} while (next < current && next > 0);
		return next;
	}

	private static void drawScore(Graphics graphics, int x, int y) {
		int leftTeam;
		int rightTeam;
		// In normal play the player's team is on the left; in a shootout or in match state 9, team
		// 0 is.
		if (!penaltyShootout && phase2 != 9) {
			leftTeam = playerTeam;
			rightTeam = playerTeam ^ 1;
		} else {
			leftTeam = 0;
			rightTeam = 1;
		}
		int leftScore = spriteData[leftTeam][8];
		int rightScore = spriteData[rightTeam][8];
		// The 13 cells hold the left name at 0-2, the left score at 4-5, '-' at 6, the right score
		// at 7-8 and the right name at 10-12. Names come from entries 1-3 of teamAbbreviations.
		for (int i6 = 0; i6 < 13; i6++) {
			textBuffer[i6] = 32;
		}
		for (int i6 = 0; i6 < 3; i6++) {
			textBuffer[i6] = GameScreen.teamAbbreviations[leftTeam][i6 + 1];
			textBuffer[i6 + 10] = GameScreen.teamAbbreviations[rightTeam][i6 + 1];
		}
		textBuffer[5] = (byte) (leftScore % 10 + 48);
		if (leftScore >= 10) {
			textBuffer[4] = (byte) (leftScore / 10 + 48);
		}
		textBuffer[6] = 45;
		int pos = 7;
		if (rightScore >= 10) {
			textBuffer[7] = (byte) (rightScore / 10 + 48);
			pos = 8;
		} else if (penaltyShootout || phase2 == 9) {
			pos = 8;
		}
		textBuffer[pos] = (byte) (rightScore % 10 + 48);
		// This writes a terminator after the 13 cells, so textBuffer needs at least 22 bytes.
		textBuffer[pos + 13] = 0;
		if (!penaltyShootout && phase2 != 9) {
			GameScreen.drawText(graphics, textBuffer, 0, 13, x, y, 20);
		} else {
			GameScreen.drawText(graphics, textBuffer, 0, 3, 5, y - 3, 20);
			GameScreen.drawText(graphics, textBuffer, 10, 3, 5, y + GameScreen.fontData[377] + 3, 20);
			GameScreen.drawText(graphics, textBuffer, 4, 2, 30, y - 3, 20);
			GameScreen.drawText(graphics, textBuffer, 7, 2, 30, y + GameScreen.fontData[377] + 3, 20);
			int rowSpacing = 15;
			// penalty shootout history: -1 missed, 0 not taken, 1 scored
			for (int kick = 9; kick >= 0; kick--) {
				byte icon = penaltyResults[9 - kick];
				if (icon == -1) {
					icon = 0;
				} else if (icon == 1) {
					icon = 2;
				} else if (icon == 0) {
					icon = 1;
				}
				drawSpriteFrame(graphics, penaltyIcons, penaltyIconFrames, icon, x + 90 - 2 - ((kick >> 1) + 1) * (penaltyIconFrames[0] + 1), y + 2 + 2 + (kick & 1 ^ 1) * rowSpacing,
						true);
			}
		}
	}

	private static void setupTeam(int[] team, int teamIndex, int direction) {
		team[0] = teamIndex;
		team[6] = direction;
		team[4] = 0;
		team[3] = 0;
		selectFormation(team, formationsX, formationsY);
		// textBuffer serves as scratch for the formation rows, overwriting its first 11 bytes.
		getFormationRoles(team[1], textBuffer);
		for (int i3 = 0; i3 < 11; i3++) {
			resetUnit(units[teamIndex][i3], team, i3);
			units[teamIndex][i3][15] = textBuffer[i3];
		}
	}

	private static void refreshPlayerKit(int[] team, int teamIndex) {
		selectFormation(team, formationsX, formationsY);
		getFormationRoles(team[1], textBuffer);
		for (int i2 = 0; i2 < 11; i2++) {
			units[teamIndex][i2][15] = textBuffer[i2];
		}
	}

	// player of the team in the row next to the given one (towards the ball), else in the same row
	private static int findPlayerIndex(int teamIndex, int row) {
		int targetRow;
		// 3145728 is 48 << 16, an x coordinate in 16.16 fixed point. Which neighbouring row counts
		// depends on the ball's side and the team's direction, and a ball exactly at 3145728 takes
		// row - 1.
		if (playerState[0] < 3145728 && spriteData[teamIndex][6] == 1 || playerState[0] > 3145728 && spriteData[teamIndex][6] == 0) {
			targetRow = row + 1;
		} else {
			targetRow = row - 1;
		}
		int sameRowPlayer = -1;
		int found = -1;
		for (int i6 = 0; i6 < 11; i6++) {
			// Only players with state below 3 count, and later indices win. With no match in
			// either row, player 9 is returned.
			if (units[teamIndex][i6][32] < 3) {
				if (units[teamIndex][i6][15] == targetRow) {
					found = i6;
				}
				if (units[teamIndex][i6][15] == row) {
					sameRowPlayer = i6;
				}
			}
		}
		if (found == -1) {
			found = sameRowPlayer;
		}
		if (found == -1) {
			found = 9;
		}
		return found;
	}

	private static void updatePlayers(int[][] teamPlayers, int[] team, boolean moving) {
		int mirrored = 0;
		if (team[4] == 12) {
			mirrored = 1;
		}
		int side = team[0];
		// Each formation row stores four columns, one per pair of attacking team and side, so a
		// player's entry is (i << 2) + currentSide * 2 + side.
		int column = (currentSide << 1) + side;
		byte[] rowsX = formationsX[playerState[9]];
		byte[] rowsY = formationsY[playerState[10]];
		for (int i4 = 0; i4 < 11; i4++) {
			// Formation bytes are read unsigned and shifted into 16.16 fixed point.
			auxPoint[0] = (rowsX[(i4 << 2) + column] & 0xff) << 16;
			auxPoint[1] = (rowsY[(i4 << 2) + column] & 0xff) << 16;
			// Player 0 is never mirrored.
			if (i4 != 0 && (currentSide != side || mirrored == 1)) {
				steerToward(auxPoint, mirrored);
			}
			if (moving) {
				int action = teamPlayers[i4][10];
				// Players in these actions or states keep their own movement instead of heading
				// for the formation spot.
				if (action != 13 && action != 12 && action != 27 && action != 26 && action != 32 && action != 23 && action != 22 && action != 33
						&& action != 28 && teamPlayers[i4][32] != 3 && teamPlayers[i4][32] != 2 && teamPlayers[i4][32] != 4) {
					setPosition(teamPlayers[i4], auxPoint[0], auxPoint[1]);
					applyCommand(teamPlayers[i4], team, 0, 0, 3);
				} else if (action == 22 || action == 12 || action == 26 || action == 32 || action == 28) {
					// The target is the current position plus [6] steps of the velocity ([3],
					// [4]).
					setPosition(teamPlayers[i4], teamPlayers[i4][0] + teamPlayers[i4][6] * teamPlayers[i4][3], teamPlayers[i4][1] + teamPlayers[i4][6] * teamPlayers[i4][4]);
					applyCommand(teamPlayers[i4], team, 0, 0, teamPlayers[i4][11]);
				}
			} else {
				applyCommand(teamPlayers[i4], team, auxPoint[0], auxPoint[1], 4);
			}
		}
	}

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
        shotCharging = false;
        passCharging = false;
        ballFree = false;
        kickReleased = false;
        attackTarget = -1;
        animTick = -1;
        aimTarget = -1;
        energy = 5;
        shotCharging = false;
        passCharging = false;
        energyB = 5;
        passReleased = false;
        shotReleased = false;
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
            // This gives 18 when difficulty is 1 and 18 - 4 = 14 when it is 0.
            unit[22] = 18 - (((1 - GameScreen.difficulty) * 18) >> 2);
        }
        if ((flags & 64) != 0) {
            unit[21] = minute;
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
            shotReleased = false;
            energyB = 5;
            passReleased = false;
            passCharging = false;
            shotCharging = false;
            ballFree = false;
            kickReleased = false;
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
        // The masked difference is taken as -16..15 steps, so turns either way are accepted.
        int diff = ((((((angle2 + 16) & 224) >> 3) - unit[25]) + 16) & 31) - 16;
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
        shotReleased = false;
        // Either bit in 0xc0000 selects an aimed shot, which takes its angle from aimOffset instead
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
            if (!penaltyShootout) {
                base = 128 * (1 - unit[18]);
            }
            int aim = aimOffset;
            if (aimOffset > 0 && aimOffset < 55) {
                // The aim is scaled by 1.5 for this shot alone; aimOffset keeps the marker's value.
                aim = (aimOffset * 3) >> 1;
            }
            if ((playerState[1] >> 16) < 80) {
                angle = (base - aim) & 255;
            } else {
                angle = (base + aim) & 255;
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
            GameScreen.matchStats[2 + side]++;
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
            if (aimHeight != 0) {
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
        passCharging = false;
        passReleased = false;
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

    public static void loadTeam(byte[] resource, int index, byte[] data, int player, boolean isP2)
    {
        // Team blocks are 360 bytes each after a 42-byte header, so index 2 starts at 42 + 720 =
        // 762.
        int off = 42 + index * 360;
        spriteData[player][1] = resource[off + 16] & 0xFF;
        spriteData[player][2] = resource[off + 17] & 0xFF;
        kitColors[player * 4 + 0] = (byte)(resource[off + 18] & 0xFF);
        kitColors[player * 4 + 1] = (byte)(resource[off + 19] & 0xFF);
        kitColors[player * 4 + 2] = (byte)(resource[off + 20] & 0xFF);
        kitColors[player * 4 + 3] = (byte)(resource[off + 21] & 0xFF);
        int max = 0;
        if (player == 0)
        {
            // With difficulty 2 this gives 12 + 8 = 20, with difficulty 1 it gives 0, and with difficulty 0
            // it gives -12.
            max = (gameData.difficulty - 1) * 12 +
                    (gameData.difficulty == 2 ? 8 : 0);
            if (gameData.gameMode == 3)
            {
                max += gameData.handicap;
            } else if (gameData.gameMode == 4)
            {
                max += gameData.handicap;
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
                max = -gameData.handicap;
            }
            else if (gameData.gameMode == 4)
            {
                max = -gameData.handicap;
            }
        }
        if ( (player == 0) && (gameData.difficulty == 0) )
            max <<= 2;
        int dst = 11 * player;
        for (int i = 0; i < 11; i++)
        {
            int[] unit = units[player][i];
            // unit records are 22 bytes each, starting 30 bytes into the team block
            int pos = off + 30 + 22 * (data == null ? i : data[i]);
            if (player == 0)
            {
                unit[32] = gameData.playerStatus[data == null ? i : data[i]];
                if (unit[32] == 3)
                    injuryPending = true;
                else if (unit[10] == 45) {
                    unit[10] = 3;
                    unit[17] = 96;
                    injuryPending = false;
                }
            }
            unit[36] = data == null ? i : data[i];
            // Only the first 16 bytes of each 22-byte record are copied into the label.
            System.arraycopy(resource, pos, gameData.nameLabels[dst + i], 0, 16);
            int maxSpeed = i == 0 ? 100 : 128;
            unit[33] = dst + i;
            int color7 = (resource[pos + 18] >> 4) & 15;

            // A low nibble of 15 gives 170 + 1920/10 = 362 when max is 0, which the clamp below
            // lowers to 254.
            int color6 = 170 - max + ((resource[pos + 18] & 15) << 7) / 10;
            int color5 = 64 + ((resource[pos + 20] >> 4 & 0xF) << 7) / 10;
            // With max 0, an outfield unit with nibble 10 gets (128 + 320/10) >> 1 = 80.
            int color4 = ((maxSpeed - max) + ((resource[pos + 19] & 15) << 5) / 10) >> 1;

            if ( (player == 1) && (gameData.cheats[1]) )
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

    public static void beginRound(int mode, int ownTeam, int otherTeam, int side)
    {
        // setState case 3 reads this value to choose screen 24 or 23.
        matchMode = mode;
        halfIndex = 0;
        period = 0;
        playerTeam = side;
        penaltyShootout = false;
        // Entry 8 is the per-side goal count that applyMoveResult increments and loadTeam
        // compares.
        spriteData[0][8] = 0;
        spriteData[1][8] = 0;

    }

    public static Image createFontImage(byte[] destinationBuffer, byte[] resource, int totalLength, int blockIndex) {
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
            releaseCaches(nextState != 3 && nextState != 8);
            gameData.menuData = loadResource(GameScreen.menuFiles[GameScreen.language], GameScreen.menuFileSizes[GameScreen.language]);
            GameScreen.removeDownloadLine();
            GameScreen.background = Image.createImage("/bg.png");
            GameScreen.menuImages = new Image[7];
            GameScreen.menuImages[0] = Image.createImage("/ml.png");
            GameScreen.menuImages[2] = Image.createImage("/fade.png");
            GameScreen.menuImages[3] = Image.createImage("/divider.png");
            GameScreen.menuImages[4] = Image.createImage("/frame.png");
            GameScreen.frameData = loadResource("/frame.bin", 32);
            // Dropping the old font references before calling gc lets their memory be reclaimed
            // before the new font is loaded.
            GameScreen.fontData = null;
            GameScreen.fontImages = null;
            System.gc();

            GameScreen.fontImages = new Image[4];
            GameScreen.fontPalettes = loadResource("/font_pals.bin", 120);
            GameScreen.fontImageData = loadResource("/menu_font.png", 1674);
            GameScreen.fontImages[2] = createFontImage(GameScreen.fontImageData, GameScreen.fontPalettes, 1674, 2);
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
            // Case 1 falls through on purpose, so after loading it also resets loadDelay and busy.
            case 4:
                loadDelay = 20;
                busy = false;
                break;
            case 3:
                if (matchMode == 5)
                    gameData.openMenu(24, 0);
                else
                    gameData.openMenu(23, 0);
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
                    minute = 0;
                    currentSide = (halfIndex ^ playerTeam);
                    int side = (currentSide ^ 1);
                    setupTeam(spriteData[0], 0, side);
                    setupTeam(spriteData[1], 1, side ^ 1);
                    performAction(spriteData[0], 0, true);
                    performAction(spriteData[1], 0, true);
                    canShoot = true;
                    canPass = true;
                    if (state == 9)
                    {
                        timer = 0;
                        actionCount = 0;
                        for (int i = 0; i < 10; i++) {
                            // A value of -1 marks a kick that has no recorded outcome yet.
                            // attemptMove fills each slot only once.
                            penaltyResults[i] = -1;
                        }
                        cursors[0] = cursors[1] = 10;
                        penaltyShootout = true;
                        stateFlags = 2048;
                    }
                    else
                    {
                        playerCount = 1;
                        stateFlags = 2;
                        aiEnabled = false;
                    }
                    // This starts as a large sentinel so the first real value is always lower.
                    cameraX = 1 << 30;
                    cameraY = 0;
                    fireCooldown = -1;
                    awayScore = 1000;
                    hintIndex = -1;
                    pendingState = -1;
                    bounceHeight = 0;
                    formationSlot = 1;
                    weightTotal = 0;
                    for (int i = 0; i < 11; i++)
                    {
                        ballPaths[0][i] = -1;
                        ballPaths[1][i] = -1;
                        entityAngleBin[i] = -1;
                        entitySlot[i] = -1;
                    }
                    for (int i = 0; i < 8; i++)
                    {
                        slotCounts[i] = 0;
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
                    firstKickOff = true;
                }
                else
                {
                    refreshPlayerKit(spriteData[0], 0);
                    refreshPlayerKit(spriteData[1], 1);
                }
                // Backdating the start time by the time already played lets the clock continue
                // after a resume.
                startTime = (int)System.currentTimeMillis() - minute * matchTimer;
                break;
            case 6:
                loadingMode = 6;
                nextState = 8;
                if (halfIndex == 1) period++;
                halfIndex ^= 1;
                dirty = true;
                setState(1);
                break;
            case 7:
            {
                int base = (gameData.playerTeam ==
                        gameData.homeTeam ? 0 : 1);

                goals[0] = (byte)gameData.matchStats[base];
                goals[1] = (byte)gameData.matchStats[base ^ 1];
                nextState = 2;
                loadingMode = 7;
                setState(1);
            }
            break;
            case 8:
                gameData.openMenu(22, 0);
                // This overrides the 8 stored in phase2 at the top of the method.
                phase2 = 2;
                break;
            default:
                break;
        }
    }

    private static void attemptMove(int moveType)
    {
        injuryTimer = 0;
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

            if (!penaltyShootout)
            {
                soundPlayer.playSfx(0, false);
            }
        }
        if (penaltyShootout)
        {
            // Action counts 1..10 map to slots 0..9. Beyond 10 the slots alternate, so 11 maps to
            // 8 and 12 maps to 9. The expression parses as (actionCount - 1) & 1.
            int idx = (actionCount > 10 ? 8 + (actionCount - 1 &
                    1) : actionCount - 1);
            if (penaltyResults[idx] == -1)
            {
                penaltyResults[idx] = (byte) (flag ? 1 : 0);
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

        gameData.matchStats[(scoringSide ^ 1)]++;

        if (activeSlot != scoringSide)
        {
            // Scores 4 and 5 are running counts, and 2 and 3 hold their highest value so far.
            gameData.matchStats[4 + (scoringSide ^ 1)]++;
            if (gameData.matchStats[4 + (scoringSide ^ 1)] >
                    gameData.matchStats[2 + (scoringSide ^ 1)]
                    )
                gameData.matchStats[2 + (scoringSide ^ 1)]++;
        }
        spriteData[scoringSide ^ 1][8]++;
        cursorSlot = angleStep;
        if (!penaltyShootout)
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
        if (!penaltyShootout)
        {
            System.arraycopy(playerState, 6, playerState, 0, 3);
        }
        int newSlot = currentSide;
        if (turn == 1)
        {
            if (penaltyShootout)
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

            if (penaltyShootout)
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
                    gameData.matchStats[6 + (side ^ 1)]++;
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
                        applyCommand(units[j][k + 7], spriteData[j], basex, basey, 32);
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
        gameData.matchStats[8 + (defending ^ 1)]++;
        resetAttack();
        currentSide = defending;
        int VELOC = (playerState[0] >> 16) - 48;

        int tmpy = playerState[1] >> 16;
        // After mirroring, tmpy is measured from the same goal line for both ends.
        if (spriteData[defending][6] == 1)
            tmpy = 160 - tmpy;
        if (gameData.language == 0)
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

            aimOffset = 0;
            aimHeight = 0;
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
            logoIndex = 0;
            playerState[6] = playerState[0];
            playerState[7] = playerState[1];
            currentSlot = spriteA[33];
            spriteA[32]++;
            // The counter skips 3, so the values 2 and 4 choose state 13 and the rest choose state
            // 4.
            if (spriteA[32] == 3)
                spriteA[32] = 4;
            // These keep the state chosen above while the state 4 or 13 sequence plays first.
            stateTimer = stateFlg;
            frameCount = state;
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
            chooseMove(entity, mode, 4, true);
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
                    if (GameScreen.language == 0) {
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
                    if (GameScreen.language == 0) {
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

    private static void updateAim() {
        if ((displayFlags & 1) == 1) {
            aimOffset -= 3;
        }
        if ((displayFlags & 2) == 2) {
            aimOffset += 3;
        }
        // aimOffset stays in -30..30 in steps of 3, and aimHeight in 0..55 in steps of 5.
        if (aimOffset < -30) {
            aimOffset = -30;
        }
        if (aimOffset > 30) {
            aimOffset = 30;
        }

        if ((displayFlags & 4) != 0) {
            aimHeight += 0x0005;
        }
        if ((displayFlags & 8) != 0) {
            aimHeight -= 0x0005;
        }
        if (aimHeight < 0) {
            aimHeight = 0;
        }
        if (aimHeight > 55) {
            aimHeight = 55;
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
                                            kickReleased = coj <= 64;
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
                    if ((slot = entitySlot[i]) >= 0) {
                        entitySlot[i] = -1;
                        weightTotal -= slotWeights[slot];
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
                            weightTotal += slotWeights[newSlot];
                            slotCounts[newSlot]++;
                            entitySlot[i] = newSlot;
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
                                        GameScreen.matchStats[4 + (j ^ 1)]++;
                                    }
                                    os[20] = 0;
                                    if (i != 0 && (stateFlags & 0x100800) != 0) {
                                        pvx >>= 1;
                                        continue;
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

    // Per-frame update: steps the units, the AI and the match state.
    private static void updateFrame() {
        lastBallX = playerState[0];
        ballHolderTeam = playerState[1];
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
            // minute while stateFlags is not exactly 4096 (or a redraw is forced). The clock
            // then counts on from that value only during state 4096. matchTimer must not be
            // zero, because the clock divides by it.
            startTime = (int) System.currentTimeMillis() - minute * matchTimer;
            forceRedraw = false;
        }
        if (stateFlags >= 4096) {
            if ((stateFlags & 212992) != 0) {
                // With no input or no pending attack, players are stepped only in gameMode 0. With
                // both present, they are stepped in every mode, and the pending attack is
                // consumed.
                if (displayFlags == 0 || !attackPending) {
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
                updateAim();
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
            // While injuryTimer is 1, leaving the grid calls attemptMove once per frame. Otherwise
            // it is re-armed only after the focus is back inside the grid in state 4096.
            if (injuryTimer == 1) {
                if (edge != 0) {
                    attemptMove(edge);
                }
            } else if (edge == 0 && stateFlags == 4096) {
                injuryTimer = 1;
            }
            // Bits 0..7 of this mask mark directions blocked at this column/row. A direction d is
            // usable only when slotCounts[d] is 0 and bit d of the mask is clear.
            int offsetMask = rowOffsets[col] | colOffsets[row];
            byte[] colData = formationsX[col];
            byte[] rowData = formationsY[row];
            int cell = (row << 8) + col;
            if ((stateFlags & 499712) == 0 && !penaltyShootout) {
                // Each frame handles one slot of each side, cycling formationSlot through 1..10. The
                // byte index is slot*4 + currentSide*2, plus 1 for side 1. For example, slot 3
                // with currentSide 1 reads bytes 14 and 15 of the column and row tables.
                int bufIndex = (formationSlot << 2) + (currentSide << 1);
                for (int side = 0; side < 2; side++) {
                    int[] unit = units[side][formationSlot];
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
                formationSlot++;
                if (formationSlot > 10) {
                    // The slot wraps to 1, not 0.
                    formationSlot = 1;
                }
            }
            if ((stateFlags & 1193984) != 0) {
                updateAi();
            }
            fireCooldown--;
            if (currentSide != 0 && (stateFlags & 40960) == 0 && ((displayFlags & 16) != 0 || ballKicked)) {
                // fireCooldown drops by one each frame. Setting it to -1 elsewhere makes this test
                // pass on the next frame.
                if (fireCooldown < 0 || ballKicked) {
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
                    displayFlags &= -17;
                }
                ballKicked = false;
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
                            if ((displayFlags & 16) != 0) {
                                entity[2] = 128;
                                displayFlags = 0;
                            }
                        }
                        break;
                    case 8:
                        playerState[11] = 1;
                        if (player == 0) {
                            // Each frame the bit is held, the charge grows by 5, up to 70. Once
                            // the bit is released with more than 5 charged, shotReleased (or
                            // passReleased, for energyB) is set so the action fires on release.
                            if ((displayFlags & 32) != 0 && canShoot) {
                                shotCharging = true;
                                energy += 5;
                                if (energy > 70) {
                                    energy = 70;
                                }
                            } else if (energy > 5) {
                                shotReleased = true;
                            }
                            if ((displayFlags & 16) != 0 && canPass) {
                                passCharging = true;
                                energyB += 5;
                                if (energyB > 70) {
                                    energyB = 70;
                                }
                            } else if (energyB > 5) {
                                passReleased = true;
                            }
                            if (!shotCharging && !passCharging) {
                                aimTarget = -1;
                                attackTarget = -1;
                                animTick = -1;
                                ballFree = false;
                            }
                            cornerCount = entity[12];
                            steerEntity(entity, true);
                            entity[30]++;
                            targetIdx = entity[12];
                            speedScale = 0;
                            if (!passCharging && !shotCharging) {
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
                                if ((dy < 60 && (dx >= -30 && dx <= 30) || dy > 60 && dy < 80) && animTick != -1 && kickReleased) {
                                    ballFree = true;
                                }
                            }
                            if (passReleased && canPass) {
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
                                        if (player == 0 && ballFree && animTick != -1) {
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
                                displayFlags &= -17;
                            } else if (canShoot && shotReleased) {
                                chooseMove(entity, player, 4, false);
                                ballKicked = true;
                                entity[11] = 18;
                                displayFlags &= -33;
                            }
                        } else {
                            if (entity[21] > 0) {
                                entity[21]--;
                            }
                            int iconLevel = weightTotal;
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
                                    if (slotCounts[curDir] != 0 || (offsetMask & 1 << curDir) != 0) {
                                        int newDir;
                                        if (slotCounts[preferred] == 0 && (offsetMask & 1 << preferred) == 0) {
                                            newDir = preferred;
                                        } else if (slotCounts[altDir] == 0 && (offsetMask & 1 << altDir) == 0) {
                                            newDir = altDir;
                                        } else {
                                            int nextDir = curDir + 1 & 7;
                                            if (slotCounts[nextDir] == 0 && (offsetMask & 1 << nextDir) == 0) {
                                                newDir = nextDir;
                                            } else {
                                                int prevDir = curDir - 1 & 7;
                                                if (slotCounts[prevDir] == 0 && (offsetMask & 1 << prevDir) == 0) {
                                                    newDir = prevDir;
                                                } else {
                                                    int dir2 = curDir + 2 & 7;
                                                    if (slotCounts[dir2] == 0 && (offsetMask & 1 << dir2) == 0) {
                                                        newDir = dir2;
                                                    } else {
                                                        int plus2 = curDir - 2 & 7;
                                                        if (slotCounts[plus2] == 0 && (offsetMask & 1 << plus2) == 0) {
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
                                } else if (entity[25] >> 2 != preferred && slotCounts[preferred] == 0 && (offsetMask & 1 << preferred) == 0 && entity[21] == 0) {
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
                            if ((displayFlags & 32) != 0) {
                                command = 30;
                                displayFlags &= -33;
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
                                if (GameScreen.difficulty > 0) {
                                    if (GameScreen.gameMode != 0 && (nextRandom() & 255) > 230 && !injuryPending) {
                                        applyCommand(opponent, spriteData[player ^ 1], 0, 0, 45);
                                        opponent[32] = 3;
                                        injuryPending = true;
                                        chasing = updateEntityAi(entity, player);
                                        ballKicked = true;
                                        break;
                                    }
                                }
                            }
                            if ((nextRandom() & 255) <= 190) {
                                if (GameScreen.difficulty == 0) {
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
                            ballKicked = true;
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
                                ballKicked = true;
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
                        if (player == 1 && (displayFlags & 16) != 0 && cooldown <= 0) {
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
                                    ballKicked = true;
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
                        if (player == 1 && (displayFlags & 16) != 0 && cooldown <= 0) {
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
                            if (player != 0 && (player != 1 || playerCount != 2)) {
                                // The AI side triggers once spriteData[0][5] + spriteData[1][5]
                                // reaches 22. The human side (player 0, or player 1 in playerCount
                                // 2) triggers on releasing bit 32 with more than 5 charged.
                                if (spriteData[0][5] + spriteData[1][5] >= 22) {
                                    trigger = 1;
                                }
                            } else {
                                if ((displayFlags & 32) != 0) {
                                    energy += 5;
                                    if (energy > 70) {
                                        energy = 70;
                                    }
                                } else if (energy > 5) {
                                    shotReleased = true;
                                    cornerCount = entity[12];
                                    trigger = 1;
                                }
                                timer = 36;
                            }
                            if (penaltyShootout && player == 1 && timer-- <= 0) {
                                trigger = 1;
                            }
                            if (trigger == 1) {
                                currentSlot = entity[33];
                                angleStep = entity[12];
                                if (player == 1 && playerCount == 1) {
                                    // aimOffset = (0..63 - 31)>>1, which lies in -16..16. aimHeight
                                    // lies in 0..7. energy is 70*224>>8 = 61 or 70*256>>8 = 70.
                                    aimOffset = (nextRandom() & 63) - 31 >> 1;
                                    aimHeight = nextRandom() & 7;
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
                                    ballKicked = true;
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
                // Elapsed milliseconds divided by matchTimer gives the count. For example, with
                // matchTimer 1000 and 12000 ms elapsed, the count is 12. It is capped at 45 when
                // period is 0 and at 15 otherwise. Reaching the cap resets the turn and
                // switches stateFlags to 16.
                minute = ((int) System.currentTimeMillis() - startTime) / matchTimer;
                int limit;
                if (period == 0) {
                    limit = 45;
                } else {
                    limit = 15;
                }
                if (minute >= limit) {
                    minute = limit;
                    soundPlayer.playSfx(1, false);
                    displayFlags = 0;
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
                        // actionCount 1..9 marks penaltyResults[actionCount-1]. Higher counts
                        // alternate between penaltyResults[8] and penaltyResults[9] by parity. If the
                        // direct slot is not -1, the slot 8/9 test still runs. -1 marks a pending slot;
                        // it becomes 0 with a sound.
                        if (actionCount < 10 && penaltyResults[actionCount - 1] == -1) {
                            penaltyResults[actionCount - 1] = 0;
                            soundPlayer.playSfx(0, false);
                        } else if (penaltyResults[8 + (actionCount - 1 & 1)] == -1) {
                            penaltyResults[8 + (actionCount - 1 & 1)] = 0;
                            soundPlayer.playSfx(0, false);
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

    public static void updateAi() {
        int side = playerState[13];
        // Sides are indexed 0 and 1, so side ^ 1 is the opposing side.
        if (units[side ^ 1][0][10] != 3) {
            applyCommand(units[side ^ 1][0], spriteData[side ^ 1], 0, 0, 3);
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
                if (intersect(playerState[0] >> 16, playerState[1] >> 16, aheadX, aheadY, unit[0] >> 16, unit[1] >> 16, (unit[0] >> 16) + 10, unit[1] >> 16)) {
                    int centerOffset = intersectX - 48;
                    int reach = intersectX - (unit[0] >> 16);
                    int gapY = playerState[1] - unit[1];
                    // Demo mode mirrors the intercept about x = 48 in 64 of 256 cases, about one
                    // in four.
                    if (penaltyShootout && (nextRandom() & 0xff) < 64) {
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
                            cooldown = 10;
                        } else if (reach > 2 && reach < 20 && ticks < 5) {
                            applyCommand(unit, spriteData[side], intersectX << 16, unit[1], 40);
                            unit[5] = 40;
                            unit[2] = 0;
                            cooldown = 10;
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

	public static void paintScene(final Graphics g)
	{
		// Render the pitch scene.
		// Camera follows the player position (or the tracked entity).
		int gxVal, gyVal;
		deltaY = 0;

		// States from 4096 up follow the ball. The look-ahead toward the attacking end is 16
		// pixels in state 262144 and 6 pixels otherwise.
		if (stateFlags >= 4096)
		{
			gxVal = playerState[0]; gyVal = playerState[1];
			deltaX = 0;

			if (stateFlags == 262144)
			{
				if (spriteData[currentSide][6]==1) deltaY = 0x100000;
				else deltaY = -0x100000;
			}
			else
				if (spriteData[currentSide][6]==1) deltaY = 0x60000;
				else deltaY = -0x60000;

		    if ((stateFlags & 0x13e000) != 0 && currentSide==0 && pendingState != -1 && bounceHeight >= 18)
		    {
			      // Follow the selected unit instead
			      gxVal = units[0][pendingState][0]; gyVal = units[0][pendingState][1];
		    }

		    gxVal += deltaX; gyVal += deltaY;
		}
		else
		{
			gxVal = playerState[6]+deltaX; gyVal = playerState[7]+deltaY;
			int coords[] = units[currentSide][10];

			if (stateFlags == 32)
			{
				coords = null;
				timer--; if (timer<0) applyTurnChange(pendingAction);
			}
		    else if (stateFlags == 2)
			{
				if (!firstKickOff) { coords = null; gxVal = playerState[0]; gyVal = playerState[1]; }

				if (displayFlags != 0 || GameScreen.gameMode==0)
				{
					executeTurn(spriteData[0]);
					executeTurn(spriteData[1]);

					int eux=units[currentSide][10][0],euy=units[currentSide][10][1];
					cameraX = ((eux+euy)*3 >> 15)+95;
					cameraY = ((eux-euy)*3 >> 17)+264;
				}

		        if (spriteData[0][5] == 11 && spriteData[1][5] == 11)
				{
					 timer = 10; stateFlags = 4;
				}
			}
		    else if (stateFlags == 4)
			{
				timer--;
				if (timer<0)
				{
					firstKickOff = false;
					performAction(spriteData[0], 2, false);
					performAction(spriteData[1], 2, false);
					stateFlags = 4096; injuryTimer = 0;
					soundPlayer.playSfx(0, false);
				}
			}
		    else if (stateFlags == 64)
			{
				coords = units[currentSide^1][cursorSlot];
				timer--; if (timer<0) stateFlags = 128;
			}
		    else if (stateFlags == 128)
			{
				timer--;
				if (timer<0)
				{
					playerState[0]=48*65536; playerState[1]=80*65536;
					playerState[2]=0; playerState[3]=0; playerState[4]=0; playerState[5]=0;

					if (period>1 && spriteData[0][8]!=spriteData[1][8])
					{
						 soundPlayer.playSfx(1, false);
						 displayFlags=0; timer = 72;
						 performAction(spriteData[0], 5, false);
						 performAction(spriteData[1], 5, false);
						 stateFlags = 16;
					}
					else
					{
						performAction(spriteData[0], 1, false);
						performAction(spriteData[1], 1, false);
						stateFlags = 2;
					}
				}
			}
		    else if (stateFlags == 16)
			{
				timer--;
				// A nonzero displayFlags ends this 72-frame wait early, but only after 18 frames.
				if (timer<0 || timer<54 && displayFlags!=0)
				{
					 if (period==1 && halfIndex==1 && spriteData[0][8]==spriteData[1][8])
					 {
						// Start the penalty shoot-out
						playerCount = 1;
						timer=0;
					    actionCount=0;
	   			        playerCount = 1;
	   			        for (int n=0;n<10;n++) penaltyResults[n] = -1;
		 	   			penaltyShootout = true; cursors[0] = cursors[1] = 10;
		 	   			stateFlags = 2048;
	  			 }
	  			 else if (halfIndex==1 && (matchMode!=3 || matchMode==3 && spriteData[0][8]!=spriteData[1][8]))
	  			 {
	  			 	setState(7);
	  			 	return;
	  			 }
	  			 else
	  			 {
					 setState(6);
					 return;
	  			 }
				}
			}
		    else if ((stateFlags & 0x300) != 0)
			{
				coords = null; timer--;
				if (timer<0)
				{
		    		if (stateFlags==512) units[leaderSide][leaderIndex][32] = 4;

					if (GameScreen.language==0) soundPlayer.playSfx(4, false);
					performAction(spriteData[0], frameCount, false);
					performAction(spriteData[1], frameCount, false);
					stateFlags = stateTimer;
				}
			}
		    else if (stateFlags == 1024)
			{
				 coords = null;
				 timer--; if (timer<0) stateFlags = 262144;
			}
		    else if (stateFlags==2048)
			{
				timer--;
				if (timer<0)
				{
					 currentSide=actionCount&1;
					 // Before ten kicks, the shoot-out ends once one side leads by more than half
					 // the kicks left. For example, after 6 kicks with side 0 up, (11−6)>>1 = 2,
					 // so a 3-goal lead ends it. From ten kicks on, it ends when a pair is
					 // complete (side 0 up again) and the scores differ.
					 if (currentSide==0 && actionCount>=10 && spriteData[0][8]!=spriteData[1][8]
					  || actionCount<10 && ( spriteData[currentSide^1][8]-spriteData[currentSide][8]>(10-actionCount+1)>>1
					 						  || spriteData[currentSide][8]-spriteData[currentSide^1][8]>(10-(actionCount+1)+1)>>1))
	 				 {
						displayFlags = 0; timer = 72;
						stateFlags = 16;
						setState(7); return;
	 			 	 }

				  	 if (actionCount>1)
				  	 {
				  	    int z = cursors[currentSide];
				  	    // This steps the kicker cursor down through 0..10, wrapping to 10, past
				  	    // units whose state is 4.
				  	    for (;;) // Skip units whose state is 4
				  	    {
						    z--;
						    if (z<0) z=10;
						    if (units[currentSide][z][32]!=4) break;
						}
						cursors[currentSide]=z;
				  	 }

				  	 playerState[14]=0;

	  				 actionCount++;
	  				 // In sudden death, each new pair drops the oldest two penaltyResults entries and
	  				 // frees the last two.
	  				 if (actionCount>10 && (actionCount&1)==1)
	  				 {
						System.arraycopy(penaltyResults,2,penaltyResults,0,8);
						penaltyResults[9]=penaltyResults[8]=-1;
					 }

 				     injuryTimer = 1;
 		             spriteData[1][6] = currentSide; spriteData[0][6] = currentSide^1;

					 playerState[0]=47*65536; playerState[1]=145*65536;
	   				 aimOffset=0; aimHeight=0; playerState[2]=0;
		             playerState[3] = playerState[4] = playerState[5] = 0;

		             performAction(spriteData[0], 14, false);
					 performAction(spriteData[1], 14, false);

                     units[currentSide][0][1] = 110;

		             stateFlags = 524288;
				}
			}

			if (coords!=null) { gxVal = coords[0]; gyVal = coords[1]; }
		}


		if (stateFlags == 4096)
		{
			GameScreen.matchStats[12+currentSide]++; aiEnabled=true;
		}
		else if ((stateFlags & 0x100800) != 0)
			aiEnabled=true;
		else
			aiEnabled=false;


		if (penaltyShootout)	{ gxVal = 48*65536; gyVal = 155*65536; }
		else if (stateFlags == 262144)
		{
			gxVal = 48*65536;
			if (spriteData[currentSide][6]==0) gyVal=5*65536;
			else gyVal=155*65536;
		}

		if (gxVal<0) gxVal=0;

		int sx, sy;
		// World positions are 16.16 fixed point, and this is the isometric projection used
		// throughout: screen x = (x+y)·3/2^15 + 95, screen y = (x−y)·3/2^17 + 264. For x=48, y=80
		// whole units, x+y gives 128·65536·3>>15 = 768, so sx = 863; x−y gives −48, so sy = 216.
		sx = ((gxVal+gyVal)*3>>15)+95; sy = ((gxVal-gyVal)*3 >> 17) + 264;

		// 0x40000000 marks an unset camera. The first frame snaps the camera to its target instead
		// of easing toward it.
		if (cameraX==0x40000000)
		{
			cameraX = sx; cameraY = sy;
		}
		int dx = sx-cameraX;
		int dy = sy-cameraY;
		// Within 65 pixels the camera closes a quarter of the gap each frame. Farther away it
		// moves the full gap, and the clamps below limit that to 16 pixels per frame on each axis.
		if (dx*dx + dy*dy <= 65*65) { dx>>=2; dy>>=2; }

		if (dx>16) dx=16;
		if (dy>16) dy=16;
		if (dx<-16) dx=-16;
		if (dy<-16) dy=-16;

		// cameraX and cameraY hold the smoothed camera point. Subtracting 88 and 102, half of
		// the 176×204 clip, puts that point at the screen centre.
		int visX=(cameraX+=dx)-88;
		int visY=(cameraY+=dy)-102;

		if  (visX<79) visX=79; if (visX>=1456) visX=1455;
		if (visY<0) visY=0; if (visY>240 -1) visY=240-1;


		drawPitch(visX,visY,g);
		g.setColor(0x448800);
		g.setClip(0,0,176,204);

		final int sx0=((playerState[0]+playerState[1])*3>>15)+95-visX;
	    final int sy0=((playerState[0]-playerState[1])*3>>17)-(playerState[2]>>16)+264-visY;

		final int px = playerState[0]>>16;
		final int py = playerState[1]>>16;

		if ((stateFlags&0xc0000)!=0
		&& (currentSide==0 || currentSide==1 && playerCount==2))
		{
			// The cursor is drawn before the players when the ball is in the near half and after
			// them when it is in the far half, so it overlaps them correctly.
			if ((playerState[1]>>16)<80)
			{
				g.setClip(0,0,176,204);
				// Addition binds before the shift, so this is (96+aimOffset)/2 whole units: 48 when
				// aimOffset is 0.
				int objX = 96+aimOffset << 15, objY=0;
				final int xDiff = ((objX+objY)*3>>15)+95-visX;
				final int yDiff = ((objX-objY)*3>>17)+264-visY-(aimHeight-12);
				g.drawImage(imgCursor, xDiff, yDiff, 0x20|1/*Graphics.BOTTOM|Graphics.HCENTER*/);
		  }
		}

		if (sy0>=0 && sy0<210)
		{
			// Direction to the target, reduced to a sector
			int dirX = lastBallX-(playerState[0]);
			int dirY = ballHolderTeam-(playerState[1]);
			dirX>>=15; dirY>>=15;

			// approximateAngle works on a 256-step circle. Adding 16 before masking rounds it to
			// the nearest of 8 sectors, and 250 wraps back to sector 0.
			sector = (approximateAngle(dirX, dirY)+16&0xe0) >> 5;
			if (sector>3)
			{
				if (dirX!=0) playerState[16]=(playerState[16]+(dirX<<1)) & 0xf;
				else playerState[16]=((playerState[16]+(dirY<<1))&0xf)+16;
			}
			else
			{
				if (dirX!=0) playerState[16]=(playerState[16]-(dirX<<1)) & 0xf;
				else playerState[16]=((playerState[16]-(dirY<<1))&0xf)+16;
			}

			if (px>=-10 && px<=106 && py>=-15 && py<=175)
				g.setColor(0x559900);
			else
				g.setColor(0x74593e);

			g.fillRect(sx0-3,sy0,6,3);

			// Depth-sort into a free slot of the draw list
			int slot = (sy0>>2)+playerState[15];
			if (slot<0) slot = 0;
			while (clearTable[slot]>=0)
				if (sy0>=102) slot--;
			    else slot++;

			clearTable[slot]=22;
		}

		for (int markerIdx=0; markerIdx<4; markerIdx++)
		{
			 int zone=goalBounds[markerIdx]-visY;
			 if (zone>=0 && zone<270)
			 {
				int slot = zone>>2;
				if (slot<0) slot = 0;
				while (clearTable[slot]>=0)
					if (zone>=102) slot--;
				    else slot++;

			    clearTable[slot]=(byte)(23+markerIdx);
			 }
		}

		boolean crouch=false;
		// activeMask has one bit per unit in loop order, with row 10 side 0 as bit 0. livMsk
		// shifts once per unit, including units that are skipped.
		int livMsk=activeMask;
		markerDirB=-1;
		markerDirA=-1;
		markerDirC=-1;
		for (int row = 10; row >= 0; row--) for (int side = 0; side < 2; side++)
		{
			final int unit[] = units[side][row];

			if (unit[32]<4)
			{
				final int type = unit[10];
				if (type==37 || type==38
				 || type==44 || type==45
				 || (livMsk&1)!=0
				)
					unit[8] = unit[8]+2&0xf;

				if ((livMsk&1)!=0 && unit[6]--<=0)
				{
					applyCommand(unit, spriteData[side],0,0,unit[11]);
				}

				sx=((unit[0]+unit[1])*3>>15)+95-visX;
				sy=((unit[0]-unit[1])*3>>17)+264-visY;

				// Tracked units that are off screen get an edge arrow. The side code is 1 left, 2
				// right, 3 top, 0 bottom, and it picks the marker frame when the arrow is drawn
				// later.
				if (sx<-16 || sx>=192
				 || sy<0 || sy>=236)
				{
					// Off screen: clamp an edge marker for tracked units
					if (side==0
					&&  (row==attackTarget && attackTarget>=0
					 || row==animTick && animTick>=0
					 || cornerCount==row)
					 )
					{
						int rayCast=-1;
						if (sx<0) { sx=0; rayCast=1; }
						else if (sx>169) { sx=169; rayCast=2; }
						else if (sy<0) { sy=0; rayCast=3; }
						else if (sy>197) { sy=197; rayCast=0; }
						if (rayCast==1 || rayCast==2)
						{
							if (sy<0) sy=0;
							if (sy>193) sy=193;
						}
						if (row==attackTarget) { targetMarkerX=sx; targetMarkerY=sy; markerDirA=rayCast; }
						else if (row==animTick) { activeMarkerX=sx; activeMarkerY=sy; markerDirB=rayCast; }
						else if (row==cornerCount) { bestMarkerX=sx; bestMarkerY=sy; markerDirC=rayCast; }
					}
				}
				else
				{
					if (unit[32]==2)
					{
						logoIndex++; if (logoIndex<60)
						{
							timer++; activeMask|=unit[7];
						}
					}

					if (unit[0]>-0x80000 &&  unit[0]<104*65536
					&&  unit[1]>-0x80000 &&  unit[1]<168*65536
					&& unit[10]!=45 && unit[10]!=31
					&& unit[10]!=30
					   )
				    {
						g.setColor(0x559900);
						g.fillArc(sx-5,sy-2, 12,3,0,360);
					}


					if (side==0 && unit[14]!=0 && (aimTarget!=-1 || animTick!=-1) && stateFlags == 4096)
					{
						int coordX = (unit[0]>>16) - 48;
						int coordY = (unit[1]>>16);
						boolean clip=false;
						int aimPtr=0;

						if (unit[18]==1) coordY = 160 - coordY;
						if (coordY<60 && (coordX<-30 || coordX>30) && aimTarget!=-1)
						{
							clip=true; g.setColor(0x0000ff); aimPtr=aimTarget;
						}
						else if (ballFree)
						{
							clip=true; g.setColor(0xff0000); aimPtr=animTick;
						}
						if (clip)
						{
							g.setClip(0,0,176,204);
							final int angle=approximateAngle(units[0][aimPtr][0]-playerState[0]>>16, units[0][aimPtr][1]-playerState[1]>>16);

							if (--logoCount<=0)
							{
								blinkPhase = blinkPhase+1&0x3;
								logoCount = 2;
							}

							// sinTable has 256 entries, and adding 64 gives the cosine. The aim
							// dots step outward from the ball as blinkPhase cycles 0 to 3, one
							// step every 2 frames.
							int vx = sinTable[angle&0xff];
							vx = vx*(blinkPhase<<1) + playerState[0];
							int vy = sinTable[angle+64&0xff];
							vy = vy*(blinkPhase<<1) + playerState[1];

							int x = (vx+vy)*3>>15, y=(vx-vy)*3>>17;
							g.fillArc(x+95-visX, y+264-visY, 10,5, 0, 360);
						}
					}

					int slot = sy>>2;
					if (slot<0) slot=0;
					while (clearTable[slot]>=0)
						if (sy>=102) slot--;
					    else slot++;
					// This packs row and side into one byte, at most 10<<1|1 = 21. That keeps
					// every unit code below 22, which is the ball; codes 23 to 26 are the goal
					// markers.
					clearTable[slot]=(byte)(row<<1 | side);
				}

				if (unit[14]!=0) crouch=true;
			}
			livMsk>>=1;
		}
		if (playerState[11]==1 && crouch==false) playerState[11]=0;

		for (int z = 0; z < 59; z++)
		{
			// Masking turns the byte −1 into 0xff, the free marker. Each slot is reset to −1 once
			// drawn, so the list starts empty next frame.
			int type = clearTable[z]&0xff;
			if (type!=0xff)
			{
				clearTable[z]=-1;
				if (type<22)
				{
					final int unit[] = units[type&1][type>>1];

					sx=((unit[0]+unit[1])*3>>15)+95-visX;
					sy=((unit[0]-unit[1])*3>>17)+264-visY;

				 if (unit[2]>0)
				 {
					int roll=sinTable[unit[2]+70&0xff];
					roll=roll>>12;
					if (roll<0) roll=-roll;
					sy-=roll&0xff;
				}

				int sprIdx=unit[17];
				  if (sprIdx == 0x20)
				  {
					 sprIdx = 0x20 + (unit[8] >> 1) + 8 *
					 			   (unit[25] >> 2);
				  }
				  else if (sprIdx == 0x60)
				  {
					sprIdx = 0x60 + (((unit[25] + 4) & 31) >> 3);
				  }
				  else if (sprIdx == 0x64)
					sprIdx = 0x64 + (unit[25] >> 2);
				  else if (sprIdx==0)
					sprIdx = (((unit[25] + 4) & 31) >> 3)*1;
				  else if (sprIdx==4 || sprIdx==12)
				  {
					int frame = 4 + 8 * (1-unit[18]);
					if (sprIdx==4) frame+=0;
					else frame+=4;
				    if (unit[10]==41 || unit[10]==42) frame+=3;
					else if (unit[5]>4 && unit[5]<20) frame+=1;
					else if (unit[5]<10) frame+=2;
					sprIdx = frame;
				  }
				  else if (sprIdx==24 || sprIdx==24)
				  {
					sprIdx = 24 + (unit[25] >> 2);
				  }
				  else if (sprIdx == 0x14)
				  {
					sprIdx = 0x14 + (unit[8] > 10 ? 0 : 1);
				  }

				if ((type&1)==0)
				{
					if ((type>>1)==cornerCount)
						drawSpriteFrame(g, markerImage, frameData2, 9,
										sx - (frameData2[16] >> 1),
										sy - (frameData2[17]
											  + playerFrames[6 * sprIdx + 5]
											  + 1), true);
					else if (currentSide==0 && (pendingState==(type>>1)
									   || stateFlags == 4096
									   && animTick == (type >> 1)))
						drawSpriteFrame(g, markerImage, frameData2, 4,
										sx - (frameData2[16] >> 1),
										sy - (frameData2[17]
											  + playerFrames[6 * sprIdx + 5]
											  + 1), true);
				    else if (currentSide==0 && stateFlags == 4096 && attackTarget == (type >> 1))
					 {
						drawSpriteFrame(g, markerImage, frameData2, 14,
										sx - (frameData2[16] >> 1),
										sy - (frameData2[17]
											  + playerFrames[6 * sprIdx + 5]
											  + 1), true);
				    }
				}

				   if ((type&1)==0) drawSpriteFrame(g, teamAImage, playerFrames, sprIdx, sx, sy, false);
				   else drawSpriteFrame(g, blackSprites, playerFrames, sprIdx, sx, sy, false);
				}
				else if (type==22) // ball
				{
					final int bx=sx0-3, by=sy0-3-(playerState[2]*3>>15);
					g.setClip(bx,by,6,6);
					// The ball frame is the spin phase, 0 to 3, taken from playerState[16], plus
					// four per direction sector.
					final int sprIdx=((playerState[16] >> 2)&3) + 4 * sector;

				 	// Ball frames are 6 pixels tall. Offsets beyond 96 continue in a second column
				 	// 6 pixels to the right; for example frame 2 sits at x 0, y 12 and frame 17 at x 6, y 6.
				 	g.drawImage(ballImage,bx-(sprIdx*6>96?6:0), by-(sprIdx*6>96?(sprIdx*6-96):sprIdx*6),Graphics.TOP|Graphics.LEFT);
				}
				else if (type>=23 && type<=27)
				{
					int i=type-23;
					i<<=1;
					drawGoal(g, goalPosts[i+0]-visX,goalPosts[i+1]-visY, i>>1);
				}
			}
		}
		if ((stateFlags&0xc0000)!=0
		&& (currentSide==0 || currentSide==1 && playerCount==2))
		{
			if ((playerState[1]>>16)>80)
			{
				g.setClip(0,0,176,204);
				int objX=96+aimOffset<<15;
				// 10<<20 is 160 whole units in 16.16.
				final int objY = 10<<20;
				final int xDiff = ((objX+objY)*3>>15)+95-visX;
				final int yDiff = ((objX-objY)*3>>17)+264-visY-(aimHeight-12);
				g.drawImage(imgCursor, xDiff, yDiff, 0x20|1/*Graphics.BOTTOM|Graphics.HCENTER*/);
			}
		}

		g.setClip(0,0,176,204);

		if (!penaltyShootout	 && phase2!=9 && stateFlags==16)
		 drawResultText(g,halfIndex,period,minute);

		halted=false;
		if ((stateFlags&0x1fc3c0)!=0 && !penaltyShootout)
		{
   			// After a 9-frame delay the label shows for frames 10 to 35 of the state.
   			if (++hudTimer>3*3 && hudTimer<36)
   			{
	 			halted=true; drawMessage(g,stateFlags,currentSlot);
            }
		}
		else
			hudTimer=0;

		if ( (currentSide==0 || currentSide==1 && playerCount==2
		                && (stateFlags & 0x180000)!=0)
 		   && (stateFlags&0xc1000)!=0)
				drawEnergyBar(g, 174, 194);

		if (currentSide==0 && stateFlags == 4096 && !chasing)
		{
		    if (markerDirB>=0)
		    	drawSpriteFrame(g, markerImage, frameData2, markerDirB+0,
	 								activeMarkerX,activeMarkerY, true);
	 	    if (markerDirA>=0)
		    	drawSpriteFrame(g, markerImage, frameData2, 10+markerDirA,
						 			targetMarkerX, targetMarkerY, true);
		    markerDirB = markerDirA-1;
		}

	  	if (stateFlags == 4096)
	  	{
		    if (markerDirC>=0)
		    	drawSpriteFrame(g, markerImage, frameData2, 5+markerDirC,
		    					bestMarkerX,bestMarkerY,true);
		    markerDirC=-1;
		}

	 	GameScreen.letterSpacing=false;
	 	if (phase2!=9 && !penaltyShootout)
		{
    		drawHud(g, 11, 7);
		}
		else
		{
	  		drawPanel(g,2,0);
		}
		GameScreen.letterSpacing=true;
	}

	private static void drawHeader(final Graphics g)
	{
		int xPos=0;
		for (int i=0;i<3;i++)
		{
				drawSpriteFrame(g, hudImage, framesTable, 4, xPos, 0, true);
				// Each advance is the framesTable entry at four times the frame number (16 for
				// frame 4, 20 for frame 5, 24 for frame 6).
				xPos+=framesTable[16];
		}
		drawSpriteFrame(g, hudImage, framesTable, 5, xPos, 0, true);
		xPos+=framesTable[20];

		for (int i=0;i<14;i++)
		{
				drawSpriteFrame(g, hudImage, framesTable, 6, xPos, 0, true);
				xPos+=framesTable[24];
		}
	}

	private static void drawSideBar(final Graphics g)
	{
		int xPos=0;
		for (int i=0;i<24;i++)
		{
				drawSpriteFrame(g, hudImage, framesTable, 1, xPos, 0, true);
				xPos+=framesTable[4];
		}
	}

  private static void drawHud(final Graphics graphics, int x, final int y) {
    int marginX = 0;

    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 3, x + marginX, y, true);
    marginX += GameCanvas.framesTable[16];

    // Restores the full 176x204 clip before drawing whole images.
    graphics.setClip(0, 0, 176, 204);
    graphics.drawImage(GameCanvas.imgPanel, x + marginX, y, Graphics.TOP | Graphics.LEFT);
    marginX += GameCanvas.framesTable[16] * 18;

    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 7, x + marginX, y, true);
    marginX += GameCanvas.framesTable[16];

    if (GameCanvas.phase2 != 9 && !GameCanvas.penaltyShootout) {
      final int minutes;
      if (GameCanvas.period == 0) {
        // Each earlier half adds 45 minutes when period is 0, and 15 minutes otherwise.
        minutes = GameCanvas.minute + (GameCanvas.halfIndex * 45);
      } else {
        minutes = GameCanvas.minute + (GameCanvas.halfIndex * 15);
      }

      // Adds 48, the ASCII code of '0'. Only two digits are written, so the clock shows 0 to 99.
      GameCanvas.textBuffer[0] = (byte) ((minutes / 10) + 48);
      GameCanvas.textBuffer[1] = (byte) ((minutes % 10) + 48);
      // Raises the text by half of fontData[377], the font height drawMessage also uses as its
      // line size, to centre it on the bar.
      GameScreen.drawText(graphics, GameCanvas.textBuffer, 0, 2, x + GameCanvas.framesTable[16], 1 + y - (GameScreen.fontData[377] >> 1), 20);

      final int scoreX = GameCanvas.framesTable[16] + x + GameCanvas.framesTable[16] * 4;
      GameCanvas.drawScore(graphics, scoreX, 1 + y - (GameScreen.fontData[377] >> 1));

      GameCanvas.idleTime--;

      graphics.setClip(0, 0, 176, 204);
      // the bottom bar is drawn from the left edge of the screen
      x = 0;
      marginX = 2;
      // Counts 0 to 15 and wraps, so the injury image below shows for 8 frames out of every 16.
      GameCanvas.ballAnimFrame = (byte) (GameCanvas.ballAnimFrame + 1 & 0xf);
      if (GameCanvas.injuryPending && GameCanvas.ballAnimFrame >= 8) {
        graphics.drawImage(
          GameCanvas.injuryImage,
          x + marginX,
          204 - (GameCanvas.framesTable[1] + 6),
          Graphics.BOTTOM | Graphics.LEFT
        );
      }
      drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 0, x + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
      marginX += GameCanvas.framesTable[0];

      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(GameCanvas.sideBarImage, x + marginX, 204 - (GameCanvas.framesTable[1] + 2), 20);
      marginX += GameCanvas.framesTable[4] * 24;

      drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 2, x + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
      marginX += GameCanvas.framesTable[8];
    }

    if (!GameCanvas.halted && GameCanvas.stateFlags != 16) {
      if (GameCanvas.penaltyShootout) {
        GameScreen.drawLabel(
          graphics,
          GameCanvas.units[1 - (GameCanvas.actionCount & 1)][GameCanvas.cursors[1 - (GameCanvas.actionCount & 1)]][33],
          2 + x + (marginX >> 1),
          204 - (GameCanvas.framesTable[1] + 2),
          Graphics.TOP | Graphics.HCENTER
        );
      } else {
        // Centred on the bottom bar: marginX >> 1 is half the width drawn so far.
        GameScreen.drawLabel(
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
    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 0, left + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
    marginX += GameCanvas.framesTable[0];

    graphics.setClip(0, 0, 176, 204);
    graphics.drawImage(GameCanvas.sideBarImage, left + marginX, 204 - (GameCanvas.framesTable[1] + 2), 20);
    marginX += GameCanvas.framesTable[4] * 24;

    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 2, left + marginX, 204 - (GameCanvas.framesTable[1] + 2), true);
    marginX += GameCanvas.framesTable[8];

    GameScreen.drawLabel(
      graphics,
      GameCanvas.units[1 - (GameCanvas.actionCount & 1)][GameCanvas.cursors[1 - (GameCanvas.actionCount & 1)]][33],
      2 + left + (marginX >> 1),
      204 - (GameCanvas.framesTable[1] + 2),
      Graphics.TOP | Graphics.HCENTER
    );
  }

  public static void drawBackdrop(final Graphics graphics) {
    int marginX = 0;
    for (int i = 0; i < 11; i++) {
      drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 9, marginX, 0, true);
      marginX += GameCanvas.framesTable[36];
    }
  }

  public static void drawEnergyBar(final Graphics graphics, final int x, final int y) {
    int marginX = 0;
    int barWidth = 0;

    // Clips to the bar's corner of the screen while its end cap is drawn.
    graphics.setClip(141, 194, 32, 8);
    marginX -= GameCanvas.framesTable[40];

    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 10, x + marginX, y - (GameCanvas.framesTable[41] >> 1), true);
    marginX -= GameCanvas.framesTable[36] * 11;

    graphics.setClip(0, 0, 176, 204);
    graphics.drawImage(GameCanvas.imgRadar, x + marginX, y - (GameCanvas.framesTable[37] >> 1), 20);
    marginX -= GameCanvas.framesTable[32];

    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 8, x + marginX, y - (GameCanvas.framesTable[33] >> 1), true);
    if (GameCanvas.energy > 5) {
      // Energy is taken as a fraction of 70 in 16.16 fixed point and applied to the bar width
      // minus 5. E.g. width 65 and energy 35 gives 60 * 32768 >> 16 = 30. energy wins over
      // energyB, and at 5 or less the bar stays empty.
      barWidth = (GameCanvas.hudBar.getWidth() - 5) * ((GameCanvas.energy << 16) / 70) >> 16;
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
    drawSpriteFrame(graphics, GameCanvas.hudImage, GameCanvas.framesTable, 11, x + marginX + markerX, y - (GameCanvas.framesTable[33] >> 1), true);
  }

  public static void drawResultText(final Graphics graphics, final int x, final int y, final int twoPlayers) {
    final int textIndex;
    // 0 for the first half, 2 or 3 for a level score in gameMode 3, and 1 otherwise. The text is
    // always centred at (88, 102), the middle of the 176x204 screen.
    if (GameCanvas.halfIndex == 0) {
      textIndex = 0;
    } else if (GameScreen.gameMode == 3 && GameCanvas.spriteData[0][8] == GameCanvas.spriteData[1][8]) {
      textIndex = GameCanvas.period == 0 ? 2 : 3;
    } else {
      textIndex = 1;
    }
    final byte[] text = GameScreen.statusTexts[textIndex];
    GameScreen.drawText(
      graphics,
      text,
      1,
      GameScreen.statusTexts[textIndex][0] & 0xFF,
      88, 102,
      Graphics.TOP | Graphics.HCENTER
    );
  }

  private static void drawGoal(final Graphics graphics, final int x, int y, final int eventoId) {
    switch (eventoId) {
      case 0: {
        drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 2, x, y, true);
        drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 1, x - 1, y + 7 - 2, true);
        final int offset = 0;
        drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 1, x + GameCanvas.goalbitsFrames[8] + offset, y, true);
        drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 1, x + GameCanvas.goalbitsFrames[8] + offset, y - 2, true);
        break;
      }

      case 1: {
        for (int i = 0; i < 4; i++) {
          drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 0, x + i * GameCanvas.goalbitsFrames[0], y + i * 6 + 7 + 2, true);
          drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 3, x + i * 24, y + i * 6, true);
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
          drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 0, left + i * GameCanvas.goalbitsFrames[0], y + i * 6 + 7 + 2, true);
        }

        break;
      }

      case 3: {
        for (int i = 0; i < 4; i++) {
          drawSpriteFrame(graphics, GameCanvas.goalImage, GameCanvas.goalbitsFrames, 3, x + i * 24, y + i * 6, true);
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
      while (GameScreen.nameLabels[labelIndex][i++] != 0)
        ;
      GameScreen.drawText(graphics, GameScreen.nameLabels[labelIndex], 0, i - 1, 88, posy + size, Graphics.TOP | Graphics.HCENTER);
    } else {
      posy += size;
    }

    // matchTexts entries, like statusTexts, hold their length in byte 0 and the text from byte 1.
    GameScreen.drawText(graphics, GameScreen.matchTexts[index], 1, GameScreen.matchTexts[index][0] & 0xFF, 88, posy, Graphics.TOP | Graphics.HCENTER);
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
        applyCommand(sprites[i], team, GameCanvas.auxPoint[0], GameCanvas.auxPoint[1], 4);
      } else {
        // the goalkeeper starts in front of his own goal
        if (teamId == GameCanvas.currentSide) {
          GameCanvas.auxPoint[0] = 1048576;
        } else {
          GameCanvas.auxPoint[0] = 3145728;
        }
        GameCanvas.auxPoint[1] = 10354688;
        setPosition(sprites[i], GameCanvas.auxPoint[0], GameCanvas.auxPoint[1]);
        applyCommand(sprites[i], team, GameCanvas.auxPoint[0], GameCanvas.auxPoint[1], 3);
        sprites[i][24] = -1;
        sprites[i][18] = 0;
      }
    }
  }

  public void hideNotify() {
    GameCanvas.forceRedraw = true;
    GameCanvas.busy = true;
  }

  public void showNotify() {
    GameCanvas.forceRedraw = true;
    if (GameCanvas.phase2 == 0 || GameCanvas.phase2 == 10) {
      // Restarts the splash timer so time spent hidden does not skip a splash image.
      GameCanvas.timer = (int) System.currentTimeMillis();
    }

    if (GameCanvas.phase2 == 5) {
      // Rebases the match clock so the elapsed time resumes at minute, e.g. minute 10 with
      // matchTimer 1000 sets startTime to now - 10000.
      GameCanvas.startTime = (int) System.currentTimeMillis() - GameCanvas.minute * GameCanvas.matchTimer;
    }

    startThread();
    GameCanvas.displayFlags = 0;
    GameCanvas.busy = true;
    if (GameCanvas.gameData != null) {
      GameScreen.redrawFrames = 10;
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
      GameCanvas.displayFlags = GameCanvas.keyMap[keyCode & 0xFF] & 0xFF;
    }
  }

  public void run() {
    while (GameCanvas.thread != null) {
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
          GameScreen.update(graphics, GameCanvas.displayFlags);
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
      GameScreen.redrawFrames = 0x1e;
      GameScreen.paintBackground(graphics, 0);
    } else if (GameCanvas.loadDelay > 0) {
      return;
    }

    try {
      if (GameScreen.fontData != null && GameScreen.fontImages != null && GameScreen.fontImages[2] != null) {
        GameScreen.fontPalette = 2;
        final int offset = GameScreen.getEntry(0x72, 0);
        GameScreen.drawTextAt(graphics, offset, 4, 16, 20);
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
          GameScreen.unload();
        }
        // setState runs only once the whole sequence has returned true.
        if (GameCanvas.loadStage(true, GameCanvas.busyCount)) {
          GameCanvas.setState(GameCanvas.nextState);
        }
      } else {
        if (GameCanvas.busyCount == 0) {
          GameScreen.unload();
        }
        if (GameCanvas.loadStage(false, GameCanvas.busyCount)) {
          if (GameCanvas.penaltyShootout) {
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
      if (GameScreen.loadResources(GameCanvas.busyCount)) {
        if (GameCanvas.loadingMode == 7) {
          GameScreen.showResults();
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
      if (GameCanvas.stateFlags == 2) {
        y = 102;
      }

      graphics.drawImage(
        GameCanvas.logoImages[GameCanvas.stateFlags],
        88,
        y,
        Graphics.VCENTER | Graphics.HCENTER
      );
    } catch (final Exception e) {
      // If a splash image fails to draw from index 4 on, resources are released and the index is
      // set back to 3.
      if (GameCanvas.stateFlags >= 4) {
        GameScreen.unload();
        GameCanvas.busyCount = 0;
        GameCanvas.stateFlags = 3;
      }
    }

    if (elapsedTime > 2000) {
      GameCanvas.timer = (int) System.currentTimeMillis();
      GameCanvas.stateFlags++;
      if (GameCanvas.stateFlags == 4) {
        for (int i = 0; i < 4; i++) {
          if (i > 2000) {
            GameCanvas.logoImages[i] = null;
          }
        }
        GameCanvas.logoImages = null;
        System.gc();

        GameCanvas.busy = false;
        // Blocks inside paint until GameScreen has finished all its load stages.
        while (!GameScreen.loadResources(GameCanvas.busyCount))
          ;

        // A negative index means the app property named no known language, and screen 39 is shown.
        GameScreen.language = GameScreen.parseLanguage(GameCanvas.midlet.getAppProperty("UNITYFORCELANGUAGE"));
        if (GameScreen.language < 0) {
          GameScreen.openMenu(39, 0);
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
          GameCanvas.blackSprites = buildImage(tempData, 0x2E09, GameCanvas.paletteMap[GameCanvas.kitColors[paletteB - 1]], GameCanvas.paletteMap[GameCanvas.kitColors[paletteB]]);
          tempData = null;
          System.gc();
          break;
        }

        case 2:
          GameCanvas.playerFrames = loadResource("/players_new.bin", 0x288);
          break;

        case 3:
          GameCanvas.goalbitsFrames = loadResource("/goalbits.bin", 0x10);
          GameCanvas.goalImage = Image.createImage("/goalbits.png");
          GameCanvas.markerImage = Image.createImage("/marker.png");
          GameCanvas.ballImage = Image.createImage("/ball.png");
          break;

        case 4:
          GameCanvas.frameData2 = loadResource("/markoff.bin", 0x3c);
          GameCanvas.actionTable = loadResource("/pstate.bin", 0xB8);
          GameCanvas.hudImage = Image.createImage("/HUD.png");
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
          GameCanvas.loadSineTable();
          // 8 rows of 64 bytes are filled from the first 16 bytes of atan.bin, taken as 8 pairs.
          // The last 8 bytes are copied from offset 24.
          GameCanvas.angleTable = new byte[512 + 8];
          byte[] temp = loadResource("/atan.bin", 0x20);
          System.arraycopy(temp, 24, GameCanvas.angleTable, 512, 8);
          for (int i = 0, pos = 0; i < 0x10; i += 2, pos += 0x40) {
            fillAngleTable(temp, temp[i], pos, temp[i + 1]);
          }
          temp = null;
          System.gc();
          // Only the first 59 of the 68 slots start as -1; the rest stay 0.
          GameCanvas.clearTable = new byte[68];
          for (int i = 0; i < 59; i++) {
            GameCanvas.clearTable[i] = -1;
          }
          break;
        }

        case 6:
          // With dynamic false, none of these arrays are created here. A non-dynamic load
          // therefore relies on an earlier dynamic load, or the loops below throw and the stage is
          // retried.
          if (dynamic) {
            GameCanvas.penaltyIcons = Image.createImage("/penalties.png");
            GameCanvas.penaltyIconFrames = loadResource("/penalties.bin", 0x0C);
          }

          if (dynamic) {
            GameCanvas.formationsX = new byte[24][44];
            GameCanvas.formationsY = new byte[32][44];
            GameCanvas.boardCells = new byte[2][384];
            GameCanvas.ballPaths = new int[2][11];
            GameCanvas.playerState = new int[19];
            GameCanvas.rowOffsets = new byte[24];
            GameCanvas.colOffsets = new byte[32];
            GameCanvas.auxPoint = new int[2];
            GameCanvas.activeEntities = new int[2][];
            GameCanvas.entitySlot = new int[11];
            GameCanvas.slotCounts = new byte[8];
            GameCanvas.entityAngleBin = new int[11];
            GameCanvas.angleCounts = new byte[32];
          }

          for (int i = 0; i < 24; i++) {
            // The first 2 rows get -32 and the last 2 (22 and 23) get 14; all other rows get 0.
            GameCanvas.rowOffsets[i] = (i < 2 ? (byte) -32 : (i > 21 ? (byte) 14 : 0));
          }
          for (int i = 0; i < 32; i++) {
            // The first 4 columns get 56 and the last 4 (28 to 31) get -125.
            GameCanvas.colOffsets[i] = (i < 4 ? (byte) 56 : (i > 27 ? (byte) -125 : 0));
          }

          break;

        case 7:
          GameCanvas.energy = 5;
          GameCanvas.shotReleased = false;
          GameCanvas.passCharging = false;
          GameCanvas.shotCharging = false;
          GameCanvas.energyB = 5;
          GameCanvas.passReleased = false;
          GameCanvas.imgCursor = Image.createImage("/target.png");
          GameCanvas.injuryImage = Image.createImage("/injury.png");
          break;

        case 8:
          GameCanvas.endLoad = true;
          SoundPlayer.stopCurrent();
          GameCanvas.busyCount = 0;
          GameCanvas.attackPending = false;

          GameScreen.fontData = null;
          GameScreen.fontData = loadResource("/font.bin", 0x34C);
          GameScreen.fontImages = new Image[4];
          GameScreen.fontImages[0] = null;
          GameScreen.fontImages[1] = null;
          GameScreen.fontImages[2] = null;
          GameScreen.fontImages[0] = Image.createImage("/font.png");
          GameScreen.fontPalette = 0;
          GameCanvas.higherArcImage = Image.createImage("/higher_pitch_arc.png");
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

   
   // ---------------------------------------------------------------- release caches
   public static void releaseCaches(boolean flag) {
      // endLoad is cleared only while busyCount is zero; the references below are dropped
      // either way.
      if (busyCount == 0) endLoad = false;

      cloudImage = null;
      higherArcImage = null;
      lowerArcImage = null;
      fontData = null;
      teamAImage = null;
      blackSprites = null;
      playerFrames = null;
      goalbitsFrames = null;
      goalImage = null;
      markerImage = null;
      ballImage = null;
      imgCursor = null;
      injuryImage = null;
      frameData2 = null;
      actionTable = null;
      sinTable = null;
      angleTable = null;
      clearTable = null;
      hudImage = null;
      hudBar = null;
      framesTable = null;
      imgRadar = null;
      imgPanel = null;
      sideBarImage = null;

      // With flag false the font, board buffers and player state survive, so only per-screen
      // images and tables need reloading.
      if (flag) {
         refereeFrames = null;
         penaltyIcons = null;
         penaltyIconFrames = null;
         formationsX = null;
         formationsY = null;
         boardCells = null;
         ballPaths = null;
         playerState = null;
         colOffsets = null;
         rowOffsets = null;
         auxPoint = null;

         if (activeEntities != null) {
            // Rows are cleared before the outer array is dropped, so any code still holding
            // activeEntities sees null rows instead of stale entities.
            activeEntities[0] = activeEntities[1] = null;
         }

         activeEntities = null;
         entitySlot = null;
         slotCounts = null;
         entityAngleBin = null;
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
   public static void getFormationRoles(int team, byte[] tiles) {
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
      // columns; selectFormation uses columns 0 and 2 or 3 and 1.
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

   private static void selectFormation(int[] state, byte[][] tilesA, byte[][] tilesB) {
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
