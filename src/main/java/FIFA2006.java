/*
 * MIDlet entry point: it builds the game canvas, shows it and starts its thread on start, stops
 * the thread on pause, and also releases sound on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2006 extends MIDlet {

    public GameCanvas screen;

    public FIFA2006() {
        Runtime.getRuntime().gc();
        screen = new GameCanvas(this);
    }

    public void startApp() {
        if (screen != null) {
            Display display = Display.getDisplay(this);
            display.setCurrent(screen);
            screen.startThread();
        }
    }

    public void pauseApp() {

        if (screen != null) {
            screen.stopThread();
        }

        if (screen != null) {
            // For these two phase2 values the canvas is marked busy and forced to redraw, and the
            // game data is set to redraw ten frames, so the screen is rebuilt on resume.
            if ((screen.phase2 == 5) ||
                 screen.phase2 == 9) {
                screen.busy = true;
                screen.forceRedraw = true;
            }

            if (screen.gameData != null) {
                screen.gameData.redrawFrames = 10;
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopThread();
        }
        if ((screen != null) && (screen.soundPlayer != null)) {
            screen.soundPlayer.release();
        }
    }
}
