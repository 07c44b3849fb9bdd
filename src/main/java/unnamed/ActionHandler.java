/*
 * Forwards every action event to AirPlayRecorder.handleClick for the window given at construction;
 * the event itself is never read.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionHandler implements ActionListener {

    private AirPlayRecorder window;

    ActionHandler(AirPlayRecorder window) {
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AirPlayRecorder.handleClick(this.window);
    }
}
