import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the MIDlet the phone runs. Its first startApp creates the game canvas,
 * which shows itself and starts the game thread.
 */
public final class GameMidlet extends MIDlet {
    private static GameMidlet midlet;
    private static GameCanvas canvas;

    public GameMidlet() {
        midlet = this;
    }

    public static GameMidlet getMidlet() {
        return midlet;
    }

    public static GameMidlet getInstance() {
        return midlet;
    }

    protected void startApp() {
        // startApp runs again after each pause. Only the first call creates the canvas; later
        // calls bring the existing canvas back to the display.
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.restoreDisplay();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        // Sound stops and the state is flushed before notifyDestroyed ends the MIDlet.
        SoundPlayer.stop();
        GameCanvas.flushState();
        notifyDestroyed();
    }
}
