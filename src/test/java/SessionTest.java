import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A session as a player has it, with sound on: the phone hiding the game, the in-game menu, the
 * invincibility code, a level's exit, level select, Exit; then a second start of the MIDlet on the
 * record store the first wrote (as the emulator's launcher starts it again): Continue, erasing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    /** Rows of the in-game menu: resume, restart, sound, help, quit, exit. */
    static final int RESUME = 1, RESTART = 2, SOUND = 3, HELP = 4, QUIT = 5, EXIT = 6;

    /**
     * The tests share one running game and run in name order (a_ to k_). Each starts on the screen
     * the one before left, so renaming a test reorders the session.
     */
    @BeforeClass
    public static void boot() throws Exception {
        // Boots with sound on (true). a_ and c_ wait for a started player and depend on it.
        Phone.toMainMenu(true);
    }

    static int[] pos() {
        // The first field of the player is its position array: x at 0 and y at 1, in pixels
        // shifted left by 8, so 40 << 8 is x 40.
        return (int[]) ((Object[]) Phone.get("player"))[0];
    }

    static int row(int id) throws Exception {
        // Gives the index, in the main menu's row array, of the item with this id. Tests compare
        // it with selectedRow, so they hold whatever row the item ends up on.
        return (Integer) Phone.call("findItem", Phone.get("mainMenu"), id);
    }

    static void inGameMenu(int at) throws Exception {
        // Mode 6 with menuOptions as the current menu is the in-game menu here; at is one of the
        // row constants above.
        assertEquals(6, Phone.i("mode"));
        assertSame(Phone.get("menuOptions"), Phone.get("currentMenu"));
        assertEquals(at, Phone.i("selectedRow"));
    }

    static void onMainMenu() throws Exception {
        assertEquals(2, Phone.i("mode"));
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
        // -1 means nothing is left on the menu stack.
        assertEquals(-1, Phone.i("menuStackTop"));
    }

    /** The confirm screen (mode 5) with its question. */
    static void asks(int text) {
        assertEquals(5, Phone.i("mode"));
        assertEquals(text, Phone.i("confirmTextId"));
    }

    static void waitPlay(int level) throws Exception {
        // The level index and mode 4 show the level is loaded. activeScreen 0 then shows play has
        // begun, and both are needed before reading the start position or sending keys.
        Phone.until("level " + level + " loads", () -> Phone.i("levelIndex") == level && Phone.i("mode") == 4, Phone.LONG);
        Phone.until("play starts", () -> Phone.i("activeScreen") == 0, Phone.LONG);
    }

    /** The phone's player of the sound the game plays last is started. */
    static boolean playing() {
        // A negative index means no player has been started.
        int k = Phone.i("activePlayer");
        if (k < 0) {
            return false;
        }
        Object player = Array.get(Phone.get("soundPlayers"), k);
        try {
            // The Player type is read from the array's component type, so it is the class the
            // MIDlet's class loader gave the game.
            Class<?> type = Phone.get("soundPlayers").getClass().getComponentType(); // Player
            return (Integer) type.getMethod("getState").invoke(player) == 400; // STARTED
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Presses the soft keys once each. Their handlers clear the held keys in the frame that takes
     * them, so Phone.key, seeing no key held, would press again.
     */
    static void soft(int... codes) throws Exception {
        for (int code : codes) {
            // Waits until inputLock is 0 before pressing, so the press is not sent while keys are
            // locked.
            Phone.until("keys are taken", () -> Phone.i("inputLock") == 0, Phone.LONG);
            Phone.call("keyPressed", code);
            // The key is held two frames, and six frames follow the release before the next code
            // or the caller's next step.
            Phone.frames(2);
            Phone.call("keyReleased", code);
            Phone.frames(6);
        }
    }

    static void type(int... codes) throws Exception {
        for (int code : codes) {
            Phone.hold(code, 1); // each within the 10 frames the code waits for the next key
        }
    }

    /** In play: the in-game menu's quit, confirmed. */
    static void quitToMainMenu() throws Exception {
        // Four downs from Resume (row 1) reach Quit (row 5). The left soft key answers yes, the
        // right one no.
        soft(Phone.RSOFT);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        soft(Phone.LSOFT);
        Phone.waitMode(2);
    }

    /** The phone hides the game in play: the loop and the tune stop; shown again, the in-game menu waits. */
    @Test
    public void a_hidingStopsTheGameAndItsSoundShowingBringsTheMenu() throws Exception {
        Phone.newGame();
        Phone.until("the level's tune plays", SessionTest::playing, Phone.LONG);
        Phone.call("hideNotify"); // the phone covers the game (a call comes in)
        // If animTick stays the same over half a second, the loop has stopped, not just slowed.
        long tick = Phone.i("animTick");
        Thread.sleep(500);
        assertEquals("the loop stands", tick, Phone.i("animTick"));
        assertFalse("the sound stops", playing());
        // Play mode (4) stays while hidden; only showNotify opens the menu.
        assertEquals(4, Phone.i("mode"));
        Phone.call("showNotify");
        Phone.until("the in-game menu opens", () -> Phone.i("mode") == 6, Phone.LONG);
        inGameMenu(RESUME);
    }

    /** In-game menu: exit asks and no stays in the menu; resume goes back to play. */
    @Test
    public void b_inGameMenuExitAsksAndResumeGoesOn() throws Exception {
        Phone.draw();
        // From Resume, UP wraps round to Exit (row 6).
        Phone.key(Phone.UP, Phone.FIRE);
        // 21 is the exit question, the same one the main menu's Exit asks in i_.
        asks(21);
        soft(Phone.RSOFT);
        inGameMenu(EXIT);
        // From Exit, DOWN wraps round to Resume.
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(4, Phone.i("mode"));
        assertEquals("back in play, the new game's entry left on the stack", 0, Phone.i("menuStackTop"));
        Phone.hold(Phone.RIGHT, 4);
        // Four frames of right must take x past the start at 40 px.
        assertTrue("the player walks", pos()[0] > 40 << 8);
    }

    /** In-game menu: sound off (its label follows), on plays the in-game tune (12; the Options entry plays 6). */
    @Test
    public void c_inGameSoundTurnsOffAndOnWithTheLevelTune() throws Exception {
        soft(Phone.RSOFT);
        // The menu opens on Resume; two downs reach Sound.
        Phone.key(Phone.DOWN, Phone.DOWN);
        inGameMenu(SOUND);
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get("soundEnabled"));
        assertArrayEquals("label 'sound off'", (byte[]) Phone.call("getStringBytes", 7), (byte[]) Phone.call("getMenuLabel", 6));
        // The cursor stays on Sound, so a second FIRE turns sound back on.
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("soundEnabled"));
        Phone.until("the phone plays sound 12", () -> Phone.i("activePlayer") == 12, Phone.LONG);
        assertTrue(playing());
    }

    /** In-game menu: help shows its pages over the level, back returns to the menu. */
    @Test
    public void d_inGameHelpAndBack() throws Exception {
        // The cursor is still on Sound from c_; one down reaches Help.
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(23, Phone.i("mode"));
        assertEquals("the help pages", 0, Phone.i("menuType"));
        assertTrue("drawn over the level", (Boolean) Phone.get("menuOverGame"));
        Phone.draw();
        soft(Phone.RSOFT);
        inGameMenu(HELP);
    }

    /** In-game menu: restart asks, and yes loads the level again as it was entered. */
    @Test
    public void e_restartPutsThePlayerBackOnTheStart() throws Exception {
        // From Help (row 4), two ups reach Restart (row 2).
        Phone.key(Phone.UP, Phone.UP, Phone.FIRE);
        asks(31);
        soft(Phone.LSOFT);
        waitPlay(0);
        // Level 0's start is x 40, y 120 px.
        assertEquals(40 << 8, pos()[0]);
        assertEquals(120 << 8, pos()[1]);
    }

    /**
     * `* 1 3 9 7 *` in play turns the invincibility on, again turns it off: the push-back of level
     * 14, which costs 10 health, spares the player with it on and hurts without it.
     */
    @Test
    public void f_theInvincibilityCodeSparesThePlayer() throws Exception {
        assertFalse((Boolean) Phone.get("cheatEnabled"));
        // The codes the phone sends: 42 is '*', and 49, 51, 57, 55 are '1', '3', '9', '7'.
        type(42, 49, 51, 57, 55, 42);
        assertTrue("the code turns it on", (Boolean) Phone.get("cheatEnabled"));
        Phone.toLevel(14);
        int health = Phone.i("health");
        // gameState 86 is the push-back, as with TerrainTest's spikes.
        PuzzleTest.holdUntil("the push-back", Phone.RIGHT, () -> Phone.i("gameState") == 86);
        assertEquals("spared", health, Phone.i("health"));
        Phone.until("the recoil ends", () -> Phone.i("gameState") == 0, Phone.LONG);
        type(42, 49, 51, 57, 55, 42);
        assertFalse("again off", (Boolean) Phone.get("cheatEnabled"));
        // the digits of the code are also the diagonal moves: back onto row 7
        int row = PuzzleTest.ty(PuzzleTest.player());
        // The second push-back has to be met on the same row as the first.
        if (row != 7) {
            PuzzleTest.walkTo(row > 7 ? Phone.UP : Phone.DOWN, 7);
        }
        PuzzleTest.holdUntil("the push-back", Phone.RIGHT, () -> Phone.i("gameState") == 86);
        assertEquals("hurt", health - 10, Phone.i("health"));
        // g_ holds right from level 0's start to reach its exit.
        Phone.toLevel(0);
    }

    /** After the level's exit saved the game, quit asks, and yes leaves for the main menu, which offers Continue. */
    @Test
    public void g_quitFromTheNextLevelShowsContinue() throws Exception {
        // Forty frames of right from level 0's start reach the exit into level 1.
        Phone.hold(Phone.RIGHT, 40);
        waitPlay(1);
        // LEVEL_AT holds -1 while no game is saved, as k_ checks.
        assertNotEquals("the exit saved the game", -1, SaveTest.record()[SaveTest.LEVEL_AT]);
        soft(Phone.RSOFT);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        inGameMenu(QUIT);
        Phone.key(Phone.FIRE);
        asks(24);
        soft(Phone.LSOFT);
        Phone.waitMode(2);
        onMainMenu();
        // With a game saved, Continue (item 2) is shown and the cursor goes to it.
        assertEquals("the cursor on Continue", row(2), Phone.i("selectedRow"));
        Phone.draw();
    }

    /** `* 7 9 3 1 *` on the main menu ungreys level select; its fourth group asks (a game is saved) and loads level 5. */
    @Test
    public void h_levelSelectByTheMenuCodeLoadsLevel5() throws Exception {
        int[] main = (int[]) Phone.get("mainMenu");
        // Bit 0x10000 of a main-menu row greys it; level select is item 69.
        assertNotEquals("level select greyed", 0, main[row(69)] & 0x10000);
        // '*', '7', '9', '3', '1', '*': the play code's digits reversed, typed on the main menu.
        type(42, 55, 57, 51, 49, 42);
        // Both bits of 0x90000 must be clear, 0x10000 and 0x80000.
        assertEquals(0, main[row(69)] & 0x90000);
        // Level select lies one row below Continue, where g_ left the cursor.
        Phone.key(Phone.DOWN);
        assertEquals(row(69), Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        assertSame(Phone.get("levelSelectMenu"), Phone.get("currentMenu"));
        Phone.draw();
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // 17 is asked because a game is saved.
        asks(17);
        soft(Phone.LSOFT);
        waitPlay(5);
    }

    /** Exit asks; no goes back; yes ends the MIDlet, whose destroyApp writes the progress and the game. */
    @Test
    public void i_exitAsksAndEndsTheMidletWritingTheGame() throws Exception {
        quitToMainMenu();
        // Progress 10 exists only in memory here; byte 1 of the record is written by destroyApp.
        assertNotEquals("the progress the code gave is not written yet", 10, SaveTest.record()[1]);
        Phone.key(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(row(5), Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        // Exit on the main menu asks the same question 21 as in-game.
        asks(21);
        soft(Phone.RSOFT);
        onMainMenu();
        assertEquals(row(5), Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.call("keyPressed", Phone.LSOFT); // the game thread ends: no frames to wait for
        // The ended game is told apart from the next MIDlet by identity.
        Phone.until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game, Phone.LONG);
        assertEquals("the emulator's launcher", "Launcher", MIDletBridge.getCurrentMIDlet().getClass().getSimpleName());
        byte[] r = SaveTest.record();
        assertEquals("the progress", 10, r[1]);
        assertEquals("the game: level 5", 5, r[SaveTest.LEVEL_AT]);
    }

    /** Starts the MIDlet again as the launcher's Start does, and points Phone at the new game. */
    static void startAgain() throws Exception {
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        // Common's static instance is read by reflection, to start the MIDlet as the launcher's
        // Start does.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        Phone.until("the game starts again", () -> MIDletBridge.getCurrentMIDlet() != launcher, Phone.LONG);
        // The new MIDlet has its own class loader. Phone.game must be GameCanvas from that loader,
        // or Phone keeps reading the ended game's class.
        Phone.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        // instance stays null until the new canvas is built.
        Phone.until("the new canvas exists", () -> Phone.get("instance") != null, Phone.LONG);
        Field canvas = Phone.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        // Phone's calls such as keyPressed go to this canvas, so it must be the new one.
        canvas.set(null, Phone.get("instance"));
    }

    /** The second start reads the record: Continue shown with the cursor on it, level select open; Continue loads level 5. */
    @Test
    public void j_continueAfterAStartLoadsTheSavedLevel() throws Exception {
        startAgain();
        // The record store outlives the first run, so this boot reads its save.
        Phone.toMainMenu(true);
        onMainMenu();
        assertEquals("Continue shown, the cursor on it", row(2), Phone.i("selectedRow"));
        assertEquals("level select open", 0, ((int[]) Phone.get("mainMenu"))[row(69)] & 0x90000);
        Phone.draw();
        Phone.key(Phone.FIRE);
        waitPlay(5);
        // Continue loads level 5 at its start, x 40, y 120 px.
        assertEquals(40 << 8, pos()[0]);
        assertEquals(120 << 8, pos()[1]);
    }

    /** Options' erase asks; yes drops the progress and the saved game, the message leads back to Options. */
    @Test
    public void k_eraseProgressDropsTheProgressAndTheSavedGame() throws Exception {
        quitToMainMenu();
        // Quit puts the cursor back on Continue, the row j_ started the game from.
        assertEquals("the cursor where the game was started from", row(2), Phone.i("selectedRow"));
        // Three downs from Continue reach Options (item 3).
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(row(3), Phone.i("selectedRow"));
        // FIRE opens Options; DOWN moves the cursor onto erase (item 8).
        Phone.key(Phone.FIRE, Phone.DOWN);
        int[] options = (int[]) Phone.get("settingsMenu");
        int erase = (Integer) Phone.call("findItem", options, 8);
        assertEquals("erase offered", erase, Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        // 10 is erase's question.
        asks(10);
        soft(Phone.LSOFT);
        assertEquals(24, Phone.i("mode"));
        assertEquals(13, Phone.i("messageTextId"));
        Phone.draw();
        // Waits past 5 frames so the message takes the FIRE.
        Phone.until("the message takes keys", () -> Phone.i("modeFrames") > 5, Phone.LONG);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.i("mode"));
        assertSame(options, Phone.get("currentMenu"));
        // Once erased, the erase item is greyed.
        assertNotEquals("erase greyed", 0, options[erase] & 0x10000);
        soft(Phone.RSOFT);
        onMainMenu();
        int[] main = (int[]) Phone.get("mainMenu");
        // Bit 0x20000 hides a row, as StartUpTest checks for Continue.
        assertNotEquals("Continue hidden", 0, main[row(2)] & 0x20000);
        assertNotEquals("level select greyed", 0, main[row(69)] & 0x10000);
        byte[] r = SaveTest.record();
        assertEquals("the progress", 1, r[1]);
        assertEquals("no saved game", -1, r[SaveTest.LEVEL_AT]);
    }
}
