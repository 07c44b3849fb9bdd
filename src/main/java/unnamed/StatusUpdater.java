package unnamed;

/**
 * Swaps the ready panel for the playing panel and fills both labels; meant for the event thread.
 */
final class StatusUpdater implements Runnable {

    private AirPlayRecorder window;
    private String firstText;
    private String secondText;

    StatusUpdater(AirPlayRecorder window, String firstText, String secondText) {
        this.window = window;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        this.window.readyPanel.setVisible(false);
        this.window.playingPanel.setVisible(true);
        this.window.songTitleLabel.setText(this.firstText);
        this.window.stationLabel.setText(this.secondText);
    }
}
