/*
 * Calls processor.nativeProcessEvents(1000) in a loop, holding the object from Salut.getLock,
 * until the running thread is interrupted.
 */
package unnamed;

import com.valreVel.util.Salut;

public final class EventLoop implements Runnable {
    private Salut processor;

    public EventLoop(Salut p) {
        processor = p;
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (!currentThread.isInterrupted()) {
            // The lock is fetched anew each pass and released between calls.
            Object lock = Salut.getLock(processor);
            synchronized (lock) {
               processor.nativeProcessEvents(1000);
            }
        }
    }
}
