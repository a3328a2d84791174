package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.SgroupType;
import beldetia.util.ConversionUtil;

import java.util.Map;

/**
 * This class parses SKC files with simple multicenters of Markush structures.
 *
 */
public class SkcSimpleMultiCenterParser<A, B> {
	
	
	private final transient SgroupBuilder<A, B> sgroupBuilder;

	private final transient int multiCenterId;
	
	private final transient Map<Integer,A> firstAtoms;
	
	private final transient Map<Integer,A> secondAtoms;

	private final transient SkcTreeNode node;

	private transient A centralAtom;
	
	private final transient MoleculeBuilder<A, B> moleculeBuilder;
	
	
	
	/**
	 * Sole constructor of the class.
	 * @param node the root node of the molecule in the SKC file
	 * @param moleculeBuilder instance of the MoleculeBuilder subclass, the output of this method
	 * @param multiCenterId unique identifier of the multi center
	 * @param firstAtoms map of atoms by child index, used when it has an atom for the child
	 * @param secondAtoms map of atoms by child index, used when the first map has no atom for the child
	 */	
	public SkcSimpleMultiCenterParser(SkcTreeNode node, MoleculeBuilder<A, B> moleculeBuilder, int multiCenterId, Map<Integer,A> firstAtoms, Map<Integer,A> secondAtoms) {
		sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.MULTICENTER);
		this.multiCenterId = multiCenterId;
		this.firstAtoms    = firstAtoms;
		this.secondAtoms   = secondAtoms;
		this.node          = node;
		this.moleculeBuilder = moleculeBuilder;
	}
	
	
	
	/**
	 * Parses the simple multicenter features of an SKC node and adds the multicenter to the molecule.
	 */
	public void parse(){

		// Nothing is added unless some child lists this multicenter among its attachments and some
		// child is a member of it. Otherwise parse leaves the molecule unchanged.
		if(hasMatchingNodes()) {
		addCentralAtoms();
		
		// The central atom is taken only after all member atoms are added. It must be stored
		// before addCoordinateBonds, which bonds every attachment to it.
		this.centralAtom = sgroupBuilder.setCentralAtom(null);
		
		addCoordinateBonds();
		sgroupBuilder.add();
		}
	}
	

	
	/**
	 * Checks if the query node has lines to add to a multicenter.
	 * @return true if a child refers to the multicenter with a line and a child belongs to the multicenter, false otherwise.
	 */
	private boolean hasMatchingNodes() {
		boolean atomAtDash       = false;
		boolean atomInMulticenter = false;
		for(int i = 0; i < node.getChildCount();i++) {
			if(node.getChild(i).hasProperty(9013)) {
				byte[] data = node.getChild(i).getProperty(9013);
				// Property 9013 holds a one-byte count followed by one byte per multicenter id;
				// for example {2, 5, 7} lists ids 5 and 7.
				int attachmentCount = ConversionUtil.joinToInt(data, 0 , 1);
				for(int j = 1; j <= attachmentCount; j++) {
					int tempId = ConversionUtil.joinToInt(data, j, j + 1);
					if(tempId == multiCenterId) {
							atomAtDash = true;
							break;
					}
				}
			}
		}
		// Members are only searched once an attachment was found; a child without property 9012
		// leaves the result unchanged.
		for(int i = 0; i < node.getChildCount() && atomAtDash;i++) {
			if(node.getChild(i).hasProperty(9012))  {
				if(ConversionUtil.joinToInt(node.getChild(i).getProperty(9012)) == multiCenterId) {
					atomInMulticenter = true;
					break;
				} else {
					atomInMulticenter = false;
				}
			}
		}
		return atomAtDash & atomInMulticenter;
			
	}
	
	/**
	 * Adds coordinate bond between the central atom and the atoms of the multicenter bonds.
	 */
	private void addCoordinateBonds() {
		
		for(int i = 0; i < node.getChildCount(); i++) {
			if(node.getChild(i).hasProperty(9013)) {
				byte[] data = node.getChild(i).getProperty(9013);
				int attachmentCount = ConversionUtil.joinToInt(data, 0 , 1);
				for(int j = 1; j <= attachmentCount; j++) {
					int tempId = ConversionUtil.joinToInt(data, j, j + 1);
					// One coordinate bond is made per matching entry, so an id listed twice on a
					// child gives two bonds. Both maps are keyed by child index.
					if(tempId == multiCenterId && firstAtoms.get(i) == null) {
							BondBuilder bondBuilder = moleculeBuilder.createBondBuilder(this.centralAtom, secondAtoms.get(i));
							bondBuilder.setType(BondType.COORDINATE);
							bondBuilder.add();
					} else if(tempId == multiCenterId) {
							BondBuilder bondBuilder = moleculeBuilder.createBondBuilder(this.centralAtom, firstAtoms.get(i));
							bondBuilder.setType(BondType.COORDINATE);
							bondBuilder.add();
					}
				}
			}
		}
	}
	
	
	/**
	 * Adds the atoms of the multicenter: for every child belonging to it the atom of the first map,
	 * or the atom of the second map if the first map has none for the child.
	 */
	private void addCentralAtoms() {
		
		for(int i = 0; i < node.getChildCount(); i++) {
			if(node.getChild(i).hasProperty(9012)) {
				byte[] data = node.getChild(i).getProperty(9012);
				int tempId = ConversionUtil.joinToInt(data);
				// As for the bonds, the second map supplies the atom only when the first has none
				// for this child.
				if(tempId == multiCenterId && firstAtoms.get(i) == null) {
					sgroupBuilder.addAtom(secondAtoms.get(i));
				} else if(tempId == multiCenterId) {
					sgroupBuilder.addAtom(firstAtoms.get(i));
				}
			}
		}
	}
}
