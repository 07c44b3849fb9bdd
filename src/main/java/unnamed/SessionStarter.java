package unnamed;

/**
 * Starts the session and serves it on the thread it runs on.
 */
final class SessionStarter implements Runnable {

    private RaopSession session;

    SessionStarter(RaopSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Blocks this thread until stop closes the RTSP port, or returns at once if the port can't
        // open.
        this.session.start();
    }
}
