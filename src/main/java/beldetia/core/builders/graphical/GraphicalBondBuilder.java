package beldetia.core.builders.graphical;

import beldetia.core.builders.BondBuilder;

import java.awt.Color;

/**
 * A bond builder that also sets how the bond is drawn.
 *
 * @param <B> the type of the built bond
 */
public interface GraphicalBondBuilder<B> extends BondBuilder<B> {

    /**
     * How a bond is drawn apart from its stereo.
     */
    enum DisplayMode {
        PLAIN, BOLD, HASHED
    }

    void setDisplayMode(DisplayMode mode);

    void setThickness(double thickness);

    void setColor(Color color);
}
