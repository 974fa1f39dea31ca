/* Stand-in for libnative's media side: the native methods of LiveManager, the engine's local
 * media input. initEncodeSession opens UDP sockets to the address and the video and audio ports
 * it is given; the encoded video (the NAL bytes as given) and the audio (PCM as given, no audio
 * encoder) go out in datagrams of at most 1400 bytes of data behind a 12-byte RTP header:
 * payload type 96 (video, 90 kHz clock) or 97 (audio, sample-rate clock), the marker bit on the
 * last datagram of one call. */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_lu_smartHD_sdk_liveandstore_LiveManager_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int video = -1, audio = -1, rate;
static uint16_t videoSeq, audioSeq;

static int openTo(const char *host, int port) {
    char service[8];
    struct addrinfo hints = {.ai_socktype = SOCK_DGRAM}, *ai;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &ai)) return -1;
    int fd = socket(ai->ai_family, SOCK_DGRAM, 0);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    return fd;
}

static void closeAll(void) {
    if (video >= 0) close(video);
    if (audio >= 0) close(audio);
    video = audio = -1;
}

/* Sends length bytes of data (all of it if length is not within it); returns the bytes sent. */
static jint sendRtp(JNIEnv *env, int fd, int type, uint16_t *seq, uint32_t stamp, jbyteArray data, jint length) {
    uint8_t packet[12 + 1400];
    jint size = data ? (*env)->GetArrayLength(env, data) : 0, sent = 0;
    if (fd < 0) return -1;
    if (length <= 0 || length > size) length = size;
    for (jint at = 0; at < length; at += 1400) {
        int n = length - at < 1400 ? length - at : 1400;
        packet[0] = 0x80;
        packet[1] = type | (at + n == length ? 0x80 : 0);
        packet[2] = *seq >> 8;
        packet[3] = (*seq)++;
        for (int i = 0; i < 4; i++) packet[4 + i] = stamp >> (24 - 8 * i);
        memcpy(packet + 8, type == 96 ? "LUv0" : "LUa0", 4);
        (*env)->GetByteArrayRegion(env, data, at, n, (jbyte *) packet + 12);
        if (send(fd, packet, 12 + n, 0) > 0) sent += n;
    }
    return sent;
}

JNI(jboolean, initEncodeSession)(JNIEnv *env, jclass cls, jstring address, jint videoPort, jint audioPort,
        jint bitrate, jint channels, jint sampleRate, jint bits) {
    const char *host = (*env)->GetStringUTFChars(env, address, NULL);
    pthread_mutex_lock(&lock);
    closeAll();
    video = openTo(host, videoPort);
    audio = openTo(host, audioPort);
    rate = sampleRate;
    if (video < 0 || audio < 0) closeAll();
    jboolean ok = video >= 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, address, host);
    return ok;
}

JNI(void, packageAndSendNALs)(JNIEnv *env, jobject self, jbyteArray data, jint length, jlong micros) {
    pthread_mutex_lock(&lock);
    sendRtp(env, video, 96, &videoSeq, (uint32_t) (micros * 9 / 100), data, length);
    pthread_mutex_unlock(&lock);
}

JNI(jint, encodeAudio)(JNIEnv *env, jobject self, jbyteArray pcm, jlong micros) {
    pthread_mutex_lock(&lock);
    jint sent = sendRtp(env, audio, 97, &audioSeq, (uint32_t) (micros * rate / 1000000), pcm, 0);
    pthread_mutex_unlock(&lock);
    return sent;
}

JNI(void, disposeEncodeSession)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    closeAll();
    pthread_mutex_unlock(&lock);
}
