/*
 * Runs on the event thread after a valid license is installed, hiding the main and recording demo
 * banners and skipping any that were never created.
 */
package unnamed;

final class OpenFilesTask implements Runnable {

    private OpenFilesListener listener;

    OpenFilesTask(OpenFilesListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (this.listener.window.demoBannerMain != null) {
            this.listener.window.demoBannerMain.setVisible(false);
        }

        if (this.listener.window.demoBannerRecording != null) {
            this.listener.window.demoBannerRecording.setVisible(false);
        }
    }
}
