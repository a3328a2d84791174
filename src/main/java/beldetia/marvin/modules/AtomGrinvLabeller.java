package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels atoms with their graph invariants, so atoms that are equivalent in the structure show
 * the same number. The invariants are computed once per structure, in setMol.
 */
public class AtomGrinvLabeller extends AtomLabelProp {

    private int[] grinv = null;

    @Override
    public boolean isVisible(MolAtom atom) {
        return grinv != null;
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        if (grinv != null && index >= 0 && index < grinv.length) {
            sb.append(grinv[index]).append(';');
        }
    }

    @Override
    public void setMol(MoleculeGraph mol) {
        if (mol == null) {
            grinv = null;
        } else {
            grinv = new int[mol.getAtomCount()];
            mol.getGrinv(grinv);
        }
    }
}
