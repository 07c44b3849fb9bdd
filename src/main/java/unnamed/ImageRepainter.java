/*
 * Runnable that hands a captured image to the window's overlay panel and requests a repaint so the
 * new image appears.
 */
package unnamed;

import java.awt.image.BufferedImage;

final class ImageRepainter implements Runnable {

    private AirPlayRecorder window;
    private BufferedImage image;

    ImageRepainter(AirPlayRecorder window, BufferedImage image) {
        this.window = window;
        this.image = image;
    }

    @Override
    public final void run() {
        this.window.overlayPanel.image = this.image;
        this.window.overlayPanel.repaint();
    }
}
