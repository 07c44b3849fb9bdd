/*
 * Polling contract: TaskRunner calls poll repeatedly until its thread is interrupted.
 */
package unnamed;

import java.io.IOException;

interface Poller {
    void poll() throws IOException;
}
