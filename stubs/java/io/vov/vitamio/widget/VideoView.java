// Stand-in for Vitamio's io.vov.vitamio.widget.VideoView, which is not served: the app only uses it
// as the SurfaceView that MySurfaceView draws on, and asks whether its surface is there.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

public class VideoView extends SurfaceView {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isValid() {
        Surface surface = getHolder().getSurface();
        return surface != null && surface.isValid();
    }
}
