package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Changes the atom and bond sets of the molecules in the cells of a view panel, and repaints it.
 * A cell without a molecule is left alone.
 */
public class ViewHandler {

    private final ViewPanel panel;

    ViewHandler(ViewPanel panel) {
        this.panel = panel;
    }

    /**
     * Moves the atoms of one atom set of a molecule into another set.
     *
     * @param panelPos 0-based cell position
     * @param setNum the set whose atoms are moved
     * @param seqnum the set they are moved to
     */
    public void setAtomSetSeq(int panelPos, int setNum, int seqnum) {
        MoleculeGraph mol = getMol(panelPos);
        if (mol != null) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                if (mol.getAtom(i).getSetSeq() == setNum) {
                    mol.getAtom(i).setSetSeq(seqnum);
                }
            }
            panel.repaint();
        }
    }

    /**
     * Puts the bond between two atoms of a molecule into a bond set.
     *
     * @param pos 0-based cell position
     * @param setNum the bond set
     * @param begin 0-based index of one atom of the bond
     * @param end 0-based index of the other atom
     */
    public void setBondSetSeq(int pos, int setNum, int begin, int end) {
        MoleculeGraph mol = getMol(pos);
        if (mol != null && begin >= 0 && end >= 0 && begin < mol.getAtomCount() && end < mol.getAtomCount()) {
            MolBond b = mol.getAtom(begin).getBondTo(mol.getAtom(end));
            if (b != null) {
                b.setSetSeq(setNum);
                panel.repaint();
            }
        }
    }

    /**
     * Puts all bonds of a molecule into a bond set.
     *
     * @param pos 0-based cell position
     * @param bsSeq the bond set
     */
    public void setBondSetSeqAll(int pos, int bsSeq) {
        MoleculeGraph mol = getMol(pos);
        if (mol != null) {
            for (int i = 0; i < mol.getBondCount(); i++) {
                mol.getBond(i).setSetSeq(bsSeq);
            }
            panel.repaint();
        }
    }

    private MoleculeGraph getMol(int pos) {
        MDocument doc = pos >= 0 && pos < panel.getMolCount() ? panel.getDocument(pos) : null;
        return doc != null ? doc.getMainMoleculeGraph() : null;
    }
}
