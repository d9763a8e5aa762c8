import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator without a display (org.microemu.app.Headless)
 * and acts as the host and the player: keys, soft keys and bounded waits.
 */
public abstract class MidletHarness {

    static final int FIRE_KEY = -5, UP_KEY = -1, DOWN_KEY = -2;

    static GameCanvas game;

    /** Tones played so far: the sound device's stand-in prints a line for each. */
    static final AtomicInteger tones = new AtomicInteger();

    static synchronized GameCanvas start() throws Exception {
        if (game == null) {
            System.setOut(new PrintStream(System.out, true) {
                public void println(String line) {
                    if (line != null && line.startsWith("Sound:")) {
                        tones.incrementAndGet();
                    }
                    super.println(line);
                }
            });
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "New_Legends"});
            waitFor("the device", () -> DeviceFactory.getDevice() != null);
            waitFor("the canvas", () -> GameCanvas.m_instance != null);
            game = GameCanvas.m_instance;
            waitState(GameCanvas.STATE_MAIN_MENU, 20000);
        }
        return game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 20000, check);
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what + (game == null ? "" : " in state " + game.m_state
                    + (game.m_paused ? ", paused" : "") + (game.m_physicalOnScreen ? "" : ", hidden")),
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitState(int state, long millis) throws Exception {
        waitFor("state " + state, millis, () -> game != null && game.m_state == state);
        // A player acts a moment later, once the run loop has left the previous screen's pass.
        Thread.sleep(150);
    }

    static void waitState(int state) throws Exception {
        waitState(state, 10000);
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    static void command(Command c) {
        game.commandAction(c, game);
    }

    /** Moves the cursor of the current menu with 8 until it stands on the item bit, then FIRE. */
    static void openItem(int item) {
        for (int i = 0; (1 << game.m_menuCursor[game.m_currentMenu]) != item; i++) {
            assertTrue("menu item " + item + " not in menu", i < GameCanvas.MENU_ITEM_COUNT);
            press(Canvas.KEY_NUM8);
        }
        press(FIRE_KEY);
    }

    /** From the main menu: New game, Skip the story, pass the controls and the title into play. */
    static void newGame() throws Exception {
        toMainMenu();
        openItem(GameCanvas.ITEM_NEW_GAME);
        waitState(GameCanvas.STATE_NEW_GAME_CREDITS);
        command(GameCanvas.m_skipCommand);
        waitState(GameCanvas.STATE_NEW_GAME_START);
        waitFor("the controls' key guard", () -> game.m_timer > 500);
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_LEVEL_LOAD);
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_PLAY);
    }

    /** Puts the running game back on the main menu, as a test's starting point. */
    static void toMainMenu() throws Exception {
        if (GameCanvas.m_display.getCurrent() != game) {
            GameCanvas.m_display.setCurrent(game);
            waitFor("the canvas on screen", () -> GameCanvas.m_display.getCurrent() == game && game.m_physicalOnScreen);
        }
        if (game.m_state != GameCanvas.STATE_MAIN_MENU) {
            game.setState(GameCanvas.STATE_MAIN_MENU);
        }
        game.m_menuCursor[GameCanvas.MENU_MAIN] = 1;
        assertEquals(GameCanvas.STATE_MAIN_MENU, game.m_state);
    }

    /** Paints the current screen into a 176 x 144 picture and returns its pixels as 0xRRGGBB. */
    static int[] screen() {
        Image image = Image.createImage(GameCanvas.CANVAS_WIDTH, GameCanvas.CANVAS_HEIGHT);
        game.paint(image.getGraphics());
        int[] rgb = new int[GameCanvas.CANVAS_WIDTH * GameCanvas.CANVAS_HEIGHT];
        image.getRGB(rgb, 0, GameCanvas.CANVAS_WIDTH, 0, 0, GameCanvas.CANVAS_WIDTH, GameCanvas.CANVAS_HEIGHT);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static String message() {
        return game.m_messageLines == null ? "" : String.join("\n", game.m_messageLines);
    }

    static boolean midletRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof New_Legends;
    }
}
