/*
 * Plays a league through the menus in one game shared by three tests in name order. a wins a round
 * and checks each team's played count, the winner's points and the table order; b rebuilds
 * GameScreen as a restart would and compares the restored round and table; c jumps to the last
 * round by cheat and checks which result menu the final place opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A league season through the menus: a round played, saved and restored, the season's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMainMenu();
    }

    static short[][] table() throws Exception
    {
        return (short[][]) Game.object(GameScreen.class, "leagueTable");
    }

    static short[][] copy(short[][] table)
    {
        // Each row is cloned because table returns the live array the game updates in place;
        // without the copy, before and after would be the same rows.
        short[][] copy = new short[table.length][];
        for (int i = 0; i < table.length; i++)
        {
            copy[i] = (short[]) table[i].clone();
        }
        return copy;
    }

    @Test
    public void a_roundRecordedAndTableSorted() throws Exception
    {
        // Main > Play > League > pack/team > competition > table > hub
        Game.choosePlay(4, 11);
        Game.press(Game.FIRE);
        Game.waitFor(16, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(17, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(7, 5000);
        // teamData[17] is used as the number of teams.
        int teams = GameScreen.teamData[17];
        short[][] before = copy(table());
        Game.playAndWin(true);
        Game.waitFor(7, 10000);
        assertEquals(1, Game.get(GameScreen.class, "leagueRound"));
        short[][] after = table();
        int player = GameScreen.playerTeam;
        for (int t = 0; t < teams; t++)
        {
            // Column 0 rises by one for every team each round.
            assertEquals(before[t][0] + 1, after[t][0]);
        }
        assertEquals(before[player][4] + 3, after[player][4]);
        int[] order = (int[]) Game.object(GameScreen.class, "tableOrder");
        // tableOrder is read from index 1 to teams with points ascending, so order[teams] is the
        // top team; i + 1 reaches that last index.
        for (int i = 1; i < teams; i++)
        {
            assertTrue(after[order[i]][4] <= after[order[i + 1]][4]);
        }
    }

    @Test
    public void b_savedRoundAndTableRestoredOnRestart() throws Exception
    {
        short[][] saved = copy(table());
        new GameScreen(Game.canvas);
        assertEquals(1, Game.get(GameScreen.class, "leagueRound"));
        assertArrayEquals(saved, table());
    }

    @Test
    public void c_seasonEndsWithTheResultOfTheTargetPlace() throws Exception
    {
        // the hub, where the round's results left it
        Game.waitFor(7, 5000);
        // 8 8 8 8 2 6: jump to the last round
        Game.playWithCheat('8', '8', '8', '8', '2', '6');
        Game.waitFor(17, 10000);
        int[] order = (int[]) Game.object(GameScreen.class, "tableOrder");
        int teams = GameScreen.teamData[17];
        int rank = 1;
        while (order[rank] != GameScreen.playerTeam)
        {
            rank++;
        }
        byte[] targets = (byte[]) Game.object(GameScreen.class, "targetPositions");
        // Place counts from the top: with 20 teams, rank 20 is place 1 and rank 1 is place 20.
        int place = teams + 1 - rank;
        Game.press(Game.LEFT_SOFT);
        // Menu 14 opens when the place reaches the competition's target, 15 otherwise.
        Game.waitFor(place <= targets[GameScreen.competition] ? 14 : 15, 5000);
        assertEquals(0, Game.get(GameScreen.class, "leagueRound"));
    }
}
