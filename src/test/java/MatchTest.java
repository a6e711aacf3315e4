import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick matches through the canvas's own frame loop, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMainMenu();
    }

    /** Main > Play > Quick Match > Play, then fire until the kick-off is taken and play runs. */
    static void quickMatch() throws Exception
    {
        Game.choosePlay(1, 7);
        Game.press(Game.FIRE);
        Game.kickOff();
    }

    static int[] goals() throws Exception
    {
        return new int[] {GameScreen.matchStats[0], GameScreen.matchStats[1]};
    }

    /** Puts the ball just over the top goal line at x and lets the frame loop judge it. */
    static void ballOverLine(int x) throws Exception
    {
        Game.kickOff();
        // the goal line is judged only once a frame of play has armed it
        while (Game.get(GameCanvas.class, "injuryTimer") != 1)
        {
            Thread.sleep(20);
        }
        Game.canvas.stopThread();
        Thread.sleep(300);
        int[] ball = (int[]) Game.object(GameCanvas.class, "playerState");
        ball[0] = x << 16;
        ball[1] = -(2 << 16);
        ball[2] = 0;
        ball[3] = ball[4] = ball[5] = 0;
        Game.canvas.startThread();
        long end = System.currentTimeMillis() + 5000;
        while (Game.get(GameCanvas.class, "stateFlags") == 4096 && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
    }

    @Test
    public void a_goalCountsOnlyBetweenThePosts() throws Exception
    {
        quickMatch();
        ballOverLine(48);
        int[] goals = goals();
        assertEquals(1, goals[0] + goals[1]);
        assertEquals(goals[0], GameCanvas.spriteData[0][8]);
        assertEquals(goals[1], GameCanvas.spriteData[1][8]);
        ballOverLine(20);
        assertEquals(1, goals()[0] + goals()[1]);
        Game.canvas.keyPressed(Game.LEFT_SOFT);
        Game.waitFor(23, 10000);
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor(0, 10000);
    }

    @Test
    public void b_matchFromKickOffToFullTime() throws Exception
    {
        quickMatch();
        // pause, fast clock (2 2 4 6 8 2), resume
        Game.canvas.keyPressed(Game.LEFT_SOFT);
        Game.waitFor(23, 10000);
        Game.press('2', '2', '4', '6', '8', '2');
        Game.press(Game.UP, Game.UP, Game.UP, Game.FIRE);
        Game.playUntil(22);
        assertEquals(6, GameCanvas.loadingMode);
        Game.press(Game.LEFT_SOFT);
        Game.playUntil(22);
        assertEquals(7, GameCanvas.loadingMode);
        int[] goals = goals();
        assertEquals(goals[0], GameCanvas.spriteData[0][8]);
        assertEquals(goals[1], GameCanvas.spriteData[1][8]);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(0, 10000);
    }

    /** A team's three-letter code in the built-in pack. */
    static String code(int team) throws Exception
    {
        byte[] pack = Files.readAllBytes(Paths.get("src/main/resources/International"));
        return new String(pack, 42 + 360 * team + 27, 3);
    }

    @Test
    public void c_friendlyWithChosenTeams() throws Exception
    {
        // Main > Play > Friendly: home team 0; away starts at 1, one step left skips team 0
        Game.choosePlay(2, 12);
        Game.press(Game.DOWN, Game.DOWN, Game.LEFT, Game.FIRE);
        Game.waitFor(13, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(7, 5000);
        Game.press(Game.FIRE);
        Game.kickOff();
        assertEquals(0, GameScreen.homeTeam);
        assertEquals(31, GameScreen.awayTeam);
        assertEquals(code(0), new String(GameScreen.teamAbbreviations[0], 1, 3));
        assertEquals(code(31), new String(GameScreen.teamAbbreviations[1], 1, 3));
    }

    @Test
    public void d_turnsAimsAndKeeperOrders() throws Exception
    {
        // with the frame loop stopped, the engine's rules are run on the match in play
        Game.canvas.stopThread();
        Thread.sleep(300);
        // a unit facing direction 0 turns one step either way towards its target
        Method turn = Game.method(GameCanvas.class, "turnToward", int[].class, int.class, int.class, int.class);
        int[] unit = new int[37];
        unit[0] = unit[1] = 80 << 16;
        unit[34] = 128;
        unit[35] = 256;
        turn.invoke(null, unit, 100 << 16, 100 << 16, 0);
        assertEquals(4, unit[25]);
        unit[25] = 0;
        turn.invoke(null, unit, 60 << 16, 100 << 16, 0);
        assertEquals(28, unit[25]);
        // an aimed shot leaves the aim where the player set it
        Game.set(GameCanvas.class, "stateFlags", 0x40000);
        Game.set(GameCanvas.class, "aimOffset", 20);
        Method shoot = Game.method(GameCanvas.class, "chooseMove", int[].class, int.class, int.class, boolean.class);
        shoot.invoke(null, GameCanvas.units[0][10], 0, 4, false);
        shoot.invoke(null, GameCanvas.units[0][10], 0, 4, false);
        assertEquals(20, Game.get(GameCanvas.class, "aimOffset"));
        // the opposing keeper's order is counted for its own side
        int[] state = (int[]) Game.object(GameCanvas.class, "playerState");
        state[13] = 0;
        GameCanvas.units[0][0][22] = 1;
        GameCanvas.units[1][0][10] = 4;
        int arrived0 = GameCanvas.spriteData[0][5], arrived1 = GameCanvas.spriteData[1][5];
        GameCanvas.updateAi();
        assertEquals(arrived0, GameCanvas.spriteData[0][5]);
        assertEquals(arrived1 + 1, GameCanvas.spriteData[1][5]);
    }
}
