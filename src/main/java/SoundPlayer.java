import javax.microedition.media.control.VolumeControl;

/** The thread that plays the game's sounds, apart from the game loop. */
public final class SoundPlayer implements Runnable {

    /**
     * Shared stop flag: set true when run starts and cleared by stop(), so a thread started after
     * stop() runs again and one stop() ends every running player.
     */
    public static volatile boolean running;

    /** Starts the sound thread. */
    public SoundPlayer() {
        new Thread(this).start();
    }

    /**
     * Stops the sound thread by clearing its running flag.
     */
    public static void stop() {
        running = false;
    }

    /**
     * The sound thread's main loop.
     */
    public final void run() {
        running = true;
        while (running) {
            if (GameCanvas.soundPending) {
                // Index and loop count are read before the flag is cleared, so a request posted
                // meanwhile is kept for the next pass, not lost.
                int sound = GameCanvas.currentSound;
                int loops = GameCanvas.soundLoop;
                GameCanvas.soundPending = false;

                // Negative index or sound off drops the request without stopping current sounds.
                if (GameCanvas.soundEnabled && sound >= 0) {
                    GameCanvas.stopSound();
                    try {
                        if (GameCanvas.soundPlayers[sound] != null) {
                            VolumeControl vc = (VolumeControl) GameCanvas.soundPlayers[sound].getControl("VolumeControl");
                            vc.setLevel(75);
                            GameCanvas.soundPlayers[sound].setLoopCount(loops);
                            GameCanvas.soundPlayers[sound].start();
                            GameCanvas.activePlayer = sound;
                        }
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            } else {
                // Busy wait: yield gives other threads the CPU while no sound is pending.
                Thread.yield();
            }
        }
    }
}
