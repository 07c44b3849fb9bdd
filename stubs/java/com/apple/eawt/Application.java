package com.apple.eawt;

/**
 * Stand-in for the macOS application host's Application. It keeps what the program hands it, so
 * a caller playing the host (a test) can quit the app or open files with it.
 */
public class Application {
    private static final Application sharedApplication = new Application();

    public QuitStrategy quitStrategy;
    public QuitHandler quitHandler;
    public OpenFilesHandler openFilesHandler;

    public static Application getApplication() {
        return sharedApplication;
    }

    public void setQuitStrategy(QuitStrategy strategy) {
        this.quitStrategy = strategy;
    }

    public void setQuitHandler(QuitHandler handler) {
        this.quitHandler = handler;
    }

    public void setOpenFileHandler(OpenFilesHandler handler) {
        this.openFilesHandler = handler;
    }
}
