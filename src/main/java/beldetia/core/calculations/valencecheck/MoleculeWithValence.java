package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.List;

/**
 * The view of a molecule that the valence calculation works on.
 *
 * @param <A> the atom type
 */
public interface MoleculeWithValence<A> {

	/**
	 * Returns the atoms of the molecule.
	 */
	List<A> getAtomReferenceList();

	int getLigandCount(A atom);

	A getLigand(A atom, int i);

	/**
	 * Returns the type of the bond to the i-th ligand; bonds to lone pairs are
	 * {@link BondType#NO_BOND}.
	 */
	BondType getLigandBondType(A atom, int i);

	int getLigandAtno(A atom, int i);

	int getCharge(A atom);

	int getAtomicNumber(A atom);

	int getRadicalCount(A atom);

	/**
	 * Returns the valence set on the atom, or a negative value if none.
	 */
	int getValenceProperty(A atom);

	int getImplicitHCount(A atom);

	boolean isAtomInRing(A atom);

	/**
	 * Tells whether a special (non-element) ligand counts as a hetero atom.
	 */
	boolean isAcceptedSpecialLigand(A ligand);

	/**
	 * Returns the number of free attachment points on the atom.
	 */
	int getFreeAttachmentPoints(A atom);

	/**
	 * Returns the ligands of the atom.
	 */
	default Object[] getLigands(A atom) {
		Object[] ligands = new Object[getLigandCount(atom)];
		for (int i = 0; i < ligands.length; i++) {
			ligands[i] = getLigand(atom, i);
		}
		return ligands;
	}
}
