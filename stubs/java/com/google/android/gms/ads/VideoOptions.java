package com.google.android.gms.ads;

/**
 * Stand-in for VideoOptions of Google's ads SDK (play-services-ads). The placeholder ads hold no
 * video, so the options are not kept.
 */
public class VideoOptions {

    private VideoOptions() {
    }

    public static class Builder {

        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
