/*
 * Drives the menu front end of a football game on a 176 by 204 screen. loadResources brings in
 * images, a bitmap font and a per-language menu description, and update then paints the current
 * menu and reacts to one frame of key bits. Menus, texts, layout areas and items all live in
 * menuData and are reached through getEntry and getText; openMenu resets the shared selection,
 * scroll and value state, runs the entry event and lays the menu out. Item actions and menu events
 * change settings, start friendlies and run cup and league competitions whose draws, fixtures and
 * table are simulated here and kept in a record store. Nearly all state is static and is set up by
 * the constructor, so it must run first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameScreen
{
    /**
     * Canvas passed to the constructor. Every static method reaches the loader, sound player,
     * random source, match units and state machine through it, so no other member can run before a
     * GameScreen has been built.
     */
    private static GameCanvas gameCanvas;
    /**
     * Loader for team packs and downloads, created lazily with the current language code. It is
     * stopped and set to null whenever menuData is reloaded or a download times out, and several
     * paths create it again before use.
     */
    public static ContentLoader contentManager;
    /**
     * Percentage drawn by paint type 105. The bar width is scaled by it, so 50 fills about half of
     * the clip width and zero draws no bar at all.
     */
    private static int downloadProgress;
    /**
     * Set by parseLanguage whenever a language code is supplied; the options menu then drops its
     * last item.
     */
    public static boolean languageForced;
    /**
     * menuFiles, menuFileSizes and languageCodes are all indexed by the language number 0 to 4 and
     * must keep the same order; the size is passed to loadResource with the file name.
     */
    public static String[] menuFiles = {"menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin"};
    public static String[] languageSuffixes = {"_en", "_fr", "_de", "_it", "_es"};
    public static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES"};
    public static int[] menuFileSizes = {12444, 13700, 13392, 12996, 13912};
    /**
     * Selects which of the four recoloured font images drawText copies glyphs from. Callers set it
     * just before drawing, so each draw inherits whatever value the previous caller left.
     */
    public static int fontPalette;
    public static Image[] fontImages;
    /**
     * Bitmap font description. Bytes 0 to 255 map a character code to a glyph number, with 255
     * meaning none, and six-byte glyph records follow from 256: width, height, source x and y in
     * the image, and a baseline offset in the sixth byte. Byte 377, the height byte of glyph
     * record 20, serves throughout as the reference line height.
     */
    public static byte[] fontData;
    private static Image controlsImage;
    private static byte[] controlsData;
    public static Image background;
    /**
     * Slots: 0 is ml.png, 1 the pitch used by the formation diagram, 2 and 3 the header fade and
     * divider, 4 the frame sheet, 5 a per-menu picture loaded on entering menus 14 and 15, and 6
     * the injury mark.
     */
    public static Image[] menuImages;
    /**
     * Snapshot of the options taken when menu 4 opens. It is restored if that menu is left with
     * goingBack set, so backing out discards changes made with the arrows.
     */
    private static int[] savedOptions;
    private static Image arrowsImage;
    /**
     * Piece table for frame.png, four bytes per piece, read by drawFrame.
     */
    public static byte[] frameData;
    private static byte[] arrowsData;
    /**
     * Menu description loaded per language. It starts with a little-endian section directory read
     * by findSection: section 0 holds length-prefixed texts, 1 text lists, 2 menu records and 4
     * area layouts. Menu records are edited in place (saved selection, back links, soft keys,
     * element counts), so reloading the file discards those edits.
     */
    public static byte[] menuData;
    /**
     * Per-menu scratch cleared by openMenu. It holds item choices indexed by item number (the
     * pack, team and side pickers use 0 to 2), and also the line lengths written by wrapText: the
     * low 16 bits give the length and bit 16 marks a line ended by a newline.
     */
    private static int[] values;
    /**
     * Output of formatNumber, terminated by a zero byte after the digits.
     */
    private static byte[] numberBuffer;
    /**
     * Digit scratch for formatNumber; the formation diagram also reuses it to hold the 11 role
     * numbers.
     */
    private static byte[] digitBuffer;
    private static char[] charBuffer;
    /**
     * Scratch line for wrapText, drawWrapped and the keypad digits; it holds at most 300 bytes.
     */
    private static byte[] textBuffer;
    private static Font[] fonts;
    /**
     * Filled in loading step 6 from fontData[377]. Index 0 is one and a half times that height and
     * indexes 1 and 2 are three times it.
     */
    private static int[] lineHeights;
    private static int currentMenu;
    /**
     * Horizontal scroll in pixels, kept between 0 and scrollMax and moved by scrollStep per key
     * press; paintMenu shifts the scrolled area left by this amount.
     */
    private static int scrollX;
    private static int scrollStep;
    private static int scrollMax;
    /**
     * Menu that the back link returns to, copied from byte 4 of the current menu record; events
     * and actions overwrite it to redirect.
     */
    private static int backMenu;
    private static int firstVisibleItem;
    private static int selectedItem;
    /**
     * Number of leading elements skipped in the scrolled area; it is also the row offset for the
     * league table and the cup bracket.
     */
    private static int scrollLine;
    private static int showArrows;
    /**
     * Arrow bits drawn by drawArrows: 1 left, 2 right, 4 up, 8 down.
     */
    private static int arrowMask;
    /**
     * Target of the next navigation. activateLink reads it from the link, then itemAction and
     * menuEvent may replace it before openMenu runs.
     */
    private static int nextMenu;
    /**
     * Cleared by bit 1 of the layout flags; without wrapping, the selection stops at the first and
     * last items.
     */
    private static boolean wrapSelection;
    private static boolean highlightItems;
    /**
     * Set by action 112 and acted on by update after the current frame's painting and key
     * handling.
     */
    private static boolean startMatchRequested;
    /**
     * True while moving back. openMenu keeps the target menu's stored back link instead of
     * overwriting it, and clears the flag after the entry event has read it.
     */
    private static boolean goingBack;
    private static int itemCount;
    private static int itemsOffset;
    private static int itemsArea;
    private static int itemsAreaOffset;
    private static int maxItemWidth;
    /**
     * Top of each item relative to the first item. The entry at itemCount holds the total height,
     * which keeps the scroll test in handleKeys valid for the last item.
     */
    private static short[] itemPositions;
    private static int elementCount;
    private static int elementsOffset;
    private static int textLine;
    private static int textLineCount;
    /**
     * Frames still to repaint; paintMenu does nothing at zero. openMenu sets 10, and while the
     * value is above 5, paintItem returns early for everything but titles and no frame or dividers
     * are drawn. Starting from 10, the paints run at 9, 8, 7 and 6, so the fifth paint is the
     * first complete one.
     */
    public static int redrawFrames;
    /**
     * Left edge of each column in pixels, filled by measureColumns from one of the layout strings.
     */
    private static int[] columnPositions;
    /**
     * Layout strings for measureColumns. Each run of characters other than 'x' marks a column
     * start, and positions are widths in the bitmap font, so the strings set spacing in font
     * pixels.
     */
    private static String squadColumns = "xxx8txxxxxxxxxxxxxxxxx88x88x88x88x88x88x88";
    private static String leagueColumns = "xxxxxxxxxxxx8";
    private static String statsColumns = "xxxxxxxxxxxxx88x";
    private static String scoreGap = "xxxx";
    /**
     * Zero-terminated labels of up to 16 bytes, drawn by drawLabel.
     */
    public static byte[][] nameLabels;
    /**
     * Length-prefixed copies of lists 10 and 11 and of the two three-letter team codes, made by
     * startMatch for the match screen; byte 0 holds the length.
     */
    public static byte[][] matchTexts;
    public static byte[][] teamAbbreviations;
    public static byte[][] statusTexts;
    /**
     * Currently loaded pack. Byte 17 is the team count, byte 19 the number of six-byte competition
     * records starting at 24, and 360-byte team records follow from 42: the name at +0 (16 bytes),
     * the code at +27 (3 bytes), and 22-byte player entries from +30. Since 360 equals 30 + 22 *
     * 15 and 42 equals 24 + 3 * 6, the fixed offsets hold for three competitions and 15 players.
     */
    public static byte[] teamData;
    /**
     * Pack slot: 0 is the built-in pack, 1 a downloaded pack, and 2 the download entry whose only
     * team name is "Go".
     */
    public static int teamPack;
    /**
     * Whole cup bracket. Slots 0 to 15 hold the first round, 16 to 23 the second, 24 to 27 the
     * third, 28 and 29 the final, and 30 the winner; -1 marks a slot not yet decided.
     */
    private static byte[] cupBracket;
    /**
     * Teams of the current round in pairs, index i against i + 1, copied from the bracket by
     * prepareRound.
     */
    private static byte[] cupRoundTeams;
    private static byte cupRound;
    /**
     * In the cup, the round in which the player went out; at the end of the league, the menu (14
     * or 15) to show after the table.
     */
    private static byte pendingResult;
    private static byte leagueRound;
    /**
     * leaguePack, cupPack, leagueTeam and cupTeam remember each competition's choices, so a saved
     * competition can be resumed through menu 1.
     */
    private static byte leaguePack;
    private static byte cupPack;
    private static int leagueTeam;
    private static int cupTeam;
    /**
     * Points to one of the three lineup arrays. Entry s holds the player number, within the team
     * record, shown in slot s; slots 0 to 10 form the side.
     */
    private static byte[] lineup;
    private static byte[] friendlyLineup;
    private static byte[] leagueLineup;
    private static byte[] cupLineup;
    private static int formation;
    private static int tactic;
    /**
     * Index used in the match timer formula in startMatch; 0, 1 and 2 give timers of 2000, 3332
     * and 4664.
     */
    private static int matchLength;
    /**
     * Play mode taken from the mode menu's selected item. Branches treat 3 as the cup and 4 as the
     * league, and 2 and 5 as modes with two team pickers.
     */
    public static int gameMode;
    private static int previousValue;
    public static int soundOn;
    /**
     * Either 0, 1 or 2, turned into difficultyBonus of 0, 10 or 20.
     */
    public static int difficulty;
    /**
     * Index into startPositions and targetPositions, chosen on leaving menu 16.
     */
    public static int competition;
    public static int language;
    public static boolean languageChanged;
    private static int leagueRounds;
    /**
     * Sizes read from the first competition record of the pack: the number of rounds still to
     * play, and how many teams are relegated and promoted.
     */
    private static int relegationCount;
    private static int promotionCount;
    private static int teamCount;
    private static int leagueSize;
    /**
     * Per competition, the finishing row to reach and the row whose record the player's team
     * inherits; loadTeamPack resolves their coded values.
     */
    private static byte[] targetPositions;
    private static byte[] startPositions;
    public static int playerTeam;
    public static int homeTeam;
    public static int awayTeam;
    /**
     * Lineup slot picked first in a swap, or -1 when none is picked.
     */
    private static int selectedPlayer;
    private static int substitutionCount;
    /**
     * Bench slots already used in menu 19, -1 when free; at most three substitutions are allowed.
     */
    private static byte[] substitutedPlayers;
    /**
     * Match statistics as home and away pairs. Entries 0 and 1 are goals, 10 and 11 possession
     * percentages derived from 12 and 13, and paint types 77 to 82 show pairs 0 to 10.
     */
    public static int[] matchStats;
    private static byte[] playerRoles;
    /**
     * Status per player number: 0 for none, 1 and 3 marked, 2 and 4 unavailable for swaps.
     */
    public static byte[] playerStatus;
    /**
     * Scratch marks for random draws, with at least 16 entries and one per team.
     */
    private static byte[] usedTeams;
    /**
     * Remaining league rounds, up to five, each stored as home and away pairs for up to 32 teams.
     */
    private static byte[][] leagueFixtures;
    /**
     * One row per team holding played, won, drawn, lost and points in columns 0 to 4, as
     * recordResult fills them.
     */
    private static short[][] leagueTable;
    private static Image userImage;
    private static byte[] userData;
    /**
     * Names and codes per pack slot, built by loadPackNames; a null entry marks a slot that the
     * pickers skip.
     */
    private static String[][] teamNames;
    private static String[][] teamCodes;
    private static String[] packNames;
    /**
     * One-based order filled by sortTable. paintTable draws tableOrder[teamCount] in row 1 and
     * tableOrder[1] last.
     */
    private static int[] tableOrder;
    /**
     * Indexed by role number 0 to 10 from getFormationRoles; the second table is used instead for
     * the selected row.
     */
    private static int[] roleColors = {8869512, 6060943, 6060943, 6060943, 10325868, 10325868, 10325868, 8483686, 8483686,
            8483686, 6723187};
    private static int[] roleHighlightColors = {11235500, 7905457, 7905457, 7905457, 12300685, 12300685, 12300685, 10983045, 10983045,
            10983045, 8763030};
    // key sequences that toggle the hidden options, each ended by -1
    private static int[][] cheatCodes = {{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1},
            {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}};
    /**
     * Position reached in each of the five sequences, reset to 0 on a mismatch or once a sequence
     * completes.
     */
    private static int[] cheatProgress = new int[5];
    /**
     * Toggled by completed sequences. Flag 0 shortens the match timer, 1 rewrites a field of the
     * opposing units, 2 and 3 set the score, and 4 jumps to the end of the competition. startMatch
     * clears all six for a new match.
     */
    public static boolean[] cheats = {false, false, false, false, false, false};
    private static String[] downloadNames;
    private static String[] downloadDescriptions;
    private static int downloadIndex;
    private static int downloadStartTime;
    /**
     * Bit 4 of an application property. When it is false, menus 3 and 28 lose their last item and
     * the pack picker cannot move off slot 0.
     */
    private static boolean downloadsEnabled;
    /**
     * Icon strip per pack slot, 20 pixels per team, taken from the pack data after the team
     * records.
     */
    private static Image[] packIcons;
    /**
     * Kept from loading step 1 until step 3 has built the remaining three font images, then
     * released.
     */
    public static byte[] fontPalettes;
    public static byte[] fontImageData;
    // base letter and accent index for the characters 192..252
    private static byte[] accentTable = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1,
            73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 79, 0, 85, 1, 85, 0, 85, 2, 85,
            4, 0, 0, 0, 0, 0, 0, 97, 1, 97, 0, 97, 2, 97, 3, 97, 4, 0, 0, 0, 0, 0, 0, 101, 1, 101, 0, 101, 2, 101, 4,
            105, 1, 105, 0, 105, 2, 105, 4, 0, 0, 110, 3, 111, 1, 111, 0, 111, 2, 111, 3, 111, 4, 0, 0, 111, 0, 117, 1,
            117, 0, 117, 2, 117, 4};
    /**
     * Adds one pixel after each glyph; drawLabel clears it for its call and then sets it back.
     */
    public static boolean letterSpacing = true;
    /**
     * Raised by 2 after a win by more than three goals and lowered by 2 after such a loss; reset
     * to 0 when a cup is resumed.
     */
    public static int handicap = 0;
    public static int difficultyBonus = 0;
    /**
     * Help page chosen by actions 87 to 97; menu 29 shows text 46 + helpPage as its title.
     */
    private static int helpPage;
    /**
     * Edges are drawn before corners, so the corner pieces cover the ends of the tiled edges.
     */
    private static int[] frameDrawOrder = {1, 6, 4, 3, 2, 7, 0, 5};
    /**
     * Arrow frame per keypad position 0 to 8; the centre entry is -1 and is skipped by the keypad
     * drawing.
     */
    private static byte[] controlArrowFrames = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    /**
     * Line offset of the paged text in menus 32 and 16, and the number of offsets it may take; 0
     * means no paging.
     */
    private static int textPage;
    private static int textPageCount;
    /**
     * Name shown for pack slot 2, indexed by language, with -1 falling back to index 0.
     */
    private static String[] downloadLabels = {"Download New", "T\u00e9l\u00e9ch. nouv.", "Neue runterladen", "Download Nuovo",
            "Novedades"};
    /**
     * Set when the last league round has been played, so that leaving the table in menu 17 leads
     * to the result menu.
     */
    private static boolean leagueFinished;
    private static String standingsColumns = "x0xxx0xxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";

    /**
     * Allocates the fixed-size state, picks the three platform fonts, reads the application
     * properties for downloads and sound, and then lets loadSettings overwrite the defaults with
     * any saved values.
     */
    public GameScreen(GameCanvas canvas)
    {
        System.gc();
        gameCanvas = canvas;
        // These sizes bound the game: five remaining league rounds and 32 teams. tableOrder is one
        // entry longer because it is indexed from 1.
        leagueFixtures = new byte[5][32];
        leagueTable = new short[32][6];
        tableOrder = new int[33];
        downloadProgress = 0;
        matchStats = new int[14];
        playerStatus = new byte[16];
        substitutedPlayers = new byte[3];
        nameLabels = new byte[22][17];
        matchTexts = new byte[10][16];
        teamAbbreviations = new byte[2][4];
        statusTexts = new byte[4][16];
        columnPositions = new int[10];
        savedOptions = new int[6];
        cupBracket = new byte[32];
        cupRoundTeams = new byte[16];
        friendlyLineup = new byte[16];
        leagueLineup = new byte[16];
        cupLineup = new byte[16];
        targetPositions = new byte[3];
        startPositions = new byte[3];
        packIcons = new Image[3];
        leagueSize = 32;
        charBuffer = new char[300];
        textBuffer = new byte[300];
        fonts = new Font[3];
        lineHeights = new int[3];
        // Proportional face in small plain, medium bold and large bold, as the Font constants 64,
        // 0, 8, 1, 0 and 16 select.
        fonts[0] = Font.getFont(64, 0, 8);
        fonts[1] = Font.getFont(64, 1, 0);
        fonts[2] = Font.getFont(64, 1, 16);
        System.gc();
        downloadsEnabled = false;
        // Downloads are enabled only when this property parses as a number with bit 4 set; a
        // missing or unparsable value leaves them off.
        String deployed = gameCanvas.midlet.getAppProperty("UNITYDEPLOYED");
        if (deployed != null)
        {
            try
            {
                if ((Integer.parseInt(deployed) & 4) > 0)
                {
                    downloadsEnabled = true;
                }
            }
            catch (Exception e)
            {
            }
        }
        // Sound defaults to on. The property can turn it off with "Off" or "OFF", and any other
        // value keeps the default.
        soundOn = 1;
        String soundDefault = gameCanvas.midlet.getAppProperty("Sound-Default");
        if (soundDefault != null && (soundDefault.equals("On") || soundDefault.equals("ON")))
        {
            soundOn = 1;
        }
        else if (soundDefault != null && (soundDefault.equals("Off") || soundDefault.equals("OFF")))
        {
            soundOn = 0;
        }
        difficulty = 0;
        matchLength = 1;
        teamPack = 0;
        leagueFinished = false;
        // A value of -1 means no language has been chosen yet; the saved settings or parseLanguage
        // may replace it.
        language = -1;
        languageChanged = false;
        // Every lineup starts as the identity, with slot s showing player s.
        for (int i = 0; i < 16; i++)
        {
            friendlyLineup[i] = (byte) i;
            leagueLineup[i] = (byte) i;
            cupLineup[i] = (byte) i;
        }
        // Saved values overwrite the defaults above, which is why the sound player is enabled only
        // after this call.
        loadSettings();
        gameCanvas.soundPlayer.setEnabled(soundOn == 1);
    }

    /**
     * Keeps the low eight bits of each character, so codes up to 255 survive and higher ones are
     * cut. bytesToString sign-extends bytes above 127, and the mask here restores them, so the two
     * methods round-trip.
     */
    private static byte[] toBytes(String text)
    {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++)
        {
            bytes[i] = (byte) (text.charAt(i) & 0xff);
        }
        return bytes;
    }

    /**
     * Builds the string in the shared 300-character charBuffer. Each byte is widened with its
     * sign, so 233 arrives as a character above 0xFF00, which toBytes maps back to 233.
     */
    private static String bytesToString(byte[] data, int offset, int length)
    {
        for (int i = 0; i < length; i++)
        {
            charBuffer[i] = (char) data[offset + i];
        }
        return new String(charBuffer, 0, length);
    }

    /**
     * Called when the download list arrives. The old arrays are dropped and collected before the
     * new ones are fetched, then menu 32 opens with 30 as its back menu.
     */
    public void onItemsReceived()
    {
        downloadNames = null;
        downloadDescriptions = null;
        System.gc();
        downloadNames = contentManager.getNames();
        downloadDescriptions = contentManager.getDescriptions();
        openMenu(32, 30);
    }

    /**
     * Reloads the names and icon of slot 1 from the fresh content, resets the download choice to
     * the first entry and opens menu 31.
     */
    public void onDownloadComplete()
    {
        System.gc();
        loadPackNames(contentManager.loadContent(1), 1);
        downloadIndex = 0;
        openMenu(31, 31);
    }

    /**
     * Any error code leads to menu 33, whose back menu is 30; the code itself is not inspected.
     */
    public void onError(int code)
    {
        openMenu(33, 30);
    }

    public void setDownloadProgress(int progress)
    {
        downloadProgress = progress;
    }

    /**
     * A non-null code marks the language as forced and changed, even when it matches none of the
     * five. "de" or "DE" gives 2, while an unknown code or null returns the current language
     * unchanged.
     */
    public static int parseLanguage(String code)
    {
        if (code != null)
        {
            languageForced = true;
            languageChanged = true;
            if (code.equals("en") || code.equals("EN"))
            {
                return 0;
            }
            if (code.equals("fr") || code.equals("FR"))
            {
                return 1;
            }
            if (code.equals("de") || code.equals("DE"))
            {
                return 2;
            }
            if (code.equals("it") || code.equals("IT"))
            {
                return 3;
            }
            if (code.equals("es") || code.equals("ES"))
            {
                return 4;
            }
        }
        return language;
    }

    // replaces the pack name, team names and team codes with the translated ones
    private static void applyTranslations(byte[] data, int languageIndex)
    {
        if (data == null)
        {
            return;
        }
        // An exception stops the copying, leaving the earlier teams translated and the later ones
        // as they were.
        try
        {
            // The translation resource is 3120 bytes: five 16-byte pack names, then 32 teams of 95
            // bytes, each holding five 19-byte entries made of a 16-byte name and a 3-byte code.
            // Team t in language L sits at 80 + 95t + 19L, and 80 + 32 * 95 gives the 3120.
            byte[] translations = gameCanvas.loadResource("/International_Translations", 3120);
            System.arraycopy(translations, 16 * languageIndex, data, 1, 16);
            int target = 42;
            int source = 80 + 19 * languageIndex;
            for (int i = 0; i < 32; i++)
            {
                // Name and code go to the offsets loadPackNames reads, +0 and +27 of each 360-byte
                // team record starting at 42.
                System.arraycopy(translations, source, data, target + 0, 16);
                System.arraycopy(translations, source + 16, data, target + 27, 3);
                target += 360;
                source += 95;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rebuilds the name tables for all slots, loads the names of slot 1 and of the base pack, then
     * loads the requested pack into teamData and reads its header. Any exception ends the load
     * with whatever had been set so far.
     */
    public static void loadTeamPack(int pack)
    {
        teamData = null;
        usedTeams = null;
        System.gc();
        // Slot -1 makes fresh tables and slot 2 fills the download entry, so names from the
        // previous language or pack do not remain.
        loadPackNames(null, -1);
        loadPackNames(null, 2);
        try
        {
            if (contentManager == null)
            {
                // With no language chosen, the loader gets a null code.
                if (language < 0)
                {
                    contentManager = new ContentLoader(gameCanvas.midlet, gameCanvas.gameData, null);
                }
                else
                {
                    contentManager = new ContentLoader(gameCanvas.midlet, gameCanvas.gameData, languageCodes[language]);
                }
            }
            loadPackNames(contentManager.loadContent(1), 1);
            byte[] basePack = contentManager.loadContent(0);
            // Language 0 keeps the pack's own text; only indexes 1 to 4 are translated.
            if (language > 0)
            {
                applyTranslations(basePack, language);
            }
            loadPackNames(basePack, 0);
            byte[] translated = null;
            teamData = contentManager.loadContent(pack);
            if (language > 0 && pack == 0)
            {
                applyTranslations(translated, language);
            }
            if (teamData != null)
            {
                // Competition and league sizes come from fixed bytes of the header, all read
                // unsigned.
                int header = 24;
                teamCount = teamData[17] & 0xff;
                // In the league, every team of the pack takes part.
                if (gameMode == 4)
                {
                    leagueSize = teamCount;
                }
                leagueRounds = teamData[header + 2] & 0xff;
                relegationCount = teamData[header + 4] & 0xff;
                promotionCount = teamData[header + 3] & 0xff;
                System.gc();
                int offset = 24;
                int i = 0;
                try
                {
                    // There is one six-byte record per competition: byte 1 is the start row and
                    // byte 5 the target row. An exception inside the loop ends it quietly.
                    for (; i < teamData[19]; i++)
                    {
                        startPositions[i] = (byte) (teamData[offset + 1] & 0xff);
                        // Values of 100 and above count from the bottom: 103 with 20 teams gives
                        // 20 - 3 = 17.
                        if (startPositions[i] >= 100)
                        {
                            startPositions[i] = (byte) (teamCount - (startPositions[i] - 100));
                        }
                        targetPositions[i] = (byte) (teamData[offset + 5] & 0xff);
                        // Target codes 100, 101 and 102 mean just above the relegation places,
                        // within the promotion places, and first place. With 20 teams and 3
                        // relegated, 100 becomes 17. Values above 102 keep only the amount over
                        // 100.
                        if (targetPositions[i] >= 100)
                        {
                            targetPositions[i] -= 100;
                            switch (targetPositions[i])
                            {
                                case 0:
                                    targetPositions[i] = (byte) (teamCount - relegationCount);
                                    break;
                                case 1:
                                    targetPositions[i] = (byte) promotionCount;
                                    break;
                                case 2:
                                    targetPositions[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        offset += 6;
                    }
                }
                catch (Exception e)
                {
                }
                // The cup draw marks up to 16 slots and the league one slot per team, so the
                // scratch array takes the larger size.
                if (teamCount < 16)
                {
                    usedTeams = new byte[16];
                }
                else
                {
                    usedTeams = new byte[teamCount];
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads one chunk per call so the loading screen can repaint between steps. busyCount
     * advances after every step, including one that failed. Returns true only at step 8, once the
     * first menu is open; step 7 does nothing.
     */
    public static boolean loadResources(int step)
    {
        try
        {
            switch (step)
            {
                case 0:
                {
                    // Step 0 drops the previous images and collects them before loading the new
                    // ones, so the old and new sets are not in memory together.
                    background = null;
                    if (menuImages != null)
                    {
                        menuImages[0] = null;
                        menuImages[2] = null;
                        menuImages[3] = null;
                        menuImages[4] = null;
                        frameData = null;
                        menuImages = null;
                    }
                    System.gc();
                    background = Image.createImage("/bg.png");
                    menuImages = new Image[7];
                    menuImages[0] = Image.createImage("/ml.png");
                    menuImages[2] = Image.createImage("/fade.png");
                    menuImages[3] = Image.createImage("/divider.png");
                    menuImages[4] = Image.createImage("/frame.png");
                    frameData = gameCanvas.loadResource("/frame.bin", 32);
                    break;
                }
                case 1:
                {
                    fontData = null;
                    fontImages = null;
                    System.gc();
                    fontImages = new Image[4];
                    // Only palette 2 becomes an image here. The palette table and the image bytes
                    // are kept for step 3, which builds the other three images.
                    fontPalettes = gameCanvas.loadResource("/font_pals.bin", 120);
                    fontImageData = gameCanvas.loadResource("/menu_font.png", 1674);
                    fontImages[2] = gameCanvas.createFontImage(fontImageData, fontPalettes, 1674, 2);
                    System.gc();
                    fontData = gameCanvas.loadResource("/menu_font.bin", 850);
                    break;
                }
                case 2:
                {
                    // Step 2 stops the loader, so loadTeamPack creates a new one with the current
                    // language.
                    menuData = null;
                    if (contentManager != null)
                    {
                        contentManager.stop();
                        contentManager = null;
                    }
                    System.gc();
                    if (playerStatus != null)
                    {
                        // Copies field 32 of each of the 11 units on side 0 (the player's side, as
                        // startMatch loads it) into playerStatus, at the player number held in
                        // field 36. This carries statuses from the last match into the lineup
                        // screens.
                        for (int i = 0; i < 11; i++)
                        {
                            playerStatus[gameCanvas.units[0][i][36]] = (byte) gameCanvas.units[0][i][32];
                        }
                    }
                    loadTeamPack(teamPack);
                    System.gc();
                    System.gc();
                    // With no language chosen, the first file is used.
                    int languageIndex = language < 0 ? 0 : language;
                    menuData = gameCanvas.loadResource(menuFiles[languageIndex], menuFileSizes[languageIndex]);
                    System.gc();
                    // This call must follow every load of menuData, as it edits the freshly loaded
                    // text.
                    removeDownloadLine();
                    break;
                }
                case 3:
                {
                    fontImages[0] = gameCanvas.createFontImage(fontImageData, fontPalettes, 1674, 0);
                    fontImages[1] = gameCanvas.createFontImage(fontImageData, fontPalettes, 1674, 1);
                    fontImages[3] = gameCanvas.createFontImage(fontImageData, fontPalettes, 1674, 3);
                    fontPalettes = null;
                    fontImageData = null;
                    fontPalette = 0;
                    break;
                }
                case 4:
                {
                    arrowsImage = Image.createImage("/arrows.png");
                    arrowsData = gameCanvas.loadResource("/arrows.bin", 16);
                    break;
                }
                case 5:
                    menuImages[1] = Image.createImage("/sp.png");
                    menuImages[5] = null;
                    menuImages[6] = Image.createImage("/small_injury.png");
                    // Sized for at most 150 items and values, which openMenu clears in full.
                    itemPositions = new short[150];
                    values = new int[150];
                    numberBuffer = new byte[32];
                    digitBuffer = new byte[16];
                    playerRoles = new byte[15];
                    break;
                case 6:
                    // A fontData[377] of 8 gives line heights of 12, 24 and 24.
                    lineHeights[0] = fontData[377] * 3 >> 1;
                    lineHeights[1] = fontData[377] * 3;
                    lineHeights[2] = fontData[377] * 3;
                    break;
                // Step 8 finishes loading: busyCount is reset instead of incremented, and the main
                // menu opens with itself as its back menu.
                case 8:
                {
                    if (gameCanvas.nextState != 3)
                    {
                        // Title music starts unless the canvas is about to enter state 3.
                        gameCanvas.soundPlayer.playMusic(0, false);
                    }
                    gameCanvas.busyCount = 0;
                    gameCanvas.endLoad = true;
                    openMenu(0, 0);
                    return true;
                }
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        // Reached by every step except 8, including failed ones, so the caller advances step by
        // step in any case.
        System.gc();
        gameCanvas.busyCount++;
        return false;
    }

    /**
     * Releases the menu's images, buffers, loader, names and pack data; every loadResources step
     * has to run again before a menu can be shown.
     */
    public static void unload()
    {
        contentManager.stop();
        contentManager = null;
        teamData = null;
        usedTeams = null;
        menuData = null;
        background = null;
        arrowsImage = null;
        arrowsData = null;
        fontData = null;
        if (menuImages != null)
        {
            menuImages[0] = null;
            menuImages[1] = null;
            menuImages[2] = null;
            menuImages[3] = null;
            menuImages[4] = null;
            frameData = null;
            menuImages[5] = null;
            menuImages[6] = null;
            menuImages = null;
        }
        itemPositions = null;
        values = null;
        numberBuffer = null;
        digitBuffer = null;
        playerRoles = null;
        downloadDescriptions = null;
        packNames = null;
        teamNames = null;
        teamCodes = null;
        System.gc();
    }

    // copies a length-prefixed text into target, first byte holding the length
    private static void copyText(int list, int index, byte[] target)
    {
        int offset = getText(list, index);
        // The text length is a two-byte little-endian count, but only its low byte is stored at
        // target[0]. The targets are 16-byte arrays, so these texts must be at most 15 bytes long.
        int length = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        System.arraycopy(menuData, offset + 2, target, 1, length);
        target[0] = (byte) length;
    }

    /**
     * Little-endian: the bytes 0x10, 0x02, 0, 0 read as 528.
     */
    private static int readInt(int offset)
    {
        return menuData[offset] & 0xff | (menuData[offset + 1] & 0xff) << 8 | (menuData[offset + 2] & 0xff) << 16 | (menuData[offset + 3] & 0xff) << 24;
    }

    /**
     * After the count, the directory holds eight-byte pairs of section id and offset; an id that
     * is not present yields -1.
     */
    private static int findSection(int id)
    {
        int count = readInt(0);
        int i = 0;
        int offset = 4;
        while (i < count)
        {
            if (readInt(offset) == id)
            {
                return readInt(offset + 4);
            }
            i++;
            offset += 8;
        }
        return -1;
    }

    /**
     * A section starts with its entry count followed by four-byte offsets, so entry 3 is read at
     * sectionOffset + 16; an index past the count gives -1.
     */
    public static int getEntry(int index, int section)
    {
        int sectionOffset = findSection(section);
        if (index < readInt(sectionOffset + 0))
        {
            return readInt(sectionOffset + (index << 2) + 4);
        }
        return -1;
    }

    /**
     * Section 1 entries point at lists laid out the same way, whose entries are offsets of
     * length-prefixed texts; getText(8, 2) is the third text of list 8.
     */
    private static int getText(int list, int index)
    {
        int listOffset = getEntry(list, 1);
        if (index < readInt(listOffset + 0))
        {
            return readInt(listOffset + (index << 2) + 4);
        }
        return -1;
    }

    private static int getTextCount(int list)
    {
        return readInt(getEntry(list, 1) + 0);
    }

    // returns the area offset of the menu's text element, with the element index in the upper 16 bits
    private static int findTextElement(int menuOffset)
    {
        int result = -1;
        int element = 0;
        for (int area = 0; area < 4; area++)
        {
            int count = menuData[menuOffset + 6 + area] & 0xff;
            int i = 0;
            while (i < count)
            {
                // Type 1 marks a wrapped text element; when several exist, the last one found is
                // returned. elementsOffset must belong to the menu passed in, which openMenu
                // arranges for the current menu.
                if ((menuData[elementsOffset + (element << 2) + 1] & 0xff) == 1)
                {
                    // Areas are 18-byte records starting 8 bytes into the layout, so area 2
                    // holding element 5 gives (layout + 44) | 5 << 16.
                    result = getEntry(menuData[menuOffset + 2] & 0xff, 4) + 8 + area * 18 | element << 16;
                }
                i++;
                element++;
            }
        }
        return result;
    }

    /**
     * Switches to menu and records back as its back link unless goingBack is set. All selection,
     * scroll and value state is reset, then the entry event runs before layout so that any changes
     * it makes to item and element counts are measured.
     */
    public static void openMenu(int menu, int back)
    {
        // Stores the present selection in byte 5 of the back menu's record.
        int backOffset = getEntry(back, 2);
        menuData[backOffset + 5] = (byte) selectedItem;
        int menuOffset = getEntry(menu, 2);
        // When returning, the target keeps its stored back link; overwriting it with the menu just
        // left would make the two menus point back at each other.
        if (!goingBack)
        {
            menuData[menuOffset + 4] = (byte) back;
        }
        backMenu = menuData[menuOffset + 4];
        currentMenu = menu;
        selectedItem = 0;
        textLine = 0;
        firstVisibleItem = 0;
        scrollLine = 0;
        scrollX = 0;
        scrollMax = 0;
        // Default horizontal step; menu 17 in the cup raises it to 140 and sets it back to 44 on
        // leaving.
        scrollStep = 44;
        int offset = getEntry(menu, 2);
        // Record bytes 0 to 3 hold the element count, item count, layout id and the area that
        // lists the items. Elements start at byte 18 and the items follow them, four bytes each.
        elementCount = menuData[offset + 0] & 0xff;
        elementsOffset = offset + 18;
        itemCount = menuData[offset + 1] & 0xff;
        itemsOffset = offset + 18 + elementCount * 4;
        itemsArea = menuData[offset + 3] & 0xff;
        int areas = getEntry(menuData[offset + 2] & 0xff, 4) + 8;
        wrapSelection = true;
        highlightItems = true;
        // Byte 4 of the layout header is a flag set: bit 1 stops the selection from wrapping and
        // bit 2 removes item highlighting.
        if ((menuData[areas - 4] & 1) != 0)
        {
            wrapSelection = false;
        }
        if ((menuData[areas - 4] & 2) != 0)
        {
            highlightItems = false;
        }
        itemsAreaOffset = areas + itemsArea * 18;
        // Ten frames of repainting; the first four paints draw titles only.
        redrawFrames = 10;
        for (int i = 0; i < 150; i++)
        {
            values[i] = 0;
        }
        // Menus 3, 4 and 28 lower itemCount in their entry event and menu 17 rewrites its element
        // count, so layoutMenu must run afterwards.
        menuEvent(menu, 2);
        layoutMenu();
        // Cleared only after the entry event, which still reads it.
        goingBack = false;
    }

    /**
     * Prepares arrows, wrapped text and item positions for the current menu from the counts that
     * openMenu and the entry event leave.
     */
    private static void layoutMenu()
    {
        showArrows = 0;
        arrowMask = 0;
        textLineCount = 0;
        textPage = 0;
        int found = findTextElement(getEntry(currentMenu, 2));
        // Menus 32 and 16 page their text through drawWrapped instead of wrapText.
        if (found >= 0 && currentMenu != 32 && currentMenu != 16)
        {
            int element = found >> 16;
            int area = found & 0xffff;
            wrapText(fonts[menuData[area + 13]], getEntry(menuData[elementsOffset + (element << 2) + 0] & 0xff, 0), menuData[area + 16] & 0xff);
            // Visible lines are the area height over the line pitch: an area 100 high with lines
            // of 12 shows 100 / 13 = 7 lines. More lines than that turn on the up and down arrows.
            int visibleLines = (menuData[area + 17] & 0xff) / (lineHeights[menuData[area + 13]] + 1);
            if (textLineCount > visibleLines)
            {
                showArrows = 1;
                arrowMask |= 0xc;
            }
        }
        int y = 0;
        int maxWidth = 0;
        byte font = menuData[itemsAreaOffset + 13];
        // Each item takes one line plus a pixel, and type 4 items add a second line for their
        // value. With a line height of 12, the positions go 0, 13, 38 when item 1 is type 4.
        for (int i = 0; i < itemCount; i++)
        {
            int width = stringWidthAt(fonts[font], getEntry(menuData[itemsOffset + (i << 2) + 0] & 0xff, 0));
            if (width > maxWidth)
            {
                maxWidth = width;
            }
            itemPositions[i] = (short) y;
            if ((menuData[itemsOffset + (i << 2) + 1] & 0xff) == 4)
            {
                y += lineHeights[font];
            }
            y += lineHeights[font] + 1;
        }
        // The extra pixel allows for the last item's trailing gap.
        if (y > (menuData[itemsAreaOffset + 17] & 0xff) + 1)
        {
            showArrows = 1;
            arrowMask |= 0xc;
        }
        maxItemWidth = maxWidth;
        itemPositions[itemCount] = (short) y;
    }

    /**
     * Adds each glyph's width, plus one spacing pixel when letterSpacing is set. Accented codes
     * are measured by their base letter and characters without a glyph by glyph 0: widths of 5, 6
     * and 4 give 18 with spacing.
     */
    public static int textWidth(byte[] text, int offset, int length)
    {
        int width = 0;
        for (int i = 0; i < length; i++)
        {
            int ch = text[i + offset] & 0xff;
            // Codes 192 to 252 are mapped through accentTable at two bytes per code, so 233 reads
            // entries 82 and 83; the codes listed as exceptions in that range have glyphs of their
            // own.
            if (ch >= 192 && ch <= 252 && ch != 199 && ch != 231 && ch != 230 && ch != 198 && ch != 161 && ch != 191
                    && ch != 223)
            {
                ch = accentTable[ch - 192 << 1];
            }
            int glyph = fontData[ch] & 0xff;
            if (glyph == 255)
            {
                glyph = 0;
            }
            width += fontData[glyph * 6 + 0 + 256];
            if (letterSpacing)
            {
                width++;
            }
        }
        return width;
    }

    /**
     * Draws glyph by glyph from fontImages[fontPalette], clipping to each glyph's rectangle.
     * Anchor values follow the Graphics constants: 20 is top-left, 17 top-centre, 36 bottom-left
     * and 40 bottom-right, and any other value, such as 24, is right-aligned.
     */
    public static void drawText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor)
    {
        // Top-left text needs no width; its y moves down by half the reference height instead,
        // while the bottom anchors move it up by the full height.
        if (anchor != 20)
        {
            int width = textWidth(text, offset, length);
            if (anchor == 40)
            {
                x -= width;
                y -= fontData[377];
            }
            else if (anchor == 36)
            {
                y -= fontData[377];
            }
            else if (anchor == 17)
            {
                x -= width >> 1;
            }
            else
            {
                x -= width;
            }
        }
        else
        {
            y += fontData[377] >> 1;
        }
        // Accent glyphs are the last five records, so their index comes from the data length: a
        // length of 850 would give (850 - 256) / 6 = 99 glyphs, with the accents at 94 to 98.
        int dataLength = fontData.length;
        for (int i = 0; i < length; i++)
        {
            int ch = text[i + offset] & 0xff;
            if (ch >= 192 && ch <= 252 && ch != 199 && ch != 231 && ch != 230 && ch != 198 && ch != 161 && ch != 191
                    && ch != 223)
            {
                // accent glyphs are the last five glyphs of the font
                int accent = ((dataLength - 256) / 6 - 5 + accentTable[(ch - 192 << 1) + 1]) * 6 + 256;
                // The accent sits above the base glyph, lifted from the line at 9 + y by its own
                // baseline byte.
                int accentY = 9 + y - fontData[accent + 5] + 1;
                int halfWidth = fontData[accent + 0] >> 1;
                // Centres the accent over the base letter: half the base width minus half the
                // accent width.
                int accentX = (fontData[(fontData[accentTable[ch - 192 << 1]] & 0xff) * 6 + 256 + 0] >> 1) - halfWidth;
                // The whole font image is drawn, offset by the glyph's source position, and the
                // clip lets only that glyph through.
                g.setClip(x + accentX, accentY, fontData[accent + 0], fontData[accent + 1]);
                g.drawImage(fontImages[fontPalette], accentX + x - (fontData[accent + 2] & 0xff), accentY - (fontData[accent + 3] & 0xff), 20);
                ch = accentTable[ch - 192 << 1];
            }
            int glyph = fontData[ch] & 0xff;
            if (glyph != 255)
            {
                int glyphOffset = glyph * 6 + 256;
                int glyphY = 10 + y - (fontData[glyphOffset + 5] & 0xff);
                g.setClip(x, glyphY, fontData[glyphOffset + 0] & 0xff, fontData[glyphOffset + 1] & 0xff);
                g.drawImage(fontImages[fontPalette], x - (fontData[glyphOffset + 2] & 0xff), glyphY - (fontData[glyphOffset + 3] & 0xff), 20);
                x += fontData[glyphOffset + 0] & 0xff;
                if (letterSpacing)
                {
                    x++;
                }
            }
            else
            {
                // A character with no glyph advances by glyph 0's width, without the spacing
                // pixel.
                x += fontData[256] & 0xff;
            }
        }
    }

    /**
     * Draws length bytes through drawText; a length of zero or less draws nothing. An exception
     * while copying into textBuffer is written in the top-left corner with the platform font.
     */
    private static void drawString(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor)
    {
        int count = length;
        int start = offset;
        try
        {
            int i = 0;
            while (i < length)
            {
                if (text[offset] == 0)
                {
                    break;
                }
                textBuffer[i] = (byte) (text[offset] & 0xff);
                i++;
                offset++;
            }
        }
        catch (Exception e)
        {
            g.drawString("Exception: " + e, 5, 5, 20);
        }
        if (count > 0)
        {
            drawText(g, text, start, count, x, y, anchor);
        }
    }

    public static void drawTextId(Graphics g, int id, int x, int y, int anchor)
    {
        drawTextAt(g, getEntry(id, 0), x, y, anchor);
    }

    /**
     * menuData texts carry a two-byte little-endian length before their bytes.
     */
    public static void drawTextAt(Graphics g, int offset, int x, int y, int anchor)
    {
        int length = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        drawString(g, menuData, offset + 2, length, x, y, anchor);
    }

    /**
     * Copies the text into charBuffer up to its first zero byte and returns the bitmap-font width
     * of all length bytes. Paint types 39 and 103 call it only for that copy, then build a String
     * from charBuffer.
     */
    public static int stringWidth(Font font, byte[] text, int offset, int length)
    {
        int count = length;
        int start = offset;
        int i = 0;
        while (i < length)
        {
            if (text[offset] == 0)
            {
                break;
            }
            charBuffer[i] = (char) (text[offset] & 0xff);
            i++;
            offset++;
        }
        return textWidth(text, start, count);
    }

    private static int stringWidthAt(Font font, int offset)
    {
        int length = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        return stringWidth(font, menuData, offset + 2, length);
    }

    /**
     * Draws a solid triangle as columns of shrinking height (7, 5, 3 and 1 for a height of 7),
     * each moved step pixels sideways and one pixel down, so step -1 points left and 1 points
     * right.
     */
    public static void drawArrow(Graphics g, int x, int y, int height, int step)
    {
        for (; height > 0; height -= 2)
        {
            g.drawRect(x, y, 1, height);
            x += step;
            y++;
        }
    }

    // splits a text into lines, storing each line length in values
    private static void wrapText(Font font, int offset, int width)
    {
        // Keeps two pixels of margin; a line must stay narrower than the rest.
        width -= 2;
        int length = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        offset += 2;
        int lineStart = 0;
        int breakAt = -1;
        int line = 0;
        boolean lineFull = false;
        for (int i = 0; i < length; i++)
        {
            char ch = (char) (menuData[offset + i] & 0xff);
            // Break candidates are spaces, newlines and the last character. At that point
            // textBuffer holds the line up to, but not including, this character.
            if (i == length - 1 || ch == ' ' || ch == '\n')
            {
                int lineWidth = textWidth(textBuffer, 0, i - lineStart);
                if (i == length - 1)
                {
                    if (lineWidth >= width)
                    {
                        lineFull = true;
                    }
                }
                else if (lineWidth < width)
                {
                    // Remembers the last space that still fits.
                    breakAt = i;
                }
                else
                {
                    lineFull = true;
                }
            }
            // A newline ends the line even when it fits.
            if (ch == '\n')
            {
                lineFull = true;
            }
            textBuffer[i - lineStart] = (byte) ch;
            if (lineFull)
            {
                // When no space fits, the line is shortened one character at a time until it fits,
                // giving a hard break inside a word.
                if (breakAt == -1)
                {
                    for (; textWidth(textBuffer, 0, i - lineStart + 1) >= width; i--)
                    {
                    }
                    breakAt = i;
                    ch = (char) (menuData[offset + i] & 0xff);
                }
                // The stored length includes the breaking space or newline. For "GO TEAM" where
                // only "GO" fits, the first line is the 3 bytes "GO ", and the loop resumes after
                // the space, leaving 4 bytes for the tail.
                values[line] = breakAt - lineStart + 1;
                if (ch == '\n')
                {
                    values[line] |= 0x10000;
                }
                lineStart = breakAt + 1;
                i = breakAt;
                line++;
                breakAt = -1;
                lineFull = false;
            }
        }
        // The tail after the last break becomes the final line.
        if (length - lineStart > 0)
        {
            values[line] = length - lineStart;
            line++;
        }
        textLineCount = line;
    }

    /**
     * Repaints the whole menu while redrawFrames is positive: the background, each area of the
     * layout with its elements, the item list in the items area, the arrows and the two soft keys.
     */
    private static void paintMenu(Graphics g)
    {
        if (redrawFrames > 0)
        {
            redrawFrames--;
            int menuOffset = getEntry(currentMenu, 2);
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            paintBackground(g, currentMenu);
            int area = getEntry(menuData[menuOffset + 2] & 0xff, 4);
            int areaCount = readInt(area);
            area += 8;
            // Byte 6 of the layout header names the area that scrolls, both sideways and by lines.
            byte scrolledArea = menuData[area - 2];
            int element = elementsOffset;
            int areaIndex = 0;
            while (areaIndex < areaCount)
            {
                int anchor = menuData[area + 12] & 0xff;
                int font = menuData[area + 13] & 0xff;
                int areaX = menuData[area + 14] & 0xff;
                int areaY = menuData[area + 15] & 0xff;
                int areaWidth = menuData[area + 16] & 0xff;
                int areaHeight = menuData[area + 17] & 0xff;
                g.setClip(areaX, areaY, areaWidth, areaHeight);
                // A negative fill colour leaves the area unfilled.
                int fillColor = readInt(area + 0);
                if (fillColor >= 0)
                {
                    g.setColor(fillColor);
                    g.fillRect(areaX, areaY, areaWidth, areaHeight);
                }
                fontPalette = 1;
                g.setColor(readInt(area + 4));
                g.setFont(fonts[font]);
                int x = areaX;
                // Anchor 17 measures from the area's centre and 24 from its right edge; other
                // anchors start one pixel in.
                if (anchor == 17)
                {
                    x += areaWidth >> 1;
                }
                else if (anchor == 24)
                {
                    x += areaWidth;
                }
                else
                {
                    x++;
                }
                int y = areaY + 1;
                int elements = menuData[menuOffset + 6 + areaIndex] & 0xff;
                if (areaIndex == scrolledArea)
                {
                    x -= scrollX;
                }
                int elementIndex = 0;
                while (elementIndex < elements)
                {
                    // An element that reaches the bottom turns the arrows on, even if it is still
                    // drawn.
                    if (y + 6 >= areaY + areaHeight)
                    {
                        showArrows = 1;
                    }
                    // Menu 22 drops rows that would not fit, and in the scrolled area the first
                    // scrollLine elements are skipped.
                    if ((currentMenu != 22 || y + 6 < areaY + areaHeight) && (areaIndex != scrolledArea || elementIndex >= scrollLine))
                    {
                        int type = menuData[element + 1] & 0xff;
                        int image = menuData[element + 2] & 0xff;
                        int text = getEntry(menuData[element + 0] & 0xff, 0);
                        // paintItem gets the element's paint type from byte 3; a result of zero
                        // lets the element type below draw the default content.
                        int handled = paintItem(g, currentMenu, menuData[element + 3] & 0xff, text, x, y, false);
                        if (type == 1)
                        {
                            if (handled == 0)
                            {
                                // textLine is the first line shown, so the text offset is moved
                                // past the earlier lines by their stored lengths.
                                for (int i = 0; i < textLine; i++)
                                {
                                    text += values[i] & 0xffff;
                                }
                                int linesLeft = areaHeight / (lineHeights[font] + 1);
                                int line = textLine;
                                while (line < textLineCount)
                                {
                                    // Both arrows are set while lines remain; up is cleared on the
                                    // first page and down once the last line has been drawn.
                                    arrowMask |= 0xc;
                                    if (linesLeft == 0)
                                    {
                                        if (textLine == 0)
                                        {
                                            arrowMask &= ~4;
                                        }
                                        break;
                                    }
                                    if (line == textLineCount - 1)
                                    {
                                        arrowMask &= ~8;
                                    }
                                    int lineLength = values[line];
                                    // A line ended by a newline is drawn without that newline.
                                    if ((lineLength & 0x10000) != 0)
                                    {
                                        lineLength = (lineLength & 0xffff) - 1;
                                    }
                                    drawString(g, menuData, text + 2, lineLength, x, y + 1, anchor);
                                    text += values[line] & 0xffff;
                                    y += lineHeights[font] + 1;
                                    line++;
                                    linesLeft--;
                                }
                            }
                        }
                        else if (type == 2)
                        {
                            if (handled == 0)
                            {
                                // Image elements draw the menuImages slot named by the element's
                                // byte 2.
                                g.drawImage(menuImages[image], x, y, anchor);
                            }
                        }
                        else
                        {
                            if (handled == 0)
                            {
                                g.setColor(readInt(area + 4));
                                drawTextAt(g, text, x, y, anchor);
                            }
                            // Plain elements take a line each, while images leave y where it is.
                            y += lineHeights[font] + 1;
                        }
                        g.setClip(areaX, areaY, areaWidth, areaHeight);
                    }
                    elementIndex++;
                    element += 4;
                }
                // Items are drawn after the elements of their area, continuing at the same y.
                if (areaIndex == itemsArea)
                {
                    if (highlightItems)
                    {
                        // Leaves room on the left for the highlight bar.
                        x += 14;
                    }
                    int item = itemsOffset + (firstVisibleItem << 2);
                    int i = firstVisibleItem;
                    while (i < itemCount)
                    {
                        int type = menuData[item + 1] & 0xff;
                        int text = menuData[item + 0] & 0xff;
                        int list = menuData[item + 2] & 0xff;
                        if (firstVisibleItem == 0 && i == itemCount && type != 1)
                        {
                            showArrows = 0;
                            arrowMask = 0;
                        }
                        int height;
                        if (type == 4)
                        {
                            // Type 4 items are two lines high and are left out if they would cross
                            // the area's bottom.
                            height = lineHeights[font] * 2;
                            if (y + height >= areaY + areaHeight)
                            {
                                break;
                            }
                        }
                        else
                        {
                            height = lineHeights[font];
                        }
                        int handled = paintItem(g, currentMenu, menuData[item + 3] & 0xff, text, x, y, i == selectedItem);
                        // Draws dividers above and below each item, except on menus 16, 20 and 21
                        // or when paintItem returned 5, and only once the first frames are over.
                        if (highlightItems && currentMenu != 21 && currentMenu != 20 && currentMenu != 16 && handled != 5 && redrawFrames <= 5)
                        {
                            g.setClip(0, 0, 176, 204);
                            g.drawImage(menuImages[3], 20, y - 1, 20);
                            g.drawImage(menuImages[3], 20, y + height, 20);
                        }
                        int colorOffset;
                        // The selected item gets a bar and the colour at offset 8 of the area
                        // record; the other items use offset 4.
                        if (i == selectedItem && highlightItems && handled == 0)
                        {
                            g.setColor(9184276);
                            g.fillRect(20, y, 134, height);
                            colorOffset = 8;
                        }
                        else
                        {
                            colorOffset = 4;
                        }
                        // Types 9 and 10 show no label of their own.
                        if (handled == 0 && type != 9 && type != 10)
                        {
                            g.setColor(readInt(area + colorOffset));
                            drawTextId(g, text, x + 1, y + 1, anchor);
                        }
                        // Value rows show the text that values[i] selects from the item's list,
                        // between two arrows; type 4 puts it on its second line and type 9 on the
                        // same line. A text 30 wide plus "xx" 10 wide, centred at 88, puts the
                        // arrows at 67 and 109.
                        if (handled == 0 && (type == 4 || type == 9))
                        {
                            if (type == 4)
                            {
                                y += lineHeights[font];
                            }
                            g.setColor(readInt(area + colorOffset));
                            int valueText = getText(list, values[i]);
                            int valueWidth = stringWidthAt(fonts[font], valueText) + fonts[font].stringWidth("xx");
                            int valueX;
                            if (anchor == 17)
                            {
                                valueX = 88;
                            }
                            else
                            {
                                valueX = x + 4 + valueWidth / 2;
                            }
                            drawTextAt(g, valueText, valueX, y + 1, 17);
                            g.setClip(areaX, areaY, areaWidth, areaHeight);
                            g.setGrayScale(255);
                            drawArrow(g, valueX - valueWidth / 2 - 1, y + (fontData[377] * 3 >> 3), 7, -1);
                            drawArrow(g, valueX + valueWidth / 2 + 1, y + (fontData[377] * 3 >> 3), 7, 1);
                        }
                        g.setClip(areaX, areaY, areaWidth, areaHeight);
                        y += lineHeights[font] + 1;
                        if (y + 6 >= areaY + areaHeight)
                        {
                            break;
                        }
                        i++;
                        item += 4;
                    }
                }
                areaIndex++;
                area += 18;
            }
            // The arrows and soft keys are drawn over the whole screen.
            g.setClip(0, 0, 176, 204);
            if (showArrows != 0)
            {
                drawArrows(g, arrowMask);
                g.setClip(0, 0, 176, 204);
            }
            g.setColor(255, 255, 255);
            g.setFont(fonts[0]);
            fontPalette = 0;
            for (int i = 0; i < 2; i++)
            {
                // Bytes 10 and 14 of the record hold the soft key texts, a negative byte meaning
                // no label. The left key is anchored bottom-left at x 1 and the right one
                // bottom-right at x 175.
                byte softKey = menuData[menuOffset + 10 + (i << 2)];
                int margin = 1;
                if (softKey >= 0)
                {
                    if (i == 0)
                    {
                        drawTextId(g, softKey, 1, 204 - margin, 36);
                    }
                    else
                    {
                        drawTextId(g, softKey, 175, 204 - margin, 40);
                    }
                }
            }
        }
    }

    /**
     * Acts on a soft key link, or through type 8 on the selected item. A press during the first
     * frames only cuts them short: redrawFrames drops to 1, so the next paint is complete.
     */
    private static void activateLink(int menu, int link)
    {
        if (redrawFrames > 5)
        {
            redrawFrames = 1;
            return;
        }
        byte type = menuData[link + 1];
        // A negative type means the link does nothing.
        if (type >= 0)
        {
            if (type == 8)
            {
                link = itemsOffset + (selectedItem << 2);
                type = menuData[link + 1];
            }
            int action = menuData[link + 3] & 0xff;
            // Type 3 navigates. The action and the leave event run first and may change nextMenu,
            // then the next menu opens with this one as its back link.
            if (type == 3)
            {
                nextMenu = menuData[link + 2];
                itemAction(menu, action, 0, 0);
                menuEvent(menu, 3);
                openMenu(nextMenu, menu);
            }
            else
            {
                // Other types run the action and repaint in place.
                itemAction(menu, action, 0, 0);
                redrawFrames = 1;
            }
        }
    }

    /**
     * Handles one frame's key bits for the current menu, in this order: the hidden sequences on
     * menu 23, soft keys, sideways scroll, text or line scroll, value changes and selection
     * movement.
     */
    private static void handleKeys(int keys)
    {
        if (currentMenu == 23 && keys != 0)
        {
            // Each key event is compared with every sequence; a match advances that sequence and a
            // mismatch resets it to the start.
            for (int code = 0; code < 5; code++)
            {
                if (keys == cheatCodes[code][cheatProgress[code]])
                {
                    cheatProgress[code]++;
                    // The -1 that ends a sequence means it has been entered in full.
                    if (cheatCodes[code][cheatProgress[code]] < 0)
                    {
                        gameCanvas.soundPlayer.stopCurrent();
                        gameCanvas.soundPlayer.playSfx(1, false);
                        cheatProgress[code] = 0;
                        cheats[code] = !cheats[code];
                        // Flag 0 sets the timer to 10; otherwise the timer goes back to the value
                        // for the match length.
                        if (cheats[0])
                        {
                            gameCanvas.matchTimer = 10;
                        }
                        else
                        {
                            // For a matchLength of 1 this is 5 * 60 * 256 / 90 = 853, then 853 *
                            // 1000 >> 8 = 3332.
                            gameCanvas.matchTimer = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
                        }
                        if (!cheats[1])
                        {
                            // While flag 1 is off, flags 2 to 4 act once and clear themselves.
                            if (cheats[2])
                            {
                                cheats[2] = false;
                                // Puts the side in slot 0 one goal ahead, copies the score to both
                                // score sprites and cuts the timer to 10 so the match ends.
                                matchStats[0] = matchStats[1] + 1;
                                gameCanvas.spriteData[0][8] = matchStats[0];
                                gameCanvas.spriteData[1][8] = matchStats[1];
                                gameCanvas.matchTimer = 10;
                            }
                            else if (cheats[3])
                            {
                                cheats[3] = false;
                                matchStats[1] = matchStats[0] + 1;
                                gameCanvas.spriteData[0][8] = matchStats[0];
                                gameCanvas.spriteData[1][8] = matchStats[1];
                                gameCanvas.matchTimer = 10;
                            }
                            else if (cheats[4])
                            {
                                cheats[4] = false;
                                if (gameMode == 4)
                                {
                                    // Jumps the league to its last round.
                                    leagueRound = (byte) (leagueRounds - 1);
                                    sortTable();
                                }
                                else if (gameMode == 3)
                                {
                                    // plays the player's cup rounds as wins until the final
                                    while (cupRound < 3)
                                    {
                                        int swapped = 0;
                                        // Round 0 has 16 teams, round 1 has 8, and so on.
                                        int teams = 16 >> cupRound;
                                        for (int i = 0; i < teams; i += 2)
                                        {
                                            // Puts the player's team first in its pair, since a
                                            // player match with goals of 1 to 0 is won by the
                                            // first team.
                                            if (cupRoundTeams[i + 1] == playerTeam)
                                            {
                                                byte swap = cupRoundTeams[i];
                                                cupRoundTeams[i] = cupRoundTeams[i + 1];
                                                cupRoundTeams[i + 1] = swap;
                                                swapped = 1;
                                            }
                                        }
                                        gameCanvas.goals[0] = 1;
                                        gameCanvas.goals[1] = 0;
                                        // Plays the round with the player's result fixed at 1 to
                                        // 0; advanceRound also refills cupRoundTeams for the next
                                        // round.
                                        advanceRound();
                                        if (swapped == 1)
                                        {
                                            // Afterwards, pairs led by the player are swapped back
                                            // across the previous round's team count.
                                            int previousTeams = 16 >> cupRound - 1;
                                            for (int i = 0; i < previousTeams; i += 2)
                                            {
                                                if (cupRoundTeams[i] == playerTeam)
                                                {
                                                    byte swap = cupRoundTeams[i];
                                                    cupRoundTeams[i] = cupRoundTeams[i + 1];
                                                    cupRoundTeams[i + 1] = swap;
                                                }
                                            }
                                        }
                                    }
                                }
                                gameCanvas.matchTimer = 10;
                            }
                        }
                    }
                }
                else
                {
                    cheatProgress[code] = 0;
                }
            }
        }
        // The per-frame event, which runs the download timeouts on menus 34 and 35.
        menuEvent(currentMenu, 5);
        int menuOffset = getEntry(currentMenu, 2);
        // Key bits 0x10 and 0x40 fire the left soft key, whose link starts at byte 10; 0x20 fires
        // the right one at byte 14.
        if ((keys & 0x50) != 0)
        {
            activateLink(currentMenu, menuOffset + 10);
        }
        if ((keys & 0x20) != 0)
        {
            activateLink(currentMenu, menuOffset + 14);
        }
        // Bits 1 and 2 scroll sideways by scrollStep: with a step of 44 and a maximum of 100,
        // successive presses give 44, 88 and then 100.
        if (scrollMax > 0)
        {
            arrowMask &= ~3;
            if ((keys & 1) != 0)
            {
                scrollX -= scrollStep;
                if (scrollX <= 0)
                {
                    scrollX = 0;
                }
                redrawFrames = 1;
            }
            if ((keys & 2) != 0)
            {
                scrollX += scrollStep;
                if (scrollX > scrollMax)
                {
                    scrollX = scrollMax;
                }
                redrawFrames = 1;
            }
            if (scrollX > 0)
            {
                arrowMask |= 1;
            }
            if (scrollX < scrollMax)
            {
                arrowMask |= 2;
            }
        }
        // Menus with at most one item scroll their content instead of moving a selection.
        if (itemCount <= 1)
        {
            int found = findTextElement(menuOffset);
            if (found >= 0)
            {
                int area = found & 0xffff;
                int visibleLines = (menuData[area + 17] & 0xff) / (lineHeights[menuData[area + 13]] + 1);
                // The paged menus 32 and 16 are handled by scrollTextPages; other menus move by a
                // whole screen of lines.
                if (scrollTextPages(currentMenu, keys) == 0)
                {
                    if ((keys & 4) != 0 && textLine > 0)
                    {
                        textLine -= visibleLines;
                        redrawFrames = 1;
                    }
                    if ((keys & 8) != 0 && textLine < textLineCount - visibleLines)
                    {
                        textLine += visibleLines;
                        redrawFrames = 1;
                    }
                }
            }
            else
            {
                // Without a text element, the scrolled area moves by the layout's step. The limit
                // is its element count minus the rows that fit: 20 rows, a height of 100 and a
                // line of 12 give 20 - 7 = 13.
                int maxScroll = 0;
                int area = getEntry(menuData[menuOffset + 2] & 0xff, 4);
                int areaCount = readInt(area);
                area += 8;
                byte step = menuData[area - 3];
                byte scrolledArea = menuData[area - 2];
                int areaIndex = 0;
                while (areaIndex < areaCount)
                {
                    int font = menuData[area + 13] & 0xff;
                    int height = menuData[area + 17] & 0xff;
                    int lines = menuData[menuOffset + 6 + areaIndex] & 0xff;
                    if (areaIndex == scrolledArea)
                    {
                        maxScroll = lines - height / (lineHeights[font] + 1);
                        if (maxScroll < 0)
                        {
                            maxScroll = 0;
                        }
                        arrowMask |= 0xc;
                        // The league table in menu 17 scrolls by the team count minus ten visible
                        // rows.
                        if (currentMenu == 17 && gameMode == 4)
                        {
                            maxScroll = teamCount - 10;
                        }
                    }
                    areaIndex++;
                    area += 18;
                }
                if ((keys & 4) != 0)
                {
                    scrollLine -= step;
                    redrawFrames = 1;
                }
                if ((keys & 8) != 0)
                {
                    scrollLine += step;
                    redrawFrames = 1;
                }
                if (scrollLine <= 0)
                {
                    scrollLine = 0;
                    arrowMask &= ~4;
                }
                if (scrollLine >= maxScroll)
                {
                    scrollLine = maxScroll;
                    arrowMask &= ~8;
                }
            }
        }
        int item = itemsOffset + (selectedItem << 2);
        // Types 4 and 9 cycle through their list with wrapping, so with 3 texts a left press on 0
        // gives 2. The action then receives key 1 for left or 4 for right.
        if ((menuData[item + 1] & 0xff) == 4 || (menuData[item + 1] & 0xff) == 9)
        {
            int count = getTextCount(menuData[item + 2] & 0xff);
            int action = menuData[item + 3] & 0xff;
            if ((keys & 1) != 0)
            {
                values[selectedItem]--;
                if (values[selectedItem] < 0)
                {
                    values[selectedItem] = count - 1;
                }
                itemAction(currentMenu, action, 1, values[selectedItem]);
                redrawFrames = 2;
            }
            if ((keys & 2) != 0)
            {
                values[selectedItem]++;
                if (values[selectedItem] >= count)
                {
                    values[selectedItem] = 0;
                }
                itemAction(currentMenu, action, 4, values[selectedItem]);
                redrawFrames = 2;
            }
        }
        int current = itemsOffset + (selectedItem << 2);
        // Type 3 items pass left and right to their action without changing the value.
        if ((menuData[current + 1] & 0xff) == 3)
        {
            int action = menuData[current + 3] & 0xff;
            if ((keys & 1) != 0)
            {
                itemAction(currentMenu, action, 1, values[selectedItem]);
                redrawFrames = 1;
            }
            if ((keys & 2) != 0)
            {
                itemAction(currentMenu, action, 4, values[selectedItem]);
                redrawFrames = 1;
            }
        }
        if (itemCount > 1)
        {
            int wrapToLast;
            int wrapToFirst;
            // Without wrapping the two targets swap, so the selection stays at the first or last
            // item.
            if (wrapSelection)
            {
                wrapToLast = itemCount - 1;
                wrapToFirst = 0;
            }
            else
            {
                wrapToLast = 0;
                wrapToFirst = itemCount - 1;
            }
            if ((keys & 0xc) != 0)
            {
                if ((keys & 4) != 0)
                {
                    selectedItem--;
                    if (selectedItem < 0)
                    {
                        selectedItem = wrapToLast;
                    }
                }
                else
                {
                    selectedItem++;
                    if (selectedItem > itemCount - 1)
                    {
                        selectedItem = wrapToFirst;
                    }
                }
                // Moving up past the top scrolls the list up with the selection.
                if (selectedItem < firstVisibleItem)
                {
                    firstVisibleItem = selectedItem;
                }
                // In menus 11 and 12, pack slot 2 keeps the selection on the first item.
                if ((currentMenu == 11 || currentMenu == 12) && values[0] == 2 && selectedItem != 0)
                {
                    selectedItem = 0;
                }
                // Moves the first visible item down until the selected item's bottom fits. With an
                // area 60 high and items 13 apart, selecting item 5 (bottom at 78) gives 78 - 13 =
                // 65 and then 78 - 26 = 52, so two items scroll off.
                while (itemPositions[selectedItem + 1] - itemPositions[firstVisibleItem] > (menuData[itemsAreaOffset + 17] & 0xff) + 1)
                {
                    firstVisibleItem++;
                }
                redrawFrames = 1;
            }
        }
    }

    /**
     * Called once per frame. It paints first and then handles keys, so a key's effect shows on the
     * next frame; any pending language reload and match start follow.
     */
    public static void update(Graphics g, int keys)
    {
        paintMenu(g);
        handleKeys(keys);
        if (languageChanged)
        {
            // A language change reloads the menu file and the base pack names and reopens the main
            // menu. If anything throws, the flag stays set and the reload is tried again on the
            // next frame.
            menuData = null;
            if (contentManager != null)
            {
                contentManager.stop();
                contentManager = null;
                System.gc();
            }
            try
            {
                System.gc();
                menuData = gameCanvas.loadResource(menuFiles[language], menuFileSizes[language]);
                System.gc();
                removeDownloadLine();
                // Translations are applied to pack 0 only, so any other pack stays loaded.
                if (teamPack == 0)
                {
                    teamData = null;
                    System.gc();
                    loadTeamPack(teamPack);
                }
                languageChanged = false;
                openMenu(0, 0);
            }
            catch (Exception e)
            {
            }
        }
        // A request from action 112 starts a new match here and clears the canvas display flags
        // and busy state.
        if (startMatchRequested)
        {
            startMatch(true);
            gameCanvas.displayFlags = 0;
            gameCanvas.busy = false;
        }
    }

    // writes the decimal digits of value into numberBuffer, returning the end position
    private static int formatNumber(int value, int offset, int digits, boolean trailingSpace, boolean leadingZeros)
    {
        // Only the lowest digits positions of value are kept, so 123 with 2 digits writes "23". A
        // value of 7 writes "7" and, starting from offset 0, returns 1, the position of the
        // terminating zero. Codes 45, 48 and 32 are ASCII '-', '0' and space.
        if (value < 0)
        {
            numberBuffer[offset++] = 45;
            value = -value;
        }
        for (int i = 0; i < digits; i++)
        {
            digitBuffer[digits - 1 - i] = (byte) (value % 10);
            value /= 10;
        }
        for (int i = 0; i < digits; i++)
        {
            if (leadingZeros || digitBuffer[i] > 0 || i == digits - 1)
            {
                numberBuffer[offset++] = (byte) (digitBuffer[i] + 48);
                leadingZeros = true;
            }
        }
        if (trailingSpace)
        {
            numberBuffer[offset++] = 32;
        }
        numberBuffer[offset] = 0;
        return offset;
    }

    /**
     * Opens the result screen for the mode, with menu 7 as the back link for the cup and league,
     * then adjusts the handicap: a 5 to 1 result is a difference of 4 and adds 2.
     */
    public static void showResults()
    {
        goingBack = false;
        switch (gameMode)
        {
            case 0:
            case 1:
            case 2:
                openMenu(22, 0);
                break;
            case 3:
            case 4:
                openMenu(22, 7);
                break;
            case 5:
                openMenu(27, 0);
                break;
            default:
                break;
        }
        int difference = matchStats[0] - matchStats[1];
        if (difference > 3)
        {
            handicap += 2;
        }
        else if (difference < -3)
        {
            handicap -= 2;
        }
    }

    /**
     * Big-endian, unlike menuData, because the save record is written by writeBigEndian.
     */
    private static int readBigEndian(byte[] data, int offset)
    {
        return (data[offset + 0] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /**
     * Writes the low 32 bits, most significant byte first; short table values are sign-extended
     * here and masked again on load.
     */
    private static void writeBigEndian(byte[] data, int offset, int value)
    {
        data[offset + 0] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value >> 0 & 0xff);
    }

    /**
     * Sets up the player's match. With newMatch it resets flags, statistics, substitutions and
     * statuses, copies the texts the match screen draws and hands over to loading state 4; in
     * either case it loads both teams into sides 0 and 1.
     */
    private static void startMatch(boolean newMatch)
    {
        int side;
        int ownTeam;
        int otherTeam;
        // The player's team always goes to side 0, and side tells beginRound whether it is really
        // the home team.
        if (homeTeam != playerTeam)
        {
            side = 1;
            ownTeam = awayTeam;
            otherTeam = homeTeam;
        }
        else
        {
            side = 0;
            ownTeam = homeTeam;
            otherTeam = awayTeam;
        }
        if (newMatch)
        {
            for (int i = 0; i < 6; i++)
            {
                cheats[i] = false;
            }
            for (int i = 0; i < 14; i++)
            {
                matchStats[i] = 0;
            }
            for (int i = 0; i < 3; i++)
            {
                substitutedPlayers[i] = -1;
            }
            for (int i = 0; i < 16; i++)
            {
                playerStatus[i] = 0;
            }
            gameCanvas.injuryPending = false;
            substitutionCount = 0;
            gameCanvas.dirty = true;
            // Match lengths 0, 1 and 2 give timers of 2000, 3332 and 4664.
            gameCanvas.matchTimer = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
            gameCanvas.beginRound(gameMode, ownTeam, otherTeam, side);
            // The three-letter codes go after a length byte of 3.
            System.arraycopy(toBytes(teamCodes[teamPack][ownTeam]), 0, teamAbbreviations[0], 1, 3);
            System.arraycopy(toBytes(teamCodes[teamPack][otherTeam]), 0, teamAbbreviations[1], 1, 3);
            teamAbbreviations[0][0] = teamAbbreviations[1][0] = 3;
            for (int i = 0; i < 4; i++)
            {
                copyText(11, i, statusTexts[i]);
            }
            for (int i = 0; i < 10; i++)
            {
                copyText(10, i, matchTexts[i]);
            }
            // Mode 5 goes through loading mode 2 to state 9; the other modes go to state 5.
            if (gameMode == 5)
            {
                gameCanvas.loadingMode = 2;
                gameCanvas.nextState = 9;
                gameCanvas.setState(4);
            }
            else
            {
                gameCanvas.nextState = 5;
                gameCanvas.setState(4);
            }
        }
        gameCanvas.loadTeam(teamData, ownTeam, lineup, 0, true);
        // The formation and tactic chosen in menus 20 and 21 replace the pack's for the player's side.
        gameCanvas.spriteData[0][1] = formation;
        gameCanvas.spriteData[0][2] = tactic;
        gameCanvas.loadTeam(teamData, otherTeam, lineup, 1, true);
        // The one-shot flag 1 sets the low byte of field 34 of each opposing unit to 1.
        if (cheats[1])
        {
            cheats[1] = false;
            for (int i = 0; i < 11; i++)
            {
                gameCanvas.units[1][i][34] &= ~0xff;
                gameCanvas.units[1][i][34] |= 1;
            }
        }
        // The request is cleared here, so update starts only one match per request.
        startMatchRequested = false;
    }

    // event 2 is entering a menu, 3 leaving it and 5 a frame while it is shown
    private static void menuEvent(int menu, int event)
    {
        // The label lets a case leave both switches. Cases that end with a plain break (11 and 12
        // on entry, 17 and 31 on leaving) go on to the shared code after the inner switch.
        events:
        switch (event)
        {
            case 2:
                switch (menu)
                {
                    case 3:
                        if (!downloadsEnabled)
                        {
                            // Without downloads, the last item of menus 3 and 28 is hidden.
                            itemCount--;
                        }
                        break events;
                    case 4:
                    {
                        int index = 0;
                        // Copies the four options into the item values and into the snapshot used
                        // when backing out.
                        savedOptions[index] = values[index++] = soundOn;
                        savedOptions[index] = values[index++] = difficulty;
                        savedOptions[index] = values[index++] = matchLength;
                        savedOptions[index] = values[index++] = language;
                        // A forced language hides the language item.
                        if (languageForced)
                        {
                            itemCount--;
                        }
                        break events;
                    }
                    case 11:
                        break;
                    case 12:
                        // Menu 12 sets the away team value to 0 before the shared reset.
                        values[2] = 0;
                        break;
                    case 13:
                        try
                        {
                            // Side selection sprite and its frame table for menu 13; a load
                            // failure leaves them unset.
                            userData = gameCanvas.loadResource("/user.bin", 12);
                            userImage = Image.createImage("/user.png");
                            break events;
                        }
                        catch (Exception e)
                        {
                            break events;
                        }
                    case 14:
                    case 15:
                        try
                        {
                            menuImages[5] = Image.createImage(menu == 14 ? "/celebrate.png" : "/defeat.png");
                            break events;
                        }
                        catch (Exception e)
                        {
                            break events;
                        }
                    case 17:
                    {
                        int rows;
                        if (gameMode == 3)
                        {
                            // The cup bracket gets one row per bracket line: with a lineHeights[2]
                            // of 24, 768 / 12 - 1 = 63 rows. Each sideways step moves 140 pixels,
                            // one bracket column, for up to four steps.
                            rows = 768 / (lineHeights[2] >> 1) - 1;
                            scrollStep = 140;
                            scrollMax = scrollStep * 4;
                        }
                        else
                        {
                            // The league scrolls up to five widths of the first column beyond the
                            // visible 156 pixels.
                            measureColumns(fonts[0], leagueColumns);
                            rows = teamCount;
                            scrollMax = columnPositions[0] * 5 - 156;
                        }
                        arrowMask &= ~5;
                        if (scrollMax < 0)
                        {
                            scrollMax = 0;
                        }
                        int menuOffset = getEntry(currentMenu, 2);
                        // Rewrites area 0's element count in the menu record and clears the paint
                        // types, giving the last row type 53, so a single element draws the whole
                        // table or bracket.
                        menuData[menuOffset + 6] = (byte) (rows & 0xff);
                        int element = elementsOffset;
                        int i = 0;
                        while (i < rows)
                        {
                            menuData[element + 3] = 0;
                            i++;
                            element += 4;
                        }
                        menuData[element - 4 + 3] = 53;
                        break events;
                    }
                    case 18:
                    case 19:
                    {
                        for (int i = 0; i < 15; i++)
                        {
                            // Slots without a formation role stay at 10.
                            playerRoles[i] = 10;
                        }
                        gameCanvas.getFormationRoles(formation, playerRoles);
                        selectedPlayer = -1;
                        // Squad rows can scroll by the layout string's width beyond the 176-pixel
                        // screen.
                        scrollMax = textWidth(squadColumns.getBytes(), 0, squadColumns.length()) - 176;
                        if (scrollMax < 0)
                        {
                            scrollMax = 0;
                        }
                        measureColumns(fonts[0], squadColumns);
                        break events;
                    }
                    case 20:
                        // Remembered so that leaving with display flag 0x20 can restore it.
                        previousValue = formation;
                        values[0] = formation;
                        break events;
                    case 21:
                        previousValue = tactic;
                        values[0] = tactic;
                        break events;
                    case 22:
                    {
                        // Possession is taken from the two counts: 30 and 20 give 60 and 40
                        // percent.
                        int total = matchStats[12] + matchStats[13];
                        if (total > 0)
                        {
                            matchStats[10] = matchStats[12] * 100 / total;
                            matchStats[11] = 100 - matchStats[10];
                        }
                        break events;
                    }
                    case 27:
                    {
                        getEntry(currentMenu, 2);
                        measureColumns(fonts[0], statsColumns);
                        break events;
                    }
                    case 28:
                        if (!downloadsEnabled)
                        {
                            itemCount--;
                        }
                        break events;
                    case 32:
                        values[0] = 0;
                        break events;
                    case 34:
                        try
                        {
                            cupRound = 0;
                            leagueRound = 0;
                            saveSettings();
                            // Rounds are reset and saved before a pack download starts.
                            downloadStartTime = (int) System.currentTimeMillis();
                        }
                        catch (Exception e)
                        {
                        }
                        downloadProgress = 0;
                        contentManager.requestDownload(downloadIndex);
                        break events;
                    case 35:
                        downloadProgress = 0;
                        contentManager.requestLeagues();
                        break events;
                    case 40:
                        try
                        {
                            controlsImage = Image.createImage("/controls.png");
                            controlsData = gameCanvas.loadResource("/controls.bin", 40);
                            break events;
                        }
                        catch (Exception e)
                        {
                            break events;
                        }
                    default:
                        break events;
                }
                // Shared team picker reset for menus 11 and 12: pack 0, first team and an identity
                // friendly lineup. In modes 2 and 5 the second team starts at 1, so it differs
                // from the first.
                values[0] = 0;
                values[1] = 0;
                for (int i = 0; i < 16; i++)
                {
                    friendlyLineup[i] = (byte) i;
                }
                if (gameMode != 2 && gameMode != 5)
                {
                    break;
                }
                values[2] = 1;
                break;
            case 3:
                switch (menu)
                {
                    // Leaving menu 1 resumes a saved competition, restoring its lineup, team and
                    // pack from the saved fields; the cup also drops the handicap.
                    case 1:
                        if (gameMode == 3)
                        {
                            lineup = cupLineup;
                            playerTeam = cupTeam;
                            try
                            {
                                teamPack = cupPack;
                                loadTeamPack(teamPack);
                                handicap = 0;
                                for (int i = 0; i < 16; i++)
                                {
                                    playerStatus[i] = 0;
                                }
                                break events;
                            }
                            catch (Exception e)
                            {
                                break events;
                            }
                        }
                        if (gameMode == 4)
                        {
                            lineup = leagueLineup;
                            playerTeam = leagueTeam;
                            try
                            {
                                teamPack = leaguePack;
                                loadTeamPack(teamPack);
                            }
                            catch (Exception e)
                            {
                            }
                            sortTable();
                            for (int i = 0; i < 16; i++)
                            {
                                playerStatus[i] = 0;
                            }
                        }
                        break events;
                    case 3:
                        if (goingBack)
                        {
                            break events;
                        }
                        // The mode is the selected item's index; a competition already in progress
                        // sends the player to menu 1 to resume it.
                        gameMode = selectedItem;
                        if (!goingBack && (gameMode == 3 && cupRound > 0 || gameMode == 4 && leagueRound > 0))
                        {
                            goingBack = false;
                            nextMenu = 1;
                            backMenu = 3;
                        }
                        if (contentManager == null)
                        {
                            contentManager = new ContentLoader(gameCanvas.midlet, gameCanvas.gameData, languageCodes[language]);
                        }
                        break events;
                    case 4:
                    {
                        int index = 0;
                        // Confirming applies the chosen options, and a changed language flags a
                        // reload. Backing out restores the snapshot and brings the sound player
                        // back in line with it.
                        if (!goingBack)
                        {
                            soundOn = values[index++];
                            difficulty = values[index++];
                            matchLength = values[index++];
                            if (language != values[index])
                            {
                                language = values[index];
                                languageChanged = true;
                            }
                        }
                        else
                        {
                            soundOn = savedOptions[index++];
                            gameCanvas.soundPlayer.setEnabled(soundOn == 1);
                            if (gameCanvas.soundPlayer.hasMusic())
                            {
                                if (soundOn == 1)
                                {
                                    gameCanvas.soundPlayer.stopCurrent();
                                    gameCanvas.soundPlayer.playMusic(0, false);
                                }
                                else
                                {
                                    gameCanvas.soundPlayer.stopCurrent();
                                }
                            }
                            difficulty = savedOptions[index++];
                            matchLength = savedOptions[index++];
                        }
                        // Difficulties 0, 1 and 2 give bonuses of 0, 10 and 20, and the settings
                        // are saved either way.
                        difficultyBonus = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
                        saveSettings();
                        break events;
                    }
                    case 7:
                        if (backMenu == 1 && goingBack)
                        {
                            nextMenu = 3;
                            goingBack = true;
                        }
                        if (gameMode == 3)
                        {
                            // opponents past the team count are byes, which are played out at once
                            int retry = 1;
                            while (retry != 0)
                            {
                                retry = 0;
                                for (int i = 0; i < 16; i += 2)
                                {
                                    // Pairs are scanned for the player. When the opponent index is
                                    // past teamCount, the round is advanced and saved and the scan
                                    // runs again.
                                    if (playerTeam == cupRoundTeams[i])
                                    {
                                        homeTeam = playerTeam;
                                        awayTeam = cupRoundTeams[i + 1];
                                        if (awayTeam >= teamCount)
                                        {
                                            retry = 1;
                                            advanceRound();
                                            saveSettings();
                                        }
                                        break;
                                    }
                                    if (playerTeam == cupRoundTeams[i + 1])
                                    {
                                        awayTeam = playerTeam;
                                        homeTeam = cupRoundTeams[i];
                                        if (homeTeam >= teamCount)
                                        {
                                            retry = 1;
                                            advanceRound();
                                            saveSettings();
                                        }
                                        break;
                                    }
                                }
                            }
                            break events;
                        }
                        // In the league, the player's pair in the current round sets home and
                        // away.
                        if (gameMode == 4)
                        {
                            for (int i = 0; i < teamCount; i += 2)
                            {
                                if (playerTeam == leagueFixtures[leagueRound][i] || playerTeam == leagueFixtures[leagueRound][i + 1])
                                {
                                    homeTeam = leagueFixtures[leagueRound][i];
                                    awayTeam = leagueFixtures[leagueRound][i + 1];
                                    break;
                                }
                            }
                        }
                        break events;
                    case 11:
                        // When menu 11 is left backwards with menu 2 as its back link, menu 3
                        // opens instead and nothing else runs.
                        if (backMenu == 2 && goingBack)
                        {
                            nextMenu = 3;
                            goingBack = true;
                            return;
                        }
                        if (!goingBack)
                        {
                            if (gameMode == 4 || gameMode == 3)
                            {
                                // Pack slot 2 with the first entry leads to menu 30, with back
                                // link 4, instead of a team.
                                if (values[0] == 2 && values[1] == 0 && !goingBack)
                                {
                                    nextMenu = 30;
                                    backMenu = 4;
                                    break events;
                                }
                                // The league goes on to menu 16 to pick the competition, where
                                // resetCompetition runs; other modes reset here.
                                if (gameMode == 4)
                                {
                                    lineup = leagueLineup;
                                    for (int i = 0; i < 16; i++)
                                    {
                                        lineup[i] = (byte) i;
                                    }
                                    playerTeam = leagueTeam = values[1];
                                    if (!goingBack)
                                    {
                                        nextMenu = 16;
                                    }
                                    leaguePack = (byte) values[0];
                                }
                                else
                                {
                                    lineup = cupLineup;
                                    for (int i = 0; i < 16; i++)
                                    {
                                        lineup[i] = (byte) i;
                                    }
                                    playerTeam = cupTeam = values[1];
                                    cupPack = (byte) values[0];
                                }
                            }
                            teamPack = values[0];
                            // teamCount must come from the new pack before resetCompetition draws
                            // from it.
                            loadTeamPack(teamPack);
                            if (gameMode != 4)
                            {
                                resetCompetition();
                            }
                            for (int i = 0; i < 16; i++)
                            {
                                playerStatus[i] = 0;
                            }
                        }
                        break events;
                    case 12:
                        lineup = friendlyLineup;
                        // The same redirect to menu 30 applies to friendlies.
                        if (values[0] == 2 && values[1] == 0 && !goingBack)
                        {
                            nextMenu = 30;
                            backMenu = 4;
                            break events;
                        }
                        homeTeam = values[1];
                        awayTeam = values[2];
                        teamPack = values[0];
                        loadTeamPack(teamPack);
                        for (int i = 0; i < 16; i++)
                        {
                            playerStatus[i] = 0;
                        }
                        break events;
                    case 13:
                        userData = null;
                        userImage = null;
                        // Side 0 plays as the home team and other values as the away team. In mode
                        // 5, side 2 sets two players with the player on the home team, and menu 40
                        // follows.
                        playerTeam = values[0] == 0 ? homeTeam : awayTeam;
                        if (gameMode == 5 && !goingBack)
                        {
                            if (values[0] == 2)
                            {
                                gameCanvas.playerCount = 2;
                                playerTeam = homeTeam;
                            }
                            else
                            {
                                gameCanvas.playerCount = 1;
                            }
                            nextMenu = 40;
                        }
                        break events;
                    case 14:
                    case 15:
                        menuImages[5] = null;
                        System.gc();
                        break events;
                    case 16:
                        competition = values[0];
                        resetCompetition();
                        break events;
                    case 17:
                        // The cup bracket's wide step is dropped on leaving. After the league's
                        // last round, the result menu held in pendingResult opens next, and the
                        // method returns before goingBack is set.
                        scrollStep = 44;
                        if (leagueFinished)
                        {
                            leagueFinished = false;
                            goingBack = true;
                            nextMenu = pendingResult;
                            backMenu = 0;
                            return;
                        }
                        break;
                    case 20:
                    {
                        // With display flag 0x20 set, the choice made here is discarded and the
                        // earlier value kept.
                        if ((gameCanvas.displayFlags & 0x20) == 0)
                        {
                            formation = values[0];
                            break events;
                        }
                        formation = previousValue;
                        break events;
                    }
                    case 21:
                    {
                        if ((gameCanvas.displayFlags & 0x20) == 0)
                        {
                            tactic = values[0];
                            break events;
                        }
                        tactic = previousValue;
                        break events;
                    }
                    case 22:
                    {
                        // Loading mode 6 resumes the match; mode 7 plays the rest of the round and
                        // saves.
                        if (gameCanvas.loadingMode == 6)
                        {
                            startMatch(false);
                            gameCanvas.loadingMode = 3;
                            gameCanvas.setState(4);
                            break events;
                        }
                        if (gameCanvas.loadingMode == 7)
                        {
                            advanceRound();
                            saveSettings();
                        }
                        break events;
                    }
                    case 31:
                        break;
                    case 33:
                        contentManager.resetStatus();
                        goingBack = true;
                        break events;
                    case 40:
                        controlsImage = null;
                        controlsData = null;
                        break events;
                    default:
                        break events;
                }
                // Leaving menus 17 and 31 through a plain break marks the move as going back.
                goingBack = true;
                break;
            case 5:
                switch (menu)
                {
                    case 34:
                    case 35:
                        // A download whose getElapsed value passes 30000 is abandoned: the loader
                        // is rebuilt with the current language and the error menu opens.
                        if (contentManager.getElapsed() > 30000)
                        {
                            contentManager.stop();
                            contentManager = null;
                            System.gc();
                            if (language < 0)
                            {
                                contentManager = new ContentLoader(gameCanvas.midlet, gameCanvas.gameData, null);
                            }
                            else
                            {
                                contentManager = new ContentLoader(gameCanvas.midlet, gameCanvas.gameData, languageCodes[language]);
                            }
                            openMenu(33, 30);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // without downloads the last line of text 34 is cut off
    public static void removeDownloadLine()
    {
        if (!downloadsEnabled)
        {
            findTextElement(getEntry(29, 2));
            int text = getEntry(34, 0);
            int end = text + 2 + (menuData[text + 0] & 0xff | (menuData[text + 1] & 0xff) << 8);
            // Steps back from the text's end to its last newline and sets the length to the bytes
            // before it, so a 40-byte text whose last newline is byte 31 becomes 31 bytes long.
            while (end > text && '\n' != (char) (menuData[--end] & 0xff))
            {
            }
            int length = end - (text + 2);
            menuData[text + 0] = (byte) (length & 0xff);
            menuData[text + 1] = (byte) (length >> 8 & 0xff);
        }
    }

    /**
     * Runs item and soft key actions, where key is 0 for activation, 1 for left and 4 for right.
     * Several actions set nextMenu, backMenu or goingBack for the openMenu call that follows in
     * activateLink.
     */
    private static void itemAction(int menu, int action, int key, int value)
    {
        if (key == 0)
        {
            // Actions 107 to 111 pick languages 0 to 4.
            if (action >= 107 && action <= 111)
            {
                language = action - 107;
                languageChanged = true;
            }
            // Actions 87 to 97 pick a help page and write text id 32 + page into the first element
            // of menu 29.
            if (action >= 87 && action <= 97)
            {
                helpPage = action - 87;
                backMenu = 28;
                int helpMenu = getEntry(29, 2);
                menuData[helpMenu + 18 + 0] = (byte) (32 + helpPage);
            }
            // With loader version 1, menu 36 opens directly for the chosen download.
            if (action == 100)
            {
                downloadIndex = values[0];
                if (contentManager.getVersion() == 1)
                {
                    openMenu(36, 32);
                    nextMenu = 36;
                    goingBack = false;
                }
            }
            if (action == 104)
            {
                contentManager.cancel();
                goingBack = true;
            }
            // Quick friendly from pack 0 with two different random teams, the player taking the
            // home side.
            if (action == 8 || action == 7)
            {
                lineup = friendlyLineup;
                teamPack = 0;
                loadTeamPack(teamPack);
                homeTeam = (gameCanvas.nextRandom() & 0xff) % teamCount;
                do
                {
                    awayTeam = (gameCanvas.nextRandom() & 0xff) % teamCount;
                }
                while (awayTeam == homeTeam);
                playerTeam = homeTeam;
            }
            // Restarts the current competition from its first round.
            if (action == 5)
            {
                if (gameMode == 4)
                {
                    leagueRound = 0;
                }
                else if (gameMode == 3)
                {
                    cupRound = 0;
                }
            }
            // Lineup slots 56 to 70 swap players. The first press picks a slot, pressing it again
            // drops the pick, and pressing a second slot swaps the two provided one of them is
            // among slots 0 to 10. Players with status 2 or 4 cannot be picked. In menu 19, each
            // bench slot can come on once, up to three times in all.
            if (action >= 56 && action <= 70 && (menu != 19 || substitutionCount < 3))
            {
                int player = action - 56;
                if (playerStatus[lineup[player]] != 4 && playerStatus[lineup[player]] != 2)
                {
                    if (selectedPlayer == player)
                    {
                        selectedPlayer = -1;
                    }
                    else if (selectedPlayer == -1)
                    {
                        if (menu != 19 || substitutedPlayers[0] != player && substitutedPlayers[1] != player && substitutedPlayers[2] != player)
                        {
                            selectedPlayer = player;
                        }
                    }
                    else if (player < 11 || selectedPlayer < 11)
                    {
                        int substitute = -1;
                        if (player > 10)
                        {
                            substitute = player;
                        }
                        if (selectedPlayer > 10)
                        {
                            substitute = selectedPlayer;
                        }
                        if (menu != 19 || substitutedPlayers[0] != substitute && substitutedPlayers[1] != substitute && substitutedPlayers[2] != substitute)
                        {
                            // With slot 3 picked, pressing slot 12 records bench slot 12 and
                            // exchanges the two lineup entries.
                            if (menu == 19 && substitute >= 0)
                            {
                                substitutedPlayers[substitutionCount] = (byte) substitute;
                                substitutionCount++;
                            }
                            byte swap = lineup[player];
                            // Moving a player with status 3 clears the canvas's pending injury.
                            if (playerStatus[lineup[selectedPlayer]] == 3)
                            {
                                gameCanvas.injuryPending = false;
                            }
                            lineup[player] = lineup[selectedPlayer];
                            lineup[selectedPlayer] = swap;
                            selectedPlayer = -1;
                        }
                    }
                }
            }
            if (action == 6)
            {
                goingBack = true;
            }
            else if (action == 112)
            {
                startMatchRequested = true;
            }
            else if (action == 14)
            {
                saveSettings();
                gameCanvas.setState(10);
            }
            else if (action == 83)
            {
                // Action 83 resumes the match through loading mode 3; action 84 ends it through
                // loading mode 7 and returns to menu 0.
                startMatch(false);
                gameCanvas.loadingMode = 3;
                gameCanvas.setState(4);
            }
            else if (action == 15)
            {
                goingBack = true;
                nextMenu = backMenu;
            }
            else if (action == 84)
            {
                for (int i = 0; i < 16; i++)
                {
                    playerStatus[i] = 0;
                }
                gameCanvas.loadingMode = 7;
                gameCanvas.releaseCaches(true);
                nextMenu = 0;
            }
        }
        if (key == 1 || key == 4)
        {
            // Formation and tactic follow the value at once, so the diagram shows the current
            // choice.
            if (action == 71 || action == 73)
            {
                if (action == 71)
                {
                    formation = values[0];
                }
                else
                {
                    tactic = values[0];
                }
            }
            // Sound toggle. With music available, turning sound on restarts track 0; without
            // music, it plays effect 0.
            if (action == 10)
            {
                gameCanvas.soundPlayer.setEnabled(values[0] == 1);
                if (!gameCanvas.soundPlayer.hasMusic())
                {
                    if (values[0] == 1)
                    {
                        gameCanvas.soundPlayer.playSfx(0, false);
                    }
                    else
                    {
                        gameCanvas.soundPlayer.stopCurrent();
                    }
                }
                else if (values[0] == 1)
                {
                    gameCanvas.soundPlayer.playMusic(0, false);
                }
                else
                {
                    gameCanvas.soundPlayer.stopCurrent();
                }
            }
            // Changing these values restarts the paging of the text they select.
            if (action == 39 || action == 38)
            {
                showArrows = 0;
                textPageCount = 0;
                textPage = 0;
            }
        }
        if (key == 1)
        {
            // Pack cycling skips slots with no names and resets the team to 0; it moves only when
            // downloads are enabled.
            if (action == 24 && downloadsEnabled)
            {
                do
                {
                    if (--values[0] < 0)
                    {
                        values[0] = packNames.length - 1;
                    }
                    values[1] = 0;
                }
                while (teamNames[values[0]] == null);
            }
            // Team cycling wraps, and in modes 2 and 5 it skips the team held by the other picker.
            if (action == 25)
            {
                do
                {
                    if (--values[1] < 0)
                    {
                        values[1] = teamNames[values[0]].length - 1;
                    }
                }
                while (values[1] == values[2] && (gameMode == 2 || gameMode == 5));
            }
            if (action == 26)
            {
                do
                {
                    if (--values[2] < 0)
                    {
                        values[2] = teamNames[values[0]].length - 1;
                    }
                }
                while (values[1] == values[2] && (gameMode == 2 || gameMode == 5));
            }
            if (action == 102 && --values[0] < 0)
            {
                values[0] = downloadNames.length - 1;
            }
            // Side values run from 0 to 1, or from 0 to 2 in mode 5.
            if (action == 27 && --values[0] < 0)
            {
                if (gameMode == 5)
                {
                    values[0] = 2;
                }
                else
                {
                    values[0] = 1;
                }
            }
        }
        if (key == 4)
        {
            if (action == 24 && downloadsEnabled)
            {
                do
                {
                    if (++values[0] >= packNames.length)
                    {
                        values[0] = 0;
                    }
                    values[1] = 0;
                }
                while (teamNames[values[0]] == null);
            }
            if (action == 25)
            {
                do
                {
                    if (++values[1] >= teamNames[values[0]].length)
                    {
                        values[1] = 0;
                    }
                }
                while (values[1] == values[2] && (gameMode == 2 || gameMode == 5));
            }
            if (action == 26)
            {
                do
                {
                    if (++values[2] >= teamNames[values[0]].length)
                    {
                        values[2] = 0;
                    }
                }
                while (values[1] == values[2] && (gameMode == 2 || gameMode == 5));
            }
            if (action == 102 && ++values[0] > downloadNames.length - 1)
            {
                values[0] = 0;
            }
            if (action == 27)
            {
                int last;
                if (gameMode == 5)
                {
                    last = 2;
                }
                else
                {
                    last = 1;
                }
                if (++values[0] > last)
                {
                    values[0] = 0;
                }
            }
        }
    }

    /**
     * The squad menus 18 and 19 get a plain black screen. Other menus get the background above the
     * soft key line, a header except on menus 17 to 19, and the central frame once the first
     * frames are over.
     */
    public static void paintBackground(Graphics g, int menu)
    {
        g.setClip(0, 0, 176, 204);
        if (currentMenu == 18 || currentMenu == 19)
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            return;
        }
        // The bottom-centre anchor (0x20 | 1) keeps the picture above a strip one line plus two
        // pixels high.
        g.drawImage(background, 88, 204 - (lineHeights[0] + 2), 0x20 | 1);
        if (currentMenu != 17 && currentMenu != 18 && currentMenu != 19)
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 16);
            g.setColor(9184276);
            g.fillRect(0, 16, 88, 16);
            g.setColor(16777215);
            g.fillRect(0, 16, 176, 1);
            g.fillRect(0, 32, 88, 1);
            g.drawImage(menuImages[2], 88, 16, 20);
            g.drawImage(menuImages[3], 88, 16, 20);
            g.drawImage(menuImages[0], 176, 2, 8 | 0x10);
        }
        if (redrawFrames <= 5 && currentMenu != 17 && currentMenu != 22 && currentMenu != 18 && currentMenu != 19)
        {
            drawFrame(g, menuImages[4], frameData, 18, 40, 140, 144, 6319228);
        }
    }

    // draws a filled box with a border made of the eight pieces in the frame sprite
    private static void drawFrame(Graphics g, Image image, byte[] frame, int x, int y, int width, int height, int color)
    {
        // Pieces are four-byte records, width and height first. In order they are the bottom-left
        // corner, left edge, top-left corner, bottom edge, top edge, bottom-right corner, right
        // edge and top-right corner. The fill is inset on both sides by the left edge width
        // (frame[4]) and at the top and bottom by the edge heights (frame[17], frame[13]).
        x--;
        g.setClip(x + frame[4], y + frame[17], width - (frame[4] << 1), height - (frame[17] + frame[13]));
        g.setColor(color);
        g.fillRect(x + frame[4], y + frame[17], width - (frame[4] << 1), height - (frame[17] + frame[13]));
        for (int i = 0; i <= 7; i++)
        {
            byte pieceWidth = frame[frameDrawOrder[i] * 4 + 0];
            byte pieceHeight = frame[frameDrawOrder[i] * 4 + 1];
            switch (frameDrawOrder[i])
            {
                case 0:
                {
                    gameCanvas.drawSpriteFrame(g, image, frame, 0, x, y + (height - pieceHeight) - 1, true);
                    break;
                }
                case 1:
                {
                    int pieceY = y + pieceHeight;
                    int end = y + (height - pieceHeight);
                    // Edges are tiled, then one more tile is drawn flush with the end, so a span
                    // that is not a whole number of tiles is still covered.
                    do
                    {
                        gameCanvas.drawSpriteFrame(g, image, frame, 1, x, pieceY, true);
                    }
                    while ((pieceY += pieceHeight) < end);
                    gameCanvas.drawSpriteFrame(g, image, frame, 1, x, end - pieceHeight, true);
                    break;
                }
                case 2:
                {
                    gameCanvas.drawSpriteFrame(g, image, frame, 2, x, y, true);
                    break;
                }
                case 3:
                {
                    int pieceX = x + pieceWidth;
                    int pieceY = y + (height - pieceHeight) - 1;
                    int end = x + (width - pieceWidth);
                    do
                    {
                        gameCanvas.drawSpriteFrame(g, image, frame, 3, pieceX, pieceY, true);
                    }
                    while ((pieceX += pieceWidth) < end);
                    gameCanvas.drawSpriteFrame(g, image, frame, 3, end - pieceWidth, pieceY, true);
                    break;
                }
                case 4:
                {
                    int pieceX = x + pieceWidth;
                    int end = x + (width - pieceWidth);
                    do
                    {
                        gameCanvas.drawSpriteFrame(g, image, frame, 4, pieceX, y, true);
                        pieceX += pieceWidth;
                    }
                    while (pieceX + pieceWidth < end);
                    gameCanvas.drawSpriteFrame(g, image, frame, 4, end - pieceWidth, y, true);
                    break;
                }
                case 5:
                {
                    gameCanvas.drawSpriteFrame(g, image, frame, 5, x + (width - pieceWidth), y + (height - pieceHeight) - 1, true);
                    break;
                }
                case 6:
                {
                    int pieceY = y + pieceHeight;
                    int pieceX = x + (width - pieceWidth);
                    int end = y + (height - pieceHeight);
                    do
                    {
                        gameCanvas.drawSpriteFrame(g, image, frame, 6, pieceX, pieceY, true);
                    }
                    while ((pieceY += pieceHeight) < end);
                    gameCanvas.drawSpriteFrame(g, image, frame, 6, pieceX, end - pieceHeight, true);
                    break;
                }
                case 7:
                {
                    gameCanvas.drawSpriteFrame(g, image, frame, 7, x + (width - pieceWidth), y, true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Highlight bar across the list area, using the height held in lineHeights at the fontPalette
     * index; it leaves white as the colour for the text drawn over it.
     */
    private static void drawHighlight(Graphics g, int x, int y)
    {
        g.setColor(9184276);
        g.setClip(20, y, 134, lineHeights[fontPalette]);
        g.fillRect(20, y, 134, lineHeights[fontPalette]);
        g.setColor(16777215);
    }

    // draws the special parts of a menu entry; returns nonzero when the default text is not wanted
    private static int paintItem(Graphics g, int menu, int type, int text, int x, int y, boolean selected)
    {
        int handled = 0;
        // During the first frames, every type but titles reports handled, so only titles are
        // drawn.
        if (redrawFrames > 5 && type != 1)
        {
            return 1;
        }
        switch (type)
        {
            case 1:
                fontPalette = 2;
                // The help menu shows the page chosen by helpPage instead of its own text.
                if (currentMenu == 29)
                {
                    text = getEntry(46 + helpPage, 0);
                }
                drawTextAt(g, text, 4, 16, 20);
                handled = 1;
                break;
            case 4:
                fontPalette = 1;
                // The heading depends on whether the mode is the cup (text 0) or not (text 1).
                drawTextAt(g, getText(15, gameMode == 3 ? 0 : 1), x, y, 17);
                handled = 1;
                break;
            case 16:
                if (selected)
                {
                    drawHighlight(g, x, y);
                }
                fontPalette = 1;
                drawTextAt(g, getText(14, gameMode == 3 ? 0 : 1), x, y, 20);
                handled = 1;
                break;
            case 17:
            {
                fontPalette = 0;
                int offsetY = 2;
                int title = 0;
                switch (gameMode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        // Mode titles come from list 13, while the league takes its title from
                        // list 0 by competition.
                        title = getText(13, gameMode);
                        break;
                    case 4:
                        title = getText(0, competition);
                        break;
                    default:
                        break;
                }
                drawTextAt(g, title, 88, 40 + offsetY, 17);
                handled = 1;
                break;
            }
            case 19:
            case 21:
            {
                fontPalette = 1;
                int team;
                int teamY;
                if (type == 19)
                {
                    team = homeTeam;
                    teamY = 80;
                }
                else
                {
                    team = awayTeam;
                    teamY = 124;
                }
                byte[] name = toBytes(teamNames[teamPack][team]);
                int length = 0;
                // Names stop at the first zero byte or at 15 bytes.
                while (length < 15 && name[length++] != 0)
                {
                }
                drawText(g, name, 0, length, 88, teamY, 17);
            }
            // the team name is followed by the round title
            case 18:
            {
                fontPalette = 0;
                byte round;
                if (gameMode == 3)
                {
                    round = cupRound;
                }
                else
                {
                    // Outside the cup, text 5 of list 2 is shown.
                    round = 5;
                }
                drawTextAt(g, getText(2, round), 88, 40 + 2, 17);
                handled = 1;
                break;
            }
            case 20:
                fontPalette = 1;
                drawTextAt(g, text, 88, 102, 17);
                handled = 1;
                break;
            case 24:
            case 25:
            case 26:
            {
                int length = 0;
                if (selected)
                {
                    drawHighlight(g, x, y);
                }
                fontPalette = 1;
                byte[] name;
                if (type == 24)
                {
                    name = toBytes(packNames[values[0]]);
                    length = 3;
                }
                else if (type == 25)
                {
                    if (values[0] == 2)
                    {
                        // Pack slot 2 has no teams; returning 5 suppresses the dividers for this
                        // row.
                        return 5;
                    }
                    name = toBytes(teamNames[values[0]][values[1]]);
                }
                else
                {
                    if (values[0] == 2)
                    {
                        return 5;
                    }
                    name = toBytes(teamNames[values[0]][values[2]]);
                }
                y += 5;
                while (length < 16 && length < name.length && name[length++] != 0)
                {
                }
                drawText(g, name, 0, length, 88, y + 1, 17);
                // The arrows sit either side of the name's width plus one "x".
                int width = textWidth(name, 0, length) + fonts[0].stringWidth("x");
                int centerX = 88;
                if (selected)
                {
                    g.setClip(0, 0, 176, 204);
                    if (type != 24 || downloadsEnabled)
                    {
                        drawArrow(g, centerX - width / 2 - 3, y + (fontData[377] * 3 >> 3), 7, -1);
                        drawArrow(g, centerX + width / 2 + 1, y + (fontData[377] * 3 >> 3), 7, 1);
                    }
                }
                // Team icons are stacked 20 pixels apart in one image. Team 3 is shown by drawing
                // the image at 154 - 60, so that its rows fall inside the 20-pixel clip. Modes 2
                // and 5 show both picked teams, the cup and league show the one team, and other
                // modes show none.
                if (packIcons[values[0]] != null && values[0] < 2)
                {
                    if (gameMode != 3 && gameMode != 4)
                    {
                        if (gameMode == 5 || gameMode == 2)
                        {
                            g.setClip(46, 152, 24, 24);
                            g.setColor(16777215);
                            g.fillRect(46, 152, 24, 24);
                            g.setColor(2236962);
                            g.fillRect(47, 153, 22, 22);
                            g.setClip(48, 154, 20, 20);
                            g.drawImage(packIcons[values[0]], 48, 154 - values[1] * 20, 20);
                            g.setClip(106, 152, 24, 24);
                            g.setColor(16777215);
                            g.fillRect(106, 152, 24, 24);
                            g.setColor(2236962);
                            g.fillRect(107, 153, 22, 22);
                            g.setClip(108, 154, 20, 20);
                            g.drawImage(packIcons[values[0]], 108, 154 - values[2] * 20, 20);
                        }
                    }
                    else
                    {
                        g.setClip(76, 152, 24, 24);
                        g.setColor(16777215);
                        g.fillRect(76, 152, 24, 24);
                        g.setColor(2236962);
                        g.fillRect(77, 153, 22, 22);
                        g.setClip(78, 154, 20, 20);
                        g.drawImage(packIcons[values[0]], 78, 154 - values[1] * 20, 20);
                    }
                }
                handled = 1;
                break;
            }
            case 27:
            {
                byte[] home = toBytes(teamNames[teamPack][homeTeam]);
                int homeLength = 0;
                while (homeLength < home.length && homeLength < 16 && home[homeLength++] != 0)
                {
                }
                drawText(g, home, 0, homeLength, 23, y + 2 - (fontData[377] * 3 >> 2), 20);
                byte[] away = toBytes(teamNames[teamPack][awayTeam]);
                fontPalette = 1;
                int awayLength = 0;
                while (awayLength < away.length && awayLength < 16 && away[awayLength++] != 0)
                {
                }
                drawText(g, away, 0, awayLength, 153, y + 2 + (fontData[377] * 3 >> 1), 24);
                // Frames 0 and 1 of the user sprite mark the two sides and values[0] swaps them;
                // with two players, frame 1 is shown on both.
                if (gameMode == 5 && values[0] == 2)
                {
                    gameCanvas.drawSpriteFrame(g, userImage, userData, 1, 44, y + 72, false);
                    gameCanvas.drawSpriteFrame(g, userImage, userData, 1, 132, y + 72, false);
                }
                else
                {
                    gameCanvas.drawSpriteFrame(g, userImage, userData, 1 - values[0], 44, y + 72, false);
                    gameCanvas.drawSpriteFrame(g, userImage, userData, values[0], 132, y + 72, false);
                }
                g.setClip(0, 0, 176, 204);
                int offsetY = 0;
                drawArrow(g, 18, 102 + offsetY, 7, -1);
                drawArrow(g, 154, 102 + offsetY, 7, 1);
                handled = 1;
                break;
            }
            case 29:
                g.setClip(0, 0, 176, 204);
                g.drawImage(menuImages[5], 78, 180, 0x20 | 1);
                handled = 1;
                break;
            case 30:
            case 31:
                fontPalette = 1;
                // Type 30 is drawn at y 61 and type 31 at y 73.
                drawTextAt(g, text, 88, 40 + 12 * (2 + type - 30) - 3, 17);
                handled = 1;
                break;
            case 32:
                if (menu == 14)
                {
                    fontPalette = 0;
                    drawTextAt(g, text, 88, 40, 17);
                    handled = 1;
                }
                break;
            case 34:
                g.setClip(0, 0, 176, 204);
                g.drawImage(menuImages[5], 154, 180, 0x20 | 8);
                handled = 1;
                break;
            case 35:
                if (gameMode == 3)
                {
                    fontPalette = 1;
                    drawTextAt(g, text, 88, 85, 17);
                }
                handled = 1;
                break;
            case 36:
                if (gameMode == 3)
                {
                    fontPalette = 1;
                    // Shows the round in which the player went out.
                    drawTextAt(g, getText(1, pendingResult), 88, 97, 17);
                }
                handled = 1;
                break;
            case 38:
            {
                int offsetY = 1;
                fontPalette = 0;
                // List 0 text chosen by values[0], drawn between arrows like the formation and
                // tactic headers.
                drawTextAt(g, getText(0, values[0]), 88, 40 + offsetY, 17);
                int width = stringWidthAt(fonts[2], getText(0, values[0])) + fonts[0].stringWidth("xxx");
                g.setClip(0, 0, 176, 204);
                g.setColor(16777215);
                int centerX = 88;
                drawArrow(g, centerX - width / 2 - 3, 40 + (fontData[377] * 3 >> 3), 7, -1);
                drawArrow(g, centerX + width / 2 + 1, 40 + (fontData[377] * 3 >> 3), 7, 1);
                handled = 1;
                break;
            }
            case 39:
                try
                {
                    fontPalette = 1;
                    // stringWidth is called for its copy of text 43 + values[0] into charBuffer,
                    // which becomes the string to wrap.
                    int entry = getEntry(43 + values[0], 0);
                    int length = menuData[entry + 0] & 0xff | (menuData[entry + 1] & 0xff) << 8;
                    stringWidth(fonts[0], menuData, entry + 2, length);
                    drawWrapped(g, new String(charBuffer, 0, length), x, y, g.getClipWidth(), g.getClipHeight());
                }
                catch (Exception e)
                {
                }
                handled = 1;
                break;
            case 53:
                switch (gameMode)
                {
                    case 3:
                        // After the bracket or table is drawn, the soft key strip is cleared to
                        // black.
                        paintBracket(g, x, y);
                        break;
                    case 4:
                        paintTable(g, x, y);
                        break;
                    default:
                        break;
                }
                g.setColor(0);
                g.setClip(0, 204 - (lineHeights[0] + 2), 176, lineHeights[0] + 2);
                g.fillRect(0, 204 - (lineHeights[0] + 2), 176, lineHeights[0] + 2);
                handled = 1;
                break;
            case 55:
            {
                fontPalette = 0;
                int columnX = -scrollX;
                y -= 5;
                // Column headings come from list 9. The first two are left-anchored; from the
                // third on they are right-anchored and drawn a little lower, and drawing stops
                // once a column starts past the screen.
                for (int column = 0; column < 9; column++)
                {
                    int anchor;
                    if (column > 1)
                    {
                        anchor = 24;
                        if (column == 2)
                        {
                            y += (fontData[377] * 3 >> 3) + 1;
                        }
                    }
                    else
                    {
                        anchor = 20;
                    }
                    drawTextAt(g, getText(9, column), columnX + 1, y, anchor);
                    columnX = -scrollX + columnPositions[column];
                    if (columnX > 176)
                    {
                        break;
                    }
                }
                handled = 1;
                break;
            }
            case 71:
            case 73:
            {
                fontPalette = 0;
                int list;
                if (type == 71)
                {
                    list = 3;
                }
                else
                {
                    list = 4;
                }
                drawTextAt(g, getText(list, values[0]), 88, 40 + 1, 17);
                int width = stringWidthAt(fonts[2], getText(list, values[0])) + fonts[0].stringWidth("xxx");
                g.setClip(0, 0, 176, 204);
                g.setColor(16777215);
                int centerX = 88;
                drawArrow(g, centerX - width / 2 - 3, 40 + (fontData[377] * 3 >> 3), 7, -1);
                drawArrow(g, centerX + width / 2 + 1, 40 + (fontData[377] * 3 >> 3), 7, 1);
                handled = 1;
                break;
            }
            case 72:
            case 74:
            {
                // Moves the formation's units into place and reads its 11 roles into digitBuffer.
                gameCanvas.startUnitMove(formation);
                gameCanvas.getFormationRoles(formation, digitBuffer);
                int style = type == 74 ? values[0] : tactic;
                int centerX = 88;
                int width = menuImages[1].getWidth();
                g.drawImage(menuImages[1], centerX, y, 17);
                x = centerX - width / 2;
                for (int i = 0; i < 11; i++)
                {
                    // Unit positions come from the upper 16 bits of the sprite data. Styles below
                    // 3 shift outfield players by (style - 1) * 12, style 3 moves roles 9 and
                    // above by 12, style 4 widens positions about x 48 by 19/16, and style 5
                    // narrows them by 3/4. In style 4, x 80 becomes (32 * 19 >> 4) + 48 = 86.
                    int pitchY = 160 - (gameCanvas.spriteData[2][9 + i * 2 + 1] >> 16);
                    int pitchX = gameCanvas.spriteData[2][9 + i * 2 + 0] >> 16;
                    if (i != 0)
                    {
                        if (style < 3)
                        {
                            pitchY += (style - 1) * 12;
                        }
                        else if (style == 3)
                        {
                            if (digitBuffer[i] >= 9)
                            {
                                pitchY += 12;
                            }
                        }
                        else if (style == 4)
                        {
                            pitchX = ((pitchX - 48) * 19 >> 4) + 48;
                        }
                        else if (style == 5)
                        {
                            pitchX = ((pitchX - 48) * 3 >> 2) + 48;
                        }
                    }
                    // Pitch units are scaled by 280/256 vertically and 170/256 horizontally onto
                    // the picture; each marker is a 6-pixel square with a black shadow one pixel
                    // down and to the right.
                    int screenY = pitchY * 280 >> 8;
                    int screenX = pitchX * 170 >> 8;
                    g.setColor(0);
                    g.fillRect(x + screenX + 1 + 3, y + screenY + 1, 6, 6);
                    g.setColor(roleColors[digitBuffer[i]]);
                    g.fillRect(x + screenX + 3, y + screenY, 6, 6);
                }
                handled = 1;
                break;
            }
            case 75:
            {
                fontPalette = 0;
                int halfGap = fonts[2].stringWidth(scoreGap) >> 1;
                int opponent;
                if (playerTeam == homeTeam)
                {
                    opponent = awayTeam;
                }
                else
                {
                    opponent = homeTeam;
                }
                byte[] code = toBytes(teamCodes[teamPack][playerTeam]);
                // The codes sit either side of a gap as wide as four x's, at a height of three
                // times one and a half reference heights.
                y = (fontData[377] * 3 >> 1) * 3;
                drawText(g, code, 0, code.length, x - halfGap, y - 4, 24);
                byte[] opponentCode = toBytes(teamCodes[teamPack][opponent]);
                drawText(g, opponentCode, 0, opponentCode.length, x + halfGap, y - 8, 20);
                break;
            }
            case 76:
                g.setColor(4868680);
                g.fillRect(0, y, 176, lineHeights[2] + 1);
                g.setGrayScale(255);
                break;
            case 98:
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                fontPalette = 0;
                g.fillRect(0, 33, 176, 204);
                break;
            case 99:
                fontPalette = 1;
                if (packNames[0] != null)
                {
                    byte[] name = toBytes(packNames[0]);
                    drawText(g, name, 0, name.length, 88, y + 1, 17);
                    y += lineHeights[2];
                }
                if (packNames[1] != null)
                {
                    byte[] name = toBytes(packNames[1]);
                    drawText(g, name, 0, name.length, 88, y + 1, 17);
                    y += lineHeights[2];
                }
                break;
            case 101:
                fontPalette = 1;
                drawWrapped(g, downloadDescriptions[values[0]], x, y, g.getClipWidth(), g.getClipHeight());
                handled = 1;
                break;
            case 102:
                try
                {
                    fontPalette = 1;
                    byte[] name = toBytes(downloadNames[values[0]]);
                    y = 41;
                    drawText(g, name, 0, name.length, 88, y, 17);
                    int width = textWidth(name, 0, name.length);
                    int centerX = 88;
                    g.setClip(0, 0, 176, 204);
                    drawArrow(g, centerX - width / 2 - 3, 40 + (fontData[377] * 3 >> 3), 7, -1);
                    drawArrow(g, centerX + width / 2 + 1, 40 + (fontData[377] * 3 >> 3), 7, 1);
                }
                catch (Exception e)
                {
                }
                handled = 1;
                break;
            case 103:
            {
                fontPalette = 1;
                int entry = getEntry(104 + contentManager.getStatus(), 0);
                int length = menuData[entry + 0] & 0xff | (menuData[entry + 1] & 0xff) << 8;
                stringWidth(fonts[0], menuData, entry + 2, length);
                drawWrapped(g, new String(charBuffer, 0, length), x, y, g.getClipWidth(), g.getClipHeight());
                handled = 1;
                break;
            }
            case 105:
                g.setColor(0);
                g.fillRect(g.getClipX() + 3, 155, g.getClipWidth() - 1, 20);
                g.setColor(16711680);
                if (downloadProgress != 0)
                {
                    // With a clip width of 170 and progress of 50, the bar is 166 * 50 / 100 - 2 =
                    // 81 pixels; redrawFrames stays at 2 so the bar repaints every frame.
                    g.fillRect(g.getClipX() + 4, 156, (g.getClipWidth() - 4) * downloadProgress / 100 - 2, 18);
                }
                redrawFrames = 2;
                break;
            case 113:
            {
                // keypad diagram: a 3x3 grid of keys with arrows, the centre key left out
                int top = 58 + controlsData[1];
                int left = x - (controlsData[32] * 3 >> 1);
                int cellWidth = controlsData[32] + 1;
                int cellHeight = controlsData[33] + 1;
                for (int column = 0; column < 3; column++)
                {
                    for (int row = 0; row < 3; row++)
                    {
                        // Keys are numbered row by row, so 49 + key gives the digit characters '1'
                        // to '9'; position 4, the centre, is skipped.
                        int key = row * 3 + column;
                        if (key != 4)
                        {
                            gameCanvas.drawSpriteFrame(g, controlsImage, controlsData, 8, left + column * cellWidth, top + row * cellHeight, true);
                            gameCanvas.drawSpriteFrame(g, controlsImage, controlsData, controlArrowFrames[key],
                                    (row == 1 && column == 2 ? 1 : 0) + (row == 1 ? 0 : 1) + (left + column * cellWidth)
                                    + column * (cellWidth >> 1)
                                    - (controlsData[4 * controlArrowFrames[key] + 0] + 2 >> (key == 3 ? 0 : key == 5 ? -1 : 1)),
                                    (column == 1 ? 0 : 1) + (top + row * cellHeight) + row * (cellHeight >> 1)
                                    - (controlsData[4 * controlArrowFrames[key] + 1] + 2 >> (key == 1 ? 0 : key == 7 ? -1 : 1)), true);
                            textBuffer[0] = (byte) (49 + key);
                            drawText(g, textBuffer, 0, 1, (cellWidth >> 1) + left + column * cellWidth, top + row * cellHeight + 2, 17);
                        }
                    }
                }
                return 1;
            }
            case 114:
            case 115:
                // The two lines go below the keypad, five cell heights down and 12 pixels apart.
                y = 58 + controlsData[33] * 5 + (type - 114) * 12;
                fontPalette = 1;
                drawTextAt(g, text, x, y, 17);
                handled = 1;
                break;
            default:
                break;
        }
        // Player rows 56 to 70 show a role-coloured bar, the role text, the name from the team
        // record, and the position text from the low nibble of byte 17. Bytes 18 to 20 follow,
        // each shown as two numbers, high nibble then low nibble, in the next columns.
        if (type >= 56 && type <= 70)
        {
            int selectable = 1;
            int player = type - 56;
            g.setClip(0, 0, 176, 204);
            if (type == 70)
            {
                g.setColor(0);
                g.fillRect(x, y, 176, lineHeights[2]);
            }
            g.setColor(roleColors[playerRoles[player]]);
            if (selected)
            {
                g.setColor(roleHighlightColors[playerRoles[player]]);
            }
            // The bar is split at the first column, and its second part runs 880 pixels so that it
            // still reaches the edge under any horizontal scroll.
            g.fillRect(x, y - 1, columnPositions[0] - 2, lineHeights[0] + 1);
            g.fillRect(x + columnPositions[0] - 1, y - 1, 880, lineHeights[0] + 1);
            if (selected)
            {
                g.setColor(14406869);
                g.fillRect(0, y - 1, 176, 1);
                g.fillRect(0, y + lineHeights[0] - 1, 176, 1);
            }
            y++;
            if (player == selectedPlayer)
            {
                fontPalette = 3;
                selectable = 0;
            }
            else
            {
                fontPalette = 1;
            }
            drawTextAt(g, getText(8, playerRoles[player]), x + 1, y - (lineHeights[0] >> 1), 20);
            // Player entries start 30 bytes into the 360-byte team record, at 22 bytes each.
            int playerOffset = 42 + playerTeam * 360 + lineup[player] * 22 + 30;
            stringWidth(fonts[0], teamData, playerOffset, 16);
            drawString(g, teamData, playerOffset, 16, x + columnPositions[0], y - (lineHeights[0] >> 1), 20);
            drawTextAt(g, getText(8, teamData[playerOffset + 17] & 0xf), x + columnPositions[1] + 1, y, 24);
            for (int i = 0; i < 3 && x + columnPositions[i * 2 + 1] <= 176; i++)
            {
                // A byte of 0x5A is shown as 5 and 10.
                int highLength = formatNumber(teamData[playerOffset + 18 + i] >> 4 & 0xf, 0, 2, false, false);
                drawString(g, numberBuffer, 0, highLength, x + columnPositions[i * 2 + 2], y, 24);
                int lowLength = formatNumber(teamData[playerOffset + 18 + i] & 0xf, 0, 2, false, false);
                drawString(g, numberBuffer, 0, lowLength, x + columnPositions[i * 2 + 3], y, 24);
            }
            byte status = playerStatus[lineup[player]];
            // Statuses 1, 2 and 4 paint a square mark, with 2 and 4 also making the row
            // unselectable; status 3 draws the injury picture instead.
            if (status != 0)
            {
                if (status == 1)
                {
                    g.setColor(16776960);
                }
                else if (status != 4 && status != 2)
                {
                    if (status == 3)
                    {
                        g.setColor(16777215);
                    }
                }
                else
                {
                    g.setColor(16711680);
                    selectable = 0;
                }
                int markWidth = (lineHeights[0] - 2) * 3 >> 2;
                int markHeight = lineHeights[0] - 1;
                if (status != 2 && status != 4 && status != 1)
                {
                    if (status == 3)
                    {
                        g.setClip(0, 0, 176, 204);
                        g.drawImage(menuImages[6], x + columnPositions[1] - markWidth + (markWidth * 3 >> 3) - columnPositions[0] - 2, y, 20);
                    }
                }
                else
                {
                    g.setClip(x + columnPositions[1] - markWidth - columnPositions[0], y, markWidth, markHeight);
                    g.fillRect(x + columnPositions[1] - markWidth - columnPositions[0], y, markWidth, markHeight);
                }
            }
            // On the selected row in menu 19, bench players already used and a second pick from
            // the same group (starters or bench) are refused. The left soft key text becomes 13 or
            // 64 accordingly, and a change forces another repaint.
            if (selected)
            {
                if (currentMenu == 19)
                {
                    if (substitutedPlayers[0] == player || substitutedPlayers[1] == player || substitutedPlayers[2] == player)
                    {
                        selectable = 0;
                    }
                    if (selectedPlayer > 0 && selectedPlayer < 11 && player < 11)
                    {
                        selectable = 0;
                    }
                    else if (selectedPlayer >= 11 && player >= 11)
                    {
                        selectable = 0;
                    }
                }
                int menuOffset = getEntry(currentMenu, 2);
                if (menuData[menuOffset + 10 + 0] != (byte) (selectable != 0 ? 13 : 64))
                {
                    menuData[menuOffset + 10 + 0] = (byte) (selectable != 0 ? 13 : 64);
                    redrawFrames++;
                }
            }
            return 1;
        }
        if (type >= 77 && type <= 82)
        {
            fontPalette = 1;
            g.setColor(6385532);
            g.fillRect(0, y, 87, lineHeights[1] / 2);
            g.setColor(8490134);
            g.fillRect(89, y, 87, lineHeights[1] / 2);
            g.setGrayScale(255);
            int halfGap = fonts[2].stringWidth(scoreGap) >> 1;
            // Types 77 to 82 show statistic pairs 0 to 10, so type 79 shows matchStats[4] and
            // matchStats[5]; type 82 appends 37, which is ASCII '%'.
            int stat = type - 77 << 1;
            int homeLength = formatNumber(matchStats[stat + 0], 0, 3, false, false);
            if (type == 82)
            {
                numberBuffer[homeLength] = 37;
                homeLength++;
            }
            drawString(g, numberBuffer, 0, homeLength, x - halfGap, y + 1, 24);
            int awayLength = formatNumber(matchStats[stat + 1], 0, 3, false, false);
            if (type == 82)
            {
                numberBuffer[awayLength] = 37;
                awayLength++;
            }
            drawString(g, numberBuffer, 0, awayLength, x + halfGap, y - 4 + 1, 20);
            return 1;
        }
        if (type >= 85 && type <= 86)
        {
            int team;
            if (type == 85)
            {
                team = homeTeam;
            }
            else
            {
                team = awayTeam;
            }
            // Team name and score joined by a space.
            byte[] name = toBytes(teamNames[teamPack][team]);
            int length = 0;
            while (name[length++] != 0 && length < 16 && length < name.length)
            {
            }
            String teamName = bytesToString(name, 0, length);
            String score = new String(" " + matchStats[type - 85]);
            String line = teamName + score;
            drawText(g, toBytes(line), 0, line.length(), 88, y + 1, 17);
            handled = 1;
        }
        return handled;
    }

    /**
     * Labels are zero-terminated; they are drawn without spacing pixels, which are turned back on
     * afterwards.
     */
    public static void drawLabel(Graphics g, int index, int x, int y, int anchor)
    {
        int length = 0;
        while (nameLabels[index][length++] != 0)
        {
        }
        letterSpacing = false;
        drawText(g, nameLabels[index], 0, length, x, y, anchor);
        letterSpacing = true;
    }

    // mask bits: 1 left, 2 right, 4 up, 8 down
    private static void drawArrows(Graphics g, int mask)
    {
        int centerX = 88;
        int bottom = 204;
        if ((mask & 1) != 0)
        {
            int arrowX = centerX - (arrowsData[0] + (arrowsData[12] + 1 >> 1 & 0xfffffe) + 2);
            int arrowY = bottom - (arrowsData[13] + (arrowsData[1] >> 1));
            gameCanvas.drawSpriteFrame(g, arrowsImage, arrowsData, 0, arrowX, arrowY, true);
        }
        if ((mask & 2) != 0)
        {
            int arrowX = centerX + ((arrowsData[12] + 1 >> 1 & 0xfffffe) + 1);
            int arrowY = bottom - (arrowsData[13] + (arrowsData[1] >> 1));
            gameCanvas.drawSpriteFrame(g, arrowsImage, arrowsData, 1, arrowX, arrowY, true);
        }
        if ((mask & 4) != 0)
        {
            int arrowX = centerX - (arrowsData[12] + 1 >> 1);
            int arrowY = bottom - (arrowsData[13] << 1);
            gameCanvas.drawSpriteFrame(g, arrowsImage, arrowsData, 2, arrowX, arrowY, true);
        }
        if ((mask & 8) != 0)
        {
            int arrowX = centerX - (arrowsData[12] + 1 >> 1);
            int arrowY = bottom - arrowsData[13];
            gameCanvas.drawSpriteFrame(g, arrowsImage, arrowsData, 3, arrowX, arrowY, true);
        }
    }

    /**
     * Up and down step the text offset of menus 32 and 16, with wrapping. The return of 1 tells
     * handleKeys to skip its own line scrolling; other menus return 0 at once.
     */
    private static int scrollTextPages(int menu, int keys)
    {
        if (menu != 32 && menu != 16)
        {
            return 0;
        }
        if (textPageCount > 0)
        {
            arrowMask |= 0xc;
        }
        if ((keys & 4) != 0)
        {
            if (textPageCount > 0 && --textPage < 0)
            {
                textPage = textPageCount - 1;
            }
            redrawFrames = 1;
        }
        else if ((keys & 8) != 0)
        {
            if (++textPage >= textPageCount)
            {
                textPage = 0;
            }
            redrawFrames = 1;
        }
        return 1;
    }

    // draws a word-wrapped text starting at the current text page
    private static void drawWrapped(Graphics g, String text, int x, int y, int width, int height)
    {
        // Lines are measured from the start of the text on every call; only the lines from
        // textPage on are drawn, until the next one would reach the bottom.
        int firstPage = textPage;
        byte[] bytes = toBytes(text);
        int length = bytes.length;
        int position = 0;
        int lines = 0;
        int pageEnd = 0;
        int lineY = y;
        boolean visible = firstPage == 0;
        boolean atEnd = false;
        while (position < length)
        {
            int breakAt = 0;
            int count = 0;
            int lineWidth;
            do
            {
                // Takes characters until the line is as wide as the area, remembering the last
                // space, newline or final character as the break.
                if (bytes[position] == 32 || bytes[position] == 10 || position == length - 1)
                {
                    breakAt = count;
                }
                textBuffer[count] = bytes[position];
                position++;
                count++;
                lineWidth = textWidth(textBuffer, 0, count);
                if (lineWidth < width && position == length - 1)
                {
                    atEnd = true;
                }
            }
            while (lineWidth < width && position < length);
            if (visible)
            {
                drawText(g, textBuffer, 0, breakAt + 1, x, lineY, 20);
            }
            // The characters after the break go back to the next line, and a leading space is
            // dropped.
            if (!atEnd && breakAt > 0 && count - breakAt > 0)
            {
                position -= count - breakAt;
                if (bytes[position] == 32)
                {
                    position++;
                }
            }
            if (visible)
            {
                lineY += lineHeights[0];
                if (lineY + lineHeights[0] >= y + height)
                {
                    visible = false;
                    pageEnd = lines + 1;
                }
            }
            if (++lines == firstPage)
            {
                visible = true;
            }
        }
        if (pageEnd == 0)
        {
            pageEnd = lines;
        }
        // textPageCount is the number of offsets that still show new lines: 10 lines with 6
        // fitting give 10 + 1 - 6 = 5, so textPage runs from 0 to 4, one line per step. A count of
        // one or less turns paging off.
        textPageCount = lines + 1 - (pageEnd - textPage);
        if (textPageCount <= 1)
        {
            textPageCount = 0;
            showArrows = 0;
        }
        else
        {
            showArrows = 1;
        }
    }

    /**
     * Slot -1 creates empty tables for three slots, 0 and 1 read a pack's names, codes and icon,
     * and 2 fills the download entry.
     */
    private static void loadPackNames(byte[] data, int slot)
    {
        switch (slot)
        {
            case -1:
                teamNames = new String[3][];
                teamCodes = new String[3][];
                packNames = new String[3];
                break;
            case 0:
            case 1:
                if (data != null)
                {
                    byte count = data[17];
                    teamNames[slot] = new String[count];
                    teamCodes[slot] = new String[count];
                    int length = 0;
                    // The pack name ends at the first zero among bytes 1 to 16 and is taken from
                    // byte 0, so a zero at byte 9 gives bytes 0 to 8.
                    while (length < 16)
                    {
                        length++;
                        if (data[length] == 0)
                        {
                            break;
                        }
                    }
                    packNames[slot] = bytesToString(data, 0, length);
                    for (int i = 0; i < count; i++)
                    {
                        int offset = 42 + i * 360;
                        // Names are stored at their full 16 bytes, trailing zeros included.
                        teamNames[slot][i] = bytesToString(data, offset + 0, 16);
                        teamCodes[slot][i] = bytesToString(data, offset + 27, 3);
                    }
                    System.gc();
                    try
                    {
                        packIcons[slot] = null;
                        System.gc();
                        // the icon image follows the team records
                        int imageOffset = 24 + data[19] * 6 + data[17] * (30 + 22 * data[18]);
                        // With 3 competitions, 20 teams and 15 players, the image length sits at
                        // 24 + 18 + 20 * 360 = 7242, stored as four big-endian bytes before the
                        // image.
                        int imageLength = (data[imageOffset] & 0xff) << 24 | (data[imageOffset + 1] & 0xff) << 16 | (data[imageOffset + 2] & 0xff) << 8
                                | data[imageOffset + 3] & 0xff;
                        packIcons[slot] = Image.createImage(data, imageOffset + 4, imageLength);
                        break;
                    }
                    catch (Exception e)
                    {
                        packIcons[slot] = null;
                        break;
                    }
                }
                // Reached only with null data, which leaves the slot without names so the pickers
                // skip it.
                teamNames[slot] = null;
                break;
            case 2:
                teamNames[2] = new String[1];
                teamNames[2][0] = new String("Go");
                // Language -1 or 0 shows the first label.
                packNames[2] = downloadLabels[language > 0 ? language : 0];
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new cup or league and prepares its first round.
     */
    private static void resetCompetition()
    {
        int found = 0;
        switch (gameMode)
        {
            case 3:
            {
                // The draw picks from at least 16 indexes; with fewer teams, the indexes past
                // teamCount are byes.
                int size = teamCount < 16 ? 16 : teamCount;
                for (byte i = 0; i < size; i++)
                {
                    usedTeams[i] = -1;
                }
                for (byte i = 0; i < 16; i++)
                {
                    do
                    {
                        // Random indexes are redrawn until an unused one comes up, so the first
                        // round holds 16 distinct entries.
                        cupBracket[i] = (byte) ((gameCanvas.nextRandom() & 0x7f) % size);
                    }
                    while (usedTeams[cupBracket[i]] != -1);
                    usedTeams[cupBracket[i]] = 1;
                    if (cupBracket[i] == playerTeam)
                    {
                        found = 1;
                    }
                }
                // If the player's team was not drawn, it replaces a random slot of the first
                // round.
                if (found == 0)
                {
                    cupBracket[gameCanvas.nextRandom() & 0xf] = (byte) cupTeam;
                }
                // Later rounds stay empty until they are played.
                for (byte i = 16; i < 32; i++)
                {
                    cupBracket[i] = -1;
                }
                cupRound = 0;
                break;
            }
            case 4:
                for (byte i = 0; i < teamCount; i++)
                {
                    for (byte j = 0; j < 6; j++)
                    {
                        leagueTable[i][j] = 0;
                    }
                }
                leagueRound = 0;
                break;
            default:
                break;
        }
        prepareRound();
    }

    /**
     * Returns 1 when the player's team is not among the teams of the current round. The round's
     * slice starts after the earlier ones, so round 2 starts at 16 + 8 = 24.
     */
    private static int isEliminated()
    {
        int start = 0;
        for (int i = 0; i < cupRound; i++)
        {
            start += 16 >> i;
        }
        byte teams = (byte) (16 >> cupRound);
        for (int i = 0; i < teams; i++)
        {
            if (cupBracket[start + i] == playerTeam)
            {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Returns 1 for a won competition and -1 otherwise.
     */
    private static int checkWon()
    {
        switch (gameMode)
        {
            case 3:
                // After the final, cupRound is 4, and the win is decided by matchStats[0] being
                // greater than matchStats[1].
                if (cupRound == 4 && (matchStats[0] > matchStats[1] ? 1 : 2) == 1)
                {
                    return 1;
                }
                break;
            case 4:
            {
                int rank = 1;
                sortTable();
                // rank is the player's index in tableOrder, and teamCount - rank is the zero-based
                // row paintTable gives the team. A target of 1 is therefore met only in row 1, and
                // a target of 17 in rows 1 to 17.
                for (; tableOrder[rank] != playerTeam; rank++)
                {
                }
                if (targetPositions[competition] > teamCount - rank)
                {
                    return 1;
                }
                break;
            }
            default:
                break;
        }
        return -1;
    }

    // orders tableOrder by the points column
    private static void sortTable()
    {
        short[][] table = leagueTable;
        int[] order = tableOrder;
        // Entry 0 of both arrays is left at 0; points are taken as their low eight bits.
        int[] points = new int[teamCount + 1];
        for (int i = 0; i < teamCount; i++)
        {
            order[i + 1] = i & 0xff;
            points[i + 1] = table[i][4] & 0xff;
        }
        gameCanvas.sortByDistance(teamCount + 1, points, order);
        System.gc();
    }

    /**
     * For the cup, copies the current round's slice of the bracket; for the league, builds the
     * season.
     */
    private static void prepareRound()
    {
        switch (gameMode)
        {
            case 3:
            {
                byte start = 0;
                for (byte i = 0; i < cupRound; i++)
                {
                    start += 16 >> i;
                }
                byte teams = (byte) (16 >> cupRound);
                for (byte i = 0; i < teams; i++)
                {
                    cupRoundTeams[i] = cupBracket[start + i];
                }
                break;
            }
            case 4:
            {
                // earlier rounds are simulated, the remaining ones become fixtures
                byte[] pair = new byte[2];
                // A full season has 2 * teamCount - 2 rounds, each pairing every team once at
                // random. With 20 teams and 5 rounds left, rounds 0 to 32 are simulated and rounds
                // 33 to 37 become fixtures 0 to 4.
                for (byte round = 0; round < 2 * teamCount - 2; round++)
                {
                    for (byte i = 0; i < teamCount; i++)
                    {
                        usedTeams[i] = -1;
                    }
                    for (byte match = 0; match < teamCount >> 1; match++)
                    {
                        for (int side = 0; side < 2; side++)
                        {
                            do
                            {
                                pair[side] = (byte) ((gameCanvas.nextRandom() & 0x7f) % teamCount);
                            }
                            while (usedTeams[pair[side]] != -1);
                            usedTeams[pair[side]] = 1;
                        }
                        if (round < 2 * teamCount - 2 - leagueRounds)
                        {
                            recordResult(playMatch(pair[0], pair[1]), pair[0], pair[1]);
                        }
                        else
                        {
                            byte fixture = (byte) (round - (2 * teamCount - 2 - leagueRounds));
                            leagueFixtures[fixture][match * 2] = pair[0];
                            leagueFixtures[fixture][match * 2 + 1] = pair[1];
                        }
                    }
                }
                sortTable();
                // The player's team takes the record of the team in row
                // startPositions[competition], one of its losses then becomes a draw worth a
                // point, and the table is sorted again.
                System.arraycopy(leagueTable[tableOrder[teamCount + 1 - startPositions[competition]]], 0, leagueTable[playerTeam], 0, 5);
                leagueTable[playerTeam][3]--;
                leagueTable[playerTeam][2]++;
                leagueTable[playerTeam][4]++;
                sortTable();
                break;
            }
            default:
                break;
        }
    }

    // result 0 is a draw, 1 a home win and 2 an away win
    public static void recordResult(byte result, byte home, byte away)
    {
        switch (result)
        {
            case 0:
                leagueTable[home][2]++;
                leagueTable[home][4]++;
                leagueTable[away][2]++;
                leagueTable[away][4]++;
                break;
            case 1:
                leagueTable[home][1]++;
                leagueTable[home][4] += 3;
                leagueTable[away][3]++;
                leagueTable[away][4] += 0;
                break;
            case 2:
                leagueTable[home][3]++;
                leagueTable[home][4] += 0;
                leagueTable[away][1]++;
                leagueTable[away][4] += 3;
                break;
            default:
                break;
        }
        // Both teams' played count rises for every result, including a value outside 0 to 2.
        leagueTable[home][0]++;
        leagueTable[away][0]++;
    }

    /**
     * Plays the rest of the current round and moves the competition on. Returns 1 when the
     * competition ends, after setting the menu to show, and 0 otherwise.
     */
    public static int advanceRound()
    {
        switch (gameMode)
        {
            case 3:
            {
                // Start of the next round's slice: 16 after round 0 and 24 after round 1.
                int next = 0;
                for (int i = 0; i < cupRound + 1; i++)
                {
                    next += 16 >> i;
                }
                int teams = 16 >> cupRound;
                for (int i = 0; i < teams; i += 2)
                {
                    byte result = playMatch(cupRoundTeams[i], cupRoundTeams[i + 1]);
                    // Result 2 advances the second team; any other result advances the first.
                    cupBracket[next + (i >> 1)] = result != 0 && result != 1 ? cupRoundTeams[i + 1] : cupRoundTeams[i];
                }
                cupRound++;
                if (checkWon() > 0)
                {
                    cupRound = 0;
                    nextMenu = 14;
                    backMenu = 0;
                    return 1;
                }
                if (isEliminated() > 0)
                {
                    // pendingResult keeps the round the player lost in, and cupRound is reset for
                    // a new cup.
                    pendingResult = (byte) (cupRound - 1);
                    cupRound = 0;
                    nextMenu = 15;
                    backMenu = 0;
                    return 1;
                }
                prepareRound();
                break;
            }
            case 4:
                // Every fixture of the league round is played and recorded. After the last round,
                // the table is shown first (menu 17), with the result menu held in pendingResult.
                for (int i = 0; i < teamCount / 2; i++)
                {
                    byte home = leagueFixtures[leagueRound][i << 1];
                    byte away = leagueFixtures[leagueRound][(i << 1) + 1];
                    recordResult(playMatch(home, away), home, away);
                }
                sortTable();
                leagueRound++;
                if (leagueRound >= leagueRounds)
                {
                    if (checkWon() > 0)
                    {
                        pendingResult = 14;
                    }
                    else
                    {
                        pendingResult = 15;
                    }
                    nextMenu = 17;
                    leagueFinished = true;
                    leagueRound = 0;
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private static byte playMatch(byte home, byte away)
    {
        byte result = -1;
        switch (gameMode)
        {
            case 3:
            {
                // A bye, an index past teamCount, loses at once.
                if (home >= teamCount)
                {
                    return 2;
                }
                if (away >= teamCount)
                {
                    return 1;
                }
                if (home != playerTeam && away != playerTeam)
                {
                    result = (byte) (simulateMatch(home, away) == home ? 1 : 2);
                    break;
                }
                // The player's match takes its result from the canvas goals; anything other than a
                // lead for goals[0] counts as 2.
                result = gameCanvas.goals[0] > gameCanvas.goals[1] ? (byte) 1 : (byte) 2;
                break;
            }
            case 4:
            {
                if (home != playerTeam && away != playerTeam)
                {
                    // Other league matches are random, giving 0, 1 or 2.
                    result = (byte) ((gameCanvas.nextRandom() & 0xff) % 3);
                    break;
                }
                if (gameCanvas.goals[0] == gameCanvas.goals[1])
                {
                    return 0;
                }
                result = gameCanvas.goals[0] > gameCanvas.goals[1] ? (byte) 1 : (byte) 2;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Simulates a match between two computer teams from five skill bytes at +22 of each team
     * record and returns the winner's index; a draw is broken by a random comparison.
     */
    private static int simulateMatch(int home, int away)
    {
        int[] score = new int[2];
        int[][] skills = new int[2][5];
        score[0] = 0;
        score[1] = 0;
        int teamsOffset = 24 + teamData[19] * 6;
        int homeSkills = teamsOffset + home * 360 + 22;
        int awaySkills = teamsOffset + away * 360 + 22;
        for (int i = 0; i < 5; i++)
        {
            skills[0][i] = teamData[homeSkills + i];
            skills[1][i] = teamData[awaySkills + i];
        }
        // Each team gets 7 to 14 attacks.
        int attacks = 7 + (gameCanvas.nextRandom() & 7);
        for (int team = 0; team < 2; team++)
        {
            int side = team;
            int zone = 2;
            for (int i = 0; i < attacks; i++)
            {
                // The attacking side's skill in the current zone plus 2 to 9 is compared with the
                // defending side's skill in the mirrored zone plus 0 to 7; success moves the
                // attack up a zone.
                int attack = skills[side][zone] + (gameCanvas.nextRandom() >> 7 & 7) + 2;
                int defence = skills[side ^ 1][4 - zone];
                if (attack >= defence + (gameCanvas.nextRandom() & 7))
                {
                    // Zone 5 is a shot. An eight-bit random value above 64 scores and restarts
                    // play from zone 2, otherwise play resumes at zone 1; either way possession
                    // changes.
                    if (++zone == 5)
                    {
                        if ((gameCanvas.nextRandom() >> 9 & 0xff) > 64)
                        {
                            score[team]++;
                            zone = 2;
                        }
                        else
                        {
                            zone = 1;
                        }
                        side ^= 1;
                    }
                }
                else
                {
                    // A failed attack hands the ball over at the mirrored zone, which is at least
                    // zone 1.
                    side ^= 1;
                    zone = 4 - zone;
                    if (zone <= 0)
                    {
                        zone = 1;
                    }
                }
            }
        }
        if (score[0] == score[1])
        {
            int homeChance = score[0] + (gameCanvas.nextRandom() >> 7 & 7);
            if (homeChance > score[1] + (gameCanvas.nextRandom() & 7))
            {
                score[0]++;
            }
            else
            {
                score[1]++;
            }
        }
        System.gc();
        return score[0] > score[1] ? home : away;
    }

    /**
     * Draws the league table under a fixed header: rows of alternating colour, lines at the
     * promotion and relegation boundaries, the player's row in palette 3, and columns for
     * position, name and table columns 0 to 4.
     */
    private static void paintTable(Graphics g, int x, int y)
    {
        int offsetX = 0;
        // The horizontal scroll is scaled to 120/256 of the menu's offset, so an x of -88 gives
        // -42.
        int scrollOffset = x * 120 >> 8;
        int top = 48;
        // Rows are lineHeights[2] / 2 + 1 apart, which is 13 for a height of 24, and scroll up by
        // that amount per scrollLine.
        int rowsY = top - scrollLine * ((lineHeights[2] >> 1) + 1);
        if (scrollLine == 0)
        {
            rowsY = top;
        }
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        measureColumns(fonts[0], standingsColumns);
        for (int row = 0; row < teamCount; row++)
        {
            g.setClip(0, 14, 176, 198);
            int rowY = rowsY + ((lineHeights[2] >> 1) + 1) * row;
            // Rows partly off the screen are skipped.
            if (rowY >= 0 && rowY + ((lineHeights[2] >> 1) + 1) <= 204)
            {
                if ((row & 1) == 0)
                {
                    g.setColor(6385532);
                }
                else
                {
                    g.setColor(8490134);
                }
                g.fillRect(0, rowsY + ((lineHeights[2] >> 1) + 1) * row, 176, (lineHeights[2] >> 1) + 1);
                // Lines mark the first row below the promotion places and the first relegated row.
                if (row == promotionCount)
                {
                    g.setColor(16711680);
                    g.fillRect(0, rowsY + ((lineHeights[2] >> 1) + 1) * row, 176, 1);
                }
                if (row == teamCount - relegationCount)
                {
                    g.setColor(16711680);
                    g.fillRect(0, rowsY + ((lineHeights[2] >> 1) + 1) * row, 176, 1);
                }
                if (tableOrder[teamCount + 1 - (row + 1)] == playerTeam)
                {
                    fontPalette = 3;
                }
                else
                {
                    fontPalette = 1;
                }
                int textOffsetY = 0;
                // Columns stop once they would start past the right edge.
                for (int column = 0; column < 7 && scrollOffset + offsetX + columnPositions[column] <= 176; column++)
                {
                    byte[] cell;
                    if (column == 0)
                    {
                        cell = toBytes(new String("" + (row + 1)));
                    }
                    else if (column == 1)
                    {
                        cell = toBytes(teamNames[teamPack][tableOrder[teamCount + 1 - (row + 1)]]);
                    }
                    else
                    {
                        cell = toBytes(new String("" + leagueTable[tableOrder[teamCount + 1 - (row + 1)]][column - 2]));
                    }
                    drawText(g, cell, 0, cell.length, scrollOffset + offsetX + columnPositions[column], rowsY + ((lineHeights[2] >> 1) + 1) * row - 3 + textOffsetY, 20);
                }
            }
        }
        // The header is drawn after the rows, so scrolled rows pass under it.
        fontPalette = 0;
        g.setClip(0, 0, 176, 204);
        g.setColor(9184276);
        g.fillRect(0, 16, 88, 16);
        g.setColor(6848664);
        g.fillRect(88, 16, 88, 17);
        g.setColor(0);
        g.fillRect(0, 0, 176, 16);
        g.setColor(16777215);
        g.fillRect(0, 16, 176, 1);
        g.fillRect(0, 32, 88, 1);
        g.drawImage(menuImages[2], 88, 16, 20);
        g.drawImage(menuImages[3], 88, 16, 20);
        g.drawImage(menuImages[0], 176, 2, 8 | 0x10);
        g.setColor(0);
        g.fillRect(0, 33, 176, 14);
        for (int column = 0; column < 7; column++)
        {
            drawTextAt(g, getText(17, column), scrollOffset + offsetX + columnPositions[column], 31, 20);
        }
        fontPalette = 2;
        byte[] name = toBytes(packNames[teamPack]);
        drawText(g, name, 0, name.length, 4, 14, 20);
    }

    /**
     * Draws the bracket as five columns 140 pixels apart, with boxes 24 high joined by connector
     * lines. Box spacing doubles each round (48, 96, 192, 384), and each round starts halfway
     * between the pair feeding it, at offsets 0, 24, 72, 168 and 360.
     */
    private static void paintBracket(Graphics g, int x, int y)
    {
        int top = y + scrollLine * ((lineHeights[fontPalette] >> 1) + 1) - (768 / (lineHeights[2] >> 1) - 2) * lineHeights[fontPalette];
        x += 15;
        int slot = 0;
        int roundOffsetY = 0;
        int roundX = 0;
        for (int round = 0; round < 5; round++)
        {
            int spacing = 24 + ((1 << round + 1) - 1) * 24;
            int matches = 16 >> round;
            for (int i = 0; i < matches; i++)
            {
                int boxY = top + roundOffsetY + i * spacing;
                g.setColor(0);
                g.fillRoundRect(x + roundX, boxY, 110, 24, 5, 5);
                // The player's box is filled with the highlight colour and its name drawn in
                // palette 2.
                if (cupBracket[slot + i] == playerTeam)
                {
                    g.setColor(9184276);
                    fontPalette = 2;
                }
                else
                {
                    g.setColor(6319228);
                    fontPalette = 1;
                }
                g.fillRoundRect(x + roundX + 4, boxY + 4, 102, 16, 5, 5);
                // Empty slots (-1) draw only the box; indexes past teamCount show as a bye.
                if (cupBracket[slot + i] >= 0)
                {
                    byte[] name;
                    if (cupBracket[slot + i] >= teamCount)
                    {
                        name = toBytes(new String(" ----- "));
                    }
                    else
                    {
                        name = toBytes(teamNames[teamPack][cupBracket[slot + i]]);
                    }
                    int length = 0;
                    while (length < 15 && length < name.length && name[length++] != 0)
                    {
                    }
                    drawText(g, name, 0, length, x + roundX + 55, boxY + (12 - (lineHeights[0] >> 1)), 17);
                    g.setClip(0, 0, 176, 204);
                }
                // The vertical connector runs from each even box to its partner, and short stubs
                // link the boxes to the next round.
                if ((i & 1) == 0 && round < 4)
                {
                    g.setColor(0);
                    g.fillRect(x + roundX + 110 + 15 - 1, boxY + 12 - 1, 3, spacing + 1 + 2);
                    g.setColor(16777215);
                    g.fillRect(x + roundX + 110 + 15, boxY + 12, 1, spacing + 1);
                }
                if (round > 0)
                {
                    g.setColor(0);
                    g.fillRect(x + roundX - 15 + 1, boxY + 12 - 1, 15, 3);
                    g.setColor(16777215);
                    g.fillRect(x + roundX - 15, boxY + 12, 15, 1);
                }
                if (round < 4)
                {
                    g.setColor(0);
                    g.fillRect(x + roundX + 110, boxY + 12 - 1, 15, 3);
                    g.setColor(16777215);
                    g.fillRect(x + roundX + 110, boxY + 12, 15, 1);
                }
            }
            roundOffsetY = ((1 << round + 1) - 1) * 24;
            roundX += 140;
            slot += 16 >> round;
        }
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 16);
        // Round titles from list 2 run along the top, spaced by scrollStep.
        for (int round = 0; round < 5; round++)
        {
            drawTextAt(g, getText(2, round), x + round * scrollStep + 55, 0, 17);
        }
    }

    // every run of characters other than 'x' starts a column
    private static void measureColumns(Font font, String layout)
    {
        // For a layout "xx8xx9", the columns start at the widths of "xx" and "xx8xx".
        int column = 0;
        boolean inColumn = false;
        for (int i = 0; i < layout.length(); i++)
        {
            if (layout.charAt(i) != 'x')
            {
                if (!inColumn)
                {
                    columnPositions[column++] = textWidth(layout.getBytes(), 0, i);
                    inColumn = true;
                }
            }
            else
            {
                inColumn = false;
            }
        }
    }

    /**
     * Reads the single saved record into the settings and competition state. Returns 1 whenever
     * the store opened, even if reading stopped partway, which leaves the remaining fields as they
     * were; returns 0 when there is no store.
     */
    private static int loadSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("FIFA2006IED", false);
            // Layout: four option bytes; the league round, pack, competition and target; four
            // big-endian ints; 5 * 32 fixture bytes; 32 * 6 four-byte table values; the cup round
            // and pack; the cup team; 32 bracket bytes; 16 round teams; and two 16-byte lineups.
            // That is 1038 bytes in all, inside the 1524-byte record.
            byte[] data = new byte[1524];
            // The first record the enumeration returns is the one read.
            store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0);
            int offset = 0;
            soundOn = data[offset++] & 0xff;
            difficulty = data[offset++] & 0xff;
            difficultyBonus = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
            matchLength = data[offset++] & 0xff;
            // Signed, so -1 (no language chosen yet) comes back as -1.
            language = data[offset++];
            leagueRound = (byte) (data[offset++] & 0xff);
            leaguePack = (byte) (data[offset++] & 0xff);
            competition = data[offset++] & 0xff;
            // The saved target replaces the pack's value for the saved competition.
            targetPositions[competition] = (byte) (data[offset++] & 0xff);
            leagueTeam = readBigEndian(data, offset);
            offset += 4;
            leagueRounds = readBigEndian(data, offset);
            offset += 4;
            teamCount = readBigEndian(data, offset);
            offset += 4;
            leagueSize = readBigEndian(data, offset);
            offset += 4;
            for (int i = 0; i < 5; i++)
            {
                System.arraycopy(data, offset, leagueFixtures[i], 0, 32);
                offset += 32;
            }
            for (int i = 0; i < 32; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    leagueTable[i][j] = (short) (readBigEndian(data, offset) & 0xffff);
                    offset += 4;
                }
            }
            // tableOrder is rebuilt from the loaded table.
            sortTable();
            cupRound = (byte) (data[offset++] & 0xff);
            cupPack = (byte) (data[offset++] & 0xff);
            cupTeam = readBigEndian(data, offset);
            offset += 4;
            System.arraycopy(data, offset, cupBracket, 0, 32);
            offset += 32;
            System.arraycopy(data, offset, cupRoundTeams, 0, 16);
            offset += 16;
            System.arraycopy(data, offset, leagueLineup, 0, 16);
            offset += 16;
            System.arraycopy(data, offset, cupLineup, 0, 16);
            offset += 16;
        }
        catch (Exception e)
        {
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Deletes the store and writes a fresh one holding a single record in the layout loadSettings
     * reads; any step that throws is skipped.
     */
    public static void saveSettings()
    {
        RecordStore store = null;
        System.gc();
        byte[] data = new byte[1524];
        try
        {
            // Deleting first means each save leaves one record rather than adding another.
            RecordStore.deleteRecordStore("FIFA2006IED");
        }
        catch (Exception e)
        {
        }
        try
        {
            int offset = 0;
            data[offset++] = (byte) soundOn;
            data[offset++] = (byte) difficulty;
            data[offset++] = (byte) matchLength;
            data[offset++] = (byte) language;
            data[offset++] = leagueRound;
            data[offset++] = leaguePack;
            data[offset++] = (byte) competition;
            data[offset++] = targetPositions[competition];
            writeBigEndian(data, offset, leagueTeam);
            offset += 4;
            writeBigEndian(data, offset, leagueRounds);
            offset += 4;
            writeBigEndian(data, offset, teamCount);
            offset += 4;
            writeBigEndian(data, offset, leagueSize);
            offset += 4;
            for (int i = 0; i < 5; i++)
            {
                System.arraycopy(leagueFixtures[i], 0, data, offset, 32);
                offset += 32;
            }
            for (int i = 0; i < 32; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    writeBigEndian(data, offset, leagueTable[i][j]);
                    offset += 4;
                }
            }
            data[offset++] = cupRound;
            data[offset++] = cupPack;
            writeBigEndian(data, offset, cupTeam);
            offset += 4;
            System.arraycopy(cupBracket, 0, data, offset, 32);
            offset += 32;
            System.arraycopy(cupRoundTeams, 0, data, offset, 16);
            offset += 16;
            System.arraycopy(leagueLineup, 0, data, offset, 16);
            offset += 16;
            System.arraycopy(cupLineup, 0, data, offset, 16);
            offset += 16;
        }
        catch (Exception e)
        {
        }
        try
        {
            store = RecordStore.openRecordStore("FIFA2006IED", true);
            store.addRecord(data, 0, 1524);
        }
        catch (Exception e)
        {
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }
}
