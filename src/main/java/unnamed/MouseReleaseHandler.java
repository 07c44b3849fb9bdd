package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Same behaviour as the other release listener, calling the shared click handler.
 */
final class MouseReleaseHandler extends MouseAdapter {

    private AirPlayRecorder2 window;

    MouseReleaseHandler(AirPlayRecorder2 window) {
        this.window = window;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        AirPlayRecorder2.handleClick(this.window);
    }
}
