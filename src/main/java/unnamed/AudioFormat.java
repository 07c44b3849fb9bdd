package unnamed;

/**
 * The stream's PCM layout, as the ANNOUNCE fmtp gives it.
 */
final class AudioFormat {
    private int sampleRate;
    private int channels;
    private int bitsPerSample;

    AudioFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    int getSampleRate() {
        return this.sampleRate;
    }

    // One sample of every channel, e.g. 4 bytes for 16-bit stereo.
    int getBytesPerFrame() {
        // Integer division: 20-bit mono gives 2, dropping the extra half byte.
        return this.channels * this.bitsPerSample / 8;
    }
}
