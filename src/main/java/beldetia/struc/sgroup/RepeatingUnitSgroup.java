package beldetia.struc.sgroup;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class stores the informations about a polymer S-group like the type of connection and flip information.
 * This class also handles the extra objects and information like the star atoms and the crossing bonds.
 */
public class RepeatingUnitSgroup extends Sgroup {
	private static final long serialVersionUID = -3209611525734625009L;

	/** Flip information. True if the flip informatin is 'f', false if is 'n'. */
	private transient boolean flipped = false;

	/** The crossing bonds of the head atom. */
	private transient MolBond[] headCrossingBonds = null;

	/** The crossing bonds of the tail atom. */
	private transient MolBond[] tailCrossingBonds = null;
	
	/**
	 * Constructor for polymer RepeatingUnitSgroup.
	 * @param mol container molecule.
	 * @param type V2000 S-group type of this polymer S-group
	 */
	public RepeatingUnitSgroup(Molecule mol, int type) {
		// type is an ordinal into SgroupType.values(). A value outside that range throws
		// ArrayIndexOutOfBoundsException.
		super(mol, SgroupType.values()[type]);
	}

	/**
	 * Constructor for polymer RepeatingUnitSgroup.
	 * @param mol container molecule.
	 * @param superscript superscript string
	 * @param type V2000 S-group type of this polymer S-group
	 */
	public RepeatingUnitSgroup(Molecule mol, String superscript, int type) {
		// Only the prefix selects the connectivity, so "ht,f" gives 2, and an unknown prefix
		// leaves the default. A null superscript throws NullPointerException.
		super(mol, SgroupType.values()[type]);
		// connectivity values: 2 = ht, 1 = hh, 0 = eu
		if (superscript.startsWith("ht")) {
			setConnectivity(2);
		} else if (superscript.startsWith("hh")) {
			setConnectivity(1);
		} else if (superscript.startsWith("eu")) {
			setConnectivity(0);
		}
        // Any trailing f sets the flag, which matches the ",f" suffix that getSuperscript appends.
        if (superscript.endsWith("f")) {
            setFlipped(true);
        }
    }

	/**
	 * Copy constructor for RepeatingUnitSgroup class.
	 * @param rus the original S-Group that will be used for cloning.
	 * @param newMol container molecule that will contain the new Sgroup.
	 * @param parentSgroup parent s-group of the cloned S-Group.
	 * @param atomMap the atom mapping
	 */
	protected RepeatingUnitSgroup(RepeatingUnitSgroup rus, Molecule newMol, Sgroup parentSgroup, int[] atomMap) {
		super(rus, newMol, parentSgroup, atomMap);
		this.flipped = rus.flipped;

		// Crossing bonds are carried over by index: each source bond's position in the source
		// molecule picks the bond at the same position in the new one. If any bond is missing
		// there, that whole pair becomes null. Unless both molecules exist, neither pair is
		// copied.
		if (rus.getParentMolecule() != null && getParentMolecule() != null) {
			if (rus.headCrossingBonds != null) {
				headCrossingBonds = new MolBond[rus.headCrossingBonds.length];
				for (int i = 0; i < rus.headCrossingBonds.length; i++) {
					MolBond chBond = rus.headCrossingBonds[i];
					int bondIndex = rus.getParentMolecule().indexOf(chBond);
					if (bondIndex == -1) {
						headCrossingBonds = null;
						break;
					}
					headCrossingBonds[i] = getParentMolecule().getBond(bondIndex);
				}
			}

			if(rus.tailCrossingBonds != null) {
				tailCrossingBonds = new MolBond[rus.tailCrossingBonds.length];
				for (int i = 0; i < rus.tailCrossingBonds.length; i++) {
					MolBond chBond = rus.tailCrossingBonds[i];
					int bondIndex = rus.getParentMolecule().indexOf(chBond);
					if (bondIndex == -1) {
						tailCrossingBonds = null;
						break;
					}
					tailCrossingBonds[i] = getParentMolecule().getBond(bondIndex);
				}
			}
		}
	}

	/**
	 * Copy constructor for RepeatingUnitSgroup class.
	 * @param rus the original S-Group that will be used for cloning.
	 * @param newMol container molecule that will contain the new Sgroup.
	 * @param parentSgroup parent s-group of the cloned S-Group.
	 */
	protected RepeatingUnitSgroup(RepeatingUnitSgroup rus, Molecule newMol, Sgroup parentSgroup) {
		this(rus, newMol, parentSgroup, null);
	}
	
	@Override
	protected Sgroup cloneSgroup(Molecule newmol, Sgroup parent, int[] map) {
		return new RepeatingUnitSgroup(this, newmol, parent, map);
	}

	/**
	 * calculate the superscript field from the connectivity (and flip status for repeating units).
	 * @return the superscript field
	 */
	@Override
	public String getSuperscript() {
		String retString;
		// The ",f" suffix comes from isFlipped, so it appears only when both head and tail pairs
		// are set. For example, connectivity 2 with both pairs and the flag set gives "ht,f".
		if (getConnectivity() == 1) {
            retString = new String("hh");
        } else if (getConnectivity() == 2) {
            retString = new String("ht");
        } else if (getConnectivity() == 0) {
            retString = new String("eu");
        } else {
            retString = new String("");
        }
        if (isFlipped()) {
            retString = retString.concat(",f");
        }
        return retString;
    }

	/**
	 * Check if the string is an acceptable subscript for a repeating unit.
	 * @param subscript subscript value to examine
	 * @return true if the subscript is acceptable.
     */
    public static boolean isAcceptableSru(String subscript) {
        // Accepts exactly one ASCII letter after trimming: "n" or " X " pass, "nn" or "2" fail. A
        // null subscript throws.
        subscript = subscript.trim();
        boolean ret = false;
        if (subscript.length() == 1) {
            ret = subscript.charAt(0) >= 'a' && subscript.charAt(0) <= 'z'
                    || subscript.charAt(0) >= 'A' && subscript.charAt(0) <= 'Z';
        }
        return ret;
    }

	/**
	 * Checks whether the molecule graph represents a polymer. A molecule graph can be regarded as a polymer if
	 * it does not have exactly one crossing bond.
	 *
	 * @param mb the molecule graph to examine.
	 * @return true if the given molecule graph represent a polymer.
	 */
	public static boolean isAcceptablePolymerGraph(MoleculeGraph mb) {
		int crossingBondCount = 0;
		// The outer loop stops once two crossing bonds are counted, but the inner loop still
		// finishes the current atom, so the count can exceed 2. Only whether it equals 1 matters.
		for (int i = 0; crossingBondCount < 2 && i < mb.getAtomCount(); i++) {
			MolAtom a = mb.getAtom(i);
			for (int j = 0; j < a.getBondCount(); j++)
				if (!mb.contains(a.getBond(j).getOtherAtom(a))){ 
					crossingBondCount++;
				}
		}
		//a single crossing bond is not accepted
		return (crossingBondCount != 1);
	} 

	/**
	 * Checks whether the molecule graph represents a repeating unit. A molecule graph can be regarded as a repeating unit if:
	 * <ul>
	 * <li>The number of crossing bonds is 4, 2, 1 or 0 and these bonds are on the opposite sides of the midline of the enclosing cube.</li>
	 * </ul>
	 *
	 * @param mb the molecule graph to examine.
	 * @return true if the given molecule graph represent a repeating unit.
	 */
	public static boolean isAcceptableRSRUGraph(MoleculeGraph mb) {
		ArrayList<MolBond> crossingBonds = new ArrayList<MolBond>();
		for (int i = 0; i < mb.getAtomCount(); i++) {
			MolAtom a = mb.getAtom(i);
			for (int j = 0; j < a.getBondCount(); j++) {
				MolBond bond = a.getBond(j);
				if (!mb.contains(bond.getOtherAtom(a))) {
					crossingBonds.add(bond);
				}
			}
		}
		// Four crossing bonds pass only when each of the two segments built from the enclosing
		// cube's corners, with z set to 0, yields exactly two of them. Otherwise 0, 1 or 2 bonds
		// pass, and 3 or more fail.
		if (crossingBonds.size() == 4) {
			DPoint3[] cube = mb.getEnclosingCube();
			DPoint3 crts0 = cube[0];
			DPoint3 crts1 = cube[1];
			DPoint3 midMinX_plusY = new DPoint3(crts1.x, crts0.y, 0.0d);
			DPoint3 midPlusX_minusY = new DPoint3(crts0.x, crts1.y, 0.0d);

			MolBond[] crossing_bonds_array = new MolBond[crossingBonds.size()];
			crossingBonds.toArray(crossing_bonds_array);
			MolBond[] xBonds = GeomUtil.getCrossingBonds(crossing_bonds_array, crts0, midPlusX_minusY, true);
			MolBond[] yBonds = GeomUtil.getCrossingBonds(crossing_bonds_array, midMinX_plusY, crts1, true);

			if (xBonds.length == 2 && yBonds.length == 2) {
				return true;
			}
		}
		//every polymer must have 4, 2, 1 or 0 crossing bonds
		return crossingBonds.size() <= 2;
	}

	public void addStarAtoms() {
		// Applies when the subscript is a single letter or the S-group type is one of the listed
		// codes.
		if (isAcceptableSru(getSubscript())
				|| sgroupType == 11
				|| sgroupType == 5
				|| sgroupType == 6
				|| sgroupType == 15
				|| sgroupType == 7)
		{
			//this is acceptable for legacy programs (n subscript is converted to *)
			int carbonAtno = 6;
	
			for (int i=0; i<getAtomCount(); i++) {
				MolAtom a1 = getAtom(i);
				for (int j=a1.getBondCount()-1; j>=0; j--) {
					MolBond b = a1.getBond(j);
					MolAtom a2 = b.getOtherAtom(a1);
					// Only outside neighbours that are carbon with fewer than two bonds are
					// relabelled, so carbons inside the chain keep their element.
					if (!contains(a2) && a2.getBondCount() < 2 && a2.getAtno() == carbonAtno) {
						//add 'Star' label to the atom (133: star atom number)
						a2.setAtno(133);
						a2.valenceCheck();
					}
				}
			}
		}
	}

	/**
	 * Remove the star atoms on the borders of the polymer group.
	 */
	public void removeStarAtoms() {
		for (int i=getAtomCount()-1; i >= 0; i--) {
			MolAtom atom = getAtom(i);
			for (int j=atom.getBondCount() - 1; j>=0; j--) {
				MolBond bond = atom.getBond(j);
				MolAtom otherAtom = bond.getOtherAtom(atom);
				// Every star-labelled neighbour, member or not, becomes carbon, whatever its
				// element was before addStarAtoms.
				if (otherAtom.getAtno() == 133) {
					otherAtom.setAtno(6);
				}
			}
		}
	}

	/**
	 * Decide whether the passed atom is a 'star' atom of this repeating unit.
	 * @param a the atom to investigate
	 * @return true if the atom is 'star' atom.
	 */
	public boolean isStarAtom(MolAtom a) {
		// True only when a carries the star number and is bonded to a member. A star atom anywhere
		// else gives false.
		for (int i=getAtomCount()-1; i >= 0; i--) {
			MolAtom atom = getAtom(i);
			for (int j=atom.getBondCount() - 1; j>=0; j--) {
				MolBond bond = atom.getBond(j);
				MolAtom otherAtom = bond.getOtherAtom(atom);
				if (otherAtom.getAtno() == 133 && 
						otherAtom == a) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the crossing bonds of this sgroup.
	 * Ignores those atoms that are belonging to s-groups that are in a parent-child relationship with the sgroup.
	 * @return the array of crossing bonds.
	 */
	@Override
	public MolBond[] findCrossingBonds() {
		List<MolBond> list = new ArrayList<MolBond>();
		
		for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
			MolAtom firstAtom = sgroupGraph.getAtom(i);
			for (int j = 0; j < firstAtom.getBondCount(); j++) {
				MolBond molBond = firstAtom.getBond(j);
				MolAtom secondAtom = molBond.getOtherAtom(firstAtom);
				// A bond between two members is skipped, and a bond leaving the group is listed
				// once, from its inner atom. Bonds to atoms of descendant S-groups are left out.
				if (!sgroupGraph.contains(secondAtom)) {
					if(secondAtom instanceof SgroupAtom) {
						if(!((SgroupAtom)secondAtom).getSgroup().isDescendantOf(this)) {
							//it is an atom from another sgroup but this sgroup is not a parent of it
							list.add(molBond);
						}
					} else {
						//this is a simple atom
						list.add(molBond);
					}
				}
			}
		}
		MolBond[] ret = new MolBond[list.size()];
		list.toArray(ret);
		return ret;
	}
	
	/**
	 * merge the two bracket into the first bracket
	 * @param firstBond the bond of the first bracket
	 * @param secondBond the bond of the second bracket
	 */
	public void mergeBrackets(MolBond firstBond, MolBond secondBond) {
		// The head pair is filled first, then the tail pair. When both are already set, the call
		// does nothing.
		if (headCrossingBonds == null) {
			headCrossingBonds = new MolBond[2];
			headCrossingBonds[0] = firstBond;
			headCrossingBonds[1] = secondBond;
		} else if (tailCrossingBonds == null) {
			tailCrossingBonds = new MolBond[2];
			tailCrossingBonds[0] = firstBond;
			tailCrossingBonds[1] = secondBond;
		}
	}
	
	/**
	 * The bond connection informations in SGroup.Sgroup have a simpler structure: two connected pairs of bonds.<br>
	 * Head_A - Head_B<br>
	 * |      |<br>
	 * Tail_A - Tail_B<br>
	 * But this simplification erases an important aspect of the two possible ways to represent a repeating unit where <b>the score of the correspondence of bonds</b> effects its meaning.<br>
	 * For example:<br>
	 * A-B-A-B - is denoted in two ways depending on the b-->c and c-->b bonds crosses the midline first<br>
	 * |   |     or<br>
	 * C-D-C-D<br>
	 * A-B-A-B<br>
	 * |   |     or<br>
	 * D-C-D-C<br>
	 * To retain this information we will have to connect one of the tail bonds with one of the head bonds depending on the cross-order of the brackets. This will be stored in the 'flip' field.
	 * Only one information saved from the three possible (score_A-score_B, score_A-score_C, score_B-score_C) - juat the socre_A-score_B correspondence of the bonds is saved.
	 * If the 'flip' information is false the corresponding pairs are score_A-score_C and score_B-score_D.
	 * If the 'flip' information is true the corresponding pairs are score_A-score_D and score_B-score_C.
	 * 
	 * This funciton is used to calculate the additional edge between the bonds.
	 * 
	 * @param isFlipped declare whether a flip information is included from a Sgroup
	 * @return the additional edge between the score_A-score_B if the flip information is false and the additional edge between the score_A-score_C if the flip information is true. 
	 */
	private MolBond calcConnectingCrossingBond(boolean isFlipped) {
		MolBond bond = null;
		// Returns null unless both pairs are set and the connectivity is 1 or 2.
		if (tailCrossingBonds != null && headCrossingBonds != null) {
			switch (getConnectivity()) {
			case 1: {
				//head-to-head: one of the head crossing bonds is selected
				bond = isFlipped ? headCrossingBonds[1] : headCrossingBonds[0];
				break;
			}
			case 2:{
				//connect bonds have 2 pairs. Must find out witch to use.
				//the angles of head:1 - tail:1 and head:1 - tail:2 towards the center point are compared
				DPoint3 headXYZ1 = new DPoint3(); 
				// Each expression picks the end of the crossing bond that lies outside this group.
				DPoint3 headXYZ2 = contains(headCrossingBonds[0].getAtom1()) ? headCrossingBonds[0].getAtom2().getLocation() : headCrossingBonds[0].getAtom1().getLocation();
				DPoint3 headXYZ3 = contains(headCrossingBonds[1].getAtom1()) ? headCrossingBonds[1].getAtom2().getLocation() : headCrossingBonds[1].getAtom1().getLocation();
				
				DPoint3 p1 = contains(tailCrossingBonds[0].getAtom1()) ? tailCrossingBonds[0].getAtom2().getLocation() : tailCrossingBonds[0].getAtom1().getLocation();
				DPoint3 p2 = contains(tailCrossingBonds[1].getAtom1()) ? tailCrossingBonds[1].getAtom2().getLocation() : tailCrossingBonds[1].getAtom1().getLocation();
				// headXYZ1 becomes the centroid of the four outside atoms; for example, x values
				// 0, 2, 0, 2 give x = 1.
				headXYZ1.x = (headXYZ2.x + headXYZ3.x + p1.x + p2.x) / 4d;
				headXYZ1.y = (headXYZ2.y + headXYZ3.y + p1.y + p2.y) / 4d;
				headXYZ1.z = (headXYZ2.z + headXYZ3.z + p1.z + p2.z) / 4d;
				
				double angleA_P1 = GeomUtil.calculateAngle(headXYZ2, p1, headXYZ1);
				double angleA_P2 = GeomUtil.calculateAngle(headXYZ2, p2, headXYZ1);
				
				// The tail whose outside atom makes the smaller angle with head_A's outside atom
				// is paired with head_A. The flipped result is the other tail.
				int connectedHeadA = angleA_P1 < angleA_P2 ? 0 : 1;
				int connectedTailA = connectedHeadA == 0 ? 1 : 0;
				bond = isFlipped ? tailCrossingBonds[connectedTailA] : tailCrossingBonds[connectedHeadA];
				break;
			}
			default:{
				break;
			}
			}
			
		}
		return bond;
	}

	/**
	 * returns true if the parameter bond is one of the crossing bond of this repeating unit.
	 * @param b the bond to test
	 * @return true if one of the crossing bond of this repeating unit.
	 */
	public boolean isCrossingBond(MolBond b) {
		boolean ret = false;
		if (headCrossingBonds != null) {
			// Each set pair is assumed to hold at least two bonds.
			ret |= headCrossingBonds[0] == b || headCrossingBonds[1] == b;
		}
		if (tailCrossingBonds != null) {
			ret |= tailCrossingBonds[0] == b || tailCrossingBonds[1] == b;
		}
		return ret;
	}

	/**
	 * returns with the other bond from a bond pair
	 * @param b: the base bond 
	 * @return the other bond or null by pair missing
	 */
	public MolBond getOtherCrossingBond(MolBond b) {
 		// The head pair is searched first. A bond found in neither pair gives null.
 		if (headCrossingBonds != null) {
			if(headCrossingBonds[0] == b) {
				return headCrossingBonds[1];
			}
			if(headCrossingBonds[1] == b) {
				return headCrossingBonds[0];
			}
		}
		if (tailCrossingBonds != null) {
			if(tailCrossingBonds[0] == b) {
				return tailCrossingBonds[1];
			}
			if(tailCrossingBonds[1] == b) {
				return tailCrossingBonds[0];
			}
		}
		return null;
	}

	/** @return the flipped */
	public boolean isFlipped() {
		//Use Sgroup information flip only on laddertype connection
		return flipped && containsLadderTypePolymer();
	}

	/**
	 * @param flipped the flipped to set
	 */
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

    /**
     * get the bonds connecting the base polymer unit with the repeating units.
	 * Head_A - Head_B<br>
     * |      |<br>
     * Tail_A - Tail_B<br>
     * @return the array Head_A, Head_B and the connecting crossing bond,
     * or null if the head or tail bonds are missing
     */
    public MolBond[] getBondConnectionInfo() {
        // Uses the flag field directly, not isFlipped.
        MolBond connecting = calcConnectingCrossingBond(flipped);
        if (headCrossingBonds != null && tailCrossingBonds != null && connecting != null) {
            MolBond[] ret = new MolBond[3];
            ret[0] = headCrossingBonds[0];
            ret[1] = headCrossingBonds[1];
            ret[2] = connecting;
            return ret;
        } else {
            return null;
        }
    }

	/**
	 * get the bonds connecting the base polymer unit with the repeating units.
	 * @return the ordered array of crossing bonds:<br>
	 * Head_A, Force, Head_B, Back<br>
	 * where the connection info between the bonds is the four: <br>
	 * Head_A - Force<br>
	 * |<br>
	 * Back - Head_B<br>
	 * If they are not connect such way the same four bonds are without error but in a different order.
	 * So the correct informations can be qualified only in pair.
	 */
	public MolBond[] getBondCorrespondence() {
		MolBond[] ret = null;
		MolBond connecting = calcConnectingCrossingBond(flipped); 
		if (headCrossingBonds != null && tailCrossingBonds != null && connecting != null){
			// Head-to-head uses only the head pair: unflipped gives {A, A, B, B}, flipped gives
			// {A, B, B, A}.
			if (getConnectivity() == 1) {
				ret = new MolBond[4];
				ret[0] = headCrossingBonds[0];
				ret[1] = flipped ? headCrossingBonds[1] : headCrossingBonds[0];
				ret[2] = headCrossingBonds[1];
				ret[3] = flipped ? headCrossingBonds[0] : headCrossingBonds[1];
			} else if (getConnectivity() == 2) {
				//connecting is Head_A - Tail_A
				ret = new MolBond[4];
				ret[0] = headCrossingBonds[0];
				ret[1] = connecting;
				ret[2] = headCrossingBonds[1];
				// The fourth entry is whichever tail bond is not the connecting one.
				ret[3] = (connecting == tailCrossingBonds[0]) ? tailCrossingBonds[1] : tailCrossingBonds[0];
			}
		}
		return ret;
	}

	/**
	 * Set the head-tail bonds of this repeating unit and decide about the flip information of the repeating unit.
	 * @param bonds the four bonds: Head_A - Tail_A, then the phantom bond and Head_B - Tail_B  
	 */
	public void setBondCorrespondence(MolBond[] bonds) {
		// Arrays whose length is not 4 are ignored.
		if (bonds.length == 4) {
			MolBond connecting = null;
			if (headCrossingBonds == null) {
				headCrossingBonds = new MolBond[2];
				headCrossingBonds[0] = bonds[0]; //head_A
				headCrossingBonds[1] = bonds[2]; //head_B
				connecting = bonds[1];
				//also set the tail pair
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = bonds[1]; //tail_A
				tailCrossingBonds[1] = bonds[3]; //tail_B
			} else if (headCrossingBonds[0] == bonds[0] && headCrossingBonds[1] == bonds[2]) {
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = bonds[1]; //tail_A
				tailCrossingBonds[1] = bonds[3]; //tail_B
				connecting = bonds[1];
			} else if (headCrossingBonds[0] == bonds[1] && headCrossingBonds[1] == bonds[3]) {
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = bonds[0]; //tail_A
				tailCrossingBonds[1] = bonds[2]; //tail_B
				connecting = bonds[0];
			}	//else connect them on revers directions - not supported yet
			// If the existing head pair matches neither slot pattern, the tails keep their old
			// value and connecting stays null. Connectivity must be updated before
			// calcConnectingCrossingBond runs, because that method branches on it.
			if (!equalsTail(headCrossingBonds)) {
				//only HT connection can have head and tail different!
				setConnectivity(2);
			}
			//use the second bond as a base bond - if this bond+1 equals to the connecting bond then it is flipped
			flipped = (calcConnectingCrossingBond(true) == connecting);
			// The tail pair is cleared only after flipped has been computed, because
			// calcConnectingCrossingBond needs both pairs. Identical head and tail pairs mean
			// head-to-head.
			if (equalsTail(headCrossingBonds)) {
				tailCrossingBonds = null; //we visualize the head-head connection
			}
		}
	}
	
	/**
	 * decides that the tail crossing bonds equals to the parameter bonds. The order of the bond pairs is not important
	 * @param bonds the bonds in a two-element array to compare with
	 * @return true if tailCrossingBonds is equals to bonds. 
	 */
	public boolean equalsTail(MolBond[] bonds) {
		// Compares by reference, ignoring order. Both null gives true, and any length other than 2
		// gives false.
		if (tailCrossingBonds == null && bonds == null) return true;
		if (tailCrossingBonds == null || bonds == null) return false;
		if (tailCrossingBonds.length == 2 && bonds.length == 2) {
			return (tailCrossingBonds[0] == bonds[0] && tailCrossingBonds[1] == bonds[1]) ||
					(tailCrossingBonds[0] == bonds[1] && tailCrossingBonds[1] == bonds[0]);
		}
		return false;
	}
	/**
	 * decides that the head crossing bonds equals to the parameter bonds. The order of the bond pairs is not important
	 * @param bonds the bonds in a two-element array to compare with
	 * @return true if headCrossingBonds is equals to bonds. 
	 */
	public boolean equalsHead(MolBond[] bonds) {
		if (headCrossingBonds == null && bonds == null) return true;
		if (headCrossingBonds == null || bonds == null) return false;
		if (headCrossingBonds.length == 2 && bonds.length == 2) {
			return (headCrossingBonds[0] == bonds[0] && headCrossingBonds[1] == bonds[1]) ||
					(headCrossingBonds[0] == bonds[1] && headCrossingBonds[1] == bonds[0]);
		}
		return false;
	}

	/**
	 * Add crossing bonds to the s-group. The lists must store the four bonds<br>
	 * Head_A, Force, Head_B, Back<br>
	 * where the connection info between the bonds are the four: <br>
	 * Head_A - Force<br>
	 * |<br>
	 * Back - Head_B<br>
	 * @param headBonds the list of head bonds
	 * @param modelBonds the list of all four crossing bonds
	 */
	public void addCrossingBonds(List<MolBond> headBonds, List<MolBond> modelBonds) {
		if (modelBonds == null) return;
		if (headBonds == null) {
			if (modelBonds.size() == 4) {
				// TODO : add only model pairs where no force bonds are known
			}
			return;
		}
		// headBonds must be {head_A, head_B, connecting}, and any other size changes nothing.
		// Without four model bonds, only the head pair is set.
		if (headBonds.size() == 3) {
			if (headCrossingBonds == null) {
				headCrossingBonds = new MolBond[2];
			}
			headCrossingBonds[0] = headBonds.get(0);
			headCrossingBonds[1] = headBonds.get(1);
			if (modelBonds.size() == 4) {
				if (tailCrossingBonds == null) {
					tailCrossingBonds = new MolBond[2];
				}
				// tail_A is the first model bond outside the head pair, and tail_B is the next
				// bond that is neither a head bond nor tail_A. flipped can only be computed after
				// both tails are filled.
				int cnt = modelBonds.size();
				//find the tail_A:
				for (int i=0; i < cnt; i++) {
					if (headCrossingBonds[0] != modelBonds.get(i) && headCrossingBonds[1] != modelBonds.get(i)) {
						tailCrossingBonds[0] = modelBonds.get(i);
						break;
					}
				}
				//find the tail_B:
				for (int i=0; i < cnt; i++) {
					if (headCrossingBonds[0] == modelBonds.get(i) || headCrossingBonds[1] == modelBonds.get(i) || tailCrossingBonds[0] == modelBonds.get(i)) {
						continue;
					}
					tailCrossingBonds[1] = modelBonds.get(i);
					break;
				}
				
				//find witch pair is flipedBond: 
				flipped = (calcConnectingCrossingBond(true) == headBonds.get(2));
				if (tailCrossingBonds[1] == null) {
					//TODO : throw randomizing exception - shouldnot happen
				}
			}
		}
	}

	/**
	 * get the head crossing bonds of this repeating units.
	 * @return the head crossing bonds of this repeating units
	 */
	public MolBond[] getHeadCrossingBonds() {
		return headCrossingBonds;
	}

	/**
	 * set the head crossing bonds of this repeating units.
	 * @param headCrossingBonds the new head crossing bonds; ignored unless null or of length 2
	 */
	public void setHeadCrossingBonds(MolBond[] headCrossingBonds) {
		if (headCrossingBonds == null || headCrossingBonds.length == 2) {
			this.headCrossingBonds = headCrossingBonds;
		}
	}

	/**
	 * get the tail crossing bonds of this repeating units.
	 * @return the tail crossing bonds of this repeating units
	 */
	public MolBond[] getTailCrossingBonds() {
		return tailCrossingBonds;
	}

	/**
	 * set the tail crossing bonds of this repeating units.
	 * @param tailCrossingBonds the new tail crossing bonds
	 */
	public void setTailCrossingBonds(MolBond[] tailCrossingBonds) {
		// Unlike setHeadCrossingBonds, this stores an array of any length, although other methods
		// read slots [0] and [1].
		this.tailCrossingBonds = tailCrossingBonds;
	}

	/**
	 * swaps the head and tail crossing bonds if both are set, otherwise does nothing 
	 */
	public void swapHeadTail(){
		if(headCrossingBonds!=null && tailCrossingBonds!=null){
			MolBond[] tmp = headCrossingBonds;
			headCrossingBonds = tailCrossingBonds;
			tailCrossingBonds = tmp;
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		//version
		out.writeByte(0);
		
		//version 0
		out.writeBoolean(flipped);
		
		// A null pair is written as length 0, and readObject turns length 0 back into null, so an
		// empty array comes back as null.
		if (headCrossingBonds == null) {
			out.writeInt(0);
		} else {
			out.writeInt(headCrossingBonds.length);
			for (int i=0; i<headCrossingBonds.length; i++) {
				out.writeObject(headCrossingBonds[i]);
			}
		}

		if (tailCrossingBonds == null) {
			out.writeInt(0);
		} else {
			out.writeInt(tailCrossingBonds.length);
			for (int i=0; i<tailCrossingBonds.length; i++) {
				out.writeObject(tailCrossingBonds[i]);
			}
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		//version
		byte version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize SRU Sgroup with future version ("+version+")");
		}
		
		flipped = in.readBoolean();

		int headLen = in.readInt();
		// Zero or negative lengths read back as null. The fields must be read in the same order
		// writeObject wrote them.
		if (headLen > 0) {
			headCrossingBonds = new MolBond[headLen];
			for (int i=0; i<headLen; i++) {
				headCrossingBonds[i] = (MolBond) in.readObject();
			}
		} else {
			headCrossingBonds = null;
		}
		
		int tailLen = in.readInt();
		if (tailLen > 0) {
			tailCrossingBonds = new MolBond[tailLen];
			for (int i=0; i<tailLen; i++) {
				tailCrossingBonds[i] = (MolBond) in.readObject();
			}
		} else {
			tailCrossingBonds = null;
		}
	}

	public boolean containsLadderTypePolymer(){
		// Both pairs being set marks a ladder-type polymer, and isFlipped depends on this.
		return headCrossingBonds!=null && tailCrossingBonds!=null;
	}
}
