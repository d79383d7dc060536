/*
 * Test driver that runs the MIDlet in a headless emulator on its own thread, feeds it key events
 * through App.canvas and finds text by reading the rendered screen back. boot must run first; the
 * other helpers expect the game at the main menu or in play. Because the game runs on another
 * thread, every step is synchronised only by polling with waitFor and waitUntil and by fixed
 * sleeps. Some helpers also write the game's static fields directly to set up a state.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Drives the real MIDlet in MicroEmulator's headless host the way a player does: keys in, screen
 * read back. Each test class runs in a JVM of its own, so each boots the game once.
 */
final class Game {
    /**
     * The numeric keypad codes of the digits 5, 2, 4, 6 and 8; BACK is a negative, device-specific
     * key code.
     */
    static final int FIRE = 53;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int BACK = -7;

    /** Starts the game and answers the boot: language (1 English .. 5 Italian), sound off, title. */
    static void boot(int language) {
        new Thread(new Runnable() {
            public void run() {
                // The 132 by 176 device matches the sizes screen() and shows() assume; the system
                // class loader lets the tests read the same static App fields the game uses.
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "132", "176", "--appclassloader", "system", "App"});
            }
        }).start();
        waitFor("ENGLISH");
        // The language list starts on English, so language 2 takes one DOWN and language 5 takes
        // four.
        for (int i = 1; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The sound menu text is picked once when this line runs; if the menu is not loaded yet,
        // the wait is for a "?" instead.
        waitFor(App.soundMenu == null ? "?" : App.soundMenu[3]);
        // DOWN then FIRE picks the second sound option, which leaves soundEnabled false.
        press(DOWN, FIRE);
        waitFor(App.getString(1));
        press(FIRE);
        waitFor(App.mainMenu[7]);
    }

    /** From the main menu: the map, level index (open levels counted from the cursor), a character. */
    static void startLevel(int steps, int character) {
        press(FIRE);
        waitFor(App.getTexts(10, -1)[5]);
        for (int i = 0; i < steps; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(App.getTexts(10, -1)[6]);
        // The character cursor starts on 1 when heldBalls[1] is positive and on 2 otherwise; one
        // RIGHT moves it to the other.
        if (character != (GameScreen.heldBalls[1] > 0 ? 1 : 2)) {
            press(RIGHT);
        }
        launch();
    }

    /** Presses fire through the level's opening until a ball is in play. */
    static void launch() {
        // Fire repeats about every 550 ms (250 in press plus 300 here) until play has started and
        // a ball is out, or fails after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !GameScreen.inGame || App.ballsInPlay() == 0;) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no ball launched");
            }
            press(FIRE);
            pause(300);
        }
    }

    /** Takes the spare balls and steers the paddle away from the ball in play. */
    static void loseTheBall() {
        // Zeroing the spare count before steering away means the lost ball is not followed by a
        // spare.
        GameScreen.ballsLeft = 0;
        hold(LEFT, 1500);
        hold(RIGHT, 3000);
    }

    /** Pauses, breaks every block while the pause menu waits, and resumes. */
    static void clearBoard() {
        press(BACK);
        waitFor(App.getTexts(8, -1)[2]);
        // Block types sit in the low five bits of each of the 154 cells of layer 0; a block is hit
        // until its type reaches 0, and indestructible ones are skipped, since hitting them would
        // never empty the cell.
        for (int cell = 0; cell < 154; cell++) {
            while ((App.board[0][cell] & 0x1f) != 0 && !App.isIndestructible(App.board[0][cell] & 0x1f)) {
                App.hitBlock(0, cell);
            }
        }
        press(FIRE);
    }

    /** Pauses and leaves to the main menu from a pause menu that opens on resume. */
    static void quit() {
        press(BACK);
        waitFor(App.getTexts(8, -1)[2]);
        // Assumes the pause menu cursor starts on its first entry, so two DOWNs reach the third.
        press(DOWN, DOWN, FIRE);
        waitFor(App.mainMenu[0]);
    }

    static boolean running(String method) {
        // Matches a method name on any thread and in any class, so a name shared by two classes
        // also counts.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty level 3 for character 1, set up from the test while the game waits in the main
     * menu, to try the rules of play on.
     */
    static void emptyLevel() {
        if (!GameScreen.resourcesLoaded) {
            GameScreen.init();
        }
        // The board loaded here is replaced right after with zeroed arrays, leaving all four
        // layers of 154 cells empty.
        App.loadLevel(11, 115, 133, 2);
        App.board = new short[4][154];
        // Fresh effect arrays clear anything left over from earlier play.
        GameScreen.popupLife = new int[10];
        GameScreen.explosionFrame = new int[20];
        GameScreen.dustFrame = new int[154];
        GameScreen.bracketFrame = new int[20];
        GameScreen.bonusCount = 0;
        GameScreen.paused = false;
        GameScreen.character = 1;
        GameScreen.loadPaddle(1);
        App.powerups = new int[20];
        App.startLevel();
        App.states[2] = 0;
        App.hits = 0;
        App.resetBalls();
    }

    static void press(int... keys) {
        for (int key : keys) {
            App.canvas.keyPressed(key);
            // Down for 30 ms, then 220 ms released, so each key takes 250 ms and the game thread
            // has time to see both edges.
            pause(30);
            App.canvas.keyReleased(key);
            pause(220);
        }
    }

    static void hold(int key, long ms) {
        App.canvas.keyPressed(key);
        pause(ms);
        App.canvas.keyReleased(key);
        pause(100);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 20 s for a line of text on the screen. */
    static void waitFor(final String text) {
        waitUntil("never shown: " + text, 20, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shows(text);
            }
        });
    }

    /** Waits up to seconds for done, failing with what. */
    static void waitUntil(String what, int seconds, BooleanSupplier done) {
        // Checks done first, so a condition already true returns without sleeping; seconds * 1000L
        // is computed in long.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            pause(100);
        }
    }

    /** Waits up to 10 s for the story pages of a text group. */
    static void waitForStory(final int group) {
        waitUntil("no story " + group, 10, new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The story is showing once the first story page equals the group's first text.
                return App.getTexts(group, -1)[0].equals(App.storyTexts[0]);
            }
        });
    }

    static int[] screen() {
        try {
            // Reads the private offscreen buffer of GameCanvas by reflection; if that fails an
            // all-black screen is returned, on which shows() finds no text that has enough white
            // pixels.
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            Image img = (Image) f.get(App.canvas);
            int[] px = new int[132 * 176];
            img.getRGB(px, 0, 132, 0, 0, 132, 176);
            return px;
        } catch (Exception e) {
            return new int[132 * 176];
        }
    }

    /** True when text, drawn in the game's font, stands somewhere on the screen. */
    static boolean shows(String text) {
        if (App.canvas == null || App.font == null) {
            return false;
        }
        // Two extra pixels of width keep the last glyph from being clipped at the template's edge.
        int w = App.font.stringWidth(text) + 2;
        int h = App.fontSizes[0];
        Image template = Image.createImage(w, h);
        Graphics g = template.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(App.font);
        g.setColor(0xffffff);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] tp = new int[w * h];
        template.getRGB(tp, 0, w, 0, 0, w, h);
        int[] px = screen();
        // Only pixels the glyphs cover fully (white) or not at all (black) are compared, as the
        // edges between blend with whatever background the text stands on.
        int full = 0;
        for (int i = 0; i < tp.length; i++) {
            // Counts the pixels the glyphs cover fully; the allowed mismatches are a twentieth of
            // these.
            full += (tp[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        // Tries every position where the template fits wholly on the screen, top row first.
        for (int y = 0; y + h <= 176; y++) {
            for (int x = 0; x + w <= 132; x++) {
                int wrong = 0;
                // With 200 white template pixels, 10 mismatches are allowed and the scan stops at
                // the 11th; screen pixels count as white only if exactly 0xffffff.
                for (int i = 0; i < tp.length && wrong <= full / 20; i++) {
                    int t = tp[i] & 0xffffff;
                    boolean white = (px[(y + i / w) * 132 + x + i % w] & 0xffffff) == 0xffffff;
                    if (t == 0xffffff && !white || t == 0 && white) {
                        wrong++;
                    }
                }
                if (wrong <= full / 20) {
                    return true;
                }
            }
        }
        return false;
    }
}
