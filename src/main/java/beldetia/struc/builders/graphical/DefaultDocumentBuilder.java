/*
 * Fills an MDocument through builders that all share it for their atom and bond sets. The
 * molecule, reaction and Markush builders are subclasses that make their structure the main
 * molecule graph of the document when their construct() runs, so the last structure constructed is
 * the one the document keeps. Graphics objects and text boxes add themselves to the document in
 * their own add(). construct() only returns the document, holding whatever has been added by then.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.builders.DefaultMarkushStructureBuilder;
import beldetia.struc.builders.DefaultMoleculeBuilder;
import beldetia.struc.builders.DefaultReactionBuilder;
import beldetia.struc.graphics.MFont;

import java.awt.Font;

/**
 * Fills an {@link MDocument}: a structure made by one of its builders becomes the main structure
 * when constructed, and graphics objects are added as they are built.
 */
public class DefaultDocumentBuilder implements DocumentBuilder<MolAtom, MolBond> {

    private final MDocument document;

    /**
     * @param document the document to fill
     */
    public DefaultDocumentBuilder(MDocument document) {
        this.document = document;
    }

    @Override
    public MoleculeBuilder<MolAtom, MolBond> createMoleculeBuilder() {
        return new DefaultMoleculeBuilder(new Molecule(), document) {
            @Override
            public <T> T construct() {
                // The base construct runs first, so the main graph is set only after the
                // abbreviations of the molecule have been contracted.
                T mol = super.construct();
                document.setMainMoleculeGraph(molecule);
                return mol;
            }
        };
    }

    @Override
    public ReactionBuilder<MolAtom, MolBond> createReactionBuilder() {
        return new DefaultReactionBuilder(new RxnMolecule(), document) {
            @Override
            public StructureForBuilder construct() {
                // Here the main graph is set before the base construct sets the dimension; both
                // act on the same reaction object, so the document sees the final state either
                // way.
                document.setMainMoleculeGraph(reaction);
                return super.construct();
            }
        };
    }

    @Override
    public MarkushStructureBuilder<MolAtom, MolBond> createMarkushStructureBuilder(StructureForBuilder root) {
        return new DefaultMarkushStructureBuilder(root, document) {
            @Override
            public MarkushStructureForBuilder construct() {
                // The Markush structure is set as the main graph before the base construct sets
                // its dimension to 2.
                document.setMainMoleculeGraph(markush);
                return super.construct();
            }
        };
    }

    @Override
    public GraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects type) {
        // The type chooses the shape in add(), where the finished object is appended to this
        // document.
        return new DefaultGraphicalObjectBuilder(type, document);
    }

    @Override
    public TextBoxBuilder createTextBoxBuilder() {
        return new DefaultTextBoxBuilder(document);
    }

    @Override
    public void setDefaultFontType(Font font) {
        // atom set 0 holds the default style of the atom labels
        document.setAtomSetFont(0, new MFont(font.getName(), font.getStyle(), font.getSize2D()));
    }

    @Override
    public DocumentForBuilder construct() {
        return document;
    }
}
