package com.apple.eio;

/**
 * Stand-in for the macOS host's file manager: there is no application bundle here, so the
 * working directory stands for it and resources are looked up by their plain names.
 */
public class FileManager {
    public static String getPathToApplicationBundle() {
        return System.getProperty("user.dir");
    }
}
