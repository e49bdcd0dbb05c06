/*
 * The native half of img.Zpp: copy, downSample, upSample and findFrameArea, the four functions the
 * image code calls. Pixels are ARGB_8888. A region is given by a byte offset (stride * y + 4 * x)
 * and the byte stride of its bitmap's rows (Bitmap.getRowBytes()); source and destination may be
 * one bitmap. The pixels are read and written through the Bitmap's own getPixels and setPixels, so
 * the library needs nothing but the JNI. Each function returns 0 on success and a negative status
 * (see TSts) on failure.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ZPP_OK 0
#define ZPP_BAD_ARGUMENT (-1)
#define ZPP_BAD_FORMAT (-2)
#define ZPP_NO_MEMORY (-3)
#define ZPP_JAVA_ERROR (-4)
#define ZPP_NOT_FOUND (-5)

/* A rectangle of one bitmap, in pixels */
typedef struct {
    jobject bitmap;
    int x, y, w, h;
} Region;

static int call_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    return m == NULL ? -1 : (*env)->CallIntMethod(env, obj, m);
}

static int java_failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* Checks the bitmap and turns offset and stride into a region of w x h pixels */
static int region(JNIEnv *env, jobject bitmap, jint offset, jint stride, jint w, jint h, Region *r)
{
    if (bitmap == NULL || offset < 0 || offset % 4 != 0 || w <= 0 || h <= 0)
        return ZPP_BAD_ARGUMENT;

    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getConfig = (*env)->GetMethodID(env, cls, "getConfig", "()Landroid/graphics/Bitmap$Config;");
    jobject config = getConfig == NULL ? NULL : (*env)->CallObjectMethod(env, bitmap, getConfig);
    if (java_failed(env))
        return ZPP_JAVA_ERROR;
    if (config == NULL)
        return ZPP_BAD_FORMAT;
    jclass configCls = (*env)->GetObjectClass(env, config);
    jfieldID argb = (*env)->GetStaticFieldID(env, configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    if (argb == NULL || java_failed(env))
        return ZPP_JAVA_ERROR;
    if (!(*env)->IsSameObject(env, config, (*env)->GetStaticObjectField(env, configCls, argb)))
        return ZPP_BAD_FORMAT;

    int width = call_int(env, bitmap, "getWidth");
    int height = call_int(env, bitmap, "getHeight");
    int rowBytes = call_int(env, bitmap, "getRowBytes");
    if (java_failed(env))
        return ZPP_JAVA_ERROR;
    if (stride != rowBytes)
        return ZPP_BAD_ARGUMENT;

    r->bitmap = bitmap;
    r->y = offset / stride;
    r->x = (offset % stride) / 4;
    r->w = w;
    r->h = h;
    if (r->x + w > width || r->y + h > height)
        return ZPP_BAD_ARGUMENT;
    return ZPP_OK;
}

/* Reads or writes a region through getPixels / setPixels, in bands of rows */
static int transfer(JNIEnv *env, const Region *r, uint32_t *pixels, int write)
{
    jclass cls = (*env)->GetObjectClass(env, r->bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    if (m == NULL || java_failed(env))
        return ZPP_JAVA_ERROR;
    int rows = (1 << 20) / r->w;
    if (rows < 1)
        rows = 1;
    if (rows > r->h)
        rows = r->h;
    jintArray band = (*env)->NewIntArray(env, rows * r->w);
    if (band == NULL) {
        java_failed(env);
        return ZPP_NO_MEMORY;
    }
    int sts = ZPP_OK;
    for (int y = 0; y < r->h && sts == ZPP_OK; y += rows) {
        int n = r->h - y < rows ? r->h - y : rows;
        uint32_t *p = pixels + (size_t)y * r->w;
        if (write)
            (*env)->SetIntArrayRegion(env, band, 0, n * r->w, (const jint *)p);
        (*env)->CallVoidMethod(env, r->bitmap, m, band, 0, r->w, r->x, r->y + y, r->w, n);
        if (!write)
            (*env)->GetIntArrayRegion(env, band, 0, n * r->w, (jint *)p);
        if (java_failed(env))
            sts = ZPP_JAVA_ERROR;
    }
    (*env)->DeleteLocalRef(env, band);
    return sts;
}

static uint32_t *read_region(JNIEnv *env, const Region *r, int *sts)
{
    uint32_t *pixels = malloc((size_t)r->w * r->h * 4);
    if (pixels == NULL) {
        *sts = ZPP_NO_MEMORY;
        return NULL;
    }
    *sts = transfer(env, r, pixels, 0);
    if (*sts != ZPP_OK) {
        free(pixels);
        return NULL;
    }
    return pixels;
}

JNIEXPORT jint JNICALL Java_com_galronor_android_library_photostudio_img_Zpp_copy(JNIEnv *env, jclass cls,
        jobject src, jint srcOffset, jint srcStride, jobject dst, jint dstOffset, jint dstStride, jint width, jint height)
{
    Region s, d;
    int sts = region(env, src, srcOffset, srcStride, width, height, &s);
    if (sts == ZPP_OK)
        sts = region(env, dst, dstOffset, dstStride, width, height, &d);
    if (sts != ZPP_OK)
        return sts;
    /* The whole source is read before anything is written, so one bitmap may be both */
    uint32_t *pixels = read_region(env, &s, &sts);
    if (pixels == NULL)
        return sts;
    sts = transfer(env, &d, pixels, 1);
    free(pixels);
    return sts;
}

/*
 * The taps of one axis: for each of the dn destination pixels, n source indices and weights that
 * add up to 1. A shrinking axis averages the source pixels each destination pixel covers (a box
 * filter with fractional edges); a growing or equal axis interpolates between the two nearest
 * source pixels, centres aligned (at equal size that is the source pixel itself).
 */
typedef struct {
    int n;
    int *index;
    float *weight;
} Taps;

static int taps(int sn, int dn, Taps *t)
{
    double scale = (double)sn / dn;
    t->n = sn > dn ? (int)ceil(scale) + 1 : 2;
    t->index = calloc((size_t)dn * t->n, sizeof(int));
    t->weight = calloc((size_t)dn * t->n, sizeof(float));
    if (t->index == NULL || t->weight == NULL)
        return ZPP_NO_MEMORY;
    for (int i = 0; i < dn; i++) {
        int *index = t->index + (size_t)i * t->n;
        float *weight = t->weight + (size_t)i * t->n;
        if (sn > dn) {
            double a = i * scale, b = (i + 1) * scale;
            int k = (int)floor(a);
            for (int j = 0; j < t->n && k < sn && k < b; j++, k++) {
                double from = a > k ? a : k, to = b < k + 1 ? b : k + 1;
                index[j] = k;
                weight[j] = (float)((to - from) / scale);
            }
        }
        else {
            double s = (i + 0.5) * scale - 0.5;
            if (s < 0)
                s = 0;
            if (s > sn - 1)
                s = sn - 1;
            int k = (int)floor(s);
            index[0] = k;
            index[1] = k + 1 < sn ? k + 1 : k;
            weight[1] = (float)(s - k);
            weight[0] = 1 - weight[1];
        }
    }
    return ZPP_OK;
}

/* Resamples the source region into the destination region, each axis as taps() says */
static jint resample(JNIEnv *env, jobject src, jint srcOffset, jint srcStride, jint sw, jint sh,
        jobject dst, jint dstOffset, jint dstStride, jint dw, jint dh)
{
    Region s, d;
    int sts = region(env, src, srcOffset, srcStride, sw, sh, &s);
    if (sts == ZPP_OK)
        sts = region(env, dst, dstOffset, dstStride, dw, dh, &d);
    if (sts != ZPP_OK)
        return sts;

    uint32_t *in = read_region(env, &s, &sts);
    if (in == NULL)
        return sts;
    Taps tx = {0}, ty = {0};
    uint32_t *out = malloc((size_t)dw * dh * 4);
    float *row = malloc((size_t)sw * 4 * sizeof(float));
    if (out == NULL || row == NULL)
        sts = ZPP_NO_MEMORY;
    if (sts == ZPP_OK)
        sts = taps(sw, dw, &tx);
    if (sts == ZPP_OK)
        sts = taps(sh, dh, &ty);

    for (int j = 0; j < dh && sts == ZPP_OK; j++) {
        /* The source rows this destination row takes, weighted, per channel */
        memset(row, 0, (size_t)sw * 4 * sizeof(float));
        for (int k = 0; k < ty.n; k++) {
            float wy = ty.weight[(size_t)j * ty.n + k];
            if (wy == 0)
                continue;
            const uint32_t *p = in + (size_t)ty.index[(size_t)j * ty.n + k] * sw;
            for (int x = 0; x < sw; x++)
                for (int c = 0; c < 4; c++)
                    row[x * 4 + c] += wy * ((p[x] >> (8 * c)) & 0xFF);
        }
        /* Then across the row */
        for (int i = 0; i < dw; i++) {
            float v[4] = {0, 0, 0, 0};
            for (int k = 0; k < tx.n; k++) {
                float wx = tx.weight[(size_t)i * tx.n + k];
                const float *q = row + (size_t)tx.index[(size_t)i * tx.n + k] * 4;
                for (int c = 0; c < 4; c++)
                    v[c] += wx * q[c];
            }
            uint32_t pixel = 0;
            for (int c = 0; c < 4; c++) {
                int b = (int)(v[c] + 0.5f);
                pixel |= (uint32_t)(b < 0 ? 0 : b > 255 ? 255 : b) << (8 * c);
            }
            out[(size_t)j * dw + i] = pixel;
        }
    }
    if (sts == ZPP_OK)
        sts = transfer(env, &d, out, 1);

    free(tx.index);
    free(tx.weight);
    free(ty.index);
    free(ty.weight);
    free(row);
    free(out);
    free(in);
    return sts;
}

JNIEXPORT jint JNICALL Java_com_galronor_android_library_photostudio_img_Zpp_downSample(JNIEnv *env, jclass cls,
        jobject src, jint srcOffset, jint srcStride, jint srcWidth, jint srcHeight,
        jobject dst, jint dstOffset, jint dstStride, jint dstWidth, jint dstHeight)
{
    return resample(env, src, srcOffset, srcStride, srcWidth, srcHeight, dst, dstOffset, dstStride, dstWidth, dstHeight);
}

JNIEXPORT jint JNICALL Java_com_galronor_android_library_photostudio_img_Zpp_upSample(JNIEnv *env, jclass cls,
        jobject src, jint srcOffset, jint srcStride, jint srcWidth, jint srcHeight,
        jobject dst, jint dstOffset, jint dstStride, jint dstWidth, jint dstHeight)
{
    return resample(env, src, srcOffset, srcStride, srcWidth, srcHeight, dst, dstOffset, dstStride, dstWidth, dstHeight);
}

/*
 * The window of a frame overlay: the bounding box of the pixels that are not fully opaque, as
 * out = {top, right, bottom, left}, inclusive and relative to the region.
 */
JNIEXPORT jint JNICALL Java_com_galronor_android_library_photostudio_img_Zpp_findFrameArea(JNIEnv *env, jclass cls,
        jobject frame, jint offset, jint stride, jint width, jint height, jintArray out)
{
    if (out == NULL || (*env)->GetArrayLength(env, out) < 4)
        return ZPP_BAD_ARGUMENT;
    Region r;
    int sts = region(env, frame, offset, stride, width, height, &r);
    if (sts != ZPP_OK)
        return sts;
    uint32_t *pixels = read_region(env, &r, &sts);
    if (pixels == NULL)
        return sts;

    jint box[4] = {height, -1, -1, width};
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            if ((pixels[(size_t)y * width + x] >> 24) < 255) {
                if (y < box[0]) box[0] = y;
                if (x > box[1]) box[1] = x;
                if (y > box[2]) box[2] = y;
                if (x < box[3]) box[3] = x;
            }
    free(pixels);
    if (box[1] < 0)
        return ZPP_NOT_FOUND;
    (*env)->SetIntArrayRegion(env, out, 0, 4, box);
    return ZPP_OK;
}
