import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Squad, formation and tactic before a quick match; substitutions during it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SquadTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMainMenu();
        // Main > Play > Quick Match: the hub
        Game.choosePlay(1, 7);
    }

    static byte[] lineup() throws Exception
    {
        return ((byte[]) Game.object(GameScreen.class, "lineup")).clone();
    }

    /** Moves the selection down (wrapping) to the squad slot and picks it. */
    static void pick(int slot) throws Exception
    {
        while (Game.get(GameScreen.class, "selectedItem") != slot)
        {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    static void swap(int from, int to) throws Exception
    {
        pick(from);
        pick(to);
    }

    @Test
    public void a_lineupFormationAndTacticReachTheMatch() throws Exception
    {
        // hub > Squad: slot 1 and substitute slot 12 swap
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(18, 5000);
        swap(1, 12);
        assertEquals(12, lineup()[1]);
        assertEquals(1, lineup()[12]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(7, 5000);
        // hub > Formation: two steps right, keep; Tactics: three steps right, keep
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(20, 5000);
        Game.press(Game.RIGHT, Game.RIGHT, Game.LEFT_SOFT);
        Game.waitFor(7, 5000);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(21, 5000);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT_SOFT);
        Game.waitFor(7, 5000);
        Game.press(Game.FIRE);
        Game.kickOff();
        assertEquals(12, GameCanvas.units[0][1][36]);
        assertEquals(2, GameCanvas.spriteData[0][1]);
        assertEquals(3, GameCanvas.spriteData[0][2]);
    }

    @Test
    public void b_substitutionRules() throws Exception
    {
        // pause > Subs
        Game.canvas.keyPressed(Game.LEFT_SOFT);
        Game.waitFor(23, 10000);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(19, 5000);
        // a red-carded starter cannot be picked
        GameScreen.playerStatus[lineup()[2]] = 2;
        pick(2);
        assertEquals(-1, Game.get(GameScreen.class, "selectedPlayer"));
        // substitute slot 11 comes on for slot 3; it cannot be used a second time
        byte[] before = lineup();
        swap(3, 11);
        assertEquals(before[11], lineup()[3]);
        before = lineup();
        swap(4, 11);
        assertArrayEquals(before, lineup());
        pick(4);
        // two more substitutions, then a fourth is refused
        swap(4, 12);
        swap(5, 13);
        before = lineup();
        swap(6, 14);
        assertArrayEquals(before, lineup());
        assertEquals(3, Game.get(GameScreen.class, "substitutionCount"));
        // back to the pause menu and resume: the substitutes are on the pitch
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(23, 5000);
        Game.resume();
        Game.kickOff();
        assertEquals(before[3], GameCanvas.units[0][3][36]);
        assertEquals(before[5], GameCanvas.units[0][5][36]);
    }
}
