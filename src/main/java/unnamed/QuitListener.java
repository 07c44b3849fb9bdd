/*
 * Handles an application quit request by stopping the owner's engine, if one is running, and then
 * letting the quit go ahead.
 */
package unnamed;

import com.apple.eawt.AppEvent;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

final class QuitListener implements QuitHandler {

    private AirPlayRecorder owner;

    QuitListener(AirPlayRecorder owner) {
        this.owner = owner;
    }

    @Override
    public final void handleQuitRequestWith(final AppEvent.QuitEvent ev, final QuitResponse response) {
        if (this.owner.engine != null) {
            this.owner.engine.stop();
            // Clearing the field means a later quit request finds no engine and skips the stop.
            this.owner.engine = null;
        }
        response.performQuit();
    }
}
