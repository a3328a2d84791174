/*
 * Maps a fraction in [0, 1] to one of a fixed number of colors, either a single flat color or a
 * linear gradient between two colors. The gradient table is built lazily on the first getColor
 * call; after that the endpoint colors are dropped and only the table is kept.
 */
package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.io.Serializable;

public class Shades implements Serializable {

    private static final long serialVersionUID = 1261126851166546916L;
    private Color startColor;
    private Color endColor;
    private int steps;
    private Color[] colors;

    /**
     * End color comes first and start color second; getColor(0) returns startColor.
     */
    public Shades(Color endColor, Color startColor, int steps){
        this.endColor=endColor;
        this.startColor=startColor;
        this.steps=steps;
    }
    public Shades(Color flatColor) {
        colors = new Color[1];
        colors[0] = flatColor;
    }

    //between 0 and 1
    public Color getColor(double i){
        // Subtracting .01 keeps i = 1 inside the table: with 5 steps, 1.0 gives index 4 and 0.5
        // gives 2. A flat Shades has steps 0, so any i in [0, 1] gives index 0.
        int i2 = (int)(i * (steps-.01));
        if (colors == null) {
            colors = new Color[steps];
            Color startColor = this.startColor;
            Color endColor = this.endColor;
            int srcR = startColor.getRed();
            int srcG = startColor.getGreen();
            int srcB = startColor.getBlue();
            int dstR = endColor.getRed();
            int dstG = endColor.getGreen();
            int dstB = endColor.getBlue();

            double base;
            int n = colors.length-1;
            colors[0] = startColor;
            colors[n] = endColor;
            for (int j=1; j<n; ++j) {
                base = j/(double)n;
                // Each component is interpolated linearly and rounded: red from 0 to 255 over 4
                // steps gives 0, 85, 170, 255.
                colors[j] = new Color((int)(srcR+base*(dstR-srcR) + 0.5),
                                      (int)(srcG+base*(dstG-srcG) + 0.5),
                                      (int)(srcB+base*(dstB-srcB) + 0.5));
            }
            // The endpoints are not read again, because this branch is skipped once colors is
            // non-null.
            this.startColor = null;
            this.endColor = null;
        }
        return colors[i2];
    }
}
