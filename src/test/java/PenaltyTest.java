import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Play > Penalties against the computer: kicks alternate until the shoot-out is decided. */
public class PenaltyTest
{
    /** Decided after `kicks` kicks (side 0 kicks first): a lead the other side can no longer make up. */
    static boolean decided(int kicks, int goals0, int goals1)
    {
        if (kicks >= 10)
        {
            return kicks % 2 == 0 && goals0 != goals1;
        }
        int left0 = 5 - (kicks + 1) / 2;
        int left1 = 5 - kicks / 2;
        return goals0 - goals1 > left1 || goals1 - goals0 > left0;
    }

    @Test
    public void shootOutEndsAtItsDecidingKick() throws Exception
    {
        Game.startToMainMenu();
        // Main > Play > Penalties > teams > side > keypad > start
        Game.choosePlay(5, 12);
        Game.press(Game.FIRE);
        Game.waitFor(13, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(40, 5000);
        Game.press(Game.LEFT_SOFT);
        // the player shoots by holding and releasing the right soft key; every judged kick is noted
        List<int[]> judged = new ArrayList<int[]>();
        long end = System.currentTimeMillis() + 300000;
        while (GameCanvas.phase2 != 2 && System.currentTimeMillis() < end)
        {
            // the count is read on both sides of the state, so that it belongs to the judging state
            int kicks = Game.get(GameCanvas.class, "actionCount");
            int state = Game.get(GameCanvas.class, "stateFlags");
            int[] kick = {kicks, GameCanvas.spriteData[0][8], GameCanvas.spriteData[1][8]};
            if (GameCanvas.phase2 == 9 && state == 2048 && kicks == Game.get(GameCanvas.class, "actionCount"))
            {
                // a kick's latest reading is kept: the ball may still cross the line while it is judged
                if (!judged.isEmpty() && judged.get(judged.size() - 1)[0] == kicks)
                {
                    judged.remove(judged.size() - 1);
                }
                judged.add(kick);
            }
            if (GameCanvas.phase2 == 9 && state == 524288 && (kicks & 1) == 1)
            {
                Game.canvas.keyPressed(Game.RIGHT_SOFT);
                Thread.sleep(500);
                Game.canvas.keyReleased(Game.RIGHT_SOFT);
            }
            Thread.sleep(50);
        }
        Game.waitFor(27, 10000);
        // the deciding kick's count and score stay on the result; every earlier kick left it open
        int kicks = Game.get(GameCanvas.class, "actionCount");
        assertTrue(decided(kicks, GameCanvas.spriteData[0][8], GameCanvas.spriteData[1][8]));
        for (int[] kick : judged)
        {
            assertTrue(kick[0] == kicks || !decided(kick[0], kick[1], kick[2]));
        }
        assertTrue(judged.size() > 1);
    }
}
