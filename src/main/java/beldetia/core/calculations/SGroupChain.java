package beldetia.core.calculations;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * A sequence of superatom s-groups linked through attachment points, read from left to right. A
 * ring is cut at its cyclic bond to give the two ends. Order and lane queries follow the last
 * transform set, and setTransform recomputes them. Lanes split the chain where it turns, so groups
 * in one lane run roughly in one direction.
 */
public interface SGroupChain {

	/**
	 * Returns whether this SGroup chain contains a specified S-Group.
	 * 
	 * @param sgroup S-Group
	 * @return <code>true</code> if this SGroup chain contains the specified S-Group
	 *         <code>false</code> otherwise
	 */
	boolean containsSgroup(Sgroup sgroup);

	/**
	 * Returns whether this SGroup chain contains the S-Group which contains the given atom.
	 * 
	 * @param sgroupAtom atom in S-Group
	 * @return <code>true</code> if this SGroup chain contains the S-Group which contains the given atom
	 *         <code>false</code> otherwise
	 */
	boolean isInChain(SgroupAtom sgroupAtom);

	/**
	 * Returns the cyclic bond if this chain is cyclic, <code>null</code> otherwise.
	 * 
	 * @return cyclic bond if this chain is cyclic, <code>null</code> otherwise
	 */
	MolBond getCyclicBond();

	/**
	 * Returns whether this chain is cyclic.
	 * 
	 * @return <code>true</code> if this chain is cyclic, <code>false</code> otherwise
	 */
	boolean isCyclic();

	/**
	 * Returns whether this chain isn't cyclic.
	 * 
	 * @return <code>true</code> if this chain isn't cyclic, <code>false</code> otherwise
	 */
	boolean isACyclic();
	/**
	 * Returns the order of an S-Group atom.
	 * 
	 * @param sgroupAtom an S-Group atom
	 * @return the order of an S-Group atom
	 */
	int getOrder(SgroupAtom sgroupAtom);

	/**
	 * Sets the transformation matrix for determining spatial positions of S-Groups.
	 * 
	 * @param transform transformation matrix
	 */
	void setTransform(CTransform3D transform);

	/**
	 * Returns the left end of this chain or <code>null</code>.
	 * 
	 * @return the left end of this chain
	 */
	SuperatomSgroup getLeftEnd();

	/**
	 * Returns the right end of this chain or <code>null</code>.
	 * 
	 * @return the right end of this chain
	 */
	SuperatomSgroup getRightEnd();

	/**
	 * Returns the S-Group element count of this chain.
	 * 
	 * @return S-Group element count of this chain.
	 */
	int getSize();

	/**
	 * Returns whether chain length is 2 or more.
	 * 
	 * @return whether chain length is 2 or more
	 */
	boolean isRealChain();

	/**
	 * Returns the lane index of an S-Group.
	 * 
	 * @param sgroup S-Group
	 * @return lane index of the given S-Group
	 */
	int getLaneIndexOfSgroup(Sgroup sgroup);

	/**
	 * Returns if two S-Groups are in the same lane
	 * 
	 * @param sgroup1 first S-Group
	 * @param sgroup2 second S-Group
	 * @return <code>true</code> if two S-Groups are in the same lane, otherwise <code>false</code>
	 */
	boolean isInSameLane(Sgroup sgroup1, Sgroup sgroup2);

	/**
	 * Returns the count of lanes.
	 * 
	 * @return count of lanes
	 */
	int getLaneCount();

	/**
	 * Returns the lane for a lane index.
	 * 
	 * @param laneIndex index of the lane
	 * @return the lane
	 */
	SGroupChain getLane(int laneIndex);
}
