package at.huber.youtubeExtractor;

/**
 * Stand-in for the unserved android-youtubeExtractor library (at.huber.youtubeExtractor): the
 * details of an extracted video. Callers only pass it on.
 */
public class VideoMeta {
    VideoMeta() {
    }
}
