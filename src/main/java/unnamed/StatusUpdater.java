/*
 * Switches the window from its ready panel to its playing panel and shows the title and artist
 * strings captured at construction; since it changes Swing components it belongs on the event
 * thread.
 */
package unnamed;

final class StatusUpdater implements Runnable {

    private AirPlayRecorder window;
    private String titleText;
    private String artistText;

    StatusUpdater(AirPlayRecorder window, String titleText, String artistText) {
        this.window = window;
        this.titleText = titleText;
        this.artistText = artistText;
    }

    @Override
    public final void run() {
        this.window.readyPanel.setVisible(false);
        this.window.playingPanel.setVisible(true);
        this.window.songTitleLabel.setText(this.titleText);
        this.window.artistLabel.setText(this.artistText);
    }
}
