/*
 * Represents one bond of a molecule graph as two end atoms plus a single int word of packed flags.
 * The type sits in the low four bits, with wedge, cis/trans and care bits above it, then topology,
 * reacting-center, set-sequence, bold and hashed bits. Most mutators rewrite that word and then
 * call resetGrinv, which bumps a counter on every graph from the first atom's parent upward.
 * Geometry helpers read atom coordinates to give lengths, order guesses and cis/trans flags, using
 * ideal 3D lengths from a lazily built static table shared by all bonds. Custom
 * writeObject/readObject store the word in a compact versioned form, and an optional lazily
 * created map holds properties.
 */
package beldetia.struc;

import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.MolAtomUtil;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bond between two MolAtoms of a molecule graph.
 *
 * @see MolAtom
 */
public class MolBond implements StereoConstants, Serializable {
    private static final long serialVersionUID = 3656012871856958335L;
    /**
     * Default bond length used in 2D.
     */
    public static final double CCLENGTH = 1.54;

    /**
     * Bond type codes occupy the low four bits selected by TYPE_MASK; 0 is ANY, and 1 and 2 are
     * used directly as single and double in this class, as in setType.
     */
    public static final int ANY = 0;
    public static final int TYPE_MASK = 15;

    public static final int TRIPLE = 3;

    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int CONJUGATED = 8;
    public static final int COORDINATE = 9;
    /**
     * HYDROGEN (10) is the highest type code, so the per-type tables below have 11 entries
     * covering 0 to 10.
     */
    public static final int HYDROGEN = 10;

    /**
     * UP and DOWN form one two-bit field: both set together mean WAVY, so they are not independent
     * flags.
     */
    public static final int UP = 0x10;
    public static final int DOWN = 0x20;
    public static final int WAVY = UP | DOWN;
    public static final int STEREO1_MASK = WAVY;
    public static final int WEDGE_MASK = UP | DOWN;

    /**
     * Bits 0x40, 0x80 and 0x100, between the wedge field and this bit, hold the cis/trans flags;
     * transformCT and calcStereo2 only produce the 0x40 and 0x80 pair.
     */
    public static final int STEREO2_CARE = 1 << 9;

    // wedge flags, STEREO2_CARE and the three cis/trans flags (0x1c0)
    public static final int STEREO_MASK = WAVY | STEREO2_CARE | 0x1c0;

    /**
     * Any topology bit makes isQuery true.
     */
    public static final int TOPOLOGY_RING = 0x1 << 10;
    public static final int TOPOLOGY_CHAIN = 0x1 << 11;
    public static final int TOPOLOGY_MASK = TOPOLOGY_RING | TOPOLOGY_CHAIN;

    /**
     * The four bits 0x1000 to 0x8000 form one reacting-center field. The combined constants below
     * are whole patterns, e.g. RC_NOT_CENTER is 0x5000 and RC_UNMAPPED 0x7000, so they are
     * compared after masking with REACTING_CENTER_MASK rather than tested with a single AND.
     */
    public static final int RC_REACTING_CENTER = 0x1 << 12;
    public static final int RC_MAKE_OR_BREAK = 0x1 << 13;
    public static final int RC_CHANGE = RC_MAKE_OR_BREAK | RC_REACTING_CENTER;
    public static final int RC_MAKE_AND_CHANGE = 0x1 << 14;
    public static final int RC_NOT_CENTER = 0x1 << 12 | RC_MAKE_AND_CHANGE;
    public static final int RC_NOT_MODIFIED = 0x1 << 13 | RC_MAKE_AND_CHANGE;
    public static final int RC_UNMAPPED = RC_MAKE_OR_BREAK | RC_NOT_CENTER;
    public static final int REACTING_CENTER_MASK = 0xF000;

    /**
     * The set sequence is a six-bit number, 0 to 63, stored in bits 24 to 29.
     */
    public static final int SETSEQ_OFF = 24;
    public static final int SETSEQ_MAX = 63;

    public static final int BOLD = 1 << 30;
    /**
     * HASHED is the sign bit, so a flag word carrying it is negative; tests therefore use != 0
     * rather than > 0.
     */
    public static final int HASHED = 1 << 31;

    /**
     * Number of electrons forming a bond, indexed by bond type.
     */
    static final int[] NUMELECTRONS = new int[]{
        2, 2, 4, 6,
        3, 3,
        2, 4,
        2, 2, 0};

    /**
     * Indexed by bond type; true only for ANY, 1, AROMATIC and SINGLE_OR_AROMATIC.
     */
    static final boolean[] CAN_BE_CTSINGLE = new boolean[]{
        true, true,
        false, false,
        true,
        false,
        true,
        false,
        false, false, false};

    /**
     * Indexed by bond type; true only for 2 and DOUBLE_OR_AROMATIC.
     */
    static final boolean[] CAN_BE_CTDOUBLE = new boolean[]{
        false, false,
        true,
        false,
        false,
        false,
        false,
        true,
        false, false, false};

    /**
     * Created on the first putProperty and dropped by clearProperties; every reader treats null as
     * an empty map. It is transient because writeObject writes the entries itself.
     */
    private transient HashMap<String, Object> properties = null;

    /**
     * Ideal 3D lengths indexed by [atno1][atno2][order slot], built once by initDesiredLengths3D.
     * Publishing through this volatile field means other threads see either null or the complete
     * table.
     */
    private static volatile double[][][] desiredLengths = null;
    private transient MoleculeGraph parentGraph;

    /**
     * Position of the bond in its parent, kept through setIndex; new bonds and copies start at 0.
     */
    transient int index = 0;


    transient MolAtom theAtom1;
    transient MolAtom theAtom2;


    /**
     * The whole packed state; every getter extracts its field from this word with the masks above.
     */
    private transient int flags;

    /**
     * Build a bond.
     *
     * @param a1 the first atom
     * @param a2 the second atom
     * @param t  the type of the bond
     */
    public MolBond(MolAtom a1, MolAtom a2, int t) {
        // t becomes the entire flag word, so callers may pass a type together with stereo or other
        // bits. No parent or index is set and resetGrinv is not called.
        theAtom1 = a1;
        theAtom2 = a2;
        this.flags = t;
    }


    /**
     * Copyconstructor.
     *
     * @param src MolBond
     */
    protected MolBond(MolBond src) {
        // The copy shares the same atom objects, takes the flag word as is and gets a shallow
        // clone of the property map, so property values are shared; parent and index stay unset.
        theAtom1 = src.getAtom1();
        theAtom2 = src.getAtom2();
        this.flags = src.flags;
        if (src.properties != null) {
            this.properties = (HashMap<String, Object>) src.properties.clone();
        }
    }

    public MolBond(MolAtom a1, MolAtom a2) {
        // Type 1 with no other flag bits.
        this(a1, a2, 1);
    }


    public final MoleculeGraph getParent() {
        return parentGraph;
    }

    /**
     * Swap the two atoms, keeping pointers to the bond intact.
     */
    public void swap() {
        // Only the atom references swap and the flag word is unchanged, so a stored wedge now
        // starts from the former second atom and getStereo1 gives the opposite direction for each
        // atom.
        MolAtom temp = theAtom1;
        theAtom1 = theAtom2;
        theAtom2 = temp;
        resetGrinv();
    }


    /**
     * Return the first atom.
     *
     * @return the first atom of the bond
     */
    public MolAtom getAtom1() {
        return theAtom1;
    }

    /**
     * Return the second atom.
     *
     * @return the second atom of the bond
     */
    public MolAtom getAtom2() {
        return theAtom2;
    }

    /**
     * Return the other end of the bond. Returns null if <I>atm</I> is neither the first
     * nor the second atom.
     */
    public final MolAtom getOtherAtom(MolAtom atm) {
        // Checking both ends first yields null for an atom that is not an end; if both ends are
        // the same atom, that atom is returned.
        if (theAtom1 != atm && theAtom2 != atm) {
            return null;
        } else {
            return theAtom1 == atm ? theAtom2 : theAtom1;
        }
    }


    /**
     * Calculate the bond length between its two end-points.
     *
     * @return Length of the bond, or 0 if either end-point is missing
     * @see #getDesiredLength
     * @see #calcOrderFromLength
     */
    public final double getLength() {
        // Plain Euclidean distance over x, y and z; 2D coordinates with equal z give the planar
        // length, e.g. (0,0) to (3,4) gives 5.
        if (theAtom1 == null || theAtom2 == null) {
            return 0;
        }
        MolAtom a1 = theAtom1;
        MolAtom a2 = theAtom2;
        double dx = a1.xCoordinate - a2.xCoordinate;
        double dy = a1.yCoordinate - a2.yCoordinate;
        double dz = a1.zCoordinate - a2.zCoordinate;


        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }


    public final int getFlags() {
        return flags;
    }

    public void setFlags(int c) {
        flags = c;
        resetGrinv();
    }

    public void setFlags(int c, int mask) {
        // Bits outside mask keep their values and only the bits of c inside mask are taken. For
        // example, flags 0x12 with setFlags(DOWN, WAVY) gives (0x12 & ~0x30) | 0x20 = 0x22.
        flags = (flags & ~mask) | (c & mask);
        resetGrinv();
    }

    /**
     * Return the type of the bond.
     *
     * @return the type of the bond
     * @see #setType
     */
    public final int getType() {
        return flags & TYPE_MASK;
    }


    public final BondType getBondType() {
        // Maps the type code to the enum constant with that ordinal, so the BondType declaration
        // order has to follow the type codes.
        return BondType.values()[getType()];
    }

    /**
     * Set the type of the bond.
     *
     * @param t the type of the bond
     * @see #getType
     */
    public void setType(int t) {
        // A crossing bond that has a leaving group keeps its type; this check runs before any
        // state changes.
        if (BondCrossingUtil.isCrossingBond(this) && MolAtomUtil.hasLeavingGroup(this)) {
            throw new UnsupportedOperationException("Bond type of a crossing bond can not been changed.");
        }
        // The superatom attachment data is updated before the flag word, even when the type does
        // not change.
        setLeavingGroupBondType(t);
        // The old type is kept to decide below whether the parent graph is notified.
        int osz = getType();
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);


        // cis/trans flags are kept only for types that may be double
        if (t != 2 && t != SINGLE_OR_DOUBLE && t != DOUBLE_OR_AROMATIC && t != ANY) {
            // For example, setting type 1 on a double bond carrying cis/trans bits clears all of
            // 0x1c0.
            flags &= ~0x1c0;
        }
        // Valence checks and the counter reset run only when both ends exist and the bond has a
        // parent.
        if (theAtom1 != null && theAtom2 != null) {
            if (getParent() != null) {
                theAtom1.valenceCheck();
                theAtom2.valenceCheck();
                resetGrinv();
            }
        }

        // update runs only when the type code actually changed, so setting the same type again
        // does not trigger it.
        if (parentGraph != null && osz != getType()) {
            parentGraph.update(this);
        }

    }

    private void setLeavingGroupBondType(int t) {
        // When an end is a leaving-group atom still present in its parent graph, the other end's
        // superatom group gets the new crossing-bond type. The first atom is checked first, so
        // only one end is handled.
        MolAtom ma1 = getAtom1();
        MolAtom ma2 = getAtom2();
        if (ma1 instanceof LeavingGroupAtom && ma1.getParent().indexOf(ma1) > -1) {
            setTypeInAttachmentPoint(ma2, BondType.createBondType(t));
        } else if (ma2 instanceof LeavingGroupAtom && ma2.getParent().indexOf(ma2) > -1) {
            setTypeInAttachmentPoint(ma1, BondType.createBondType(t));
        }
    }

    private void setTypeInAttachmentPoint(MolAtom ma, BondType type) {
        // For an Sgroup atom the group comes from the atom itself, otherwise from its attach
        // parent when that is a superatom group. The attachment point whose crossing bond is this
        // bond selects the slot by its order.
        if (ma instanceof SgroupAtom) {
            SuperatomSgroup superatomSgroup = ((SgroupAtom) ma).getSgroup();
            superatomSgroup.setCrossingBondType(
                    SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(superatomSgroup, this).getOrder(), type);
        } else {
            SuperatomSgroup superatomSgroup = ma.getAttachParentSgroup() instanceof SuperatomSgroup ? (SuperatomSgroup) ma.getAttachParentSgroup() : null;
            superatomSgroup.setCrossingBondType(
                    SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(superatomSgroup, this).getOrder(), type);
        }
    }

    public final int getSetSeq() {
        // Set sequence 5 is stored as 5 << 24. The mask after the shift also strips the sign
        // extension that HASHED causes.
        return (flags >> SETSEQ_OFF) & SETSEQ_MAX;
    }

    public final void setSetSeq(int set) {
        // Values are cut to six bits, so 64 stores as 0 and 65 as 1; unlike setFlags this does not
        // call resetGrinv.
        flags = (flags & ~(SETSEQ_MAX << SETSEQ_OFF)) | ((set & SETSEQ_MAX) << SETSEQ_OFF);
    }

    /**
     * Returns true if the type of this bond is CONJ
     */
    public final boolean isConjugated() {
        return getType() == CONJUGATED;
    }

    /**
     * Returns true if the type of this bond is COORD
     */
    public final boolean isCoordinate() {
        return getType() == COORDINATE;
    }

    /**
     * Returns true if the bond specifies a position variation
     */
    public final boolean isPositionVariation() {
        return !isCoordinate() && (getAtom1().getAtno() == 137 || getAtom2().getAtno() == 137);
    }

    public final boolean isBold() {
        return (flags & BOLD) != 0;
    }

    public final boolean isHashed() {
        return (flags & HASHED) != 0;
    }

    public int calcOrderFromLength() {
        // The measured length is compared with 3D ideal lengths whatever the parent's dimension.
        double bondLen = getLength();
        int atno1 = getAtom1().getAtno();
        int atno2 = getAtom2().getAtno();
        // Atomic numbers outside 0 to 53 are not looked up in the allowed-bond table and give
        // order 1.
        if (atno1 < 0 || atno1 >= 54 || atno2 < 0 || atno2 >= 54) {
            return 1;
        }
        // nbo is indexed by bond order and decides which thresholds are tried.
        boolean[] nbo = MolAtom.IS_BOND_ALLOWED[atno1][atno2];
        // A bond shorter than the mean of the 3D lengths of two orders takes the higher order.
        if (nbo[3]) {
            // For C and N (6, 7) the double and triple ideals are 1.32 and 1.16, so a bond shorter
            // than 1.24 is triple; otherwise the single/double midpoint is tried next.
            if (bondLen < (desiredLength(atno1, atno2, 2, 3) + desiredLength(atno1, atno2, 3, 3)) / 2) {
                return 3;
            }
        } else if (!nbo[2]) {
            return 1;
        }
        if (bondLen < (desiredLength(atno1, atno2, 1, 3) + desiredLength(atno1, atno2, 2, 3)) / 2) {
            return 2;
        }
        return 1;
    }

    public final int calcOrderFromValence() {
        // Guesses an order from each end's spare capacity. valdiffN is the gap between the atom's
        // current valence and charge and its negative or positive oxidation number, chosen by the
        // sign of its relative negativity.
        int atno1 = theAtom1.getAtno();
        int atno2 = theAtom2.getAtno();
        // A noble gas at either end gives 0, and a hydrogen at either end gives 1, before any
        // valence arithmetic.
        if (PeriodicSystem.isNobleGas(theAtom1.getAtno()) || PeriodicSystem.isNobleGas(theAtom2.getAtno())) {
            return 0;
        }
        if (atno1 == 1 || atno2 == 1) {
            return 1;
        }
        int elno1 = theAtom1.getRelativeNegativity();
        int elno2 = theAtom2.getRelativeNegativity();
        // An end with zero relative negativity takes the opposite sign of the other end, so the
        // pair is treated as opposite in polarity. When both are zero both stay zero and use the
        // positive branch.
        if (elno1 == 0) {
            elno1 = -elno2;
        }
        if (elno2 == 0) {
            elno2 = -elno1;
        }
        int states = 0;
        int valence1 = theAtom1.getValence();
        int valence2 = theAtom2.getValence();
        int pq1 = theAtom1.getCharge();
        int pq2 = theAtom2.getCharge();
        int valdiff1 = (elno1 < 0 ? pq1 - valence1 + -MolAtom.negOxOf(atno1) : MolAtom.posOxOf(atno1) - pq1 - valence1);
        int valdiff2 = (elno2 < 0 ? pq2 - valence2 + -MolAtom.negOxOf(atno2) : MolAtom.posOxOf(atno2) - pq2 - valence2);
        int typ = getType();
        // validxN is the current type plus that end's spare valence. Bits 1 and 2 of states mark
        // ends whose value falls outside 1 to 3.
        int validx1 = typ + valdiff1;
        int validx2 = typ + valdiff2;
        if (!(validx1 >= 1 && validx1 <= 3)) {
            states |= 1;
        }
        if (!(validx2 >= 1 && validx2 <= 3)) {
            states |= 2;
        }
        // With both ends in range the truncated mean is used: 1 and 3 give 2, and 1 and 2 give 1.
        // With one out of range the other end wins, e.g. 2 and 5 give 2. With both out, the result
        // is 1 if the mean is below 1, else 3.
        int newordr = (validx1 + validx2) / 2;
        if (states == 3) {
            return newordr < 1 ? 1 : 3;
        }
        if (states == 2) {
            return validx1;
        }
        if (states == 1) {
            return validx2;
        }
        return newordr;
    }


    /**
     * Creates a bond of the same flags between the given atoms.
     *
     * @param a1 the first atom
     * @param a2 the second atom
     * @return MolBond
     */

    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // The new bond has the same flag word but no properties, parent or index.
        return new MolBond(a1, a2, flags);
    }


    /**
     * Clones the bond without index and the graph reference
     *
     * @return MolBond
     */
    public Object clone() {
        // Goes through the copy constructor, so the clone keeps the same atom objects.
        return new MolBond(this);
    }

    /**
     * Returns the desired length of the bond, inferred from the elements of the atoms at the
     * opposite ends and the multiplicity of the bond.
     */
    @Deprecated
    public double getDesiredLength() {
        return getDesiredLength(false);
    }

    @Deprecated
    public double getDesiredLength(boolean shrinkUnimportantHydrogen) {
        // A parent is required because the dimension comes from it.
        MoleculeGraph mg = getParent();
        if (mg == null) {
            throw new UnsupportedOperationException("Can't get desired length of a bond without parent");
        }
        int dimension = mg.getDim();
        int atno1 = getAtom1().getAtno();
        int atno2 = getAtom2().getAtno();
        // In 2D with shrinking requested, any bond to hydrogen gets 1.0 instead of the table
        // value.
        if (dimension == 2 && shrinkUnimportantHydrogen && (atno1 == 1 || atno2 == 1)) {
            return 1.0;
        }
        return desiredLength(atno1, atno2, getType(), dimension);
    }

    /**
     * Returns the desired length of a bond between X and Y atoms.
     */
    public static double desiredLength(int atno1, int atno2, int type, int dimension) {
        // Below 3D only two values exist: COORDINATE and HYDROGEN get the fixed longer length, and
        // every other type gets CCLENGTH. Elements are ignored.
        if (dimension < 3) {
            return (type == COORDINATE || type == HYDROGEN) ? 2.0533333333333332 : CCLENGTH;
        }
        // This is double-checked lazy initialization. The unlocked test skips locking after the
        // first build, and the locked test keeps two threads from both building the table.
        if (desiredLengths == null) {
            synchronized (MolBond.class) {
                if (desiredLengths == null) {
                    initDesiredLengths3D();
                }
            }
        }
        // Out-of-range atomic numbers fall back to carbon's row or column (6).
        if (atno1 < 1 || atno1 >= desiredLengths.length) {
            atno1 = 6;
        }
        double[][] dd = desiredLengths[atno1];
        if (atno2 < 1 || atno2 >= dd.length) {
            atno2 = 6;
        }
        // Only the low three bits of the type choose the order slot. COORDINATE (9) reads slot 1
        // and HYDROGEN (10) slot 2, while types 1 to 3 read their own slot.
        return dd[atno2][type & 7];
    }

    public final int getStereo1(MolAtom from) {
        // The stored wedge is relative to the first atom. Asked from theAtom2, UP and DOWN are
        // exchanged, while WAVY and no wedge stay as they are.
        int stereo1 = flags & WAVY;
        if (from == theAtom2) {
            if (stereo1 == UP) {
                stereo1 = DOWN;
            } else if (stereo1 == DOWN) {
                stereo1 = UP;
            }
        }
        return stereo1;

    }

    public final MolAtom getCTAtom1() {
        MolAtom a1 = null;
        // Returns the first neighbour of the first atom other than the second atom, in ligand
        // order, or null when the first atom has only this bond; getCTAtom4 does the same at the
        // other end.
        if (theAtom1.getBondCount() > 1) {
            if ((a1 = theAtom1.getLigand(0)) == theAtom2) {
                a1 = theAtom1.getLigand(1);
            }
        }
        return a1;
    }

    public final MolAtom getCTAtom4() {
        MolAtom a4 = null;
        if (theAtom2.getBondCount() > 1) {
            if ((a4 = theAtom2.getLigand(0)) == theAtom1) {
                a4 = theAtom2.getLigand(1);
            }
        }
        return a4;
    }

    public void setStereo2Flags(MolAtom st1, MolAtom st4, int stereo2) {
        // Only the three cis/trans bits of stereo2 are used. They are re-expressed relative to the
        // default reference atoms before replacing the stored ones.
        stereo2 = transformCT(st1, st4, stereo2 & 0x1c0);
        flags = (flags & ~0x1c0) | stereo2;
        resetGrinv();
    }

    public int transformCT(MolAtom st1, MolAtom st4, int stereo2) {
        // the two cis/trans flags; swapping reference atoms exchanges them
        int ctflags = stereo2 & 0xc0;
        // Only a single flag, 64 or 128, depends on the reference atoms. None or both are returned
        // unchanged, as is bit 0x100.
        if (ctflags == 128 || ctflags == 64) {
            MolAtom a1 = getCTAtom1();
            MolAtom a4 = getCTAtom4();
            // If st1 is not bound to the first atom or st4 not to the second, the pair is taken as
            // given in reverse order.
            if (!(getAtom1().isBoundTo(st1) && getAtom2().isBoundTo(st4))) {
                MolAtom swp = st1;
                st1 = st4;
                st4 = swp;
            }
            // When both default references are the same atom, the flag flips if exactly one given
            // reference is that atom.
            if (a1 == a4 && ((st1 == a1 && st4 != a1) || (st1 != a1 && st4 == a1))) {
                ctflags ^= 0xc0;
            } else {
                // Otherwise each reference that differs from its default flips the flag once, so
                // two differences cancel. For example, 64 with only st1 differing becomes 128.
                if (a1 != st1) {
                    ctflags ^= 0xc0;
                }
                if (a4 != st4) {
                    ctflags ^= 0xc0;
                }
            }
            stereo2 = (stereo2 & ~0xc0) | ctflags;
        }
        return stereo2;
    }

    public int calcStereo2() {
        return calcStereo2(getCTAtom1(), getCTAtom4());
    }

    public int calcStereo2(MolAtom a1, MolAtom a4) {
        return calcStereo2(a1, theAtom1, theAtom2, a4);
    }

    public static int calcStereo2(MolAtom a1, MolAtom a2, MolAtom a3, MolAtom a4) {
        if (a1 == null || a2 == null || a3 == null || a4 == null) {
            return 0;
        }
        // u points from a2 to a1, v along the bond from a2 to a3, and w from a3 to a4.
        double ux = a1.xCoordinate - a2.xCoordinate;
        double uy = a1.yCoordinate - a2.yCoordinate;
        double uz = a1.zCoordinate - a2.zCoordinate;
        double vx = a3.xCoordinate - a2.xCoordinate;
        double vy = a3.yCoordinate - a2.yCoordinate;
        double vz = a3.zCoordinate - a2.zCoordinate;
        double wx = a4.xCoordinate - a3.xCoordinate;
        double wy = a4.yCoordinate - a3.yCoordinate;
        double wz = a4.zCoordinate - a3.zCoordinate;
        double uv = ux * vx + uy * vy + uz * vz;
        double uw = ux * wx + uy * wy + uz * wz;
        double vv = vx * vx + vy * vy + vz * vz;
        // sinphi equals minus |v|² times the dot product of the parts of u and w perpendicular to
        // v. It is positive when a1 and a4 lie on opposite sides of the bond and negative when on
        // the same side.
        double sinphi = uv * (vx * wx + vy * wy + vz * wz) - uw * vv;
        double uu = ux * ux + uy * uy + uz * uz;
        double ww = wx * wx + wy * wy + wz * wz;
        // near-linear arrangement: both cis/trans flags
        if (sinphi * sinphi < vv * vv * uu * ww * 5.77e-05) {
            return 0xc0;
        } else if (sinphi > 0) {
            return 64;
        } else {
            return 128;
        }
    }

    public boolean stepWedge() {
        // Cycles the wedge field: none → UP → DOWN → none, and a WAVY bond also moves to UP. It
        // returns false only when the step returns to none.
        if ((flags & WAVY) == UP) {
            setFlags(DOWN, WAVY);
        } else if ((flags & WAVY) == DOWN) {
            setFlags(ANY, WAVY);
            return false;
        } else {
            setFlags(UP, WAVY);
        }
        return true;
    }

    public static boolean stepWedge(MolBond[] mb) {
        if (mb.length == 0) {
            return false;
        }
        int idx = 0;
        // Finds the first bond with any wedge bits, or the first bond when none has them.
        for (; idx < mb.length && (mb[idx].flags & WAVY) == 0; ++idx) {
            ;
        }
        if (idx == mb.length) {
            idx = 0;
        }
        // When that bond wraps back to none, the next bond is stepped, so repeated calls walk the
        // wedge along the array; wrapping on the last bond returns false. For example, with bond 0
        // DOWN and bond 1 plain, bond 0 becomes plain and bond 1 UP.
        if (!mb[idx].stepWedge()) {
            if (idx >= mb.length - 1) {
                return false;
            }
            mb[idx + 1].stepWedge();
        }
        return true;
    }

    public String getQuerystr() {
        return null;
    }

    public boolean haveEqualProperties(MolBond mb) {
        // Compares only the flag words; atoms and properties are not considered.
        return flags == mb.flags;
    }

    protected boolean overridesAtMerge(MolBond nb) {
        int type = this.getType();
        // AROMATIC always wins. Types 0 to 3 win when not lower than the other bond's type, e.g. 2
        // over 1, and types above AROMATIC never win.
        return type == MolBond.AROMATIC ? true : (type < MolBond.AROMATIC ? type >= nb.getType() : false);
    }

    public final boolean isQuery() {
        // Any type outside 1 to AROMATIC other than COORDINATE, any topology bit, or STEREO2_CARE
        // makes the bond a query. Otherwise only a query string other than NONAROMATIC does, and
        // this class returns none.
        int flg = getFlags();
        int td = getType();
        String qs = getQuerystr();
        return !((td >= 1 && td <= MolBond.AROMATIC) || td == MolBond.COORDINATE) || (flg & TOPOLOGY_MASK) != 0 || (flg & STEREO2_CARE) != 0
                ? true : (qs == null
                ? false
                : !qs.equals("NONAROMATIC"));
    }

    /**
     * Returns true if the given atom is in line with this bond. Points are 3D.
     *
     * @param xa the atom to check
     */
    public boolean isCollinear(MolAtom xa) {
        return DPoint3.isCollinear(theAtom1.getLocation(), theAtom2.getLocation(), xa.getLocation());
    }

    private static void initDesiredLengths3D() {
        // The table is 109 by 109 elements by 8 order slots. The diagonal is twice the covalent
        // radius and the upper triangle the sum of the two radii, slot by slot.
        double[][][] dls = new double[109][109][8];
        for (int q = 0; q < dls[0][0].length; ++q) {
            for (int i = 0; i < dls.length; ++i) {
                double crad = MolAtom.covalentRadiusOf(i, q);
                dls[i][i][q] = 2.0 * crad;
                for (int j = i + 1; j < dls[i].length; ++j) {
                    double jrad = MolAtom.covalentRadiusOf(j, q);
                    dls[i][j][q] = crad + jrad;
                }
            }
        }
        // Measured lengths replace radius sums for selected pairs and orders. All have the smaller
        // atomic number first, so the mirroring below copies them too.
        dls[1][1][1] = 0.74;
        dls[1][6][1] = 1.09;
        dls[1][7][1] = 1.01;
        dls[1][17][1] = 1.27;
        dls[1][35][1] = 1.41;
        dls[1][53][1] = 1.61;
        dls[7][7][1] = 1.45;
        dls[8][8][1] = 1.48;
        dls[8][8][2] = 1.21;
        dls[9][9][1] = 1.42;
        dls[6][7][2] = 1.32;
        dls[6][7][3] = 1.16;
        // Mirrors the upper triangle into the lower one so lookups work with either atom order.
        for (int i = 0; i < dls.length; ++i) {
            for (int j = i + 1; j < dls[i].length; ++j) {
                for (int q = 0; q < dls[i][j].length; ++q) {
                    dls[j][i][q] = dls[i][j][q];
                }
            }
        }
        // Assigned only after the table is complete, so the volatile field publishes it whole.
        desiredLengths = dls;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Format version 4; readObject refuses anything larger.
        s.writeByte(4);
        s.writeObject(getAtom1());
        s.writeObject(getAtom2());
        // Atoms, index and parent are transient fields, so they are written explicitly here.
        s.writeInt(index);
        s.writeObject(parentGraph);
        int f = getFlags();
        // stereo flags packed into one byte
        byte fbyte1 = 0;
        // UP, DOWN, 0x80, 0x40, 0x100 and STEREO2_CARE map to bits 1, 2, 4, 8, 0x10 and 0x20 of
        // this byte.
        if ((f & UP) != 0) {
            fbyte1 |= 1;
        }
        if ((f & DOWN) != 0) {
            fbyte1 |= 2;
        }
        if ((f & 0x80) != 0) {
            fbyte1 |= 4;
        }
        if ((f & 0x40) != 0) {
            fbyte1 |= 8;
        }
        if ((f & 0x100) != 0) {
            fbyte1 |= 0x10;
        }
        if ((f & STEREO2_CARE) != 0) {
            fbyte1 |= 0x20;
        }
        // topology, style, type and reacting center flags packed into an int
        int fbyte2 = 0;
        if ((f & TOPOLOGY_RING) != 0) {
            fbyte2 |= 1;
        }
        if ((f & TOPOLOGY_CHAIN) != 0) {
            fbyte2 |= 2;
        }
        if ((f & BOLD) != 0) {
            fbyte2 |= 4;
        }
        int type = f & TYPE_MASK;
        if (type == CONJUGATED) {
            fbyte2 |= 0x8;
        }
        if (type == COORDINATE) {
            fbyte2 |= 0x10;
        }
        // The reacting-center field is matched as a whole pattern and stored as a code in bits
        // 0x20 to 0x140; patterns not listed write no code.
        if ((f & REACTING_CENTER_MASK) != 0) {
            if ((f & REACTING_CENTER_MASK) == RC_CHANGE) {
                fbyte2 |= 0x20;
            } else if ((f & REACTING_CENTER_MASK) == RC_MAKE_AND_CHANGE) {
                fbyte2 |= 0x40;
            } else if ((f & REACTING_CENTER_MASK) == RC_MAKE_OR_BREAK) {
                fbyte2 |= 0x60;
            } else if ((f & REACTING_CENTER_MASK) == RC_NOT_CENTER) {
                fbyte2 |= 0x80;
            } else if ((f & REACTING_CENTER_MASK) == RC_NOT_MODIFIED) {
                fbyte2 |= 0x100;
            } else if ((f & REACTING_CENTER_MASK) == RC_REACTING_CENTER) {
                fbyte2 |= 0x120;
            } else if ((f & REACTING_CENTER_MASK) == RC_UNMAPPED) {
                fbyte2 |= 0x140;
            }
        }
        if ((f & HASHED) != 0) {
            fbyte2 |= 0x200;
        }
        int fbyte3 = getSetSeq();
        // With no optional data only the type byte is written. Otherwise the type byte carries
        // 0x80, and a mask byte lists which of the stereo byte, the int of other flags and the
        // set-sequence int follow.
        if (fbyte1 == 0 && fbyte2 == 0 && fbyte3 == 0) {
            s.writeByte((byte) getType());
        } else {
            s.writeByte(getType() | 0x80);
            byte fset = 0;
            if (fbyte1 != 0) {
                fset |= 1;
            }
            if (fbyte2 != 0) {
                fset |= 2;
            }
            if (fbyte3 != 0) {
                fset |= 4;
            }
            s.writeByte(fset);
            if ((fset & 1) != 0) {
                s.writeByte(fbyte1);
            }
            if ((fset & 2) != 0) {
                s.writeInt(fbyte2);
            }
            if ((fset & 4) != 0) {
                s.writeInt(fbyte3);
            }
        }

        // Properties follow as a count and key/value pairs; 0 is written when there is no map.
        if (properties != null) {
            s.writeInt(properties.size());
            Set<Map.Entry<String, Object>> entrySet = properties.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                s.writeObject(entry.getKey());
                s.writeObject(entry.getValue());
            }
        } else {
            s.writeInt(0);
        }
    }

    @Deprecated
    public boolean isRemovable() {
        return true;
    }

    void resetGrinv() {
        // Walks from the first atom's parent up the parent chain, bumping each graph's counter.
        // Nothing happens when the first atom is missing or unattached.
        if (theAtom1 != null) {
            MoleculeGraph mg = theAtom1.getParent();
            if (mg != null) {
                do {
                    mg.incGrinvCC(false);
                } while ((mg = mg.getParent()) != null);
            }
        }
    }

    void setAtom1(MolAtom atom) {
        // Changes no flags and does not call resetGrinv.
        this.theAtom1 = atom;
    }

    void setAtom2(MolAtom atom) {
        this.theAtom2 = atom;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void setParent(MoleculeGraph parent) {
        this.parentGraph = parent;
    }


    protected final Object getLock() {
        // Uses the parent graph's lock when there is one, otherwise the bond itself.
        MoleculeGraph ancestor = parentGraph;
        return ancestor != null
                ? ancestor.getLock()
                : this;
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
        byte version = s.readByte();
        // Higher versions are refused; older ones are read with their own layout.
        if (version > 4) {
            throw new IOException("Cannot deserialize bond with future version (" + version + ")");
        }
        theAtom1 = (MolAtom) s.readObject();
        theAtom2 = (MolAtom) s.readObject();
        index = s.readInt();
        parentGraph = (MoleculeGraph) s.readObject();
        byte ftyp = s.readByte();
        int fl = ftyp & TYPE_MASK;
        byte sizeOfData;
        byte fbyte1 = 0;
        int fbyte2;
        // Versions 0 to 2 have no mask byte. Version 0 always carries the stereo byte and the flag
        // data, and versions 1 and 2 also the set-sequence int. From version 3 the mask is read
        // only when the type byte has 0x80.
        if (version <= 2) {
            sizeOfData = version == 0
                    ? (byte) 3
                    : (byte) 7;
        } else {
            sizeOfData = (ftyp & 0x80) != 0
                    ? s.readByte()
                    : 0;
        }
        if ((sizeOfData & 1) != 0) {
            fbyte1 = s.readByte();
            if ((fbyte1 & 1) != 0) {
                fl |= UP;
            }
            if ((fbyte1 & 2) != 0) {
                fl |= DOWN;
            }
            if ((fbyte1 & 4) != 0) {
                fl |= 0x80;
            }
            if ((fbyte1 & 8) != 0) {
                fl |= 0x40;
            }
            if ((fbyte1 & 0x10) != 0) {
                fl |= 0x100;
            }
            if ((fbyte1 & 0x20) != 0) {
                fl |= STEREO2_CARE;
            }
        }
        if ((sizeOfData & 2) != 0) {
            // Versions 0 and 1 hold the other flags in one byte rather than an int.
            fbyte2 = version <= 1
                    ? s.readByte()
                    : s.readInt();
        } else {
            fbyte2 = 0;
        }
        if ((fbyte2 & 1) != 0) {
            fl |= TOPOLOGY_RING;
        }
        if ((fbyte2 & 2) != 0) {
            fl |= TOPOLOGY_CHAIN;
        }
        if ((fbyte2 & 4) != 0) {
            fl |= BOLD;
        }
        if ((fbyte2 & 8) != 0) {
            fl |= CONJUGATED;
        }
        if ((fbyte2 & 0x10) != 0) {
            fl |= COORDINATE;
        }
        // Reacting-center codes are decoded with the same table writeObject uses; unknown codes
        // set nothing.
        int ftyp2 = fbyte2 & 0x1E0;
        if (ftyp2 > 0) {
            if (32 == ftyp2) {
                fl |= RC_CHANGE;
            } else if (64 == ftyp2) {
                fl |= RC_MAKE_AND_CHANGE;
            } else if (96 == ftyp2) {
                fl |= RC_MAKE_OR_BREAK;
            } else if (128 == ftyp2) {
                fl |= RC_NOT_CENTER;
            } else if (256 == ftyp2) {
                fl |= RC_NOT_MODIFIED;
            } else if (288 == ftyp2) {
                fl |= RC_REACTING_CENTER;
            } else if (320 == ftyp2) {
                fl |= RC_UNMAPPED;
            }
        }
        if ((fbyte2 & 0x200) != 0) {
            fl |= HASHED;
        }
        if ((sizeOfData & 4) != 0) {
            int fmt = s.readInt();
            fl |= (fmt & SETSEQ_MAX) << SETSEQ_OFF;
        }
        // Properties exist only from version 4; a count of 0 leaves the map null.
        if (version > 3) {
            int cnt = s.readInt();
            if (cnt != 0) {
                properties = new HashMap<String, Object>();
                for (int q = 0; q < cnt; ++q) {
                    String key = (String) s.readObject();
                    Object val = s.readObject();
                    properties.put(key, val);
                }
            }
        }
        // setFlags is used so the restored word also bumps the graph counters through resetGrinv.
        setFlags(fl);
    }

    /**
     * Names for types 0 to 9; HYDROGEN has no entry and prints as ?(10).
     */
    private final static String[] BONDNAMES = new String[]{
        "~", "-", "=", "#", ":",
        "-,=", "-,:", "=,:",
        "CONJ", "COORD"};

    public String toString() {
        // Object.toString gives the qualified class name and hash. The package part is stripped,
        // so output reads like MolBond@hash[3,=,UP,set2].
        String clsName = super.toString();
        int i = clsName.lastIndexOf('.');
        if (i >= 0) {
            clsName = clsName.substring(i + 1);
        }
        StringBuffer sb = new StringBuffer(clsName);
        sb.append('[').append(index).append(",");
        int typ = getType();
        if (typ < BONDNAMES.length) {
            sb.append(BONDNAMES[typ]).append(",");
        } else {
            sb.append("?(").append(typ).append("),");
        }
        int f = getFlags();
        f &= WAVY; //STEREO1_MASK
        if (f == UP) {
            sb.append("UP");
        } else if (f == DOWN) {
            sb.append("DOWN");
        } else if (f == WAVY) {
            sb.append("WAVY");
        }
        if (getSetSeq() != 0) {
            sb.append(",set").append(getSetSeq());
        }
        sb.append(']');
        return sb.toString();
    }


    public Set<Map.Entry<String, Object>> propertySet() {
        // Without a map, an empty view of a fresh map is returned, so changes made to it are not
        // kept.
        return properties == null
                ? new HashMap<String, Object>().entrySet()
                : properties.entrySet();
    }


    public Set<String> propertyKeySet() {
        return properties == null
                ? new HashMap<String, Object>().keySet()
                : properties.keySet();
    }

    public boolean containsPropertyKey(String key) {
        return properties == null
                ? false
                : properties.containsKey(key);
    }

    public Object removeProperty(String key) {
        return properties == null
                ? null
                : properties.remove(key);
    }

    public int propertyCount() {
        return properties == null
                ? 0
                : properties.size();
    }

    public Object getProperty(String key) {
        return properties == null
                ? null
                : properties.get(key);
    }

    public void putProperty(String key, Object value) {
        // The map is created on first use.
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        properties.put(key, value);
    }

    public void clearProperties() {
        // Drops the map entirely rather than emptying it, so later readers take the null path.
        properties = null;
    }

}
