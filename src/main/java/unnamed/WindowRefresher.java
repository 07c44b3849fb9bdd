package unnamed;

/**
 * Runs refreshTimeDisplay as a posted task so it executes on the event thread.
 */
final class WindowRefresher implements Runnable {

    private AirPlayRecorder2 window;

    WindowRefresher(AirPlayRecorder2 window) {
        this.window = window;
    }

    @Override
    public final void run() {
        AirPlayRecorder2.refreshTimeDisplay(this.window);
    }
}
