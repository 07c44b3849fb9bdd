/*
 * Runs one AirPlay audio receiver: start opens an RTSP port on any free port, registers it for
 * discovery, starts a RecordingWorker thread and serves one sender connection at a time through
 * serve and handle. ANNOUNCE reads the ALAC config and the RSA-wrapped AES key, SETUP opens audio,
 * control and timing UDP sockets with a thread each, and SET_PARAMETER turns metadata and progress
 * into TrackRequests that progress puts on the requests queue. decodeAudio and resendPacket store
 * packets in the 65536-slot table under lock and wake its waiters. Track fields are guarded by the
 * session monitor, packet state by lock.
 */
package unnamed;

import com.valreVel.media.AACEncoder;
import com.valreVel.media.ALACDecoder;
import com.valreVel.util.Salut;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static unnamed.AudioPacketHandler.debug;
import static unnamed.AudioPacketHandler.error;
import static unnamed.AudioPacketHandler.errorWithCause;

/**
 * The AirPlay (RAOP) receiver: advertises itself, answers the sender's RTSP requests, gathers the
 * audio packets in the packet table and turns each track's metadata and progress into a
 * TrackRequest for the RecordingWorker.
 */
final class RaopSession {

    /**
     * Appended after the hardware address and "@" to form the advertised service name.
     */
    static final String DISPLAY_NAME = "NW Recorder";
    // A track joined more than this far past its start is not recorded (state 8).
    static final int MID_TRACK_SECONDS = 2;
    // A track shorter than this is not recorded (state 9).
    static final int MIN_TRACK_SECONDS = 5;
    // Without a valid licence a recording ends this long after the track's start.
    static final int DEMO_SECONDS = 10;
    // SETUP waits at most this long for the answer to its timing request.
    static final int TIMING_TIMEOUT_MS = 1000;
    /**
     * The only DMAP tags readDmap keeps; any other tag is stepped over.
     */
    private static final List<String> METADATA_TAGS = List.of("minm", "asar", "asal", "asgn");

    /**
     * Read by progress when a track is queued; while false every recording is capped at
     * DEMO_SECONDS.
     */
    volatile boolean licensed = false;
    /**
     * Each use copies it into a local first, so a change from another thread between the null
     * check and the call can't leave a null to call.
     */
    volatile RaopListener listener = null;

    /**
     * progress is the only method here that adds to it.
     */
    final BlockingQueue<TrackRequest> requests = new LinkedBlockingQueue<TrackRequest>();
    // Guards the packet table and lastRtpTime; the worker waits on it for new packets.
    final Object lock = new Object();
    /**
     * Indexed directly by the 16-bit sequence number, so each seqNo 0..65535 has its own slot;
     * announce empties it for each new stream.
     */
    final AudioPacket[] packets = new AudioPacket[65536];
    /**
     * decodeAudio only ever raises it, so a late resend of an older packet leaves it unchanged.
     */
    volatile long lastRtpTime = 0;
    /**
     * -1 stands for no packet yet; announce puts it back there for each new stream.
     */
    volatile int lastSeqNo = -1;
    long lastTimestamp = 0;
    /**
     * Samples per channel in one packet; announce replaces the default with the fmtp frame length,
     * and streamStopped allows one packet of slack with it.
     */
    int framesPerPacket = 352;
    /**
     * Holds until an ANNOUNCE carries an fmtp line; its 44100 Hz and 16 bits match the sr and ss
     * entries register advertises.
     */
    AudioFormat audioFormat = new AudioFormat(44100, 2, 16);
    /**
     * The 24-byte config announce packs from the fmtp line; null until one is seen.
     */
    byte[] alacConfig = null;
    // Resends asked for, by seqNo; sorted, because the audio handler walks the keys as runs.
    final SortedMap<Integer, SyncState> syncStates = new TreeMap<Integer, SyncState>();
    // SeqNos given up for good.
    final Set<Integer> missing = new HashSet<Integer>();

    // Only RecordingWorker's AAC branch uses these, and its output codec is fixed to ALAC.
    ALACDecoder alacDecoder = null;
    AACEncoder aacEncoder = null;
    AACEncoder.Info aacEncoderInfo = null;
    AACEncoder.Params aacEncoderParams = null;

    /**
     * Replaced by every SETUP; stop and closeStream close it from the RTSP side while another
     * thread may be reading it.
     */
    volatile DatagramSocket socket = null;
    /**
     * packet and reader share this one array, so reader sees each received datagram in place; its
     * position has to be set back to 0 before each parse.
     */
    final byte[] buffer = new byte[2048];
    final DatagramPacket packet = new DatagramPacket(this.buffer, this.buffer.length);
    final BitReader reader = new BitReader(this.buffer);
    /**
     * requestResend sends its requests from this socket to controlAddress.
     */
    volatile DatagramSocket controlSocket = null;
    final byte[] controlBuffer = new byte[2048];
    final DatagramPacket controlPacket = new DatagramPacket(this.controlBuffer, this.controlBuffer.length);
    final BitReader controlBits = new BitReader(this.controlBuffer);
    volatile DatagramSocket timingSocket = null;
    private final byte[] timingBuffer = new byte[128];
    final DatagramPacket timingPacket = new DatagramPacket(this.timingBuffer, this.timingBuffer.length);
    final BitReader timingBits = new BitReader(this.timingBuffer);
    /**
     * setup waits on it after sending its timing request; a notify on it ends the wait early,
     * otherwise TIMING_TIMEOUT_MS ends it.
     */
    final Object timingLock = new Object();

    volatile ServerSocket serverSocket = null;
    /**
     * setup takes the sender's address from it for the control and timing ports, and stop closes
     * it to break serve's blocking read.
     */
    private volatile Socket client = null;
    /**
     * start's loop checks it; stop sets it before closing the server socket, so the accept failure
     * that follows is not logged.
     */
    private volatile boolean stopped = false;
    /**
     * Set only after a successful registration, so stop unregisters only what was registered.
     */
    private Salut.ServiceInfo service = null;
    private Thread workerThread = null;
    /**
     * Where requestResend sends; setup builds it from the sender's address and the control_port in
     * its Transport header.
     */
    private SocketAddress controlAddress = null;
    /**
     * A null key means the stream is unencrypted and decrypt returns at once; announce sets the
     * key and IV together.
     */
    private SecretKeySpec aesKey = null;
    private byte[] aesIv = null;
    // The request the latest metadata described, and whether its first progress has come.
    private TrackRequest current = null;
    private boolean currentProgressed = false;
    // The request most recently queued for the worker.
    private TrackRequest queued = null;

    /**
     * Opens the RTSP port, advertises it, starts the worker and serves one sender at a time until
     * stop closes the port.
     */
    final void start() {
        try {
            // Port 0 asks the system for any free port; register advertises whichever one is
            // bound.
            this.serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            errorWithCause("RAOPServer", "cannot open the RTSP port", e);
            return;
        }
        // stop may come from another thread at any time: it waits for this block and
        // withdraws what it set up.
        synchronized (this) {
            // stop came first, found nothing registered and no worker to interrupt, so nothing may
            // be started now.
            if (this.stopped) {
                return;
            }
            register();
            // Started inside the block, so stop either finds this thread to interrupt or, coming
            // first, keeps it from starting.
            this.workerThread = new Thread(new RecordingWorker(this), "RecordingWorker");
            this.workerThread.start();
        }
        // One connection at a time: another sender's connection waits in the backlog until the
        // current serve returns.
        while (this.stopped == false) {
            // try-with-resources closes each connection whether serve returns or throws.
            try (Socket connection = this.serverSocket.accept()) {
                this.client = connection;
                serve(connection);
            } catch (Exception e) {
                // Closing the server socket in stop makes accept throw; with stopped set that is
                // the normal way out and is not logged.
                if (this.stopped == false) {
                    errorWithCause("RAOPServer", "RTSP connection error", e);
                }
            }
        }
    }

    private void register() {
        // LinkedHashMap keeps the TXT entries in the order they are put.
        Map<String, String> txt = new LinkedHashMap<String, String>();
        txt.put("txtvers", "1");
        txt.put("ch", "2");
        txt.put("cn", "0,1");
        txt.put("et", "0,1");
        txt.put("sv", "false");
        txt.put("da", "true");
        txt.put("sr", "44100");
        txt.put("ss", "16");
        txt.put("pw", "false");
        txt.put("vn", "3");
        txt.put("tp", "UDP");
        txt.put("md", "0,1,2");
        // The name is 12 hex digits, "@" and the display name, e.g. 0A1B2C3D4E5F@NW Recorder.
        Salut.ServiceInfo info = new Salut.ServiceInfo(hardwareAddress() + "@" + DISPLAY_NAME, "_raop._tcp", this.serverSocket.getLocalPort(), txt);
        try {
            if (Salut.getInstance().registerService(info)) {
                this.service = info;
            } else {
                error("RAOPServer", "service registration failed");
            }
        } catch (LinkageError e) {
            errorWithCause("RAOPServer", "service registration failed", e);
        }
    }

    // 12 hex digits of the first hardware address; zeros when the machine shows none.
    private static String hardwareAddress() {
        // Six zero bytes stay as the result when no interface qualifies.
        byte[] address = new byte[6];
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] candidate = nif.getHardwareAddress();
                // Only a 6-byte address qualifies; interfaces without one return null and are
                // skipped.
                if (candidate != null && candidate.length == 6) {
                    address = candidate;
                    break;
                }
            }
        } catch (IOException e) {
            debug("RAOPServer", "no hardware address: " + e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : address) {
            // b & 255 turns the signed byte into 0..255, so -1 prints as FF rather than FFFFFFFF.
            hex.append(String.format("%02X", b & 255));
        }
        return hex.toString();
    }

    /**
     * Reads requests one after another from the connection until its stream ends: a request line,
     * header lines up to a blank one, then exactly content-length body bytes, and answers each
     * before reading the next.
     */
    private void serve(Socket connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        OutputStream out = connection.getOutputStream();
        String requestLine;
        while ((requestLine = readLine(in)) != null) {
            // Blank lines between requests are skipped instead of being taken as a request line.
            if (requestLine.isEmpty()) {
                continue;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && line.isEmpty() == false) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are lowercased so lookups such as content-length match whatever case
                    // the sender used; a repeated header keeps its last value.
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // readNBytes blocks until the whole body has arrived or the stream ends; with no
            // content-length the body is empty.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String method = requestLine.split(" ")[0];
            StringBuilder reply = new StringBuilder();
            String status;
            try {
                status = handle(method, headers, body, reply);
            } catch (Exception e) {
                errorWithCause("RAOPServer", method + " failed", e);
                // A failing handler still gets a reply carrying its CSeq, and any reply headers it
                // had already written are dropped.
                status = "500 Internal Server Error";
                reply.setLength(0);
            }
            // Echoing CSeq lets the sender pair reply with request; the closing CRLF ends the
            // header block, with no body.
            String response = "RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("cseq") + "\r\n" + reply + "\r\n";
            out.write(response.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    // A CRLF-terminated header line; null at the end of the stream.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reading one byte at a time leaves the stream exactly at the body's first byte for
        // readNBytes.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                // A last line without a newline is still returned; only an empty one gives null,
                // which ends both loops in serve.
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            // CR is dropped wherever it appears, so lines ending in a bare LF read the same.
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private String handle(String method, Map<String, String> headers, byte[] body, StringBuilder reply) throws Exception {
        // Returns the status text; reply collects any extra header lines, each ending in CRLF.
        switch (method) {
            case "OPTIONS":
                reply.append("Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n");
                break;
            case "ANNOUNCE":
                announce(new String(body, StandardCharsets.UTF_8));
                break;
            case "SETUP":
                setup(headers.getOrDefault("transport", ""), reply);
                break;
            case "RECORD":
                RaopListener l = this.listener;
                if (l != null) {
                    l.onStart();
                }
                break;
            case "SET_PARAMETER":
                setParameter(headers.getOrDefault("content-type", ""), body);
                break;
            // FLUSH only ends the queued track; TEARDOWN also closes the stream's sockets.
            case "FLUSH":
                streamStopped();
                break;
            case "TEARDOWN":
                streamStopped();
                closeStream();
                break;
            case "GET_PARAMETER":
            case "PAUSE":
                break;
            default:
                return "501 Not Implemented";
        }
        return "200 OK";
    }

    private void announce(String sdp) throws GeneralSecurityException, IOException {
        byte[] wrappedKey = null;
        byte[] iv = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=fmtp:")) {
                // frame length, compatible version, bit depth, pb, mb, kb, channels, max run,
                // max frame bytes, average bit rate, sample rate: packed big-endian, the 24-byte
                // ALAC specific config
                String[] f = line.substring(7).trim().split("\\s+");
                // 24 bytes: 4 for the frame length, 6 single bytes, 2 for max run and 3 times 4
                // for the rest.
                BitWriter config = new BitWriter(24);
                // f[0] is not packed; from f[1] on each field goes in at its own width.
                config.writeBits(Long.parseLong(f[1]), 32);
                for (int i = 2; i <= 7; i++) {
                    config.writeByte(Long.parseLong(f[i]));
                }
                config.writeShort(Integer.parseInt(f[8]));
                for (int i = 9; i <= 11; i++) {
                    config.writeBits(Long.parseLong(f[i]), 32);
                }
                this.alacConfig = config.buffer;
                this.framesPerPacket = Integer.parseInt(f[1]);
                // e.g. "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100" gives 352 frames per packet
                // and 44100 Hz, 2 channels, 16 bits.
                this.audioFormat = new AudioFormat(Integer.parseInt(f[11]), Integer.parseInt(f[7]), Integer.parseInt(f[3]));
            } else if (line.startsWith("a=rsaaeskey:")) {
                wrappedKey = Base64Codec.decode(line.substring(12).trim(), 0);
            } else if (line.startsWith("a=aesiv:")) {
                iv = Base64Codec.decode(line.substring(8).trim(), 0);
            }
        }
        // Cleared first so an ANNOUNCE without a key turns decryption off instead of keeping the
        // last stream's key.
        this.aesKey = null;
        if (wrappedKey != null) {
            // The key arrives RSA-wrapped with OAEP padding over SHA-1; the unwrapped bytes become
            // the AES key.
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, receiverKey());
            this.aesKey = new SecretKeySpec(rsa.doFinal(wrappedKey), "AES");
            this.aesIv = iv;
        }
        // A new stream: its seqNos and RTP times have nothing to do with the last one's.
        synchronized (this.lock) {
            // Cleared under lock, the monitor that guards the table, so no thread holding it sees
            // the table half reset.
            Arrays.fill(this.packets, null);
            this.lastRtpTime = 0;
            this.lastSeqNo = -1;
        }
        synchronized (this.syncStates) {
            this.syncStates.clear();
        }
        synchronized (this.missing) {
            this.missing.clear();
        }
    }

    // The receiver's RSA private key: PKCS#8 PEM, beside the licence key file.
    private static PrivateKey receiverKey() throws GeneralSecurityException, IOException {
        // A missing file makes readAllBytes throw, and the ANNOUNCE is answered with 500.
        File pem = new File(AirPlayRecorder.licenseKeyFile().getParentFile(), "airport.pem");
        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII);
        // Removing the BEGIN and END lines leaves the base64 body, whose line breaks the MIME
        // decoder skips.
        byte[] der = Base64Codec.decode(text.replaceAll("-----[^-]*-----", ""), 0);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private void setup(String transport, StringBuilder reply) throws IOException, InterruptedException {
        // A repeated SETUP closes the previous stream's sockets before opening new ones.
        closeStream();
        // A port missing from the Transport header comes out as 0.
        this.controlAddress = new InetSocketAddress(this.client.getInetAddress(), transportPort(transport, "control_port"));
        SocketAddress timingAddress = new InetSocketAddress(this.client.getInetAddress(), transportPort(transport, "timing_port"));
        // Each new socket binds a free port; the reply reports all three.
        this.socket = new DatagramSocket();
        this.controlSocket = new DatagramSocket();
        this.timingSocket = new DatagramSocket();
        new Thread(new TaskRunner(new AudioPacketHandler(this), "audio"), "audio").start();
        new Thread(new TaskRunner(new ResendHandler(this), "control"), "control").start();
        new Thread(new TaskRunner(new TimingHandler(this), "timing"), "timing").start();
        // NTP time: whole seconds in the high 32 bits, the fraction in the low 32.
        long millis = new NtpClock().ntpBase;
        // e.g. millis 1500 gives 1 second in the high half and (500 << 32) / 1000 = 2147483648,
        // half of 2^32, in the low half.
        long ntpTime = ((millis / 1000L) << 32) | (((millis % 1000L) << 32) / 1000L);
        BitWriter request = new BitWriter(new byte[32]);
        // 2 single bytes, a 16-bit field, a 32-bit field and three 64-bit times fill the 32-byte
        // buffer exactly.
        request.writeByte(0x80);
        request.writeByte(0xD2);
        request.writeShort(7);
        request.writeBits(0, 32);
        request.writeBits(0L, 64); // reference
        request.writeBits(0L, 64); // received
        request.writeBits(ntpTime, 64); // sent
        // Sending while holding timingLock means no notify can come between send and wait, because
        // a notifier must hold the lock that wait releases.
        synchronized (this.timingLock) {
            this.timingSocket.send(new DatagramPacket(request.buffer, request.buffer.length, timingAddress));
            // Returns on a notify or after TIMING_TIMEOUT_MS; either way SETUP goes on and
            // replies.
            this.timingLock.wait(TIMING_TIMEOUT_MS);
        }
        // Session is always 1: only one sender is served at a time.
        reply.append("Transport: RTP/AVP/UDP;unicast;mode=record;server_port=").append(this.socket.getLocalPort())
                .append(";control_port=").append(this.controlSocket.getLocalPort())
                .append(";timing_port=").append(this.timingSocket.getLocalPort()).append("\r\nSession: 1\r\n");
    }

    private static int transportPort(String transport, String name) {
        // e.g. "control_port=6001;timing_port=6002" with name timing_port gives 6002; no match
        // gives 0.
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(transport);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private void setParameter(String contentType, byte[] body) {
        // startsWith lets parameters such as a charset follow the type.
        if (contentType.startsWith("text/parameters")) {
            for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
                if (line.startsWith("progress:")) {
                    // Three RTP times, start/now/end, e.g. "0/88200/8820000"; fewer than three
                    // parts makes the indexing throw and the request fail with 500.
                    String[] t = line.substring(9).trim().split("/");
                    progress(Long.parseLong(t[0]), Long.parseLong(t[1]), Long.parseLong(t[2]));
                }
            }
        } else if (contentType.startsWith("application/x-dmap-tagged")) {
            // The same map object goes to the listener and into a TrackRequest, and later metadata
            // for that track is merged into it with putAll.
            Map<String, String> metadata = new ConcurrentHashMap<String, String>();
            readDmap(body, 0, body.length, metadata);
            metadata(metadata);
        } else if (contentType.startsWith("image/")) {
            // image/none clears the artwork; any other image type keeps the body bytes.
            byte[] artwork = contentType.startsWith("image/none") ? null : body;
            // Attaches to the track the latest metadata described, whether or not its progress has
            // queued it yet.
            synchronized (this) {
                if (this.current != null) {
                    this.current.artwork = artwork;
                }
            }
            RaopListener l = this.listener;
            if (l != null) {
                l.onArtwork(artwork);
            }
        }
    }

    // DMAP items: a 4-byte tag, a 4-byte length, the value; an mlit item holds the others.
    private static void readDmap(byte[] data, int offset, int end, Map<String, String> metadata) {
        // Stops once fewer than 8 bytes remain for a header; ByteBuffer reads the length
        // big-endian by default.
        while (offset + 8 <= end) {
            String tag = new String(data, offset, 4, StandardCharsets.ISO_8859_1);
            int length = ByteBuffer.wrap(data, offset + 4, 4).getInt();
            offset += 8;
            if (tag.equals("mlit")) {
                // Recurses into the container's range, then the line after the branches steps over
                // the whole container.
                readDmap(data, offset, offset + length, metadata);
            } else if (METADATA_TAGS.contains(tag)) {
                // A tag seen twice keeps its last value.
                metadata.put(tag, new String(data, offset, length, StandardCharsets.UTF_8));
            }
            offset += length;
        }
    }

    private void metadata(Map<String, String> metadata) {
        RaopListener l = this.listener;
        if (l != null) {
            l.onMetadata(metadata);
        }
        synchronized (this) {
            // The same track's metadata again only completes it; any other starts a new track.
            if (this.current != null && this.current.matchesMetadata(metadata)) {
                this.current.metadata.putAll(metadata);
            } else {
                // A new track: resetting currentProgressed lets its first progress decide whether
                // it is recorded.
                this.current = new TrackRequest();
                this.current.metadata = metadata;
                this.currentProgressed = false;
            }
        }
    }

    private void progress(long start, long now, long end) {
        // RTP times count samples, so dividing by the rate gives seconds: at 44100 Hz, start 0,
        // now 88200, end 8820000 report 2 of 200 seconds.
        long rate = this.audioFormat.getSampleRate();
        RaopListener l = this.listener;
        if (l != null) {
            l.onProgress((now - start) / rate, (end - start) / rate);
        }
        TrackRequest req;
        TrackRequest previous;
        synchronized (this) {
            req = this.current;
            // Only a track's first progress decides whether it is recorded.
            if (req == null || this.currentProgressed) {
                return;
            }
            this.currentProgressed = true;
            req.startRtpTime = start;
            req.endRtpTime = end;
            // The checks run in order, bad length, mid track, too short; the first that fails sets
            // its state and the request is never queued, though its first progress is still used
            // up.
            if (end <= start) {
                setState(6); // bad length
                return;
            }
            // At 44100 Hz, now - start = 132300 (3 s) is over 88200 and gives state 8; exactly
            // 88200 still passes.
            if (now - start > MID_TRACK_SECONDS * rate) {
                setState(8); // mid track
                return;
            }
            // A 4-second track, end - start = 176400, is under 220500 and gives state 9.
            if (end - start < MIN_TRACK_SECONDS * rate) {
                setState(9); // too short
                return;
            }
            if (this.licensed == false) {
                // A 200 s track from start 0 is cut to 441000 (10 s at 44100 Hz); setting the
                // actual end too keeps the next track's start from replacing it.
                req.endRtpTime = Math.min(end, start + DEMO_SECONDS * rate);
                req.actualEndRtpTime = req.endRtpTime;
            }
            // queued moves to the new request; previous is the one it replaces.
            previous = this.queued;
            this.queued = req;
        }
        // Done under lock, where the worker waits; notifyAll wakes it once the request is on the
        // queue.
        synchronized (this.lock) {
            // The previous track ends where this one starts.
            if (previous != null && previous.actualEndRtpTime == 0) {
                // Only an unset end is filled, so a demo cap or an end from streamStopped stays.
                previous.actualEndRtpTime = start;
            }
            this.requests.add(req);
            this.lock.notifyAll();
        }
    }

    // FLUSH or TEARDOWN: the queued track ends here, whole if its audio reached its end.
    private void streamStopped() {
        TrackRequest req;
        synchronized (this) {
            // Taken and cleared under the session monitor, so a second FLUSH or TEARDOWN finds
            // nothing to end.
            req = this.queued;
            this.queued = null;
        }
        if (req == null) {
            return;
        }
        synchronized (this.lock) {
            // One packet of slack: with 352 frames per packet and endRtpTime 441000, a last packet
            // at 440700 counts as reaching the end, since 440700 + 352 = 441052.
            if (this.lastRtpTime + this.framesPerPacket >= req.endRtpTime) {
                // An earlier end, such as the next track's start, is kept; an unset or later one
                // is pulled back to the last RTP time received.
                if (req.actualEndRtpTime == 0 || req.actualEndRtpTime > this.lastRtpTime) {
                    req.actualEndRtpTime = this.lastRtpTime;
                }
            } else {
                // its audio stopped short: the worker reports the request's status, cancelled
                req.finished = true;
            }
            this.lock.notifyAll();
        }
    }

    // The handler threads end when their sockets close.
    private void closeStream() {
        // Each of the three is closed when set; a null one, from before any SETUP, is skipped.
        for (DatagramSocket s : new DatagramSocket[] {this.socket, this.controlSocket, this.timingSocket}) {
            if (s != null) {
                s.close();
            }
        }
    }

    final void stop() {
        // Set before anything is closed, so start's accept loop sees it and ends without logging.
        this.stopped = true;
        // The same monitor as start's setup block: if start has not reached that block, it will
        // see stopped and register nothing.
        synchronized (this) {
            if (this.service != null) {
                Salut.getInstance().unregisterService(this.service);
                this.service = null;
            }
            if (this.workerThread != null) {
                // The thread is interrupted, not joined, so stop returns without waiting for it.
                this.workerThread.interrupt();
            }
        }
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
            // Closing the client breaks serve's blocking read on the current connection.
            if (this.client != null) {
                this.client.close();
            }
        } catch (IOException e) {
            errorWithCause("RAOPServer", "close error", e);
        }
        closeStream();
    }

    /**
     * The number reaches the listener as is; in RecordingState a code is ordinal + 1, so 6 is
     * BAD_LENGTH, 8 MID_TRACK and 9 TOO_SHORT.
     */
    final void setState(int state) {
        RaopListener l = this.listener;
        if (l != null) {
            l.onState(state);
        }
    }

    final long getDiff(long a, long b) {
        // e.g. getDiff(441000, 440648) is 352, one packet's frames.
        return a - b;
    }

    /**
     * Decrypts the payload's whole 16-byte blocks in place; an unencrypted stream is left as it is.
     */
    final void decrypt(AudioPacket packet) throws GeneralSecurityException {
        if (this.aesKey == null) {
            return;
        }
        // A new cipher per packet, started from the stream's one IV, so each packet decrypts on
        // its own, independent of the others.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, this.aesKey, new IvParameterSpec(this.aesIv));
        // A 100-byte payload decrypts its first 96 bytes; the last 4, short of a block, stay as
        // received.
        aes.doFinal(packet.data, 0, packet.length / 16 * 16, packet.data, 0);
    }

    // Characters a file name can't hold are dropped.
    static String sanitizeName(String name) {
        // e.g. "AC/DC: Live?" becomes "ACDC Live"; the result can be empty when every character is
        // dropped.
        return name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1F]", "").trim();
    }

    static String describePacket(byte[] buf, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Lowercase hex with a space after each byte, trimmed at the end, so bytes 0x80 and
            // 0x60 give "80 60".
            hex.append(String.format("%02x ", buf[i] & 255));
        }
        return hex.toString().trim();
    }

    static void decodeAudio(RaopSession session, int seqNo, long rtpTime, byte[] buf, int offset, int length) {
        AudioPacket packet = new AudioPacket();
        // arraycopy throws if length exceeds the size of packet.data.
        System.arraycopy(buf, offset, packet.data, 0, length);
        packet.length = length;
        packet.rtpTime = rtpTime;
        // The seqNo after 65535 wraps to 0.
        packet.nextSeqNo = (seqNo + 1) % 65536;
        synchronized (session.lock) {
            // Whatever was in that slot is replaced; notifyAll wakes every thread waiting on lock
            // for new packets.
            session.packets[seqNo] = packet;
            if (rtpTime > session.lastRtpTime) {
                session.lastRtpTime = rtpTime;
            }
            session.lock.notifyAll();
        }
    }

    static void resendPacket(RaopSession session, int seqNo, long rtpTime, byte[] buf, int offset, int length) {
        // A resent packet is stored exactly as a fresh one would be.
        decodeAudio(session, seqNo, rtpTime, buf, offset, length);
    }

    /**
     * Counts one more request for each seqNo of the run and asks the sender once for all of them.
     */
    static void requestResend(RaopSession session, int firstSeqNo, int count) throws IOException {
        long now = System.currentTimeMillis();
        synchronized (session.syncStates) {
            for (int i = 0; i < count; i++) {
                // e.g. firstSeqNo 65534 and count 3 mark 65534, 65535 and 0.
                int seqNo = (firstSeqNo + i) % 65536;
                SyncState state = session.syncStates.get(seqNo);
                if (state == null) {
                    state = new SyncState();
                    session.syncStates.put(seqNo, state);
                }
                // time keeps the latest request for each seqNo and count how many it has had in
                // all.
                state.time = now;
                state.count++;
            }
        }
        debug("RAOPServer", "RESEND tx seqNo=" + firstSeqNo + ", count=" + count);
        // 8 bytes: two single bytes, a 16-bit 1, the first seqNo and the count, each 16 bits.
        BitWriter request = new BitWriter(new byte[8]);
        request.writeByte(0x80);
        request.writeByte(0xD5);
        request.writeShort(1);
        request.writeShort(firstSeqNo);
        request.writeShort(count);
        session.controlSocket.send(new DatagramPacket(request.buffer, request.buffer.length, session.controlAddress));
    }
}
