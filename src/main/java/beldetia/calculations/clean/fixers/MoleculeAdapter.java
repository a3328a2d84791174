/*
 * Exposes a MoleculeGraph's graph union through the index-based structure, ring-search, 2D and
 * parity interfaces that the checkers and fixers use. Atoms and bonds are addressed by their
 * position in the union. Each query reads the graph directly, so coordinates changed on the
 * union's atoms appear on the next call.
 */
package beldetia.calculations.clean.fixers;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;

import java.awt.geom.Point2D;
import java.util.BitSet;

public class MoleculeAdapter implements BasicStructure, RingSearch, Structure2D, StructureWithParity {

    /**
     * Holds the graph union rather than the graph passed in, and getMoleculeGraph returns that
     * union.
     */
    private final MoleculeGraph moleculeGraph;
    
    public MoleculeAdapter(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph.getGraphUnion();
    }

    /**
     * @return the graph union <code>MoleculeGraph</code> that backs the adapter
     */
    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

    @Override
    public int getNodeCount() {
        return moleculeGraph.getAtomCount();
    }

    @Override
    public int getConnectionCount() {
        return moleculeGraph.getBondCount();
    }

    @Override
    public int getAtomicNumber(int index) {
        return moleculeGraph.getAtom(index).getAtno();
    }

    @Override
    public BondType getBondType(int index) {
        return moleculeGraph.getBond(index).getBondType();
    }

    @Override
    public int[] getNeighbors(int atomIndex) {
        // Neighbours are listed in the atom's bond order. Each ligand is mapped back to its union
        // index.
        MolAtom atom = moleculeGraph.getAtom(atomIndex);
        int[] neighbourArray = new int[atom.getBondCount()];
        for (int j = 0; j < neighbourArray.length; j++) {
            neighbourArray[j] = moleculeGraph.indexOf(atom.getLigand(j));
        }
        return neighbourArray;
    }

    @Override
    public int getConnectionBetween(int atomIndex1, int atomIndex2) {
        // Returns -1 when the two atoms are not bonded. Otherwise it returns the bond's union
        // index.
        MolBond bond = moleculeGraph.getAtom(atomIndex1).getBondTo(moleculeGraph.getAtom(atomIndex2));
        return bond == null ? -1 : moleculeGraph.indexOf(bond);
    }

    @Override
    public int[] getConnectionIndexes(int atomIndex) {
        // Indexes follow the atom's bond order, matching the order used by getNeighbors.
        MolBond[] bonds = moleculeGraph.getAtom(atomIndex).getBondArray();
        int[] indexes = new int[bonds.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = moleculeGraph.indexOf(bonds[i]);
        }
        return indexes;
    }

    @Override
    public int getEndPoint1(int connectionIndex) {
        MolBond molBond = moleculeGraph.getBond(connectionIndex);
        return moleculeGraph.indexOf(molBond.getAtom1());
    }

    @Override
    public int getEndPoint2(int connectionIndex) {
        MolBond molBond = moleculeGraph.getBond(connectionIndex);
        return moleculeGraph.indexOf(molBond.getAtom2());
    }

    @Override
    public Point2D getLocation(int atomIndex) {
        // Returns a new point on each call, so changing it does not move the atom.
        return new Point2D.Double(moleculeGraph.getAtom(atomIndex).getX(), moleculeGraph.getAtom(atomIndex).getY());
    }

    @Override
    public int[][] getSSSR() {
        return moleculeGraph.getSSSR();
    }

    @Override
    public int[][] getSSSRBonds() {
        return moleculeGraph.getSSSRBonds();
    }

    @Override
    public BitSet[] getSSSRBondsAsBitSet() {
        return moleculeGraph.getSSSRBondsAsBitSet();
    }

    @Override
    public boolean isRingBond(int bond) {
        return moleculeGraph.isRingBond(bond);
    }

    @Override
    public Parity getGlobalParity(int atom) {
        // A parity type of 0 maps to NO_PARITY. Any other type is combined with the atom's global
        // parity value.
        int parityType = moleculeGraph.getParityType(atom);
        if(parityType == 0) {
            return Parity.NO_PARITY;
        }
        return Parity.parity(parityType, moleculeGraph.getParity(atom));
    }

    @Override
    public Parity getLocalParity(int atom) {
        // Same rule as getGlobalParity, but combined with the local parity value.
        int parityType = moleculeGraph.getParityType(atom);
        if(parityType == 0) {
            return Parity.NO_PARITY;
        }
        return Parity.parity(parityType, moleculeGraph.getLocalParity(atom));
    }

}
