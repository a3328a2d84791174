package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class implements the multicenter S-group that contains the central atom as a member.
 */
public class MulticenterSgroup extends Sgroup {
	private static final long serialVersionUID = -7213879722783498112L;
	
	/**
	 * The central atom of the multicenter.
	 * It is written and read by the custom serialization methods of this class.
	 */
	private transient MolAtom centralAtom = null;
	
	/**
	 * Constructor for multicenter s-group.
	 * @param mol container molecule.
	 */
	public MulticenterSgroup(Molecule mol) {
		super(mol, SgroupType.MULTICENTER);
	}

	/**
	 * Clone constructor for MulticenterSgroup class.
	 * @param mcs the original S-group that will be used as a pattern for the new S-group.
	 * @param newmol the molecule containing the new s-group
	 * @param parent parent sgroup of the new s-group
	 */
	protected MulticenterSgroup(MulticenterSgroup mcs, Molecule newmol,
			Sgroup parent) {
		this(mcs, newmol, parent, null);
	}

	/**
	 * Clone constructor for MulticenterSgroup class.
	 * @param mcs the original S-group that will be used as a pattern for the new S-group.
	 * @param newMol the molecule containing the new s-group
	 * @param parent parent sgroup of the new s-group
	 * @param atomMap the mapping between the original atoms and the new atoms
	 */
	protected MulticenterSgroup(MulticenterSgroup mcs, Molecule newMol,
			Sgroup parent, int[] atomMap) {
		super(mcs, newMol, parent, atomMap);
		if (mcs.centralAtom != null) {
			// The central atom is looked up by its index in the source molecule. An index of -1
			// means it is not one of that molecule's atoms.
			int atomIndex = mcs.getParentMolecule().indexOf(mcs.centralAtom);
			
			// With no target molecule or no source index, only a contracted superatom parent
			// supplies a central atom: the atom at the same position in the parent S-group. In
			// every other case the field stays null.
			if(newMol == null || atomIndex == -1) {
				if (parent instanceof SuperatomSgroup) {
					SuperatomSgroup possParent = (SuperatomSgroup) parent;
					if (possParent.isContracted()) {
						//copying for a contracted sgroup
						MolAtom sgAtom = parent.getAtom(mcs.getParentSgroup().indexOf(mcs.centralAtom));
						centralAtom = sgAtom;
					}
				} else {
					//the central atom does not belong to its parent molecule 
					centralAtom = null;
				}
			} else {
                if (atomMap == null) {
                    centralAtom = newMol.getAtom(atomIndex);
                } else {
                    // find the new index that the map assigns to the old central atom index
                    boolean present = false;
                    int atomAlt;
                    // The loop stops at the first map entry equal to the old index, and the
                    // post-increment leaves atomAlt one past that entry. With map {3, 0, 1} and
                    // old index 0, the loop ends at 2, giving new index 1. When nothing matches,
                    // the central atom stays null.
                    for (atomAlt = 0; atomAlt < atomMap.length && !present; present = atomMap[atomAlt++] == atomIndex) {
                    }
                    if (present) {
                        centralAtom = newMol.getAtom(atomAlt - 1);
                    }
                }
			}
		} else {
			centralAtom = null;
		}
	}
	
	@Override
	protected Sgroup cloneSgroup(Molecule newmol, Sgroup parent, int[] map) {
		return new MulticenterSgroup(this, newmol, parent, map);
	}

	/**
	 * Adds the new atom to the parent molecule. The field is assigned before initCentralAtom runs,
	 * because initCentralAtom would otherwise call back here without end.
	 */
	public void addCentralAtom() {
		Molecule mol = getParentMolecule();
		// 137: multicenter atom number
		centralAtom = new MolAtom(137);
		mol.add(centralAtom);
		initCentralAtom();
	}

	/**
	 * Sets the central atom to the summed coordinates of the other members divided by the number
	 * of those members, and returns that point. Returns null when there is no central atom.
	 */
	public DPoint3 recalcCentralAtom() {
		if (centralAtom == null) {
			return null;
		}
		int cnt = getAtomCount();
		int n = 0;
		DPoint3 ret = new DPoint3();
		for (int i=0; i < cnt; i++) {
			MolAtom atom = getAtom(i);
			if (atom != centralAtom) {
				ret.x += atom.getX();
				ret.y += atom.getY();
				ret.z += atom.getZ();
				n++;
			}
		}
		n = Math.max(n, 1);
		ret.x /= n;
		ret.y /= n;
		ret.z /= n;
		centralAtom.setXYZ(ret.x, ret.y, ret.z);
		return ret;
	}

	DPoint3 initCentralAtom() {
		if (centralAtom == null) {
			addCentralAtom();
		}
		return recalcCentralAtom();
	}

	@Override
	public boolean hasBrackets() {
		return false;
	}

	/**
	 * True when the central atom has any bond whose type is not 9. False when there is no central
	 * atom or it has no bonds.
	 */
	public boolean hasNonCoordinateBond() {
		if (centralAtom == null) {
			return false;
		}
		for (int i = centralAtom.getBondCount() - 1; i >= 0; i--) {
			// 9: coordinate bond type
			if (centralAtom.getBond(i).getType() != 9) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the central atom of the multicenter.
	 *
	 * @return the central atom of the multicenter.
	 */	
	public MolAtom getCentralAtom() {
		return centralAtom;
	}
	
	/**
	 * Sets the atom injected in this <code>MulticenterSgroup</code> as its central atom.
	 * @param atom the new central atom.
	 */
	public void setCentralAtom(MolAtom atom) {
		// A non-null atom is relabelled to 137 before it is stored. Null clears the central atom.
		if (atom != null) {
			atom.setAtno(137);
		}
		centralAtom = atom;
	}
	
	/**
	 * Replaces the multicenter atom in the specified bond.
	 * @param multicenterAtom the atom to substitute.
	 * @param newMCAtom the substitutor atom.
	 * @deprecated use setCentralAtom instead
	 */
	@Deprecated
	public void replaceMulticenterAtom(MolAtom multicenterAtom, MolAtom newMCAtom) {
		// Acts only when the first argument is the current central atom, compared by reference.
		if (multicenterAtom == centralAtom) {
			centralAtom = newMCAtom;
			if (getParentSgroup() != null) {
				getParentSgroup().replaceAtom(multicenterAtom, newMCAtom, 0);
			}
		}
	}

	/**
	 * The version byte must be written first, and readObject rejects any version above 0.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		//version
		out.writeByte(0);

		out.writeObject(centralAtom);
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		//version
		byte version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize Multicenter Sgroup with future version ("+version+")");
		}

		centralAtom = (MolAtom) in.readObject();
	}
}
