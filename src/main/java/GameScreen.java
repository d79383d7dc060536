/*
 * Runs the whole game on a fixed 132 by 176 screen: boot logos, language and sound choice, the
 * title, the main menu loop, level play and the ending. run drives everything; for each level it
 * calls playLevel, which loops once per frame and calls drawGame to paint the HUD, paddle, board,
 * balls and effects. playLevel's result goes back to run, which turns it into stars, level
 * unlocks, ball counts and saved progress. Nearly all state sits in public static fields shared
 * with App and Sound. gfx must be set by run before any drawing method runs, and init must load
 * the images before the first playLevel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Graphics of cleanBoardImage, created lazily by playLevel and set back to null by run after
     * each level so it gets taken from the newly allocated image.
     */
    private static Graphics cleanBoardGraphics;
    /**
     * Screen graphics that every drawing method here paints on; run sets it from its argument and
     * also hands it to App.
     */
    public static Graphics gfx;
    public static Image titleImage;
    public static boolean messageShown;
    private static boolean progressReset;
    public static int[] bracketX;
    public static int[] bracketY;
    public static int[] bracketFrame;
    /**
     * Milliseconds after launchTime before a waiting ball launches without a key press.
     */
    public static int autoLaunchDelay = 3000;
    public static int layerOffsetX;
    public static int layerOffsetY;
    public static int ballCount;
    public static int displayedScore;
    public static int playScore;
    public static int totalScore;
    public static boolean randomMode;
    public static boolean paddleBump;
    public static boolean busy;
    public static String[] resultTexts;
    public static boolean pauseRequested;
    public static Image[] charImg;
    public static long launchTime;
    public static int zoomX;
    public static int zoomY;
    public static int logoX;
    public static int logoY;
    public static boolean blackBackground;
    /**
     * Ball reserves indexed by character. In random mode slot 0 is the shared pool; in level mode
     * slots 1 and 2 hold each character's balls. run moves one slot into ballsLeft before a level
     * and back afterwards.
     */
    public static short[] heldBalls = new short[3];
    public static int character;
    public static final short[] bitValues = {1, 2, 4};
    public static int auxCounter;
    public static int auxIndex;
    public static boolean firstRun = true;
    /**
     * Screen margins; run reads entry 3 as the bottom margin when placing the black box behind the
     * press-key text on the title.
     */
    public static int[] margins = {0, -7, 0, 7};
    public static long startTime;
    public static int auxValue;
    public static Image arrowImage;
    public static int level;
    /**
     * Colour whose block images are loaded now; -1 means none, so the first loadBlocks call always
     * loads.
     */
    public static int blockCacheColor = -1;
    public static boolean resourcesLoaded = false;
    /**
     * Language picked last time (1 to 5); -1 until the first choice, so the first changeLanguage
     * always reports a change.
     */
    public static int language = -1;
    public static boolean inGame;
    public static boolean inHelp = false;
    public static byte[] waveTable = {15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27,
            26, 25, 24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5,
            6, 7, 9, 10, 12, 13};
    public static int fadeCounter;
    public static boolean logoDone;
    public static boolean inputLocked;
    public static int frame;
    /**
     * While set, playLevel launches one of the extraBalls every 26th frame, and clears this flag
     * once none are left.
     */
    public static boolean extraBallsActive;
    public static int extraBallDelay;
    public static int extraBalls;
    public static int bonusCount;
    public static int exitStage;
    public static boolean paused = false;
    public static int pendingEffects;
    public static boolean countdownActive;
    public static long countdownEnd;
    public static String[] labels;
    public static int blocksLeft;
    public static long hurryTime;
    public static int[][] trailX;
    public static int[][] trailY;
    public static Image[] dustImg;
    public static Image[] decorImages;
    public static Image[] decorImagesAlt;
    public static Image[] bracketImg;
    public static Image[] paddleImg;
    public static Image[] chargeImg;
    public static Image boardImage;
    public static Image cleanBoardImage;
    public static Image bonusImage;
    public static Image bulletImage;
    public static Image ballImage;
    public static Image ballImageAlt;
    /**
     * Block images by [variant][type]. drawGame picks the variant from bits 6 and 7 of a board
     * cell and the type from its low five bits; type 0 stays null.
     */
    public static Image[][] blocks;
    public static Image gunImage;
    public static Image shadowImg;
    /**
     * Green channel for the six outer circles of a fireball trail, newest first; red stays 255, so
     * the trail goes from orange at the ball to pure red at the tail.
     */
    public static int[] fireOuterGreen = {128, 108, 78, 48, 19, 0};
    /**
     * Blue and green channels of the four inner trail circles; the first is white and the rest
     * shade from yellow towards orange.
     */
    public static int[] fireInnerBlue = {255, 0, 0, 0};
    public static int[] fireInnerGreen = {255, 255, 192, 128};
    /**
     * Set to 0 when App.boardCleared reports a cleared board at the end of a playLevel frame,
     * otherwise to 1; playLevel ends the level on 0 once the start phase is over.
     */
    public static int blocksRemain;
    public static int bonusCounter;
    public static short ballsLeft;
    public static long messageEnd;
    public static int messageIndex;
    public static boolean ballShown;
    public static int gunFlags;
    public static Image[] explosionImages;
    /**
     * Explosion slots. A frame of 0 marks a free slot; 1 to explosionImages.length is the image
     * being shown.
     */
    public static int[] explosionFrame = new int[20];
    public static int[] explosionX = new int[20];
    public static int[] explosionY = new int[20];
    /**
     * Dust animation state per board cell. With 11 columns and 14 rows there are 154 cells,
     * indexed row * 11 + col.
     */
    public static int[] dustFrame = new int[154];
    public static int[] dustLevel = new int[154];
    /**
     * Floating score text slots; popupLife counts down the frames each text has left, and 0 marks
     * a free slot.
     */
    public static int[] popupX = new int[10];
    public static int[] popupY = new int[10];
    public static String[] popupText = new String[10];
    public static int[] popupLife = new int[10];

    /** Drawing commands for the zooming logo: 2 = set color, 7 = filled rectangle. */
    public static short[][] logoShapes = {{2, 255, 0, 0}, {7, -200, -200, 300, 300}, {2, 255, 255, 255}, {7, -57, -9, 3, 18},
            {7, -50, -9, 3, 18}, {7, -50, -9, 13, 3}, {7, -40, -9, 3, 18}, {7, -33, -2, 5, 3}, {7, -24, -9, 3, 18},
            {7, -24, -9, 15, 3}, {7, -24, -2, 10, 3}, {7, -5, -9, 3, 18}, {7, -5, 6, 15, 3}, {7, 8, -9, 3, 18},
            {7, 15, -9, 3, 10}, {7, 15, -9, 17, 3}, {7, 29, -1, 3, 10}, {7, 15, -1, 17, 3}, {7, 15, 6, 17, 3},
            {7, 36, -9, 3, 18}, {7, 43, -9, 15, 18}, {2, 255, 0, 0}, {7, 46, -6, 9, 12}};

    /**
     * Refills every ball count to 5 and clears the score. With rewind set, it also rewinds progress
     * to the start of the current group of ten levels, but never more than two levels back. For
     * example, levelId 23 goes to 21 and levelId 21 goes to 20.
     */
    public static final void reset(boolean rewind) {
        // All three reserves are refilled, including the random-mode pool in slot 0.
        heldBalls[0] = 5;
        heldBalls[1] = 5;
        heldBalls[2] = 5;

        playScore = 0;

        totalScore = 0;

        App.savedBoyBalls = 5;

        App.savedGirlBalls = 5;

        App.savedScore = 0;

        if (rewind) {
            // Integer division rounds down to the first level of the current group of ten.
            int i = App.levelId / 10 * 10;

            if (i < App.levelId - 2) {
                i = App.levelId - 2;
            }

            // Every level from the rewind point to the end loses its stars and state, and any flag
            // value of 2 or more drops by 2.
            for (int j = i; j < App.states.length; j++) {
                App.states[j] = 0;
                if (App.flags[j] >= 2) {
                    App.flags[j] -= 2;
                }
            }

            // The rewind level is opened first and then made current and last, so the saved state
            // points at a playable level.
            App.openLevel(i, true);
            App.levelId = i;

            App.lastLevelId = i;
            App.saveState();

        }
    }

    /**
     * Full progress wipe: does a plain reset, then clears the high score, the current level and
     * every level's state, removes 2 from each flag of 2 or more, and saves. progressReset makes
     * run's menu loop start level selection from level 0 again.
     */
    public static final void reset() {
        reset(false);

        App.highScore = 0;

        App.levelId = 0;

        for (int i = 0; i < App.states.length; i++) {
            App.states[i] = 0;
        }

        for (int i = 0; i < App.flags.length; i++) {

            if (App.flags[i] >= 2) {
                App.flags[i] -= 2;
            }
        }

        App.saveState();

        // Only read and cleared by run at the top of its main loop.
        progressReset = true;
    }

    /**
     * Loads the three paddle images for a character, named "paddle_" plus colour plus index, so
     * colour 2 uses paddle_20 to paddle_22. Only colour 1 also loads the three charge-meter images
     * that drawGame shows above the paddle.
     */
    public static final void loadPaddle(int color) {
        if (color == 1) {

            chargeImg = null;
            chargeImg = new Image[3];

            for (int i = 0; i < chargeImg.length; i++) {
                chargeImg[i] = App.loadImage("charge_" + i + ".pim", "charge_" + i + ".ppl");

            }

        }

        paddleImg = null;
        paddleImg = new Image[3];

        for (int i = 0; i < paddleImg.length; i++) {
            String img = "paddle_" + color + i;

            paddleImg[i] = App.loadImage(img + ".pim", img + ".ppl");
        }
    }

    /**
     * Loads block images for one colour and remembers it in blockCacheColor, so asking again for
     * the loaded colour costs nothing. Demo mode loads nothing.
     */
    public static final void loadBlocks(int color) {

        if (App.demo) {
            return;
        }
        if (color == blockCacheColor) {
            return;
        }
        blocks = null;

        // The bonus overlay and bullet images do not depend on colour, so they are loaded once and
        // kept across colour changes.
        if (bonusImage == null) {
            bonusImage = App.loadPackedImage((short) 9280, (short) -5741);
        }

        if (bulletImage == null) {
            bulletImage = App.loadPackedImage((short) -19825, (short) 32604);
        }

        if (blocks == null) {
            blocks = new Image[2][];
            blocks[0] = new Image[9];
            blocks[1] = new Image[9];

        }

        // 0 is for empty...
        for (int i = 1; i <= 6; i++) {
            blocks[0][i] = App.loadImage("blk_" + color + i + ".pim",
                    "blk_" + color + i + ".ppl");
        }

        // Slots 7 and 8 hold the same images for every colour.
        blocks[0][7] = App.loadPackedImage((short) -14757, (short) 2952);
        blocks[0][8] = App.loadPackedImage((short) 24079, (short) -27684);

        for (int i = 1; i <= 6; i++) {
            blocks[1][i] = App.loadImage("blk_h" + color + i + ".pim",
                    "blk_h" + color + i + ".ppl");
        }

        blocks[1][7] = App.loadPackedImage((short) -17089, (short) 28908);

        // Variant 1 shares the type 8 image with variant 0 rather than loading its own.
        blocks[1][8] = blocks[0][8];
        blockCacheColor = color;
    }

    /**
     * Draws the title screen with its start text. With demo false it draws one frame and returns,
     * keeping titleImage for the next call. With demo true it redraws about 20 times a second
     * until key bit 1 is pressed, then frees the title image and pauses briefly.
     */
    public static final void showTitle(boolean demo) {
        if (titleImage == null) {
            titleImage = App.loadPackedImage((short) -25178, (short) 20597);
        }

        String start = App.getString(0);

        App.pollKeys();

        do {
            App.limitFrameRate(20);

            App.pollKeys();

            gfx.setClip(0, 0, 132, 176);

            int col = gfx.getColor();
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 132, 176);
            gfx.setColor(col);
            gfx.drawImage(titleImage, 0, 0, 0);

            // The shadow passes need wave[0] in slot 1; the value in slot 1 is kept and restored
            // right after, before the main text is drawn.
            int savedWave = App.wave[1];
            App.wave[1] = App.wave[0];

            // shadow of the title, drawn around the real position
            for (int i = -1; i < 2; i++) {
                for (int j = -1; j < 2; j++) {
                    App.drawText(j, i + 58, 132, 176, start, 1, 0, 999, true);
                }
            }

            App.wave[1] = savedWave;

            App.drawText(0, 58, 132, 176, start, 0, 0, 999, true);

            // The first call clears a black strip sized to the press-key text, two rows of ball
            // height above the bottom margin, so no stale prompt shows before the key wait begins.
            if (!demo) {
                gfx.setColor(0, 0, 0);
                gfx.setClip(0, 0, 132, 176);
                int w = App.stringWidth(App.pressKeyText, 0) + 2;
                int h = 176 - margins[3] - ballImage.getHeight() * 2;

                gfx.fillRect((132 - w) / 2, h - 1 - App.fontSizes[0] / 2, w, App.fontSizes[0] + 2);
            }

            if (demo) {
                App.fullRedraw = true;
                App.softkeyMode = 1;
                App.drawSoftkeys();
            }

            App.canvas.flushGraphics();

            // Returning before endFrame and before titleImage is cleared is what makes the
            // non-demo call a single frame.
            if (!demo) {
                return;
            }

            App.endFrame();
        } while ((App.keyState & 1) == 0);
        // Keys are reset so the key that left the title is not seen again by the first menu.
        App.resetKeys(false);
        titleImage = null;
        System.gc();
        System.gc();
        App.sleep(100L);
    }

    /**
     * Swaps sound slot 9 for the theme music in slot 8, then loads the level data, level info and
     * level flags that run and the unlock logic read.
     */
    public static final void loadData() {

        Sound.freeSound(9);
        Sound.loadSound(8, "theme", 1, 15902);

        App.levelData = App.loadResource((short) -17461);
        App.levelInfo = App.loadResource((short) 20712);
        App.flags = App.loadTable((short) 3803);
    }

    /**
     * Loads everything a level needs: sounds, decor, explosion, dust, bracket and character
     * images, colour 0 blocks and the gun. It also allocates the fire trail and bracket arrays and
     * sets up App's level, board, counters and text labels. run calls it only while
     * resourcesLoaded is false, which this method sets at its end.
     */
    public static final void init() {

        App.loading = true;

        Sound.loadSound(0, "ball_lost", 1, 141);
        Sound.loadSound(2, "boy_speak", 1, 112);
        Sound.loadSound(3, "girl_speak", 1, 113);
        Sound.loadSound(4, "genie", 1, 1834);
        Sound.loadSound(5, "all3gems", 1, 696);
        Sound.loadSound(6, "rounddone", 1, 497);
        Sound.loadSound(7, "gameover", 1, 261);

        Sound.loadSound(1, "map_theme", 1, 5810);

        decorImages = new Image[1];
        decorImagesAlt = new Image[1];
        decorImages[0] = App.loadPackedImage((short) 7959, (short) -11580);
        decorImagesAlt[0] = App.loadPackedImage((short) -29294, (short) 16449);

        explosionImages = new Image[4];

        for (int i = 0; i < explosionImages.length; i++) {
            explosionImages[i] = App.loadImage("explosion2_" + i + ".pim", "explosion2_" + i + ".ppl");
        }

        if (arrowImage == null) {
            arrowImage = App.loadPackedImage((short) -1247, (short) 14066);
        }

        bulletImage = App.loadPackedImage((short) -19825, (short) 32604);

        charImg = new Image[4];

        charImg[0] = App.loadPackedImage((short) -6730, (short) 10341);

        charImg[1] = App.loadPackedImage((short) -14200, (short) 1371);

        charImg[2] = App.loadPackedImage((short) -10223, (short) 5570);

        charImg[3] = App.loadPackedImage((short) 3660, (short) -15457);

        dustImg = new Image[8];

        for (int i = 0; i < dustImg.length; i++) {
            dustImg[i] = App.loadImage("c_dust_" + i + ".pim", "c_dust_" + i + ".ppl");
        }

        shadowImg = App.loadPackedImage((short) 1929, (short) -13734);

        loadBlocks(0);

        gunImage = App.loadPackedImage((short) 21533, (short) -26162);

        // The bracket images are loaded only if missing; the other images here are always
        // reloaded.
        if (bracketImg == null) {
            bracketImg = new Image[4];

            for (int i = 0; i < 4; i++) {
                bracketImg[i] = App.loadImage("hit2_" + i + ".pim", "hit2_" + i + ".ppl");
            }
        }

        // Ten trail rows of six points each; drawGame indexes them by ball slot.
        trailX = new int[10][];
        trailY = new int[10][];

        for (int i = 0; i < 10; i++) {
            trailX[i] = new int[6];
            trailY[i] = new int[6];
        }

        App.initLevel();

        App.initBoard();

        App.initCounters();

        App.setStage(0);

        App.loading = true;

        bracketFrame = new int[20];

        bracketX = new int[20];
        bracketY = new int[20];

        App.setFade();

        labels = App.getTexts(37, -1);
        App.sprites = App.loadTable((short) -8746);

        App.loading = false;
        resourcesLoaded = true;
    }

    /**
     * Shows the language menu until a pick between 1 and 5 comes back, so back or an empty pick
     * cannot leave it. Returns false when the pick equals the current language; otherwise stores
     * it, sets App's locale from the matching entry of langs and returns true so the caller can
     * reload texts.
     */
    public static final boolean changeLanguage() {

        final short langs[] = {
            133, -24943, -9097, 3400, 20266
        };

        String[] lang = {
            "ENGLISH", "FRANCAIS", "DEUTSCH", "ESPANOL", "ITALIANO"
        };

        int j = 0;

        do {
            j = App.showMenu(lang, false, 0, 0, true, 1);
        } while (!(j > 0 && j <= 5));

        if (j == language) {
            return false;
        }

        language = j;
        // Menu picks start at 1, so entry j - 1 of langs belongs to the language in row j.
        App.setLocale(langs[j - 1]);

        return true;

    }

    /**
     * Shows the help menu until it returns 1. inHelp marks that the help screen is open;
     * pauseRequested is cleared before and after, so a pause asked for while in help does not
     * reach the next level.
     */
    public static final void showHelp() {
        inHelp = true;
        pauseRequested = false;
        while (App.showMenu(App.helpMenu, false, 0, 2, true, 1) != 1) {}
        pauseRequested = false;
        inHelp = false;
        App.clearScreen();
    }

    /**
     * Boot sequence, then the main menu state machine. The state numbers are the main menu picks:
     * 1 level play, 2 random mode, 3 help, 4 options, 41 reset confirmation, 5 and 6 text pages, 7
     * high score, 8 exit. A pick of 9999 means back.
     */
    public static final void run(Graphics graphics) {
        // Any exception from the boot sequence or the menu loop lands in the catch at the end and
        // returns, ending run.
        try {
            gfx = graphics;
            App.graphics = gfx;
            ballsLeft = 5;
            pauseRequested = false;
            inGame = true;
            // A red frame is flushed before the display is set up, so something shows while the
            // logos load.
            gfx.setColor(255, 0, 0);
            gfx.setClip(0, 0, 132, 176);
            gfx.fillRect(0, 0, 132, 176);
            App.canvas.flushGraphics();
            App.initDisplay();
            // showLogo zooms in the first logo; revealLogo then uncovers the second one from the
            // top down.
            showLogo();
            revealLogo();
            gfx.setClip(0, 0, 132, 176);
            // Fades from white to the blue used behind menus and by wipeScreen.
            fade(gfx, true);
            startTime = System.currentTimeMillis();
            System.gc();
            System.gc();
            App.sleep(100L);
            App.loading = true;
            App.setPhase(2);
            App.play(0, (short) 24694, (short) -21083, (short) 24080, 1, 2);
            App.prepareMenus();
            App.loading = true;
            // Sound stays off through the language and sound menus, so nothing plays before the
            // player has chosen.
            Sound.soundEnabled = false;
            changeLanguage();
            App.soundOn = false;
            App.soundMenu = App.getTexts(45, -1);
            int soundChoice;
            // Asks again while the sound menu returns 0; pick 1 turns sound on, any other pick
            // turns it off.
            for (soundChoice = 0; soundChoice == 0; soundChoice = App.showMenu(App.soundMenu, false, 0, 2, true, 1)) {}
            App.settingsSet[0] = true;
            App.settings[0] = (short) (soundChoice == 1 ? 1 : 0);
            App.soundOn = App.settings[0] == 1;
            Sound.soundEnabled = App.soundOn;
            App.play(1, (short) -5483, (short) 10054, (short) -11021, 1, 2);
            // First call only draws the title once. loadData then loads the theme, and the second
            // call after the theme starts waits for a key.
            showTitle(false);
            loadData();
            App.seedRandom((int) System.currentTimeMillis());
            App.resetTimer(0L);
            System.gc();
            System.gc();
            App.sleep(100L);
            gfx.setClip(0, 0, 132, 176);
            System.gc();
            System.gc();
            App.sleep(100L);
            App.setSpeed(50);
            App.loadMenus();
            App.loading = false;
            firstRun = false;
            // The volume is set and the theme loop started only after loadData has put the theme
            // into slot 8.
            Sound.setVolume(App.volume);
            Sound.loopSound(8, 1);
            Sound.update();
            showTitle(true);
            App.loading = true;
            App.loadProgress();
            // Each level up to the saved current level is opened again, so the saved position
            // stays selectable.
            for (int i = 0; i <= App.levelId; i++) {
                App.openLevel(i, true);
            }
            boolean gcPending = false;
            int menu = 0;
            int nextLevel = 0;
            // The random-mode pool always starts full, while the character reserves and total
            // score come from the saved game.
            heldBalls[0] = 5;
            heldBalls[1] = (short) App.savedBoyBalls;
            heldBalls[2] = (short) App.savedGirlBalls;
            totalScore = App.savedScore;
            resultTexts = App.getTexts(55, -1);
            App.loading = false;
            inGame = false;
            pauseRequested = false;
            // Each pass checks the menu states in order, so a state set earlier in a pass is
            // handled later in the same pass: picking 1 in the main menu starts a level at once,
            // and option pick 4 to 41 opens the reset dialog right away.
            while (true) {
                if (gcPending) {
                    System.gc();
                    gcPending = false;
                }
                if (progressReset) {
                    nextLevel = 0;
                    progressReset = false;
                }
                // The theme is restarted whenever it has stopped, except in states 1 and 2, which
                // stop it themselves for gameplay.
                if (menu != 1 && menu != 2 && !Sound.isPlaying(8, -1)) {
                    Sound.loopSound(8, 1);
                }
                if (menu == 0) {
                    nextLevel = 0;
                    if ((menu = App.showMenu(App.mainMenu, false, 0, 0, true, 1)) == 9999) {
                        menu = 0;
                    }
                    // Before play the screen is cleared, sound stopped and resources loaded once.
                    // If both characters have no balls left, everything is refilled. Random mode
                    // always starts with a full pool and a total of 0.
                    if (menu == 1 || menu == 2) {
                        App.clearScreen();
                        Sound.stopAll();
                        Sound.update();
                        System.gc();
                        App.clearScreen();
                        if (!resourcesLoaded) {
                            init();
                        }
                        if (heldBalls[1] == 0 && heldBalls[2] == 0) {
                            reset(false);
                        }
                        playScore = 0;
                        if (menu == 1) {
                            totalScore = App.savedScore;
                        } else {
                            totalScore = 0;
                            heldBalls[0] = 5;
                        }
                    }
                }
                if (menu == 1) {
                    randomMode = false;
                    heldBalls[1] = (short) App.savedBoyBalls;
                    heldBalls[2] = (short) App.savedGirlBalls;
                    Sound.stopSound(8);
                    Sound.update();
                    // selectLevel returns -1 for back, which returns to the main menu without
                    // playing.
                    level = App.selectLevel(gfx, nextLevel);
                    if (level == -1) {
                        menu = 0;
                        Sound.stopAll();
                        Sound.update();
                        continue;
                    }
                    nextLevel = level;
                    // The character's balls are moved into the level, and the remaining balls are
                    // handed back after it. A negative result means the level was abandoned.
                    ballsLeft = heldBalls[character];
                    heldBalls[character] = 0;
                    int result = playLevel(level);
                    inGame = false;
                    cleanBoardGraphics = null;
                    App.resetKeys(false);
                    heldBalls[character] = ballsLeft;
                    // Both negative results end the round without stars; only -2 also leaves for
                    // the main menu, while -1 goes back to level selection.
                    if (result < 0) {
                        if (result == -2) {
                            menu = 0;
                        }
                        gcPending = true;
                    }
                    short stars = (short) result;
                    // Stars are kept in the high byte of the level's state, and the low byte is
                    // kept as is. A first clear with 3 stars unlocks up to 3 levels; raising 1
                    // star to 3 unlocks 2 more. A result that does not beat the stored stars
                    // unlocks nothing.
                    if (result > 0) {
                        totalScore += playScore;
                        int unlocks = result;
                        if (App.states[nextLevel] >> 8 < stars) {
                            if (App.states[nextLevel] >> 8 > 0) {
                                unlocks = stars - (App.states[nextLevel] >> 8);
                            }
                            App.states[nextLevel] = (short) ((stars << 8) + (App.states[nextLevel] & 0xff));
                            // unlock one following level per newly earned star
                            for (int i = nextLevel + 1; i < App.flags.length; i++) {
                                if (unlocks > 0 && App.isLocked(i)) {
                                    App.openLevel(i, true);
                                    unlocks--;
                                }
                                if (App.isStageEnd(i)) {
                                    break;
                                }
                            }
                        }
                        // Clearing level 49 shows the ending and returns to the main menu.
                        if (nextLevel == 49) {
                            showEnding();
                            menu = 0;
                        }
                        nextLevel++;
                        gcPending = true;
                    }
                    // Balls gained during the level are capped at 5 per character.
                    if (heldBalls[character] > 5) {
                        heldBalls[character] = 5;
                    }
                    // Game over once both characters are out of balls. The result menu shows the
                    // total and the high score, and a new high score is stored at once.
                    if (heldBalls[1] + heldBalls[2] == 0) {
                        boolean done = false;
                        boolean newRecord = false;
                        Sound.loopSound(7, 1);
                        App.resultMenu[2] = totalScore + " " + resultTexts[0];
                        if (App.highScore < totalScore) {
                            newRecord = true;
                            App.resultMenu[3] = resultTexts[1];
                            App.highScore = totalScore;
                        } else {
                            App.resultMenu[3] = resultTexts[2] + " " + App.highScore;
                        }
                        App.resultMenu[5] = resultTexts[4];
                        while (!done) {
                            if (newRecord) {
                                // The new-record line flips between visible and blank every 500
                                // ms, but it is refreshed only when showMenu returns without a
                                // decision.
                                if (System.currentTimeMillis() / 500L % 2L == 0L) {
                                    App.resultMenu[3] = resultTexts[1];
                                } else {
                                    App.resultMenu[3] = "";
                                }
                            }
                            int pick = App.showMenu(App.resultMenu, false, 0, 5, true, 1);
                            App.resetKeys(false);
                            if (pick == 1) {
                                // Retry goes back to the first level of the group before
                                // lastLevelId; for lastLevelId 23 this is (23 - 1) / 10 * 10 = 20.
                                // It is worked out before reset(true) changes lastLevelId.
                                nextLevel = (App.lastLevelId - 1) / 10 * 10;
                                done = true;
                            }
                            if (pick == 2) {
                                menu = 0;
                                done = true;
                            }
                        }
                        Sound.stopSound(7);
                        // reset(true) refills the balls, clears the scores and rewinds progress
                        // once either result pick ends game over.
                        reset(true);
                    }
                    if (App.continuePrompt && App.askContinue() == -2) {
                        menu = 0;
                    }
                    // Ball reserves and total score are saved after every level, so quitting keeps
                    // them.
                    App.savedBoyBalls = heldBalls[1];
                    App.savedGirlBalls = heldBalls[2];
                    App.savedScore = totalScore;
                    App.saveState();
                }
                if (menu == 2) {
                    Sound.stopSound(8);
                    Sound.update();
                    randomMode = true;
                    int unlocked = 0;
                    // Only unlocked levels count, and the pick is random() modulo that count; at
                    // least one level is always counted.
                    for (int i = 0; i < App.flags.length; i++) {
                        if (!App.isLocked(i)) {
                            unlocked++;
                        }
                    }
                    if (unlocked == 0) {
                        unlocked = 1;
                    }
                    level = App.random() % unlocked;
                    // The tenth level of each group is skipped by stepping back one: 9 becomes 8
                    // and 19 becomes 18.
                    if ((level + 1) % 10 == 0) {
                        level--;
                    }
                    // With a non-negative random() the character is 1 or 2.
                    character = 1 + App.random() % 2;
                    ballsLeft = heldBalls[0];
                    int result = playLevel(level);
                    inGame = false;
                    cleanBoardGraphics = null;
                    // playLevel starts playScore from totalScore in random mode, so the score
                    // carries over from round to round.
                    totalScore = playScore;
                    heldBalls[0] = ballsLeft;
                    if (heldBalls[0] > 5) {
                        heldBalls[0] = 5;
                    }
                    App.resetKeys(false);
                    // -1 means the player left from the pause menu, which ends random mode.
                    // playLevel returns -2 only from the long pause menu used in level play.
                    if (result == -1) {
                        gcPending = true;
                        level = 0;
                        menu = 0;
                    }
                    // An empty pool ends random mode with a result menu; pick 1 starts a new run
                    // with a full pool and zero score, pick 2 returns to the main menu.
                    if (heldBalls[0] == 0) {
                        App.resultMenu[2] = totalScore + " " + resultTexts[0];
                        if (App.highScore < totalScore) {
                            App.resultMenu[3] = resultTexts[1];
                            App.highScore = totalScore;
                        } else {
                            App.resultMenu[3] = resultTexts[2] + " " + App.highScore;
                        }
                        App.resultMenu[5] = resultTexts[3];
                        boolean done = false;
                        while (!done) {
                            int pick = App.showMenu(App.resultMenu, false, 0, 5, true, 1);
                            App.resetKeys(false);
                            if (pick == 1) {
                                playScore = 0;
                                totalScore = 0;
                                heldBalls[0] = 5;
                                done = true;
                            }
                            if (pick == 2) {
                                menu = 0;
                                done = true;
                            }
                        }
                    }
                }
                if (menu == 3) {
                    showHelp();
                    menu = 0;
                }
                if (menu == 4) {
                    int pick;
                    // Any non-zero pick saves the settings. The language entry is third from the
                    // end of the options menu and the reset entry second from the end.
                    if ((pick = App.showMenu(App.optionsMenu, false, 0, 2, true, -1)) != 0) {
                        App.saveState();
                    }
                    if (pick == App.optionsMenu.length - 2 - 1) {
                        if (changeLanguage()) {
                            reloadTexts();
                        }
                    } else if (pick == App.optionsMenu.length - 2) {
                        menu = 41;
                        // The reset dialog opens with menu selection 5 preset.
                        App.menuSelection = 5;
                    } else if (pick == 9999) {
                        menu = 0;
                    }
                }
                if (menu == 41) {
                    int pick;
                    // Pick 2 wipes all progress; pick 1 and back return to the options without
                    // changes.
                    if ((pick = App.showMenu(App.resetMenu, false, 0, 4, true, -1)) == 1) {
                        menu = 4;
                    } else if (pick == 2) {
                        reset();
                        menu = 4;
                    } else if (pick == 9999) {
                        menu = 4;
                    }
                }
                if (menu == 5) {
                    // About and instruction texts are loaded on first use and kept, so later
                    // visits reuse them.
                    if (App.aboutTexts == null) {
                        App.aboutTexts = App.getTexts(44, -1);
                    }
                    if (App.showMenu(App.aboutTexts, true, 0, 0, true, -1) == 9999) {
                        menu = 0;
                    }
                }
                if (menu == 6) {
                    if (App.instructionTexts == null) {
                        App.instructionTexts = App.getTexts(43, -1);
                    }
                    if (App.showMenu(App.instructionTexts, true, 0, 0, true, -1) == 9999) {
                        menu = 0;
                    }
                }
                if (menu == 7) {
                    App.highScoreMenu[1] = "" + App.highScore;
                    if (App.showMenu(App.highScoreMenu, false, 0, 3, true, -1) > 0) {
                        menu = 0;
                    }
                }
                if (menu == 8) {
                    App.resetKeys(false);
                    int pick;
                    // Pick 1 saves, stops sound, fades to white and sets exitRequested before run
                    // returns.
                    if ((pick = App.showMenu(App.exitMenu, false, 0, 2, true, -1)) == 1) {
                        App.saveState();
                        Sound.stopAll();
                        Sound.update();
                        fade(gfx, false);
                        App.exitRequested = true;
                        return;
                    }
                    if (pick == 2 || pick == 9999) {
                        menu = 0;
                    }
                }
                // Run at the end of every pass, so no pause carries over into the next menu.
                App.setPaused(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shows the ending story over a blue sea until key bit 1 is pressed: four wave sprites drift
     * left and wrap around while a boat animates at a fixed spot. Wave and boat images are loaded
     * only if missing and then kept.
     */
    public static final void showEnding() {
        App.clearLevel();
        App.initBoard();
        App.scroll = 0;
        App.loadStory(33, 2);
        String text = App.getString(2228224);
        gfx.setColor(43, 129, 193);
        gfx.setClip(0, 0, 132, 176);
        for (int i = 0; i < 4; i++) {
            if (App.waveImages[i] == null) {
                App.waveImages[i] = App.loadImage("wave" + i + ".pim", "wave" + i + ".ppl");
            }
        }
        int[] waveX = new int[4];
        int[] waveY = new int[4];
        // Each wave starts at a random position on the screen.
        for (int i = 0; i < 4; i++) {
            waveX[i] = App.random() % 132;
            waveY[i] = App.random() % 176;
        }
        if (App.boatImages == null) {
            App.boatImages = new Image[4];
            for (int i = 0; i < App.boatImages.length; i++) {
                App.boatImages[i] = App.loadImage("boat" + i + ".pim", "boat" + i + ".ppl");
            }
        }
        App.fullRedraw = true;
        App.softkeyMode = 1;
        App.pollKeys();
        while ((App.keyState & 1) == 0) {
            App.limitFrameRate(20);
            App.pollKeys();
            gfx.fillRect(0, 0, 132, 176);
            long now = System.currentTimeMillis();
            for (int i = 0; i < 4; i++) {
                // Waves move one pixel left per frame; once fully off the left edge (x below -55)
                // they come back at the right edge at a new random height.
                waveX[i]--;
                if (waveX[i] < -55) {
                    waveX[i] = 132;
                    waveY[i] = App.random() % 176;
                }
                // The animation frame advances every 200 ms, and adding i makes the four waves
                // animate out of step.
                short waveFrame = App.waveFrames[(int) ((now / 200L + i) % App.waveFrames.length)];
                gfx.drawImage(App.waveImages[waveFrame], waveX[i], waveY[i], 0);
            }
            gfx.drawImage(App.boatImages[App.boatFrames[(int) (System.currentTimeMillis() / 250L % App.boatFrames.length)]], 57, 110, 0);
            App.drawText(13, 13, 106, 150, text, 0, 0, 10000, true);
            App.drawSoftkeys();
            App.canvas.flushGraphics();
            App.endFrame();
        }
        App.resetKeys(false);
    }

    /** Fades to white, or from white to the game's blue background. */
    public static final void fade(Graphics graphics, boolean toBlue) {
        int shade = 0;
        if (!toBlue) {
            while (shade <= 255) {
                graphics.setColor(shade, shade, shade);
                graphics.fillRect(0, 0, 132, 176);
                shade += 4;
                App.canvas.flushGraphics();
                App.sleep(4L);
            }
            return;
        }
        int changed = 255;
        int blue = 255;
        int green = 255;
        int red = 255;
        if (toBlue) {
            while (changed >= 0) {
                graphics.setColor(red, green, blue);
                graphics.fillRect(0, 0, 132, 176);
                changed = -1;
                if (red > 43) {
                    red -= 5;
                    changed = 1;
                }
                if (green > 129) {
                    green -= 3;
                    changed = 1;
                }
                if (blue > 193) {
                    changed = 1;
                    blue -= 2;
                }
                App.canvas.flushGraphics();
                App.sleep(4L);
            }
            return;
        }
    }

    /**
     * Starts a hit-bracket animation at the given point in the first free slot of the first four;
     * if all four are busy the hit is not shown. drawGame advances and frees these slots.
     */
    public static final void addHit(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (bracketFrame[i] == 0) {
                bracketFrame[i] = 1;
                bracketX[i] = x;
                bracketY[i] = y;
                return;
            }
        }
    }

    /**
     * Uncovers the logo from the top in steps of two rows. Each frame the rows already revealed
     * are drawn as they are. Every line below copies the current edge row, because y0 and c grow
     * together so the visible image row is always i. The first key press shows the whole logo, the
     * next one ends the loop.
     */
    public static final void revealLogo() {
        Image logo = App.loadPackedImage((short) 18565, (short) -31402);
        int y = (176 - logo.getHeight()) / 2;
        int x = (132 - logo.getWidth()) / 2;

        gfx.setColor(255, 255, 255);
        gfx.fillRect(0, 0, 132, 176);
        gfx.setClip(x, y, logo.getWidth(), logo.getHeight());

        for (int i = 0; i < 100; i += 2) {

            App.pollKeys();

            if ((App.keyState & 1) > 0 && (App.lastKeyState & 1) == 0) {
                if (i < logo.getHeight()) {
                    i = logo.getHeight();
                } else {
                    i = 9999;
                }
            }

            // The area below the logo is cleared down to the screen bottom each frame, so
            // stretched lines from the last frame do not stay.
            gfx.setClip(x, y, logo.getWidth(), 176);
            gfx.fillRect(x, y, 200, 176);

            if (i < logo.getHeight()) {
                gfx.setClip(x, y, logo.getWidth(), i);
            } else {
                gfx.setClip(x, y, logo.getWidth(), logo.getHeight());
            }
            gfx.drawImage(logo, x, y, 0);

            // stretch the lines below the revealed part of the logo
            int c = 0;
            if (i < logo.getHeight()) {
                for (int y0 = i; y0 < 176; y0++) {
                    gfx.setClip(x, y + y0, logo.getWidth(), 1);
                    gfx.drawImage(logo, x, y + c, 0);
                    c++;
                }
            }

            App.canvas.flushGraphics();
            App.sleep(10L);
        }
    }

    /**
     * Plays the opening logo. The drawn shapes are shown as zoomX and zoomY grow, and logoShapes
     * shrink as they do. A short red and white flash follows, then the logo image on white. A key
     * press during the zoom jumps past it and the flash; a key press after it ends the sequence.
     */
    public static final void showLogo() {
        Image image = App.loadPackedImage((short) 3875, (short) -15632);
        boolean zoomed = false;
        zoomX = 20;
        zoomY = 20;
        logoX = 66;
        logoY = 88;
        while (!logoDone) {
            App.limitFrameRate(20);
            // Zoom and fade move only on odd frames. The zoom grows by 40 plus one fifteenth of
            // itself, so it speeds up, and it is capped at 12820.
            if ((frame & 1) == 1) {
                if (zoomY < 12820) {
                    zoomX += 40 + zoomX / 15;
                    zoomY += 40 + zoomY / 15;
                    if (zoomX > 12820) {
                        zoomX = 12820;
                    }
                    if (zoomY > 12820) {
                        zoomY = 12820;
                    }
                } else {
                    zoomed = true;
                    // Counting by 2 to 60 keeps the finished logo on screen for about 25 odd
                    // frames after the flash.
                    fadeCounter += 2;
                    if (fadeCounter >= 60) {
                        logoDone = true;
                    }
                }
            }
            App.pollKeys();
            if ((App.keyState & 1) > 0 && (App.lastKeyState & 1) == 0) {
                if (zoomed) {
                    logoDone = true;
                } else {
                    zoomY = 12820;
                    fadeCounter = 10;
                }
            }
            if (zoomed) {
                // Counter values 0, 2, 4, 6 and 8 give green and blue of 250, 150, 50, 50 and 150:
                // from near white into red and back out.
                if (fadeCounter < 10) {
                    if (fadeCounter < 5) {
                        gfx.setColor(255, (5 - fadeCounter) * 50, (5 - fadeCounter) * 50);
                    } else {
                        gfx.setColor(255, (fadeCounter - 5) * 50, (fadeCounter - 5) * 50);
                    }
                    gfx.fillRect(0, 0, 132, 176);
                } else {
                    gfx.setColor(255, 255, 255);
                    gfx.fillRect(0, 0, 132, 176);
                    gfx.drawImage(image, (132 - image.getWidth()) / 2, (176 - image.getHeight()) / 2, 0);
                    gfx.setColor(0, 0, 0);
                    gfx.drawString("(C) GAME STUDIO 2006", (132 - gfx.getFont().stringWidth("(C) GAME STUDIO 2006")) / 2,
                            176 - 3 * gfx.getFont().getHeight() / 2, 0);
                }
            } else {
                // The zoom does not count as done until zoomY reaches 12820. At zoom 12820 the
                // first red rectangle starts 156 pixels left and up from the centre and is 234
                // pixels wide, so it covers the screen.
                drawShapes(gfx, logoShapes);
            }
            App.canvas.flushGraphics();
            // frame only advances while not paused, so every animation timed by frame stops during
            // a pause.
            if (!paused) {
                frame++;
            }
            App.endFrame();
        }
    }

    /**
     * Plays one level and returns its outcome. A lost level returns 0 in challenge mode; otherwise
     * the level ends in showResults, whose value is returned. A cleared level in random mode
     * returns 1, and so does the unlock-all pause pick. Pause picks 5 and 6 return 2 and 3, and
     * quitting returns -1, or -2 for the main menu. Demo mode returns 0 once the demo finishes.
     */
    public static final int playLevel(int levelIndex) {
        Sound.stopAll();
        Sound.update();
        Sound.stopSound(1);
        Sound.stopSound(8);
        System.gc();
        App.loadLevel(11, 115, 133, levelIndex);
        App.startLevel();
        // These arrays are set to null or left with old effects when a level ends, so they are
        // allocated again here.
        popupLife = new int[10];
        explosionFrame = new int[20];
        bracketFrame = new int[20];
        dustFrame = new int[154];
        dustLevel = new int[154];
        // Paddle images follow the current character, so character must be set before the call.
        loadPaddle(character);
        exitStage = 0;
        bonusCount = 0;
        if (!App.demo) {
            playScore = 0;
        }
        // In random mode the score goes on from the run's total instead of starting at 0.
        if (randomMode) {
            playScore = totalScore;
        }
        App.resetBalls();
        App.comboCount = 0;
        hurryTime = 0L;
        bonusCounter = 0;
        blocksRemain = 1;
        ballCount = 0;
        displayedScore = 0;
        App.charging = false;
        App.powerups = new int[20];
        App.effects[0] = false;
        App.bonus = 0;
        App.hits = 0;
        layerOffsetX = 0;
        App.setLevelState(1);
        boolean won = false;
        boolean messageSent = false;
        boolean finished = false;
        pendingEffects = 0;
        gfx.setClip(0, 0, 132, 176);
        App.prepareBoard();
        App.drawFrame();
        if (cleanBoardImage == null && !App.demo) {
            // Created once, this 110 by 99 image keeps a copy of the board with no blocks.
            // drawGame copies strips of it back into boardImage before redrawing the blocks of a
            // column.
            cleanBoardImage = Image.createImage(110, 99);
        }
        if (!App.demo) {
            if (cleanBoardGraphics == null) {
                cleanBoardGraphics = cleanBoardImage.getGraphics();
            }
            // Drawn 9 pixels to the left, so drawGame puts it back at x 9 to line the copy up
            // again.
            cleanBoardGraphics.drawImage(boardImage, -9, 0, 0);
        }
        ballShown = false;
        boolean starting = true;
        boolean pauseMenuOpen = false;
        // Launching is held off far into the future until the intro ends and sets a real launch
        // time.
        launchTime = App.now() + 150000L;
        blocksRemain = 0;
        App.speedFactor = 1000;
        App.hurryUp = false;
        messageIndex = -1;
        displayedScore = playScore;
        App.markDirty(0, 0, 132, 176);
        if (App.challengeMode) {
            App.loadStory(new int[]{23, 26, 28, 30, 32}[App.challengeIndex], 1);
            App.markDirty(0, 0, 132, 176);
        }
        App.runSequence(App.introSequence, false);
        if (App.demo) {
            messageIndex = 0;
            messageEnd = App.now() + 2000L;
        }
        pauseRequested = false;
        inGame = true;
        // One pass per frame: hurry-up rule, end check, input and ball update, then the pause menu
        // and effects. blocksRemain is worked out again at the end of each pass.
        while (true) {
            App.limitFrameRate(40);
            if (App.demo && App.demoFinished()) {
                return 0;
            }
            // only one block left: after a while, remove blocks on the lowest layer
            if (!starting && blocksLeft == 1 && !App.tutorial && !App.challengeMode) {
                if (hurryTime == 0L) {
                    if (App.stage == 0 && !randomMode && App.hintsEnabled) {
                        App.loadStory(35, 1);
                        App.markDirty(0, 0, 132, 176);
                        App.setPaused(true);
                        countdownActive = true;
                        paused = true;
                        countdownEnd = System.currentTimeMillis() + 3000L;
                    }
                    hurryTime = App.now() + 15000L;
                } else if (hurryTime < App.now()) {
                    for (int i = 0; i < 154; i++) {
                        if (App.board[0][i] > 0 && !App.isIndestructible(App.board[0][i] & 0x1f)) {
                            App.hitBlock(-2, i);
                            break;
                        }
                    }
                    if (bonusCounter > 0) {
                        bonusCounter--;
                        App.bonus--;
                    }
                }
            }
            // The start phase ends once drawGame has counted a ball in play, so an empty board at
            // the very start does not count as cleared.
            if (starting && ballCount >= 1) {
                starting = false;
            }
            layerOffsetY = 4;
            App.pollKeys();
            // The level ends when no ball is in play and none are left, or the board is clear
            // after the start. Either way it waits until no extra balls are queued and
            // App.activeItems reports no pending items.
            if ((ballCount == 0 && ballsLeft == 0 || blocksRemain == 0 && !starting) && extraBalls == 0 && pendingEffects == 0) {
                if (ballCount == 0 && ballsLeft == 0) {
                    // A loss forces blocksRemain to 1, so the checks below see a loss even when
                    // the board happens to be clear.
                    blocksRemain = 1;
                }
                App.charging = false;
                if (blocksRemain == 0) {
                    if (App.challengeMode && App.challengeIndex < 4) {
                        App.loadStory(new int[]{25, 27, 29, 31}[App.challengeIndex], 1);
                    }
                    Sound.loopSound(6, 1);
                    // won makes sure the level score is added to the saved score only once, though
                    // this branch runs again on later frames.
                    if (!won) {
                        App.savedScore += playScore;
                        won = true;
                    }
                }
                if (randomMode) {
                    finished = true;
                }
                // A loss in level mode shows a random line from the character's set, 12 lines for
                // character 1 and 10 otherwise, and keeps the game frozen until App.messageState
                // returns 0. Key bits 1 or 4 close the message.
                if (blocksRemain > 0 && !finished) {
                    if (!messageSent && App.hintsEnabled) {
                        if (character == 1) {
                            App.showMessage(App.getString(1376256 + App.random() % 12));
                        } else {
                            App.showMessage(App.getString(1310720 + App.random() % 10));
                        }
                        messageSent = true;
                        paused = true;
                    }
                    drawGame();
                    if (App.messageState() == 0) {
                        finished = true;
                        paused = false;
                    }
                    App.softkeyMode = 3;
                    App.drawSoftkeys();
                    App.markDirty(0, 176 - App.messageHeight, 132, App.messageHeight);
                    if ((App.keyState & 1) > 0 || (App.keyState & 4) > 0) {
                        App.setMessage(4, null);
                    }
                }
                // The per-level arrays and images are dropped before results are shown; playLevel
                // allocates them again at its start.
                if (blocksRemain == 0 || finished) {
                    App.clearScreen();
                    boardImage = null;
                    popupLife = null;
                    dustFrame = null;
                    explosionFrame = null;
                    bracketFrame = null;
                    App.powerups = null;
                    cleanBoardImage = null;
                    App.freeLevel();
                    if (randomMode) {
                        return 1;
                    }
                    if (App.challengeMode && blocksRemain > 0) {
                        return 0;
                    }
                    App.fullRedraw = true;
                    inGame = false;
                    // exitStage is non-zero only while wipeScreen runs.
                    int result = App.showResults(App.stage, bonusCount, App.bonus, App.hits, playScore);
                    exitStage++;
                    wipeScreen();
                    exitStage = 0;
                    App.fullRedraw = false;
                    return result;
                }
            } else {
                if (!inputLocked && !paused) {
                    // While levelIndex is not negative the intro is running: a new press of key
                    // bit 1 moves it on, and when App.updateIntro reports the end, levelIndex is
                    // set to -1 to mark that play has started.
                    if (levelIndex > -1) {
                        if ((App.keyState & 1) > 0 && (App.lastKeyState & 1) == 0) {
                            App.updateIntro(levelIndex, true);
                        }
                        if (!App.updateIntro(levelIndex, false)) {
                            levelIndex = -1;
                            App.runSequence(App.startSequence, true);
                            // Without a launch hint the ball may launch 500 ms after the intro.
                            // With a hint, the message blocks launching until drawGame sees it
                            // close.
                            if (!App.launchHint) {
                                launchTime = App.now() + 500L;
                            } else {
                                App.prepareMessage();
                                App.setMessage(character, labels[0]);
                                messageShown = true;
                            }
                            // In challenge mode the idle timer starts now; otherwise it starts 20
                            // s later.
                            if (App.challengeMode) {
                                App.idleTime = App.now();
                            } else {
                                App.idleTime = App.now() + 20000L;
                            }
                        }
                    } else {
                        if ((App.keyState & 1) > 0 && (App.lastKeyState & 1) == 0) {
                            if (App.launchHint) {
                                App.setMessage(4, null);
                            }
                            // A new key press launches a ball only when none is in play, the
                            // launch time has passed and no hint is showing. Without a press, the
                            // ball launches by itself autoLaunchDelay ms later: 3.5 s after the
                            // intro in the plain case.
                            if (ballsLeft > 0 && ballCount == 0 && launchTime < App.now() && (!App.launchHint || !messageShown) && App.launchBall()) {
                                ballsLeft--;
                            }
                        } else if (ballsLeft > 0 && ballCount == 0 && launchTime + autoLaunchDelay < App.now() && (!App.launchHint || !messageShown) && App.launchBall()) {
                            ballsLeft--;
                        }
                        if (extraBallsActive) {
                            // The delay counts down from 25 and fires below 0, so one extra ball
                            // leaves every 26 frames.
                            extraBallDelay--;
                            if (extraBallDelay < 0) {
                                extraBallDelay = 25;
                                if (extraBalls > 0) {
                                    extraBalls--;
                                    App.launchBall();
                                } else {
                                    extraBallsActive = false;
                                }
                            }
                        }
                        App.movePaddle((App.keyState & 8) > 0, (App.keyState & 0x10) > 0, (App.keyState & 0x40) > 0, (App.keyState & 1) > 0);
                    }
                    // A new press of key bit 4, or a pauseRequested set elsewhere, opens the pause
                    // menu on this frame. keyState is cleared so the same press does not act on
                    // the menu.
                    if ((App.keyState & 4) > 0 && (App.lastKeyState & 4) == 0 || pauseRequested) {
                        pauseRequested = false;
                        paused = true;
                        pauseMenuOpen = true;
                        App.setPaused(true);
                        App.keyState = 0;
                    }
                    App.updateBalls();
                }
                // While the pause menu is open the game is not redrawn, so the menu stays on top.
                if (!pauseMenuOpen) {
                    drawGame();
                }
            }
            if (paused && pauseMenuOpen) {
                int pick;
                // Random mode uses the short pause menu; level play uses the full one.
                if (randomMode) {
                    pick = App.showMenu(App.quickPauseMenu, false, 0, 2, false, -1);
                } else {
                    pick = App.showMenu(App.pauseMenu, false, 0, 2, false, -1);
                }
                // Pick 7 opens levels 0 to 49 and gives 1 star (state 256) to each one without a
                // star, then leaves the level as pick 4 does.
                if (pick == 7) {
                    for (int i = 0; i < 50; i++) {
                        App.openLevel(i, true);
                        if (App.states[i] >> 8 < 1) {
                            App.states[i] = 256;
                        }
                    }
                    pick = 4;
                }
                // Picks 4 to 6 end the level at once with a result of 1 to 3.
                if (pick >= 4 && pick <= 6) {
                    paused = false;
                    return pick - 3;
                }
                // Resuming starts a 3 s countdown, which drawGame shows and then ends by
                // unpausing. Before the first ball is in play the countdown ends at once, outside
                // demo mode.
                if (pick == 1 || pick == 9999) {
                    pauseRequested = false;
                    pauseMenuOpen = false;
                    countdownActive = true;
                    countdownEnd = System.currentTimeMillis() + 3000L;
                    if (starting && !App.demo) {
                        countdownEnd = System.currentTimeMillis();
                    }
                    App.markDirty(0, 0, 132, 176);
                    App.menuCache = null;
                }
                // Both quit picks free the level as a normal end does. Pick 3 returns -2 to leave
                // for the main menu; pick 2 returns -1.
                if (pick == 2 || pick == 3) {
                    pauseRequested = false;
                    boardImage = null;
                    popupLife = null;
                    dustFrame = null;
                    explosionFrame = null;
                    bracketFrame = null;
                    App.powerups = null;
                    cleanBoardImage = null;
                    App.freeLevel();
                    wipeScreen();
                    paused = false;
                    if (pick == 3) {
                        return -2;
                    }
                    App.menuCache = null;
                    return -1;
                }
            }
            // Effects are drawn only when no overlay is up and the game is not paused.
            if (App.overlay == 0 && !paused) {
                gfx.setClip(0, 0, 132, 176);
                App.drawEffects();
            }
            App.canvas.flushGraphics();
            if (App.boardCleared()) {
                blocksRemain = 0;
            } else {
                blocksRemain = 1;
            }
            App.endFrame();
            if (!paused) {
                frame++;
            }
        }
    }

    /**
     * Covers the screen in blue tiles of 22 by 29, left to right and row by row, flushing after
     * each one. That is 6 columns and 7 rows; the last row starts at y 174 and is mostly off
     * screen. The 42 tiles with 5 ms sleeps each take at least 210 ms.
     */
    public static final void wipeScreen() {
        App.resetKeys(false);
        gfx.setColor(43, 129, 193);
        for (int y = 0; y < 176; y += 29) {
            int x = 0;
            while (x < 132) {
                gfx.setClip(x, y, 22, 29);
                gfx.fillRect(x, y, 22, 29);
                x += 22;
                App.canvas.flushGraphics();
                App.sleep(5L);
            }
        }
    }

    /** Draws a zero-padded counter that counts up towards the target value. */
    public static final int drawCounter(Graphics graphics, int target, int shown, int digits, int x, int y) {
        if (shown < target && !paused) {
            int step;
            if ((step = (target - shown) / 5) == 0) {
                step = 1;
            }
            shown += step;
        }
        String text;
        for (text = "" + shown; text.length() < digits; text = "0" + text) {}
        App.drawString(x, y, text, 0);
        // The dirty width assumes 4 pixels per character plus a margin.
        App.markDirty(x, y, text.length() * 4 + 5, App.fontSizes[0]);
        return shown;
    }

    /**
     * Draws one game frame: side and bottom bars, board, HUD counters, paddle, aim, guns, changed
     * board columns, dust, shots, balls with fire trails, the ready ball, hit brackets,
     * explosions, popups and centre text. It also recounts ballCount and blocksLeft, which
     * playLevel uses to decide when the level ends.
     */
    public static final void drawGame() {
        gfx.setClip(0, 0, 132, 176);
        if (blackBackground) {
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 132, 176);
        }
        // A board narrower than the screen gets 2-pixel black bars at both edges.
        if (132 > boardImage.getWidth()) {
            int color = gfx.getColor();
            gfx.setColor(0, 0, 0);
            gfx.setClip(0, 0, 2, 176);
            gfx.fillRect(0, 0, 2, 176);
            gfx.setClip(130, 0, 2, 176);
            gfx.fillRect(130, 0, 2, 176);
            gfx.setColor(color);
        }
        App.drawBackground(boardImage, 2, 0);
        App.drawFrame();
        gfx.setClip(0, 0, 132, 176);
        // ballsLeft and bonusCounter are drawn with no animation; only the score counts up to
        // playScore.
        drawCounter(gfx, ballsLeft, ballsLeft, 2, 32, 5);
        displayedScore = drawCounter(gfx, playScore, displayedScore, 7, 48, 5);
        gfx.setClip(0, 0, 132, 176);
        App.drawSprite(App.iconImages[0], 90, 5);
        drawCounter(gfx, bonusCounter, bonusCounter, 2, 101, 5);
        gfx.setClip(0, 0, 132, 176);
        if (App.challengeMode && App.showTimer) {
            App.drawTimer();
        }
        Image image;
        // Effect 6 takes the paddle image 2 before effect 16's image 0; with neither, image 1 is
        // used.
        if (App.effects[6]) {
            image = paddleImg[2];
        } else if (App.effects[16]) {
            image = paddleImg[0];
        } else {
            image = paddleImg[1];
        }
        // The paddle is centred on App.paddleX, with the board offset by 9 pixels across and 19
        // down.
        int paddleX = 9 + App.paddleX() - image.getWidth() / 2;
        int paddleY = 19 + App.paddleY();
        // With a non-negative random() each axis moves by -1, 0 or 1 pixels while shake is active.
        if (App.shake > 0) {
            paddleX += App.random() % 3 - 1;
            paddleY += App.random() % 3 - 1;
        }
        // A bump lowers the paddle by 2 pixels for one frame only.
        if (paddleBump) {
            paddleY += 2;
            paddleBump = false;
        }
        // Effect 8 flashes a white line across the board at paddle height on one frame in 16.
        if (App.effects[8] && (frame & 0xf) == 15) {
            gfx.setColor(255, 255, 255);
            gfx.drawLine(7, paddleY + 5, 122, paddleY + 5);
            App.markDirty(7, paddleY + 5, 116, 1);
        }
        App.drawSprite(image, paddleX, paddleY);
        // Charge levels above 50 show image 0 below 400, image 1 below 850, and at 850 or more
        // image 2, blinking every two frames.
        if (App.charge > 50) {
            if (App.charge < 400) {
                App.drawSprite(chargeImg[0], paddleX + image.getWidth() / 2 - 4, paddleY + 3);
            } else if (App.charge < 850) {
                App.drawSprite(chargeImg[1], paddleX + image.getWidth() / 2 - 4, paddleY + 3);
            } else if ((frame & 2) > 0) {
                App.drawSprite(chargeImg[2], paddleX + image.getWidth() / 2 - 4, paddleY + 3);
            }
        }
        gfx.setClip(0, 0, 132, 176);
        // Effect 3 always shows the aim line. Otherwise character 2 sees the aim line while
        // charging and an arrow when not, until effects[0] is set; character 1 sets effects[0]
        // further down in this method on every frame.
        if (App.effects[3]) {
            App.drawAimLine();
        } else if (character == 2 && !App.effects[0]) {
            if (App.charging) {
                App.drawAimLine();
            } else {
                App.drawAimArrow();
            }
        }
        gfx.setClip(0, 0, 132, 176);
        if (App.effects[4]) {
            // The two guns sit at the paddle's edges; bits 0 and 1 of gunFlags lower the left and
            // right gun by 2 pixels on this frame, and the flags are then cleared.
            App.drawSprite(gunImage, paddleX - 4, paddleY + 10 - 14 + (gunFlags & 1) * 2);
            App.drawSprite(gunImage, paddleX + image.getWidth() - 4, paddleY + 10 - 14 + ((gunFlags & 2) >> 1) * 2);
        }
        gunFlags = 0;
        gfx.setColor(0, 0, 170);
        Graphics graphics = boardImage.getGraphics();
        blocksLeft = 0;
        if (!App.demo) {
            // redraw changed columns of the board image from the clean copy
            for (int col = 0; col < 11; col++) {
                if (App.dirtyColumns[col]) {
                    App.columnCounts[col] = 0;
                    int x = 7 + col * 10 + 2;
                    graphics.setClip(x, 0, 10, cleanBoardImage.getHeight());
                    graphics.drawImage(cleanBoardImage, 9, 0, 0);
                    App.markDirty(x + 2, 0, 10, cleanBoardImage.getHeight());
                    for (int row = 0; row < 14; row++) {
                        // Cells run row by row, 11 per row: row 2 column 3 is cell 25.
                        int cell = row * 11 + col;
                        for (int layer = 0; layer < 4; layer++) {
                            // A cell's low five bits are its type; 0x20 draws the bullet image
                            // instead of a block, bits 6 and 7 pick the block variant, and 0x4000
                            // adds the bonus overlay.
                            if ((App.board[layer][cell] & 0x1f) > 0) {
                                short block = App.board[layer][cell];
                                int type = block & 0x1f;
                                if (!App.isIndestructible(type)) {
                                    App.columnCounts[col]++;
                                }
                                if ((block & 0x20) > 0) {
                                    graphics.drawImage(bulletImage, x, 20 + row * 8 - layerOffsetY * layer, 0);
                                } else {
                                    graphics.drawImage(blocks[(block & 0xc0) >> 6][type], x, 20 + row * 8 - layerOffsetY * layer, 0);
                                }
                                if ((block & 0x4000) > 0) {
                                    graphics.drawImage(bonusImage, x, 20 + row * 8 - layerOffsetY * layer, 0);
                                }
                            } else if (layer > 0) {
                                layer = 100;
                            }
                        }
                    }
                    App.dirtyColumns[col] = false;
                }
                blocksLeft += App.columnCounts[col];
            }
            gfx.setClip(0, 0, 132, 176);
            for (int col = 0; col < 11; col++) {
                for (int row = 0; row < 14; row++) {
                    int cell = row * 11 + col;
                    if (dustLevel[cell] > 0) {
                        drawDust(col, row, cell);
                    }
                }
            }
        }
        if (!App.demo) {
            for (int i = 0; i < 10; i++) {
                // Shots with an x of 0 or less are treated as unused; positions are turned from
                // board units to pixels by scaleX and scaleY.
                if (App.shotX[i] > 0) {
                    App.drawSprite(App.shotImage, 7 + App.shotX[i] / App.scaleX - 2 + 2, 19 + App.shotY[i] / App.scaleY - 2);
                }
            }
        }
        ballCount = 0;
        // Nine ball slots; state 0 is free, 1 a normal ball and 2 a fireball. ballCount is counted
        // again here every frame.
        for (int ball = 0; ball < 9; ball++) {
            if (App.ballState[ball] != 0) {
                ballCount++;
                int x = 7 + App.ballX[ball] / App.scaleX - 3;
                int y = 19 + App.ballY[ball] / App.scaleY - 3;
                // On a collision both speed components are reversed and an explosion is placed 14
                // pixels up and left of the hit. A fireball turns into a normal ball with half its
                // vertical speed.
                if (App.checkCollision(x, y, App.ballState[ball] == 2)) {
                    addExplosion(App.hitX - 14, App.hitY - 14);
                    App.ballDX[ball] = -App.ballDX[ball];
                    App.ballDY[ball] = -App.ballDY[ball];
                    if (App.ballState[ball] == 2) {
                        App.ballState[ball] = 1;
                        App.ballDY[ball] /= 2;
                    }
                }
                // fireball trail
                if (App.ballState[ball] == 2) {
                    gfx.setColor(255, 255, 255);
                    for (int t = 0; t < 6; t++) {
                        gfx.setColor(255, fireOuterGreen[t], 0);
                        if (trailX[ball][t] != 0) {
                            int size = 9 - t / 2;
                            gfx.fillArc(trailX[ball][t] + 2, trailY[ball][t], size, size, 0, 360);
                            App.markDirty(trailX[ball][t] + 2, trailY[ball][t], size, size);
                        }
                    }
                    for (int t = 0; t < 4; t++) {
                        gfx.setColor(255, fireInnerGreen[t], fireInnerBlue[t]);
                        if (trailX[ball][t] != 0) {
                            int size = 5 - t / 2;
                            gfx.fillArc(trailX[ball][t] + 2, trailY[ball][t], size, size, 0, 360);
                            App.markDirty(trailX[ball][t] + 2, trailY[ball][t], size, size);
                        }
                    }
                    for (int t = 4; t >= 0; t--) {
                        trailX[ball][t + 1] = trailX[ball][t];
                        trailY[ball][t + 1] = trailY[ball][t];
                    }
                    trailX[ball][0] = x;
                    trailY[ball][0] = y;
                }
                // Effect 13 shows the ball only when bit 3 of frame is set, 8 frames on and 8 off.
                // Effect 18 uses the other ball image on even frames.
                if (!App.effects[13] || (frame & 8) > 0) {
                    if (App.effects[18] && (frame & 1) <= 0) {
                        App.drawSprite(ballImageAlt, x + 2, y);
                    } else {
                        App.drawSprite(ballImage, x + 2, y);
                    }
                }
                // blocks of the upper layers are drawn over the ball
                gfx.setClip(x + 2, y, 7, 7);
                int cellX = (App.ballX[ball] - App.boardOffset) / App.cellSize;
                int cellY = (App.ballY[ball] - App.boardOffset) / App.cellSize;
                if (!App.demo) {
                    for (int cx = cellX; cx < cellX + 2 && cx < 11; cx++) {
                        for (int cy = cellY; cy < cellY + 4 && cy < 14; cy++) {
                            int cell = cy * 11 + cx;
                            for (int layer = 1; layer < 4; layer++) {
                                if (App.board[layer][cell] > 0) {
                                    gfx.drawImage(blocks[0][App.board[layer][cell] & 0x1f], 9 + cx * 10 - layerOffsetX * layer,
                                            19 + cy * 8 - layerOffsetY * layer, 0);
                                } else {
                                    layer = 10;
                                }
                            }
                        }
                    }
                }
                gfx.setClip(0, 0, 132, 176);
            }
        }
        // Before launch, a waiting ball and its bobbing shadow are drawn above the paddle once the
        // launch time has passed and App.ballReady agrees; the bob is read from App.sprites by
        // time.
        if (ballCount == 0 && ballsLeft > 0 && launchTime < App.now() && App.ballReady()) {
            App.drawSprite(ballImage, 9 + App.paddleX() - 3, paddleY - 7);
            App.drawSprite(shadowImg, 9 + App.paddleX() - 3 + 4 * (App.sprites[(int) (App.now() / 100L % App.sprites.length)] / 2 - 25) / 10,
                    paddleY - 3 - 5 - 4 * (App.sprites[(int) (App.now() / 50L % App.sprites.length)] / 4) / 10);
            if (!ballShown) {
                ballShown = true;
            }
        }
        // Brackets step one image per call and are freed after the last one; unlike explosions,
        // they keep advancing while paused.
        for (int i = 0; i < 4; i++) {
            if (bracketFrame[i] > 0) {
                App.drawSprite(bracketImg[bracketFrame[i] - 1], 2 + bracketX[i] - 7, bracketY[i] - 6);
                bracketFrame[i]++;
                if (bracketFrame[i] > bracketImg.length) {
                    bracketFrame[i] = 0;
                }
            }
        }
        drawExplosions();
        // playLevel waits for this count to reach 0 before ending the level.
        pendingEffects = App.activeItems();
        if (character == 1) {
            App.effects[0] = true;
        }
        drawPopups();
        App.updateItems();
        // Centre text priority: the hurry label while a ball is in play, then a timed message,
        // then the resume countdown. The countdown shows 1 plus the whole seconds left, so 2500 ms
        // left shows 3.
        String text = null;
        if (App.hurryUp && ballCount > 0) {
            text = labels[1];
        }
        if (messageIndex > -1) {
            text = App.messages[messageIndex];
        }
        if (countdownActive) {
            long now = System.currentTimeMillis();
            if (countdownEnd > now) {
                text = "" + (1L + (countdownEnd - now) / 1000L);
            } else {
                // When the countdown runs out, the game unpauses from here.
                countdownActive = false;
                paused = false;
                App.setPaused(false);
            }
        }
        if (text != null) {
            // The timed message is dropped once messageEnd passes; this is checked only while some
            // centre text is set.
            if (messageEnd < App.now()) {
                messageIndex = -1;
            }
            // Bit 0x100 of the clock blinks the text about every 256 ms.
            if ((System.currentTimeMillis() & 0x100L) > 0L) {
                int width = App.stringWidth(text, 0);
                gfx.setClip(0, 0, 132, 176);
                App.drawString((132 - width) / 2, (176 - App.fontSizes[0]) / 2, text, 0);
                App.markDirty((132 - width) / 2, (176 - App.fontSizes[0]) / 2, width, App.fontSizes[0]);
            }
        }
        // When the hint closes, launchTime is set to 0, so the auto-launch in playLevel fires on
        // the next frame.
        if (messageShown) {
            if (App.messageState() == 1) {
                App.markDirty(0, 176 - App.messageHeight, 132, App.messageHeight);
            } else {
                messageShown = false;
                launchTime = 0L;
            }
        }
        App.fullRedraw = true;
        App.softkeyMode = 4;
        int bottom;
        // A board shorter than the screen gets a black bar below it.
        if ((bottom = 176 - boardImage.getHeight()) > 0) {
            int color = gfx.getColor();
            gfx.setColor(0, 0, 0);
            gfx.setClip(0, 176 - bottom, 132, bottom);
            gfx.fillRect(0, 176 - bottom, 132, bottom);
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(color);
        }
        // Softkeys are not drawn during the countdown.
        if (!countdownActive) {
            App.drawSoftkeys();
        }
    }

    /**
     * Starts an explosion in the first free of the 20 slots; when all are busy it is not shown.
     */
    public static final void addExplosion(int x, int y) {
        for (int i = 0; i < 20; i++) {
            if (explosionFrame[i] == 0) {
                explosionFrame[i] = 1;
                explosionX[i] = x;
                explosionY[i] = y;
                return;
            }
        }
    }

    /**
     * Turns a cell number into the pixel spot of its block, 6 pixels up and left. Cell 25 (column
     * 3, row 2) gives x 7 + 30 - 6 = 31 and y 19 + 16 - 6 = 29.
     */
    public static final void explodeCell(int cell) {
        addExplosion(7 + cell % 11 * 10 - 6, 19 + cell / 11 * 8 - 6);
    }

    public static final void drawExplosions() {
        for (int i = 0; i < explosionFrame.length; i++) {
            if (explosionFrame[i] > 0) {
                App.drawSprite(explosionImages[explosionFrame[i] - 1], explosionX[i] + 2, explosionY[i]);
                // Frames advance on odd frames only while not paused, so the four images last
                // about eight frames.
                if ((frame & 1) == 1 && !paused) {
                    explosionFrame[i]++;
                }
                if (explosionFrame[i] > explosionImages.length) {
                    explosionFrame[i] = 0;
                }
            }
        }
    }

    /**
     * Reloads the text tables after a language change. Credits and level messages are reloaded
     * only if already loaded; the title is taken from lastTexts after getTexts(42), whose return
     * value is not kept.
     */
    public static final void reloadTexts() {
        App.loading = true;
        App.clearScreen();
        App.loadProgress();
        if (App.creditsText != null) {
            App.creditsText = App.getTexts(38, -1);
        }
        if (App.title != null) {
            App.getTexts(42, -1);
            App.title = App.lastTexts[0];
        }
        App.instructionTexts = App.getTexts(43, -1);
        App.aboutTexts = App.getTexts(44, -1);
        labels = App.getTexts(37, -1);
        resultTexts = App.getTexts(55, -1);
        App.storyTexts = App.getTexts(40, -1);
        if (App.messages != null) {
            App.messages = App.getTexts(24, -1);
        }
        App.pressKeyText = App.getString(1);
        App.loading = false;
    }

    /**
     * Restarts the dust animation of one cell; a higher strength keeps the cell busy longer in
     * drawDust.
     */
    public static final void addDust(int col, int row, int strength) {
        int cell = row * 11 + col;
        dustFrame[cell] = 0;
        dustLevel[cell] = strength;
    }

    /**
     * Shows dust images 0 to 7, moving one step on odd frames while not paused. The cell is freed
     * once its frame is above 8 and above strength times 6. Strength 1 frees it at frame 9,
     * strength 2 at frame 13, and frames 8 to 12 draw nothing.
     */
    public static final void drawDust(int col, int row, int cell) {
        int x = 7 + col * 10;
        int y = 19 + row * 8;
        if (dustFrame[cell] < 8) {
            App.drawSprite(dustImg[dustFrame[cell]], x - 5 + 2, y + 4);
        }
        if ((frame & 1) == 1 && !paused) {
            dustFrame[cell]++;
        }
        if (dustFrame[cell] > 8 && dustFrame[cell] > dustLevel[cell] * 6) {
            dustFrame[cell] = 0;
            dustLevel[cell] = 0;
        }
    }

    /**
     * Starts a floating text with 10 frames of life in the first free slot; when all ten are busy
     * the text is not shown.
     */
    public static final void addPopup(String text, int x, int y) {
        for (int i = 0; i < popupLife.length; i++) {
            if (popupLife[i] == 0) {
                popupLife[i] = 10;
                popupX[i] = x;
                popupY[i] = y;
                popupText[i] = text;
                return;
            }
        }
    }

    public static final void drawPopups() {
        for (int i = 0; i < popupLife.length; i++) {
            if (popupLife[i] > 0) {
                // Text is placed half its width (4 pixels per character) right of x. Each frame
                // that is not paused it rises one pixel and loses a frame of life.
                App.drawString(popupX[i] + popupText[i].length() * 4 / 2 + 2, popupY[i], popupText[i], 0);
                App.markDirty(popupX[i] + popupText[i].length() * 4 / 2 + 2, popupY[i], popupText[i].length() * 4 + 2, App.fontSizes[0]);
                if (!paused) {
                    popupY[i]--;
                    popupLife[i]--;
                }
            }
        }
    }

    /**
     * Plays a list of drawing commands: 2 sets the colour from the next three values, 7 fills a
     * rectangle scaled by 10000 / zoom and placed around logoX and logoY, and other codes are
     * skipped. At zoom 20 a 3-pixel side becomes 1500 pixels, at 12820 it becomes 2.
     */
    public static final void drawShapes(Graphics graphics, short[][] shapes) {
        for (int i = 0; i < shapes.length; i++) {
            switch (shapes[i][0]) {
                case 2:
                    graphics.setColor(shapes[i][1], shapes[i][2], shapes[i][3]);
                    break;
                case 7:
                    graphics.fillRect(logoX + 10000 * shapes[i][1] / zoomX, logoY + 10000 * shapes[i][2] / zoomY,
                            10000 * shapes[i][3] / zoomX, 10000 * shapes[i][4] / zoomY);
                    break;
                default:
                    break;
            }
        }
    }
}
