/*
 * When the window begins closing, stops the engine if one exists and clears the reference so later
 * code sees no engine.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {

    private AirPlayRecorder window;

    WindowCloseListener(AirPlayRecorder window) {
        this.window = window;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        if (this.window.engine != null) {
            this.window.engine.stop();
            this.window.engine = null;
        }
    }
}
