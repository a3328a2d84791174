package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper to provide GraphObject interface to the MoleculeGraph object.
 *
 */
public class MChemicalStruct extends MObject {

    private static final long serialVersionUID = 7098670860634457343L;

    /**
     * Transient but written by writeObject. The electron mapping below is never written, so it is
     * null after deserialization, and every accessor treats null as no mappings.
     */
    private transient MoleculeGraph moleculeGraph;

    /**
     * Maps MolAtom to contained MElectronContainer-s.
     */
    private transient Map<MolAtom, List<MElectronContainer>> electronToAtomMapping = null;


    public MChemicalStruct(MoleculeGraph mg) {
        super(null, null, null);
        this.moleculeGraph = mg;
    }

    protected MChemicalStruct(MChemicalStruct other) {
        super(other);
        // The graph is deep-copied; the electron mapping is not carried over.
        this.moleculeGraph = other.getMoleculeGraph().clone();
    }

    public MoleculeGraph getMoleculeGraph() {
        return this.moleculeGraph;
    }

    @Override
    public MChemicalStruct clone() {
        MChemicalStruct clone = (MChemicalStruct)super.clone();
        clone.moleculeGraph = this.moleculeGraph.clone();
        // super.clone would share the map with the original, so the clone starts with none.
        clone.electronToAtomMapping = null;
        return clone;
    }

    @Override
    public boolean isEmpty() {
        return moleculeGraph.isEmpty();
    }

    @Override
    public int getPointCount() {
        return moleculeGraph.getAtomCount();
    }

    @Override
    public MPoint getPoint(int pos) {
        return new MPoint(moleculeGraph.getAtom(pos).getLocation());
    }

    @Override
    public boolean containsAtom(MolAtom molAtom) {
        return moleculeGraph.contains(molAtom);
    }

    
/******************** sgroup comp ***************************/

    /**
     * Transforms the molecule graph with the transformation given in the parameter.
     *
     * @param tr New transformation to be applied.
     * @param dim No effect.
     * @param bond_tr No effect.
     */
    @Override
    public void transform(CTransform3D tr, int dim, CTransform3D bond_tr) {
        // dim and bond_tr are ignored.
        moleculeGraph.transform(tr);
    }

    /**
     * Calculates the center of the molecule graph.
     *
     * @param p Calculated center will be stored here.
     * @param tr Transformation applied to the calculated center.
     */
    @Override
    public void calcCenter(DPoint3 p, CTransform3D tr) {
        moleculeGraph.calcCenter(p);
        if (tr != null) {
            tr.transform(p);
        }
    }

    /**
     * Retrieves the distance of the graph object from a given coordinate.
     * When finding the shortest distances of the graph object from the given
     * coords, it takes into account CTransform3D object(s).
     * The distance of the closest atom atom or bond of the contained graph unions.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param tr CTransform3D object to apply before calculating distances
     *
     * @return the calculated distance from the given coords
     */
    @Override
    public double distanceFrom(double x, double y, CTransform3D tr) {
        return distanceFrom(moleculeGraph, x, y , tr);
    }
    
    public static double distanceFrom(MoleculeGraph mg, double x, double y, CTransform3D tr) {
         // Returns Double.MAX_VALUE for a graph with no atoms. Only x and y count; z is ignored.
         double retval = Double.MAX_VALUE;

         // The union spans every fragment, so all atoms and bonds are measured.
         MoleculeGraph g = mg.getGraphUnion();

         // Check distance for MolAtoms:
         DPoint3 a = new DPoint3();
         for (int atomTo = 0; atomTo < g.getAtomCount(); ++atomTo) {
             g.getAtom(atomTo).getLocation(a); // a := atom loc
             if (tr != null) {
                 tr.transform(a);
             }
             double dX = a.x - x;
             double dY = a.y - y;
             double temp_val = Math.sqrt(dX * dX + dY * dY);
             if (temp_val < retval) {
                 retval = temp_val;
             }
         }

         // Check distance for MolBonds:
         DPoint3 b = new DPoint3();
         for (int bondNo = 0; bondNo < g.getBondCount(); ++bondNo) {
             MolBond bond = g.getBond(bondNo);
             bond.getAtom1().getLocation(a);
             bond.getAtom2().getLocation(b);

             if (tr != null) {
                 tr.transform(a);
                 tr.transform(b);
             }

             double segXMouse1 = x - a.x;
             double segYMouse1 = y - a.y;
             double segXMouse2 = x - b.x;
             double segYMouse2 = y - b.y;

             double segXA1A2 = b.x - a.x;
             double segYA1A2 = b.y - a.y;
             double lenA1A2 = Math.sqrt(segXA1A2 * segXA1A2 + segYA1A2 * segYA1A2);
             double normSegXA1A2 = segXA1A2 / lenA1A2; // x axis base vector
             double normSegYA1A2 = segYA1A2 / lenA1A2; // y axis base vector
             // project the point-to-bond-end vectors to the bond axis; the point lies
             // between the bond ends if the projections have opposite signs
             double dstProjectToA = segXMouse1 * normSegXA1A2 + segYMouse1 * normSegYA1A2;
             double dstProjectToB = segXMouse2 * normSegXA1A2 + segYMouse2 * normSegYA1A2;
             // Bonds count only when the projection falls strictly between the ends, since points
             // beyond an end are covered by the atom distances. A zero-length bond yields NaN,
             // which fails both tests and is skipped. For example, bond (0,0)-(4,0) and point
             // (2,3) give projections 2 and -2 and a distance of 3.
             if (dstProjectToA > 0 && dstProjectToB < 0) {
                 // distance from the bond line along its normal axis
                 double normXA1A2 = -normSegYA1A2;
                 double normYA1A2 = normSegXA1A2;
                 double dstProjectToNorm = Math.abs(normXA1A2 * segXMouse1 + normYA1A2 * segYMouse1);
                 if (dstProjectToNorm < retval) {
                     retval = dstProjectToNorm;
                 }
             }
         }
         return retval;
    }

    /**
     *  Select/deselect graph object underlying objects.
     * @param sel - set to true to select, false to deselect
     */
    @Override
    public void setSelected(boolean sel) {
        super.setSelected(sel);
        setSelected(moleculeGraph, sel);
    }

    public static void setSelected(MoleculeGraph mg, boolean sel) {
        MoleculeGraph union = mg.getGraphUnion();
        // Only atoms change; bonds keep their selection state.
        for (int i = 0; i < union.getAtomCount(); ++i) {
            union.getAtom(i).setSelected(sel);
        }
    }

    public boolean hasSelection() {
        return hasSelection(moleculeGraph);
    }

    public static boolean hasSelection(MoleculeGraph mg) {
        MoleculeGraph union = mg.getGraphUnion();
        for (int nA = 0; nA < union.getAtomCount(); ++nA) {
            if (union.getAtom(nA).isSelected()) {
            // Found atom is selected in mol graph, so this molecule has
            // at least part of it selected:
                return true;
            }
        }
        return false;
    }

    @Override
    public void unselectContents() {
        MoleculeGraph union = moleculeGraph.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); ++i) {
            union.getAtom(i).setSelected(false);
        }
    }


    /**
     * Puts the specified electron container and its atom to the hash.
     *
     * @param ma the molecule atom
     * @param mE electron container
     */
    public void setElectronToAtomMapping(MolAtom ma, MElectronContainer mE) {
        // Null or foreign atoms are ignored, and a container already listed for the atom is not
        // added twice.
        if (ma != null && this.containsAtom(ma)) {
            if (this.electronToAtomMapping == null) {
                this.electronToAtomMapping = new HashMap<MolAtom, List<MElectronContainer>>();
            }
            List<MElectronContainer> v = this.electronToAtomMapping.get(ma);
            if (v == null) {
                v = new ArrayList<MElectronContainer>();
            }
            if (!v.contains(mE)) {
                v.add(mE);
                this.electronToAtomMapping.put(ma, v);
            }
        }
    }
    
    /**
     * Removes the specified key and its electron container
     *
     * @param ma the molecule atom
     * @param mE electron container to remove
     */
    public void removeElectronToAtomMapping(MolAtom ma, MElectronContainer mE) {
        if (this.electronToAtomMapping == null) {
            return;
        }
        if (this.electronToAtomMapping.get(ma) != null) {
            this.electronToAtomMapping.get(ma).remove(mE);
            // Dropping emptied lists keeps every stored list non-empty, which hasElectronContainer
            // relies on.
            if (this.electronToAtomMapping.get(ma).isEmpty()) {
                this.electronToAtomMapping.remove(ma);
            }
        }
    }

    /**
     * Returns the atom that the container is mapped to.
     *
     * @param mE the electron container
     * @return the atom, or null if none
     */
    public MolAtom getAtomOf(MElectronContainer mE) {
        if (this.electronToAtomMapping != null) {
            // HashMap order is unspecified, so if mE is listed under several atoms, which one is
            // returned is not fixed.
            for (MolAtom key : this.electronToAtomMapping.keySet()) {
                if (this.electronToAtomMapping.get(key).contains(mE)) {
                    return key;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the electron containers of the atom.
     *
     * @param ma the atom
     * @return List<MElectronContainer> atom electrons
     */
    public List<MElectronContainer> getElectronContainersOf(MolAtom ma) {
        if (this.electronToAtomMapping == null) {
            return null;
        }
        // Returns the stored list itself, so changes by the caller alter the mapping; null when
        // the atom has none.
        return this.electronToAtomMapping.get(ma);
    }
    
    /**
     * Checks if the molecule contains an electron container of the 
     * given atom.
     *
     * @param ma molecule atom
     * @return true: contains, otherwise false
     */
    public boolean hasElectronContainer(MolAtom ma) {
        if (this.getElectronContainersOf(ma) == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the position of the container in the atoms container list.
     * The given atom can be null, then the first occurrence is returned.
     *
     * @param ma molecule atom
     * @param em electron container
     * @return index of container, -1 if not exists
     */
    public int getMElectronContainerIndexInAtom(MolAtom ma, MElectronContainer em) {
        if (electronToAtomMapping == null) {
            return -1;
        }
        if (ma != null) {
            if (electronToAtomMapping.get(ma) != null) {
                return electronToAtomMapping.get(ma).indexOf(em);
            }
            return -1;
        }
        // With no atom given, the first list containing em in HashMap order decides the result.
        for (List v: electronToAtomMapping.values()) {
            if (v.contains(em)) {
                return v.indexOf(em);
            }
        }
        return -1;
    }

    /**
     * Returns the electron container of an electron.
     */
    public MElectronContainer getMElectronContainerOf(MElectron e){
        MolAtom ma = e.getAtom();
        // Only the list of the electron's own atom is searched.
        if (this.electronToAtomMapping == null || this.electronToAtomMapping.get(ma) == null) {
            return null;
        }
        for (MElectronContainer em : this.electronToAtomMapping.get(ma)) {
            if (em.contains(e)) {
                return em;
            }
        }
        return null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the graph is written.
        out.writeByte(0); // serialization version nr
        out.writeObject(moleculeGraph);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        // Versions above 0 are refused.
        if (version > 0) {
            throw new IOException("Cannot deserialize molecule graph object with future version (" + version + ")");
        }
        this.moleculeGraph = (MoleculeGraph) in.readObject();
    }
}
