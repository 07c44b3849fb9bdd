/*
 * On each action event, adds the seconds since playback started to the stored start position, then
 * refreshes the elapsed and remaining time labels and the progress bar on the owner.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ElapsedTimerListener implements ActionListener {

    private AirPlayRecorder owner;

    ElapsedTimerListener(AirPlayRecorder owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(final ActionEvent ev) {
        // Only whole seconds since the start time are added to the stored position: position 30
        // with 2500 ms gone gives 30 + 2 = 32.
        final long currentTimeSeconds = this.owner.positionSeconds + (System.currentTimeMillis() - this.owner.startTimeMillis) / 1000L;
        if (currentTimeSeconds > this.owner.durationSeconds || !this.owner.updateTimeVisibility()) {
            return;
        }
        this.owner.elapsedLabel.setText(AirPlayRecorder.formatTime(currentTimeSeconds));
        this.owner.remainingLabel.setText("-" + AirPlayRecorder.formatTime(this.owner.durationSeconds - currentTimeSeconds));
        // Progress is in thousandths of the duration: 32 of 200 seconds gives 160.
        final long progress = 1000L * currentTimeSeconds / this.owner.durationSeconds;
        this.owner.progressBar.setValue((int)progress);
    }
}
