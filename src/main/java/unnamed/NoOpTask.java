/*
 * A task that keeps no reference to its owner and does nothing when run.
 */
package unnamed;

final class NoOpTask implements Runnable {
    NoOpTask(AirPlayRecorder owner) {
    }
    
    @Override
    public void run() {
    }
}
