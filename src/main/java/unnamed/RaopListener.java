package unnamed;

import java.util.Map;

/**
 * Session callbacks; onState receives the same integer states the worker passes to setState.
 */
public interface RaopListener {

    /**
     * indicates that an audio stream has started playing
     */
    void onStart();

    /**
     * progress callback
     *
     * @param position seconds elapsed in the track
     * @param length   the track's length in seconds
     */
    void onProgress(long position, long length);

    /**
     * raw metadata update
     *
     * @param metadata a map with string keys such as `minm`, `asar`, `asal`, `asgn`
     */
    void onMetadata(Map<String, String> metadata);

    /**
     * raw artwork update
     *
     * @param bitmap image data
     */
    void onArtwork(byte[] bitmap);

    /**
     * called whenever the status of the currently active request changes
     */
    void onState(int state);

    /**
     * called after a recording has been saved
     */
    void onFileSaved();
}
