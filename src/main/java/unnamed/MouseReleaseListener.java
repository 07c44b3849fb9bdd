/*
 * Treats each mouse release on the component it is attached to as a click on the window by calling
 * AirPlayRecorder.handleClick.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseReleaseListener extends MouseAdapter {

    private AirPlayRecorder window;

    MouseReleaseListener(AirPlayRecorder window) {
        this.window = window;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        AirPlayRecorder.handleClick(this.window);
    }
}
