/*
 * Turns a status number into a label text and writes that text, followed by a colon, to the
 * owner's recording label.
 */
package unnamed;

final class StatusTextTask implements Runnable {

    private int statusCode;
    private AirPlayRecorder owner;

    StatusTextTask(AirPlayRecorder owner, int statusCode) {
        this.owner = owner;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        String statusText = "Unknown Status";
        // The code is shifted down by one before the lookup. Code 2 reads slot 1 and gives
        // "Recording". Code 1 reads slot 0, matches no case and leaves "Unknown Status". Codes
        // below 1 or above 9 fall outside the nine-slot table and throw.
        switch (StatusIndexMap.statusIndexMap[this.statusCode - 1]) {
            case 1: {
                statusText = "Recording";
                break;
            }
            case 2: {
                statusText = "Skipping (already recorded)";
                break;
            }
            // Two table values share the bad WiFi text.
            case 3:
            case 4: {
                statusText = "Skipping (bad WiFi signal)";
                break;
            }
            case 5: {
                statusText = "Skipping (bad length)";
                break;
            }
            case 6: {
                statusText = "Skipping (cancelled)";
                break;
            }
            case 7: {
                statusText = "Skipping (mid track)";
                break;
            }
            case 8: {
                statusText = "Skipping (too short)";
                break;
            }
        }
        this.owner.recordingLabel.setText(statusText + ":");
    }
}
