package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Any mouse release, whatever the button, triggers the shared click handler.
 */
final class MouseReleaseListener extends MouseAdapter {

    private AirPlayRecorder2 window;

    MouseReleaseListener(AirPlayRecorder2 window) {
        this.window = window;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        AirPlayRecorder2.handleClick(this.window);
    }
}
