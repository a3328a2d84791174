package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.util.atomutil.AtomLabelDirection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * When an Sgroup is created as a part of a molecule's structure then
 * the role of the superatom is played by a SgroupAtom instance. A
 * SgroupAtom has a reference to the parent Sgroup.
 */
public class SgroupAtom extends MolAtom {

    /**
     * Changing this value makes previously serialized SgroupAtoms unreadable.
     */
    private static final long serialVersionUID = -3185634359981637075L;

    /** The parent sgroup */
    transient SuperatomSgroup sgroup;
    /**
     * Alternative name for the superatom when the attached bond goes to the
     * left.
     */
    private transient String leftName = null;
    /**
     * Alternative name for the superatom when the attached bond goes to the
     * right.
     */
    private transient String rightName = null;

    public static final int LABEL_DEFAULT = 0;
    public static final int LABEL_AUTO = -1;
    private int labelCenter = LABEL_DEFAULT;

    /**
     * Creates a new SgroupAtom with the given sgroup.
     *
     * @param sgroup The parent Sgroup.
     */
    public SgroupAtom(SuperatomSgroup sgroup) {
        super(135);
        this.sgroup = sgroup;
    }

    /**
     * Returns the parent s-group.
     *
     * @return The parent sgroup.
     */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    @Override
    public String getAtomSymbol(int n, int flags, int[] hydro, CTransform3D trans) {
        // With no transform, labelPos stays 0, so the right-hand name is used.
        int labelPos = 0;
        String s = "";
        String subscript = sgroup.getSubscript();

        String leftName = this.leftName;
        String rightName = this.rightName;

        if (trans != null) {
            labelPos = AtomLabelDirection.calculate(this, trans, 0);
        }
        // The alternative names are used only when the atom has bonds. A label direction other
        // than 0 or 1 falls back to the subscript.
        if (getBondCount() > 0) { // if the superatom is interpreted
            if (labelPos == 0) { // label direction: right
                s = (rightName != null) ? rightName : subscript;
            } else if (labelPos == 1) { // label direction: left
                s = (leftName != null) ? leftName : subscript;
            } else {
                s = subscript;
            }
        } else { // no interpretation
            s = subscript;
        }
        return s;
    }

    /**
     * Removes the given bond from this SgroupAtom.
     *
     * @param n the index of the bond in the bond array of this SgroupAtom.
     */
    void removeConnection(int n) {
        super.removeBond(n);
    }

    /**
     * Creates a new SgroupAtom that is initialized as a copy of
     * this atom. The clone gets its own copy of this atom's sgroup.
     */
    @Override
    public SgroupAtom clone() {
        // set(this) replaces the sgroup passed here with a clone of it. The copy therefore does
        // not share the sgroup with this atom.
        SgroupAtom superAtom = new SgroupAtom(sgroup);
        superAtom.xCoordinate = xCoordinate;
        superAtom.yCoordinate = yCoordinate;
        superAtom.zCoordinate = zCoordinate;
        superAtom.set(this);
        return superAtom;
    }

    /**
     * Takes over the properties of the given source atom.
     * In addition to the properties of the parent class' set method
     * the sgroup, left name, right name and label center are set as well.
     * The sgroup is cloned and set into the target atom.
     *
     * @param source the source atom from which the properties are set
     */
    @Override
    public void set(MolAtom source) {
        super.set(source);
        if (source instanceof SgroupAtom) {
            SgroupAtom sg = (SgroupAtom) source;
            sgroup = (SuperatomSgroup) sg.sgroup.cloneSgroup(null, null);
            // The cloned sgroup's superAtom is pointed back at this atom, so the new atom and its
            // sgroup reference each other. The source keeps its own sgroup.
            sgroup.superAtom = this;
            leftName = sg.leftName;
            rightName = sg.rightName;
            labelCenter = sg.labelCenter;
        }
    }

    /**
     * Duplicates the SgroupAtom in a shallow way. The copy
     * will reference the same sgroup object as the source.
     *
     * @return the newly created SgroupAtom, which is the shallow
     * copy of the source SgroupAtom.
     * @see MolAtom#clone
     */
    public SgroupAtom cloneFromSgroupCopy() {
        SgroupAtom superAtom = new SgroupAtom(sgroup);
        superAtom.xCoordinate = xCoordinate;
        superAtom.yCoordinate = yCoordinate;
        superAtom.zCoordinate = zCoordinate;
        // The sgroup is shared. Its superAtom is not changed, so it still points to the source
        // atom.
        superAtom.setFromSgroupCopy(this);
        return superAtom;
    }

    /**
     * Takes over the properties of the given source atom.
     * In addition to the properties of the parent class' set method,
     * the source's sgroup reference is copied;
     * finally, the left name, right name and label center are set too.
     *
     * @param source the source atom from which the properties are set
     */
    protected void setFromSgroupCopy(SgroupAtom source) {
        super.set(source);
        this.sgroup = source.sgroup;
        leftName = source.leftName;
        rightName = source.rightName;
        labelCenter = source.labelCenter;
    }

    /**
     * Changes the coordinates of the atom by
     * multiplying their value by the given transform matrix.
     * Moreover, calls the transform method of its super (=sgroup) graph.
     * <br> Be careful when using it to transform a set of atoms
     * (e.g. all atoms in a molecule) with this method, because when
     * the same sgroup transform is invoked for separate parts of a
     * molecule it may cause faulty transformation.
     *
     * @param m the transformation matrix
     * @param transformBonds true if the bonds' eventual stereo bond
     * marks are also transformed with the matrix
     */
    @Override
    public void transform(CTransform3D m, boolean transformBonds) {
        super.transform(m, transformBonds);
        sgroup.getSgroupGraph().transform(m, transformBonds);
    }

    /**
     * Applies the given matrix on the atom, but the sgroup graph
     * on which the SgroupAtom is located is not transformed.
     * Be careful when using it. It should generally be avoided.
     *
     * @param m matrix
     * @param transformBonds true if bond stereo marks must be
     * transformed too, false otherwise
     */
    void transformAtomOnly(CTransform3D m, boolean transformBonds) {
        super.transform(m, transformBonds);
    }

    /**
     * Returns the sgroup's subscript as the atom's symbol.
     */
    @Override
    public String getSymbol() {
    	return sgroup.getSubscript();
    }

    /**
     * @return the leftName
     */
    public String getLeftName() {
        return leftName;
    }

    /**
     * @param leftName the leftName to set
     */
    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    /**
     * @return the rightName
     */
    public String getRightName() {
        return rightName;
    }

    /**
     * @param rightName the rightName to set
     */
    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    /**
     * A name set here affects getAtomSymbol only when the atom has at least one bond.
     */
    public boolean hasAlternativeName() {
        return leftName != null || rightName != null;
    }

    /**
     * @return the labelCenter
     */
    public int getLabelCenter() {
        return labelCenter;
    }

    /**
     * @param labelCenter the labelCenter to set
     */
    public void setLabelCenter(int labelCenter) {
        this.labelCenter = labelCenter;
    }

    /**
     * Adds the supplied bond to the SgroupAtom.
     * The bond is added to the "free" attachment point
     * so the {@link AttachmentPoint} references a bond that is connected
     * to its attached atom.
     *
     * @param bond
     * 		The bond to add.
     * @return
     * 		True if the bond was successfully added to the SgroupAtom.
     * @throws NoFreeAttachmentPointException
     * 		Thrown when there are no "free" attachment points, and the
     * 		atom already has connections.
     */
    @Override
    protected boolean add(MolBond bond) {
        // There are three cases. If the sgroup has no atoms, the bond is added plainly. If the
        // bond is already on an attachment point, it is added without a new crossing bond.
        // Otherwise a free attachment point is required. A bond this atom already references is
        // not added, and false is returned.
        boolean b = false;
        if (sgroup.getAtomCount() == 0) {
            b = super.add(bond);
        } else if (indexOfReferenced(bond) < 0) {
        	if (sgroup.apContainer.getAttachmentPointOrder(bond) != -1) {
        		return super.add(bond);
        	}

        	// Bond count before adding
        	int countBonds = this.getBondCount();
        	List<Integer> orders = sgroup.apContainer.getFreeAttachmentPointOrders();
        	// The exception is thrown before super.add, so the atom never holds a bond that has no
        	// attachment point.
        	if (orders.isEmpty()) {
	            throw new NoFreeAttachmentPointException("Cannot add more than "
	                    + countBonds + " edges to " + this + ".", this);
        	}

        	b = super.add(bond);

        	// The bond has actually been added.
        	if (countBonds != this.getBondCount()) {
        		// Bonds to a LeavingGroupAtom are kept as plain bonds and never become crossing
        		// bonds.
        		if (bond.getOtherAtom(this) instanceof LeavingGroupAtom) {
        			return b;
        		}

        		// There is at least one free attachment point, so orders.get(0) is valid.
        		SuperatomSgroupUtil.addCrossingBond(sgroup, sgroup.getAttachmentPoint(orders.get(0)).getAtom(), bond);
        	}

        }
        return b;
    }


    /**
     * Adds the supplied bond to the SgroupAtom.
     * The bond is added to the "free" attachment point
     * so the {@link AttachmentPoint} references a bond that is connected
     * to its attached atom.
     *
     * @param bond
     * 		The bond to add.
     * @param attachmentAtom
     * 		The atom of the {@link AttachmentPoint} that is connected the supplied bond.
     * @throws NoFreeAttachmentPointException
     * 		Thrown when there are no "free" attachment points, and the
     * 		atom already has connections.
     */
    protected boolean add(MolBond bond, MolAtom attachmentAtom) {
        boolean b = false;
        if (sgroup.getAtomCount() == 0) {
            b = super.add(bond);
        } else if (indexOfReferenced(bond) < 0) {
        	if (sgroup.apContainer.getAttachmentPointOrder(bond) != -1) {
        		return super.add(bond);
        	}

        	// Bond count before adding
        	int countBonds = this.getBondCount();
        	// Only free attachment points on attachmentAtom count, so the crossing bond always
        	// lands on that atom.
        	List<Integer> orders = sgroup.apContainer.getFreeAttachmentPointOrders(attachmentAtom);
        	if (orders.isEmpty()) {
	            throw new NoFreeAttachmentPointException("Cannot add more than "
	                    + countBonds + " edges to " + this + ".", this);
        	}

        	b = super.add(bond);

        	// The bond has actually been added.
        	if (countBonds != this.getBondCount()) {
        		if (bond.getOtherAtom(this) instanceof LeavingGroupAtom) {
        			return b;
        		}
        		SuperatomSgroupUtil.addCrossingBond(sgroup, attachmentAtom, bond);
        	}
        }
        return b;
    }

    /**
     * Removes the bond at position 'i' from the SgroupAtom.
     *
     * @param i
     * 		The position of the bond to remove.
     * @param removeFromSgroup
     * 		If true the crossing bond is removed from the sgroup too.
     */
    @Override
    protected void removeBond(int i, boolean removeFromSgroup) {
    	if (removeFromSgroup) {
    		// The crossing bond must leave the sgroup while theBonds[i] still holds the bond,
    		// because the attachment atom is looked up through it. super is then called with false
    		// so the sgroup is not updated a second time.
    		SuperatomSgroupUtil.removeCrossingBond(sgroup, sgroup.apContainer.getAttachmentAtom(theBonds[i]), theBonds[i]);
    	}
    	super.removeBond(i, false);
    }

    /**
     * Removes the specified bond from the SgroupAtom.
     *
     * @param bond
     * 		The bond to locate the position of.
     * @param removeFromSgroup
     * 		If true the bond is erased from its sgroup bonds too.
     */
    @Override
    protected void removeBond(MolBond bond, boolean removeFromSgroup) {
    	// Only the first match is removed, searching from the end. The loop stops because removal
    	// shifts the later indexes.
    	for (int i = bondCount - 1; i >= 0; --i) {
    		if (theBonds[i] == bond) {
    			removeBond(i, removeFromSgroup);
    			break;
    		}
    	}
    }

    @Override
    protected void insertBond(int i, MolBond b) {
        super.insertBond(i, b);
        boolean isCross = false;
        // A bond that an attachment point already references is kept as it is. Any other inserted
        // bond is bound to the first free attachment point.
        for (AttachmentPoint ap: (List<AttachmentPoint>) (List) sgroup.apContainer.getAttachmentPoints()) {
            if (ap.getBond() == b) {
                isCross = true;
                break;
            }
        }
        if (!isCross) {
            List<Integer> orders = sgroup.apContainer.getFreeAttachmentPointOrders();
            if (orders.isEmpty()) {
            	// A new crossing bond needs a free attachment point.
            	throw new NoFreeAttachmentPointException("There are no free attachment points in the SgroupAtom's s-group");
            }

            SuperatomSgroupUtil.setCrossingBond(sgroup, orders.get(0), b);
        }
    }

    /**
     * Each outer bond is attached to this atom. Its end becomes this atom on atom1 if an
     * attachment point pairs atom1 with this same bond, and on atom2 otherwise.
     */
    void bind(List<AttachmentPoint> aps, MolBond[] bbs) {
        for (int i = 0; i < bbs.length; i++) {
            MolBond b = bbs[i];
            super.add(b);
            if (hasAttachmentPointWithAtom(aps, b.getAtom1(), b)) {
                setAtom1(b, this);
            } else {
                setAtom2(b, this);
            }
        }
    }

    private boolean hasAttachmentPointWithAtom(List<AttachmentPoint> aps, MolAtom atom, MolBond bond) {
        boolean hasSAP = false;
        int apIdx = 0;
        for (; apIdx < aps.size(); apIdx++) {
            AttachmentPoint sap = aps.get(apIdx);
            if ((sap.getAtom() == atom) && (sap.getBond() == bond)) {
                hasSAP = true;
                break;
            }
        }
        return hasSAP;
    }

    /**
     * This reverses bind. Each bond's end at this atom is moved to the sgroup's crossing atom for
     * that bond, and the bonds are returned in this atom's bond order. Having more attachment
     * points than bonds is allowed; having fewer throws.
     */
    MolBond[] unbind(List<AttachmentPoint> aps) {
        MolBond[] bbs = new MolBond[this.getBondCount()];

        // Validation
        if (aps.size() < getBondCount()) {
            throw new IllegalStateException(
                    "The SgroupAtom's bond count does not equal "
                        + "to the bound attachment point count. " +
                        "The SgroupAtom has " + getBondCount() + " bonds, while "
                        + "it's sgroup has " + aps.size() + " bound attachment point");
        }

        // Replace original bonds with outer bonds
        for (int i = 0; i < bbs.length; i++) {
            MolBond b = getBond(i);
            MolAtom atom1 = b.getAtom1();
            MolAtom leaga = sgroup.getCrossingAtomOf(b);
            if (atom1 == this) {
                setAtom1(b, leaga);
            } else {
                setAtom2(b, leaga);
            }
            bbs[i] = b;
        }
        return bbs;
    }

    protected static void setAtom1(MolBond bb, MolAtom a) {
        MolAtom.setAtom1(bb, a);
    }

    protected static void setAtom2(MolBond bb, MolAtom a) {
        MolAtom.setAtom2(bb, a);
    }

    @Override
    protected void removeAllBonds() {
        removeAllBonds(true);
    }

    @Override
    protected void removeAllBonds(boolean removeFromSgroup) {
        super.removeAllBonds();
    }

    @Override
    protected int countAllAtoms() {
        // The count comes from the sgroup, not from this atom.
        return sgroup.countAllAtoms();
    }

    //======= Serialization ======================================================

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // These fields are transient, so they are written by hand. The leading byte is the stream
        // format version, and readObject must read the fields in exactly this order: sgroup, left
        // name, right name, label center.
        oos.writeByte(1);
        oos.writeObject(sgroup);
        oos.writeObject(leftName);
        oos.writeObject(rightName);
        oos.writeInt(labelCenter);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Streams with a version above 1 are rejected. A version 0 stream holds only the sgroup,
        // so the names stay null and labelCenter stays 0, which equals LABEL_DEFAULT.
        int v = ois.readByte();
        if (v > 1) {
            throw new IOException("Cannot deserialize Sgroup superatom with future version ("+ v + ")");
        }

        sgroup = (SuperatomSgroup) ois.readObject();
        if (v > 0) {
            leftName = (String) ois.readObject();
            rightName = (String) ois.readObject();
            labelCenter = ois.readInt();
        }
    }

    /**
     * Returns the sum of the charges of the sgroup's atoms.
     *
     * @return the total charge
     */
    @Override
    public int getCharge() {
        // The charge is summed over the sgroup's atoms instead of being stored on this atom. An
        // sgroup with no atoms gives 0.
        int charge = 0;
        MolAtom[] atoms = sgroup.getAtomArray();
        for (MolAtom a : atoms) {
        	charge += a.getCharge();
        }
        return charge;
    }

    @Override
    public int indexOf(MolBond b) {
        // When both ends are SgroupAtoms, the bond is found by identity in this atom's own bond
        // array. Any other bond is looked up by MolAtom.
        if (!(b.getAtom1() instanceof SgroupAtom)
                || !(b.getAtom2() instanceof SgroupAtom)) {
            return super.indexOf(b);
        }
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

}
