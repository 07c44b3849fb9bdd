package com.apple.eawt;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the macOS application host's events.
 */
public abstract class AppEvent {
    public static class QuitEvent extends AppEvent {
    }

    public static class OpenFilesEvent extends AppEvent {
        private final List<File> files;

        public OpenFilesEvent(List<File> files) {
            this.files = files;
        }

        public List<File> getFiles() {
            return this.files;
        }
    }
}
