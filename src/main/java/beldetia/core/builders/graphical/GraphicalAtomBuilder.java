package beldetia.core.builders.graphical;

import beldetia.core.builders.AtomBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * An atom builder that also sets how the atom is drawn.
 *
 * @param <A> the type of the built atom
 */
public interface GraphicalAtomBuilder<A> extends AtomBuilder<A> {

    void setColor(Color color);

    void setFont(Font font);
}
