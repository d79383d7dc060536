/*
 * Runs the support layer of a ball and paddle block game for the MIDlet platform. startApp builds
 * a full-screen canvas whose own thread calls GameScreen.run, and key events feed held and pressed
 * bits that pollKeys turns into keyState once a frame. Everything else lives in static fields
 * shared with GameScreen: a pausable game clock, dirty-rectangle redraw of a background image, jar
 * resources decoded into images and short tables, numbered text groups, menus, progress kept in a
 * record store, and the level rules for board, balls, paddle, items and shots. The menu and map
 * loops each poll keys, draw, flush and call endFrame, so they run on the canvas thread and need
 * graphics, font and the texts set first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and everything GameScreen calls besides the front end: start, frame and clock, keys,
 * resources, texts, menus, saved progress and the rules of level play, kept in static state.
 */
public class App extends MIDlet {

    // ---- start and keys ----

    /** Full screen canvas: keeps the key bits and runs GameScreen on its own thread. */
    static final class Screen extends GameCanvas implements Runnable {
        /**
         * Passing false keeps key events flowing to keyPressed and keyReleased; full screen mode
         * gives the canvas the whole display, which the drawing code treats as 132 by 176 pixels.
         */
        Screen() {
            super(false);
            setFullScreenMode(true);
        }

        /**
         * The whole game runs on this thread with the canvas's off-screen graphics, and when
         * GameScreen.run returns the MIDlet ends itself.
         */
        public void run() {
            GameScreen.run(getGraphics());
            midlet.notifyDestroyed();
        }

        /**
         * The bit goes into both held and pressed, so a key pressed and released between two polls
         * still shows in keyState on the next poll.
         */
        protected void keyPressed(int key) {
            int bit = keyBit(key);
            held |= bit;
            pressed |= bit;
        }

        /**
         * Only held is cleared here; pressed keeps the bit until pollKeys has read it once.
         */
        protected void keyReleased(int key) {
            held &= ~keyBit(key);
        }

        /**
         * Hiding the canvas only raises a flag, which GameScreen reads on its own thread.
         */
        protected void hideNotify() {
            GameScreen.pauseRequested = true;
        }

        /**
         * Maps a key code to one bit of keyState: 1 fire, 2 up, 4 back, 8 left, 0x10 right, 0x40
         * down. Digit keys and the two negative codes are matched first; any other key falls to
         * its game action, and a key with neither gives 0, which changes nothing.
         */
        final int keyBit(int key) {
            switch (key) {
                case -6: case KEY_NUM5: return 1;
                case KEY_NUM2: return 2;
                case -7: return 4;
                case KEY_NUM4: return 8;
                case KEY_NUM6: return 0x10;
                case KEY_NUM8: return 0x40;
                default: break;
            }
            // getGameAction throws for a code the device does not know, so action stays 0 and the
            // default case gives no bit.
            int action = 0;
            try {
                action = getGameAction(key);
            } catch (IllegalArgumentException e) {
                // not a key of this phone
            }
            switch (action) {
                case FIRE: return 1;
                case UP: return 2;
                case LEFT: return 8;
                case RIGHT: return 0x10;
                case DOWN: return 0x40;
                default: return 0;
            }
        }
    }

    /**
     * Set by the first startApp only.
     */
    public static App midlet;
    public static Screen canvas;
    public static Graphics graphics;
    public static boolean exitRequested;
    /**
     * Key bits as of the latest poll and the one before it; keyHit compares the two to find a
     * fresh press.
     */
    public static int keyState;
    public static int lastKeyState;
    /** Keys held now, and keys pressed since the last poll, so a short press is never lost. */
    private static int held;
    private static int pressed;

    /**
     * canvas is null only on the first call, so resuming after pauseApp builds no second canvas
     * and starts no second game thread.
     */
    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new Screen();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    /**
     * Pausing goes through the same flag as hideNotify, so the game thread handles both the same
     * way.
     */
    protected void pauseApp() {
        GameScreen.pauseRequested = true;
    }

    /**
     * Sound.update runs once more after stopAll, as endFrame does every frame, so the stop is
     * passed on before the MIDlet goes.
     */
    protected void destroyApp(boolean unconditional) {
        Sound.stopAll();
        Sound.update();
    }

    /**
     * Call once a frame: the previous state moves to lastKeyState, the new state joins keys still
     * down with keys pressed since the last poll, and the pressed bits are spent. Fire tapped
     * between two polls gives keyState 1 on one poll and, unless still held, 0 on the next.
     */
    public static final void pollKeys() {
        lastKeyState = keyState;
        keyState = held | pressed;
        pressed = 0;
    }

    /**
     * Clears both states so keyHit sees nothing until a new poll. With keepHeld a key still down
     * comes back on the next poll and, since lastKeyState is then 0, counts as a fresh hit;
     * without it, a key already down shows only once it is pressed again.
     */
    public static final void resetKeys(boolean keepHeld) {
        keyState = 0;
        lastKeyState = 0;
        pressed = 0;
        if (!keepHeld) {
            held = 0;
        }
    }

    /** True on the poll in which the key bit went down. */
    static final boolean keyHit(int bit) {
        // A key held across polls is a hit only on the first: keyState 1 with lastKeyState 0 is a
        // hit, both 1 is not.
        return (keyState & bit) != 0 && (lastKeyState & bit) == 0;
    }

    // ---- frame, clock, random ----

    private static long frameStart;
    /**
     * now() is real time minus clockOffset; pausedAt holds the real time the pause began, or -1
     * while the clock runs.
     */
    private static long clockOffset;
    private static long pausedAt = -1;
    /**
     * seedRandom replaces this generator, so the same seed gives the same run of random() values.
     */
    private static Random rnd = new Random();
    public static int speed;
    /**
     * Per mille multiplier on every ball step: 1000 is base speed; updateBalls raises it towards
     * 1600 during a hurry, and hitBlock puts it back to 1000.
     */
    public static int speedFactor = 1000;
    public static boolean loading;
    public static int phase;

    /**
     * Sleeps out what is left of the frame's 1000 / fps ms, counted from the end of the previous
     * call, then starts the next frame. At 20 fps a frame is 50 ms, so after 30 ms of drawing the
     * thread sleeps 20; a late frame sleeps not at all and the time is not made up later.
     */
    public static final void limitFrameRate(int fps) {
        long wait = frameStart + 1000 / fps - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        frameStart = System.currentTimeMillis();
    }

    /**
     * Steps both text wave phases one place so drawText's letters move each frame, then runs
     * Sound.update and yields so the event thread that feeds the key bits can run.
     */
    public static final void endFrame() {
        wave[0]++;
        wave[1]++;
        Sound.update();
        Thread.yield();
    }

    /**
     * An interrupt only ends the sleep early; callers carry on as if the time had passed.
     */
    public static final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // wake early
        }
    }

    /** The game clock: it stands still while paused. */
    public static final long now() {
        // While paused the value stays at the pause moment; after resuming, clockOffset has grown
        // by the paused time, so the clock goes on from where it stopped.
        return (pausedAt >= 0 ? pausedAt : System.currentTimeMillis()) - clockOffset;
    }

    /**
     * A repeated call with the same value does nothing, so a second pause does not move the start
     * and a resume without a pause does not shift the clock. Paused at real 10,000 ms and resumed
     * at 13,000, clockOffset grows by 3,000.
     */
    public static final void setPaused(boolean pause) {
        if (pause && pausedAt < 0) {
            pausedAt = System.currentTimeMillis();
        } else if (!pause && pausedAt >= 0) {
            clockOffset += System.currentTimeMillis() - pausedAt;
            pausedAt = -1;
        }
    }

    /**
     * Makes now() return t at this moment and ends any pause.
     */
    public static final void resetTimer(long t) {
        clockOffset = System.currentTimeMillis() - t;
        pausedAt = -1;
    }

    public static final void seedRandom(int seed) {
        rnd = new Random(seed);
    }

    /**
     * Masking the sign bit gives 0 up to Integer.MAX_VALUE, so callers can take % n without a
     * negative result: random() % 600 - 300 lies from -300 to 299.
     */
    public static final int random() {
        return rnd.nextInt() & 0x7fffffff;
    }

    public static final void setSpeed(int s) {
        speed = s;
    }

    public static final void setPhase(int p) {
        phase = p;
    }

    // ---- screen ----

    public static Font font;
    /**
     * Line height for each text style f; both entries hold the one font's height.
     */
    public static int[] fontSizes = new int[2];
    /**
     * Phase of the letter wave for each style, stepped by endFrame and read by drawText.
     */
    public static int[] wave = new int[2];
    /**
     * Which soft key label drawSoftkeys shows: 1 the press key text centred, 3 the first label at
     * the left, 4 the second at the right and only while no message is open; any other value shows
     * none.
     */
    public static int softkeyMode;
    public static boolean fullRedraw;
    public static Image menuCache;
    /**
     * The dirty box starts empty, with its low corner at the screen's far corner and its high
     * corner at 0, so the first markDirty sets it to exactly that rectangle.
     */
    private static int dirtyX0 = 132;
    private static int dirtyY0 = 176;
    private static int dirtyX1;
    private static int dirtyY1;

    /**
     * Both styles share the small proportional font, so code can index fontSizes by f either way.
     */
    public static final void initDisplay() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontSizes[0] = font.getHeight();
        fontSizes[1] = font.getHeight();
    }

    /**
     * Flushes at once, so the black shows without waiting for a frame.
     */
    public static final void clearScreen() {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 132, 176);
        canvas.flushGraphics();
    }

    /**
     * Grows the dirty box to take in the rectangle; it only grows until drawBackground resets it.
     * Marking (10,10,5,5) and then (30,0,2,2) gives x 10 to 32 and y 0 to 15.
     */
    public static final void markDirty(int x, int y, int w, int h) {
        dirtyX0 = Math.min(dirtyX0, x);
        dirtyY0 = Math.min(dirtyY0, y);
        dirtyX1 = Math.max(dirtyX1, x + w);
        dirtyY1 = Math.max(dirtyY1, y + h);
    }

    /** Draws img back over the area made dirty since the last call, then starts a new area. */
    public static final void drawBackground(Image img, int x, int y) {
        // An empty box (high corner not past low) draws nothing; otherwise only the union of all
        // that was marked is restored, with img placed at x, y as usual.
        if (dirtyX1 > dirtyX0 && dirtyY1 > dirtyY0) {
            graphics.setClip(dirtyX0, dirtyY0, dirtyX1 - dirtyX0, dirtyY1 - dirtyY0);
            graphics.drawImage(img, x, y, 0);
        }
        // Back to the empty box and the full-screen clip, so later drawing is not cut to the old
        // area.
        dirtyX0 = 132;
        dirtyY0 = 176;
        dirtyX1 = 0;
        dirtyY1 = 0;
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * The sprite marks its own area, so the next drawBackground paints over it again.
     */
    public static final void drawSprite(Image img, int x, int y) {
        graphics.drawImage(img, x, y, 0);
        markDirty(x, y, img.getWidth(), img.getHeight());
    }

    /** The soft key bar, and over the bottom of the screen the message box while one is open. */
    public static final void drawSoftkeys() {
        // The bar at the bottom is one text line plus 2 pixels high.
        int h = fontSizes[0] + 2;
        graphics.setClip(0, 0, 132, 176);
        // The message box covers messageHeight pixels at the bottom, with the speaker's picture at
        // the left and the text wrapped in the 100 pixels to its right; without a message the
        // black bar is painted only when fullRedraw is set.
        if (messageText != null) {
            graphics.setColor(0, 0, 96);
            graphics.fillRect(0, 176 - messageHeight, 132, messageHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, 176 - messageHeight, 131, messageHeight - 1);
            graphics.drawImage(GameScreen.charImg[messageWho], 3, 176 - messageHeight + 4, 0);
            drawText(30, 176 - messageHeight + 2, 100, messageHeight - 4, messageText, 0, 0, 999, false);
        } else if (fullRedraw) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 176 - h, 132, h);
        }
        // Group 10 of the texts holds these labels; entries 0 and 1 are the two soft key labels.
        String[] keys = texts[10];
        if (softkeyMode == 1) {
            drawCentred(pressKeyText, 176 - h + 1);
        } else if (softkeyMode == 3) {
            drawString(2, 176 - h + 1, keys[0], 0);
        } else if (softkeyMode == 4 && messageText == null) {
            // Right aligned, so the label ends 2 pixels from the screen's right edge.
            drawString(130 - stringWidth(keys[1], 0), 176 - h + 1, keys[1], 0);
        }
        // Marking the bar lets the next drawBackground wipe it before it is drawn again.
        markDirty(0, 176 - h, 132, h);
    }

    // ---- resources ----

    public static byte[] levelData;
    public static byte[] levelInfo;
    public static short[] flags;
    public static short[] sprites;
    /** Frame orders of the ending's waves and boat. */
    public static short[] waveFrames = {0, 1, 2, 3, 2, 1};
    public static short[] boatFrames = {0, 1, 2, 1};
    public static Image[] waveImages = new Image[4];
    public static Image[] boatImages;
    public static Image[] iconImages;
    public static Image shotImage;

    /**
     * Reads a whole jar resource in 1 KB pieces until read gives no more bytes. Any failure,
     * including a missing resource whose stream is null, becomes a RuntimeException that names the
     * resource.
     */
    public static final byte[] read(String name) {
        try {
            InputStream in = App.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    /**
     * Numbered resources are stored under their decimal id, so id 12 reads "/12".
     */
    public static final byte[] loadResource(short id) {
        return read("" + id);
    }

    /** A resource of big-endian shorts. */
    public static final short[] loadTable(short id) {
        // Each pair of bytes is high then low; the low byte is masked so it is not sign-extended,
        // and the high byte's sign carries into the short. Bytes 0x01 0x2C give 300; an odd last
        // byte is ignored.
        byte[] b = loadResource(id);
        short[] t = new short[b.length / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = (short) ((b[2 * i] << 8) | (b[2 * i + 1] & 0xff));
        }
        return t;
    }

    /** A .pim (width and height as shorts, then a palette index a pixel) coloured by a .ppl (ARGB). */
    public static final Image loadImage(String pim, String ppl) {
        byte[] p = read(pim);
        byte[] c = read(ppl);
        // Width and height are unsigned big-endian 16-bit values from the first four bytes.
        int w = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        int h = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // Each pixel byte picks a 4-byte palette entry in A, R, G, B order, packed into one
            // int with alpha on top; createRGBImage is told to keep that alpha.
            int k = 4 * (p[4 + i] & 0xff);
            rgb[i] = ((c[k] & 0xff) << 24) | ((c[k + 1] & 0xff) << 16) | ((c[k + 2] & 0xff) << 8) | (c[k + 3] & 0xff);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Same as loadImage, with two numbered resources.
     */
    public static final Image loadPackedImage(short pim, short ppl) {
        return loadImage("" + pim, "" + ppl);
    }

    /**
     * Plays a boot animation: the image is a strip of frames whose width is the table's first
     * entry, the rest of the table the frame order; each frame shows ticks * 100 ms, the whole
     * order loops times, and fire ends it.
     */
    public static final void play(int n, short pim, short ppl, short table, int ticks, int loops) {
        Image strip = loadPackedImage(pim, ppl);
        short[] order = loadTable(table);
        int w = order[0];
        // Keys are cleared first, so a key still down from before cannot skip the animation at
        // once.
        resetKeys(false);
        // One pass per tick of every frame of every loop; each pass shows frame order[1 + i /
        // ticks % frames] and sleeps 100 ms. With 4 frames, ticks 2 and loops 3 there are 24
        // passes, each frame shown for 200 ms.
        for (int i = 0; i < (order.length - 1) * ticks * loops; i++) {
            pollKeys();
            if (keyHit(1)) {
                break;
            }
            fillBackground();
            int x = (132 - w) / 2;
            int y = (176 - strip.getHeight()) / 2;
            // The clip is one frame wide at the centre and the strip is shifted left by frame
            // number times w, so only that frame shows.
            graphics.setClip(x, y, w, strip.getHeight());
            graphics.drawImage(strip, x - w * order[1 + i / ticks % (order.length - 1)], y, 0);
            canvas.flushGraphics();
            sleep(100);
        }
        // The full-screen clip comes back so later drawing is not cut to the frame.
        graphics.setClip(0, 0, 132, 176);
    }

    // ---- texts ----

    private static String[][] texts = new String[64][];
    public static String[] lastTexts;
    public static String pressKeyText;
    public static String[] aboutTexts;
    public static String[] instructionTexts;
    public static String[] creditsText;
    public static String[] storyTexts;
    public static String[] messages;
    public static String title;

    /** Loads one language: UTF-8 lines, "#N" starts group N, each other line is one string. */
    public static final void setLocale(short id) {
        // A fresh table of 64 groups each time, so no group of an earlier language is left over;
        // groups not in the file stay null.
        texts = new String[64][];
        Vector group = null;
        int g = 0;
        String[] lines = lines(loadResource(id));
        // The loop runs one past the last line so the final group is stored too; lines before the
        // first '#' are dropped, as group is still null then.
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].startsWith("#")) {
                if (group != null) {
                    texts[g] = new String[group.size()];
                    group.copyInto(texts[g]);
                }
                if (i < lines.length) {
                    // The number after '#' picks the slot, so a later group with the same number
                    // replaces the earlier one.
                    g = Integer.parseInt(lines[i].substring(1));
                    group = new Vector();
                }
            } else if (group != null) {
                group.addElement(lines[i]);
            }
        }
        // getString takes the group from the high 16 bits and the index from the low, so 1 means
        // group 0, string 1.
        pressKeyText = getString(1);
        // Menus are rebuilt only once they exist, so a change of language after the start shows in
        // them.
        if (mainMenu != null) {
            loadMenus();
        }
    }

    /**
     * Decodes as UTF-8, falling back to the platform encoding if that throws, then splits at '\n'.
     * A trailing newline adds no empty last line, but a blank line in the middle gives an empty
     * string.
     */
    static final String[] lines(byte[] data) {
        String s;
        try {
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            s = new String(data);
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        if (start < s.length()) {
            v.addElement(s.substring(start));
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** A copy of the group's strings, also left in lastTexts. */
    public static final String[] getTexts(int group, int unused) {
        // Handing out a copy lets callers such as loadMenus change their array without touching
        // the loaded texts; a group the file lacks throws NullPointerException here.
        String[] t = texts[group];
        lastTexts = new String[t.length];
        System.arraycopy(t, 0, lastTexts, 0, t.length);
        return lastTexts;
    }

    public static final String getString(int id) {
        // id 0x00020003 gives texts[2][3].
        return texts[id >> 16][id & 0xffff];
    }

    /**
     * Style 0 draws white, any other style black, always in the one font.
     */
    public static final void drawString(int x, int y, String s, int f) {
        graphics.setFont(font);
        graphics.setColor(f == 0 ? 0xffffff : 0);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** s centred across the screen at y. */
    static final void drawCentred(String s, int y) {
        // A 40 pixel string starts at (132 - 40) / 2 = 46.
        drawString((132 - stringWidth(s, 0)) / 2, y, s, 0);
    }

    /** The whole screen in the blue background. */
    static final void fillBackground() {
        // The clip is reset first so an earlier clip does not leave part of the screen unpainted.
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(43, 129, 193);
        graphics.fillRect(0, 0, 132, 176);
    }

    /**
     * f has no effect, as all styles share one font.
     */
    public static final int stringWidth(String s, int f) {
        return font.stringWidth(s);
    }

    /** Splits s at line breaks, then word-wraps each line to width w. */
    static final Vector wrap(String s, int w) {
        // One paragraph per pass up to the next '\n'; because start may equal the length, an empty
        // string or one ending in '\n' gives a last empty line. Words join with one space while
        // the line fits in w.
        Vector out = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int sp = s.indexOf(' ', i);
                // A space past end belongs to a later paragraph, so the word stops at the line
                // break.
                if (sp < 0 || sp > end) {
                    sp = end;
                }
                String word = s.substring(i, sp);
                String next = line.length() == 0 ? word : line + " " + word;
                // A still empty line always takes the word, so a word wider than w gets a line of
                // its own rather than being split.
                if (font.stringWidth(next) > w && line.length() > 0) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                // Skips the space; two spaces in a row make an empty word, which joins as an extra
                // space.
                i = sp + 1;
            }
            out.addElement(line);
            start = end + 1;
        }
        return out;
    }

    /**
     * Word-wraps s into the box from line firstLine on, at most maxChars characters, each lifted
     * by the font's wave.
     */
    public static final void drawText(int x, int y, int w, int h, String s, int f, int firstLine, int maxChars, boolean centred) {
        // Lines from firstLine are drawn while a whole line still fits in h: with line height 12
        // and h 40, three lines show. maxChars counts letters over all lines, so a rising value
        // reveals the text letter by letter.
        Vector lines = wrap(s, w);
        graphics.setFont(font);
        graphics.setColor(f == 0 ? 0xffffff : 0);
        int count = 0;
        for (int l = firstLine; l < lines.size() && (l - firstLine + 1) * fontSizes[f] <= h; l++) {
            String line = (String) lines.elementAt(l);
            int cx = x + (centred ? (w - font.stringWidth(line)) / 2 : 0);
            int cy = y + (l - firstLine) * fontSizes[f];
            for (int i = 0; i < line.length() && count < maxChars; i++, count++) {
                char c = line.charAt(i);
                // Each letter is lifted by a tenth of a waveTable entry picked by the style's
                // phase plus the letter's place in the text, so neighbouring letters sit at
                // neighbouring points of the wave and the phase moves it every frame.
                int lift = GameScreen.waveTable[(wave[f] + count) % GameScreen.waveTable.length] / 10;
                graphics.drawChar(c, cx, cy - lift, Graphics.TOP | Graphics.LEFT);
                // Each letter is drawn on its own to take its own lift, so the pen moves on by
                // that letter's width.
                cx += font.charWidth(c);
            }
        }
    }

    // ---- menus ----

    public static String[] mainMenu;
    public static String[] helpMenu;
    public static String[] optionsMenu;
    public static String[] resetMenu;
    public static String[] highScoreMenu;
    public static String[] exitMenu;
    public static String[] resultMenu;
    public static String[] pauseMenu;
    public static String[] quickPauseMenu;
    public static String[] soundMenu;
    private static String[] optionTexts;
    /**
     * The index, headings included, of the last choice made; the next menu starts on it when it
     * falls among that menu's choices.
     */
    public static int menuSelection;
    public static int scroll;

    /**
     * drawMenu draws ballImage at the selected line, so this must run before any menu is shown.
     */
    public static final void prepareMenus() {
        GameScreen.ballImage = loadImage("ball.pim", "ball.ppl");
        GameScreen.ballImageAlt = loadImage("ball2.pim", "ball.ppl");
    }

    public static final void loadMenus() {
        // Groups 1 to 9 become the menus and 24 the messages, so a language file needs every one
        // of them.
        mainMenu = getTexts(1, -1);
        helpMenu = getTexts(2, -1);
        optionTexts = getTexts(3, -1);
        // Only the first six option strings are menu lines; optionTexts keeps the rest, among them
        // the words for on (6) and off (7) that applySettings appends.
        optionsMenu = new String[6];
        System.arraycopy(optionTexts, 0, optionsMenu, 0, 6);
        resetMenu = getTexts(4, -1);
        highScoreMenu = getTexts(5, -1);
        exitMenu = getTexts(6, -1);
        resultMenu = getTexts(7, -1);
        pauseMenu = getTexts(8, -1);
        quickPauseMenu = getTexts(9, -1);
        messages = getTexts(24, -1);
        applySettings();
    }

    /** Takes the sound and hint settings into use and shows them in the options menu. */
    static final void applySettings() {
        // A setting is on only when it is 1; any other value counts as off.
        soundOn = settings[0] == 1;
        Sound.soundEnabled = soundOn;
        hintsEnabled = settings[1] == 1;
        if (optionsMenu != null) {
            optionsMenu[2] = optionTexts[2] + " " + optionTexts[soundOn ? 6 : 7];
            optionsMenu[3] = optionTexts[3] + " " + optionTexts[hintsEnabled ? 6 : 7];
        }
    }

    /**
     * Shows items until a choice. Items before first are heading lines; a choice returns its
     * number from 1, back returns 9999. A page shows all items as text that up and down scroll.
     */
    public static final int showMenu(String[] items, boolean page, int unused, int first, boolean background, int select) {
        // select 1 forces the first choice; otherwise the last selection is kept if it lies among
        // this menu's choices.
        int sel = select == 1 || menuSelection < first || menuSelection >= items.length ? first : menuSelection;
        scroll = 0;
        // A page is shown as one text, the items joined by line breaks so wrap can reflow them.
        String joined = "";
        for (int i = 0; i < items.length; i++) {
            joined += (i > 0 ? "\n" : "") + items[i];
        }
        // Lines that fit in the 164 pixel text box of a page.
        int visible = 164 / fontSizes[0];
        while (true) {
            limitFrameRate(20);
            pollKeys();
            // Back leaves any menu with 9999; on a page fire does too.
            if (keyHit(4)) {
                return 9999;
            }
            if (page) {
                if (keyHit(1)) {
                    return 9999;
                }
                if (keyHit(2) && scroll > 0) {
                    scroll--;
                }
                // Down scrolls only while wrapped lines remain below the box: 20 lines with 13
                // visible allow scroll up to 7.
                if (keyHit(0x40) && scroll < wrap(joined, 120).size() - visible) {
                    scroll++;
                }
            } else {
                if (keyHit(2)) {
                    // Up from the first choice goes to the last and down from the last to the
                    // first; headings are never selected.
                    sel = sel > first ? sel - 1 : items.length - 1;
                }
                if (keyHit(0x40)) {
                    sel = sel < items.length - 1 ? sel + 1 : first;
                }
                if (keyHit(1)) {
                    menuSelection = sel;
                    // The first two options are switches: choosing one flips its setting in place,
                    // and the choice is still returned.
                    if (items == optionsMenu && sel - first < 2) {
                        settings[sel - first] ^= 1;
                        applySettings();
                    }
                    // Choices count from 1 after the headings: with first 2 and sel 3 the result
                    // is 2.
                    return sel - first + 1;
                }
            }
            graphics.setClip(0, 0, 132, 176);
            if (page) {
                fillBackground();
                drawText(6, 6, 120, 164, joined, 0, scroll, 99999, false);
            } else {
                drawMenu(items, first, sel, background);
            }
            canvas.flushGraphics();
            endFrame();
        }
    }

    /**
     * Sums the height first: 6 pixels, then each heading's wrapped lines or one line per choice,
     * each plus 2. Without background the boxed list is centred on that height; with it the list
     * starts at y 8 on the blue fill.
     */
    static final void drawMenu(String[] items, int first, int sel, boolean background) {
        int fh = fontSizes[0];
        int height = 6;
        for (int i = 0; i < items.length; i++) {
            height += (i < first ? wrap(items[i], 124).size() : 1) * fh + 2;
        }
        int y = background ? 8 : (176 - height) / 2;
        if (background) {
            fillBackground();
        } else {
            graphics.setColor(0x000060);
            graphics.fillRect(2, y - 4, 128, height);
            graphics.setColor(0xffffff);
            graphics.drawRect(2, y - 4, 127, height - 1);
        }
        for (int i = 0; i < items.length; i++) {
            if (i < first) {
                // a heading that needs wrapping is drawn as text, so it waves
                int n = wrap(items[i], 124).size();
                if (n > 1) {
                    drawText(4, y, 124, n * fh, items[i], 0, 0, 999, true);
                } else {
                    drawCentred(items[i], y);
                }
                y += n * fh + 2;
                continue;
            }
            if (i == first) {
                // A 4 pixel gap sets the choices apart from the headings.
                y += 4;
            }
            if (i == sel) {
                graphics.setColor(0x004080);
                graphics.fillRect(8, y - 1, 116, fh + 1);
                // (fh - 7) / 2 centres a 7 pixel tall picture on the line, at the left of the
                // highlight.
                graphics.drawImage(GameScreen.ballImage, 10, y + (fh - 7) / 2, 0);
            }
            drawCentred(items[i], y);
            y += fh + 2;
        }
    }

    /** Shows a text group as pages: mode 1 over the game, mode 2 on the blue background. */
    public static final void loadStory(int group, int mode) {
        // Shown as a page with no headings, so only back or fire closes it.
        storyTexts = getTexts(group, -1);
        showMenu(storyTexts, true, 0, 0, mode == 2, -1);
        scroll = 0;
        // the key that closed the pages must not also act on what follows
        resetKeys(false);
    }

    /** After a stage's last level: go on (1) or stop (-2). */
    public static final int askContinue() {
        // Clears the flag showResults set; group 11 has two heading lines and select 1 opens on
        // the first choice, and back, like the second choice, gives -2.
        continuePrompt = false;
        return showMenu(getTexts(11, -1), false, 0, 2, true, 1) == 1 ? 1 : -2;
    }

    // ---- progress ----

    public static short[] states = new short[50];
    /**
     * The furthest open level, raised by openLevel and kept by saveState.
     */
    public static int levelId;
    public static int lastLevelId;
    public static int savedBoyBalls = 5;
    public static int savedGirlBalls = 5;
    public static int savedScore;
    public static int highScore;
    /**
     * settings[0] is sound and settings[1] hints, 1 meaning on; settingsSet marks a setting
     * answered this session, which loadProgress then keeps.
     */
    public static short[] settings = {1, 1};
    public static boolean[] settingsSet = new boolean[2];
    public static boolean soundOn;
    public static boolean hintsEnabled = true;
    public static int volume = 100;

    /**
     * A level counts as open once its flag is 2 or more; openLevel and loadProgress move the flag
     * by 2 either way.
     */
    public static final boolean isLocked(int i) {
        return flags[i] < 2;
    }

    /** Opens level i, which then counts as the furthest open level if it lies beyond it. */
    public static final void openLevel(int i, boolean open) {
        // Adds 2 only while still locked, so a second call does not add again; with open false
        // only levelId can move.
        if (open && flags[i] < 2) {
            flags[i] += 2;
        }
        if (i > levelId) {
            levelId = i;
        }
    }

    /**
     * Levels come ten to a stage counted from 0, and levels 9, 19, 29 and so on end a stage and,
     * in loadLevel, are challenges.
     */
    public static final boolean isStageEnd(int i) {
        return i % 10 == 9;
    }

    /**
     * Writes one record: six ints, the settings shorts, then for each level its state short and
     * whether it is open. loadProgress reads the same fields in the same order, so the two must
     * change together.
     */
    public static final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(highScore);
            out.writeInt(levelId);
            out.writeInt(lastLevelId);
            out.writeInt(savedBoyBalls);
            out.writeInt(savedGirlBalls);
            out.writeInt(savedScore);
            for (int i = 0; i < settings.length; i++) {
                out.writeShort(settings[i]);
            }
            for (int i = 0; i < 50; i++) {
                out.writeShort(states[i]);
                out.writeBoolean(!isLocked(i));
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            // The store holds one record; the first save adds it, which in a new store takes id 1,
            // and later saves overwrite id 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // progress is kept in memory only
        }
    }

    /**
     * Reads saveState's record field by field; flags must already be loaded, since the open bits
     * adjust it, and a failure part way leaves the fields read so far in place.
     */
    public static final void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                highScore = in.readInt();
                levelId = in.readInt();
                lastLevelId = in.readInt();
                savedBoyBalls = in.readInt();
                savedGirlBalls = in.readInt();
                savedScore = in.readInt();
                // a setting answered in this session (the boot's sound question) keeps its answer
                for (int i = 0; i < settings.length; i++) {
                    short v = in.readShort();
                    if (!settingsSet[i]) {
                        settings[i] = v;
                    }
                }
                for (int i = 0; i < 50; i++) {
                    states[i] = in.readShort();
                    boolean open = in.readBoolean();
                    // Only a level whose saved open state differs from its flag is moved by 2, so
                    // loading twice does not move it again.
                    if (open == isLocked(i)) {
                        flags[i] += open ? 2 : -2;
                    }
                }
                applySettings();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // no saved progress
        }
    }

    // ---- level play ----

    public static short[][] board;
    /**
     * Board columns to draw again: hitBlock marks one, startLevel all eleven.
     */
    public static boolean[] dirtyColumns = new boolean[11];
    public static int[] columnCounts = new int[11];
    public static int stage;
    public static int currentLevel;
    public static boolean challengeMode;
    public static int challengeIndex;
    public static boolean tutorial;
    public static boolean showTimer;
    /** Seconds a challenge level gives. */
    public static int timeLimit;
    public static int fieldWidth = 115;
    public static int fieldHeight = 133;
    /**
     * Ball and shot positions are kept in field pixels times these scales, so a speed under one
     * pixel a frame still moves them.
     */
    public static int scaleX = 20;
    public static int scaleY = 20;
    public static int cellSize = 200;
    public static int boardOffset = 40;
    public static boolean demo;
    /**
     * Nine ball slots: state 0 free, 1 in play, 2 fireball, with position and speed in scaled
     * units.
     */
    public static int levelState;
    public static int[] ballState = new int[9];
    public static int[] ballX = new int[9];
    public static int[] ballY = new int[9];
    public static int[] ballDX = new int[9];
    public static int[] ballDY = new int[9];
    public static int hitX;
    public static int hitY;
    public static int bonus;
    public static int hits;
    public static int comboCount;
    public static int charge;
    public static boolean charging;
    public static int shake;
    /**
     * Game clock time after which a hurry starts, set 20 s past each block broken outside
     * challenges; in a challenge drawTimer and updateBalls count the time limit from it.
     */
    public static long idleTime;
    public static boolean hurryUp;
    public static boolean launchHint;
    public static boolean continuePrompt;
    /**
     * Effect 0 marks a ball launched by character 2 and ends when no ball is left; effectEnd holds
     * the game clock time each timed effect ends, 0 for none.
     */
    public static boolean[] effects = new boolean[20];
    private static long[] effectEnd = new long[20];
    public static int[] powerups;
    private static int[] itemX = new int[20];
    private static int[] itemY = new int[20];
    /**
     * Shots in scaled field units; shotX 0 marks a free slot, so a new shot's x is kept at least
     * 1.
     */
    public static int[] shotX = new int[10];
    public static int[] shotY = new int[10];
    /** Paddle centre in field px, and character 2's launch direction, sideways per mille. */
    private static int paddle;
    private static int aim;
    private static boolean lastFire;
    /** Banner text index in group 10, how long it shows in ms, 1 to add the level number. */
    public static int[] introSequence = {2, 2000, 1};
    public static int[] startSequence = {3, 600, 0};
    private static String bannerText;
    private static long bannerEnd;
    public static int messageHeight = 40;
    public static int overlay;
    private static String messageText;
    private static int messageWho;
    /** Items 1-7 give these timed effects; 8 fireball, 9 extra balls, 10 one more ball. */
    static final int[] ITEM_EFFECTS = {3, 4, 6, 16, 8, 13, 18};
    /**
     * Colour of item kind k at index k - 1; drawEffects reuses the first seven for the bars of
     * ITEM_EFFECTS.
     */
    static final int[] ITEM_COLORS = {0xffffff, 0x808080, 0x00ff00, 0xff0000, 0x00ffff, 0xff00ff, 0xffff00, 0xff8000, 0x0080ff, 0x80ff80};

    public static final void initLevel() {
        iconImages = new Image[] {loadImage("icon.pim", "icon.ppl")};
        shotImage = loadImage("shot.pim", "shot.ppl");
    }

    public static final void initBoard() {
        // Four layers of 154 cells, 14 rows of 11, all 0 and empty; layer 0 tells whether a cell
        // is filled and upper layers stack on it. A cell's low five bits hold the block type, 0x40
        // marks a hard block, 0x20 a gem and 0x4000 a block holding an item.
        board = new short[4][154];
    }

    public static final void initCounters() {
        dirtyColumns = new boolean[11];
        columnCounts = new int[11];
    }

    public static final void setStage(int s) {
        stage = s;
    }

    /** The next drawBackground repaints the whole screen. */
    public static final void setFade() {
        markDirty(0, 0, 132, 176);
    }

    public static final void setLevelState(int s) {
        levelState = s;
    }

    static final int[] levelInfo(String[] lines, int index) {
        // Reads the first four space-separated numbers; the added space lets the last one end at a
        // space too, and two spaces in a row give an empty number that parseInt rejects.
        String line = lines[index].trim() + " ";
        int[] v = new int[4];
        for (int i = 0, start = 0; i < 4; i++) {
            int end = line.indexOf(' ', start);
            v[i] = Integer.parseInt(line.substring(start, end));
            start = end + 1;
        }
        return v;
    }

    /**
     * Reads level index: levelInfo has a line a level (block colour, layers, tutorial, seconds of a
     * challenge), levelData ten rows of cols characters for each layer, levels one after another.
     */
    public static final void loadLevel(int cols, int width, int height, int index) {
        // Levels' rows lie one after another, so the start row sums ten times the layer count of
        // every earlier level: after levels of 1 and 2 layers, level 2 starts at row 30.
        String[] infos = lines(levelInfo);
        int row = 0;
        for (int i = 0; i < index; i++) {
            row += levelInfo(infos, i)[1] * 10;
        }
        int[] info = levelInfo(infos, index);
        String[] rows = lines(levelData);
        initBoard();
        for (int l = 0; l < info[1]; l++) {
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < cols; c++) {
                    // Each layer takes the ten rows after the previous layer's; rows 10 to 13 of
                    // every layer stay empty.
                    board[l][r * cols + c] = cell(rows[row + l * 10 + r].charAt(c));
                }
            }
        }
        GameScreen.loadBlocks(info[0]);
        currentLevel = index;
        // The stage is the level's ten, so level 23 is stage 2.
        stage = index / 10;
        challengeMode = isStageEnd(index);
        challengeIndex = index / 10;
        tutorial = info[2] == 1;
        timeLimit = info[3];
        showTimer = timeLimit > 0;
        fieldWidth = width;
        fieldHeight = height;
    }

    /** '.' empty, 1-8 a block type, a-g hard, A-G holding an item, '*' a gem. */
    static final short cell(char ch) {
        if (ch >= '1' && ch <= '8') {
            return (short) (ch - '0');
        }
        if (ch >= 'a' && ch <= 'g') {
            // A hard block keeps its type in the low bits with 0x40 above: 'c' gives 0x43.
            return (short) (0x40 | (ch - 'a' + 1));
        }
        if (ch >= 'A' && ch <= 'G') {
            // 'B' gives 0x4002, type 2 holding an item.
            return (short) (0x4000 | (ch - 'A' + 1));
        }
        // '*' is a type 1 block with the gem bit, 0x21; anything else, '.' included, is empty.
        return (short) (ch == '*' ? 0x21 : 0);
    }

    /**
     * Type 8 blocks stay: hitBlock ignores them and boardCleared does not wait for them.
     */
    public static final boolean isIndestructible(int type) {
        return type == 8;
    }

    public static final void startLevel() {
        paddle = fieldWidth / 2;
        aim = 300;
        charge = 0;
        shake = 0;
        lastFire = false;
        effects = new boolean[20];
        effectEnd = new long[20];
        shotX = new int[10];
        for (int c = 0; c < 11; c++) {
            dirtyColumns[c] = true;
        }
        idleTime = 0;
        hurryUp = false;
        // The launch hint shows only on tutorial levels with hints on.
        launchHint = hintsEnabled && tutorial;
        setMessage(4, null);
        bannerText = null;
        continuePrompt = false;
        GameScreen.extraBalls = 0;
        GameScreen.extraBallsActive = false;
    }

    public static final void prepareBoard() {
        // Builds the 128 by 176 playfield picture: a dark fill, the field at (5,19) tiled with the
        // first decor image and cut by the clip at the field's edge, and a frame one pixel outside
        // it. It needs decorImages and the level's field size, so it follows loadLevel.
        GameScreen.boardImage = Image.createImage(128, 176);
        Graphics g = GameScreen.boardImage.getGraphics();
        g.setColor(0x101030);
        g.fillRect(0, 0, 128, 176);
        g.setClip(5, 19, fieldWidth, fieldHeight);
        for (int y = 19; y < 19 + fieldHeight; y += GameScreen.decorImages[0].getHeight()) {
            for (int x = 5; x < 5 + fieldWidth; x += GameScreen.decorImages[0].getWidth()) {
                g.drawImage(GameScreen.decorImages[0], x, y, 0);
            }
        }
        g.setClip(0, 0, 128, 176);
        g.setColor(0x6080c0);
        g.drawRect(4, 18, fieldWidth + 1, fieldHeight + 1);
    }

    /** The HUD strip above the field. */
    public static final void drawFrame() {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0x202050);
        graphics.fillRect(0, 0, 132, 18);
    }

    public static final void freeLevel() {
        levelState = 0;
        setMessage(4, null);
        bannerText = null;
    }

    public static final void clearLevel() {
        // board is dropped, so nothing that reads it may run before the next loadLevel.
        resetBalls();
        board = null;
        freeLevel();
    }

    public static final void resetBalls() {
        for (int b = 0; b < 9; b++) {
            ballState[b] = 0;
        }
    }

    public static final int paddleX() {
        return paddle;
    }

    public static final int paddleY() {
        // The paddle's top lies 8 pixels above the field's bottom.
        return fieldHeight - 8;
    }

    static final int paddleWidth() {
        // Image 2 under effect 6, image 0 under effect 16, else image 1; applyItem keeps those two
        // effects from being on together.
        return GameScreen.paddleImg[effects[6] ? 2 : effects[16] ? 0 : 1].getWidth();
    }

    static final int ballsInPlay() {
        int n = 0;
        for (int b = 0; b < 9; b++) {
            if (ballState[b] != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * fireHit is true only on the frame fire goes down, found from lastFire. While character 2
     * aims, left and right turn the aim 40 per mille a frame within ±800 and the paddle stays;
     * otherwise they move it 3 pixels, kept so its half width stays inside the field.
     */
    public static final void movePaddle(boolean left, boolean right, boolean down, boolean fire) {
        boolean fireHit = fire && !lastFire;
        lastFire = fire;
        int half = paddleWidth() / 2;
        if (GameScreen.character == 2 && charging) {
            aim = Math.max(-800, Math.min(800, aim + (right ? 40 : 0) - (left ? 40 : 0)));
        } else {
            paddle = Math.max(half, Math.min(fieldWidth - 2 - half, paddle + (right ? 3 : 0) - (left ? 3 : 0)));
        }
        if (GameScreen.character == 1) {
            // Character 1 charges 20 a frame up to 1000 while fire is held with a ball in play,
            // and loses it all on release; updateBalls reads it when a ball meets the paddle.
            charging = fire && ballsInPlay() > 0;
            charge = charging ? Math.min(charge + 20, 1000) : 0;
        }
        // With effect 4, a fresh fire press while a ball is in play puts a shot at each paddle
        // edge into the first two free slots; if only one is free, only one fires.
        if (effects[4] && fireHit && ballsInPlay() > 0) {
            for (int s = 0, side = 0; s < 10 && side < 2; s++) {
                if (shotX[s] == 0) {
                    // Kept at least 1, since 0 marks a free slot.
                    shotX[s] = Math.max(1, (paddle + (side == 0 ? -half : half) - 1) * scaleX);
                    shotY[s] = (paddleY() - 6) * scaleY;
                    side++;
                }
            }
            GameScreen.gunFlags |= 3;
        }
    }

    /** Character 1 and the balls already in play go at once; character 2 aims first. */
    public static final boolean launchBall() {
        // Takes the first free slot; with all nine in use nothing launches.
        int b = 0;
        while (b < 9 && ballState[b] != 0) {
            b++;
        }
        if (b == 9) {
            return false;
        }
        // A random direction from -300 to 299 per mille.
        int dir = random() % 600 - 300;
        // Character 2 with no launched ball needs two calls: the first starts aiming and returns
        // false, the second launches along aim and sets effect 0, so later balls skip aiming until
        // none remain.
        if (GameScreen.character == 2 && !effects[0]) {
            if (!charging) {
                charging = true;
                return false;
            }
            charging = false;
            effects[0] = true;
            dir = aim;
        }
        ballState[b] = 1;
        // The ball starts over the paddle centre, 4 pixels above its top.
        ballX[b] = paddle * scaleX;
        ballY[b] = (paddleY() - 4) * scaleY;
        setDirection(b, dir);
        return true;
    }

    /** Ball b goes up at base speed, sideways per mille of it. */
    static final void setDirection(int b, int sideways) {
        // Keeps the total speed: dx is speed times sideways / 1000 and dy the rest, always upward.
        // Speed 100 and sideways 600 give dx 60 and dy -80; callers keep sideways within ±800.
        ballDX[b] = speed * sideways / 1000;
        ballDY[b] = -(int) Math.sqrt(speed * speed - ballDX[b] * ballDX[b]);
    }

    public static final boolean ballReady() {
        return GameScreen.character == 1 || !effects[0];
    }

    public static final void updateBalls() {
        if (shake > 0) {
            shake--;
        }
        int n = 0;
        int py = paddleY();
        int half = paddleWidth() / 2;
        for (int b = 0; b < 9; b++) {
            if (ballState[b] == 0) {
                continue;
            }
            // Each step is scaled by speedFactor, so 1600 moves 1.6 times as far as 1000.
            ballX[b] += ballDX[b] * speedFactor / 1000;
            ballY[b] += ballDY[b] * speedFactor / 1000;
            int bx = ballX[b] / scaleX;
            int by = ballY[b] / scaleY;
            // Walls 3 pixels from the left and top and 6 from the right put the ball back and set
            // the sign of its speed rather than flip it, so a ball pushed past a wall cannot stay
            // stuck there.
            if (bx < 3) {
                ballX[b] = 3 * scaleX;
                ballDX[b] = Math.abs(ballDX[b]);
            }
            if (bx > fieldWidth - 6) {
                ballX[b] = (fieldWidth - 6) * scaleX;
                ballDX[b] = -Math.abs(ballDX[b]);
            }
            if (by < 3) {
                ballY[b] = 3 * scaleY;
                ballDY[b] = Math.abs(ballDY[b]);
            }
            // A falling ball whose bottom, 4 pixels below its y, reaches the paddle's top 6 pixels
            // and whose x lies within half the width plus 3 of the centre bounces.
            if (ballDY[b] > 0 && by + 4 >= py && by + 4 <= py + 6 && Math.abs(bx - paddle) <= half + 3) {
                // The further from the centre the paddle is hit, the flatter the ball leaves.
                ballY[b] = (py - 4) * scaleY;
                // With half 10, a ball 13 pixels right of centre leaves at 13 × 800 / 13 = 800 per
                // mille sideways.
                setDirection(b, (bx - paddle) * 800 / (half + 3));
                comboCount = 0;
                // A charge of 850 or more makes the ball a fireball; from 400 it leaves half as
                // fast again.
                if (charge >= 850) {
                    ballState[b] = 2;
                    shake = 10;
                } else if (charge >= 400) {
                    ballDX[b] = ballDX[b] * 3 / 2;
                    ballDY[b] = ballDY[b] * 3 / 2;
                    shake = 6;
                }
                GameScreen.addHit(9 + bx, 19 + py);
                GameScreen.paddleBump = true;
            } else if (effects[8] && ballDY[b] > 0 && by + 4 >= py + 5) {
                ballY[b] = (py + 1) * scaleY;
                ballDY[b] = -Math.abs(ballDY[b]);
            }
            // A ball more than 4 pixels below the field is lost and its slot freed.
            if (by > fieldHeight + 4) {
                ballState[b] = 0;
                Sound.loopSound(0, 1);
                shake = 10;
            } else {
                n++;
            }
        }
        // With no ball left, character 2 must aim again for the next launch.
        if (n == 0) {
            effects[0] = false;
        }
        // Outside challenges, once the wait after the last break is over, balls speed up 2 per
        // mille a frame until 1.6 times base speed.
        if (!challengeMode && idleTime > 0 && now() > idleTime && n > 0) {
            hurryUp = true;
            if (speedFactor < 1600) {
                speedFactor += 2;
            }
        }
        // A challenge lost on time takes every ball, which ends the level.
        if (challengeMode && showTimer && idleTime > 0 && now() - idleTime > timeLimit * 1000L) {
            resetBalls();
            GameScreen.ballsLeft = 0;
            GameScreen.extraBalls = 0;
        }
    }

    /** Tests the ball sprite at screen (x + 2, y) against the blocks and hits the first found. */
    public static final boolean checkCollision(int x, int y, boolean fire) {
        // Probes four points 4 pixels apart over the sprite, from (x + 3, y + 1) to (x + 7, y +
        // 5). Cells are 10 by 8 pixels from (11,20), 11 across and 14 down; points outside are
        // skipped and only layer 0 decides whether a cell is filled.
        for (int k = 0; k < 4; k++) {
            int px = x + 3 + (k & 1) * 4;
            int py = y + 1 + (k >> 1) * 4;
            if (px < 11 || py < 20 || px >= 121 || py >= 20 + 14 * 8) {
                continue;
            }
            int col = (px - 11) / 10;
            // Point (35,37) gives column (35 - 11) / 10 = 2, row (37 - 20) / 8 = 2, cell 24.
            int cell = (py - 20) / 8 * 11 + col;
            if ((board[0][cell] & 0x1f) == 0) {
                continue;
            }
            if (fire) {
                // A fireball breaks the whole stack, hard blocks included, until the top is empty
                // or indestructible; a normal ball hits the top block once.
                for (int top = topBlock(cell); (top & 0x1f) != 0 && !isIndestructible(top & 0x1f); top = topBlock(cell)) {
                    hitBlock(1, cell);
                }
            } else {
                hitBlock(0, cell);
            }
            // A point inside the cell, 3 pixels right of and 4 below its corner, for the caller to
            // show the hit.
            hitX = 14 + col * 10;
            hitY = 24 + cell / 11 * 8;
            return true;
        }
        return false;
    }

    /**
     * Climbs while the layer above is filled, so a gap ends the stack: layers 0, 1 and 3 filled
     * give 1.
     */
    static final int topLayer(int cell) {
        int l = 0;
        while (l < 3 && (board[l + 1][cell] & 0x1f) != 0) {
            l++;
        }
        return l;
    }

    static final int topBlock(int cell) {
        return board[topLayer(cell)][cell];
    }

    /** Hits the top block of a cell; source -2 is the last-block rule, 3 a shot. */
    public static final void hitBlock(int source, int cell) {
        // Empty and indestructible tops are left alone.
        int l = topLayer(cell);
        int v = board[l][cell];
        if ((v & 0x1f) == 0 || isIndestructible(v & 0x1f)) {
            return;
        }
        int col = cell % 11;
        int row = cell / 11;
        dirtyColumns[col] = true;
        // A hard block loses its hard bit on the first hit and breaks on the second.
        if ((v & 0x40) != 0) {
            board[l][cell] = (short) (v & ~0x40);
            return;
        }
        board[l][cell] = 0;
        // comboCount counts blocks broken since the ball last touched the paddle, and each is
        // worth 10 times it: the third in a row gives 30.
        comboCount++;
        hits++;
        int points = 10 * comboCount;
        GameScreen.playScore += points;
        GameScreen.addPopup("" + points, 7 + col * 10, 20 + row * 8);
        GameScreen.explodeCell(cell);
        GameScreen.addDust(col, row, 3);
        // From the third block of a combo, each block adds one bonus.
        if (comboCount >= 3) {
            bonus++;
            GameScreen.bonusCounter++;
        }
        // A gem block ORs the next of up to three GameScreen.bitValues into the level's state
        // short, which saveState keeps; the third gem plays a sound.
        if ((v & 0x20) != 0 && GameScreen.bonusCount < 3) {
            states[currentLevel] |= GameScreen.bitValues[GameScreen.bonusCount++];
            if (GameScreen.bonusCount == 3) {
                Sound.loopSound(5, 1);
            }
        }
        // An item block drops a random kind 1 to 10 from the cell's middle column at its top edge,
        // into the first free of 20 slots; with none free no item falls.
        if ((v & 0x4000) != 0) {
            for (int i = 0; i < 20; i++) {
                if (powerups[i] == 0) {
                    powerups[i] = 1 + random() % 10;
                    itemX[i] = 16 + col * 10;
                    itemY[i] = 20 + row * 8;
                    break;
                }
            }
        }
        // Outside challenges every break restarts the 20 s wait, ends any hurry and brings back
        // base speed.
        if (!challengeMode) {
            idleTime = now() + 20000L;
            hurryUp = false;
            speedFactor = 1000;
        }
    }

    /**
     * Cleared once every layer holds only empty or indestructible cells.
     */
    public static final boolean boardCleared() {
        for (int l = 0; l < 4; l++) {
            for (int i = 0; i < 154; i++) {
                if ((board[l][i] & 0x1f) != 0 && !isIndestructible(board[l][i] & 0x1f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final int activeItems() {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            if (powerups[i] != 0) {
                n++;
            }
        }
        return n;
    }

    /** Ends timed effects, moves the shots and the falling items, and gives what the paddle catches. */
    public static final void updateItems() {
        // Effect 0 is skipped, as it has no end time.
        long t = now();
        for (int e = 1; e < 20; e++) {
            if (effectEnd[e] > 0 && effectEnd[e] < t) {
                effects[e] = false;
                effectEnd[e] = 0;
            }
        }
        // While paused, shots and items stay put but are still drawn and can still be caught.
        boolean move = !GameScreen.paused;
        for (int s = 0; s < 10; s++) {
            if (shotX[s] > 0 && move) {
                // Shots climb 4 pixels a frame.
                shotY[s] -= 4 * scaleY;
                int px = 8 + shotX[s] / scaleX;
                int py = 19 + shotY[s] / scaleY;
                int cell = (py - 20) / 8 * 11 + (px - 11) / 10;
                // A shot past the top is freed; one entering a filled cell hits its top block and
                // is freed.
                if (py < 20) {
                    shotX[s] = 0;
                } else if (px >= 11 && px < 121 && py < 20 + 14 * 8 && (board[0][cell] & 0x1f) != 0) {
                    hitBlock(3, cell);
                    shotX[s] = 0;
                }
            }
        }
        // Items are in screen coordinates, 19 pixels below field ones.
        int py = 19 + paddleY();
        int half = paddleWidth() / 2;
        for (int i = 0; i < 20; i++) {
            int kind = powerups[i];
            if (kind == 0) {
                continue;
            }
            if (move) {
                itemY[i]++;
            }
            // Items are drawn as coloured 8 by 6 boxes and marked dirty, so the next
            // drawBackground wipes their old place.
            graphics.setColor(ITEM_COLORS[kind - 1]);
            graphics.fillRect(itemX[i] - 4, itemY[i], 8, 6);
            markDirty(itemX[i] - 4, itemY[i], 8, 6);
            // Caught when the box overlaps the paddle's 6 pixel band and its x, less the 9 pixel
            // screen offset, lies within half the width plus 4 of the paddle centre; an item
            // falling past the field is lost.
            if (itemY[i] + 6 >= py && itemY[i] <= py + 6 && Math.abs(itemX[i] - 9 - paddle) <= half + 4) {
                powerups[i] = 0;
                applyItem(kind);
            } else if (itemY[i] > 19 + fieldHeight) {
                powerups[i] = 0;
            }
        }
    }

    /**
     * Kinds 1 to 7 start, or restart, a 15 s effect.
     */
    static final void applyItem(int kind) {
        if (kind <= ITEM_EFFECTS.length) {
            int e = ITEM_EFFECTS[kind - 1];
            effects[e] = true;
            effectEnd[e] = now() + 15000L;
            // long and short paddle replace each other
            if (e == 6 || e == 16) {
                // 22 - e maps 6 to 16 and 16 to 6.
                effects[22 - e] = false;
                effectEnd[22 - e] = 0;
            }
        } else if (kind == 8) {
            // Every ball in play becomes a fireball.
            for (int b = 0; b < 9; b++) {
                if (ballState[b] != 0) {
                    ballState[b] = 2;
                }
            }
        } else if (kind == 9) {
            GameScreen.extraBalls += 2;
            GameScreen.extraBallsActive = true;
        } else {
            // Kind 10 gives one more ball.
            GameScreen.ballsLeft++;
        }
    }

    /** The opening banner, and a bar a timed effect showing the time it has left. */
    public static final void drawEffects() {
        if (bannerText != null && now() < bannerEnd) {
            drawBanner();
        }
        long t = now();
        for (int k = 0; k < ITEM_EFFECTS.length; k++) {
            int e = ITEM_EFFECTS[k];
            if (effects[e] && effectEnd[e] > 0) {
                // A pixel per 500 ms left, so a fresh 15 s effect starts as a 30 pixel bar.
                int w = (int) ((effectEnd[e] - t) / 500);
                graphics.setColor(ITEM_COLORS[k]);
                // Four bars to a row, 32 pixels apart, rows 4 apart from y 153: k 5 goes to
                // (34,157).
                graphics.fillRect(2 + k % 4 * 32, 153 + k / 4 * 4, w, 3);
                markDirty(2 + k % 4 * 32, 153 + k / 4 * 4, w, 3);
            }
        }
    }

    static final void drawBanner() {
        // A box 8 pixels wider than the text, on a line at y 80 across the screen's middle.
        int w = stringWidth(bannerText, 0);
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0x000060);
        graphics.fillRect((128 - w) / 2, 80, w + 8, fontSizes[0] + 4);
        drawString((132 - w) / 2, 82, bannerText, 0);
        markDirty((128 - w) / 2, 80, w + 8, fontSizes[0] + 4);
    }

    /** A challenge level's seconds left, in the field below the blocks. */
    public static final void drawTimer() {
        // Before the timer starts it shows the whole limit, and it never shows less than 0.
        long left = idleTime > 0 ? timeLimit - (now() - idleTime) / 1000L : timeLimit;
        String s = texts[10][4] + " " + Math.max(0L, left);
        drawCentred(s, 104);
        markDirty(0, 104, 132, fontSizes[0]);
    }

    public static final void drawAimArrow() {
        Image a = GameScreen.arrowImage;
        // The arrow sits 12 pixels above the paddle's top, moved sideways by aim times 14 / 1000:
        // aim 800 puts it 11 pixels right.
        drawSprite(a, 9 + paddle + aim * 14 / 1000 - a.getWidth() / 2, 15 + paddleY() - 12 - a.getHeight() / 2);
    }

    /** Dots along the way the ball in play goes, or the way a ball would leave the paddle. */
    public static final void drawAimLine() {
        // Starts from the paddle along the aim; the first ball in play, if any, replaces both.
        int x = 9 + paddle;
        int y = 15 + paddleY();
        int dx = speed * aim / 1000;
        int dy = -(int) Math.sqrt(speed * speed - dx * dx);
        for (int b = 0; b < 9; b++) {
            if (ballState[b] != 0) {
                x = 9 + ballX[b] / scaleX;
                y = 19 + ballY[b] / scaleY;
                dx = ballDX[b];
                dy = ballDY[b];
                break;
            }
        }
        graphics.setColor(0xffffff);
        for (int i = 1; i <= 12; i++) {
            // Twelve dots 8 pixels apart along the direction; dots outside the field are skipped.
            int px = x + dx * i * 8 / speed;
            int py = y + dy * i * 8 / speed;
            if (px > 7 && px < 122 && py > 19 && py < 152) {
                graphics.fillRect(px, py, 1, 1);
                markDirty(px, py, 1, 1);
            }
        }
    }

    public static final void runSequence(int[] seq, boolean wait) {
        // seq gives the group 10 text, the ms it shows and whether the level number follows:
        // introSequence on level index 3 shows text 2 and " 4" for 2 s. With wait it draws the
        // banner until then; without it drawEffects shows it.
        bannerText = texts[10][seq[0]] + (seq[2] == 1 ? " " + (currentLevel + 1) : "");
        bannerEnd = now() + seq[1];
        while (wait && now() < bannerEnd) {
            drawBanner();
            canvas.flushGraphics();
            sleep(30);
        }
    }

    /** False once the opening banner is over or skipped. */
    public static final boolean updateIntro(int level, boolean skip) {
        if (skip) {
            // Skipping moves the banner's end to 0, which ends it at once.
            bannerEnd = 0;
        }
        return now() < bannerEnd;
    }

    public static final boolean demoFinished() {
        // Any key down or pressed at the last poll ends the demo.
        return keyState != 0;
    }

    // ---- messages ----

    public static final void prepareMessage() {
        setMessage(4, null);
    }

    /** Opens the box at the bottom with character who's picture; who 4 with null closes it. */
    public static final void setMessage(int who, String text) {
        messageWho = who;
        messageText = text;
        // overlay holds how many pixels at the bottom the box covers, 0 while closed.
        overlay = text == null ? 0 : messageHeight;
    }

    public static final void showMessage(String text) {
        setMessage(GameScreen.character, text);
    }

    public static final int messageState() {
        return messageText == null ? 0 : 1;
    }

    // ---- level map and results ----

    /** The map of the 50 levels, then the character; back returns -1. */
    public static final int selectLevel(Graphics g, int start) {
        // The furthest open level is made open, and the cursor starts at start, moved back to the
        // nearest open level.
        openLevel(levelId, true);
        int cur = Math.min(start, 49);
        while (cur > 0 && isLocked(cur)) {
            cur--;
        }
        resetKeys(false);
        while (true) {
            limitFrameRate(20);
            pollKeys();
            if (keyHit(4)) {
                return -1;
            }
            // Left and right step 1, up and down a row of 10.
            int step = keyHit(8) ? -1 : keyHit(0x10) ? 1 : keyHit(2) ? -10 : keyHit(0x40) ? 10 : 0;
            // Left and right skip locked levels to the next open one; up and down try only the
            // level one row away and stay put when it is locked.
            for (int i = cur + step; step != 0 && i >= 0 && i < 50; i += step) {
                if (!isLocked(i)) {
                    cur = i;
                    break;
                }
                if (step % 10 == 0) {
                    break;
                }
            }
            if (keyHit(1)) {
                // Fire asks for the character, and back from there returns to the map; lastLevelId
                // counts from 1.
                int ch = pickCharacter();
                if (ch > 0) {
                    GameScreen.character = ch;
                    lastLevelId = cur + 1;
                    return cur;
                }
            }
            fillBackground();
            drawCentred(texts[10][5], 4);
            for (int i = 0; i < 50; i++) {
                // Ten boxes a row 12 pixels apart, rows 26 apart: level 23 sits at (42,76).
                int x = 6 + i % 10 * 12;
                int y = 24 + i / 10 * 26;
                g.setColor(isLocked(i) ? 0x606060 : isStageEnd(i) ? 0xc04000 : 0x2040a0);
                g.fillRect(x, y, 10, 14);
                for (int s = 0; s < 3; s++) {
                    // Three dots under each box, as many lit as states[i] >> 8.
                    g.setColor(s < states[i] >> 8 ? 0xffff00 : 0x203040);
                    g.fillRect(x + s * 4, y + 16, 2, 2);
                }
                if (i == cur) {
                    g.setColor(0xffffff);
                    g.drawRect(x - 1, y - 1, 11, 15);
                }
            }
            String s = texts[10][2] + " " + (cur + 1);
            drawCentred(s, 156);
            canvas.flushGraphics();
            Sound.loopSound(1, 1);
            endFrame();
        }
    }

    /** Character 1 or 2, only one that has balls; back returns 0. */
    static final int pickCharacter() {
        // Starts on 1 if it has balls, else 2; left or right switches with 3 - ch, but only to a
        // character that has balls.
        int ch = GameScreen.heldBalls[1] > 0 ? 1 : 2;
        while (true) {
            limitFrameRate(20);
            pollKeys();
            if (keyHit(4)) {
                return 0;
            }
            if ((keyHit(8) || keyHit(0x10)) && GameScreen.heldBalls[3 - ch] > 0) {
                ch = 3 - ch;
            }
            if (keyHit(1)) {
                // The character's sound starts and runs 300 ms before the choice returns.
                Sound.loopSound(ch + 1, 1);
                Sound.update();
                sleep(300);
                return ch;
            }
            fillBackground();
            drawCentred(texts[10][6], 8);
            for (int c = 1; c <= 2; c++) {
                int x = c == 1 ? 16 : 84;
                graphics.drawImage(GameScreen.charImg[c], x, 50, 0);
                drawString(x, 92, texts[10][7] + " " + GameScreen.heldBalls[c], 0);
                if (c == ch) {
                    graphics.setColor(0xffffff);
                    graphics.drawRect(x - 3, 47, GameScreen.charImg[c].getWidth() + 5, GameScreen.charImg[c].getHeight() + 5);
                }
            }
            canvas.flushGraphics();
            endFrame();
        }
    }

    /** The level's result until fire or back: the stars earned (the gems, at least 1), 0 when blocks remain. */
    public static final int showResults(int stage, int gems, int bonus, int hits, int score) {
        // Stars only for a cleared board, gems kept within 1 to 3: 0 gems still give 1 and 5 give
        // 3.
        int stars = boardCleared() ? Math.max(1, Math.min(3, gems)) : 0;
        // Set after a won stage end other than the last level, for askContinue.
        continuePrompt = stars > 0 && isStageEnd(currentLevel) && currentLevel < 49;
        int[] values = {stage + 1, gems, bonus, hits, score};
        softkeyMode = 1;
        resetKeys(false);
        // Draws at least one frame and returns on a fresh fire or back press.
        do {
            limitFrameRate(20);
            pollKeys();
            fillBackground();
            String head = texts[10][stars > 0 ? 8 : 9];
            drawCentred(head, 10);
            for (int i = 0; i < 5; i++) {
                // Five rows: labels 10 to 14 of group 10 at the left, values right aligned to x
                // 120.
                drawString(12, 36 + i * (fontSizes[0] + 4), texts[10][10 + i], 0);
                drawString(120 - stringWidth("" + values[i], 0), 36 + i * (fontSizes[0] + 4), "" + values[i], 0);
            }
            for (int s = 0; s < 3; s++) {
                int x = 26 + s * 30;
                graphics.setColor(s < stars ? 0xffff00 : 0x203040);
                // Two overlapping triangles, one pointing down and one up, make each star.
                graphics.fillTriangle(x, 120, x + 20, 120, x + 10, 138);
                graphics.fillTriangle(x, 132, x + 20, 132, x + 10, 114);
            }
            drawSoftkeys();
            canvas.flushGraphics();
            endFrame();
        } while (!keyHit(1) && !keyHit(4));
        return stars;
    }
}
