import javax.microedition.media.control.VolumeControl;

/** Thread que reproduz sons de forma assíncrona. */
public final class SoundPlayer implements Runnable {

    /**
     * Shared stop flag: set true when run starts and cleared by stop(), so a thread started after
     * stop() runs again and one stop() ends every running player.
     */
    public static volatile boolean running;

    /** Inicia a thread de reprodução de sons */
    public SoundPlayer() {
        new Thread(this).start();
    }

    /** 
     * Para a thread de reprodução, alterando o seu estado 
     */
    public static void stop() {
        running = false;
    }

    /**
     * Loop principal da thread de reprodução de sons.
     */
    public final void run() {
        running = true;
        while (running) {
            if (GameCanvas.soundPending) {
                // Index and loop count are read before the flag is cleared, so a request posted
                // meanwhile is kept for the next pass, not lost.
                int tocar = GameCanvas.currentSound;
                int loops = GameCanvas.soundLoop;
                GameCanvas.soundPending = false;

                // Negative index or sound off drops the request without stopping current sounds.
                if (GameCanvas.soundEnabled && tocar >= 0) {
                    GameCanvas.stopSound();
                    try {
                        if (GameCanvas.soundPlayers[tocar] != null) {
                            VolumeControl vc = (VolumeControl) GameCanvas.soundPlayers[tocar].getControl("VolumeControl");
                            vc.setLevel(75);
                            GameCanvas.soundPlayers[tocar].setLoopCount(loops);
                            GameCanvas.soundPlayers[tocar].start();
                            GameCanvas.activePlayer = tocar;
                        }
                    } catch (Exception e) {
                        // Ignorar
                    }
                }
            } else {
                // Busy wait: yield gives other threads the CPU while no sound is pending.
                Thread.yield();
            }
        }
    }
}
