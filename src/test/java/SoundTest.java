import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound: startSound queues a request, the SoundPlayer thread starts that player with the loop
 * count; stopSound stops it; requests made with sound off are dropped. This machine has no MIDI
 * device, so the players are recording stand-ins put into the game's player table.
 */
public class SoundTest {
    /**
     * These match the Player state values the game checks: REALIZED 200, PREFETCHED 300, STARTED
     * 400.
     */
    static final int STARTED = 400, PREFETCHED = 300, REALIZED = 200;

    /** A Player (as the MIDlet's class loader sees it) that records its calls. */
    static final class Rec {
        /**
         * The game's sound thread writes calls and state while the test thread reads them, hence
         * the concurrent list and the volatile field.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile int state = REALIZED;
        final Object player;

        Rec(boolean started) throws Exception {
            if (started) {
                state = STARTED;
            }
            ClassLoader cl = Phone.game.getClassLoader();
            Class<?> playerType = Phone.get("soundPlayers").getClass().getComponentType();
            // Every VolumeControl method returns the zero of its return type.
            Object volume = Proxy.newProxyInstance(cl,
                new Class<?>[] {cl.loadClass("javax.microedition.media.control.VolumeControl")},
                (p, m, a) -> zero(m.getReturnType()));
            player = Proxy.newProxyInstance(cl, new Class<?>[] {playerType}, (p, m, a) -> {
                String name = m.getName();
                // Object methods are answered without recording, so they add no calls.
                if (name.equals("hashCode") || name.equals("equals") || name.equals("toString")) {
                    // equals is by identity; toString gives "Rec".
                    return name.equals("hashCode") ? 0 : name.equals("equals") ? p == a[0] : "Rec";
                }
                // Records the name plus the first argument, as in "setLoopCount5" or
                // "getControlVolumeControl".
                calls.add(a == null ? name : name + a[0]);
                switch (name) {
                    case "getState":
                        return state;
                    case "start":
                        // start, stop and deallocate move the state as a Player does, so the
                        // game's getState checks see the change.
                        state = STARTED;
                        return null;
                    case "stop":
                        state = PREFETCHED;
                        return null;
                    case "deallocate":
                        state = REALIZED;
                        return null;
                    case "getControl":
                        return volume;
                    default:
                        return zero(m.getReturnType());
                }
            });
        }
    }

    static Object zero(Class<?> type) {
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        // Object and void methods get null.
        return type == boolean.class ? (Object) false : null;
    }

    static Rec put(int index, boolean started) throws Exception {
        Rec r = new Rec(started);
        Array.set(Phone.get("soundPlayers"), index, r.player);
        return r;
    }

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu(true);
        Phone.pause(); // the menu requests its tune on its own; the sound thread keeps running
    }

    @After
    public void quiet() throws Exception {
        // After each test: sound on, no active player, and -2 in currentSound, a value no sound
        // index has, so the next test's request is never taken for a repeat.
        Phone.set("soundEnabled", true);
        Phone.set("activePlayer", -1);
        Phone.set("currentSound", -2);
    }

    @Test
    public void theSoundThreadStartsTheQueuedPlayerAndStopSoundStopsIt() throws Exception {
        Rec r = put(3, false);
        Phone.call("startSound", 3, 5);
        Phone.until("the sound thread starts the player", () -> r.calls.contains("start"), Phone.LONG);
        // The order the game uses: volume control, then loop count (the second argument), then
        // start.
        assertEquals(List.of("getControlVolumeControl", "setLoopCount5", "start"), r.calls);
        assertEquals(3, Phone.i("activePlayer"));
        assertFalse((Boolean) Phone.get("soundPending"));
        r.calls.clear();
        Phone.call("stopSound");
        // stopSound reads the state before stop and again before deallocate.
        assertEquals(List.of("getState", "stop", "getState", "deallocate"), r.calls);
    }

    /** While a sound plays: the same one is not restarted, 0 is never cut, 14 does not cut 14/15. */
    @Test
    public void startSoundLetsSomeSoundsPlayOn() throws Exception {
        // Each pair is {playing, asked}.
        int[][] playingThenAsked = {{7, 7}, {0, 4}, {15, 14}};
        for (int[] c : playingThenAsked) {
            put(c[0], true);
            Phone.set("activePlayer", c[0]);
            Phone.set("currentSound", c[0]);
            Phone.call("startSound", c[1], 1);
            // If no request is queued and currentSound is unchanged, the playing sound went on.
            assertFalse(c[1] + " over " + c[0], (Boolean) Phone.get("soundPending"));
            assertEquals(c[0], Phone.i("currentSound"));
        }
        put(14, true);
        Phone.set("activePlayer", 14);
        Phone.set("currentSound", 14);
        Rec r = put(15, false);
        Phone.call("startSound", 15, 1); // 15 over a playing 14 is allowed
        Phone.until("15 starts", () -> r.calls.contains("start"), Phone.LONG);
    }

    /** Sound off: startSound queues nothing, and the thread drops a request already queued. */
    @Test
    public void soundOffDropsRequests() throws Exception {
        Rec playing = put(2, true);
        Phone.set("activePlayer", 2);
        Rec r = put(4, false);
        Phone.set("soundEnabled", false);
        Phone.call("startSound", 4, 1);
        assertFalse((Boolean) Phone.get("soundPending"));
        Phone.set("currentSound", 4);
        // The request is queued by hand, as if made before sound went off, so the thread's own
        // drop is tested.
        Phone.set("soundPending", true);
        Phone.until("the thread takes the request", () -> !(Boolean) Phone.get("soundPending"), Phone.LONG);
        assertEquals("nothing started", List.of(), r.calls);
        assertEquals("the playing sound is left alone", List.of(), playing.calls);
    }
}
