/*
 * Plays MIDI clips from ten numbered slots through MMAPI players, with all player work deferred to
 * update(). loopSound and stopSound only set each slot's request fields. update, called once a
 * frame, closes players that are stopped or whose sound is disabled, builds a fresh player for
 * each pending play request, and then clears every request. freeSound runs update itself so the
 * player is closed before the clip data is dropped.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Ten slots of MMAPI players. The calls only record what is wanted; update() carries it out once a
 * frame.
 */
public final class Sound {
    public static boolean soundEnabled;
    private static byte[][] data = new byte[10][];
    private static Player[] players = new Player[10];
    /** Times a slot is wanted to play, 0 for no request. */
    private static int[] wantLoops = new int[10];
    private static boolean[] wantStop = new boolean[10];
    private static int volume = 100;

    /** Reads /name.mid; type 1 is MIDI and size its length. */
    public static final void loadSound(int slot, String name, int type, int size) {
        // Any old player is stopped and closed before the new clip replaces the slot's data; type
        // and size are not used.
        freeSound(slot);
        data[slot] = App.read(name + ".mid");
    }

    public static final void freeSound(int slot) {
        stopSound(slot);
        // Runs update now rather than at the next frame, so the player closes before its data is
        // released.
        update();
        data[slot] = null;
    }

    /** Plays the slot count times, unless it is already playing. */
    public static final void loopSound(int slot, int count) {
        // A pending request or a started player blocks a new request, so calling this every frame
        // does not restart the clip.
        if (!isPlaying(slot, -1)) {
            wantLoops[slot] = count;
            wantStop[slot] = false;
        }
    }

    public static final void stopSound(int slot) {
        // Zeroing the count also cancels a play request made earlier in the same frame.
        wantLoops[slot] = 0;
        wantStop[slot] = true;
    }

    public static final void stopAll() {
        for (int i = 0; i < 10; i++) {
            stopSound(i);
        }
    }

    public static final boolean isPlaying(int slot, int unused) {
        // The second argument is ignored; a slot with a pending request counts as playing even
        // before update has created its player.
        return wantLoops[slot] > 0 || players[slot] != null && players[slot].getState() == Player.STARTED;
    }

    public static final void setVolume(int v) {
        // The level is applied only when update creates a player, so clips already playing keep
        // their old level.
        volume = v;
    }

    public static final void update() {
        for (int i = 0; i < 10; i++) {
            // Turning soundEnabled off closes every player at the next update.
            if ((wantStop[i] || !soundEnabled) && players[i] != null) {
                players[i].close();
                players[i] = null;
            }
            wantStop[i] = false;
            // Without data or with sound off, the request is dropped at the end of the loop
            // without playing.
            if (wantLoops[i] > 0 && soundEnabled && data[i] != null) {
                try {
                    // Closes a leftover player whose clip has ended but which was never closed.
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(data[i]), "audio/midi");
                    players[i].realize();
                    VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(volume);
                    }
                    players[i].setLoopCount(wantLoops[i]);
                    players[i].start();
                } catch (Exception e) {
                    // this phone cannot play it: stay silent
                    players[i] = null;
                }
            }
            // Each request is consumed whether it played, failed or was skipped.
            wantLoops[i] = 0;
        }
    }
}
