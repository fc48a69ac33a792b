// Stand-in for the vendor player SDK's renderer factory (com.videoengine): the SDK renders into a
// view of its own; here that view is a plain SurfaceView.
package com.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class NTRenderer {
    public static SurfaceView CreateRenderer(Context context, boolean enableOpenGLES) {
        return new SurfaceView(context);
    }
}
