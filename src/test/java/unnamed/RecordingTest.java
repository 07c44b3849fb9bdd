package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import sender.StandInSender;
import sender.StandInSender.Track;

/**
 * The recording jobs end to end: the stand-in sender plays to a session over loopback and the
 * files are read back with ffprobe and ffmpeg.
 */
public class RecordingTest {

    static File recorderDir;

    @BeforeClass
    public static void temporaryHome() throws Exception {
        File home = Files.createTempDirectory("recording-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("ApplicationSupportDirectory", new File(home, "support").getPath());
        recorderDir = new File(home, "Music/Recorder");
    }

    /** Keeps every state the session reports. */
    static final class States implements RaopListener {
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();

        public void onStart() { }

        public void onProgress(long position, long length) { }

        public void onMetadata(Map<String, String> metadata) { }

        public void onArtwork(byte[] bitmap) { }

        public void onState(int state) {
            this.states.add(state);
        }

        public void onFileSaved() { }

        void await(int state) throws InterruptedException {
            for (int i = 0; i < 300 && this.states.contains(state) == false; i++) {
                Thread.sleep(100);
            }
            assertTrue("state " + state + " in " + this.states, this.states.contains(state));
        }
    }

    static RaopSession session(RaopListener listener) throws InterruptedException {
        RaopSession session = new RaopSession();
        session.listener = listener;
        new Thread(new SessionStarter(session)).start();
        return awaitPort(session);
    }

    static RaopSession awaitPort(RaopSession session) throws InterruptedException {
        for (int i = 0; i < 100 && session.serverSocket == null; i++) {
            Thread.sleep(50);
        }
        return session;
    }

    static StandInSender sender(RaopSession session, KeyPair key) throws Exception {
        StandInSender sender = new StandInSender("127.0.0.1", session.serverSocket.getLocalPort(), key == null ? null : key.getPublic());
        sender.speed = 2;
        sender.connect();
        return sender;
    }

    static Track track(String title, double seconds) {
        return new Track(title, "Test Artist", "Test Album", "Electronic", null, seconds);
    }

    static File demoFile(String title) {
        return new File(recorderDir, "10s demo - Test Artist - " + title + ".m4a");
    }

    static File awaitFile(String title) throws InterruptedException {
        File file = demoFile(title);
        for (int i = 0; i < 300 && file.exists() == false; i++) {
            Thread.sleep(100);
        }
        assertTrue(file.getName(), file.exists());
        return file;
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static byte[] decodedSamples(File file) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-f", "s16le", "-").start();
        byte[] pcm = p.getInputStream().readAllBytes();
        assertEquals("", new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, p.waitFor());
        return pcm;
    }

    static void assertTenSecondsOfAlac(File file) throws Exception {
        String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,duration", "-of", "compact", file.getPath());
        assertTrue(streams, streams.contains("codec_name=alac"));
        byte[] pcm = decodedSamples(file);
        assertEquals(10.0, pcm.length / 4.0 / 44100, 0.05);
        // The file begins with the track's first packet, whose tone starts at sample 0.
        short second = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(4);
        assertEquals((int) (8000 * Math.sin(2 * Math.PI * 440 / 44100)), second);
    }

    @Test
    public void twoTracksGiveTwoDemoFilesWithTagsAndCover() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, Color.RED.getRGB());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        AirPlayRecorder[] window = new AirPlayRecorder[1];
        EventQueue.invokeAndWait(() -> window[0] = new AirPlayRecorder());
        RaopSession engine = awaitPort(window[0].engine);
        try (StandInSender sender = sender(engine, null)) {
            sender.play(new Track("First", "Test Artist", "Test Album", "Electronic", jpeg.toByteArray(), 11));
            sender.play(new Track("Second", "Test Artist", "Test Album", "Electronic", jpeg.toByteArray(), 11));
            EventQueue.invokeAndWait(() -> { });
            assertEquals("Second", window[0].songTitleLabel.getText());
            assertEquals("Test Artist", window[0].artistLabel.getText());
            assertEquals("Recording:", window[0].recordingLabel.getText());
            assertNotNull(window[0].overlayPanel.image);
            assertTrue(window[0].elapsedLabel.isVisible());
            sender.teardown();
            for (String title : new String[] {"First", "Second"}) {
                File file = awaitFile(title);
                assertTenSecondsOfAlac(file);
                String tags = run("ffprobe", "-v", "error", "-show_entries", "format_tags:stream=codec_name", "-of", "compact", file.getPath());
                assertTrue(tags, tags.contains("tag:title=" + title + "|tag:artist=Test Artist|tag:album=Test Album|tag:genre=Electronic"));
                assertTrue(tags, tags.contains("codec_name=mjpeg"));
            }
        } finally {
            engine.stop();
        }
    }

    @Test
    public void runningSessionIsAdvertisedUntilStopped() throws Exception {
        RaopSession session = session(null);
        String port = ";" + session.serverSocket.getLocalPort() + ";";
        String listed = "";
        try {
            for (int i = 0; i < 20 && listed.contains(port) == false; i++) {
                listed = run("avahi-browse", "-rtp", "_raop._tcp");
            }
            assertTrue(listed, listed.contains(port) && listed.contains("\\064NW\\032Recorder;"));
        } finally {
            session.stop();
        }
        assertFalse(run("avahi-browse", "-rtp", "_raop._tcp").contains(port));
    }

    @Test
    public void packetHeldBackOnceIsAskedForAgainAndOneLostForGoodLeavesNoFile() throws Exception {
        States states = new States();
        RaopSession session = session(states);
        try (StandInSender sender = sender(session, null)) {
            // The track runs across the seqNo wrap. A packet held back, and packets sent after the
            // one behind them on both sides of the wrap, are each asked for once.
            sender.seqNo = 65500;
            sender.sendLate.add(65535);
            sender.holdOnce.add(50);
            sender.sendLate.add(100);
            sender.play(track("Resent", 11));
            assertTenSecondsOfAlac(awaitFile("Resent"));
            assertEquals(Set.of(65535, 50, 100), sender.askedFor);

            sender.holdForever.add(sender.seqNo + 50);
            sender.play(track("Lost", 15));
            states.await(5);
            sender.teardown();
            Thread.sleep(500);
            assertFalse(demoFile("Lost").exists());
        } finally {
            session.stop();
        }
    }

    @Test
    public void timingRequestsCountFromTheNtpEra() {
        // 70 years and 17 leap days from 1900 to 1970
        assertEquals(System.currentTimeMillis() + 2208988800000L, new NtpClock().ntpBase, 1000);
    }

    @Test
    public void encryptedSessionRecordsTheSameAudioAsAPlainOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        File pem = new File(AirPlayRecorder.licenseKeyFile().getParentFile(), "airport.pem");
        pem.getParentFile().mkdirs();
        Files.writeString(pem.toPath(), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        RaopSession plainSession = session(null);
        RaopSession encryptedSession = session(null);
        try (StandInSender plain = sender(plainSession, null); StandInSender encrypted = sender(encryptedSession, key)) {
            Thread playing = new Thread(() -> {
                try {
                    plain.play(track("Plain", 11));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            playing.start();
            encrypted.play(track("Encrypted", 11));
            playing.join();
            assertArrayEquals(decodedSamples(awaitFile("Plain")), decodedSamples(awaitFile("Encrypted")));
        } finally {
            plainSession.stop();
            encryptedSession.stop();
        }
    }

    @Test
    public void skipRules() throws Exception {
        States states = new States();
        RaopSession session = session(states);
        recorderDir.mkdirs();
        demoFile("Recorded").createNewFile();
        try (StandInSender sender = sender(session, null)) {
            Track recorded = track("Recorded", 11);
            recorded.played = 0.5;
            sender.play(recorded);
            states.await(3);

            Track joined = track("Joined", 11);
            joined.joinedAt = 4;
            joined.played = 0.5;
            sender.play(joined);
            states.await(8);

            Track shortTrack = track("Short", 3);
            sender.play(shortTrack);
            states.await(9);

            sender.play(track("No Length", 0));
            states.await(6);

            Track cancelled = track("Cancelled", 11);
            cancelled.played = 2;
            sender.play(cancelled);
            sender.teardown();
            states.await(7);
            Thread.sleep(500);
            // neither the file nor its temp file is left
            assertFalse(List.of(recorderDir.list()).toString(), List.of(recorderDir.list()).toString().contains("Cancelled"));
        } finally {
            session.stop();
        }
    }
}
