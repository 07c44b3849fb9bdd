package unnamed;

import java.awt.EventQueue;

public class AirPlayRecorder {

    /**
     * Startup work is handed to the AWT event thread.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new AirPlayLauncher());
    }
}
