package beldetia.struc.builders;

import beldetia.core.builders.AminoAcidBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Builds a contracted amino acid as an {@link AminoAcidSgroup}.
 */
public class DefaultAminoAcidBuilder extends DefaultAbbreviationBuilder implements AminoAcidBuilder<MolAtom, MolBond> {

    /**
     * @param document the document holding the atom and bond sets
     */
    public DefaultAminoAcidBuilder(MDocument document) {
        super(new AminoAcidSgroup(new Molecule()), document);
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
