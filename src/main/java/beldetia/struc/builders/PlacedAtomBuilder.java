package beldetia.struc.builders;

import java.awt.Color;
import java.awt.Font;

/**
 * The place, colour and font that an atom builder gives the atom it adds.
 */
abstract class PlacedAtomBuilder {

    double x;
    double y;
    Color color;
    Font font;

    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
