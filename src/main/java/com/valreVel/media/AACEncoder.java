package com.valreVel.media;

/**
 * The AAC encoder of the maker's native library. Only RecordingWorker's AAC branch uses it, and
 * its output codec is fixed to ALAC, so none of these natives is implemented.
 */
public final class AACEncoder {

private long mNativeHandle;

public final native int nativeGetOutputBufferSize();

public final native int nativeEncode(byte[] inputBuffer, int inputSize, byte[] outputBuffer);

public final native void nativeReset();

/**
 * Neither nested class holds fields; each accessor is native.
 */
public static final class Info {
    public final native byte[] getConf();

    public final native int getFrameLength();

    public final native int getEncoderDelay();
}

public static final class Params {
    public final native boolean isSbrActive();

    public final native int getSbrSignaling();
}

}
