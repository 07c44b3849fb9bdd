package com.apple.eawt;

/**
 * Stand-in for the macOS application host's quit handler.
 */
public interface QuitHandler {
    void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response);
}
