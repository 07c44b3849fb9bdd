package com.apple.eawt;

/**
 * Stand-in for the macOS application host's answer to a quit request: performing the quit ends
 * the process, as the host would.
 */
public class QuitResponse {
    public void performQuit() {
        System.exit(0);
    }
}
