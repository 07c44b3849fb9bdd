package unnamed;

import java.io.IOException;

final class TimingHandler implements Poller {

    private RaopSession session;

    TimingHandler(RaopSession session) {
        this.session = session;
    }

    @Override
    public final void poll() throws IOException {
        session.timingSocket.receive(session.timingPacket);
        session.timingBits.position = 0;
        int msg1 = (session.timingBits.readBits(8) & 0xff);
        int timingMessage = (session.timingBits.readBits(8) & 0x7f);
        // Only replies with header 128 and type 83 are accepted.
        if (msg1 != 128 || timingMessage != 83) {
            AudioPacketHandler.debug("RAOPServer", "UNKNOWN TIMING rx "
                    + Integer.toHexString(msg1) + " | "
                    + Integer.toHexString(timingMessage));
            return;
        }

        // Fields are read in wire order so the reader lands on each timestamp.
        session.timingBits.readUnsignedShort(); // 2
        session.timingBits.skipBits(32); // undefined
        long rem_orig_hi = session.timingBits.readBitsLong(64); // 8
        long rem_orig_lo = session.timingBits.readBitsLong(64); // 8
        long rem_recv = session.timingBits.readBitsLong(64); // 8

        // Wake up whoever waits for the timing reply.
        synchronized (session.timingLock) {
            session.timingLock.notify();
        }
    }
}
