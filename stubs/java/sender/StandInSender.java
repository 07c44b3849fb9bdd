package sender;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.BitWriter;

/**
 * Stand-in for the AirPlay sender (iTunes): plays tracks of a generated tone to a receiver over
 * loopback, as uncompressed ALAC frames, with metadata, artwork and progress. It answers timing
 * and resend requests, and can hold packets back once or for good.
 */
public final class StandInSender implements Closeable {
    static final int SAMPLE_RATE = 44100;
    static final int FRAMES_PER_PACKET = 352;

    /** One track to play; artwork null sends image/none. */
    public static final class Track {
        public String title;
        public String artist;
        public String album;
        public String genre;
        public byte[] artwork;
        public double seconds;
        // where in the track playback starts, and how much of it is sent (negative: to the end)
        public double joinedAt = 0;
        public double played = -1;

        public Track(String title, String artist, String album, String genre, byte[] artwork, double seconds) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.artwork = artwork;
            this.seconds = seconds;
        }
    }

    // seqNos sent only when the receiver asks for them again, and seqNos never sent
    public final Set<Integer> holdOnce = ConcurrentHashMap.newKeySet();
    public final Set<Integer> holdForever = ConcurrentHashMap.newKeySet();
    // seqNos sent after the packet that follows them, and seqNos the receiver asked for again
    public final Set<Integer> sendLate = ConcurrentHashMap.newKeySet();
    public final Set<Integer> askedFor = ConcurrentHashMap.newKeySet();
    // packets a second, as a multiple of real time
    public double speed = 1.0;
    public int seqNo = 100;
    private long rtpTime = 1000000L;
    private boolean first = true;
    private byte[] heldBack;

    private final InetAddress host;
    private final Socket rtsp;
    private final InputStream in;
    private final OutputStream out;
    private int cseq = 0;
    private final DatagramSocket audio = new DatagramSocket();
    private final DatagramSocket control = new DatagramSocket();
    private final DatagramSocket timing = new DatagramSocket();
    private int serverPort;
    private int serverControlPort;
    private final Map<Integer, byte[]> sent = new ConcurrentHashMap<Integer, byte[]>();
    private final PublicKey receiverKey;
    private SecretKeySpec aesKey;
    private byte[] aesIv;

    /** receiverKey: the receiver's RSA public key to wrap an AES key with; null plays unencrypted. */
    public StandInSender(String host, int port, PublicKey receiverKey) throws IOException {
        this.host = InetAddress.getByName(host);
        this.rtsp = new Socket(this.host, port);
        this.in = this.rtsp.getInputStream();
        this.out = this.rtsp.getOutputStream();
        this.receiverKey = receiverKey;
        new Thread(this::answerTiming, "sender-timing").start();
        new Thread(this::answerResends, "sender-control").start();
    }

    /** OPTIONS, ANNOUNCE, SETUP and RECORD. */
    public void connect() throws IOException, GeneralSecurityException {
        request("OPTIONS", "*", null, null);
        String sdp = "v=0\r\no=iTunes 1 0 IN IP4 127.0.0.1\r\ns=iTunes\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\n"
                + "a=fmtp:96 " + FRAMES_PER_PACKET + " 0 16 40 10 14 2 255 0 0 " + SAMPLE_RATE + "\r\n";
        if (this.receiverKey != null) {
            SecureRandom random = new SecureRandom();
            byte[] key = new byte[16];
            this.aesIv = new byte[16];
            random.nextBytes(key);
            random.nextBytes(this.aesIv);
            this.aesKey = new SecretKeySpec(key, "AES");
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, this.receiverKey);
            Base64.Encoder base64 = Base64.getEncoder().withoutPadding();
            sdp += "a=rsaaeskey:" + base64.encodeToString(rsa.doFinal(key)) + "\r\na=aesiv:" + base64.encodeToString(this.aesIv) + "\r\n";
        }
        request("ANNOUNCE", "application/sdp", sdp.getBytes(StandardCharsets.UTF_8), null);
        String transport = request("SETUP", null, null, "Transport: RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port="
                + this.control.getLocalPort() + ";timing_port=" + this.timing.getLocalPort()).get("transport");
        this.serverPort = port(transport, "server_port");
        this.serverControlPort = port(transport, "control_port");
        request("RECORD", null, null, "RTP-Info: seq=" + this.seqNo + ";rtptime=" + this.rtpTime);
    }

    /** Metadata, artwork and progress, then the track's audio in real time (times speed). */
    public void play(Track track) throws IOException, GeneralSecurityException, InterruptedException {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        dmap(items, "minm", track.title);
        dmap(items, "asar", track.artist);
        dmap(items, "asal", track.album);
        dmap(items, "asgn", track.genre);
        ByteArrayOutputStream mlit = new ByteArrayOutputStream();
        dmap(mlit, "mlit", items.toByteArray());
        request("SET_PARAMETER", "application/x-dmap-tagged", mlit.toByteArray(), null);
        byte[] art = track.artwork;
        String artType = art == null ? "image/none" : (art[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
        request("SET_PARAMETER", artType, art == null ? new byte[0] : art, null);
        long start = this.rtpTime - (long) (track.joinedAt * SAMPLE_RATE);
        long end = start + (long) (track.seconds * SAMPLE_RATE);
        request("SET_PARAMETER", "text/parameters", ("progress: " + start + "/" + this.rtpTime + "/" + end + "\r\n").getBytes(StandardCharsets.UTF_8), null);
        double played = track.played >= 0 ? track.played : track.seconds - track.joinedAt;
        long count = (long) Math.ceil(played * SAMPLE_RATE / FRAMES_PER_PACKET);
        long began = System.nanoTime();
        for (long i = 0; i < count; i++) {
            long due = began + (long) (i * FRAMES_PER_PACKET * 1e9 / SAMPLE_RATE / this.speed);
            long wait = due - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            }
            sendPacket(frame(this.rtpTime - start));
            this.rtpTime += FRAMES_PER_PACKET;
        }
    }

    public void teardown() throws IOException {
        request("TEARDOWN", null, null, null);
    }

    @Override
    public void close() throws IOException {
        this.rtsp.close();
        this.audio.close();
        this.control.close();
        this.timing.close();
    }

    // An uncompressed stereo ALAC frame of a 440 Hz tone, from the track's sample index.
    private static byte[] frame(long sampleIndex) {
        BitWriter bits = new BitWriter(new byte[1412]);
        bits.writeBits(1, 3); // stereo pair
        bits.writeBits(0, 4 + 12 + 1 + 2); // instance, unused, has size, shift
        bits.writeBits(1, 1); // not compressed
        for (int i = 0; i < FRAMES_PER_PACKET; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * (sampleIndex + i) / SAMPLE_RATE));
            bits.writeShort(sample);
            bits.writeShort(sample);
        }
        bits.writeBits(7, 3); // end
        return bits.buffer;
    }

    private void sendPacket(byte[] payload) throws IOException, GeneralSecurityException {
        if (this.aesKey != null) {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, this.aesKey, new IvParameterSpec(this.aesIv));
            aes.doFinal(payload, 0, payload.length / 16 * 16, payload, 0);
        }
        ByteBuffer packet = ByteBuffer.allocate(12 + payload.length);
        packet.put((byte) 0x80).put((byte) (this.first ? 0xE0 : 0x60)).putShort((short) this.seqNo).putInt((int) this.rtpTime).putInt(0x12345678).put(payload);
        this.first = false;
        this.sent.put(this.seqNo, packet.array());
        if (this.sendLate.contains(this.seqNo)) {
            this.heldBack = packet.array();
        } else if (this.holdOnce.contains(this.seqNo) == false && this.holdForever.contains(this.seqNo) == false) {
            this.audio.send(new DatagramPacket(packet.array(), packet.array().length, this.host, this.serverPort));
            if (this.heldBack != null) {
                this.audio.send(new DatagramPacket(this.heldBack, this.heldBack.length, this.host, this.serverPort));
                this.heldBack = null;
            }
        }
        this.seqNo = (this.seqNo + 1) % 65536;
    }

    // Resend requests: 80 D5 00 01, first seqNo, count.
    private void answerResends() {
        byte[] buf = new byte[64];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                this.control.receive(p);
                ByteBuffer req = ByteBuffer.wrap(buf, 0, p.getLength());
                if (p.getLength() < 8 || (req.get(1) & 0x7F) != 0x55) {
                    continue;
                }
                int firstSeqNo = req.getShort(4) & 0xFFFF;
                int count = req.getShort(6) & 0xFFFF;
                for (int i = 0; i < count; i++) {
                    int seq = (firstSeqNo + i) % 65536;
                    this.askedFor.add(seq);
                    byte[] original = this.sent.get(seq);
                    ByteBuffer answer;
                    if (original == null || this.holdForever.contains(seq)) {
                        answer = ByteBuffer.allocate(6).put((byte) 0x80).put((byte) 0xD6).putShort((short) 1).putShort((short) seq);
                    } else {
                        this.holdOnce.remove(seq);
                        answer = ByteBuffer.allocate(4 + original.length).put((byte) 0x80).put((byte) 0xD6).putShort((short) 0).put(original);
                    }
                    this.control.send(new DatagramPacket(answer.array(), answer.capacity(), this.host, this.serverControlPort));
                }
            }
        } catch (IOException closed) {
            // the sender was closed
        }
    }

    // Timing requests: the answer echoes the request's sent time as its origin.
    private void answerTiming() {
        byte[] buf = new byte[64];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                this.timing.receive(p);
                if (p.getLength() < 32 || (buf[1] & 0x7F) != 0x52) {
                    continue;
                }
                long millis = System.currentTimeMillis() + 2208988800000L;
                long now = ((millis / 1000L) << 32) | (((millis % 1000L) << 32) / 1000L);
                ByteBuffer answer = ByteBuffer.allocate(32).put((byte) 0x80).put((byte) 0xD3).putShort((short) 7).putInt(0)
                        .putLong(ByteBuffer.wrap(buf).getLong(24)).putLong(now).putLong(now);
                this.timing.send(new DatagramPacket(answer.array(), 32, p.getSocketAddress()));
            }
        } catch (IOException closed) {
            // the sender was closed
        }
    }

    private static void dmap(ByteArrayOutputStream to, String tag, String value) throws IOException {
        dmap(to, tag, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    private static void dmap(ByteArrayOutputStream to, String tag, byte[] value) throws IOException {
        to.write(tag.getBytes(StandardCharsets.ISO_8859_1));
        to.write(ByteBuffer.allocate(4).putInt(value.length).array());
        to.write(value);
    }

    private static int port(String transport, String name) {
        for (String part : transport.split(";")) {
            if (part.startsWith(name + "=")) {
                return Integer.parseInt(part.substring(name.length() + 1));
            }
        }
        throw new IllegalStateException("no " + name + " in " + transport);
    }

    // Sends one RTSP request and reads the answer's headers (lower-case names); fails unless 200.
    private Map<String, String> request(String method, String contentType, byte[] body, String header) throws IOException {
        StringBuilder req = new StringBuilder(method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: " + (++this.cseq) + "\r\n");
        if (header != null) {
            req.append(header).append("\r\n");
        }
        if (body != null) {
            req.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length).append("\r\n");
        }
        this.out.write(req.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            this.out.write(body);
        }
        this.out.flush();
        String status = readLine();
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(); line.isEmpty() == false; line = readLine()) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        this.in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        if (status.contains(" 200 ") == false || String.valueOf(this.cseq).equals(headers.get("cseq")) == false) {
            throw new IOException(method + ": " + status);
        }
        return headers;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = this.in.read(); c != '\n'; c = this.in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** StandInSender PORT [COVER_FILE [SECONDS]]: plays two tracks to the receiver on PORT. */
    public static void main(String[] args) throws Exception {
        byte[] cover = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
        double seconds = args.length > 2 ? Double.parseDouble(args[2]) : 15;
        try (StandInSender sender = new StandInSender("127.0.0.1", Integer.parseInt(args[0]), null)) {
            sender.connect();
            sender.play(new Track("First Tone", "Stand-in Artist", "Stand-in Album", "Electronic", cover, seconds));
            sender.play(new Track("Second Tone", "Stand-in Artist", "Stand-in Album", "Electronic", cover, seconds));
            sender.teardown();
        }
    }
}
