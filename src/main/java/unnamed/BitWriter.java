/*
 * Packs values into a byte array most significant bit first, with bitPosition marking the next
 * free bit. writeByte and writeShort mask their argument and pass it to writeBits, which fills the
 * partly used byte, then whole bytes, then a left-aligned tail.
 */
package unnamed;

public final class BitWriter {
    public byte[] buffer;
    public int bitPosition;

    // The requested length is ignored; the buffer always holds 24 bytes.
    public BitWriter(int length) {
        this(new byte[24], 0);
    }

    public BitWriter(byte[] data) {
        this(data, 0);
    }

    private BitWriter(byte[] data, int bitOffset) {
        buffer = data;
        bitPosition = 0;
    }

    public final void writeByte(long data) {
        writeBits(data & 0xFFL, 8);
    }

    public final void writeShort(int data) {
        writeBits((long) (data & 0xFFFF), 16);
    }

    public final void writeBits(int data, int bitCount) {
        writeBits(data & 0xFFFFFFFFL, bitCount);
    }

    public final void writeBits(long data, int bitCount) {
        int byteIndex = bitPosition / 8;
        int bitOffset = bitPosition % 8;
        int free = 8 - bitOffset;
        if (free != 8) {
            int n = Math.min(bitCount, free);
            // Takes the top n remaining bits; e.g. bitPosition 5, writeBits(0x1AB, 9): free is 3,
            // and 0x1AB >>> 6 gives 0b110, ORed into byte 0's low bits.
            long lowBits = (data >>> (bitCount - n)) & ((1 << n) - 1);
            if (free > n) {
                lowBits <<= free - n;
            }

            buffer[byteIndex++] |= (byte)lowBits;
            bitCount -= n;
            bitPosition += n;
        }

        while (bitCount >= 8) {
            buffer[byteIndex++] = (byte)((data >>> (bitCount -= 8)) & 0xFF);
            bitPosition += 8;
        }

        if (bitCount > 0) {
            // The tail is assigned, not ORed; in the example the low six bits 0b101011 become
            // 0b10101100 in byte 1.
            buffer[byteIndex] = (byte)((data & ((1 << bitCount) - 1)) << (8 - bitCount));
            bitPosition += bitCount;
        }
    }
}
