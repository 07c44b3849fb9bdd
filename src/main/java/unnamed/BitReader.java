package unnamed;

/**
 * Reads bits most-significant first from a packet's bytes, as BitWriter writes them; callers
 * rewind by setting position, in bits, to 0.
 */
public final class BitReader {
    private byte[] buffer;
    public int position;

    public BitReader(byte[] data) {
        this.buffer = data;
        this.position = 0;
    }

    public final int readBits(int bitCount) {
        // 32 bits come back as a signed int; with more than 32, only the low 32 remain.
        return (int) readBitsLong(bitCount);
    }

    public final int readUnsignedShort() {
        return readBits(16);
    }

    public final long readBitsLong(int bitCount) {
        long value = 0L;
        for (int i = 0; i < bitCount; i++) {
            // position >> 3 picks the byte, 7 - (position & 7) the bit: position 10 is byte 1,
            // third bit from the top.
            int bit = (this.buffer[this.position >> 3] >> (7 - (this.position & 7))) & 1;
            value = (value << 1) | bit;
            this.position++;
        }
        return value;
    }

    public final void skipBits(int bitCount) {
        this.position += bitCount;
    }
}
