/*
 * Runs one Poller on the current thread, calling poll in a loop until the thread is interrupted. A
 * SocketException always stops the loop by interrupting the thread, and it is logged unless its
 * message mentions closed. Any other exception is logged and polling continues.
 */
package unnamed;

import java.net.SocketException;

import static unnamed.AudioPacketHandler.errorWithCause;

final class TaskRunner implements Runnable {
    private Poller task = null;
    private String taskName = null;

    public TaskRunner(Poller task, String taskName) {
        this.task = task;
        this.taskName = taskName;
    }

    @Override
    public final void run() {
        Thread taskThread = Thread.currentThread();
        while (taskThread.isInterrupted() == false) {
            try {
                // poll repeatedly until the thread is interrupted
                task.poll();
            } catch (SocketException e) {
                if (e.getMessage().contains("closed") == false) {
                    errorWithCause("RAOPServer", taskName + " thread error", e);
                }
                taskThread.interrupt();
            } catch (Exception e) {
                errorWithCause("RAOPServer", taskName + " thread error", e);
            }
        }
    }
}
