package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.struc.BondType;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Molecule}. Contracted abbreviations are built expanded, so that their bonds
 * reach the attachment atoms, and are contracted by {@link #construct()}. Atom and bond styles go
 * to the sets of the given document.
 */
public class DefaultMoleculeBuilder implements MoleculeBuilder<MolAtom, MolBond> {

    protected final Molecule molecule;
    protected final MDocument document;
    private final List<DefaultAbbreviationAtomBuilder> abbreviations = new ArrayList<DefaultAbbreviationAtomBuilder>();

    /**
     * @param molecule the molecule to fill
     * @param document the document holding the atom and bond sets
     */
    public DefaultMoleculeBuilder(Molecule molecule, MDocument document) {
        this.molecule = molecule;
        this.document = document;
    }

    @Override
    public AtomBuilder<MolAtom> createAtomBuilder() {
        return new DefaultAtomBuilder(molecule, document);
    }

    @Override
    public BondBuilder<MolBond> createBondBuilder(MolAtom first, MolAtom second) {
        return new DefaultBondBuilder(molecule, document, first, second);
    }

    /**
     * The end byte belongs to whichever atom stands for an abbreviation.
     */
    @Override
    public BondBuilder<MolBond> createBondBuilder(MolAtom first, MolAtom second, byte firstEnd) {
        return new DefaultBondBuilder(molecule, document, attachmentAtom(first, firstEnd),
                attachmentAtom(second, firstEnd));
    }

    @Override
    public BondBuilder<MolBond> createBondBuilder(MolAtom first, byte firstEnd, MolAtom second, byte secondEnd) {
        return new DefaultBondBuilder(molecule, document, attachmentAtom(first, firstEnd),
                attachmentAtom(second, secondEnd));
    }

    /**
     * While an abbreviation is built expanded, its bonds go to the atom of its attachment point.
     */
    private static MolAtom attachmentAtom(MolAtom atom, int order) {
        if (atom instanceof SgroupAtom && ((SgroupAtom) atom).getSgroup().isExpanded()) {
            SuperatomSgroup sgroup = ((SgroupAtom) atom).getSgroup();
            AttachmentPoint ap = sgroup.getAttachmentPoint(order);
            return ap != null ? ap.getAtom() : sgroup.findAttachAtom();
        }
        return atom;
    }

    @Override
    public AbbreviationAtomBuilder<MolAtom> createAbbrevAtomBuilder(MolAtom abbreviation) {
        return new DefaultAbbreviationAtomBuilder(this, (SgroupAtom) abbreviation);
    }

    /**
     * Called when an abbreviation is placed into the molecule.
     */
    void addAbbreviation(DefaultAbbreviationAtomBuilder abbreviation) {
        molecule.fuse(abbreviation.getSgroup().getParentMolecule());
        abbreviations.add(abbreviation);
    }

    @Override
    public SgroupBuilder<MolAtom, MolBond> createSgroupBuilder(SgroupType type) {
        return new DefaultSgroupBuilder(molecule, type);
    }

    @Override
    public ExpandedAbbreviationBuilder<MolAtom, MolBond> createExpandedAbbreviationBuilder() {
        return new DefaultExpandedAbbreviationBuilder(new SuperatomSgroup(molecule));
    }

    @Override
    public ExpandedAminoAcidBuilder<MolAtom, MolBond> createExpandedAminoAcidBuilder() {
        return new DefaultExpandedAminoAcidBuilder(molecule);
    }

    @Override
    public AttachedDataBuilder<MolAtom> createAttachedDataBuilder() {
        return new DefaultAttachedDataBuilder(molecule, null);
    }

    @Override
    public void addRgroupAttachmentPoint(MolAtom atom, int order, BondType bondType) {
        atom.addRgroupAttachmentPoint(order, bondType.ordinal());
    }

    @Override
    public void setLigandOrder(MolAtom atom, int order, MolAtom ligand) {
        atom.setLigandOrder(order, ligand);
    }

    @Override
    public void setName(String name) {
        molecule.setName(name);
    }

    /**
     * Contracts the abbreviations at their own places and gives the molecule.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T construct() {
        molecule.setDim(2);
        for (DefaultAbbreviationAtomBuilder abbreviation : abbreviations) {
            abbreviation.contract();
        }
        abbreviations.clear();
        return (T) molecule;
    }
}
