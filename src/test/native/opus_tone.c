/* Test data for OpusDecoderTest: half a second of a 440 Hz tone (8 kHz mono) encoded by libopus in
 * 20 ms packets, written to argv[1], each packet behind its 2-byte big-endian length. */
#include <math.h>
#include <opus/opus.h>
#include <stdio.h>

int main(int argc, char **argv) {
    int error, t = 0;
    OpusEncoder *encoder = opus_encoder_create(8000, 1, OPUS_APPLICATION_AUDIO, &error);
    FILE *f = fopen(argv[1], "wb");
    opus_int16 pcm[160];
    unsigned char packet[500];
    for (int p = 0; p < 25; p++) {
        for (int i = 0; i < 160; i++, t++) pcm[i] = 8000 * sin(2 * M_PI * 440 * t / 8000);
        int n = opus_encode(encoder, pcm, 160, packet, sizeof packet);
        if (error || !f || n < 0) return 1;
        fputc(n >> 8, f);
        fputc(n & 255, f);
        fwrite(packet, 1, n, f);
    }
    return fclose(f);
}
