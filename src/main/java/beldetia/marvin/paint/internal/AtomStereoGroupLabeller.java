/*
 * Writes an atom's stereo group into its extra label: type 2 gives "or" plus the group number,
 * type 3 gives "and" plus the number, any other nonzero type gives "abs", each ending with a
 * semicolon.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

class AtomStereoGroupLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(final MolAtom atom) {
        return atom.getStereoGroupType() != 0;
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int counter) {
        int stereoGroupType = atom.getStereoGroupType();
        // Type zero is also filtered by isVisible; this check keeps a direct call from appending
        // anything for an atom without a group.
        if (stereoGroupType != 0) {
            String stereoInfo;
            if (stereoGroupType == 2) {
                stereoInfo = "or" + atom.getStereoGroupNumber();
            } else if (stereoGroupType == 3) {
                stereoInfo = "and" + atom.getStereoGroupNumber();
            } else {
                stereoInfo = "abs";
            }
            sb.append(stereoInfo).append(';');
        }

    }

    @Override
    public void setMol(MoleculeGraph mol) {
    }
}
