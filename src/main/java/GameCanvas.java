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
	public static int keyFlags;
	private static byte[] keyBuffer;
	public static GameScreen gameData;
	public static int currentScreen;
	private static String[] soundFiles = {"whistle1", "whistle2", "crowd", "greatsave", "foul", "injury"};
	private static String[] musicFiles = {"music"};
	public static SoundPlayer soundPlayer;
	public static boolean busy = false;
	public static int busyCount;
	private static int menuSelection;
	private static int menuOffset;
	private static int menuCount;
	public static int matchState;
	public static int matchTime;
	public static int half;
	private static int stateTimer;
	private static int frameCount;
	public static byte[] settings;
	private static Image[] logoImages;
	private static int logoIndex;
	private static boolean paused;
	private static byte[] fontData;
	private static Image fontImage;
	private static Image playerImage;
	private static byte kitColor;
	private static Image ballImage;
	private static Image shadowImage;
	private static byte[] playerFrames;
	private static byte[] teamColors;
	private static Image refereeImage;
	private static Image goalImage;
	private static Image goalMaskImage;
	private static Image arrowImage;
	private static Image penaltyIcons;
	private static Image rightGoalMarker;
	private static Image leftGoalMarker;
	private static byte[] ballFrames;
	private static byte[] arrowFrames;
	private static byte[] refereeFrames;
	private static byte[] penaltyIconFrames;
	private static boolean penaltyShootout;
	private static int penaltyKicker;
	public static int penaltyTurn;
	private static int[] tempPosition;
	private static byte[] animData;
	private static byte[] kickAnimTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static int[] goalBounds = {325, 348, 82, 103};
	private static boolean musicPlaying;
	private static int musicTimer;
	private static int soundTimer;
	private static int[] teamSkill = {10, 10};
	private static byte[] penaltyResults = new byte[10];
	private static short[] goalPosts = {312, 292, 311, 289, 1293, 42, 1292, 39};
	private static int[] ballState;
	private static int ballOwner;
	private static int ballHolderTeam;
	private static int scrollX;
	private static int[][] pathTable;
	public static int[][] teams;
	public static int[][][] players;
	private static byte[][] formationsX;
	private static byte[][] formationsY;
	private static byte[][] tactics;
	private static int[][] zones;
	private static int[] sortOrder;
	private static byte[] playerOrder;
	private static int[] cameraTarget;
	private static byte[] spriteOrder;
	private static int attackingTeam;
	private static byte[] eventQueue;
	private static byte[] statsHome;
	private static byte[] statsAway;
	public static byte[] textBuffer;
	private static int cameraY;
	private static int kickPower;
	private static int kickDirection;
	private static int kickHeight;
	private static boolean kickPressed;
	private static boolean kickReleased;
	private static int selectedPlayer;
	public static boolean goalScored;
	private static int goalTimer;
	private static int replayFrame;
	private static int replayStart;
	private static int replayLength;
	private static int foulTimer;
	private static int foulPlayer;
	private static int foulTeam;
	private static int setPieceType;
	private static int setPieceX;
	private static int setPieceY;
	private static int setPieceTimer;
	private static int throwInSide;
	private static int cornerSide;
	private static int freeKickTeam;
	private static int restartTimer;
	private static int restartPlayer;
	private static int messageTimer;
	private static int messageId;
	private static int messageX;
	private static int messageY;
	private static int scrollSpeed;
	private static int screenShake;
	private static int flashTimer;
	private static boolean showRadar;
	private static boolean showNames;
	private static boolean showHelp;
	private static int helpPage;
	private static byte[] directionWeights = {50, 50, 30, 10, 10, 10, 30, 50};
	private static long randomSeed = -739132197L;
	private static int injuryTimer;
	private static int injuredPlayer;
	private static int injuredTeam;
	private static int substitutions;
	private static int refereeX;
	private static int refereeY;
	public static int difficulty;
	private static int matchLength;
	private static int minutes;
	private static int seconds;
	private static int playerTeam;
	private static int opponentTeam;
	public static boolean vibration;
	public static boolean soundOn;
	public static int league;
	public static int round;
	private static boolean leagueOver;
	private static boolean cupMode;
	private static boolean friendlyMode;
	private static boolean trainingMode;
	private static boolean demoMode;
	private static int demoTimer;
	private static int keyRepeat;
	private static int lastKey;
	private static int keyHeld;
	private static boolean firstRun;
	private static boolean repaintAll;
	private static int loadStep;
	private static int logoCount;
	private static Image backgroundImage;
	private static Image titleImage;
	private static Image menuImage;
	private static Image cursorImage;
	private static Image flagImage;
	private static byte[] flagFrames;
	public static boolean exitRequested;
	public static boolean gameSaved = false;
	private static int[] sineTable;
	private static byte[] angleTable;
	private static byte[] directionMap = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
	private static int[] palette = {0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923,
			13412399, 15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977,
			14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 16017543,
			12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 9910593, 10414789,
			6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 14410746, 10529456, 10529456, 11325950,
			4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 3955897, 5588138, 3359914, 2245785, 2244761};
	private static int[] paletteGroups = {0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
			0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2};
	public static int intersectX;
	public static int intersectY;
	private static int[] pitchLines = {96, 263, 576, 144, 576, 144, 1056, 23, 1056, 23, 1631, 168, 1631, 168, 1149, 287, 1149,
			287, 672, 408, 672, 408, 96, 263, 576, 144, 1149, 287};
	private static int[] leftBoxLines = {242, 299, 384, 263, 384, 263, 671, 336, 671, 336, 530, 371, 288, 311, 335, 299, 335, 299,
			527, 348, 527, 348, 480, 359};
	private static int[] rightBoxLines = {1199, 60, 1056, 93, 1056, 93, 1344, 168, 1344, 168, 1487, 132, 1247, 72, 1202, 83, 1202,
			83, 1392, 132, 1392, 132, 1439, 120};
	private static int replaySpeed;
	private static int replayPos;
	private static int[] homeRatings = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	private static int[] awayRatings = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static byte[] saveData;

	public GameCanvas(MIDlet app) {
		System.gc();
		setFullScreenMode(true);
		midlet = app;
		busyCount = 0;
		keyMap = new byte[256];
		keyBuffer = new byte[4];
		settings = new byte[2];
		teamColors = new byte[8];
		currentScreen = 0;
		logoIndex = 0;
		soundPlayer = new SoundPlayer(midlet);
		SoundPlayer.loadSounds(soundFiles, 2, musicFiles, 1);
		teams = new int[3][32];
		players = new int[2][11][37];
		firstRun = true;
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
		musicPlaying = false;
		initGame();
		textBuffer = new byte[30];
		System.gc();
		scrollX = 0;
		// advance the generator by a time-dependent amount
		for (int i1 = (int) System.currentTimeMillis() & 0xff; i1 > 0; i1--) {
			random();
		}
		setState(0);
		initialized = true;
		exitRequested = false;
	}

	public synchronized void start() {
		// A thread is created only when none is recorded; after stop clears it, the next start
		// creates a new one.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stop() {
		thread = null;
	}

	// linear congruential generator
	public static int random() {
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
	public static Image createTintedImage(byte[] png, int length, int primary, int secondary) {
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
		sineTable = new int[256];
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
				sineTable[index] = value;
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
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			graphics.drawImage(rightGoalMarker, 1127 - offsetX, 116 - offsetY, 20);
		}
		if (offsetX < 590) {
			graphics.drawImage(leftGoalMarker, 444 - offsetX, 273 - offsetY, 20);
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
	private static int angleOf(int dx, int dy) {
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
	private static int sqrt(int value) {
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
		if (!penaltyShootout && matchState != 9) {
			leftTeam = playerTeam;
			rightTeam = playerTeam ^ 1;
		} else {
			leftTeam = 0;
			rightTeam = 1;
		}
		int leftScore = teams[leftTeam][8];
		int rightScore = teams[rightTeam][8];
		// The 13 cells hold the left name at 0-2, the left score at 4-5, '-' at 6, the right score
		// at 7-8 and the right name at 10-12. Names come from entries 1-3 of teamNames.
		for (int i6 = 0; i6 < 13; i6++) {
			textBuffer[i6] = 32;
		}
		for (int i6 = 0; i6 < 3; i6++) {
			textBuffer[i6] = GameScreen.teamNames[leftTeam][i6 + 1];
			textBuffer[i6 + 10] = GameScreen.teamNames[rightTeam][i6 + 1];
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
		} else if (penaltyShootout || matchState == 9) {
			pos = 8;
		}
		textBuffer[pos] = (byte) (rightScore % 10 + 48);
		// This writes a terminator after the 13 cells, so textBuffer needs at least 22 bytes.
		textBuffer[pos + 13] = 0;
		if (!penaltyShootout && matchState != 9) {
			GameScreen.drawText(graphics, textBuffer, 0, 13, x, y, 20);
		} else {
			GameScreen.drawText(graphics, textBuffer, 0, 3, 5, y - 3, 20);
			GameScreen.drawText(graphics, textBuffer, 10, 3, 5, y + GameScreen.fontMetrics[377] + 3, 20);
			GameScreen.drawText(graphics, textBuffer, 4, 2, 30, y - 3, 20);
			GameScreen.drawText(graphics, textBuffer, 7, 2, 30, y + GameScreen.fontMetrics[377] + 3, 20);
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
				drawSprite(graphics, penaltyIcons, penaltyIconFrames, icon, x + 90 - 2 - ((kick >> 1) + 1) * (penaltyIconFrames[0] + 1), y + 2 + 2 + (kick & 1 ^ 1) * rowSpacing,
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
		getFormationRows(team[1], textBuffer);
		for (int i3 = 0; i3 < 11; i3++) {
			initPlayer(players[teamIndex][i3], team, i3);
			players[teamIndex][i3][15] = textBuffer[i3];
		}
	}

	private static void updateFormationRows(int[] team, int teamIndex) {
		selectFormation(team, formationsX, formationsY);
		getFormationRows(team[1], textBuffer);
		for (int i2 = 0; i2 < 11; i2++) {
			players[teamIndex][i2][15] = textBuffer[i2];
		}
	}

	// player of the team in the row next to the given one (towards the ball), else in the same row
	private static int findPlayerInRow(int teamIndex, int row) {
		int targetRow;
		// 3145728 is 48 << 16, an x coordinate in 16.16 fixed point. Which neighbouring row counts
		// depends on the ball's side and the team's direction, and a ball exactly at 3145728 takes
		// row - 1.
		if (ballState[0] < 3145728 && teams[teamIndex][6] == 1 || ballState[0] > 3145728 && teams[teamIndex][6] == 0) {
			targetRow = row + 1;
		} else {
			targetRow = row - 1;
		}
		int sameRowPlayer = -1;
		int found = -1;
		for (int i6 = 0; i6 < 11; i6++) {
			// Only players with state below 3 count, and later indices win. With no match in
			// either row, player 9 is returned.
			if (players[teamIndex][i6][32] < 3) {
				if (players[teamIndex][i6][15] == targetRow) {
					found = i6;
				}
				if (players[teamIndex][i6][15] == row) {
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

	private static void positionTeam(int[][] teamPlayers, int[] team, boolean moving) {
		int mirrored = 0;
		if (team[4] == 12) {
			mirrored = 1;
		}
		int side = team[0];
		// Each formation row stores four columns, one per pair of attacking team and side, so a
		// player's entry is (i << 2) + attackingTeam * 2 + side.
		int column = (attackingTeam << 1) + side;
		byte[] rowsX = formationsX[ballState[9]];
		byte[] rowsY = formationsY[ballState[10]];
		for (int i4 = 0; i4 < 11; i4++) {
			// Formation bytes are read unsigned and shifted into 16.16 fixed point.
			tempPosition[0] = (rowsX[(i4 << 2) + column] & 0xff) << 16;
			tempPosition[1] = (rowsY[(i4 << 2) + column] & 0xff) << 16;
			// Player 0 is never mirrored.
			if (i4 != 0 && (attackingTeam != side || mirrored == 1)) {
				mirrorPosition(tempPosition, mirrored);
			}
			if (moving) {
				int action = teamPlayers[i4][10];
				// Players in these actions or states keep their own movement instead of heading
				// for the formation spot.
				if (action != 13 && action != 12 && action != 27 && action != 26 && action != 32 && action != 23 && action != 22 && action != 33
						&& action != 28 && teamPlayers[i4][32] != 3 && teamPlayers[i4][32] != 2 && teamPlayers[i4][32] != 4) {
					setPlayerTarget(teamPlayers[i4], tempPosition[0], tempPosition[1]);
					updatePlayer(teamPlayers[i4], team, 0, 0, 3);
				} else if (action == 22 || action == 12 || action == 26 || action == 32 || action == 28) {
					// The target is the current position plus [6] steps of the velocity ([3],
					// [4]).
					setPlayerTarget(teamPlayers[i4], teamPlayers[i4][0] + teamPlayers[i4][6] * teamPlayers[i4][3], teamPlayers[i4][1] + teamPlayers[i4][6] * teamPlayers[i4][4]);
					updatePlayer(teamPlayers[i4], team, 0, 0, teamPlayers[i4][11]);
				}
			} else {
				updatePlayer(teamPlayers[i4], team, tempPosition[0], tempPosition[1], 4);
			}
		}
	}
}
