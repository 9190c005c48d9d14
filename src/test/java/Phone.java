import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Runs the real game in MicroEmulator's headless launcher, as `mvn exec:exec` runs it in a window
 * (same MIDlet, JAD and 208x208 screen; the record store is kept in memory), and reaches
 * GameCanvas by reflection in the MIDlet's class loader. One game per JVM: surefire forks a JVM
 * for each test class.
 */
final class Phone {
    /**
     * Key codes as the emulated phone passes them to keyPressed; mapKeyCode turns each into a bit
     * of inputMask.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /**
     * Timeout in ms for every wait (90 s), long enough for a slow emulator start.
     */
    static final long LONG = 90000;
    static Class<?> game;
    /** Every mode the game thread has been seen in, in order (polled every few ms). */
    static final List<Integer> modes = new CopyOnWriteArrayList<>();
    private static Object canvas;

    private Phone() {
    }

    /** Starts the MIDlet once and waits for its canvas. */
    static synchronized void start() throws Exception {
        // Later calls return at once, and synchronized keeps two callers from launching two
        // emulators in one JVM.
        if (game != null) {
            return;
        }
        // Set before the emulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "208", "208",
            "--appclasspath", "target/classes", "GameMidlet", "--propertiesjad", "game.jad"});
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null, LONG);
        // The test's own class loader could load a separate copy of GameCanvas whose statics the
        // running game never touches.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        until("the canvas exists", () -> get("instance") != null, LONG);
        canvas = get("instance");
        Thread watch = new Thread(() -> {
            while (true) {
                int m = i("mode");
                // Only changes are recorded, so a mode held for many polls appears once; a mode
                // that lasts less than one poll can be missed.
                if (modes.isEmpty() || modes.get(modes.size() - 1) != m) {
                    modes.add(m);
                }
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so the endless poll does not keep the JVM alive after the tests.
        watch.setDaemon(true);
        watch.start();
    }

    /** Boots as a player does: logo, sound prompt (yes or no), loading, a key, main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        // Mode 5 is the sound prompt: the left soft key answers yes, the right no.
        waitMode(5);
        key(sound ? LSOFT : RSOFT);
        // A loadProgress of -2 in mode 1 means loading is done and a key is awaited.
        until("the loading screen asks for a key", () -> i("mode") == 1 && i("loadProgress") == -2, LONG);
        key(FIRE);
        waitMode(2);
    }

    /** New game from the main menu's first entry, through the level's title card into play. */
    static void newGame() throws Exception {
        key(FIRE);
        waitMode(4);
        until("the title card takes keys", () -> i("activeScreen") == 10 && i("titlePhase") == 1 && i("titleDelay") == 0, LONG);
        key(FIRE);
        until("play starts", () -> i("activeScreen") == 0, LONG);
    }

    /**
     * Enters level p as the exit of the level before it does (enterScreen(p, 40, 120, 3), every
     * level's arrival point), ends the loader's wait with a key as a player may, and plays on
     * through the level's title card or fade-in until play starts.
     */
    static void toLevel(int p) throws Exception {
        // The loop is paused so it never runs a frame while enterScreen swaps the level state from
        // this thread.
        pause();
        call("enterScreen", p, 40, 120, 3);
        resume();
        endLoading();
        // Only levels that open on a title card (screen 10) need a key; a fade-in ends by itself.
        if (i("activeScreen") == 10) {
            until("the title card takes keys", () -> i("titlePhase") == 1 && i("titleDelay") == 0, LONG);
            key(FIRE);
        }
        until("play starts", () -> i("activeScreen") == 0, LONG);
    }

    /** While a level loads (mode 10), a key ends the loader's wait, as a player may; returns in play (mode 4). */
    static void endLoading() throws Exception {
        until("the level loads", () -> {
            // Keys are pressed only while mode 10 lasts, so once play starts no extra FIRE reaches
            // it.
            if (i("mode") == 10) {
                try {
                    call("keyPressed", FIRE);
                    frames(1);
                    call("keyReleased", FIRE);
                } catch (Exception e) {
                    // A BooleanSupplier cannot throw checked exceptions, so they are wrapped.
                    throw new IllegalStateException(e);
                }
            }
            return i("mode") == 4;
        }, LONG);
    }

    /** On the failure screen: a key retries the level from its checkpoint, as a player does; returns in play. */
    static void retry() throws Exception {
        // Keys sent before screenTimer passes 6 are not taken by the failure screen.
        until("the failure screen takes keys", () -> i("screenTimer") > 6, LONG);
        key(FIRE);
        waitMode(10);
        endLoading();
        until("play again", () -> i("activeScreen") == 0, LONG);
    }

    static Object get(String name) {
        try {
            // Static fields of GameCanvas only: get(null) reads no instance field.
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int i(String name) {
        // Through Number, so byte, short and int fields all read as int.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Calls the method of that name and argument count (on the canvas if not static). Through a
     * method handle: core reflection would, after a few calls, define an accessor class in the
     * MIDlet's class loader, which cannot load it.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // The first method that matches on name and argument count is used; overloads with
                // the same count are not told apart.
                MethodHandle h = MethodHandles.privateLookupIn(game, MethodHandles.lookup()).unreflect(m);
                if (!Modifier.isStatic(m.getModifiers())) {
                    h = h.bindTo(canvas);
                }
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /** Stops the game loop between frames (it then only yields), for calls made from the test. */
    static void pause() throws Exception {
        set("paused", true);
        // One-element arrays, because the lambda cannot assign captured locals.
        long[] last = {-1};
        long[] since = {0};
        // The frame in progress when the flag is set may still finish, so this waits until
        // animTick has not changed for 300 ms.
        until("the loop stops", () -> {
            long t = i("animTick");
            if (t != last[0]) {
                last[0] = t;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 300;
        }, LONG);
    }

    static void resume() throws Exception {
        set("paused", false);
        // One frame, so the loop is running again before the caller goes on.
        frames(1);
    }

    /** Paints the current mode as renderGame does, but lets the painter's exceptions through. */
    static void draw() throws Exception {
        // The caller's paused state is kept: draw resumes only if the loop was running before.
        boolean wasPaused = (Boolean) get("paused");
        pause();
        // Indexed by mode, up to 101; a mode with no painter gives a null name and so a
        // NoSuchMethodException.
        String[] painter = new String[102];
        painter[0] = "paintSplash";
        painter[1] = "paintStartupScreen";
        painter[2] = "paintMenuScreen";
        painter[4] = "renderFrame";
        painter[5] = "paintConfirmDialog";
        painter[6] = "paintMenuScreen";
        painter[10] = "paintLevelLoading";
        painter[23] = "paintInfoPages";
        painter[24] = "drawMessageScreen";
        painter[100] = "paintEndingScreen";
        painter[101] = "paintImage";
        call(painter[i("mode")], get("frameGraphics"));
        if (!wasPaused) {
            resume();
        }
    }

    /** Waits until the game thread has run n more frames. */
    static void frames(int n) throws Exception {
        // Counted from the tick now, so a frame already in progress counts: at animTick 40,
        // frames(1) returns at 41.
        long end = i("animTick") + n;
        until(n + " frames pass", () -> i("animTick") >= end, LONG);
    }

    /**
     * Holds a key for n frames. A press the game has not taken into its held keys within a few
     * frames (dropped during an input lock, or lost to the game thread clearing its pending
     * presses as the phone's event came in) is pressed again, as a player would.
     */
    static void hold(int code, int n) throws Exception {
        int bit = (Integer) call("mapKeyCode", code);
        // Each press gets 3 frames to show in inputMask; after 5 tries the key is held anyway,
        // with no failure.
        for (int tries = 0; tries < 5; tries++) {
            call("keyPressed", code);
            long end = i("animTick") + 3;
            until("a frame takes the key", () -> (i("inputMask") & bit) != 0 || i("animTick") >= end, LONG);
            if ((i("inputMask") & bit) != 0) {
                break;
            }
        }
        frames(n);
        call("keyReleased", code);
        // Two frames after the release, so the game has seen it before the next step.
        frames(2);
    }

    /** Presses a key until a frame takes it into the held keys (a press during an input lock is dropped). */
    static void press(int code) throws Exception {
        int bit = (Integer) call("mapKeyCode", code);
        // The held bit is checked before each press, so a key already held is not pressed again.
        for (int tries = 0; tries < 5 && (i("inputMask") & bit) == 0; tries++) {
            call("keyPressed", code);
            long end = i("animTick") + 3;
            until("a frame takes the key", () -> (i("inputMask") & bit) != 0 || i("animTick") >= end, LONG);
        }
    }

    /** Holds a key until cond holds (checked every frame), at most n frames; true if it held. */
    static boolean walkUntil(int code, BooleanSupplier cond, int n) throws Exception {
        press(code);
        try {
            for (int f = 0; f < n; f++) {
                if (cond.getAsBoolean()) {
                    return true;
                }
                frames(1);
            }
            // cond is checked once more after the last frame: n frames give n + 1 checks.
            return cond.getAsBoolean();
        } finally {
            call("keyReleased", code);
            frames(2);
        }
    }

    /** Presses and releases keys as the phone delivers them, each seen by its own frames. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // past the game's double-press window (repeatTimer, 5 frames)
            hold(code, 2);
            frames(5);
        }
    }

    static void until(String what, BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // cond is checked before the clock, so a condition met at the deadline still passes.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (mode " + get("mode")
                    + ", screen " + get("activeScreen") + ")");
            }
            Thread.sleep(5);
        }
    }

    static void waitMode(int mode) throws Exception {
        until("mode " + mode, () -> i("mode") == mode, LONG);
    }
}
