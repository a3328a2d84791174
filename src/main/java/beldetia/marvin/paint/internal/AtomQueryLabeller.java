/*
 * Adds an atom's query label, ended by a semicolon, to its extra label text, and strips valence
 * terms from it when valence display is turned off.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomQueryLabeller extends AtomLabelProp {

    /**
     * Set through setCommon; while it is null, appendLabel keeps valence terms in the label.
     */
    MolPainterCommon common;

    @Override
    public boolean isVisible(MolAtom atom) {
        return !atom.getQueryLabel().isEmpty();
    }

    @Override
    public void setMol(final MoleculeGraph graph) {
    }

    @Override
    public void appendLabel(StringBuilder m, MolAtom atom, int counter) {
        String queryLabel = atom.getQueryLabel();
        if (common != null && !common.isValencePropertyVisible()) {
            // Removes valence tokens such as "v3;", then tidies the separators left behind:
            // "(v2;x)" and "(x;v2)" both become "(x)", and "(v2)" disappears with its trailing
            // semicolon.
            queryLabel = queryLabel.replaceAll("v[0-9]{1,2};{0,1}", "")
                    .replaceAll("\\(;", "\\(").replaceAll(";\\)", "\\)")
                    .replaceAll("\\(\\);{0,1}", "");
        }
        m.append(queryLabel);
        m.append(';');
    }

    public void setCommon(MolPainterCommon common) {
        this.common = common;
    }
}
