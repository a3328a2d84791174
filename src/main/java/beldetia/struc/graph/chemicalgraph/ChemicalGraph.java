/*
 * Extends BasicGraph with chemistry read from a ChemicalGraphSetters: implicit hydrogens, charges,
 * isotopes, radicals, parities, double- and single-bond stereo, enhanced stereo groups and valence
 * values. A property kind is kept only when the builder's matching flag is on; otherwise an empty
 * map, or null for hydrogens, takes its place, and each getter turns a missing entry into a fixed
 * default. Double-bond stereo is stored relative to a reference ligand at each end of the bond,
 * and the getters convert it to the pair of ligands the caller names, using the neighbour order
 * inherited from BasicGraph.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.AtomProperties;
import beldetia.struc.interfaces.chemicalgraph.StructureWithDoubleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithEnhancedStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithImplicitH;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;
import beldetia.struc.interfaces.chemicalgraph.StructureWithSingleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithValenceProperty;

import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.Map;

public class ChemicalGraph extends BasicGraph implements AtomProperties,
        StructureWithDoubleBondStereo, StructureWithEnhancedStereo, StructureWithImplicitH, StructureWithParity, StructureWithSingleBondStereo,
        StructureWithValenceProperty {

    /**
     * Null when implicit hydrogens are disabled; getImplicitHCount then answers 0 for every atom.
     */
    private final int[] implicitHCounts;
    /**
     * The maps here are sparse and keyed by atom or bond index; an absent key means the property's
     * default.
     */
    private final Map<Integer, Integer> charges;
    private final Map<Integer, BondPropertyType.DoubleBondStereo> globalDoubleBondStereos;
    private final Map<Integer, BondPropertyType.DoubleBondStereo> localDoubleBondStereos;
    private final Map<Integer, BondPropertyType.SingleBondStereo> singleBondStereos;
    private final Map<Integer, AtomProperty.Radical> radicals;
    private final Map<Integer, Integer> isotopes;
    private final Map<Integer, Parity> globalParities;
    private final Map<Integer, Parity> localParities;
    private final boolean absoluteStereo;
    private final Map<Integer, AtomPropertyType.EnhancedStereo> enhancedStereoGroupType;
    private final Map<Integer, Integer> enhancedStereoGroupNumber;
    private final Map<Integer, Integer> valenceProperties;

    public ChemicalGraph(ChemicalGraphSetters builder) {
        super(builder);

        // Each map is the builder's own map when its flag is on, so a disabled kind is dropped
        // even if the builder holds values for it.
        this.implicitHCounts = builder.hasImplicitHydrogens() ? builder.implicitHCounts : null;
        this.charges = builder.hasCharges() ? builder.charges : Collections.emptyMap();
        this.radicals = builder.hasRadicals() ? builder.radicals : Collections.emptyMap();
        this.globalParities = builder.hasGlobalParities() ? builder.globalParities : Collections.emptyMap();
        this.localParities = builder.hasLocalParities() ? builder.localParities : Collections.emptyMap();
        this.isotopes = builder.hasIsotopes() ? builder.isotopes : Collections.emptyMap();
        this.globalDoubleBondStereos = builder.hasGlobalDoubleBondStereos() ? builder.globalDoubleBondStereos : Collections.emptyMap();
        this.localDoubleBondStereos = builder.hasLocalDoubleBondStereos() ? builder.localDoubleBondStereos : Collections.emptyMap();
        // Absolute stereo can be true only while global parities are enabled; with them off, the
        // builder's absoluteStereo is ignored.
        this.absoluteStereo = builder.hasGlobalParities && builder.absoluteStereo;
        this.enhancedStereoGroupType = builder.hasEnhancedStereo ? builder.enhancedStereoGroupType : Collections.emptyMap();
        this.enhancedStereoGroupNumber = builder.hasEnhancedStereo ? builder.enhancedStereoGroupNumber : Collections.emptyMap();
        this.valenceProperties = builder.hasValenceProperty ? builder.valenceProperties : Collections.emptyMap();
        this.singleBondStereos = builder.hasSingleBondStereo ? builder.singleBondStereos : Collections.emptyMap();
    }

    @Override
    public int getImplicitHCount(int atomIndex) {
        if(implicitHCounts == null) {
            return 0;
        }
        return implicitHCounts[atomIndex];
    }

    @Override
    public int getCharge(int atomIndex) {
        Integer charge = charges.get(atomIndex);
        return charge == null ? 0 : charge;
    }

    @Override
    public Parity getGlobalParity(int atomIndex) {
        Parity parity = globalParities.get(atomIndex);
        return parity == null ? Parity.NO_PARITY : parity;
    }

    @Override
    public Parity getLocalParity(int atomIndex) {
        Parity parity = localParities.get(atomIndex);
        return parity == null ? Parity.NO_PARITY : parity;
    }

    @Override
    public int getIsotope(int atomIndex) {
        Integer isotope = isotopes.get(atomIndex);
        return isotope == null ? 0 : isotope;
    }

    @Override
    public AtomProperty.Radical getRadical(int atomIndex) {
        AtomProperty.Radical radical = radicals.get(atomIndex);
        return radical == null ? AtomProperty.Radical.NO_RADICAL : radical;
    }

    @Override
    public BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(
        int connectionIndex,
        int neighbour1AtomIndex,
        int neighbour2AtomIndex
    ) {
        BondPropertyType.DoubleBondStereo doubleBondStereo = globalDoubleBondStereos.get(connectionIndex);
        // A bond with no stored value gives NONE without checking the ligands, so naming
        // non-ligand atoms raises an exception only for bonds that have stereo.
        return doubleBondStereo == null ? BondPropertyType.DoubleBondStereo.NONE : getStereoForLigands(connectionIndex, neighbour1AtomIndex, neighbour2AtomIndex, doubleBondStereo);
    }

    @Override
    public BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(
        int connectionIndex,
        int neighbour1AtomIndex,
        int neighbour2AtomIndex
    ) {
        BondPropertyType.DoubleBondStereo doubleBondStereo = localDoubleBondStereos.get(connectionIndex);
        return doubleBondStereo == null ? BondPropertyType.DoubleBondStereo.NONE : getStereoForLigands(connectionIndex, neighbour1AtomIndex, neighbour2AtomIndex, doubleBondStereo);
    }

    @Override
    public BondPropertyType.SingleBondStereo getSingleBondStereo(int connectionIndex) {
        BondPropertyType.SingleBondStereo singleBondStereo = singleBondStereos.get(connectionIndex);
        return singleBondStereo == null ? BondPropertyType.SingleBondStereo.NONE : singleBondStereo;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public AtomPropertyType.EnhancedStereo getEnhancedStereoGroupType(int nodeIndex) {
        AtomPropertyType.EnhancedStereo enhancedStereo = enhancedStereoGroupType.get(nodeIndex);
        return enhancedStereo == null ? AtomPropertyType.EnhancedStereo.NONE : enhancedStereo;
    }

    @Override
    public int getEnhancedStereoGroupNumber(int nodeIndex) {
        Integer enhancedStereoGroupNumber = this.enhancedStereoGroupNumber.get(nodeIndex);
        return enhancedStereoGroupNumber == null ? 0 : enhancedStereoGroupNumber;
    }

    @Override
    public int getValenceProperty(int nodeIndex) {
        Integer valenceProp = valenceProperties.get(nodeIndex);
        // Unlike the other numeric getters, a missing valence property reads as -1, not 0.
        return valenceProp == null ? -1 : valenceProp;
    }

    /**
     * Reached only for bonds whose stereo passed the setter's checks, so each end had at least two
     * neighbours then, and the index-1 reads in isFirstLigand stay in range.
     */
    private BondPropertyType.DoubleBondStereo getStereoForLigands(
        int bondIndex,
        int atom1Index,
        int atom2Index,
        BondPropertyType.DoubleBondStereo doubleBondStereo
    ) {
        int end1 = endPoints[0][bondIndex];
        int end2 = endPoints[1][bondIndex];

        // Each flag is true when the named ligand is the reference ligand at its end. If exactly
        // one of them is, the relation to the stored pair reverses and the value is flipped; if
        // both or neither are, the value stands.
        boolean swap = isFirstLigand(atom1Index, end1, end2);
        boolean swap2 = isFirstLigand(atom2Index, end1, end2);

        if (!swap && !isLigand(atom1Index, end1, end2)) {
            throw new IllegalArgumentException("Given atom " + atom1Index + " is not ligand at given double bond.");
        }
        if (!swap2 && !isLigand(atom2Index, end1, end2)) {
            throw new IllegalArgumentException("Given atom " + atom2Index + " is not ligand at given double bond.");
        }
        // Example: end1 = 2 with neighbours [1, 3, 6] and end2 = 3 with neighbours [2, 4, 5], so
        // the reference ligands are 1 and 4. Asking for (1, 5) gives true, false and returns the
        // opposite; (6, 5) gives false, false and returns the stored value.
        return swap ^ swap2 ? doubleBondStereo.getOpposite() : doubleBondStereo;
    }

    /**
     * A ligand is any neighbour of either end other than the two ends themselves.
     */
    private boolean isLigand(int atom, int end1, int end2) {
        return atom != end1 && atom != end2 && (Ints.contains(connections[end1], atom) || Ints.contains(connections[end2], atom));
    }

    /**
     * The reference ligand at an end is its first neighbour, or its second when the first is the
     * other end of the double bond.
     */
    private boolean isFirstLigand(int atom, int end1, int end2) {
        return connections[end1][0] == atom || connections[end2][0] == atom || (connections[end1][0] == end2 && connections[end1][1] == atom) || (connections[end2][0] == end1 && connections[end2][1] == atom);
    }
}
