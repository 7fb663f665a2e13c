/*
 * Decides whether a track skip is allowed and slows down rapid repeated skips. Thresholds in
 * milliseconds are read from SharedPreferences once in the constructor, with a separate set for
 * user-initiated skips, and the setters update both the field and the stored value. skip() first
 * asks canSkip() and, when allowed, records the time. A skip within the gap after the previous one
 * raises a penalty that canSkip() adds to the required play time, while a slower skip resets it.
 */
package com.lanrodex.media.control;

import android.content.SharedPreferences;

public class SkipControl {

    private static final String SP_SKIP_DELAY = "skip__delay";
    private static final String SP_SKIP_GAP = "skip_gap";
    private static final String SP_SKIP_PLAY = "skip_play";
    private static final String SP_SKIP_USER = "_user";

    private static final int SKIP_PLAY_DEFAULT = 5 * 1000;
    private static final int SKIP_PLAY_USER_DEFAULT = 2 * 1000;
    private static final int SKIP_GAP_DEFAULT = 10 * 1000;
    private static final int SKIP_GAP_USER_DEFAULT = 10 * 1000;

    private static SkipControl Instance = null;

    SharedPreferences sharedPrefs;

    private int minGapBetweenSkip;
    private int minGapBetweenSkipUser;

    private int minPlayBeforeSkip;
    private int minPlayBeforeSkipUser;

    private int minDelayIncrement;
    private int minDelayIncrementUser;

    private long lastSkipTimeMillis;
    /**
     * Extra milliseconds of play required before a skip. It is built up by skip() and shared
     * between user and non-user skips.
     */
    private long skipDelayAdditional;

    public static synchronized SkipControl getInstance(SharedPreferences sharedPrefs) {
        if (Instance == null) {
            Instance = new SkipControl(sharedPrefs);
        }
        return Instance;
    }

    public SkipControl(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;

        minGapBetweenSkip = this.sharedPrefs.getInt(SP_SKIP_GAP, SKIP_GAP_DEFAULT);
        minPlayBeforeSkip= this.sharedPrefs.getInt(SP_SKIP_PLAY, SKIP_PLAY_DEFAULT);
        minDelayIncrement =this.sharedPrefs.getInt(SP_SKIP_DELAY, 0);

        // The user settings are kept under the same keys with SP_SKIP_USER appended.
        minGapBetweenSkipUser = this.sharedPrefs.getInt(SP_SKIP_GAP + SP_SKIP_USER, SKIP_GAP_USER_DEFAULT);
        minPlayBeforeSkipUser = this.sharedPrefs.getInt(SP_SKIP_PLAY + SP_SKIP_USER, SKIP_PLAY_USER_DEFAULT);
        minDelayIncrementUser = this.sharedPrefs.getInt(SP_SKIP_DELAY + SP_SKIP_USER, 0);
    }

    public void setMinGapBetweenSkip(int minGapBetweenSkip, int minGapBetweenSkipUser) {
        // Each assignment updates the cached field and queues an asynchronous write through
        // apply(), so the getters see the new value at once.
        this.sharedPrefs.edit().putInt(SP_SKIP_GAP, this.minGapBetweenSkip = minGapBetweenSkip).apply();
        this.sharedPrefs.edit().putInt(SP_SKIP_GAP + SP_SKIP_USER, this.minGapBetweenSkipUser = minGapBetweenSkipUser).apply();
    }

    public void setMinPlayBeforeSkip(int minPlayBeforeSkip, int minPlayBeforeSkipUser) {
        this.sharedPrefs.edit().putInt(SP_SKIP_PLAY, this.minPlayBeforeSkip = minPlayBeforeSkip).apply();
        this.sharedPrefs.edit().putInt(SP_SKIP_PLAY + SP_SKIP_USER, this.minPlayBeforeSkipUser = minPlayBeforeSkipUser).apply();
    }

    public void setMinDelayIncrement(int minDelayIncrement, int minDelayIncrementUser) {
        this.sharedPrefs.edit().putInt(SP_SKIP_DELAY, this.minDelayIncrement = minDelayIncrement).apply();
        this.sharedPrefs.edit().putInt(SP_SKIP_DELAY + SP_SKIP_USER, this.minDelayIncrementUser = minDelayIncrementUser).apply();
    }

    public int getMinGapBetweenSkip(boolean fromUser) {
        return fromUser ? minGapBetweenSkipUser : minGapBetweenSkip;
    }

    public int getMinPlayBeforeSkip(boolean fromUser) {
        return fromUser ? minPlayBeforeSkipUser : minPlayBeforeSkip;
    }

    public int getMinDelayIncrement(boolean fromUser) {
        return fromUser ? minDelayIncrementUser : minDelayIncrement;
    }

    // playSeconds is in seconds, the thresholds are in milliseconds
    public boolean canSkip(boolean trackCanSkip, int playSeconds, boolean fromUser) {
        // Example with the non-user defaults and no penalty: 5 seconds gives 5000, which is not
        // greater than 5000, so the skip is refused; 6 seconds passes.
        return trackCanSkip && playSeconds * 1000 > getMinPlayBeforeSkip(fromUser) + skipDelayAdditional;
    }

    public boolean skip(boolean trackCanSkip, int playSeconds, boolean fromUser) {
        if(!canSkip(trackCanSkip, playSeconds, fromUser)) return false;

        // lastSkipTimeMillis starts at 0, so the first skip is measured against the epoch and
        // falls far outside any int gap, which resets the penalty to 0.
        long currentMillis = System.currentTimeMillis();
        if ((currentMillis - lastSkipTimeMillis) < getMinGapBetweenSkip(fromUser)) {
            // Example with a user gap of 10000 and an increment of 1000: a second user skip 3
            // seconds after the first sets the penalty to 1000. The next user skip then needs more
            // than 3000 ms of play, and each further quick skip adds another 1000.
            skipDelayAdditional += getMinDelayIncrement(fromUser);
        } else skipDelayAdditional = 0;
        lastSkipTimeMillis = currentMillis;
        return true;
    }

}
