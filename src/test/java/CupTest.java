import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cup through the menus: the draw, a round won, elimination, byes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMainMenu();
    }

    static byte[] bracket() throws Exception
    {
        return (byte[]) Game.object(GameScreen.class, "cupBracket");
    }

    /** Each pair of the first round sends one of its two teams on; a bye never goes on. */
    static void assertFirstRoundDecided(int teams) throws Exception
    {
        byte[] bracket = bracket();
        for (int i = 0; i < 16; i += 2)
        {
            byte winner = bracket[16 + i / 2];
            assertTrue(winner == bracket[i] || winner == bracket[i + 1]);
            if (bracket[i] >= teams ^ bracket[i + 1] >= teams)
            {
                assertTrue(winner < teams);
            }
        }
    }

    @Test
    public void a_drawRoundWonThenElimination() throws Exception
    {
        Game.choosePlay(3, 11);
        Game.press(Game.FIRE);
        Game.waitFor(7, 5000);
        byte[] bracket = bracket();
        boolean[] seen = new boolean[32];
        for (int i = 0; i < 16; i++)
        {
            assertTrue(!seen[bracket[i]]);
            seen[bracket[i]] = true;
        }
        assertTrue(seen[GameScreen.playerTeam]);
        // a pair of computer teams is decided on their skills: team 23 beats the weaker 27 mostly
        Method simulate = Game.method(GameScreen.class, "simulateMatch", int.class, int.class);
        int wins = 0;
        for (int i = 0; i < 300; i++)
        {
            wins += (Integer) simulate.invoke(null, 27, 23) == 23 ? 1 : 0;
        }
        assertTrue(wins + " of 300", wins > 195);
        Game.playAndWin(true);
        Game.waitFor(7, 10000);
        assertEquals(1, Game.get(GameScreen.class, "cupRound"));
        assertFirstRoundDecided(32);
        Game.playAndWin(false);
        Game.waitFor(15, 10000);
        assertEquals(0, Game.get(GameScreen.class, "cupRound"));
        assertEquals(1, Game.get(GameScreen.class, "pendingResult"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(0, 5000);
    }

    @Test
    public void b_byesInASmallPack() throws Exception
    {
        // the stand-in's 12-team pack stored as a download, picked in the cup's pack item
        GameScreen.contentManager.saveRecord(Files.readAllBytes(Paths.get("stubs/packs/legends.pack")));
        GameScreen.loadTeamPack(0);
        Game.choosePlay(3, 11);
        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitFor(7, 5000);
        assertEquals(1, GameScreen.teamPack);
        int byes = 0;
        for (int i = 0; i < 16; i++)
        {
            byes += bracket()[i] >= 12 ? 1 : 0;
        }
        assertEquals(4, byes);
        Game.playAndWin(true);
        assertFirstRoundDecided(12);
    }

    @Test
    public void c_newCupOverARunningOne() throws Exception
    {
        // the cup's menu 7, back to Play, back to the main menu
        Game.waitFor(7, 10000);
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.waitFor(0, 5000);
        Game.choosePlay(3, 1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(11, 5000);
        assertEquals(0, Game.get(GameScreen.class, "cupRound"));
    }
}
