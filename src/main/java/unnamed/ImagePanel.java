/*
 * Paints an image stretched to the component's full size, then fades its lower half into a flat
 * light grey with a vertical gradient; with no image set it falls back to plain JComponent
 * painting.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public final class ImagePanel extends JComponent {

    /**
     * Assigned directly by other classes; while it is null only the default painting happens.
     */
    Image image = null;

    @Override
    protected final void paintComponent(Graphics g) {
        if (this.image == null) {
            super.paintComponent(g);
        } else {
            int width;
            int height;
            int y;
            int h;
            Point2D.Float start;
            Point2D.Float end;
            float[] fractions;
            Color[] colors;
            g.drawImage(this.image, 0, 0, width = this.getWidth(), height = this.getHeight(), null);
            Graphics2D g2 = (Graphics2D)g;
            // fade the lower half of the image into the background colour
            h = height - (y = height/2);
            start = new Point2D.Float(0, y);
            end = new Point2D.Float(0, height);
            fractions = new float[]{0.0f, 1.0f};
            // Alpha runs from 0 to 255 in grey 238, so at height 200 the band goes from clear at
            // y=100 to solid at y=200.
            colors = new Color[]{new Color(238,238,238,0), new Color(238,238,238,255)};
            g2.setPaint(new LinearGradientPaint(start, end, fractions, colors));
            g2.fillRect(0, y, width, h);
        }
    }
}
