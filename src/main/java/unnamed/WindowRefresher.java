package unnamed;

/**
 * Runs refreshTimeDisplay as a posted task so it executes on the event thread.
 */
final class WindowRefresher implements Runnable {

    private AirPlayRecorder window;

    WindowRefresher(AirPlayRecorder window) {
        this.window = window;
    }

    @Override
    public final void run() {
        AirPlayRecorder.refreshTimeDisplay(this.window);
    }
}
