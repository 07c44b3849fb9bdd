/*
 * Handles one incoming audio datagram per poll: it checks the fixed 12-byte header, tracks
 * sequence numbers so gaps get resend requests, gives up on runs that stay missing too long, and
 * passes the payload to the session's decoder. All state is shared through the RaopSession:
 * socket, packet, reader, buffer, syncStates, missing, lastSeqNo and lastTimestamp. The code holds
 * the syncStates lock while it scans or changes that map, and takes the lock on missing only when
 * it adds to it. The static helpers print tagged log lines to standard out or standard error.
 */
package unnamed;

import java.io.IOException;

public class AudioPacketHandler implements Poller {
    private RaopSession session;

    AudioPacketHandler(RaopSession session) {
        this.session = session;
    }

    @Override
    public final void poll() throws IOException {
        // Blocks until a datagram arrives, so each poll handles at most one packet.
        this.session.socket.receive(this.session.packet);
        // The payload starts at offset 12, so anything shorter has no full header and is logged
        // and dropped.
        if (this.session.packet.getLength() < 12) {
            debug("RAOPServer", "SHORT AUDIO rx length=" + this.session.packet.getLength());
            return;
        }
        // Rewinds the reader for the new datagram; otherwise reads would continue from where the
        // previous packet left off.
        this.session.reader.position = 0;
        int headerByte = this.session.reader.readBits(8) & 255;
        // Masking with 127 drops the top bit, so only the 7-bit type is compared.
        int packetType = this.session.reader.readBits(8) & 127;
        if (headerByte == 128 && packetType == 96) {
            int seqNo = this.session.reader.readUnsignedShort() & 65535;
            long timestamp = this.session.reader.readBitsLong(32);
            int payloadLen = this.session.packet.getLength() - 12;
            synchronized (this.session.syncStates) {
                if (!this.session.syncStates.isEmpty()) {
                    // Runs are formed only from keys that sit next to each other in this snapshot,
                    // e.g. keys 10,11,12,20 give runs (10,3) and (20,1).
                    Integer[] seqs = this.session.syncStates.keySet().toArray(new Integer[0]);
                    if (seqs.length > 0) {
                        int i = 0;
                        while (i < seqs.length) {
                            // group consecutive missing sequence numbers into one run
                            int runSize = 1;
                            int runStart = seqs[i].intValue();
                            int j = i + 1;
                            while (j < seqs.length && seqs[j].intValue() == runStart + (j - i)) {
                                runSize++;
                                j++;
                            }
                            // The state of a run's first key decides for the whole run.
                            SyncState state = this.session.syncStates.get(runStart);
                            long elapsed = System.currentTimeMillis() - state.time;
                            // Under 100 ms nothing happens; a count below 3 sends a resend
                            // request; a count of 3 or more waits until 5000 ms have passed and
                            // then moves every seqNo in the run into missing.
                            if (elapsed >= 100) {
                                if (state.count >= 3) {
                                    if (elapsed > 5000) {
                                        for (int x = runStart; x < runStart + runSize; x++) {
                                            debug("RAOPServer", "missing seqNo=" + x + " LOST FOR GOOD");
                                            this.session.syncStates.remove(Integer.valueOf(x));
                                            synchronized (this.session.missing) {
                                                this.session.missing.add(Integer.valueOf(x));
                                            }
                                        }
                                    }
                                } else {
                                    RaopSession.requestResend(this.session, runStart, runSize);
                                }
                            }
                            // Skips past the whole run so that none of its keys is handled twice.
                            i += runSize;
                        }
                    }
                }
            }
            boolean late = false;
            if (this.session.lastSeqNo != -1) {
                // The counter wraps, so after 65535 the next expected value is 0.
                int expectedSeqNo = this.session.lastSeqNo == 65535 ? 0 : this.session.lastSeqNo + 1;
                if (seqNo != expectedSeqNo) {
                    debug("RAOPServer", "seqNo " + seqNo + " " + (seqNo > expectedSeqNo ? ">" : "<") + " expectedSeqNo " + expectedSeqNo);
                    // A high seqNo just after the counter wrapped to small values is a late
                    // packet, not a gap.
                    if (seqNo > expectedSeqNo && (seqNo > 65400 && expectedSeqNo < 100) == false) {
                        // E.g. expected 10 and received 13 asks for 3 packets starting at 10.
                        RaopSession.requestResend(this.session, expectedSeqNo, seqNo - expectedSeqNo);
                    } else {
                        boolean recoveredLostSeq = false;
                        synchronized (this.session.syncStates) {
                            if (this.session.syncStates.containsKey(seqNo)) {
                                this.session.syncStates.remove(Integer.valueOf(seqNo));
                                recoveredLostSeq = true;
                            }
                        }
                        // sequence number wrapped around past 65535
                        if (!recoveredLostSeq && seqNo < 100 && expectedSeqNo > 65400) {
                            // E.g. expected 65534 and received 2 asks for (65535-65534)+1+2 = 4
                            // packets: 65534, 65535, 0 and 1.
                            RaopSession.requestResend(this.session, expectedSeqNo, (65535 - expectedSeqNo) + 1 + seqNo);
                        } else {
                            // Either a requested resend that has now arrived or a packet older
                            // than expected.
                            late = true;
                        }
                    }
                }
            }
            // The payload is decoded even when late; only the bookkeeping below is skipped.
            RaopSession.decodeAudio(this.session, seqNo, timestamp, this.session.buffer, 12, payloadLen);
            // A late packet leaves the last seqNo as it is, so the next one isn't taken for a gap.
            if (late == false) {
                this.session.lastTimestamp = timestamp;
                this.session.lastSeqNo = seqNo;
            }
            return;
        }
        debug("RAOPServer", "UNKNOWN AUDIO rx " + Integer.toHexString(headerByte) + " | " + Integer.toHexString(packetType));
    }

    /**
     * Writes to standard out with a DEBUG prefix and the tag.
     */
    public static void debug(String tag, String message) {
        System.out.println("DEBUG " + tag + " " + message);
    }

    public static void error(String tag, String message) {
        System.err.println("ERROR " + tag + " " + message);
    }

    /**
     * Prints only the cause's toString, with no stack trace.
     */
    public static void errorWithCause(String tag, String message, Throwable e) {
        System.err.println("ERROR " + tag + " " + message + "\n" + e.toString());
    }

    /**
     * Returns true for null as well as for a zero-length string.
     */
    public static boolean isEmpty(String s) {
        if (s != null && s.length() != 0) {
            return false;
        }
        return true;
    }
}
