/*
 * Declares JNI methods backed by the native-image library, loaded once at class initialization;
 * they take JPEG paths or bytes with a Surface, or NV12 bytes with a Bitmap.
 */
package com.talranex.common.image;

import android.graphics.Bitmap;
import android.view.Surface;

public class NativeImageLoader {
	static {
		System.loadLibrary("native-image");
	}
	
	public native void loadJPEGImage(String path, Surface surface);
	
	public native void destoryMem();
	
	public native void initSize();
	
	public native int[] loadJPEGImageData(byte[] jpegData, int len, Surface surface, int topOffset);
	
	public static native void convertNV12ToARGB(byte[] nv12Data, Bitmap bmp, int width, int height);
}
