import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Drives the real MIDlet in MicroEmulator's headless host the way a player does: keys in, screen
 * read back. Each test class runs in a JVM of its own, so each boots the game once.
 */
final class Game {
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
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "132", "176", "--appclassloader", "system", "App"});
            }
        }).start();
        waitFor("ENGLISH");
        for (int i = 1; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(App.soundMenu == null ? "?" : App.soundMenu[3]);
        press(DOWN, FIRE);
        waitFor(App.getString(1));
        press(FIRE);
        waitFor(App.mainMenu[7]);
    }

    static void press(int... keys) {
        for (int key : keys) {
            App.canvas.keyPressed(key);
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

    /** Waits up to 20 s for a line of text centred on the screen. */
    static void waitFor(String text) {
        for (long end = System.currentTimeMillis() + 20000; !shows(text);) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never shown: " + text);
            }
            pause(100);
        }
    }

    static int[] screen() {
        try {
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

    /** Bright pixels: text drawn in white, on any of the game's dark or blue backgrounds. */
    static boolean[] ink(int[] px) {
        boolean[] ink = new boolean[px.length];
        for (int i = 0; i < px.length; i++) {
            ink[i] = (px[i] >> 16 & 0xff) > 160;
        }
        return ink;
    }

    /** True when text, drawn in the game's font, stands somewhere on the screen. */
    static boolean shows(String text) {
        if (App.canvas == null || App.font == null) {
            return false;
        }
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
        boolean[] t = ink(tp);
        boolean[] s = ink(screen());
        int inked = 0;
        for (int i = 0; i < t.length; i++) {
            inked += t[i] ? 1 : 0;
        }
        for (int y = 0; y + h <= 176; y++) {
            for (int x = 0; x + w <= 132; x++) {
                int wrong = 0;
                for (int i = 0; i < t.length && wrong <= inked / 10; i++) {
                    if (t[i] != s[(y + i / w) * 132 + x + i % w]) {
                        wrong++;
                    }
                }
                if (wrong <= inked / 10) {
                    return true;
                }
            }
        }
        return false;
    }
}
