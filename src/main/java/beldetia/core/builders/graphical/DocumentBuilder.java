package beldetia.core.builders.graphical;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;

import java.awt.Font;

/**
 * Builds a document: its main structure, whose builder the document builder creates, and its
 * graphics objects.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface DocumentBuilder<A, B> {

    /**
     * Creates the builder of the main molecule.
     *
     * @return the builder
     */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    /**
     * Creates the builder of the main reaction.
     *
     * @return the builder
     */
    ReactionBuilder<A, B> createReactionBuilder();

    /**
     * Creates the builder of the main Markush structure around its built root.
     *
     * @param root the root molecule or reaction
     * @return the builder
     */
    MarkushStructureBuilder<A, B> createMarkushStructureBuilder(StructureForBuilder root);

    /**
     * Creates the builder of a graphics object.
     *
     * @param type the kind of the object
     * @return the builder
     */
    GraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects type);

    /**
     * Creates the builder of a text box.
     *
     * @return the builder
     */
    TextBoxBuilder createTextBoxBuilder();

    /**
     * @param font the font of the atom labels
     */
    void setDefaultFontType(Font font);

    /**
     * Finishes the document.
     *
     * @return the document
     */
    DocumentForBuilder construct();
}
