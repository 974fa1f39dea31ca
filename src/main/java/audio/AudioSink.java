package audio;

/**
 * A generic sink that consumes an audio data exposed by {@link AudioRouter}.
 */
public interface AudioSink {
    /**
     * This function is executed on the audio thread.
     * @param data an array of pcm 48 kHz samples
     * @param size the number of bytes in data
     * @param captureTime the relative timestamp
     */
    void onAudioData(byte[] data, int size, long captureTime);
}
