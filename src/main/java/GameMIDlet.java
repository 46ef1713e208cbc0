/*
 * Runs the game's MIDlet lifecycle: startApp builds the RaceGame canvas once, starts its loop and
 * shows it full screen, pauseApp stops the loop and music, and both destroyApp and exitApp save
 * the player before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    public Display display = null;
    private RaceGame gameCanvas = null;

    public final void startApp() {
        display = Display.getDisplay(this);
        try {
            // The canvas is kept across pauses, so a resume restarts the same game instead of a
            // new one.
            if (gameCanvas == null) {
                gameCanvas = new RaceGame(this);
            }
            gameCanvas.startLoop();
            gameCanvas.setFullScreenMode(true);
            display.setCurrent(gameCanvas);
        } catch (Exception e) {
            // The game cannot run without its canvas, so the MIDlet ends here rather than show nothing.
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public final void pauseApp() {
        gameCanvas.stopLoop();

        gameCanvas.stopMusic();

    }

    public final void destroyApp(boolean unconditional) {
        exitApp();
    }

    public final void exitApp() {

        // Saving comes first because nothing runs after notifyDestroyed.
        GameScreen.savePlayer();
        notifyDestroyed();
    }

}
