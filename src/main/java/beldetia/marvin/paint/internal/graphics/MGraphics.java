package beldetia.marvin.paint.internal.graphics;

import java.awt.Graphics2D;

/**
 * A piece of a drawing that can paint itself.
 */
public interface MGraphics {

    void paint(Graphics2D g);
}
