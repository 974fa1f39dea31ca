/* Stand-in for libOpusDecoder: the native methods of OpusDecoder, one decoder at a time, over
 * Debian's libopus. nativeDecodeBytes returns the samples written (all channels), or libopus's
 * error code; an empty packet is concealed as frameSize samples. */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_lu_smartHD_sdk_ifb_opus_OpusDecoder_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static OpusDecoder *decoder;
static int channels, lost;

JNI(jboolean, nativeInitDecoder)(JNIEnv *env, jobject self, jint sampleRate, jint channelCount, jint frameSize) {
    int error;
    pthread_mutex_lock(&lock);
    if (decoder) opus_decoder_destroy(decoder);
    decoder = opus_decoder_create(sampleRate, channelCount, &error);
    channels = channelCount;
    lost = frameSize;
    pthread_mutex_unlock(&lock);
    return error == OPUS_OK;
}

JNI(jint, nativeDecodeBytes)(JNIEnv *env, jobject self, jbyteArray data, jshortArray pcm) {
    jint size = data ? (*env)->GetArrayLength(env, data) : 0, room = (*env)->GetArrayLength(env, pcm);
    jbyte *in = size ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    pthread_mutex_lock(&lock);
    int got = decoder ? opus_decode(decoder, (unsigned char *) in, size, out, size ? room / channels : lost, 0) : OPUS_INVALID_STATE;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    if (in) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return got > 0 ? got * channels : got;
}

JNI(jboolean, nativeReleaseDecoder)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (decoder) opus_decoder_destroy(decoder);
    decoder = NULL;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}
