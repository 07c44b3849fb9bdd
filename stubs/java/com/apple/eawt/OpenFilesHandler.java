package com.apple.eawt;

/**
 * Stand-in for the macOS application host's handler of files opened with the app.
 */
public interface OpenFilesHandler {
    void openFiles(AppEvent.OpenFilesEvent event);
}
