package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

/**
 * The less used parts of the SMILES import: reaction SMILES and the stereo of SMARTS bonds whose
 * text holds '/' or '\\'.
 */
class SmilesImportX {

    private SmilesImportX() {
    }

    /**
     * Reads "reactants&gt;agents&gt;products". The arrow positions and the end of the string are
     * the ones findReactionArrows found. Each fragment of a side becomes one component. An
     * R-group molecule gets the reaction as its root; a plain molecule gets all the components.
     */
    static boolean readReaction(SmilesImport imp, String s, Molecule molecule) throws IOException {
        int arrow1 = imp.reactionArrowStart;
        int arrow2 = imp.reactionArrowEnd;
        int end = imp.stringLength;
        String[] sides = {s.substring(0, arrow1), s.substring(arrow1 + 1, arrow2), s.substring(arrow2 + 1, end)};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        RxnMolecule rxn = molecule instanceof RxnMolecule ? (RxnMolecule) molecule : new RxnMolecule();
        rxn.setDim(0);
        boolean absStereo = false;
        boolean cisTransInRing = false;
        for (int k = 0; k < sides.length; k++) {
            if (sides[k].length() == 0) {
                continue;
            }
            Molecule side = new Molecule();
            imp.prescanStereo(sides[k]);
            imp.parseSmiles(sides[k], side);
            absStereo |= side.isAbsStereo();
            cisTransInRing |= imp.needsCisTrans && imp.ringClosureSeen;
            if (rxn != molecule && !(molecule instanceof RgMolecule)) {
                molecule.fuse(side);
                continue;
            }
            Molecule[] fragments = side.findFrags(Molecule.class, MoleculeGraph.FRAG_BASIC);
            for (int n = 0; n < fragments.length; n++) {
                rxn.addComponent(fragments[n], types[k]);
            }
        }
        if (molecule instanceof RgMolecule) {
            // The fields of the record are on the old root.
            MPropertyContainer props = molecule.properties();
            for (String key : props.getKeys()) {
                rxn.properties().set(key, props.get(key));
            }
            ((RgMolecule) molecule).setRoot(rxn);
        }
        molecule.setDim(0);
        molecule.setAbsStereo(absStereo);
        // readMol tests these after the whole string, and the extension follows the products.
        imp.needsCisTrans = cisTransInRing;
        imp.ringClosureSeen = cisTransInRing;
        imp.cxExtensionStart = end < s.length() ? end : 0;
        return true;
    }

    /**
     * bondIndexes maps each character of a bond's text to the index of the bond. A double bond
     * next to a bond whose text holds both '/' and '\\' (as "/,\\") may be either cis or trans.
     */
    static void setQueryBondStereo(MoleculeGraph graph, String s, int[] bondIndexes) {
        int[] directions = new int[graph.getBondCount()];
        for (int k = 0; k < s.length() && k < bondIndexes.length; k++) {
            char c = s.charAt(k);
            if ((c == '/' || c == '\\') && bondIndexes[k] < directions.length) {
                directions[bondIndexes[k]] |= c == '/' ? 1 : 2;
            }
        }
        for (int b = 0; b < directions.length; b++) {
            if (directions[b] != 3) {
                continue;
            }
            MolBond bond = graph.getBond(b);
            MolAtom[] ends = {bond.getAtom1(), bond.getAtom2()};
            for (int e = 0; e < ends.length; e++) {
                for (int n = 0; n < ends[e].getBondCount(); n++) {
                    MolBond neighbor = ends[e].getBond(n);
                    if (neighbor != bond && neighbor.getType() == 2) {
                        neighbor.setStereo2Flags(null, null, 192);
                    }
                }
            }
        }
    }
}
