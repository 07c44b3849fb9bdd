package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ElapsedTimerListener implements ActionListener {

    private AirPlayRecorder2 owner;

    ElapsedTimerListener(AirPlayRecorder2 owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(final ActionEvent ev) {
        final long currentTimeSeconds = this.owner.positionSeconds + (System.currentTimeMillis() - this.owner.startTimeMillis) / 1000L;
        if (currentTimeSeconds > this.owner.durationSeconds || !this.owner.updateTimeVisibility()) {
            return;
        }
        this.owner.elapsedLabel.setText(AirPlayRecorder2.formatTime(currentTimeSeconds));
        this.owner.remainingLabel.setText("-" + AirPlayRecorder2.formatTime(this.owner.durationSeconds - currentTimeSeconds));
        // Same thousandths scale as refreshTimeDisplay.
        final long progress = 1000L * currentTimeSeconds / this.owner.durationSeconds;
        this.owner.progressBar.setValue((int)progress);
    }
}
