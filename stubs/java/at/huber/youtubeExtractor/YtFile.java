package at.huber.youtubeExtractor;

/**
 * Stand-in for the unserved android-youtubeExtractor library (at.huber.youtubeExtractor): one
 * resolved stream of a video.
 */
public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
