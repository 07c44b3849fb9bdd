/*
 * Reads one datagram from the session's control socket per poll and handles retransmitted audio
 * packets. The first two bytes give a header byte and a packet type with the top bit masked off;
 * type 84 is dropped silently. A header of 128 with type 86 carries either a resend error notice
 * or an embedded packet, whose payload is handed to RaopSession.resendPacket only if its sequence
 * number is still pending in syncStates. Every other packet is only logged.
 */
package unnamed;

import java.io.IOException;

final class ResendHandler implements Poller {

    private RaopSession session;

    ResendHandler(RaopSession session) {
        this.session = session;
    }

    @Override
    public final void poll() throws IOException {
        session.controlSocket.receive(session.controlPacket);
        // The shared reader is rewound so each datagram is parsed from byte 0 of controlBuffer.
        session.controlBits.position = 0;
        int headerByte = (session.controlBits.readBits(8) & 0xff);
        int packetType = (session.controlBits.readBits(8) & 0x7f);
        if (packetType == 84)
            return;
        if (headerByte == 128 && packetType == 86) {
            int seqEscape = (session.controlBits.readUnsignedShort() & 0xffff);
            if (seqEscape == 1) {
                // client could not resend broken seq nums
                int seqNo = (session.controlBits.readUnsignedShort() & 0xffff);
                AudioPacketHandler.debug("RAOPServer", "RESEND rx ERROR seqNo="
                        + seqNo + " "
                        + RaopSession.describePacket(session.controlBuffer,
                                session.controlPacket.getLength()));
            } else {
                // inline resend packet
                int embeddedHeaderByte = (session.controlBits.readBits(8) & 0xff);
                int embeddedPacketType = (session.controlBits.readBits(8) & 0x7f);
                if (embeddedHeaderByte != 128 || embeddedPacketType != 96) {
                    AudioPacketHandler
                            .debug("RAOPServer", "RESEND rx BAD: "
                                    + RaopSession.describePacket(session.controlBuffer, session.controlPacket
                                            .getLength()));
                    return;
                }
                int seqNo = (session.controlBits.readUnsignedShort() & 0xffff);
                long timestamp = session.controlBits.readBitsLong(32);
                // The audio payload starts at byte 16 of the datagram, so a 1040-byte datagram
                // holds 1024 payload bytes.
                int originalPacketSize = session.controlPacket.getLength() - 16;
                AudioPacketHandler
                    .debug("RAOPServer",
                        "RESEND rx seqNo=" + seqNo + ", numAlacBytes=" + originalPacketSize);
                boolean isContained = false;
                // Removing the sequence number under the syncStates lock means a second resend for
                // the same number finds it gone and is ignored.
                synchronized (session.syncStates) {
                    if (session.syncStates.containsKey(seqNo)) {
                        session.syncStates.remove(seqNo);
                        isContained = true;
                    }
                }
                if (isContained)
                    RaopSession.resendPacket(session, seqNo, timestamp, session.controlBuffer, 16,
                            originalPacketSize);
            }
        } else {
            AudioPacketHandler.debug("RAOPServer", "UNKNOWN CONTROL rx "
                    + Integer.toHexString(headerByte) + " | "
                    + Integer.toHexString(packetType));
        }
    }
}
