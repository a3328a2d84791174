/*
 * Extends the basic builder with the chemistry properties that ChemicalGraph reads. Atom
 * properties go into sparse maps keyed by atom index after an upper-bound check against the atom
 * count, and implicit hydrogen counts go into an array allocated along with the atoms. Public has*
 * flags, all on by default, decide which kinds ChemicalGraph keeps; the setters store values
 * whatever the flags say. Double-bond stereo is checked against the bond's type and neighbourhood
 * and rewritten relative to reference ligands, so atoms and bonds must be added before it is set.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.builder.ChargeSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.DoubleBondStereoSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.EnhancedStereoSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.ImplicitHydrogenSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.IsotopeSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.ParitySetter;
import beldetia.struc.interfaces.chemicalgraph.builder.RadicalSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.SingleBondStereoSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.ValencePropertySetter;

import java.util.HashMap;
import java.util.Map;

public class ChemicalGraphSetters extends BasicGraphSettersImpl implements ChargeSetter, DoubleBondStereoSetter,
        EnhancedStereoSetter, ImplicitHydrogenSetter, IsotopeSetter, ParitySetter, RadicalSetter, SingleBondStereoSetter, ValencePropertySetter {

    /**
     * Switching a flag off makes ChemicalGraph ignore that property kind and return its defaults,
     * even where values were set here.
     */
    public boolean hasCharges = true;
    public boolean hasGlobalDoubleBondStereos = true;
    public boolean hasLocalDoubleBondStereos = true;
    public boolean hasImplicitHydrogens = true;
    public boolean hasIsotopes = true;
    public boolean hasGlobalParities = true;
    public boolean hasLocalParities = true;
    public boolean hasRadicals = true;
    public boolean hasEnhancedStereo = true;
    public boolean hasValenceProperty = true;
    public boolean hasSingleBondStereo = true;

    /**
     * Zero-filled by setAtomCount, so an atom never given a count has 0 implicit hydrogens.
     */
    protected int[] implicitHCounts;
    protected Map<Integer, Integer> charges = new HashMap<>();
    protected Map<Integer, BondPropertyType.DoubleBondStereo> globalDoubleBondStereos = new HashMap<>();
    protected Map<Integer, BondPropertyType.DoubleBondStereo> localDoubleBondStereos = new HashMap<>();
    protected Map<Integer, BondPropertyType.SingleBondStereo> singleBondStereos = new HashMap<>();
    protected Map<Integer, AtomProperty.Radical> radicals = new HashMap<>();
    protected Map<Integer, Integer> isotopes = new HashMap<>();
    protected Map<Integer, Parity> globalParities = new HashMap<>();
    protected Map<Integer, Parity> localParities = new HashMap<>();
    /**
     * ChemicalGraph honours this only while hasGlobalParities is true.
     */
    protected boolean absoluteStereo;
    protected Map<Integer, AtomPropertyType.EnhancedStereo> enhancedStereoGroupType = new HashMap<>();
    protected Map<Integer, Integer> enhancedStereoGroupNumber = new HashMap<>();
    protected Map<Integer, Integer> valenceProperties = new HashMap<>();

    @Override
    public void setAtomCount(int atomCount) {
        super.setAtomCount(atomCount);
        // Reallocated on each call, so a later setAtomCount discards hydrogen counts set before
        // it.
        implicitHCounts = new int[atomCount];
    }

    @Override
    public boolean hasCharges() {
        return hasCharges;
    }

    @Override
    public void setCharge(int atomIndex, int charge) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        // A repeated call for the same atom replaces the earlier charge, as with every map-backed
        // setter here.
        charges.put(atomIndex, charge);
    }

    @Override
    public boolean hasGlobalDoubleBondStereos() {
        return hasGlobalDoubleBondStereos;
    }

    @Override
    public void setGlobalDoubleBondStereo(int connectionIndex, int neighbour1AtomIndex, int neighbour2AtomIndex, BondPropertyType.DoubleBondStereo doubleBondStereo) {
        // The value is rewritten before storing, so the stored stereo describes the reference
        // ligands rather than the pair passed in; ChemicalGraph's getters apply the same flip rule
        // when reading.
        doubleBondStereo = getDoubleBondStereoToStore(connectionIndex, neighbour1AtomIndex, neighbour2AtomIndex, doubleBondStereo);
        globalDoubleBondStereos.put(connectionIndex, doubleBondStereo);
    }

    @Override
    public boolean hasLocalDoubleBondStereos() {
        return hasLocalDoubleBondStereos;
    }

    @Override
    public void setLocalDoubleBondStereo(int connectionIndex, int neighbour1AtomIndex, int neighbour2AtomIndex, BondPropertyType.DoubleBondStereo doubleBondStereo) {
        doubleBondStereo = getDoubleBondStereoToStore(connectionIndex, neighbour1AtomIndex, neighbour2AtomIndex, doubleBondStereo);
        localDoubleBondStereos.put(connectionIndex, doubleBondStereo);
    }

    /**
     * Validates the bond and the two ligands, then returns the stereo rewritten for the reference
     * ligands. The bonds at both ends must already be added, since reference ligands come from the
     * current neighbour lists.
     */
    private BondPropertyType.DoubleBondStereo getDoubleBondStereoToStore(
        int connectionIndex,
        int neighbour1AtomIndex,
        int neighbour2AtomIndex,
        BondPropertyType.DoubleBondStereo doubleBondStereo
    ) {
        if (bondTypes.length <= connectionIndex) {
            throw new IllegalArgumentException("There is no bond with given index.");
        }
        if (bondTypes[connectionIndex] != BondType.DOUBLE) {
            throw new IllegalArgumentException("Cannot add double bond stereo to not double bond");
        }
        int end1 = endPoints[0][connectionIndex];
        int end2 = endPoints[1][connectionIndex];
        // Each end's list includes the other end, so sizes 2 and 3 mean one or two ligands; four
        // or more entries, or only the partner atom, are rejected.
        if (connections[end1].size() > 3 || connections[end2].size() > 3) {
            throw new IllegalArgumentException("Cannot add double bond stereo to double bond with more than two neighboring ligands at the end.");
        }
        if (connections[end1].size() < 2 || connections[end2].size() < 2) {
            throw new IllegalArgumentException("Cannot add double bond stereo to double bond with no neighboring ligands at the end.");
        }

        // Same rule as ChemicalGraph.getStereoForLigands: exactly one reference ligand among the
        // two named atoms flips the value. Example: for a bond whose reference ligands are 1 and
        // 4, passing (1, 5) stores the opposite of the given value, and reading back with (1, 5)
        // applies the same flip again.
        boolean swap = isFirstLigand(neighbour1AtomIndex, end1, end2);
        boolean swap2 = isFirstLigand(neighbour2AtomIndex, end1, end2);

        if (!swap && !isLigand(neighbour1AtomIndex, end1, end2)) {
            throw new IllegalArgumentException("Given atom " + neighbour1AtomIndex + " is not ligand at given double bond.");
        }
        if (!swap2 && !isLigand(neighbour2AtomIndex, end1, end2)) {
            throw new IllegalArgumentException("Given atom " + neighbour2AtomIndex + " is not ligand at given double bond.");
        }
        doubleBondStereo = swap ^ swap2 ? doubleBondStereo.getOpposite() : doubleBondStereo;
        return doubleBondStereo;
    }

    private boolean isLigand(int atom, int end1, int end2) {
        return atom != end1 && atom != end2 && (connections[end1].contains(atom) || connections[end2].contains(atom));
    }

    private boolean isFirstLigand(int atom, int end1, int end2) {
        // get(1) is evaluated only when the first neighbour is the other end, and the size check
        // above guarantees a second entry.
        return connections[end1].get(0) == atom || connections[end2].get(0) == atom || (connections[end1].get(0) == end2 && connections[end1].get(1) == atom) || (connections[end2].get(0) == end1 && connections[end2].get(1) == atom);
    }

    @Override
    public boolean hasImplicitHydrogens() {
        return hasImplicitHydrogens;
    }

    @Override
    public void setImplicitHydrogenCount(int atomIndex, int implicitHCount) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        implicitHCounts[atomIndex] = implicitHCount;
    }

    @Override
    public boolean hasIsotopes() {
        return hasIsotopes;
    }

    @Override
    public void setIsotope(int atomIndex, int isotope) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        isotopes.put(atomIndex, isotope);
    }

    @Override
    public boolean hasGlobalParities() {
        return hasGlobalParities;
    }

    @Override
    public void setGlobalParity(int atomIndex, Parity parity) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        globalParities.put(atomIndex, parity);
    }

    @Override
    public boolean hasLocalParities() {
        return hasLocalParities;
    }

    @Override
    public void setLocalParity(int atomIndex, Parity parity) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        localParities.put(atomIndex, parity);
    }

    @Override
    public void setAbsoluteStereo(boolean isAbsolute) {
        absoluteStereo = isAbsolute;
    }

    @Override
    public boolean hasEnhancedStereo() {
        return hasEnhancedStereo;
    }

    @Override
    public void setEnhancedStereoGroupType(int atomIndex, AtomPropertyType.EnhancedStereo stereoType) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        // Group type and number are stored separately; an atom given only one of them reads NONE
        // or 0 for the other.
        enhancedStereoGroupType.put(atomIndex, stereoType);
    }

    @Override
    public void setEnhancedStereoGroupNumber(int atomIndex, int stereoNumber) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        enhancedStereoGroupNumber.put(atomIndex, stereoNumber);
    }

    @Override
    public boolean hasRadicals() {
        return hasRadicals;
    }

    @Override
    public void setRadical(int atomIndex, AtomProperty.Radical radical) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        radicals.put(atomIndex, radical);
    }

    @Override
    public void setValenceProperty(int atomIndex, int valence) {
        if (atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        valenceProperties.put(atomIndex, valence);
    }

    @Override
    public boolean hasValenceProperty() {
        return hasValenceProperty;
    }

    /**
     * Rejects only DOUBLE and TRIPLE; any other type is accepted, including a slot that addBond
     * has not yet filled.
     */
    @Override
    public void setSingleBondStereo(int connectionIndex, BondPropertyType.SingleBondStereo singleBondStereo) {
        if (bondTypes.length <= connectionIndex) {
            throw new IllegalArgumentException("There is no bond with given index.");
        }
        if (bondTypes[connectionIndex] == BondType.DOUBLE) {
            throw new IllegalArgumentException("Cannot add single bond stereo to double bond");
        }
        if (bondTypes[connectionIndex] == BondType.TRIPLE) {
            throw new IllegalArgumentException("Cannot add single bond stereo to triple bond");
        }
        singleBondStereos.put(connectionIndex, singleBondStereo);
    }

    @Override
    public boolean hasSingleBondStereo() {
        return hasSingleBondStereo;
    }
}
