import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and resume in a quick match, and the cheat codes typed in the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMainMenu();
        MatchTest.quickMatch();
    }

    static int minute() throws Exception
    {
        return Game.get(GameCanvas.class, "minute");
    }

    /** Left soft key in the match: the pause menu. */
    static void pause() throws Exception
    {
        Game.canvas.keyPressed(Game.LEFT_SOFT);
        Game.waitFor(23, 10000);
    }

    /** Resume (item 0) and wait for the match to run again. */
    static void resume() throws Exception
    {
        Game.resume();
        Game.kickOff();
    }

    @Test
    public void a_resumeContinuesAtTheSameMinute() throws Exception
    {
        // fire takes the kick-offs and restarts that stop the clock until the player kicks
        Game.tapFireUntil(() -> minute() >= 2, 60000, "minute 2");
        pause();
        int paused = minute();
        Thread.sleep(5000);
        resume();
        assertEquals(paused, minute());
    }

    @Test
    public void b_cheatCodeRecognisedOnlyWhenComplete() throws Exception
    {
        int timer = GameCanvas.matchTimer;
        // 2 2 4 6 8 2 with one wrong key: nothing changes
        pause();
        Game.press('2', '2', '4', '6', '6', '2');
        resume();
        assertFalse(GameScreen.cheats[0]);
        assertEquals(timer, GameCanvas.matchTimer);
        // 2 2 2 2 8 2: the opponents are frozen on resume
        pause();
        Game.press('2', '2', '2', '2', '8', '2');
        resume();
        for (int i = 0; i < 11; i++)
        {
            assertEquals(1, GameCanvas.units[1][i][34] & 0xff);
        }
    }
}
