/*
 * native-image: the native half of com.talranex.common.image.NativeImageLoader and
 * com.talranex.view.coustomviews.YuvPlayer.
 *
 * - convertNV12ToARGB converts an NV12 frame (BT.601, video range) into ARGB and stores it in the
 *   Bitmap through Bitmap.setPixels, a band of rows at a time.
 * - loadJPEGImageData reads the size from the JPEG's SOF marker, decodes the picture with
 *   android.graphics.BitmapFactory and keeps it as the frame to show; it returns
 *   {0, width, height}, or {-1, w, h} when the data is not a JPEG that decodes.
 * - Drawing onto a Surface (the frame kept here, YuvPlayer's frames) has no renderer on this host:
 *   the surface is only held, and the frames are checked and counted.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* NativeImageLoader state: the last decoded frame and its size */
static jobject last_bitmap = NULL;
static int last_width = 0;
static int last_height = 0;

/* YuvPlayer state: the surface and the frames handed over */
static jobject yuv_surface = NULL;
static long yuv_frames = 0;

static void throw_illegal_argument(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

static unsigned char clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : (unsigned char) v);
}

/*
 * Finds the SOF segment of a JPEG and reads its size. Returns 0 when found.
 */
static int jpeg_size(const unsigned char *p, long len, int *width, int *height)
{
    long i = 2;
    if (len < 4 || p[0] != 0xFF || p[1] != 0xD8)
        return -1;
    while (i + 4 <= len) {
        int marker, seglen;
        if (p[i] != 0xFF)
            return -1;
        while (i < len && p[i] == 0xFF)
            i++;
        if (i >= len)
            return -1;
        marker = p[i++];
        if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
            continue;
        if (marker == 0xD9 || marker == 0xDA || i + 2 > len)
            return -1;
        seglen = (p[i] << 8) | p[i + 1];
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            if (seglen < 7 || i + 7 > len)
                return -1;
            *height = (p[i + 3] << 8) | p[i + 4];
            *width = (p[i + 5] << 8) | p[i + 6];
            return (*width > 0 && *height > 0) ? 0 : -1;
        }
        i += seglen;
    }
    return -1;
}

static void keep_bitmap(JNIEnv *env, jobject bitmap, int width, int height)
{
    jobject old;
    pthread_mutex_lock(&lock);
    old = last_bitmap;
    last_bitmap = bitmap != NULL ? (*env)->NewGlobalRef(env, bitmap) : NULL;
    last_width = width;
    last_height = height;
    pthread_mutex_unlock(&lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

static jintArray make_result(JNIEnv *env, int status, int width, int height)
{
    jint values[3];
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result == NULL)
        return NULL;
    values[0] = status;
    values[1] = width;
    values[2] = height;
    (*env)->SetIntArrayRegion(env, result, 0, 3, values);
    return result;
}

JNIEXPORT jintArray JNICALL
Java_com_talranex_common_image_NativeImageLoader_loadJPEGImageData(JNIEnv *env, jobject thiz,
        jbyteArray data, jint len, jobject surface, jint top_offset)
{
    int width = 0, height = 0, found;
    jbyte *bytes;
    jclass factory;
    jmethodID decode;
    jobject bitmap;
    jsize size;

    (void) thiz;
    (void) surface;
    (void) top_offset;
    if (data == NULL)
        return make_result(env, -1, 0, 0);
    size = (*env)->GetArrayLength(env, data);
    if (len < 0 || len > size)
        len = size;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL)
        return NULL;
    found = jpeg_size((const unsigned char *) bytes, len, &width, &height);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (found != 0)
        return make_result(env, -1, 0, 0);

    factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    if (factory == NULL)
        return NULL;
    decode = (*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
    if (decode == NULL)
        return NULL;
    bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, data, 0, len);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    if (bitmap == NULL)
        return make_result(env, -1, width, height);
    keep_bitmap(env, bitmap, width, height);
    (*env)->DeleteLocalRef(env, bitmap);
    return make_result(env, 0, width, height);
}

JNIEXPORT void JNICALL
Java_com_talranex_common_image_NativeImageLoader_loadJPEGImage(JNIEnv *env, jobject thiz,
        jstring path, jobject surface)
{
    const char *cpath;
    FILE *f;
    long len;
    jbyteArray data;
    jbyte *buf;
    jintArray result;

    if (path == NULL)
        return;
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL)
        return;
    f = fopen(cpath, "rb");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (f == NULL)
        return;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = len > 0 ? (*env)->NewByteArray(env, (jsize) len) : NULL;
    if (data != NULL) {
        buf = (*env)->GetByteArrayElements(env, data, NULL);
        if (buf != NULL) {
            long got = (long) fread(buf, 1, (size_t) len, f);
            (*env)->ReleaseByteArrayElements(env, data, buf, 0);
            if (got == len) {
                result = Java_com_talranex_common_image_NativeImageLoader_loadJPEGImageData(env, thiz, data, (jint) len, surface, 0);
                if (result != NULL)
                    (*env)->DeleteLocalRef(env, result);
            }
        }
        (*env)->DeleteLocalRef(env, data);
    }
    fclose(f);
}

JNIEXPORT void JNICALL
Java_com_talranex_common_image_NativeImageLoader_destoryMem(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    keep_bitmap(env, NULL, 0, 0);
}

JNIEXPORT void JNICALL
Java_com_talranex_common_image_NativeImageLoader_initSize(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    last_width = 0;
    last_height = 0;
    pthread_mutex_unlock(&lock);
}

#define BAND_ROWS 16

JNIEXPORT void JNICALL
Java_com_talranex_common_image_NativeImageLoader_convertNV12ToARGB(JNIEnv *env, jclass clazz,
        jbyteArray src, jobject bitmap, jint width, jint height)
{
    jclass bitmap_class;
    jmethodID set_pixels, get_width, get_height;
    jint bw, bh, w, h;
    jbyte *nv12;
    jintArray band;
    jint *pixels;
    int y0;

    (void) clazz;
    if (src == NULL || bitmap == NULL || width <= 0 || height <= 0) {
        throw_illegal_argument(env, "convertNV12ToARGB: no frame or bitmap");
        return;
    }
    if ((*env)->GetArrayLength(env, src) < (jsize) ((long) width * height * 3 / 2)) {
        throw_illegal_argument(env, "convertNV12ToARGB: frame shorter than width*height*3/2");
        return;
    }
    bitmap_class = (*env)->GetObjectClass(env, bitmap);
    set_pixels = (*env)->GetMethodID(env, bitmap_class, "setPixels", "([IIIIIII)V");
    get_width = (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I");
    get_height = (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I");
    if (set_pixels == NULL || get_width == NULL || get_height == NULL)
        return;
    bw = (*env)->CallIntMethod(env, bitmap, get_width);
    bh = (*env)->CallIntMethod(env, bitmap, get_height);
    w = width < bw ? width : bw;
    h = height < bh ? height : bh;
    if (w <= 0 || h <= 0)
        return;

    band = (*env)->NewIntArray(env, w * BAND_ROWS);
    pixels = malloc(sizeof(jint) * (size_t) w * BAND_ROWS);
    nv12 = (*env)->GetByteArrayElements(env, src, NULL);
    if (band == NULL || pixels == NULL || nv12 == NULL) {
        free(pixels);
        if (nv12 != NULL)
            (*env)->ReleaseByteArrayElements(env, src, nv12, JNI_ABORT);
        return;
    }
    for (y0 = 0; y0 < h; y0 += BAND_ROWS) {
        int rows = h - y0 < BAND_ROWS ? h - y0 : BAND_ROWS;
        int r, x;
        for (r = 0; r < rows; r++) {
            int y = y0 + r;
            const unsigned char *yrow = (const unsigned char *) nv12 + (long) y * width;
            const unsigned char *uvrow = (const unsigned char *) nv12 + (long) width * height + (long) (y / 2) * width;
            for (x = 0; x < w; x++) {
                int c = yrow[x] - 16;
                int d = uvrow[x & ~1] - 128;
                int e = uvrow[(x & ~1) + 1] - 128;
                unsigned char red, green, blue;
                if (c < 0)
                    c = 0;
                red = clamp255((298 * c + 409 * e + 128) >> 8);
                green = clamp255((298 * c - 100 * d - 208 * e + 128) >> 8);
                blue = clamp255((298 * c + 516 * d + 128) >> 8);
                pixels[r * w + x] = (jint) (0xFF000000u | ((unsigned) red << 16) | ((unsigned) green << 8) | blue);
            }
        }
        (*env)->SetIntArrayRegion(env, band, 0, rows * w, pixels);
        (*env)->CallVoidMethod(env, bitmap, set_pixels, band, 0, w, 0, y0, w, rows);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    (*env)->ReleaseByteArrayElements(env, src, nv12, JNI_ABORT);
    free(pixels);
    (*env)->DeleteLocalRef(env, band);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_initSurface(JNIEnv *env, jobject thiz, jobject surface)
{
    jobject old;
    (void) thiz;
    pthread_mutex_lock(&lock);
    old = yuv_surface;
    yuv_surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
    yuv_frames = 0;
    pthread_mutex_unlock(&lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

/* Called as loadYuv(frame, frame.length, frameWidth, frameHeight, viewWidth, viewHeight). */
JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_loadYuv(JNIEnv *env, jobject thiz, jbyteArray data,
        jint len, jint frame_width, jint frame_height, jint view_width, jint view_height)
{
    (void) thiz;
    (void) view_width;
    (void) view_height;
    if (data == NULL || frame_width <= 0 || frame_height <= 0)
        return;
    if (len > (*env)->GetArrayLength(env, data) || (long) len < (long) frame_width * frame_height * 3 / 2)
        return;
    pthread_mutex_lock(&lock);
    if (yuv_surface != NULL)
        yuv_frames++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talranex_view_coustomviews_YuvPlayer_destory(JNIEnv *env, jobject thiz)
{
    jobject old;
    (void) thiz;
    pthread_mutex_lock(&lock);
    old = yuv_surface;
    yuv_surface = NULL;
    yuv_frames = 0;
    pthread_mutex_unlock(&lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}
