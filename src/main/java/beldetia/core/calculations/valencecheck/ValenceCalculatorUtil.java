package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;
import beldetia.struc.PeriodicSystem;

/**
 * Valence rules of the main group elements, used by {@link ValenceCalculator} and
 * {@link AromaticValenceCalculator}.
 * <p>
 * The rules work on the valence electron count of the atom less its charge, so isoelectronic
 * atoms (C and N+, N and O+, O and N-) follow the same rule. Elements from the third row on may
 * be hypervalent.
 * <p>
 * An atom with aromatic bonds is looked at in two forms. In the "two-connected" form one of its
 * aromatic bonds is double; the atom then gives one electron to the aromatic system. In the
 * "three-connected" form all its aromatic bonds are single; the atom then gives a lone pair (two
 * electrons) or an empty orbital (none) to the system. The three-connected form takes one
 * hydrogen more.
 */
class ValenceCalculatorUtil {

	/**
	 * Valences of atoms with 1 to 8 valence electrons (less the charge), second row.
	 */
	private static final int[][] VALENCES_ROW2 = {
		{}, {1}, {2}, {3}, {4}, {3}, {2}, {1}, {0}
	};

	/**
	 * Valences of atoms with 1 to 8 valence electrons (less the charge), from the third row on.
	 */
	private static final int[][] VALENCES_HYPER = {
		{}, {1}, {2}, {3}, {4}, {3, 5}, {2, 4, 6}, {1, 3, 5, 7}, {0}
	};

	private ValenceCalculatorUtil() {
	}

	/**
	 * Returns the number of valence electrons of the element, or 0 if the valence rules do not
	 * cover it (transition metals, lanthanides, actinides, special atoms).
	 */
	static int valenceElectrons(int atno) {
		if (atno == 1) {
			return 1;
		}
		if (atno == 2) {
			return 8;
		}
		if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
			return 0;
		}
		int column = PeriodicSystem.getColumn(atno);
		if (column == 1 || column == 2) {
			return column;
		}
		if (column >= 13 && column <= 18) {
			return column - 10;
		}
		return 0;
	}

	/**
	 * Returns the allowed valences of the atom in increasing order, empty if none.
	 */
	static int[] valences(int atno, int charge) {
		int ve = valenceElectrons(atno);
		if (ve == 0) {
			return new int[0];
		}
		if (atno == 1) {
			return charge == 0 ? new int[] {1} : new int[] {0};
		}
		int e = ve - charge;
		if (e < 1 || e > 8) {
			return new int[0];
		}
		return PeriodicSystem.getRow(atno) <= 2 ? VALENCES_ROW2[e] : VALENCES_HYPER[e];
	}

	/**
	 * Returns the bond order that a ligand bond uses from the valence. Bonds to lone pairs,
	 * coordinate and hydrogen bonds use none; query bonds count as single.
	 */
	static int bondOrder(BondType type) {
		switch (type) {
			case DOUBLE:
				return 2;
			case TRIPLE:
				return 3;
			case NO_BOND:
			case COORDINATE:
			case HYDROGEN:
				return 0;
			default:
				return 1;
		}
	}

	/**
	 * Returns the number of aromatic bonds of the atom.
	 */
	static int aromaticBondCount(MoleculeWithValence molecule, Object atom) {
		int n = 0;
		for (int i = 0; i < molecule.getLigandCount(atom); i++) {
			if (molecule.getLigandBondType(atom, i) == BondType.AROMATIC) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the valence the atom uses besides its aromatic bonds: the orders of its other
	 * bonds, its free attachment points and its radical electrons.
	 */
	static int usedNonAromatic(MoleculeWithValence molecule, Object atom) {
		int used = molecule.getFreeAttachmentPoints(atom) + molecule.getRadicalCount(atom);
		for (int i = 0; i < molecule.getLigandCount(atom); i++) {
			BondType type = molecule.getLigandBondType(atom, i);
			if (type != BondType.AROMATIC) {
				used += bondOrder(type);
			}
		}
		return used;
	}

	/**
	 * Tells whether the atom has a double or triple bond besides its aromatic bonds.
	 */
	private static boolean hasMultipleNonAromaticBond(MoleculeWithValence molecule, Object atom) {
		for (int i = 0; i < molecule.getLigandCount(atom); i++) {
			BondType type = molecule.getLigandBondType(atom, i);
			if (type == BondType.DOUBLE || type == BondType.TRIPLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether the valence rules leave the atom out: it is no main group element. Such an
	 * atom takes no hydrogens.
	 */
	static boolean hasNoValenceRule(MoleculeWithValence molecule, Object atom) {
		return valences(molecule.getAtomicNumber(atom), molecule.getCharge(atom)).length == 0;
	}

	/**
	 * Returns the electron counts the aromatic atom can give to its aromatic system (1 in the
	 * two-connected form, 0 or 2 in the three-connected form; empty if neither form fits), and
	 * its valence in the two-connected form.
	 *
	 * @throws ValenceColumnException if the rules do not cover the column of the atom
	 */
	static AromaticValenceInfo getAromaticValenceInfo(MoleculeWithValence molecule, Object atom) throws ValenceColumnException {
		int atno = molecule.getAtomicNumber(atom);
		int charge = molecule.getCharge(atom);
		int[] valences = valences(atno, charge);
		if (valences.length == 0) {
			throw new ValenceColumnException("No aromatic valence rule for atomic number " + atno
					+ " with charge " + charge);
		}
		int electrons = valenceElectrons(atno) - charge;
		int usedThree = usedNonAromatic(molecule, atom) + aromaticBondCount(molecule, atom);
		int valence = -1;
		for (int i = 0; i < valences.length && valence < 0; i++) {
			if (valences[i] >= usedThree) {
				valence = valences[i];
			}
		}
		if (valence < 0) {
			return new AromaticValenceInfo(new int[0], Valence.error());
		}
		int freeThree = valence - usedThree;
		int freeTwo = freeThree - 1;
		// electrons given in the three-connected form, -1 if that form does not exist
		int threeConnected;
		if (hasMultipleNonAromaticBond(molecule, atom)) {
			// the exocyclic multiple bond takes the p orbital
			threeConnected = 0;
		} else if (electrons == 3) {
			threeConnected = 0;
		} else if (electrons == 5 || electrons == 6) {
			threeConnected = 2;
		} else {
			threeConnected = -1;
		}
		int[] values;
		if (freeTwo >= 0 && threeConnected >= 0) {
			values = new int[] {1, threeConnected};
		} else if (freeTwo >= 0) {
			values = new int[] {1};
		} else if (threeConnected >= 0) {
			values = new int[] {threeConnected};
		} else {
			values = new int[0];
		}
		return new AromaticValenceInfo(values, Valence.valueOf(freeTwo));
	}

	/**
	 * The aromatic valence states of an atom.
	 */
	static class AromaticValenceInfo {
		private final int[] valenceValue;
		private final Valence valence;

		AromaticValenceInfo(int[] valenceValue, Valence valence) {
			this.valenceValue = valenceValue;
			this.valence = valence;
		}

		/**
		 * Returns the electron counts the atom can give to its aromatic system.
		 */
		int[] getValenceValue() {
			return valenceValue;
		}

		/**
		 * Returns the valence of the atom in the two-connected form.
		 */
		Valence getValence() {
			return valence;
		}
	}
}
