import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, language, options, help, back and exit, as a user reaches them from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // first run: the language menu opens over the main menu
        Game.start();
    }

    @Test
    public void a_languageChosenOnFirstRunOpensTheMainMenu() throws Exception
    {
        // settings saved before a language is chosen still have none after a restart
        GameScreen.saveSettings();
        new GameScreen(Game.canvas);
        assertEquals(-1, GameScreen.language);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(0, 10000);
        assertEquals(1, GameScreen.language);
        // Options > language (last item) back to English, OK
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(4, 5000);
        Game.press(Game.UP, Game.LEFT, Game.LEFT_SOFT);
        Game.waitFor(0, 10000);
        assertEquals(0, GameScreen.language);
    }

    @Test
    public void b_optionKeptAfterRestart() throws Exception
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

    @Test
    public void c_helpTopicOpensItsPage() throws Exception
    {
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(28, 5000);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(29, 5000);
        assertEquals(2, Game.get(GameScreen.class, "helpPage"));
        // element 0 of the page shows help text 32 + topic
        assertEquals(34, GameScreen.menuData[GameScreen.getEntry(29, 2) + 18] & 0xff);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(28, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 5000);
    }

    @Test
    public void d_backOnTheMainMenuStaysThere() throws Exception
    {
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(500);
        Game.waitFor(0, 1000);
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception
    {
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Thread.sleep(1000);
        assertEquals(10, GameCanvas.phase2);
        assertNull(Game.object(GameCanvas.class, "thread"));
    }
}
