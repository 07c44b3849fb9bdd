/*
 * Fixed-size circular byte queue: write appends at writePos, read consumes from readPos, each
 * wrapping to index 0 at capacity, and count tracks how many bytes are held. All state changes run
 * under the instance monitor; readLock is notified after a write, and writeLock after a read or
 * clear.
 */
package unnamed;

public final class RingBuffer {
    private Object readLock = null;
    private Object writeLock = null;
    private byte[] data;
    private int capacity = 0;
    private int count = 0;
    private int readPos = 0;
    private int writePos = 0;

    public RingBuffer(int length) {
        data = new byte[length];
        capacity = length;
        readLock = new Object();
        writeLock = new Object();
    }

    public final int getCapacity() {
        synchronized (this) {
            return capacity;
        }
    }

    public final int getCount() {
        synchronized (this) {
            return count;
        }
    }

    public final void clear() {
        synchronized (this) {
            count = 0;
            writePos = readPos = 0;
            synchronized (writeLock) {
                writeLock.notify();
            }
        }
    }

    public final int write(byte[] source, int offset, int length)
    {
        synchronized (this) {
            if ((source == null) || (source.length == 0) || (offset > source.length)) {
                return 0;
            }
            // Only as many bytes as are free are accepted; when the buffer is full, 0 is returned
            // and nothing changes.
            int i = Math.min(length, getCapacity() - getCount());
            if (i == 0) {
                return 0;
            }
            // Example: capacity 8, writePos 6, count 2, length 5: five bytes fit in the 6 free
            // ones, but only 2 fit before the end, so those go to indexes 6 and 7, three go to 0
            // through 2, and writePos becomes 3.
            if (i <= getCapacity() - writePos)
            {
                System.arraycopy(source, 0, data, writePos, i);
                writePos += i;
                if (writePos == capacity) {
                    writePos = 0;
                }
            }
            else
            {
                // Wrap around: fill up to the end, then continue at the start.
                int j = capacity - writePos;
                System.arraycopy(source, 0, data, writePos, j);


                int k = i - j;
                System.arraycopy(source, j, data, 0, k);

                writePos = k;
            }
            count += i;

            // notify needs the readLock monitor, taken here while the instance monitor is still
            // held.
            synchronized (readLock) {
                readLock.notify();
            }

            return i;
        }
    }

    public final int read(byte[] target, int offset, int length)
    {
        synchronized (this) {
            if ((target == null) || (target.length == 0) || (offset > target.length)) {
                return 0;
            }
            // With nothing stored, i is 0, the copy moves no bytes and 0 is returned.
            int i = Math.min(length, getCount());
            if (i <= getCapacity() - readPos)
            {
                System.arraycopy(data, readPos, target, 0, i);
                readPos += i;
                if (readPos == capacity) {
                    readPos = 0;
                }
            }
            else
            {
                // Wrap around: read up to the end, then continue at the start.
                int j = capacity - readPos;
                System.arraycopy(data, readPos, target, 0, j);
                int k = i - j;
                System.arraycopy(data, 0, target, j, k);
                readPos = k;
            }
            // Lowering count frees space that the next write can fill.
            count -= i;

            synchronized (writeLock) {
                writeLock.notify();
            }

            return i;
        }
    }
}
