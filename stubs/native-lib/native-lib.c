/*
 * STAND-IN for the app's native-lib (its own JNI media engine, not available here).
 * It gives every native method of com.rallenor.jason.MediaCodecUtils and
 * com.rallenor.jason.JNIiDRC: the init calls hand out small malloc'd handles, the data calls
 * return 0, playVideo waits about 40 ms per call and returns 0 until the Java side stops the
 * loop (stopPlayer frees the handle). It decodes and draws nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct {
    int kind;      /* 1 player, 2 video decoder, 3 audio decoder */
    int seek;      /* last seek asked for */
} Handle;

static jlong new_handle(int kind) {
    Handle *h = calloc(1, sizeof(Handle));
    if (h == NULL) {
        return 0;
    }
    h->kind = kind;
    return (jlong) (intptr_t) h;
}

static void free_handle(jlong handle) {
    if (handle != 0) {
        free((Handle *) (intptr_t) handle);
    }
}

/* ---- com.rallenor.jason.MediaCodecUtils ---- */

JNIEXPORT jlong JNICALL
Java_com_rallenor_jason_MediaCodecUtils_initVideo(JNIEnv *env, jobject thiz, jstring value) {
    return new_handle(1);
}

JNIEXPORT void JNICALL
Java_com_rallenor_jason_MediaCodecUtils_stopPlayer(JNIEnv *env, jobject thiz, jlong handle) {
    free_handle(handle);
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_playVideo(JNIEnv *env, jobject thiz, jlong playerPt,
                                                  jint decodeType, jint closeDelay,
                                                  jint isSendCatData, jint catTime) {
    usleep(40 * 1000);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_destroyAudioDecode(JNIEnv *env, jobject thiz,
                                                           jlong playerPt) {
    free_handle(playerPt);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_rallenor_jason_MediaCodecUtils_initVideoDecode(JNIEnv *env, jobject thiz, jstring sps,
                                                        jobject surface, jfloat rate) {
    return new_handle(2);
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_sendVideoData(JNIEnv *env, jobject thiz, jlong playerPt,
                                                      jbyteArray yuvData, jint dts,
                                                      jint closeDelay, jint isSendOut,
                                                      jobject surface, jint audioDts,
                                                      jlong audioTime, jint pts, jint rotate) {
    return 0;
}

JNIEXPORT void JNICALL
Java_com_rallenor_jason_MediaCodecUtils_videoSeek(JNIEnv *env, jobject thiz, jlong playerPt,
                                                  jint type) {
    if (playerPt != 0) {
        ((Handle *) (intptr_t) playerPt)->seek = type;
    }
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_getIntVal(JNIEnv *env, jobject thiz, jlong playerPt,
                                                  jint type) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_getPlayerInt(JNIEnv *env, jobject thiz, jlong playerPt) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_rallenor_jason_MediaCodecUtils_rotationYUV(JNIEnv *env, jobject thiz, jbyteArray data,
                                                    jint horizontal, jint w, jint h) {
    return data;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_destroyVideoDecode(JNIEnv *env, jobject thiz,
                                                           jlong handler) {
    free_handle(handler);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_rallenor_jason_MediaCodecUtils_initAudioDecode(JNIEnv *env, jobject thiz, jstring path,
                                                        jint sampleRate, jint channel,
                                                        jstring btye) {
    return new_handle(3);
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_sendAudioData(JNIEnv *env, jobject thiz, jlong playerPt,
                                                      jbyteArray src_data, jint audioSize,
                                                      jint closeDelay) {
    return 0;
}

/* ---- com.rallenor.jason.JNIiDRC ---- */

static int state;

JNIEXPORT void JNICALL
Java_com_rallenor_jason_JNIiDRC_changeState(JNIEnv *env, jobject thiz, jint ret) {
    state = ret;
    fprintf(stderr, "native-lib stand-in: changeState(%d)\n", (int) ret);
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_JNIiDRC_initAudioDecode(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_JNIiDRC_sendAudioData(JNIEnv *env, jobject thiz, jbyteArray src_data,
                                              jint audioSize) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_JNIiDRC_destroyAudioDecode(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_rallenor_jason_JNIiDRC_stringFromJNI(JNIEnv *env, jobject thiz, jstring ts) {
    return ts;
}
