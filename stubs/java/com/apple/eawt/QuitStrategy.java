package com.apple.eawt;

/**
 * Stand-in for the macOS application host's quit strategy.
 */
public enum QuitStrategy {
    CLOSE_ALL_WINDOWS
}
