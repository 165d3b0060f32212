/*
 * STAND-IN for the app's native-lib (its own JNI media engine, not available here). It hands on
 * to Debian's FFmpeg (libavformat, libavcodec, libswscale) for the native methods that the Java
 * side calls:
 * - MediaCodecUtils' player (initVideo, playVideo, videoSeek, getPlayerInt, stopPlayer): each
 *   playVideo call reads one packet, paced to the stream's clock. A video packet goes to sendVideo
 *   and its decoded pictures to sendRGB (RGBA bytes, as Bitmap's ARGB_8888 holds them); an audio
 *   packet goes to sendAudio.
 * - MediaCodecUtils' video decoder (initVideoDecode, sendVideoData, destroyVideoDecode): rebuilt
 *   from the codec parameters that sendVideo gives ("codec name:extradata in hex"), it hands its
 *   pictures to sendRGB. Nothing is drawn on the Surface.
 * - The audio decoder, getIntVal and JNIiDRC.changeState stay plain: nothing uses their output.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

typedef struct {
    AVCodecContext *codec;
    AVFrame *frame;
    struct SwsContext *sws;
} Decoder;

typedef struct {
    AVFormatContext *format;
    AVPacket *packet;
    Decoder video;
    int videoIndex;
    int audioIndex;
    char *videoParams;
    char *audioParams;
    int64_t clock;   /* the wall time (us) at which dts 0 is due; 0 until the next packet sets it */
    int error;
    int videoSequence;
    int audioSequence;
} Player;

/* "name:" and the extradata in hex */
static char *codec_params(const AVCodecParameters *par) {
    const char *name = avcodec_get_name(par->codec_id);
    size_t length = strlen(name);
    char *params = malloc(length + 2 + 2 * par->extradata_size);
    sprintf(params, "%s:", name);
    for (int i = 0; i < par->extradata_size; i++) {
        sprintf(params + length + 1 + 2 * i, "%02x", par->extradata[i]);
    }
    return params;
}

static int open_decoder(Decoder *d, const char *params) {
    const char *hex = strchr(params, ':');
    char name[32];
    if (hex == NULL || hex - params >= (int) sizeof(name)) {
        return -1;
    }
    memcpy(name, params, hex - params);
    name[hex - params] = 0;
    const AVCodec *codec = avcodec_find_decoder_by_name(name);
    if (codec == NULL) {
        return -1;
    }
    d->codec = avcodec_alloc_context3(codec);
    d->frame = av_frame_alloc();
    int size = (int) strlen(++hex) / 2;
    d->codec->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
    d->codec->extradata_size = size;
    for (int i = 0; i < size; i++) {
        sscanf(hex + 2 * i, "%2hhx", &d->codec->extradata[i]);
    }
    return avcodec_open2(d->codec, codec, NULL);
}

static void close_decoder(Decoder *d) {
    avcodec_free_context(&d->codec);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
}

static jbyteArray byte_array(JNIEnv *env, const uint8_t *data, int size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    return array;
}

/* decodes the packet and hands each picture to thiz.sendRGB */
static void decode(JNIEnv *env, jobject thiz, Decoder *d, AVPacket *packet) {
    if (d->codec == NULL || avcodec_send_packet(d->codec, packet) < 0) {
        return;
    }
    jmethodID sendRGB = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "sendRGB", "([BII)V");
    while (avcodec_receive_frame(d->codec, d->frame) == 0) {
        int w = d->frame->width, h = d->frame->height;
        d->sws = sws_getCachedContext(d->sws, w, h, d->frame->format, w, h, AV_PIX_FMT_RGBA,
                                      SWS_BILINEAR, NULL, NULL, NULL);
        uint8_t *rgba = malloc((size_t) w * h * 4);
        int stride = w * 4;
        sws_scale(d->sws, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, h, &rgba, &stride);
        jbyteArray array = byte_array(env, rgba, w * h * 4);
        free(rgba);
        (*env)->CallVoidMethod(env, thiz, sendRGB, array, w, h);
        (*env)->DeleteLocalRef(env, array);
    }
}

static void free_player(Player *p) {
    avformat_close_input(&p->format);
    av_packet_free(&p->packet);
    close_decoder(&p->video);
    free(p->videoParams);
    free(p->audioParams);
    free(p);
}

/* ---- com.rallenor.jason.MediaCodecUtils ---- */

JNIEXPORT jlong JNICALL
Java_com_rallenor_jason_MediaCodecUtils_initVideo(JNIEnv *env, jobject thiz, jstring value) {
    if (value == NULL) {
        return 0;
    }
    Player *p = calloc(1, sizeof(Player));
    const char *path = (*env)->GetStringUTFChars(env, value, NULL);
    int ok = avformat_open_input(&p->format, path, NULL, NULL) == 0
             && avformat_find_stream_info(p->format, NULL) >= 0;
    (*env)->ReleaseStringUTFChars(env, value, path);
    if (ok) {
        p->packet = av_packet_alloc();
        p->videoIndex = av_find_best_stream(p->format, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
        p->audioIndex = av_find_best_stream(p->format, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        if (p->videoIndex >= 0) {
            p->videoParams = codec_params(p->format->streams[p->videoIndex]->codecpar);
            ok = open_decoder(&p->video, p->videoParams) == 0;
        }
        if (p->audioIndex >= 0) {
            p->audioParams = codec_params(p->format->streams[p->audioIndex]->codecpar);
        }
    }
    if (!ok) {
        free_player(p);
        return 0;
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_com_rallenor_jason_MediaCodecUtils_stopPlayer(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle != 0) {
        free_player((Player *) (intptr_t) handle);
    }
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_playVideo(JNIEnv *env, jobject thiz, jlong playerPt,
                                                  jint decodeType, jint closeDelay,
                                                  jint isSendCatData, jint catTime) {
    Player *p = (Player *) (intptr_t) playerPt;
    if (p == NULL) {
        return -1;
    }
    int ret = av_read_frame(p->format, p->packet);
    if (ret < 0) {
        p->error = ret == AVERROR_EOF ? 0 : ret;
        return -1;
    }
    AVStream *stream = p->format->streams[p->packet->stream_index];
    AVCodecParameters *par = stream->codecpar;
    AVRational ms = {1, 1000};
    int pts = p->packet->pts == AV_NOPTS_VALUE ? 0 : (int) av_rescale_q(p->packet->pts, stream->time_base, ms);
    int dts = p->packet->dts == AV_NOPTS_VALUE ? pts : (int) av_rescale_q(p->packet->dts, stream->time_base, ms);
    /* wait until the packet is due; start the clock again after a seek, a pause or a gap */
    int64_t wait = p->clock + dts * 1000LL - av_gettime_relative();
    if (p->clock == 0 || wait < -500000 || wait > 1000000) {
        p->clock = av_gettime_relative() - dts * 1000LL;
    } else if (wait > 0) {
        av_usleep((unsigned) wait);
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jbyteArray data = byte_array(env, p->packet->data, p->packet->size);
    if (p->packet->stream_index == p->videoIndex) {
        AVRational rate = stream->avg_frame_rate.num ? stream->avg_frame_rate : stream->r_frame_rate;
        int duration = p->format->duration == AV_NOPTS_VALUE ? 0 : (int) (p->format->duration / AV_TIME_BASE);
        jstring params = (*env)->NewStringUTF(env, p->videoParams);
        jmethodID sendVideo = (*env)->GetMethodID(env, cls, "sendVideo", "([BLjava/lang/String;FIIIIIIII)V");
        (*env)->CallVoidMethod(env, thiz, sendVideo, data, params, (jfloat) av_q2d(rate), par->width,
                               par->height, pts / 1000, duration, 0, pts,
                               (p->packet->flags & AV_PKT_FLAG_KEY) != 0, ++p->videoSequence);
        (*env)->DeleteLocalRef(env, params);
        decode(env, thiz, &p->video, p->packet);
    } else if (p->packet->stream_index == p->audioIndex) {
        jstring codec = (*env)->NewStringUTF(env, avcodec_get_name(par->codec_id));
        jstring params = (*env)->NewStringUTF(env, p->audioParams);
        jmethodID sendAudio = (*env)->GetMethodID(env, cls, "sendAudio", "([BLjava/lang/String;IILjava/lang/String;IIII)V");
        (*env)->CallVoidMethod(env, thiz, sendAudio, data, codec, par->sample_rate,
                               par->ch_layout.nb_channels, params, dts, 0, 1000, ++p->audioSequence);
        (*env)->DeleteLocalRef(env, codec);
        (*env)->DeleteLocalRef(env, params);
    }
    (*env)->DeleteLocalRef(env, data);
    av_packet_unref(p->packet);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_rallenor_jason_MediaCodecUtils_videoSeek(JNIEnv *env, jobject thiz, jlong playerPt,
                                                  jint type) {
    Player *p = (Player *) (intptr_t) playerPt;
    if (p != NULL && av_seek_frame(p->format, -1, (int64_t) type * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD) >= 0) {
        if (p->video.codec != NULL) {
            avcodec_flush_buffers(p->video.codec);
        }
        p->clock = 0;
    }
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_getIntVal(JNIEnv *env, jobject thiz, jlong playerPt,
                                                  jint type) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_getPlayerInt(JNIEnv *env, jobject thiz, jlong playerPt) {
    return playerPt == 0 ? 0 : ((Player *) (intptr_t) playerPt)->error;
}

JNIEXPORT jlong JNICALL
Java_com_rallenor_jason_MediaCodecUtils_initVideoDecode(JNIEnv *env, jobject thiz, jstring sps,
                                                        jobject surface, jfloat rate) {
    if (sps == NULL) {
        return 0;
    }
    Decoder *d = calloc(1, sizeof(Decoder));
    const char *params = (*env)->GetStringUTFChars(env, sps, NULL);
    int ret = open_decoder(d, params);
    (*env)->ReleaseStringUTFChars(env, sps, params);
    if (ret < 0) {
        close_decoder(d);
        free(d);
        return 0;
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_sendVideoData(JNIEnv *env, jobject thiz, jlong playerPt,
                                                      jbyteArray yuvData, jint dts,
                                                      jint closeDelay, jint isSendOut,
                                                      jobject surface, jint audioDts,
                                                      jlong audioTime, jint pts, jint rotate) {
    AVPacket *packet = av_packet_alloc();
    int size = (*env)->GetArrayLength(env, yuvData);
    if (av_new_packet(packet, size) == 0) {
        (*env)->GetByteArrayRegion(env, yuvData, 0, size, (jbyte *) packet->data);
        decode(env, thiz, (Decoder *) (intptr_t) playerPt, packet);
    }
    av_packet_free(&packet);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_destroyVideoDecode(JNIEnv *env, jobject thiz,
                                                           jlong handler) {
    if (handler != 0) {
        close_decoder((Decoder *) (intptr_t) handler);
        free((Decoder *) (intptr_t) handler);
    }
    return 0;
}

/* The audio decoder: a handle that takes the data and decodes nothing. */

JNIEXPORT jlong JNICALL
Java_com_rallenor_jason_MediaCodecUtils_initAudioDecode(JNIEnv *env, jobject thiz, jstring path,
                                                        jint sampleRate, jint channel,
                                                        jstring pcm) {
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_sendAudioData(JNIEnv *env, jobject thiz, jlong playerPt,
                                                      jbyteArray src_data, jint audioSize,
                                                      jint closeDelay) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rallenor_jason_MediaCodecUtils_destroyAudioDecode(JNIEnv *env, jobject thiz,
                                                           jlong playerPt) {
    free((void *) (intptr_t) playerPt);
    return 0;
}

/* ---- com.rallenor.jason.JNIiDRC ---- */

JNIEXPORT void JNICALL
Java_com_rallenor_jason_JNIiDRC_changeState(JNIEnv *env, jobject thiz, jint ret) {
    fprintf(stderr, "native-lib stand-in: changeState(%d)\n", (int) ret);
}
