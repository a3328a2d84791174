package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class can not be instantiated outside beldetia.struc package.
 */
class RgroupContainer {

    /**
     * Layout of an rlogic value: bits 0-14 hold the first R-group ID, bit 15 is RG_ID2_FLAG, bits
     * 16-30 hold a second ID (RG_ID2_MASK is 0x7FFF0000), and bit 31 is RG_RESTH. For example,
     * first ID 3 with second ID 5 and the flag set is 0x00058003.
     */
    static final int RG_ID_MASK = 0x00007FFF;
    static final int RG_BRIDGE_ID_OFFSET = 30000;
    static final int RG_ID2_FLAG = 0x8000;
    static final int RG_ID2_OFF = 16;
    static final int RG_ID2_MASK = RG_ID_MASK << RG_ID2_OFF;
    /**
     * This is the sign bit, so an rlogic value with it set is negative. Ordering must use the
     * masked first ID, never the raw value.
     */
    static final int RG_RESTH = 0x1 << 31;

    // rlogic must be kept sorted in ascending order
    // order is determined by the first Id -> (rlogic[i]&RG_ID_MASK)
    transient List<List<MoleculeGraph>> rgroups = new ArrayList<List<MoleculeGraph>>();
    /**
     * Values are indices into rgroups. They have to be shifted whenever an R-group is inserted or
     * removed before them.
     */
    transient Map<RgroupBridgeId,Integer> rgroupBridgeMap = new HashMap<RgroupBridgeId,Integer>();
    /**
     * rgroups, rlogic and rranges are parallel lists: index i in each describes the same R-group.
     * Every insert or removal must touch all three at the same position.
     */
    transient List<Integer> rlogic = new ArrayList<Integer>();
    transient List<String> rranges = new ArrayList<String>();

    int getRgroupCount() {
        return rgroups.size();
    }

    int getRgroupMemberCount(int index) {
        return rgroups.get(index).size();
    }

    List<MoleculeGraph> getRgroupMembers(int index) {
        return rgroups.get(index);
    }

    MoleculeGraph getRgroupMember(int rgroupIndex, int rgroupMemberIndex) {
        return rgroups.get(rgroupIndex).get(rgroupMemberIndex);
    }

    int getRgroupBridgeCount() {
        return rgroupBridgeMap.keySet().size();
    }

    List<RgroupBridgeId> getRgroupBridgeIds() {
        // Returns a sorted copy of the keys; changing the returned list leaves the map untouched.
        ArrayList<RgroupBridgeId> ids = new ArrayList<RgroupBridgeId>(rgroupBridgeMap.keySet());
        Collections.sort(ids);
        return ids;
    }

    List<MoleculeGraph> getRgroupBridgeMembers(RgroupBridgeId id) {
        Integer index = rgroupBridgeMap.get(id);
        // An unknown bridge ID gives the immutable empty list, not null.
        return index != null ? rgroups.get(index) : Collections.<MoleculeGraph>emptyList();
    }

    /**
     * Get the first level R-group ID of an Rgroup.
     *
     * @param rgroupIndex
     * @return the first level R-group ID.
     */
    int getRgroupId(int rgroupIndex) {
        // Masks off the flag and second-ID bits, so 0x00058003 gives 3.
        return rlogic.get(rgroupIndex) & RG_ID_MASK;
    }
    
    /**
     * Find the index of an R group giving its Id.
     *
     * @param rgroupId the rgroup id
     * @return index of Rgroup or -1 if not found
     */
    int findRgroupIndex(int rgroupId) {
        // the list is sorted by the first rgroup id
        int low = 0;
        int high = rlogic.size() - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int mid = (low + high) >>> 1;
            // The binary search depends on rlogic being sorted by first ID.
            int firstId = rlogic.get(mid) & RG_ID_MASK;
            if (firstId == rgroupId) {
                return mid;
            } else if (firstId < rgroupId) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // Returned when no R-group has this first ID, including when there are no R-groups.
        return -1;
    }

    int getRgroupId(RgroupBridgeId id) {
        Integer index = rgroupBridgeMap.get(id);
        // Returns -1 for an unknown bridge ID; otherwise the masked first ID of its R-group.
        return index != null ? getRgroupId(index) : -1;
    }

    int getRgroupIndex(RgroupBridgeId id) {
        Integer index = rgroupBridgeMap.get(id);
        return index != null ? index : -1;
    }
    
    RgroupBridgeId findRgroupBridgeId(int rgroupIndex) {
    	for (RgroupBridgeId id: rgroupBridgeMap.keySet()) {
    		// The Integer value is unboxed, so this compares numerically rather than by reference.
    		if (rgroupBridgeMap.get(id) == rgroupIndex) {
    			return id;
    		}
    	}
    	return null;
    }
    
	/**
	 * Returns the index of the R-group the member was added to. Only the masked ID is used to
	 * match and order. The full rgroupId is stored as rlogic only when a new R-group is created;
	 * an existing R-group keeps its rlogic. Example: with first IDs [1, 3, 7], adding ID 5 inserts
	 * a new R-group at index 2, so a bridge mapped to 2 becomes 3.
	 */
	int addRgroupMember(int rgroupId, MoleculeGraph m) {
		int pos = 0;
		List<MoleculeGraph> rg = null;

		int maskedId = rgroupId & RG_ID_MASK;
		// keep rgroups ordered by the rgroup id
		for (pos = 0; pos < getRgroupCount(); ++pos) {
			int id = getRgroupId(pos);
			if (id == maskedId) {
				rg = rgroups.get(pos);
				break;
			} else if (id > maskedId) {
				rgroups.add(pos, rg = new ArrayList<MoleculeGraph>());
				rlogic.add(pos, rgroupId);
				rranges.add(pos, "");
				// adjust indices in rgroup -> index map
				for (RgroupBridgeId bridgeId : rgroupBridgeMap.keySet()) {
					// Overwriting the value of an existing key is not a structural change, so
					// calling put while iterating keySet is allowed here.
					if (rgroupBridgeMap.get(bridgeId) >= pos) {
						rgroupBridgeMap.put(bridgeId, rgroupBridgeMap.get(bridgeId) + 1);
					}
				}
				break;
			}
		}
		// Reached when no existing ID is equal or larger. pos then equals the old count, which is
		// the index of the appended R-group.
		if (rg == null) {
			rgroups.add(rg = new ArrayList<MoleculeGraph>());
			rlogic.add(rgroupId);
			rranges.add("");
		}
		rg.add(m);
		return pos;
	}

	void removeRgroupMember(int rgroupIndex, int memberIndex) {
		// The range checks give a message naming the bad index instead of the list's own
		// IndexOutOfBoundsException.
		if (rgroups.size() <= rgroupIndex || rgroupIndex < 0) {
			throw new IllegalArgumentException("The following index does not belong to any R-group definition: " + rgroupIndex);
		} else if (rgroups.get(rgroupIndex).size() <= memberIndex || memberIndex < 0) {
			throw new IllegalArgumentException("The following index does not belong to any R-group member: (" + rgroupIndex + "," + memberIndex + ")");
		}
		// Removing the last member removes the whole R-group, so no R-group is left with an empty
		// member list.
		if (rgroups.get(rgroupIndex).size() == 1) {
			removeRgroup(rgroupIndex);
		} else {
			rgroups.get(rgroupIndex).remove(memberIndex);
		}
	}

	void removeRgroupMember(MoleculeGraph m) {
        int rgc = getRgroupCount();
        // Caching the count is fine, because the method returns right after the first removal.
        for (int rgroupNo = 0; rgroupNo < rgc; ++rgroupNo) {
            List<MoleculeGraph> rgroup = rgroups.get(rgroupNo);
            for (int i = 0; i < rgroup.size(); ++i) {
                // Identity comparison: an equal but distinct graph is not removed.
                if (rgroup.get(i) == m) {
                    if (rgroup.size() == 1) {
                        removeRgroup(rgroupNo);
                    } else {
                        rgroup.remove(i);
                    }
                    return;
                }
            }
        }
    }

    void removeRgroup(int index) {
		if (rgroups.size() <= index || index < 0) {
			throw new IllegalArgumentException("The following index does not belong to any R-group definition: " + index);
		}
		rgroups.remove(index);
        rlogic.remove(index);
        rranges.remove(index);
        
        // clean index->bridge id map
        RgroupBridgeId rgroupBridgeId = findRgroupBridgeId(index);
        if(rgroupBridgeId != null) {
        	rgroupBridgeMap.remove(rgroupBridgeId);
        }

        // adjust indices in rgroup -> index map
        for (RgroupBridgeId bridgeId : rgroupBridgeMap.keySet()) {
            // Strictly greater: the entry equal to index belonged to the removed R-group and has
            // just been dropped.
            if (rgroupBridgeMap.get(bridgeId) > index) {
                rgroupBridgeMap.put(bridgeId, rgroupBridgeMap.get(bridgeId) - 1);
            }
        }
    }

    int getRlogic(int index) {
        return rlogic.get(index);
    }

    /**
     * Does not reorder the lists. The masked first ID of the new value must keep rlogic sorted, or
     * findRgroupIndex and addRgroupMember give wrong positions.
     */
    void setRlogic(int index, int rlogic) {
        this.rlogic.set(index, rlogic);
    }

    String getRlogicRange(int index) {
        return rranges.get(index);
    }

    void setRlogicRange(int index, String range) throws IllegalArgumentException {
        String r = checkRlogicRange(range);
        rranges.set(index, r);
    }

    /**
     * Validates and normalizes an occurrence range list. Null gives "", empty items are dropped,
     * and only < > - digits and commas are allowed. For example, ",1,,>2," returns "1,>2".
     */
    static String checkRlogicRange(String range) throws IllegalArgumentException {
        if (range == null) {
            return "";
        }

        // Stays true until the first kept item, so a comma goes only between items.
        boolean start = true;
        StringBuilder result = new StringBuilder();
        StringTokenizer strtok = new StringTokenizer(range, ",");
        while (strtok.hasMoreTokens()) {
            String item = strtok.nextToken();
            if (item.length() == 0) {
                continue; // Skip empty substring silently.
            }
            if (!start) {
                result.append(',');
            }
            for (int j = 0; j < item.length(); j++) {
                char ch = item.charAt(j);
                if ("<>-0123456789".indexOf(ch) < 0) {
                    throw new IllegalArgumentException("Bad occurrence range " + "\"" + range + "\"," +
                            " character " + "\"" + String.valueOf(ch) + "\"" +
                            " is not one of > < - 0 1 2 3 4 5 6 7 8 9 ,");
                }
            }
            // A hyphen at either end is rejected, for example "-3" or "2-", while "1-3" passes.
            if (item.startsWith("-") || item.endsWith("-")) {
                throw new IllegalArgumentException("Bad occurrence range " + "\"" + range + "\"," +
                        " " + "\"-\"" + " can only appear between" +
                        " two positive integers");
            }
            // A leading < or > must be followed by an integer that parses to 0 or more. ">2"
            // passes, while ">" alone and "<-1" throw.
            if (item.startsWith(">") || item.startsWith("<")) {
                int n = -1;
                try {
                    n = Integer.parseInt(item.substring(1));
                } catch (NumberFormatException nfe) {
                    n = -1;
                }
                if (n < 0) {
                    throw new IllegalArgumentException("Bad occurrence range " + "\"" + range + "\"," +
                            " positive integer expected" + " after " +
                            item.substring(0, 1));
                }
            }
            result.append(item);
            start = false;
        }
        return result.toString();
    }

    void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
        rgroupBridgeMap.clear();
    }

    /**
     *  Gets R-group Id/n of atom's R-group.
     *
     *@return rgroup Id/n, or -1 if atom is not in any rgroup.
     */
    int rgroupIdOf(MolAtom atom) {
        int ridx = rgroupIndexOf(atom);
        return ridx >= 0 ? getRgroupId(ridx) : -1;
    }

    /**
     *  Gets R-group definition index of atom's R-group.
     *
     * @return rgroup definition index, or -1 if atom is not in any rgroup.
     */
    int rgroupIndexOf(MolAtom atom) {
        int rc = rgroups.size();
        // Searches from the last R-group and last member backwards, so if the atom is in several
        // members the highest indices win. contains and whichRgroupContains scan forwards and
        // return the first match.
        for (int i = rc - 1; i >= 0; --i) {
            List<MoleculeGraph> rg = rgroups.get(i);
            for (int j = rg.size() - 1; j >= 0; --j) {
                MoleculeGraph rm = rg.get(j);
                if (rm.contains(atom)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gets index for R-group atom - original structure
     *
     * @param   atom    is the atom to find
     * @return  rgroup definition index in the upper 32 bits and member index
     * in the lower 32 bits, or -1 if not found
     */
    long getRgroupMemberID(MolAtom atom) {
        if (rgroups != null) {
            for (int i = rgroups.size() - 1; i >= 0; i--) {
                List<MoleculeGraph> rg = rgroups.get(i);
                for (int j = rg.size() - 1; j >= 0; j--) {
                    MoleculeGraph rm = rg.get(j);
                    if (rm != null && rm.contains(atom)) {
                        // Packs the definition index into the upper 32 bits and the member index
                        // into the lower 32 bits. For example, i = 2 and j = 5 give
                        // 0x0000000200000005. Both indices are non-negative, so the result never
                        // equals the -1 sentinel.
                        return ((long) i << 32) | j;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets definition index from rGroupID
     *
     * @param memberID is rGroupID
     * @return definition index, if input is -1, returns -1
     */
    static int getRgroupIndex(final long memberID) {
        // The arithmetic shift recovers the definition index: 0x0000000200000005 gives 2.
        return memberID != -1 ? (int)(memberID >> 32) : -1;
    }

    /**
     * Gets member index from rGroupID
     *
     * @param memberID
     * @return member index, if input is -1, returns -1
     */
    static int getRgroupMemberIndex(final long memberID) {
        // The int cast keeps only the lower 32 bits, here 5.
        return memberID != -1 ? (int)memberID : -1;
    }

    /**
     *  Sets the dimension of all rgroups.
     *
     * @param dim New dimension of all rgroups.
     */
    void setDim(int dim) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                rm.setDim(dim);
            }
        }
    }

    /**
     *  Determines if all rgroups are absolute stereo.
     *
     * @return boolean true for all members of all rgroups are absolute
     * stereo. Returns true if there are no rgroups.
     */
    @Deprecated
    boolean isAbsStereo() {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (!rm.isAbsStereo()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *  Sets absolute stereo flag in all rgroups.
     *
     * @param stereo Absolute stereo flag.
     */
    void setAbsStereo(boolean stereo) {
        int rgroupCount = getRgroupCount();
        for (int i = 0; i < rgroupCount; ++i) {
            int size = getRgroupMemberCount(i);
            for (int j = 0; j < size; ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                rm.setAbsStereo(stereo);
            }
        }
    }

    /*
     * Determines if an atom is a part of an Rgroup.
     *
     * @param atom Atom to be checked.
     * @return true if atom is in some Rgroup, else false.
     */
    boolean contains(MolAtom atom) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (rm.contains(atom)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Determines if a bond is a part of an Rgroup.
     *
     * @param bond Bond to be checked.
     * @return true if bond is in some Rgroup, else false.
     */
    boolean contains(MolBond bond) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (rm.contains(bond)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checkes if any atomset exist in the rgroup or not.
     *
     * @return <code>true</code> if any atomset exist in the rgroup,
     * <code>false</code> otherwise.
     */
    boolean hasAtomSet() {
        int rgroupCount = getRgroupCount();
        for (int i = 0; i < rgroupCount; ++i) {
            int size = getRgroupMemberCount(i);
            for (int j = 0; j < size; ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (rm.hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checkes if any bondset exist in the rgroup or not.
     *
     * @return <code>true</code> if any bondset exist in the rgroup,
     * <code>false</code> otherwise.
     */
    boolean hasBondSet() {
        int rgroupCount = getRgroupCount();
        for (int i = 0; i < rgroupCount; ++i) {
            int size = getRgroupMemberCount(i);
            for (int j = 0; j < size; ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (rm.hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  Removes the bond from every R-group member.
     *
     *@param  bond          the bond to remove
     *@param  atomPosInBond passed on to each member's removeBond
     */
    void removeBond(MolBond bond, int atomPosInBond) {
        for (int i = rgroups.size() - 1; i >= 0; i--) {
            List<MoleculeGraph> rg = rgroups.get(i);
            for (MoleculeGraph molGrf : rg) {
                molGrf.removeBond(bond, atomPosInBond);
            }
        }
    }

    void removeAllBonds() {
        for (List<MoleculeGraph> rg : rgroups) {
            for (MoleculeGraph molGrf : rg) {
                molGrf.removeAllBonds();
                molGrf.resetCtab();
            }
        }
    }

    void removeAll() {
        for (List<MoleculeGraph> rg : rgroups) {
            for (MoleculeGraph molGrf : rg) {
                molGrf.removeAll();
                molGrf.resetCtab();
            }
            rg.clear();
        }
        // Member lists are emptied first, then the four containers are cleared together.
        this.clear();
    }

    void replaceBond(MolBond oldBond, MolBond newBond) {
        for (int i = rgroups.size() - 1; i >= 0; i--) {
            List<MoleculeGraph> rg = rgroups.get(i);
            for (int j = 0; j < rg.size(); ++j) {
                MoleculeGraph mg = rg.get(j);
                mg.replaceBond(oldBond, newBond);
            }
        }
    }

    void regenBonds() {
        for (List<MoleculeGraph> rg : rgroups) {
            for (MoleculeGraph molGrf : rg) {
                molGrf.regenBonds();
            }
        }
    }

    void sortBondsAccordingTo(MolBond[] refBonds) {
        for (List<MoleculeGraph> rg : rgroups) {
            for (MoleculeGraph molGrf : rg) {
                molGrf.sortBondsAccordingTo(refBonds);
            }
        }
    }

    void setLocation(final DPoint3 offset) {
        for (List<MoleculeGraph> rg : rgroups) {
            for (MoleculeGraph molGrf : rg) {
                // Only Molecule members are moved; other MoleculeGraph members are left where they
                // are.
                if (molGrf instanceof Molecule) {
                    molGrf.setLocation(offset);
                }
            }
        }
    }

    /**
     * Returns the MoleculeGraph within this Rgroup that contains the atom.
     * 
     * @param atom Atom to be checked.
     * @return The MoleculeGraph within this Rgroup that contains the atom.
     */
    MoleculeGraph whichRgroupContains(MolAtom atom) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (rm.contains(atom)) {
                    return getRgroupMember(i, j);
                }
            }
        }
        return null;
    }

    /**
     * Returns the MoleculeGraph within this Rgroup that contains the bond.
     *
     * @param bond Bond to be checked.
     * @return The MoleculeGraph within this Rgroup that contains the bond.
     * @deprecated
     */
    @Deprecated
    MoleculeGraph whichRgroupContains(MolBond bond) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rm = getRgroupMember(i, j);
                if (rm.contains(bond)) {
                    return getRgroupMember(i, j);
                }
            }
        }
        return null;
    }

    /**
     *  Gets the Rgroup Id of this MoleculeGraph.
     *
     * @param   m  The moleculeGraph to be found in any Rgroup.
     * @return  The Rgroup Id of this MoleculeGraph, 'm' must be within this
     * Rgroup, otherwise -1.
     */
    int getRgroupId(MoleculeGraph m) {
        int rgroupCount = getRgroupCount();
        for (int i = 0; i < rgroupCount; ++i) {
            List<MoleculeGraph> rg = rgroups.get(i);
            for (MoleculeGraph mg : rg) {
                if (mg == m) {
                    return getRgroupId(i);
                }
            }
        }
        return -1;
    }

    /**
     * Finds the Rgroup member that contains at least one atom of the given
     * source MoleculeGraph (with given Rgroup id).
     *
     *@param   source      MoleculeGraph which is really connected to the given Rgroup.
     *@param   rgroupId    Find the Rgroup which has this Id.
     * @return  The MoleculeGraph containing at least one corresponding atom of source, if not found returns null.
     */
    MoleculeGraph findRgroupMemberFor(MoleculeGraph source, int rgroupId) {
        int index = findRgroupIndex(rgroupId);
        if (index >= 0) {
            for (int i = 0; i < getRgroupMemberCount(index); ++i) {
                MoleculeGraph rgroup = getRgroupMember(index, i);
                for (int j = 0; j < source.getAtomCount(); ++j) {
                    // Returns the first member that shares any atom with source. An empty source
                    // finds nothing.
                    if (rgroup.contains(source.getAtom(j))) {
                        return rgroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds whether this RgroupContainer contains an Rgroup whose all atoms are in a given Set
     *
     *@param   atomSet     The given Set of atoms
     * @return  true if this RgroupContainer contains a fragment whose atoms
     * are all contained by atomSet
     */
    boolean hasRgroupContainedBy(Set<?> atomSet) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            List<MoleculeGraph> rg = rgroups.get(i);
            for (int j = rg.size() - 1; j >= 0; --j) {
                MoleculeGraph frag = rg.get(j);
                // An empty fragment is never reported, because all starts false when there are no
                // atoms.
                boolean all = frag.getAtomCount() > 0;
                for (int k = 0; k < frag.getAtomCount() && all; ++k) {
                    all = atomSet.contains(frag.getAtom(k));
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes all Rgroup fragments which are completely contained by a given Set of atoms.
     *
     *@param   atomSet     The set of atoms
     * @return the iterator of the removed fragments
     */
    Iterator<MoleculeGraph> removeRgroupsConsistingOf(Set<?> atomSet) {
        List<MoleculeGraph> removedRgroups = new ArrayList<MoleculeGraph>();

        // When a list empties, removeRgroup shifts later R-groups down one place, so the loop
        // index is stepped back to revisit the same position. An R-group that was already empty on
        // entry is removed too.
        for (int i = 0; i < rgroups.size(); ++i) {
            List<MoleculeGraph> rg = rgroups.get(i);
            for (Iterator<MoleculeGraph> iterator = rg.iterator(); iterator.hasNext();) {
                MoleculeGraph frag = iterator.next();

                // An empty fragment never counts as contained, because all starts false when there
                // are no atoms.
                boolean all = frag.getAtomCount() > 0;
                for (int k = 0; k < frag.getAtomCount() && all; ++k) {
                    all = atomSet.contains(frag.getAtom(k));
                }
                if (all) {
                    removedRgroups.add(frag);
                    iterator.remove();
                }
            }
            if (rg.isEmpty()) {
                removeRgroup(i);
                --i; //repeat the same pos
            }
        }
        return removedRgroups.iterator();
    }

    /**
     * Removes an atom from this RgroupContainer.
     *
     * @param atom remove this atom.
     * @param atomIndex passed on to the members' atom removal
     * @param parentGraph notified of each R-group member that becomes empty
     */
    void removeAtom(MolAtom atom, int atomIndex, RgMoleculeGraphIface parentGraph) {
        int rc = rgroups.size();
        // Both loops run backwards so that removing an entry does not shift indices not yet
        // visited.
        for (int i = rc - 1; i >= 0; --i) {
            List<MoleculeGraph> rg = rgroups.get(i);

            for (int j = rg.size() - 1; j >= 0; --j) {
                MoleculeGraph frag = rg.get(j);

                // Molecule members are checked for the atom first and use removeAtom0. Other
                // graphs get removeAtom unconditionally.
                if (frag instanceof Molecule) {
                    // fragment has atom
                    if (frag.indexOf(atom) >= 0) {
                        ((Molecule) frag).removeAtom0(atom, atomIndex);
                    }
                } else {
                    frag.removeAtom(atom, atomIndex);
                }
                // fragment empty, remove
                // note that rg element may changed over:
                // subgraph decompostion may result in
                // a change of various R-group fragments.
                if (frag.getAtomCount() == 0 && j < rg.size() && frag == rg.get(j)) {
                    rg.remove(j);
                    // The parent is told only after the member is out of the list.
                    parentGraph.cleanupRemovedRgroupMember(frag, atomIndex);
                }

            }
            // rgroup  empty, remove
            if (rg.size() == 0 && i < rgroups.size() && rg == rgroups.get(i)) {
                removeRgroup(i);
            }
        }
    }

    /**
     * Transforms all atoms and sgroups in this RgroupContainer.
     *
     * @param   M  Transformation matrix.
     */
    void transform(CTransform3D M, boolean onlyAtoms) {
        for (List<MoleculeGraph> rg : rgroups) {
            for (int j = 0; j < rg.size(); ++j) {
                MoleculeGraph mg = rg.get(j);
                mg.transform(M, onlyAtoms);
            }
        }
    }
}
