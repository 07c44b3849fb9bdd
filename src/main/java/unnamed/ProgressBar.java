/*
 * Draws a red bar filling value out of a fixed maximum of 1000 of the component's width.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public final class ProgressBar extends JComponent {

    private int maximum;
    private int value;

    public ProgressBar() {
        this.maximum = 1000;
        this.value = 0;
    }

    public final void setValue(int value) {
        this.value = value;
        this.repaint();
    }

    @Override
    protected final void paintComponent(Graphics g) {
        int width;
        int height;
        width = this.getWidth();
        height = this.getHeight();
        g.setColor(new Color(217,28,51));
        // Float division avoids truncating to zero: value 250 on a 400-pixel width fills
        // 250/1000*400 = 100 pixels.
        g.fillRect(0, 0, (int)((float)this.value/this.maximum*width), height);
    }
}
