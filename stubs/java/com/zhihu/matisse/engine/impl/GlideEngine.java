// Stand-in for com.zhihu.matisse.engine.impl.GlideEngine (Matisse image picker), which no registry
// serves: the Glide image loader handed to the picker; only its constructor is called.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
