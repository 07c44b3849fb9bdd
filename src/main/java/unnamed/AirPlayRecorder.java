/*
 * Runs a desktop recorder window for an audio streaming session. The constructor checks a signed
 * license file, starts a RaopSession on its own thread and builds two overlapping Swing panels.
 * Session callbacks arrive on other threads and post Runnables through EventQueue.invokeLater, so
 * all widget changes happen on the event thread. Time display uses one shared static Formatter. A
 * valid license that has not yet been reported is sent once as a JSON POST, and a marker file
 * records a successful send.
 */
package unnamed;

import com.apple.eawt.Application;
import com.apple.eawt.QuitStrategy;
import com.apple.eio.FileManager;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class AirPlayRecorder implements RaopListener {

    RaopSession engine = null;

    private JFrame frame = null;

    ImagePanel overlayPanel = null;

    JLabel recordingLabel = null;
    JLabel songTitleLabel = null;
    JLabel artistLabel = null;
    JLabel elapsedLabel = null;
    JLabel remainingLabel = null;

    JPanel readyPanel = null;
    JPanel playingPanel = null;

    JLabel demoBannerMain = null;
    JLabel demoBannerRecording = null;

    ProgressBar progressBar = null;

    /**
     * Set by onProgress on the session's thread and read on the event thread to compute elapsed
     * and remaining time.
     */
    long startTimeMillis = 0L;
    long positionSeconds = 0L;
    long durationSeconds = 0L;

    Timer ticker = null;

    /**
     * One buffer, one Formatter and one argument array are reused by every formatTime call instead
     * of allocating new ones.
     */
    private static StringBuilder formatBuffer = new StringBuilder();
    private static Formatter formatter = new Formatter(formatBuffer, Locale.getDefault());
    private static final Object[] formatArgs = new Object[5];

    /**
     * Uses the ApplicationSupportDirectory property when it is set and non-empty, otherwise builds
     * user.home/Library/Application Support, and appends the app folder; it returns null only when
     * both properties are missing or empty.
     */
    private static String appSupportDirectory() {
        String homeDir;
        if ((homeDir = System.getProperty("ApplicationSupportDirectory")) == null || homeDir.length() == 0) {
            if ((homeDir = System.getProperty("user.home")) == null || homeDir.length() == 0) {
                return null;
            } else {
                homeDir += File.separator + "Library" + File.separator + "Application Support";
            }
        }
        return homeDir + File.separator + "AirPlayRecorder";
    }

    static File licenseKeyFile() throws UnsupportedEncodingException {
        // The file name comes from an encoded constant decoded at each call.
        return new File(appSupportDirectory() + File.separator + decodeBase64("bGljZW5zZS5hcHJrZXk="));
    }

    private static String resourcePath(String resourceName) {
        String buildPath;
        // When running from a .app bundle, resources are resolved inside Contents/Resources;
        // otherwise the bare name is returned and resolved against the working directory.
        if ((buildPath = FileManager.getPathToApplicationBundle()).endsWith(".app")) {
            return buildPath + File.separator + "Contents" + File.separator + "Resources" + File.separator + resourceName;
        } else {
            return resourceName;
        }
    }

    public static void main(String[] args) {
        // Construction is deferred to the event thread, so the whole window is built there.
        EventQueue.invokeLater(new AirPlayLauncher());
    }

    public AirPlayRecorder() {
        // The provider is registered before hasValidLicense runs, so the KeyFactory and Signature
        // lookups in it can use its algorithms.
        Security.addProvider(new BouncyCastleProvider());
        Application.getApplication().setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS);
        Application.getApplication().setQuitHandler(new QuitListener(this));
        // Any license failure, including a missing file, puts the app in demo mode; only demo mode
        // installs the open-file handler.
        boolean demoMode = !hasValidLicense();
        if (demoMode) {
            Application.getApplication().setOpenFileHandler(new OpenFilesListener(this));
        }
        // The session gets its licensed flag and listener before its thread starts, so its first
        // callback already reaches this instance. Because main builds this object on the event
        // thread, Runnables the session posts with invokeLater run only after the constructor
        // returns and the labels exist.
        this.engine = new RaopSession();
        this.engine.licensed = !demoMode;
        this.engine.listener = this;
        (new Thread(new SessionStarter(this.engine))).start();
        Color bgColor = new Color(213, 213, 213, 255);
        this.frame = new JFrame();
        // A null layout means every child keeps the absolute bounds set on it, all laid out on a
        // 480 by 570 content area.
        this.frame.setLayout(null);
        this.frame.setResizable(false);
        // Closing the window ends the process.
        this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.frame.setTitle("Northwind AirPlay Recorder");
        this.frame.getContentPane().setPreferredSize(new Dimension(480, 570));
        this.frame.getContentPane().setBackground(bgColor);
        // The ready panel and the playing panel share the same bounds; only the visibility flags
        // decide which one shows, and the playing panel starts hidden.
        this.readyPanel = new JPanel();
        this.readyPanel.setLayout(null);
        this.readyPanel.setVisible(true);
        this.readyPanel.setBackground(bgColor);
        this.readyPanel.setBounds(0, 0, 480, 570);
        this.frame.getContentPane().add(this.readyPanel);
        JLabel readyPanelBg = new JLabel(new ImageIcon(resourcePath("waves.png")));
        readyPanelBg.setVerticalAlignment(JLabel.TOP);
        readyPanelBg.setBounds(0, 0, 480, 570);
        this.readyPanel.add(readyPanelBg);
        JLabel readyTitle = new JLabel();
        readyTitle.setText("Ready to record");
        readyTitle.setForeground(new Color(100, 100, 100, 255));
        readyTitle.setFont(new Font("Helvetica", Font.PLAIN, 30));
        readyTitle.setHorizontalAlignment(JLabel.CENTER);
        readyTitle.setBounds(20, 254, 440, 50);
        readyTitle.setVisible(true);
        readyPanelBg.add(readyTitle);
        JLabel step1Icon = new JLabel(new ImageIcon(resourcePath("ol-one.png")));
        step1Icon.setBounds(20, 320, 27, 27);
        readyPanelBg.add(step1Icon);
        Color stepTextColor = new Color(90, 90, 90, 255);
        JLabel step1Text = new JLabel();
        step1Text.setText("Select 'NW Recorder' from the iTunes AirPlay menu");
        step1Text.setForeground(stepTextColor);
        step1Text.setFont(new Font("Helvetica", Font.PLAIN, 18));
        step1Text.setHorizontalAlignment(JLabel.LEFT);
        step1Text.setBounds(55, 309, 425, 50);
        step1Text.setVisible(true);
        readyPanelBg.add(step1Text);
        JLabel step2Icon = new JLabel(new ImageIcon(resourcePath("ol-two.png")));
        step2Icon.setBounds(20, 355, 27, 27);
        readyPanelBg.add(step2Icon);
        JLabel step2Text = new JLabel();
        step2Text.setText("Start playing a song or radio station in iTunes");
        step2Text.setForeground(stepTextColor);
        step2Text.setFont(new Font("Helvetica", Font.PLAIN, 18));
        step2Text.setHorizontalAlignment(JLabel.LEFT);
        step2Text.setBounds(55, 344, 425, 50);
        step2Text.setVisible(true);
        readyPanelBg.add(step2Text);
        JLabel recordNote = new JLabel();
        recordNote.setText("<html><center>Recorded tracks are saved to your Music folder in a subfolder named 'Recorder'.</center><html>");
        recordNote.setForeground(new Color(142, 142, 142, 255));
        recordNote.setFont(new Font("Helvetica", Font.BOLD, 15));
        recordNote.setHorizontalAlignment(JLabel.CENTER);
        recordNote.setBounds(40, 400, 400, 50);
        recordNote.setVisible(true);
        readyPanelBg.add(recordNote);
        this.playingPanel = new JPanel();
        this.playingPanel.setLayout(null);
        this.playingPanel.setVisible(false);
        this.playingPanel.setBackground(new Color(238, 238, 238, 255));
        this.playingPanel.setBounds(0, 0, 480, 570);
        this.frame.getContentPane().add(this.playingPanel);
        this.overlayPanel = new ImagePanel();
        this.overlayPanel.setBounds(0, 0, 480, 480);
        this.playingPanel.add(this.overlayPanel);
        // In demo mode one banner is placed at the bottom of the ready panel (y 471 plus height 99
        // ends at 570) and a shorter one at the top of the artwork overlay; each has its own text,
        // purchase button and mouse listener.
        if (demoMode) {
            JLabel warningIconMain = new JLabel(new ImageIcon(resourcePath("warning.png")));
            warningIconMain.addMouseListener(new MouseReleaseListener(this));
            JLabel warningTextMain = new JLabel();
            warningTextMain.setText("<html>The app is currently in demo mode and will<p style='margin-top:5'>only record 10 seconds of each track.</p><p style='margin-top:5'>Support us by purchasing an unlock key!</p></html>");
            warningTextMain.setForeground(new Color(100, 100, 100, 255));
            warningTextMain.setFont(new Font("Helvetica", Font.BOLD, 13));
            warningTextMain.setHorizontalAlignment(JLabel.CENTER);
            warningTextMain.setBounds(35, 28, 280, 50);
            warningTextMain.setVisible(true);
            warningIconMain.add(warningTextMain);
            JButton purchaseBtnMain = this.createPurchaseButton();
            purchaseBtnMain.setBounds(330, 40, 120, 27);
            warningIconMain.add(purchaseBtnMain);
            this.demoBannerMain = warningIconMain;
            // This banner is added after the background label, so it sits over the lower part of
            // the waves image.
            this.demoBannerMain.setBounds(0, 471, 480, 99);
            this.readyPanel.add(this.demoBannerMain);
            JLabel warningIconSmall = new JLabel(new ImageIcon(resourcePath("info.png")));
            warningIconSmall.addMouseListener(new MouseReleaseHandler(this));
            JLabel warningTextSmall = new JLabel();
            warningTextSmall.setText("<html>The app is currently in demo mode and will<p style='margin-top:5'>only record 10 seconds of each track.</p><p style='margin-top:5'>Support us by purchasing an unlock key!</p></html>");
            warningTextSmall.setForeground(new Color(100, 100, 100, 255));
            warningTextSmall.setFont(new Font("Helvetica", Font.BOLD, 13));
            warningTextSmall.setHorizontalAlignment(JLabel.CENTER);
            warningTextSmall.setBounds(35, 11, 280, 50);
            warningTextSmall.setVisible(true);
            warningIconSmall.add(warningTextSmall);
            JButton purchaseBtnSmall = this.createPurchaseButton();
            purchaseBtnSmall.setBounds(330, 23, 120, 27);
            warningIconSmall.add(purchaseBtnSmall);
            this.demoBannerRecording = warningIconSmall;
            this.demoBannerRecording.setBounds(0, 0, 480, 77);
            // Outside demo mode both banner fields stay null.
            this.overlayPanel.add(this.demoBannerRecording);
        }
        Color labelColor = new Color(75, 75, 75, 255);
        this.recordingLabel = new JLabel();
        this.recordingLabel.setText("Recording:");
        this.recordingLabel.setForeground(new Color(132, 132, 132, 255));
        this.recordingLabel.setFont(new Font("Helvetica", Font.BOLD, 15));
        this.recordingLabel.setHorizontalAlignment(JLabel.CENTER);
        // The recording label sits on the 480-high overlay at y 465, inside its last 15 pixels,
        // just above the title row at y 480.
        this.recordingLabel.setBounds(20, 465, 440, 15);
        this.recordingLabel.setVisible(true);
        this.overlayPanel.add(this.recordingLabel);
        this.songTitleLabel = new JLabel();
        this.songTitleLabel.setText("Paranoid Android");
        this.songTitleLabel.setForeground(labelColor);
        this.songTitleLabel.setFont(new Font("Helvetica", Font.BOLD, 25));
        this.songTitleLabel.setHorizontalAlignment(JLabel.CENTER);
        this.songTitleLabel.setBounds(20, 480, 440, 50);
        this.songTitleLabel.setVisible(true);
        this.playingPanel.add(this.songTitleLabel);
        this.elapsedLabel = new JLabel();
        this.elapsedLabel.setText("00:00");
        this.elapsedLabel.setForeground(labelColor);
        this.elapsedLabel.setFont(new Font("Helvetica", Font.PLAIN, 20));
        this.elapsedLabel.setHorizontalAlignment(JLabel.LEFT);
        // The elapsed, artist and remaining labels share one row; widths 75 + 250 + 75 plus gaps
        // fit the 480 width.
        this.elapsedLabel.setBounds(20, 512, 75, 50);
        this.elapsedLabel.setVisible(true);
        this.playingPanel.add(this.elapsedLabel);
        this.artistLabel = new JLabel();
        this.artistLabel.setText("RadioCat");
        this.artistLabel.setForeground(labelColor);
        this.artistLabel.setFont(new Font("Helvetica", Font.PLAIN, 23));
        this.artistLabel.setHorizontalAlignment(JLabel.CENTER);
        this.artistLabel.setBounds(115, 512, 250, 50);
        this.artistLabel.setVisible(true);
        this.playingPanel.add(this.artistLabel);
        this.remainingLabel = new JLabel();
        this.remainingLabel.setText("-00:00");
        this.remainingLabel.setForeground(labelColor);
        this.remainingLabel.setFont(new Font("Helvetica", Font.PLAIN, 20));
        this.remainingLabel.setHorizontalAlignment(JLabel.RIGHT);
        this.remainingLabel.setBounds(385, 512, 75, 50);
        this.remainingLabel.setVisible(true);
        this.playingPanel.add(this.remainingLabel);
        this.progressBar = new ProgressBar();
        // At y 563 with height 7 the bar ends exactly at the 570 bottom edge.
        this.progressBar.setBounds(0, 563, 480, 7);
        this.progressBar.setVisible(true);
        this.playingPanel.add(this.progressBar);
        // pack sizes the frame from the content pane's preferred 480 by 570, and the frame cannot
        // be resized later.
        this.frame.pack();
        this.frame.setVisible(true);
        // The window listener is added after the frame is shown.
        this.frame.addWindowListener(new WindowCloseListener(this));
    }

    /**
     * Each call builds a new button with its own ActionHandler, so the two demo banners never
     * share a component.
     */
    private JButton createPurchaseButton() {
        JButton purchaseBtn;
        (purchaseBtn = new JButton()).setText("Purchase key");
        purchaseBtn.setOpaque(true);
        purchaseBtn.setContentAreaFilled(false);
        purchaseBtn.setBackground(Color.RED);
        purchaseBtn.putClientProperty("JButton.buttonType", "roundRect");
        purchaseBtn.setFont(new Font("Helvetica", Font.PLAIN, 13));
        purchaseBtn.setFocusPainted(false);
        purchaseBtn.setVisible(true);
        purchaseBtn.addActionListener(new ActionHandler(this));
        return purchaseBtn;
    }

    @Override
    public final void onArtwork(final byte[] imageData) {
        // Decoding runs on the calling thread; null input, an exception or a format ImageIO cannot
        // read all leave img null, and the null is still posted so the repainter runs.
        BufferedImage img = null;
        if (imageData != null) {
            try (final ByteArrayInputStream bais = new ByteArrayInputStream(imageData)) {
				img = ImageIO.read(bais);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventQueue.invokeLater(new ImageRepainter(this, img));
    }

    @Override
    public final void onMetadata(final Map<String, String> dataMap) {
        // The title and artist come from the "minm" and "asar" keys; a missing key gives null,
        // which is passed on unchanged.
        final String titleStr = dataMap.get("minm");
        final String artistStr = dataMap.get("asar");
        EventQueue.invokeLater(new StatusUpdater(this, titleStr, artistStr));
    }

    @Override
    public final void onProgress(final long position, final long length) {
        // The wall-clock time of the report is stored with it so the elapsed count can be advanced
        // from this point between reports.
        this.startTimeMillis = System.currentTimeMillis();
        this.positionSeconds = position;
        this.durationSeconds = length;
        EventQueue.invokeLater(new WindowRefresher(this));
    }

    /**
     * A duration of 0 hides the time widgets and stops the ticker, and the false result keeps
     * refreshTimeDisplay from dividing by that duration.
     */
    final boolean updateTimeVisibility() {
        if (this.durationSeconds == 0L) {
            this.elapsedLabel.setVisible(false);
            this.remainingLabel.setVisible(false);
            this.progressBar.setVisible(false);
            if (this.ticker != null) {
                this.ticker.stop();
            }
            return false;
        }
        this.elapsedLabel.setVisible(true);
        this.remainingLabel.setVisible(true);
        this.progressBar.setVisible(true);
        return true;
    }

    @Override
    public final void onStart() {
        EventQueue.invokeLater(new ShowReadyViewTask(this));
    }

    @Override
    public final void onState(int state) {
        EventQueue.invokeLater(new StatusTextTask(this, state));
    }

    @Override
    public final void onFileSaved() {
        EventQueue.invokeLater(new NoOpTask(this));
    }

    public static String formatTime(long seconds) {
        // Under an hour only minutes and seconds are shown: 125 s picks argument 2 (2) and
        // argument 5 (5), giving "2:05"; 3725 s picks arguments 1, 3 and 5 (1, 2, 5), giving
        // "1:02:05".
        final String pattern = (seconds < 3600L) ? "%2$d:%5$02d" : "%1$d:%3$02d:%5$02d";
        // The Formatter appends into formatBuffer, so clearing it first keeps earlier results out
        // of the returned string.
        formatBuffer.setLength(0);
        // Positional args: hours, total minutes, minute of hour, total seconds, second of minute
        formatArgs[0] = seconds / 3600L;
        formatArgs[1] = seconds / 60L;
        formatArgs[2] = seconds / 60L % 60L;
        formatArgs[3] = seconds;
        formatArgs[4] = seconds % 60L;
        return formatter.format(pattern, formatArgs).toString();
    }

    static String decodeBase64(String str) throws UnsupportedEncodingException {
        // The decoded bytes are read as UTF-8 text.
        return new String(Base64Codec.decode(str, 0), "UTF-8");
    }

    /**
     * Returns true only when the license file parses as JSON, all six fields are present, the SKU
     * field matches the expected value ignoring case, and the RSA signature verifies. Any
     * exception, such as a missing file, a missing field or a malformed signature, makes it return
     * false.
     */
    static boolean hasValidLicense() {
        try {
            JSONObject licenseJson = (JSONObject)JSONValue.parse(new FileReader(licenseKeyFile()));
            final byte[] email = ((String)licenseJson.get(decodeBase64("ZW1haWw=")) ).getBytes("UTF-8");
            final String orderIdStr = (String)licenseJson.get(decodeBase64("b3JkZXJJZA=="));
            final byte[] orderId = orderIdStr.getBytes("UTF-8");
            final String orderSkuStr = (String)licenseJson.get(decodeBase64("b3JkZXJTa3U="));
            final byte[] orderSku = orderSkuStr.getBytes("UTF-8");
            final byte[] orderIp = ((String)licenseJson.get(decodeBase64("b3JkZXJJcA=="))).getBytes("UTF-8");
            final byte[] orderDate = ((String)licenseJson.get(decodeBase64("b3JkZXJEYXRl"))).getBytes("UTF-8");
            final byte[] signature = Base64Codec.decode((String)licenseJson.get(decodeBase64("c2lnbmF0dXJl")), 0);
            if (!orderSkuStr.equalsIgnoreCase(decodeBase64("bWFjX3JlY29yZGVy"))) {
                return false;
            }
            // Modulus and exponent are hex strings parsed with radix 16 to build the public key.
            final BigInteger modulus = new BigInteger(decodeBase64("QThGOTdGQzM0NDY2NUE1Qjg5MzBGRTE3OTg0Mjc2QUEwQTRGMEY1NkJDRUU5NTM0NTg1MjVEODRDM0IzRkE2MkM3MDU5QTZDQ0FGNTcwRDk5RkRDNTVENjUwM0ZBNTRCODJBMDFFNjY5OUYwQzUyQUUxMERFNzE4REY4QzlBNkZGNjM3NDUwRjY2RTdGQjc3RDZFOTZEQjBFOUE2NDhBMUI5MjcwOTI1RUFCMTJCNjBGNUY2NzdFN0ExOTNBREQwMjY2OTYwNjc2MjJGNTZDMkREODExMEZBNzY5ODc1ODgxNkZDQzE1MTdFQ0JBM0YwQzQxRDU3NTREQkU0Qzg2RTRDNDgwODVEOTk2QUUwNkY1OTE5MzNDNzlCRTY4MDlDQTVCN0FDREM3M0REMzA4NTg5MzBFNUFGQUJGNjkwOTNFNzg1RDFEMTgzQjQ1MzU0M0YwOEEyMjUwODdBM0I3QzJENkYxREIzMzBBMDEyREM4ODczN0I3RUY4OUIzNEIzRERCNzhDRDVBMEY3Q0VFOTIyNjc3QTc2NjI3NTA0NTFBN0VDQUY4Qzg0MDY1QjVDMDI3RTNGQUExNEZCNzA2NDQwNjFFMDk0RjIxMTQwMDhEQzYxOTU1NkM0NkUzOUU0QjdFN0M0QUNCRDY3OTlBMDY2MzRBODc4NjZCQTk4NzM="), 16);
            final BigInteger exponent = new BigInteger(decodeBase64("MTAwMDE="), 16);
            KeyFactory keyFactory = KeyFactory.getInstance(decodeBase64("UlNB"));
            final PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Signature sig = Signature.getInstance(decodeBase64("U0hBNTEyd2l0aFJTQS9QU1M="));
            sig.initVerify(publicKey);
            // The fields are fed in the order email, order id, SKU, date, IP, which differs from
            // the order they are read; verification only succeeds if the same byte sequence was
            // signed, so this order must not change.
            sig.update(email, 0, email.length);
            sig.update(orderId, 0, orderId.length);
            sig.update(orderSku, 0, orderSku.length);
            sig.update(orderDate, 0, orderDate.length);
            sig.update(orderIp, 0, orderIp.length);
            final boolean valid = sig.verify(signature);
            // A valid license without the marker file starts a background report of the order id;
            // until a report succeeds, every launch with a valid license starts a new one.
            if (valid && !hasLicenseRok()) {
                final String orderIdStr1 = orderIdStr;
                final UnlockReporterThread reportThread = new UnlockReporterThread(orderIdStr1);
                reportThread.start();
            }
            return valid;
        }
        catch (Exception ex) {
            return false;
        }
    }

    static File licenseRokFile() throws UnsupportedEncodingException {
        return new File(appSupportDirectory() + File.separator + decodeBase64("bGljZW5zZS5yb2s="));
    }

    /**
     * Only the marker file's existence counts, and any error while building its path is treated as
     * absent.
     */
    private static boolean hasLicenseRok() {
        try {
        	final File file = licenseRokFile();
			return file.exists();
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Each line is split at the first ':' or '=' along with the whitespace around it; the limit of
     * 2 keeps later separators in the value, so "hw.model: X" maps "hw.model" to "X". Lines
     * without a separator are skipped, and a repeated key keeps its last value.
     */
    private static HashMap parseKeyValues(Reader reader) throws IOException {
        HashMap map = new HashMap();
        BufferedReader buffer = new BufferedReader(reader);
        String line;
        while ((line = buffer.readLine()) != null) {
            String[] parts = line.split("\\s*[\\:\\=]\\s*", 2);
            if (parts.length == 2) {
                map.put(parts[0], parts[1]);
            }
        }
        return map;
    }

    /**
     * Returns null when the command cannot start or its output cannot be read; the process is
     * destroyed once the output has been parsed.
     */
    private static HashMap runCommand(String... command) {
    	try {
    		Process process = Runtime.getRuntime().exec(command);
	        try (Reader output = new InputStreamReader(process.getInputStream(), "UTF-8")) {
	            return parseKeyValues(output);
	        } finally {
	            process.destroy();
	        }
    	} catch (IOException e) {
    		return null;
    	}
    }

    /**
     * Reads in 1 KB chunks until end of stream and returns everything read, which is an empty
     * array for an empty stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final byte[] buffer = new byte[1024];
        int bytesRead;

        final ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream(1024);
        while ((bytesRead = in.read(buffer)) != -1) {
            arrayOutput.write(buffer, 0, bytesRead);
        }
        return arrayOutput.toByteArray();
    }

    /**
     * Returns true only when the server answers HTTP 200; encoding, URL, connection and read
     * failures all return false. Fixed-length streaming sends the exact body size, and both
     * connect and read time out after 30 s.
     */
    private static boolean postJson(String urlString, String contentType, String data) {
    	byte[] bytes = null;
    	try {
            bytes = data.getBytes("UTF-8");
    	} catch (Exception e) {
    		return false;
    	}

		URL url = null;
        try {
			url = new URL(urlString);
		} catch (MalformedURLException e1) {
    		return false;
		}

        HttpURLConnection conn = null;
        InputStream responseStream = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            BufferedOutputStream out = null;
            try
            {
                out = new BufferedOutputStream(conn.getOutputStream());
                out.write(bytes);
                out.flush();
            }
            finally
            {
                try
                {
                    out.close();
                }
                catch (Exception ex) {}
            }
            responseStream = new BufferedInputStream(conn.getInputStream());
        }
        catch (IOException ex2)
        {
            // A null connection here means openConnection itself failed, so there is nothing to
            // read or disconnect.
            if (conn == null) {
                return false;
            }
            // For error statuses the error body is kept so it can be read and closed like a normal
            // response.
            final InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                responseStream = new BufferedInputStream(errorStream);
            }
        }
        catch (Exception ex3)
        {
            if (conn != null) {
                conn.disconnect();
            }
            return false;
        }
        try
        {
            final int responseCode = conn.getResponseCode();
            if (responseStream != null) {
                // The body is read fully only to drain it; its content is not used.
                readAll(responseStream);
            }
            return responseCode == HttpURLConnection.HTTP_OK;
        }
        catch (Exception ex4) {
            return false;
        }
        finally
        {
            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                }
                catch (Exception ex5) {}
            }
            // The connection is always disconnected here, including when reading the status
            // throws.
            conn.disconnect();
        }
    }

    static void handleClick(AirPlayRecorder owner) {
        try {
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI("https://store.example/store/items/mac_recorder"));
        } catch (Exception e) {
            AudioPacketHandler.error("App", "Error launching web browser: " + e);
        }
    }

    // Shows the latest reported position and (re)starts the one-second ticker.
    static void refreshTimeDisplay(AirPlayRecorder owner) {
        if (owner.updateTimeVisibility()) {
            owner.elapsedLabel.setText(formatTime(owner.positionSeconds));
            owner.remainingLabel.setText("-" + formatTime(owner.durationSeconds - owner.positionSeconds));
            // Progress is in thousandths of the track: position 30 with duration 120 gives 30 *
            // 1000 / 120 = 250. The duration is nonzero here because updateTimeVisibility returned
            // true.
            final long progress = owner.positionSeconds * 1000L / owner.durationSeconds;
            owner.progressBar.setValue((int)progress);
            // Restarting an existing ticker makes the next tick fall one full second after the
            // latest report.
            if (owner.ticker != null) {
                owner.ticker.restart();
                return;
            }
            owner.ticker = new Timer(1000, new ElapsedTimerListener(owner));
            owner.ticker.start();
        }
    }

    // Reports the unlock once; on success the marker file keeps it from being sent again.
    static void reportUnlock(String message) throws IOException {
        // The event carries a type, the given message, a one-element tags list and, when sysctl
        // reports one, a device object with the hardware model.
        final HashMap event = new HashMap();
        event.put("type", decodeBase64("VW5sb2NrZWQ="));
        event.put("message", message);

        final ArrayList tags = new ArrayList();
        tags.add(decodeBase64("TGljZW5zZQ=="));
        event.put("tags", tags);

        String deviceModel = null;
        final HashMap sysModelMap = runCommand("/usr/sbin/sysctl", "hw.model");
        if (sysModelMap != null) {
            deviceModel = (String)sysModelMap.get("hw.model");
        }
        // A model that is null or empty leaves the device entry out.
        if (!AudioPacketHandler.isEmpty(deviceModel)) {
            final HashMap device = new HashMap();
            device.put("model", deviceModel);
            event.put("device", device);
        }
        final String jsonString = JSONValue.toJSONString(event);
        // The marker file is created only after an HTTP 200, so a failed post is tried again on
        // the next launch with a valid license.
        if (postJson(decodeBase64("aHR0cDovL21lbnRhdC5kb3VibGV0d2lzdC5jb20vdHJhY2svQWlyUGxheVJlY29yZGVy"), "application/json", jsonString)) {
            licenseRokFile().createNewFile();
        }
    }
}
