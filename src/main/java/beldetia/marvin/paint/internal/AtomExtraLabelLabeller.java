/*
 * Atom label property that is visible when an atom has a non-empty extra label. It appends that
 * label followed by a semicolon; setMol does nothing.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomExtraLabelLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        return null != atom.getExtraLabel() && !atom.getExtraLabel().isEmpty();
    }

    @Override
    public void setMol(MoleculeGraph mol) {
    }

    @Override
    public void appendLabel(StringBuilder builder, MolAtom atom, int atomIndex) {
        builder.append(atom.getExtraLabel()+";");
    }

}
