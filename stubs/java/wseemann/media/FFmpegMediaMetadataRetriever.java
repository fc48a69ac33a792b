/*
 * Stand-in for wseemann's FFmpegMediaMetadataRetriever (FFmpegMediaMetadataRetriever library, not
 * served). A stand-in: it hands its work to the framework's android.media.MediaMetadataRetriever
 * instead of a bundled FFmpeg; only the members the project calls.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    /**
     * @throws IllegalArgumentException when the path is not a readable media file
     */
    public void setDataSource(String path) throws IllegalArgumentException {
        mRetriever.setDataSource(path);
    }

    /** A representative frame of the media (the framework's choice of time), or null. */
    public Bitmap getFrameAtTime() {
        return mRetriever.getFrameAtTime();
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
