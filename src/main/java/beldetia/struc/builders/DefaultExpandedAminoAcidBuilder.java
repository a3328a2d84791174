package beldetia.struc.builders;

import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Builds an expanded {@link AminoAcidSgroup} of atoms already in the molecule.
 */
public class DefaultExpandedAminoAcidBuilder extends DefaultExpandedAbbreviationBuilder
        implements ExpandedAminoAcidBuilder<MolAtom, MolBond> {

    /**
     * @param molecule the molecule holding the atoms
     */
    public DefaultExpandedAminoAcidBuilder(Molecule molecule) {
        super(new AminoAcidSgroup(molecule));
    }

    @Override
    public void setOneLetterName(String name) {
        ((AminoAcidSgroup) sgroup).setOneLetterName(name);
    }

    @Override
    public void setThreeLetterName(String name) {
        ((AminoAcidSgroup) sgroup).setThreeLetterName(name);
    }
}
