/*
 * Sends every mouse release into AirPlayRecorder.handleClick for its window; other mouse events
 * keep MouseAdapter's empty defaults.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseReleaseHandler extends MouseAdapter {

    private AirPlayRecorder window;

    MouseReleaseHandler(AirPlayRecorder window) {
        this.window = window;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        AirPlayRecorder.handleClick(this.window);
    }
}
