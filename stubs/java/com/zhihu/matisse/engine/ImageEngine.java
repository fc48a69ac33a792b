// Stand-in for com.zhihu.matisse.engine.ImageEngine (Matisse image picker), which no registry serves:
// the image loader a picker is given. The stand-in picker shows no gallery of its own, so no member
// is called.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
