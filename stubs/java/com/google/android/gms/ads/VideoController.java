package com.google.android.gms.ads;

/**
 * Stand-in for VideoController of Google's ads SDK (play-services-ads). The placeholder ads hold
 * no video asset.
 */
public class VideoController {

    public boolean hasVideoContent() {
        return false;
    }

    public float getAspectRatio() {
        return 0;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
