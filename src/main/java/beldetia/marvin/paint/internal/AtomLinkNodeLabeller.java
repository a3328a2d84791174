/*
 * Marks link-node atoms, those whose maximum repetition count is not one, by appending their
 * repetition range to the extra label; for minimum 1 and maximum 3 it appends "(L1-3);".
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomLinkNodeLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        return atom.getMaxRepetitions() != 1;
    }

    @Override
    public void setMol(final MoleculeGraph graph) {
    }

    @Override
    public void appendLabel(StringBuilder m, MolAtom atom, int counter) {
        m.append("(L");
        m.append(atom.getMinRepetitions());
        m.append('-');
        m.append(atom.getMaxRepetitions());
        m.append(");");
    }

}
