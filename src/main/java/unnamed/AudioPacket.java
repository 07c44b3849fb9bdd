/*
 * One received audio packet: a 1416-byte payload buffer with its length, RTP time and next
 * sequence number, where -1 means unset.
 */
package unnamed;

final class AudioPacket {
    public byte[] data;
    public int length;
    public long rtpTime;
    public int nextSeqNo;
    public volatile boolean consumed = false;

    public AudioPacket() {
        data = new byte[1416];
        length = 0;
        rtpTime = -1;
        nextSeqNo = -1;
    }
};
