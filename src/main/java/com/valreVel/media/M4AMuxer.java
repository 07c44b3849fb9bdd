/*
 * Writes audio into a native MP4 container through a native handle, and adds Java helpers that
 * pack four-character codes and turn string or byte tags into native tag calls. The static block
 * loads the shared library once; a load failure is only logged, so the first native call would
 * fail instead. The constructor calls nativeCreate, and no Java code here reads or writes
 * mNativeHandle after it is set to 0.
 */
package com.valreVel.media;

import java.io.UnsupportedEncodingException;

import unnamed.AudioPacketHandler;

public final class M4AMuxer {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch(UnsatisfiedLinkError e) {
            AudioPacketHandler.errorWithCause("M4AMuxer", "error loading native ksjni library", e);
        }
    }

    /**
     * Each code packs its four character values big-endian into one int; for example
     * 'm','p','4','a' (0x6D, 0x70, 0x34, 0x61) gives 0x6D703461.
     */
    public static final int FOURCC_MP4A = makeFourCC('m', 'p', '4', 'a');
    public static final int FOURCC_ALAC = makeFourCC('a', 'l', 'a', 'c');

    /**
     * Tag codes starting with 169 put 0xA9 in the top byte, which sets the sign bit, so these ints
     * are negative.
     */
    public static final int FOURCC_NAM  = makeFourCC(169,  'n', 'a', 'm');
    public static final int FOURCC_ART  = makeFourCC(169,  'A', 'R', 'T');
    public static final int FOURCC_ALB  = makeFourCC(169,  'a', 'l', 'b');
    public static final int FOURCC_GEN  = makeFourCC(169,  'g', 'e', 'n');
    public static final int FOURCC_COVR = makeFourCC('c',  'o', 'v', 'r');

    private long mNativeHandle = 0;

    public final native void nativeCreate();

    public final native boolean nativeOpen(String path, int codecFourCC, int sampleRate);

    public final native boolean nativeSetDecoderSpecificInfo(byte[] data);

    public final native void nativeSetFixedFrameDuration(int sampleDuration);

    public final native void nativeSetPrimingMode(int primingMode);

    public final native void nativeSetPriming(int startPadding, int endPadding);

    public final native boolean nativeSetTag(int fourCCTag, int fourCCTypeTag, byte[] data, int size);

    public final native boolean nativeSetGenreTag(int genreId);

    public final native boolean nativeBeginWrite();

    public final native boolean nativeWriteSamples(byte[] inputBuffer, int byteCount, int sampleDuration);

    public final native boolean nativeClose(boolean cancelWrite);

    // java methods
    private static int makeFourCC(int a, int b, int c, int d) {
        // No masking is done, so each argument must fit in 0..255 or its high bits spill into the
        // byte to its left.
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    public M4AMuxer() {
        nativeCreate();
    }

    public final boolean setTag(int fourCCTag, int fourCCTypeTag, byte[] data) {
        // The size passed is always the whole array length, so a null array throws
        // NullPointerException before the native call.
        return nativeSetTag(fourCCTag, fourCCTypeTag, data, data.length);
    }

    /**
     * Encodes the value as UTF-8 and passes type code 1 with it; a null value throws
     * NullPointerException, and an encoding failure returns false without setting the tag.
     */
    public final boolean setStringTag(int fourCCTag, String value) {
        try {
            byte [] bytes = value.getBytes("UTF-8");
            return setTag(fourCCTag, 1, bytes);
        } catch (UnsupportedEncodingException e) {
        
        }
        return false;
    }
}
