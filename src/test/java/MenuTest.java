import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        // first run: the language menu; English is the first item
        Game.press(Game.FIRE);
        Game.waitFor(0, 10000);
    }

    @Test
    public void optionKeptAfterRestart() throws Exception
    {
        // Main > Options, difficulty one step up, OK
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(4, 5000);
        Game.press(Game.DOWN, Game.RIGHT, Game.LEFT_SOFT);
        Game.waitFor(0, 5000);
        assertEquals(1, GameScreen.difficulty);
        GameScreen.difficulty = 0;
        new GameScreen(Game.canvas);
        assertEquals(1, GameScreen.difficulty);
        assertEquals(0, GameScreen.language);
    }
}
