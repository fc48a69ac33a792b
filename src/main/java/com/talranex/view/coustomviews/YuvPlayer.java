/*
 * Surface view whose drawing runs in the native-image library loaded by the static block:
 * initSurface prepares rendering on a Surface, loadYuv hands over a frame with its size and
 * strides, and destory releases it.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

public class YuvPlayer extends SurfaceView{
    public YuvPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YuvPlayer(Context context) {
        super(context);
    }

    // 创建原声的窗口，初始化绘图环境
    public native void initSurface(Surface surface);

    // yuv数据加载并且传递到底层进行绘制
    public native void loadYuv(byte[] y, int w, int h,int stride_y,int stride_uv,int wstride);

    // 回收窗口
    public native void destory();
    static {
        System.loadLibrary("native-image");
    }
}
