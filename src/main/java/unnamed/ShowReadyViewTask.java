/*
 * Switches the owner's display back to the ready view, stopping the ticker first if one exists.
 */
package unnamed;

final class ShowReadyViewTask implements Runnable {

	private AirPlayRecorder owner;

	ShowReadyViewTask(AirPlayRecorder owner) {
		this.owner = owner;
	}

	public final void run() {
		if (this.owner.ticker != null) {
			this.owner.ticker.stop();
		}
		this.owner.readyPanel.setVisible(true);
		this.owner.playingPanel.setVisible(false);
	}
}
