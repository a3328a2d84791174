package beldetia.struc;

import beldetia.common.util.ArrayTools;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.AtomLabelDirection;
import beldetia.struc.util.atomutil.AtomSymbol;
import beldetia.struc.util.atomutil.BondWeights;
import beldetia.struc.util.atomutil.QueryLabel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An atom of a molecule graph. It holds the element, the coordinates, the charge and
 * hydrogen data and the array of its incident bonds; the rarely used data live in
 * {@link ExtraAtomProperties}, which is created on first use.
 * <p>
 * Special atomic numbers: 128 atom list, 129 not-list, 130 lone pair, 131 any atom (A),
 * 132 hetero atom (Q), 133 star atom, 134 R-atom, 135 S-group atom, 136 pseudo atom (alias),
 * 137 multicenter, 138 R-group attachment point.
 *
 * @see MolBond
 */
public class MolAtom implements Serializable, Cloneable {
    private static final long serialVersionUID = 7164102339512783046L;

    /**
     * Flag layout: bits 0-2 hold the parity, bit 14 is set once the atom has been through the
     * rule based valence check, bit 16 marks a charge given from outside (ValenceCheck may only
     * change the charge while this bit is clear). The other bits are free for the importers.
     */
    private static final int PARITY_MASK = 0x7;
    private static final int CHARGE_GIVEN = 1 << 16;

    /**
     * Tells whether a bond of order 1, 2 or 3 (third index) may join the two elements (first
     * and second index, atomic numbers below 54). Index 0 of the order stands for the any bond.
     */
    public static final boolean[][][] IS_BOND_ALLOWED = new boolean[54][54][4];

    /**
     * Oxidation states (valences) of the elements by atomic number. The first one is the usual
     * valence; negative values are the states taken towards less electronegative partners.
     */
    private static final int[][] OXSTATES = {
        {},                                                         //  0
        {-1, 1}, {},                                                //  1 H, He
        {1}, {2}, {3}, {-4, 2, 4}, {-3, 3, 5}, {-2, 2}, {-1, 1}, {}, //  3 Li .. Ne
        {1}, {2}, {3}, {-4, 4}, {-3, 3, 5}, {-2, 2, 4, 6}, {-1, 1, 3, 5, 7}, {}, // 11 Na .. Ar
        {1}, {2}, {3}, {4, 3, 2}, {5, 4, 3, 2}, {3, 6, 2}, {2, 3, 4, 6, 7}, {3, 2}, // 19 K .. Fe
        {2, 3}, {2, 3}, {2, 1}, {2}, {3}, {-4, 2, 4}, {-3, 3, 5}, {-2, 2, 4, 6},  // 27 Co .. Se
        {-1, 1, 3, 5, 7}, {2},                                      // 35 Br, Kr
        {1}, {2}, {3}, {4}, {5, 3}, {6, 4, 3, 2, 5}, {7, 4, 6}, {3, 4, 2, 6, 8}, // 37 Rb .. Ru
        {3, 1, 2, 4}, {2, 4}, {1}, {2}, {3, 1}, {-4, 2, 4}, {-3, 3, 5}, {-2, 2, 4, 6}, // 45 Rh .. Te
        {-1, 1, 3, 5, 7}, {2, 4, 6, 8},                             // 53 I, Xe
        {1}, {2}, {3}, {3, 4}, {3}, {3}, {3}, {3, 2}, {3, 2}, {3}, {3}, {3}, {3}, {3}, {3}, // 55 Cs .. Tm
        {3, 2}, {3},                                                // 70 Yb, Lu
        {4}, {5}, {6, 4, 5, 2, 3}, {7, 4, 6, 2}, {4, 2, 3, 6, 8}, {3, 4, 1}, {2, 4}, {3, 1}, // 72 Hf .. Au
        {2, 1}, {1, 3}, {2, 4}, {3, 5}, {-2, 2, 4}, {-1, 1, 3, 5, 7}, {2}, // 80 Hg .. Rn
        {1}, {2}, {3}, {4}, {5, 4}, {6, 3, 4, 5}, {5, 3, 4, 6}, {4, 3, 5, 6}, {3, 4, 5, 6}, // 87 Fr .. Am
        {3}, {3, 4}, {3}, {3}, {3}, {3, 2}, {2, 3}, {3}             // 96 Cm .. Lr
    };

    /**
     * Elements more electronegative than carbon.
     */
    private static final int[] NEGATIVE_ELEMENTS = {7, 8, 9, 16, 17, 34, 35, 53};

    /**
     * Elements written in lower case in aromatic SMILES.
     */
    private static final int[] AROMATIC_SMILES_SUBSET = {5, 6, 7, 8, 15, 16, 33, 34};

    static {
        final int[] canDouble = {5, 6, 7, 8, 14, 15, 16, 32, 33, 34, 50, 51, 52};
        final int[] canTriple = {6, 7};
        for (int i = 1; i < IS_BOND_ALLOWED.length; i++) {
            for (int j = 1; j < IS_BOND_ALLOWED[i].length; j++) {
                IS_BOND_ALLOWED[i][j][0] = true;
                IS_BOND_ALLOWED[i][j][1] = true;
                IS_BOND_ALLOWED[i][j][2] = ArrayTools.contains(canDouble, i) && ArrayTools.contains(canDouble, j);
                IS_BOND_ALLOWED[i][j][3] = ArrayTools.contains(canTriple, i) && ArrayTools.contains(canTriple, j);
            }
        }
        // hydrogen forms single bonds only
        for (int i = 0; i < IS_BOND_ALLOWED.length; i++) {
            IS_BOND_ALLOWED[1][i][2] = IS_BOND_ALLOWED[i][1][2] = false;
            IS_BOND_ALLOWED[1][i][3] = IS_BOND_ALLOWED[i][1][3] = false;
        }
    }

    private int atno;
    private int massno = 0;

    protected double xCoordinate;
    protected double yCoordinate;
    protected double zCoordinate;

    /**
     * The incident bonds; only the first bondCount entries are used.
     */
    protected MolBond[] theBonds = new MolBond[4];
    protected int bondCount = 0;

    MoleculeGraph parentGraph = null;
    int index = 0;

    /**
     * Rarely used data, null until one of them is set.
     */
    ExtraAtomProperties extraProperties = null;

    private int flags = 0;
    private int radical = 0;
    private int atomMap = 0;
    private int setSeq = 0;
    private int extraLabelSetSeq = 0;
    private int hybridizationState = 0;
    private int queryAromaticity = 0;
    private int residueType = 0;
    private int residueSeq = 0;
    private int residueAtomId = 0;
    private boolean selected = false;
    private boolean valenceError = false;
    private boolean specIsotopeSymbolUsed = false;
    private HashMap<String, Object> properties = null;

    /**
     * Set when the implicit H count and the valence error have to be calculated again before
     * they are read; a new atom starts with it.
     */
    private transient boolean valenceCheckNeeded = true;
    private transient boolean inValenceCheck = false;

    /**
     * Creates an atom at the origin.
     *
     * @param atno the atomic number
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Creates an atom at the given location.
     *
     * @param atno the atomic number
     * @param x    the x coordinate
     * @param y    the y coordinate
     * @param z    the z coordinate
     */
    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    /**
     * Creates a carbon atom at the given 2D location.
     */
    public MolAtom(double x, double y) {
        this(6, x, y, 0);
    }

    //======= element and label ==================================================

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        if (this.atno != atno) {
            this.atno = atno;
            specIsotopeSymbolUsed = false;
            resetGrinv();
            valenceCheck();
        }
    }

    /**
     * Returns the element symbol, or the symbol of a special atom: "L" for lists, "LP" lone
     * pair, "A" any, "Q" hetero, "*" star and attachment point, "R" R-atom, "M" multicenter;
     * the alias for a pseudo atom; "D" or "T" for a hydrogen isotope given by its own symbol.
     */
    public String getSymbol() {
        if (atno == 136) {
            return getAliasstr();
        }
        if (atno == 1 && specIsotopeSymbolUsed) {
            if (massno == 2) {
                return "D";
            } else if (massno == 3) {
                return "T";
            }
        }
        return symbolOf(atno);
    }

    public String getAtomSymbol(int n, int flags, int[] hydro, CTransform3D trans) {
        return AtomSymbol.generate(this, n, flags, hydro, trans);
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        if (massno != m) {
            massno = m;
            resetGrinv();
        }
    }

    /**
     * Sets the element and isotope from a symbol written on the atom: "D" and "T" give hydrogen
     * with mass number 2 and 3, shown with their own symbol. Other symbols change nothing.
     */
    public void setForSpecIsotopeSymbol(String symbol) {
        if ("D".equals(symbol) || "T".equals(symbol)) {
            setAtno(1);
            setMassno("D".equals(symbol) ? 2 : 3);
            specIsotopeSymbolUsed = true;
        }
    }

    /**
     * True if the isotope is shown by its own symbol (D or T) instead of a mass number.
     */
    public boolean isSpecIsotopeSymbolUsed() {
        return specIsotopeSymbolUsed && atno == 1 && (massno == 2 || massno == 3);
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return extraProperties != null && extraProperties.isSpecIsotopeSymbolPreferred();
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        extra().setSpecIsotopeSymbolPreferred(b);
        if (b && atno == 1 && (massno == 2 || massno == 3)) {
            specIsotopeSymbolUsed = true;
        }
    }

    /**
     * True for atoms that stand for no element: special atomic numbers and pseudo atoms.
     */
    public boolean isPseudo() {
        return atno == 136;
    }

    public boolean isNobleGas() {
        return PeriodicSystem.isNobleGas(atno);
    }

    /**
     * Returns -1 for elements more electronegative than carbon, 0 for carbon and for special
     * atoms, and 1 otherwise.
     */
    public int getRelativeNegativity() {
        if (atno == 6 || atno <= 0 || atno > 120) {
            return 0;
        }
        return ArrayTools.contains(NEGATIVE_ELEMENTS, atno) ? -1 : 1;
    }

    public String getAliasstr() {
        return extraProperties != null ? extraProperties.aliasstr : null;
    }

    public void setAliasstr(String s) {
        if (s != null || extraProperties != null) {
            extra().aliasstr = s;
        }
    }

    public String getExtraLabel() {
        return extraProperties != null ? extraProperties.extrastr : null;
    }

    public void setExtraLabel(String s) {
        if (s != null || extraProperties != null) {
            extra().extrastr = s;
        }
    }

    public int getExtraLabelSetSeq() {
        return extraLabelSetSeq;
    }

    public void setExtraLabelSetSeq(int seq) {
        extraLabelSetSeq = seq;
    }

    /**
     * Returns the two packed extra label colours.
     */
    public long getExtraLabelColor() {
        return extraProperties != null ? extraProperties.extrargbs : 0;
    }

    /**
     * Returns the i-th (0 or 1) extra label colour, 0 if none.
     */
    public int getExtraLabelColor(int i) {
        return getExtraLabelColor(getExtraLabelColor(), i);
    }

    /**
     * Returns the i-th (0 or 1) colour of two packed colours.
     */
    public static int getExtraLabelColor(long rgbs, int i) {
        return (int) ((rgbs >>> (i * ExtraAtomProperties.EXTRARGB_OFF)) & ExtraAtomProperties.EXTRARGB_MASK);
    }

    public int getElectronProp() {
        return extraProperties != null ? extraProperties.getElectronProp() : 0;
    }

    public void setElectronProp(int p) {
        if (p != 0 || extraProperties != null) {
            extra().setElectronProp(p);
        }
    }

    //======= coordinates ========================================================

    public double getX() {
        return xCoordinate;
    }

    public double getY() {
        return yCoordinate;
    }

    public double getZ() {
        return zCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
    }

    public void setY(double y) {
        yCoordinate = y;
    }

    public void setZ(double z) {
        zCoordinate = z;
    }

    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
    }

    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    /**
     * Copies the location into the given point.
     */
    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    /**
     * Multiplies the coordinates by the given matrix. The bond stereo marks are left to the
     * graph; subclasses pass the flag on to the graphs they carry.
     *
     * @param m              the transformation matrix
     * @param transformBonds true if the transformation is a mirroring for the bond stereo marks
     */
    public void transform(CTransform3D m, boolean transformBonds) {
        DPoint3 p = getLocation();
        m.transform(p);
        setLocation(p);
    }

    //======= bonds ==============================================================

    public final MoleculeGraph getParent() {
        return parentGraph;
    }

    public final int getBondCount() {
        return bondCount;
    }

    public final MolBond getBond(int i) {
        return theBonds[i];
    }

    /**
     * Returns a copy of the bond array, sized to the bond count.
     */
    public MolBond[] getBondArray() {
        MolBond[] b = new MolBond[bondCount];
        if (bondCount > 0) {
            System.arraycopy(theBonds, 0, b, 0, bondCount);
        }
        return b;
    }

    /**
     * Returns the other end of the i-th bond.
     */
    public final MolAtom getLigand(int i) {
        return theBonds[i].getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bondCount];
        for (int i = 0; i < bondCount; i++) {
            l[i] = getLigand(i);
        }
        return l;
    }

    /**
     * Returns the bond to the given atom, or null if they are not bound.
     */
    public MolBond getBondTo(MolAtom other) {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].getOtherAtom(this) == other) {
                return theBonds[i];
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom other) {
        return getBondTo(other) != null;
    }

    /**
     * Returns the index of the bond to the given atom, -1 if they are not bound.
     */
    public int getLigandIndex(MolAtom ligand) {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].getOtherAtom(this) == ligand) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of a bond joining the same atoms as b, -1 if there is none.
     */
    public int indexOf(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] == b || MolBondUtil.equals(theBonds[i], b)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of this very bond object, -1 if the atom does not hold it.
     */
    public int indexOfReferenced(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a bond to the atom.
     *
     * @return false if the atom already holds this bond object
     */
    protected boolean add(MolBond b) {
        if (indexOfReferenced(b) >= 0) {
            return false;
        }
        ensureCapacity(bondCount + 1);
        theBonds[bondCount++] = b;
        return true;
    }

    /**
     * Inserts a bond at the given position of the bond array.
     */
    protected void insertBond(int i, MolBond b) {
        ensureCapacity(bondCount + 1);
        System.arraycopy(theBonds, i, theBonds, i + 1, bondCount - i);
        theBonds[i] = b;
        bondCount++;
    }

    private void ensureCapacity(int n) {
        if (theBonds == null) {
            theBonds = new MolBond[Math.max(n, 4)];
        } else if (theBonds.length < n) {
            MolBond[] nb = new MolBond[Math.max(n, 2 * theBonds.length)];
            System.arraycopy(theBonds, 0, nb, 0, bondCount);
            theBonds = nb;
        }
    }

    protected void removeBond(int i) {
        removeBond(i, true);
    }

    protected void removeBond(MolBond b) {
        removeBond(b, true);
    }

    /**
     * Removes the i-th bond and checks the valence again.
     *
     * @param i                the index of the bond
     * @param removeFromSgroup if true and the bond is a crossing bond of an expanded superatom
     *                         S-group of this atom, the attachment point lets the bond go too
     */
    protected void removeBond(int i, boolean removeFromSgroup) {
        MolBond b = theBonds[i];
        if (removeFromSgroup && parentGraph != null) {
            Sgroup sg = getAttachParentSgroup();
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isExpanded()
                    && SuperatomSgroupUtil.getAttachmentPointOfCrossingBond((SuperatomSgroup) sg, b) != null) {
                SuperatomSgroupUtil.removeCrossingBond((SuperatomSgroup) sg, this, b);
                i = indexOfReferenced(b);
                if (i < 0) {
                    return;
                }
            }
        }
        bondCount--;
        System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i);
        theBonds[bondCount] = null;
        valenceCheck();
    }

    /**
     * Removes the given bond object, if the atom holds it.
     */
    protected void removeBond(MolBond b, boolean removeFromSgroup) {
        int i = indexOfReferenced(b);
        if (i >= 0) {
            removeBond(i, removeFromSgroup);
        }
    }

    /**
     * Removes every bond of the atom.
     */
    protected void removeAllBonds() {
        for (int i = 0; theBonds != null && i < bondCount; i++) {
            theBonds[i] = null;
        }
        bondCount = 0;
        valenceCheck();
    }

    /**
     * Removes every bond of the atom; the S-group flag matters only for subclasses.
     */
    protected void removeAllBonds(boolean removeFromSgroup) {
        removeAllBonds();
    }

    /**
     * Trims the bond array to the bond count.
     */
    public void pack() {
        if (theBonds != null && theBonds.length != bondCount) {
            MolBond[] nb = new MolBond[bondCount];
            System.arraycopy(theBonds, 0, nb, 0, bondCount);
            theBonds = nb;
        }
    }

    /**
     * Sets the first end of a bond. For the subclasses that rebind bonds.
     */
    protected static void setAtom1(MolBond b, MolAtom a) {
        b.setAtom1(a);
    }

    /**
     * Sets the second end of a bond. For the subclasses that rebind bonds.
     */
    protected static void setAtom2(MolBond b, MolAtom a) {
        b.setAtom2(a);
    }

    /**
     * Counts the atoms this atom stands for: 1, or the atoms of a contracted group.
     */
    protected int countAllAtoms() {
        return 1;
    }

    /**
     * Returns twice the sum of the bond orders; an aromatic bond counts 3. Bonds to lone pairs
     * are left out.
     *
     * @param includeSingle    if false, single bonds are left out
     * @param includeHydrogens if true, the implicit hydrogens are counted as single bonds
     */
    public int twicesumbonds(boolean includeSingle, boolean includeHydrogens) {
        int sum = 0;
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            if (b.getOtherAtom(this).getAtno() == 130) {
                continue;
            }
            int type = b.getType();
            if (type == 1 && !includeSingle) {
                continue;
            }
            sum += type < MolBond.NUMELECTRONS.length ? MolBond.NUMELECTRONS[type] : 2;
        }
        if (includeHydrogens) {
            sum += 2 * getImplicitHcount();
        }
        return sum;
    }

    /**
     * Returns the sum of the bond orders, an aromatic bond counting one and a half, rounded
     * down; the implicit hydrogens are not counted.
     */
    public int getValence() {
        return twicesumbonds(true, false) / 2;
    }

    /**
     * Returns the number of bonds, not counting bonds to lone pairs.
     */
    public int getRealBondCount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (getLigand(i).getAtno() != 130) {
                n++;
            }
        }
        return n;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public boolean hasQueryBonds() {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a wedge starts at this atom.
     */
    public boolean hasWedgedBond() {
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            if ((b.getFlags() & MolBond.WAVY) != 0 && b.getAtom1() == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the size of the smallest ring holding the atom, Integer.MAX_VALUE if none.
     */
    public int sringsize() {
        MoleculeGraph mg = parentGraph;
        if (mg == null || bondCount < 2) {
            return Integer.MAX_VALUE;
        }
        int i = mg.indexOf(this);
        if (i < 0) {
            return Integer.MAX_VALUE;
        }
        int size = mg.getSmallestRingSizeForIdx()[i];
        return size > 0 ? size : Integer.MAX_VALUE;
    }

    /**
     * Fills wghts with the average bond direction around the atom.
     */
    public void bondweights(double[] wghts, CTransform3D trf) {
        BondWeights.calculate(this, wghts, trf);
    }

    /**
     * Returns the preferred direction of the atom label: 0 right, 1 left, 2 up, 3 down.
     */
    public int getPreferredLabelDir(CTransform3D trf, int hypenPatterns) {
        return AtomLabelDirection.calculate(this, trf, hypenPatterns);
    }

    //======= charge, hydrogens, valence ========================================

    public int getCharge() {
        return extraProperties != null ? extraProperties.getCharge() : 0;
    }

    /**
     * Sets the charge. The charge then counts as given, so the valence check keeps it.
     */
    public void setCharge(int c) {
        if (c != getCharge()) {
            extra().setCharge(c);
            resetGrinv();
        }
        flags |= CHARGE_GIVEN;
        valenceCheck();
    }

    /**
     * Returns the radical code, see {@link AtomProperty.Radical#getIntValue()}.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        if (radical != r) {
            radical = r;
            resetGrinv();
            valenceCheck();
        }
    }

    public AtomProperty.Radical getRadicalValue() {
        AtomProperty.Radical r = AtomProperty.Radical.forIntValue(radical);
        return r != null ? r : AtomProperty.Radical.NO_RADICAL;
    }

    public void setRadicalValue(AtomProperty.Radical r) {
        setRadical(r != null ? r.getIntValue() : 0);
    }

    /**
     * Returns the number of valences the radical takes: 1 monovalent, 2 divalent, 3 trivalent,
     * 4 quadrivalent.
     */
    public int getRadicalCount() {
        switch (getRadicalValue()) {
            case MONOVALENT:
                return 1;
            case DIVALENT:
            case DIVALENT_SINGLET:
            case DIVALENT_TRIPLET:
                return 2;
            case TRIVALENT:
            case TRIVALENT_DOUBLET:
            case TRIVALENT_QUARTET:
                return 3;
            case QUADRIVALENT:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns the number of implicit hydrogens. A pending valence check runs first.
     */
    public int getImplicitHcount() {
        checkValenceIfNeeded();
        return extraProperties != null ? extraProperties.getImplicitHcount() : 0;
    }

    /**
     * Sets the implicit H count, removing the "H" query property. The value stays until the
     * next change that needs a valence check.
     */
    public void setImplicitHcount(int h) {
        valenceCheckNeeded = false;
        if (h != 0 || extraProperties != null) {
            if (h != getStoredImplicitHcount()) {
                resetGrinv();
            }
            extra().setImplicitHcount(h);
        }
    }

    public int getNonQueryImplicitHcount() {
        return getImplicitHcount();
    }

    /**
     * Sets the implicit H count, keeping the "H" query property.
     */
    public void setNonQueryImplicitHcount(int h) {
        valenceCheckNeeded = false;
        if (h != 0 || extraProperties != null) {
            if (h != getStoredImplicitHcount()) {
                resetGrinv();
            }
            extra().setNonQueryImplicitHcount(h);
        }
    }

    private int getStoredImplicitHcount() {
        return extraProperties != null ? extraProperties.getImplicitHcount() : 0;
    }

    /**
     * Returns the number of hydrogen atoms bound to this atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (getLigand(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the valence set by the user, -1 if none.
     */
    public int getValenceProp() {
        return extraProperties != null ? extraProperties.valence1 - 1 : -1;
    }

    public void setValenceProp(int v) {
        if (v != getValenceProp()) {
            extra().valence1 = (short) (v + 1);
            valenceCheck();
        }
    }

    /**
     * Checks the valence of the atom and sets its implicit H count, as the valence check state
     * of its graph says. Nothing happens for an atom outside a graph or while the graph's valence
     * check is off.
     */
    public void valenceCheck() {
        MoleculeGraph mg = parentGraph;
        if (mg == null || inValenceCheck) {
            return;
        }
        valenceCheckNeeded = false;
        if (!mg.isValenceCheckEnabled()) {
            return;
        }
        inValenceCheck = true;
        try {
            mg.getValenceCheckState().checkValence(this);
        } finally {
            inValenceCheck = false;
        }
        valenceCheckNeeded = false;
    }

    private void checkValenceIfNeeded() {
        if (valenceCheckNeeded && !inValenceCheck && parentGraph != null && parentGraph.isValenceCheckEnabled()) {
            valenceCheck();
        }
    }

    /**
     * Marks the atom for a valence check before its implicit H count is read again.
     */
    public void setIsValenceCheckNeeded(boolean needed) {
        valenceCheckNeeded = needed;
    }

    public boolean hasValenceError() {
        checkValenceIfNeeded();
        return valenceError;
    }

    public void setValenceError(boolean e) {
        valenceError = e;
    }

    /**
     * Takes the implicit H count and the valence error from a calculated valence: a count sets
     * the hydrogens, an error sets the error flag and no hydrogens; an ambiguous or default
     * valence keeps the hydrogens.
     */
    public void setImplicitHBasedOnValence(Valence v) {
        switch (v.getType()) {
            case VALUE:
                int h = 0;
                try {
                    h = v.getFreeValenceElectronCount();
                } catch (Exception e) {
                    // a VALUE valence always has a count
                }
                setValenceError(h < 0);
                setImplicitHcount(h < 0 ? 0 : h);
                break;
            case ERROR:
                setValenceError(true);
                setImplicitHcount(0);
                break;
            default:
                setValenceError(false);
                valenceCheckNeeded = false;
                break;
        }
    }

    public int getHybridizationState() {
        return hybridizationState;
    }

    public void setHybridizationState(int h) {
        hybridizationState = h;
    }

    /**
     * Returns the number of lone pairs of the atom, as its graph counts them.
     */
    public int getLonePairCount() {
        MoleculeGraph mg = parentGraph;
        if (mg == null) {
            return 0;
        }
        int i = mg.indexOf(this);
        return i >= 0 ? mg.getLonePairCount(i) : 0;
    }

    /**
     * Tells whether this hydrogen atom may be turned into an implicit one: a plain hydrogen
     * (no isotope, charge, radical, atom map or wedge) with one single bond to a heavy atom.
     *
     * @param hcount the implicit H count the neighbour has already; a neighbour that holds more
     *               than 255 hydrogens cannot take one more
     */
    public boolean isImplicitizableH(int hcount) {
        if (atno != 1 || massno != 0 || getCharge() != 0 || radical != 0 || atomMap != 0
                || bondCount != 1 || hcount >= 255) {
            return false;
        }
        MolBond b = theBonds[0];
        MolAtom other = b.getOtherAtom(this);
        return b.getType() == 1 && other.getAtno() != 1 && (b.getFlags() & MolBond.STEREO_MASK) == 0;
    }

    //======= query ==============================================================

    public Object getQProp(String key) {
        return extraProperties != null ? extraProperties.getQProp(key) : null;
    }

    /**
     * Returns an integer query property, -1 if it is not set.
     */
    public int getQPropAsInt(String key) {
        return extraProperties != null ? extraProperties.getQPropAsInt(key) : -1;
    }

    public void setQProp(String key, Object value) {
        if (value != null || extraProperties != null) {
            extra().setQProp(key, value);
            resetGrinv();
            valenceCheck();
        }
    }

    public void setQProp(String key, int value) {
        setQProp(key, Integer.valueOf(value));
    }

    public String[] getQPropNames() {
        if (extraProperties == null || extraProperties.qprops == null) {
            return new String[0];
        }
        return extraProperties.qprops.keySet().toArray(new String[0]);
    }

    public boolean hasQProps() {
        return extraProperties != null && extraProperties.qprops != null && !extraProperties.qprops.isEmpty();
    }

    public void clearQProps() {
        if (extraProperties != null) {
            extraProperties.qprops = null;
            resetGrinv();
        }
    }

    /**
     * Sets the valence error flag when a query property contradicts the atom: a query "H"
     * below the explicit H count, or a connectivity ("X", "D") below the bond count.
     */
    public void qpropCheck() {
        int h = getQPropAsInt("H");
        int x = getQPropAsInt("X");
        int d = getQPropAsInt("D");
        boolean err = (h >= 0 && h <= ExtraAtomProperties.Q_MAX && h < getExplicitHcount())
                || (x >= 0 && x <= ExtraAtomProperties.Q_MAX && x < getRealBondCount())
                || (d >= 0 && d <= ExtraAtomProperties.Q_MAX && d < getRealBondCount());
        setValenceError(err);
    }

    /**
     * True for query atoms: lists, generic atoms (A, Q), R-atoms and atoms with query properties
     * or a query string.
     */
    public boolean isQuery() {
        return atno == 128 || atno == 129 || atno == 131 || atno == 132 || atno == 134
                || (extraProperties != null && extraProperties.isQuery());
    }

    public String getQueryString() {
        return extraProperties != null ? extraProperties.querystr : null;
    }

    public String getQuerystr() {
        return getQueryString();
    }

    public void setQuerystr(String s) {
        if (s != null || extraProperties != null) {
            extra().querystr = s;
            resetGrinv();
        }
    }

    /**
     * Sets the query string; the SMILES import gives mode 1 under its option 'd', else 0. Both
     * modes store the string alike: nothing in the program reads the mode.
     */
    public void setQuerystr(String s, int mode) {
        setQuerystr(s);
    }

    /**
     * Drops the extra properties of the atom: charge, hydrogen count, valence, list, query
     * properties, query string and the rest. The element, mass number, position, bonds, flags and
     * atom map stay.
     */
    public void clear() {
        if (extraProperties != null) {
            extraProperties = null;
            resetGrinv();
        }
    }

    public String getQueryLabel() {
        return QueryLabel.generate(this);
    }

    /**
     * Returns the aromaticity query: 0 none, 1 aliphatic, 2 aromatic.
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    public int[] getList() {
        return extraProperties != null ? extraProperties.getList() : null;
    }

    public void setList(int[] list) {
        if (list != null || extraProperties != null) {
            extra().setList(list);
            resetGrinv();
        }
    }

    /**
     * Sets the atom list from the first listsize entries of the array.
     */
    public void setList(int[] list, int listsize) {
        if (list != null || extraProperties != null) {
            extra().setList(list, listsize);
            resetGrinv();
        }
    }

    /**
     * True if the atom is an end of a double bond marked for stereo care in a query.
     */
    public boolean getStereoCare() {
        for (int i = 0; i < bondCount; i++) {
            if ((theBonds[i].getFlags() & MolBond.STEREO2_CARE) != 0) {
                return true;
            }
        }
        return false;
    }

    //======= stereo =============================================================

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        if (flags != f) {
            flags = f;
            resetGrinv();
        }
    }

    /**
     * Replaces only the bits in mask.
     */
    public void setFlags(int f, int mask) {
        setFlags((flags & ~mask) | (f & mask));
    }

    public int getStereoGroupType() {
        return extraProperties != null ? extraProperties.getStereoGroupType() : 0;
    }

    public void setStereoGroupType(int t) {
        if (t != 0 || extraProperties != null) {
            extra().setStereoGroupType(t);
            resetGrinv();
        }
    }

    public int getStereoGroupNumber() {
        return extraProperties != null ? extraProperties.getStereoGroupNumber() : 1;
    }

    public void setStereoGroupNumber(int n) {
        extra().setStereoGroupNumber(n);
        resetGrinv();
    }

    public int getReactionStereo() {
        return extraProperties != null ? extraProperties.getReactionStereo() : 0;
    }

    public void setReactionStereo(int s) {
        if (s != 0 || extraProperties != null) {
            extra().setReactionStereo(s);
        }
    }

    public BicycloStereoDescriptor[] getBicycloStereo() {
        return extraProperties != null ? extraProperties.getBicycloStereo() : null;
    }

    public void setBicycloStereo(BicycloStereoDescriptor[] d) {
        if (d != null || extraProperties != null) {
            extra().setBicycloStereo(d);
        }
        if (d != null && parentGraph != null) {
            parentGraph.hasBicycloStereo = true;
        }
    }

    /**
     * Drops the bicyclo stereo descriptors that refer to the given atom.
     */
    public void removeBicycloStereoContainingAtom(MolAtom a) {
        BicycloStereoDescriptor[] d = getBicycloStereo();
        if (d == null) {
            return;
        }
        List<BicycloStereoDescriptor> kept = new ArrayList<BicycloStereoDescriptor>();
        for (BicycloStereoDescriptor desc : d) {
            if (desc.getConnectionAtom() != a && !contains(desc.getHighBridgeAtoms(), a)
                    && !contains(desc.getLowBridgeAtoms(), a)) {
                kept.add(desc);
            }
        }
        if (kept.size() != d.length) {
            extraProperties.setBicycloStereo(kept.isEmpty() ? null : kept.toArray(new BicycloStereoDescriptor[kept.size()]));
        }
    }

    private static boolean contains(MolAtom[] atoms, MolAtom a) {
        if (atoms != null) {
            for (MolAtom x : atoms) {
                if (x == a) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the sign of the permutation that sorts the four numbers: 1 even, -1 odd, 0 if two
     * of them are equal.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        int inversions = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (v[i] == v[j]) {
                    return 0;
                }
                if (v[i] > v[j]) {
                    inversions++;
                }
            }
        }
        return (inversions & 1) == 0 ? 1 : -1;
    }

    //======= R-groups, attachment, link nodes ===================================

    public int getRgroup() {
        return extraProperties != null ? extraProperties.getRgroup() : 0;
    }

    public void setRgroup(int r) {
        if (r != 0 || extraProperties != null) {
            extra().setRgroup(r);
            resetGrinv();
        }
    }

    /**
     * Returns the attachment (1 first, 2 second, 3 both) of the atom in its S-group.
     */
    public int getAttach() {
        return getAttachFromExtraAtomProp();
    }

    /**
     * Returns the stored attachment, whatever a subclass says.
     */
    public final int getAttachFromExtraAtomProp() {
        return extraProperties != null ? extraProperties.getAttach() : 0;
    }

    public void setAttach(int attach) {
        setAttach(attach, getAttachParentSgroup());
    }

    /**
     * Sets the attachment of the atom in the given S-group.
     */
    public void setAttach(int attach, Sgroup parentSg) {
        if (attach != 0 || extraProperties != null) {
            extra().setAttach(attach);
            resetGrinv();
        }
        if (parentSg != null) {
            setAttachParentSgroup(parentSg);
        }
    }

    public Sgroup getAttachParentSgroup() {
        return extraProperties != null ? extraProperties.attachParentSgroup : null;
    }

    public void setAttachParentSgroup(Sgroup sg) {
        if (sg != null || extraProperties != null) {
            extra().attachParentSgroup = sg;
        }
    }

    /**
     * Returns the order of an R-group attachment point atom, 0 if none.
     */
    public int getRgroupAttachmentPointOrder() {
        return extraProperties != null ? extraProperties.order : 0;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        if (order != 0 || extraProperties != null) {
            extra().order = order;
            resetGrinv();
        }
    }

    /**
     * Adds an R-group attachment point atom (atomic number 138) with the given order, bound to
     * this atom and put into its graph at the atom's place.
     *
     * @param order    the attachment point order
     * @param bondType the type of the new bond
     * @return the ligand index of the new attachment point
     */
    public int addRgroupAttachmentPoint(int order, int bondType) {
        MolAtom ap = new MolAtom(138, xCoordinate, yCoordinate, zCoordinate);
        ap.setRgroupAttachmentPointOrder(order);
        MolBond b = new MolBond(this, ap, bondType);
        if (parentGraph != null) {
            parentGraph.add(ap);
            parentGraph.add(b);
        } else {
            add(b);
            ap.add(b);
        }
        return getLigandIndex(ap);
    }

    /**
     * Returns the order (1, 2, ...) of the given ligand of an R-atom, 0 if it has none.
     */
    public int getLigandOrder(MolAtom ligand) {
        if (atno != 134) {
            return 0;
        }
        return getLigandIndex(ligand) + 1;
    }

    /**
     * Gives the ligand of an R-atom the given order (1, 2, ...), by moving its bond to that
     * place of the bond array.
     */
    public void setLigandOrder(int order, MolAtom ligand) {
        int i = getLigandIndex(ligand);
        int j = order - 1;
        if (i >= 0 && j >= 0 && j < bondCount && i != j) {
            MolBond b = theBonds[i];
            theBonds[i] = theBonds[j];
            theBonds[j] = b;
            resetGrinv();
        }
    }

    /**
     * True for a link node: an atom repeated more than once.
     */
    public boolean isLinkNode() {
        return getMaxRepetitions() > 1;
    }

    public int getMinRepetitions() {
        return extraProperties != null ? extraProperties.getMinRepetitions() : 1;
    }

    public void setMinRepetitions(int c) {
        extra().setMinRepetitions(c);
    }

    public int getMaxRepetitions() {
        return extraProperties != null ? extraProperties.getMaxRepetitions() : 1;
    }

    public void setMaxRepetitions(int c) {
        extra().setMaxRepetitions(c);
    }

    /**
     * Returns the ligand index of the i-th (0 or 1) outer atom of a link node, -1 if not set.
     */
    public int getLinkNodeOuterAtom(int i) {
        return extraProperties != null ? extraProperties.getLinkNodeOuterBondIdx(i) : -1;
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        extra().setLinkNodeOuterBondIdx(i, ligandIndex);
    }

    /**
     * Sets the outer atoms of a link node with two ligands to those ligands.
     */
    public void setLinkNodeDefaultOuters() {
        if (isLinkNode() && bondCount == 2 && getLinkNodeOuterAtom(0) < 0 && getLinkNodeOuterAtom(1) < 0) {
            setLinkNodeOuterAtom(0, 0);
            setLinkNodeOuterAtom(1, 1);
        }
    }

    //======= display, residues ==================================================

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int t) {
        residueType = t;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    public int getResidueAtomId() {
        return residueAtomId;
    }

    public void setResidueAtomId(int id) {
        residueAtomId = id;
    }

    //======= free properties ====================================================

    public Object getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }

    public void putProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        properties.put(key, value);
    }

    public Object removeProperty(String key) {
        return properties != null ? properties.remove(key) : null;
    }

    public boolean containsPropertyKey(String key) {
        return properties != null && properties.containsKey(key);
    }

    public int propertyCount() {
        return properties != null ? properties.size() : 0;
    }

    public Set<String> propertyKeySet() {
        return properties != null ? properties.keySet() : new HashMap<String, Object>().keySet();
    }

    public Set<Map.Entry<String, Object>> propertySet() {
        return properties != null ? properties.entrySet() : new HashMap<String, Object>().entrySet();
    }

    public Object getTemporaryObject(String id) {
        return extraProperties != null ? extraProperties.getTemporaryObject(id) : null;
    }

    public void storeTemporaryObject(String id, Object o) {
        if (o != null || extraProperties != null) {
            extra().storeTemporaryObject(id, o);
        }
    }

    //======= object =============================================================

    /**
     * Takes over the properties of the source atom: element, isotope, charge, hydrogens,
     * flags, query and extra data. The coordinates, the bonds and the graph are kept.
     */
    public void set(MolAtom src) {
        atno = src.atno;
        massno = src.massno;
        flags = src.flags;
        radical = src.radical;
        atomMap = src.atomMap;
        setSeq = src.setSeq;
        extraLabelSetSeq = src.extraLabelSetSeq;
        hybridizationState = src.hybridizationState;
        queryAromaticity = src.queryAromaticity;
        residueType = src.residueType;
        residueSeq = src.residueSeq;
        residueAtomId = src.residueAtomId;
        selected = src.selected;
        valenceError = src.valenceError;
        specIsotopeSymbolUsed = src.specIsotopeSymbolUsed;
        valenceCheckNeeded = src.valenceCheckNeeded;
        if (src.extraProperties != null) {
            extraProperties = (ExtraAtomProperties) src.extraProperties.clone();
            extraProperties.attachParentSgroup = src.extraProperties.attachParentSgroup;
            extraProperties.setBicycloStereo(src.extraProperties.getBicycloStereo());
        } else {
            extraProperties = null;
        }
        properties = src.properties != null ? new HashMap<String, Object>(src.properties) : null;
        resetGrinv();
    }

    /**
     * Returns a copy of the atom without bonds and graph.
     */
    @Override
    public MolAtom clone() {
        MolAtom a = new MolAtom(atno, xCoordinate, yCoordinate, zCoordinate);
        a.set(this);
        return a;
    }

    /**
     * Compares the properties the atom is drawn and searched with; location and bonds are not
     * compared.
     */
    public boolean haveEqualProperties(MolAtom a) {
        if (atno != a.atno || massno != a.massno || radical != a.radical || atomMap != a.atomMap
                || getCharge() != a.getCharge() || queryAromaticity != a.queryAromaticity
                || (flags & PARITY_MASK) != (a.flags & PARITY_MASK)) {
            return false;
        }
        if (extraProperties == null || a.extraProperties == null) {
            return isDefaultExtra(extraProperties) && isDefaultExtra(a.extraProperties);
        }
        return extraProperties.equals(a.extraProperties);
    }

    private static boolean isDefaultExtra(ExtraAtomProperties ep) {
        return ep == null || ep.equals(new ExtraAtomProperties());
    }

    /**
     * True if the two atoms have bonds of the same types to the same neighbours.
     */
    public boolean haveSimilarBonds(MolAtom a) {
        if (bondCount != a.bondCount) {
            return false;
        }
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            MolBond ob = a.getBondTo(b.getOtherAtom(this));
            if (ob == null || ob.getType() != b.getType()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        String clsName = getClass().getName();
        int i = clsName.lastIndexOf('.');
        if (i >= 0) {
            clsName = clsName.substring(i + 1);
        }
        StringBuffer sb = new StringBuffer(clsName);
        sb.append('[').append(index).append(',');
        String s = atno == 136 ? getAliasstr() : symbolOf(atno);
        sb.append(s != null && s.length() > 0 ? s : "#" + atno);
        int charge = getCharge();
        if (charge != 0) {
            sb.append(',').append(charge > 0 ? "+" : "").append(charge);
        }
        sb.append(',').append(xCoordinate).append(',').append(yCoordinate).append(',').append(zCoordinate);
        sb.append(']');
        return sb.toString();
    }

    private ExtraAtomProperties extra() {
        if (extraProperties == null) {
            extraProperties = new ExtraAtomProperties();
        }
        return extraProperties;
    }

    private void resetGrinv() {
        MoleculeGraph mg = parentGraph;
        while (mg != null) {
            mg.incGrinvCC(false);
            mg = mg.getParent();
        }
    }

    //======= element statics ====================================================

    /**
     * Returns the symbol of an element or special atom ("" if there is none).
     */
    public static String symbolOf(int atno) {
        switch (atno) {
            case 128:
            case 129:
                return "L";
            case 130:
                return "LP";
            case 131:
                return "A";
            case 132:
                return "Q";
            case 133:
            case 138:
                return "*";
            case 134:
                return "R";
            case 137:
                return "M";
            default:
                return PeriodicSystem.getSymbol(atno);
        }
    }

    /**
     * Returns the symbol of an isotope: "D" and "T" for the hydrogen isotopes, else the
     * element symbol.
     */
    public static String symbolOf(int atno, int massno) {
        if (atno == 1 && massno == 2) {
            return "D";
        } else if (atno == 1 && massno == 3) {
            return "T";
        }
        return symbolOf(atno);
    }

    /**
     * Returns the atomic number of an element symbol (case sensitive; D and T give 1), or of a
     * special symbol that symbolOf writes ("R#" is also read as an R-atom).
     *
     * @throws IllegalArgumentException for an unknown symbol
     */
    public static int getAtomicNumber(String sym) {
        for (int special = 128; special <= 137; special++) {
            if (special != 129 && sym.equals(symbolOf(special))) {
                return special;
            }
        }
        if ("R#".equals(sym)) {
            return 134;
        }
        int atno = PeriodicSystem.getAtomicNumber(sym);
        if (atno > 0 && (sym.equals(PeriodicSystem.getSymbol(atno)) || "D".equals(sym) || "T".equals(sym))) {
            return atno;
        }
        throw new IllegalArgumentException("Unknown chemical element: " + sym);
    }

    /**
     * Returns the atomic number of an element symbol, 0 if the symbol is unknown.
     */
    public static int numOf(String sym) {
        try {
            return sym != null ? getAtomicNumber(sym) : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Returns the number of oxidation states of an element.
     */
    public static int numoxstatesOf(int atno) {
        return atno > 0 && atno < OXSTATES.length ? OXSTATES[atno].length : 0;
    }

    /**
     * Returns the i-th oxidation state of an element; the first is the usual valence.
     */
    public static int oxstateOf(int atno, int i) {
        return OXSTATES[atno][i];
    }

    /**
     * Returns the negative oxidation state of an element, 0 if it has none.
     */
    public static int negOxOf(int atno) {
        for (int i = 0; i < numoxstatesOf(atno); i++) {
            if (OXSTATES[atno][i] < 0) {
                return OXSTATES[atno][i];
            }
        }
        return 0;
    }

    /**
     * Returns the highest positive oxidation state of an element, 0 if it has none.
     */
    public static int posOxOf(int atno) {
        int max = 0;
        for (int i = 0; i < numoxstatesOf(atno); i++) {
            max = Math.max(max, OXSTATES[atno][i]);
        }
        return max;
    }

    /**
     * Returns the covalent radius of an element for a bond of the given order.
     */
    public static double covalentRadiusOf(int atno, int order) {
        return PeriodicSystem.getCovalentRadius(atno, order);
    }

    /**
     * True for elements that aromatic SMILES writes in lower case.
     */
    public static boolean isAromaticSMILESSubset(int atno) {
        return ArrayTools.contains(AROMATIC_SMILES_SUBSET, atno);
    }

    /**
     * Returns the symbol of a residue type.
     */
    public static String residueSymbolOf(int type) {
        return Molecule.residueSymbolOf(type);
    }
}
