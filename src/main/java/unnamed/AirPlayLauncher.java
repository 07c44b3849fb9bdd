/*
 * Runnable that constructs the recorder window; main posts it to the event thread.
 */
package unnamed;

final class AirPlayLauncher implements Runnable {

    @Override
    public final void run() {
        new AirPlayRecorder();
    }
}
