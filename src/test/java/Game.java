import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (memory RMS), as the README's
 * start command does in a window, and drives it with the key codes GameCanvas.keyPressed reads.
 */
class Game
{
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    static GameCanvas canvas;

    static void start() throws Exception
    {
        start("src/main/jad/game.jad");
    }

    static void start(String jad) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "FIFA2006"});
        waitFor(39, 30000);
        canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    /** Starts, chooses English on the first-run language menu and waits for the main menu. */
    static void startToMainMenu() throws Exception
    {
        start();
        press(FIRE);
        waitFor(0, 10000);
    }

    /** From the main menu: Play, then the game mode item `mode` (0..6), to the menu it opens. */
    static void choosePlay(int mode, int menu) throws Exception
    {
        press(FIRE);
        waitFor(3, 5000);
        for (int i = 0; i < mode; i++)
        {
            press(DOWN);
        }
        press(FIRE);
        waitFor(menu, 5000);
    }

    /**
     * Presses one key once the menu is drawn (its first frames swallow soft keys, and a key set
     * while a frame draws can be cleared unread), holds it until a frame has taken it, releases it.
     */
    static void press(int code) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 3000;
        while (GameScreen.redrawFrames > 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        canvas.keyPressed(code);
        end = System.currentTimeMillis() + 2000;
        do
        {
            Thread.sleep(50);
        }
        while (GameCanvas.displayFlags != 0 && System.currentTimeMillis() < end);
        canvas.keyReleased(code);
        Thread.sleep(200);
    }

    static void press(int... codes) throws InterruptedException
    {
        for (int i = 0; i < codes.length; i++)
        {
            press(codes[i]);
        }
    }

    interface Condition
    {
        boolean met() throws Exception;
    }

    /** Taps fire whenever the match runs (kick-offs) until `done`; fails after `millis`. */
    static void tapFireUntil(Condition done, long millis, String what) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!done.met())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError(what + " not reached; menu " + menu() + ", state " + GameCanvas.phase2);
            }
            if (GameCanvas.phase2 == 5)
            {
                canvas.keyPressed(FIRE);
                Thread.sleep(100);
                canvas.keyReleased(FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** Until the kick-off is taken and play runs (state 4096). */
    static void kickOff() throws Exception
    {
        tapFireUntil(() -> get(GameCanvas.class, "stateFlags") == 4096 && GameCanvas.phase2 == 5, 20000, "kick-off");
    }

    /** Until the menu `menu` opens. */
    static void playUntil(int menu) throws Exception
    {
        tapFireUntil(() -> (GameCanvas.phase2 == 2 || GameCanvas.phase2 == 3) && menu() == menu, 30000, "menu " + menu);
    }

    /** Cheat codes: the player's side (canvas side 0) or the opponent one goal up, and the match ends. */
    static final int[] PLAYER_GOAL = {'4', '4', '4', '4', '6', '2'}, OPPONENT_GOAL = {'6', '6', '6', '6', '4', '8'};

    /** From the hub: play, pause, type a cheat code, resume, and leave the full-time menu 22. */
    static void playWithCheat(int... code) throws Exception
    {
        play(code, false);
    }

    /** As playWithCheat, with the cheat code that puts the player's side (or the opponent) a goal up. */
    static void playAndWin(boolean win) throws Exception
    {
        play(null, win);
    }

    private static void play(int[] code, boolean win) throws Exception
    {
        press(FIRE);
        kickOff();
        canvas.keyPressed(LEFT_SOFT);
        waitFor(23, 10000);
        if (code == null)
        {
            code = win ? PLAYER_GOAL : OPPONENT_GOAL;
        }
        press(code);
        resume();
        playUntil(22);
        press(LEFT_SOFT);
        playUntil(22);
        if (GameCanvas.loadingMode != 7)
        {
            throw new AssertionError("not full time");
        }
        press(LEFT_SOFT);
    }

    /** In the pause menu: Resume (item 0). */
    static void resume() throws Exception
    {
        while (get(GameScreen.class, "selectedItem") != 0)
        {
            press(UP);
        }
        press(FIRE);
    }

    static int menu() throws Exception
    {
        return get(GameScreen.class, "currentMenu");
    }

    /** Waits until the menu `menu` is open with the canvas in a menu state (2, or 3 over a match). */
    static boolean waitFor(int menu, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if ((GameCanvas.phase2 == 2 || GameCanvas.phase2 == 3) && menu() == menu)
            {
                return true;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("menu " + menu + " not reached; menu " + menu() + ", state " + GameCanvas.phase2);
    }

    static int get(Class type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(null)).intValue();
    }

    /** A method of the game's own, private or not, to call as the program does. */
    static Method method(Class type, String name, Class... types) throws Exception
    {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    static void set(Class type, String name, int value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    static Object object(Class type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
