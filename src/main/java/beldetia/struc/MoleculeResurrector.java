package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Class used to reset molecule graph elements states and
 * pointers to their parents.
 */
public class MoleculeResurrector {
    private MoleculeGraph graph;
    private Map atomInfos;
    private Map bondInfos;

    /**
     * Constructor.
     * <p/>
     * Saves the parents and states of the atoms and bonds
     * of the graph union.
     */
    public MoleculeResurrector(MoleculeGraph graph0) {
        // Uses the graph union so that atoms and bonds of every member graph are saved, not only
        // those of graph0.
        this.graph = graph0.getGraphUnion();
        atomInfos = new HashMap();
        for (int i = 0; i < graph.getAtomCount(); ++i) {
            MolAtom atom = graph.getAtom(i);
            // Elements without a parent are not recorded, and resurrect() leaves them as they are.
            if (atom.getParent() != null) {
                atomInfos.put(atom, new ObjectInfo(atom.getParent(),
                        atom.state));
            }
        }
        bondInfos = new HashMap();
        for (int i = 0; i < graph.getBondCount(); ++i) {
            MolBond bond = graph.getBond(i);
            if (bond.getParent() != null) {
                bondInfos.put(bond, new ObjectInfo(bond.getParent(),
                        bond.getState()));
            }
        }
    }

    /**
     * Restores the saved parents and states of the atoms and bonds.
     */
    public void resurrect() {
        // The saved data is not cleared, so calling this again restores the same values.
        ObjectInfo info;
        for (int i = 0; i < graph.getAtomCount(); ++i) {
            MolAtom atom = graph.getAtom(i);
            info = (ObjectInfo) atomInfos.get(atom);
            if (info != null) {
                atom.parentGraph = info.parent;
                atom.state = info.state;
            }
        }

        for (int i = 0; i < graph.getBondCount(); ++i) {
            MolBond bond = graph.getBond(i);
            info = (ObjectInfo) bondInfos.get(bond);
            if (info != null) {
                bond.setParentGraph(info.parent);
                bond.setState(info.state);
            }
        }
    }

    /**
     * Helper class to store the elements data.
     */
    private class ObjectInfo {
        public CGraph parent;
        public int state;

        ObjectInfo(CGraph parent0, int state0) {
            parent = parent0;
            state = state0;
        }
    }
}
