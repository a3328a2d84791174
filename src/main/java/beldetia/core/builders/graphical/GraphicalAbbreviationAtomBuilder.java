package beldetia.core.builders.graphical;

import beldetia.core.builders.AbbreviationAtomBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * An abbreviation atom builder that also sets how the label is drawn.
 *
 * @param <A> the type of the built atom
 */
public interface GraphicalAbbreviationAtomBuilder<A> extends AbbreviationAtomBuilder<A> {

    void setColor(Color color);

    void setFont(Font font);
}
