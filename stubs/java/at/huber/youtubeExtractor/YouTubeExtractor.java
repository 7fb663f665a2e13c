package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the unserved android-youtubeExtractor library (at.huber.youtubeExtractor).
 * YouTube cannot be reached, so a video link resolves to the stream the music host serves for
 * the video id: {music.host}/video/stream/<id>. The system property music.host names the host
 * (default https://www.arifzefen.com). The result arrives on the main thread.
 */
public abstract class YouTubeExtractor {
    /**
     * The itag of the single stream offered (MP4 720p in YouTube's numbering).
     */
    private static final int ITAG = 22;
    /**
     * The id after watch?v= (or &v=), youtu.be/ or embed/.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/)([\\w-]+)");

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubeExtractor(Context context) {
    }

    /**
     * A link with no video id gives null files, as the library does when extraction fails.
     */
    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        Matcher matcher = VIDEO_ID.matcher(youtubeLink == null ? "" : youtubeLink);
        final SparseArray<YtFile> files;
        if (matcher.find()) {
            files = new SparseArray<>();
            String host = System.getProperty("music.host", "https://www.arifzefen.com");
            files.put(ITAG, new YtFile(host + "/video/stream/" + matcher.group(1)));
        } else {
            files = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onExtractionComplete(files, files == null ? null : new VideoMeta());
            }
        });
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
