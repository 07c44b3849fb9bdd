/*
 * Runs AirPlayRecorder's static unlock report with the given message on its own thread, so the
 * caller does not wait for it.
 */
package unnamed;

final class UnlockReporterThread extends Thread {

    private String message;

    UnlockReporterThread(final String message) {
        this.message = message;
    }

    public final void run() {
        try {
            // Any exception is swallowed, so a failed report just ends the thread.
            AirPlayRecorder.reportUnlock(this.message);
        }
        catch (Exception ex) {}
    }
}
