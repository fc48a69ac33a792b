// Stand-in for the vendor player SDK's external renderer interface (com.videoengine): the player
// asks for the frame format and plane buffers and reports each frame.
package com.videoengine;

import java.nio.ByteBuffer;

public interface NTExternalRender {
    int getNTFrameFormat();

    void onNTFrameSizeChanged(int width, int height);

    ByteBuffer getNTPlaneByteBuffer(int index);

    int getNTPlanePerRowBytes(int index);

    void onNTRenderFrame(int width, int height, long timeStamp);
}
