/*
 * Wraps a native decoder handle and one native decode call, loading the shared library once at
 * class initialization and logging a load failure instead of throwing.
 */
package com.valreVel.media;

import unnamed.AudioPacketHandler;

public final class ALACDecoder {
static {
	try {
	    System.loadLibrary("ksjni");
	} catch(UnsatisfiedLinkError e) {
		AudioPacketHandler.errorWithCause("ALACDecoder", "error loading native ksjni library", e);
	}
}

private long mNativeHandle;

public final native int nativeDecode(byte[] inputBuffer, int inputSize, byte[] outputBuffer);

}
