/* Stand-in for libnative's frame side: the native methods of CameraDataProcessor. It keeps the
 * last camera frame (NV21: the Y plane, then V,U pairs, as Camera1's preview and Camera2's Y and
 * V planes give it) and the last RGBA overlay of the frame's size, and hands frames out as NV12
 * (Y, then U,V pairs) turned clockwise by the rotation, scaled (nearest pixel) to the size asked
 * for, with the overlay blended in by its alpha. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) JNIEXPORT void JNICALL Java_com_lu_smartHD_sdk_camera_CameraDataProcessor_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int w, h, blending;
static uint8_t *frame, *overlay, *out;
static size_t outSize;

static void resize(int width, int height) {
    pthread_mutex_lock(&lock);
    free(frame);
    free(overlay);
    overlay = NULL;
    blending = 0;
    w = width;
    h = height;
    frame = malloc((size_t) w * h * 3 / 2);
    memset(frame, 16, (size_t) w * h);
    memset(frame + (size_t) w * h, 128, (size_t) w * h / 2);
    pthread_mutex_unlock(&lock);
}

/* The pixel of a W x H plane that lands on (x, y) once the plane is turned clockwise by rot. */
static size_t source(int rot, int W, int H, int x, int y) {
    switch (rot) {
    case 90: return (size_t) (H - 1 - x) * W + y;
    case 180: return (size_t) (H - 1 - y) * W + (W - 1 - x);
    case 270: return (size_t) x * W + (W - 1 - y);
    default: return (size_t) y * W + x;
    }
}

static int mix(int v, int c, int a) {
    return (c * a + v * (255 - a) + 127) / 255;
}

static void render(uint8_t *dst, int dw, int dh, int rot) {
    int turned = rot == 90 || rot == 270, rw = turned ? h : w, rh = turned ? w : h;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            size_t at = source(rot, w, h, x * rw / dw, y * rh / dh);
            const uint8_t *o = overlay + 4 * at;
            int v = frame[at];
            if (blending) v = mix(v, ((66 * o[0] + 129 * o[1] + 25 * o[2] + 128) >> 8) + 16, o[3]);
            dst[(size_t) y * dw + x] = v;
        }
    uint8_t *uv = dst + (size_t) dw * dh;
    for (int y = 0; y < dh / 2; y++)
        for (int x = 0; x < dw / 2; x++) {
            size_t at = source(rot, w / 2, h / 2, x * (rw / 2) / (dw / 2), y * (rh / 2) / (dh / 2));
            size_t px = at / (w / 2) * 2 * w + at % (w / 2) * 2; /* its top-left pixel */
            const uint8_t *c = frame + (size_t) w * h + 2 * at, *o = overlay + 4 * px;
            int u = c[1], v = c[0];
            if (blending) {
                u = mix(u, ((-38 * o[0] - 74 * o[1] + 112 * o[2] + 128) >> 8) + 128, o[3]);
                v = mix(v, ((112 * o[0] - 94 * o[1] - 18 * o[2] + 128) >> 8) + 128, o[3]);
            }
            uv[(size_t) y * dw + 2 * x] = u;
            uv[(size_t) y * dw + 2 * x + 1] = v;
        }
}

static void handOut(JNIEnv *env, jbyteArray buffer, int dw, int dh, int rot) {
    size_t n = (size_t) dw * dh * 3 / 2;
    pthread_mutex_lock(&lock);
    if (frame && buffer && dw > 1 && dh > 1) {
        if (n > outSize) {
            free(out);
            out = malloc(outSize = n);
        }
        render(out, dw, dh, rot);
        size_t len = (*env)->GetArrayLength(env, buffer);
        (*env)->SetByteArrayRegion(env, buffer, 0, len < n ? len : n, (jbyte *) out);
    }
    pthread_mutex_unlock(&lock);
}

static int turn(int rot) {
    return (rot % 360 + 360) % 360;
}

JNI(init)(JNIEnv *env, jobject self, jint width, jint height) {
    resize(width, height);
}

JNI(setNewSize)(JNIEnv *env, jobject self, jint width, jint height) {
    resize(width, height);
}

JNI(dispose)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free(frame);
    free(overlay);
    frame = overlay = NULL;
    blending = w = h = 0;
    pthread_mutex_unlock(&lock);
}

JNI(onCameraFrameAvailable)(JNIEnv *env, jobject self, jbyteArray data, jint rotation) {
    pthread_mutex_lock(&lock);
    if (frame && data) {
        size_t len = (*env)->GetArrayLength(env, data), n = (size_t) w * h * 3 / 2;
        (*env)->GetByteArrayRegion(env, data, 0, len < n ? len : n, (jbyte *) frame);
    }
    pthread_mutex_unlock(&lock);
}

JNI(onOverlayFrameAvailable)(JNIEnv *env, jobject self, jbyteArray rgba) {
    pthread_mutex_lock(&lock);
    size_t n = (size_t) w * h * 4;
    blending = frame && rgba && (size_t) (*env)->GetArrayLength(env, rgba) >= n;
    if (blending) {
        if (!overlay) overlay = malloc(n);
        (*env)->GetByteArrayRegion(env, rgba, 0, n, (jbyte *) overlay);
    }
    pthread_mutex_unlock(&lock);
}

JNI(getNV12Frame)(JNIEnv *env, jobject self, jbyteArray buffer, jint rotation) {
    int rot = turn(rotation), turned = rot == 90 || rot == 270;
    handOut(env, buffer, turned ? h : w, turned ? w : h, rot);
}

JNI(getNV12RescaledFrame)(JNIEnv *env, jobject self, jbyteArray buffer, jint width, jint height, jint rotation) {
    handOut(env, buffer, width, height, turn(rotation));
}
