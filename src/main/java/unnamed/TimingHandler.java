/*
 * Reads one timing datagram per poll from the session's timing socket, checks that its header is
 * 128 with type 83, reads its three 64-bit timestamps and then wakes one thread waiting on the
 * session's timing lock. Other packets are logged and wake nobody.
 */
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
        int headerByte = (session.timingBits.readBits(8) & 0xff);
        int packetType = (session.timingBits.readBits(8) & 0x7f);
        if (headerByte != 128 || packetType != 83) {
            AudioPacketHandler.debug("RAOPServer", "UNKNOWN TIMING rx "
                    + Integer.toHexString(headerByte) + " | "
                    + Integer.toHexString(packetType));
            return;
        }

        session.timingBits.readUnsignedShort(); // 2
        session.timingBits.skipBits(32); // undefined
        long originTime = session.timingBits.readBitsLong(64); // 8
        long receivedTime = session.timingBits.readBitsLong(64); // 8
        long sentTime = session.timingBits.readBitsLong(64); // 8

        // Wake up whoever waits for the timing reply.
        synchronized (session.timingLock) {
            // notify wakes a single waiter, and if no thread is waiting at that moment the signal
            // is lost.
            session.timingLock.notify();
        }
    }
}
