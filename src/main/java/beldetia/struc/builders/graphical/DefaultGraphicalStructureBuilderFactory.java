/*
 * Creates the builders that fill one MDocument, and each call returns a new builder. All of them
 * share the document for the styles of atom and bond sets, but only the document builder's
 * structure builders make their result the main molecule graph; the molecule, reaction and Markush
 * builders made here build free-standing structures. Abbreviation and amino acid builders come
 * from here as well, for the structures that abbreviations expand to.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.builders.DefaultAbbreviationBuilder;
import beldetia.struc.builders.DefaultAminoAcidBuilder;
import beldetia.struc.builders.DefaultMarkushStructureBuilder;
import beldetia.struc.builders.DefaultMoleculeBuilder;
import beldetia.struc.builders.DefaultReactionBuilder;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Creates the builders that fill an {@link MDocument}: its main structure, made of
 * {@link MolAtom}s and {@link MolBond}s, its graphics objects and the styles of its atom and bond
 * sets.
 */
public class DefaultGraphicalStructureBuilderFactory implements GraphicalStructureBuilderFactory<MolAtom, MolBond> {

    private final MDocument document;

    /**
     * @param document the document to fill
     */
    public DefaultGraphicalStructureBuilderFactory(MDocument document) {
        this.document = document;
    }

    @Override
    public DocumentBuilder<MolAtom, MolBond> createDocumentBuilder() {
        return new DefaultDocumentBuilder(document);
    }

    @Override
    public MoleculeBuilder<MolAtom, MolBond> createMoleculeBuilder() {
        // Unlike the document builder's version, this builder does not make its molecule the main
        // graph of the document.
        return new DefaultMoleculeBuilder(new Molecule(), document);
    }

    @Override
    public ReactionBuilder<MolAtom, MolBond> createReactionBuilder() {
        return new DefaultReactionBuilder(new RxnMolecule(), document);
    }

    @Override
    public MarkushStructureBuilder<MolAtom, MolBond> createMarkushStructureBuilder(StructureForBuilder root) {
        return new DefaultMarkushStructureBuilder(root, document);
    }

    @Override
    public AbbreviationBuilder<MolAtom, MolBond> createAbbreviationBuilder() {
        // The superatom S-group gets a molecule of its own, so the abbreviation is built apart
        // from any molecule it is later placed in.
        return new DefaultAbbreviationBuilder(new SuperatomSgroup(new Molecule()), document);
    }

    @Override
    public AminoAcidBuilder<MolAtom, MolBond> createAminoAcidBuilder() {
        return new DefaultAminoAcidBuilder(document);
    }
}
