/*
 * Starts the whole program once in a temporary home directory, then drives its window through the
 * handlers it gives the host application object: opening key files, quitting, closing the window
 * and showing each recording state. Every test shares the same window and frame, and the ones that
 * need an engine swap in their own RaopSession.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.QuitResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class AirPlayRecorderTest {

    static JFrame frame;
    static AirPlayRecorder window;

    @BeforeClass
    public static void startTheProgram() throws Exception {
        // A fresh temporary home keeps the key file and support folder out of the real user's
        // directories; both properties are set before main runs.
        File home = Files.createTempDirectory("recorder-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("ApplicationSupportDirectory", new File(home, "support").getPath());
        AirPlayRecorder.main(new String[0]);
        // main hands the window's construction to the event thread; once that is through, the
        // open-files handler the program handed the host holds the window.
        EventQueue.invokeAndWait(() -> { });
        // The window is reached through the handler the program registered, not through any field
        // of its own.
        window = ((OpenFilesListener) Application.getApplication().openFilesHandler).window;
        frame = (JFrame) SwingUtilities.getWindowAncestor(window.readyPanel);
    }

    /**
     * Recursive: any component that is not a visible button reading "Purchase key" is searched as
     * a container.
     */
    private static int purchaseButtons(Container c) {
        int n = 0;
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && "Purchase key".equals(((JButton) child).getText()) && child.isVisible()) {
                n++;
            } else if (child instanceof Container) {
                n += purchaseButtons((Container) child);
            }
        }
        return n;
    }

    private static void flushEvents() throws Exception {
        // Waiting for an empty task means every event queued before it has been handled.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void startShowsTheReadyViewWithBothDemoBanners() throws Exception {
        flushEvents();
        assertEquals("Northwind AirPlay Recorder", frame.getTitle());
        assertTrue(frame.isVisible());
        assertEquals(480, frame.getContentPane().getWidth());
        assertEquals(570, frame.getContentPane().getHeight());
        assertTrue(window.readyPanel.isVisible());
        assertFalse(window.playingPanel.isVisible());
        assertTrue(window.demoBannerMain.isVisible());
        assertTrue(window.demoBannerRecording.isVisible());
        // Exactly one visible button in each banner.
        assertEquals(1, purchaseButtons(window.demoBannerMain));
        assertEquals(1, purchaseButtons(window.demoBannerRecording));
    }

    @Test
    public void keyFileOpenedWithTheAppIsInstalledAndChecked() throws Exception {
        OpenFilesHandler handler = Application.getApplication().openFilesHandler;
        File installed = AirPlayRecorder.licenseKeyFile();
        // Deleted first, so the exists checks below see only what this test installs.
        installed.delete();
        RaopSession engine = new RaopSession();
        engine.licensed = true;
        window.engine = engine;
        File dir = Files.createTempDirectory("keys").toFile();

        // A file not named like the key file is ignored: nothing is installed and the true set
        // above stays.
        File other = new File(dir, "key.txt");
        Files.write(other.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        handler.openFiles(new AppEvent.OpenFilesEvent(List.of(other)));
        assertFalse(installed.exists());
        assertTrue(engine.licensed);

        // Named like the key file: it is copied over byte for byte even though it fails the check,
        // and the check then clears the licence and keeps both demo banners.
        File badKey = new File(dir, installed.getName());
        byte[] content = "{\"note\": \"not signed\"}".getBytes(StandardCharsets.UTF_8);
        Files.write(badKey.toPath(), content);
        handler.openFiles(new AppEvent.OpenFilesEvent(List.of(badKey)));
        flushEvents();
        assertTrue(installed.exists());
        assertEquals(new String(content, StandardCharsets.UTF_8), Files.readString(installed.toPath()));
        assertFalse(engine.licensed);
        assertTrue(window.demoBannerMain.isVisible());
        assertTrue(window.demoBannerRecording.isVisible());
    }

    @Test
    public void quitStopsTheEngineAndQuits() throws Exception {
        RaopSession engine = RecordingTest.session(null);
        window.engine = engine;
        boolean[] quit = new boolean[1];
        Application.getApplication().quitHandler.handleQuitRequestWith(new AppEvent.QuitEvent(), new QuitResponse() {
            @Override
            public void performQuit() {
                quit[0] = true;
            }
        });
        // performQuit ran inside handleQuitRequestWith, and by then the engine was stopped and
        // dropped.
        assertTrue(quit[0]);
        assertNull(window.engine);
        assertTrue(engine.serverSocket.isClosed());
    }

    @Test
    public void windowClosingStopsTheEngine() throws Exception {
        RaopSession engine = RecordingTest.session(null);
        window.engine = engine;
        // Only the program's own WindowCloseListener is called, not the other listeners the frame
        // holds.
        for (WindowListener l : frame.getWindowListeners()) {
            if (l instanceof WindowCloseListener) {
                l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        }
        assertNull(window.engine);
        assertTrue(engine.serverSocket.isClosed());
    }

    @Test
    public void statusLineShowsEachState() throws Exception {
        // Indexed by state - 1; states 4 and 5 share one text.
        String[] texts = {"Unknown Status", "Recording", "Skipping (already recorded)", "Skipping (bad WiFi signal)",
            "Skipping (bad WiFi signal)", "Skipping (bad length)", "Skipping (cancelled)", "Skipping (mid track)", "Skipping (too short)"};
        for (int state = 1; state <= 9; state++) {
            window.onState(state);
            flushEvents();
            // The label shows the state's text followed by a colon.
            assertEquals(texts[state - 1] + ":", window.recordingLabel.getText());
        }
    }

    @Test
    public void formatTimeShowsMinutesUnderAnHourAndHoursOver() {
        // 125 s is 2 min 5 s, seconds padded to two digits; 3725 s is 1 h 2 min 5 s, with the
        // minutes padded as well.
        assertEquals("2:05", AirPlayRecorder.formatTime(125));
        assertEquals("1:02:05", AirPlayRecorder.formatTime(3725));
    }
}
