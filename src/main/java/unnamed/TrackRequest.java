/*
 * Describes one track to record: its metadata, artwork and expected RTP start and end. Volatile
 * fields mark the actual end, completion, and the status reported when the request finishes early.
 */
package unnamed;

import java.util.Map;

// single track recording request
final class TrackRequest {
    public Map<String, String> metadata = null;
    public byte[] artwork = null;
    public long startRtpTime = 0;
    public long endRtpTime = 0;
    public volatile long actualEndRtpTime = 0;
    public volatile boolean finished = false;
    public volatile int status = 7;

    /**
     * Null fields in this request act as wildcards. Each non-null title, artist or album must
     * equal the other map's value, so a request with only minm X matches any map whose minm is X.
     */
    public boolean matchesMetadata(Map<String, String> metadata) {
        String title0 = this.metadata.get("minm");
        String artist0 = this.metadata.get("asar");
        String album0 = this.metadata.get("asal");
        String title1 = metadata.get("minm");
        String artist1 = metadata.get("asar");
        String album1 = metadata.get("asal");

        if (title0 != null && !title0.equals(title1)) {
            return false;
        }
        if (artist0 != null && !artist0.equals(artist1)) {
            return false;
        }
        if (album0 != null && !album0.equals(album1)) {
            return false;
        }
        return true;
    }

    TrackRequest() {
    }
};
