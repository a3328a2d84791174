package beldetia.core.calculations.valencecheck;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Calculates the free valence electron counts of atoms: the number of hydrogens an atom takes
 * besides its bonds. Aromatic atoms are calculated together with their aromatic system by
 * {@link AromaticValenceCalculator}, so that the hydrogens of the system (as in pyrrole) give a
 * Hückel electron count.
 */
public class ValenceCalculator implements ValenceCheckIFace {

	private static final float LOAD_FACTOR = 0.75f;

	/**
	 * Calculates the free valence electron count of one atom.
	 *
	 * @throws ValenceException if the aromatic system of the atom cannot be calculated
	 */
	public <A> Valence calculateFreeValenceElectronCount(MoleculeWithValence<A> molecule, A atom) throws ValenceException {
		if (ValenceCalculatorUtil.hasNoValenceRule(molecule, atom)) {
			return Valence.valueOf(0);
		}
		if (ValenceCalculatorUtil.aromaticBondCount(molecule, atom) > 0) {
			return settle(molecule, atom, AromaticValenceCalculator.getAromaticValence(molecule, atom,
					false, molecule.getLigandCount(atom) + 1));
		}
		return calculateNonAromatic(molecule, atom);
	}

	/**
	 * Calculates the free valence electron counts of all atoms of the molecule.
	 *
	 * @throws ValenceException if an aromatic system cannot be calculated
	 */
	public <A> ValenceCollection calculateFreeValenceElectronCount(MoleculeWithValence<A> molecule) throws ValenceException {
		List<A> atoms = molecule.getAtomReferenceList();
		Set<Object> contained = new HashSet<Object>(atoms);
		HashMapValenceCollection result = new HashMapValenceCollection(atoms.size(), LOAD_FACTOR);
		for (A atom : atoms) {
			if (result.getValence(atom) != null) {
				continue;
			}
			if (!ValenceCalculatorUtil.hasNoValenceRule(molecule, atom)
					&& ValenceCalculatorUtil.aromaticBondCount(molecule, atom) > 0) {
				// the whole aromatic system at once
				HashMapValenceCollection system = AromaticValenceCalculator.getAromaticValences(
						molecule, atom, atoms.size());
				for (Iterator it = system.getContainedAtoms().iterator(); it.hasNext();) {
					Object a = it.next();
					if (contained.contains(a) && result.getValence(a) == null) {
						result.setValence(a, settle(molecule, a, system.getValence(a)));
					}
				}
				if (result.getValence(atom) == null) {
					result.setValence(atom, calculateFreeValenceElectronCount(molecule, atom));
				}
			} else {
				result.setValence(atom, calculateFreeValenceElectronCount(molecule, atom));
			}
		}
		return result;
	}

	/**
	 * Sets the implicit hydrogen count of the atom from its calculated valence.
	 */
	@Override
	public void checkValence(MolAtom atom) {
		MoleculeGraph mol = atom.getParent();
		if (mol == null) {
			throw new UnsupportedOperationException("ValenceCheck is supported for atoms in molecules only");
		}
		try {
			atom.setImplicitHBasedOnValence(calculateFreeValenceElectronCount(mol, atom));
		} catch (ValenceException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sets the implicit hydrogen counts of the atoms of the molecule from their calculated
	 * valences.
	 */
	@Override
	public void checkValence(MoleculeGraph m) {
		try {
			ValenceCollection valences = calculateFreeValenceElectronCount(m);
			for (Iterator it = valences.getContainedAtoms().iterator(); it.hasNext();) {
				MolAtom atom = (MolAtom) it.next();
				atom.setImplicitHBasedOnValence(valences.getValence(atom));
			}
		} catch (ValenceException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Valence of an atom without aromatic bonds: the smallest allowed valence (or the valence set
	 * on the atom) that its bonds fit in, less the bonds. The erroneous valence if none fits.
	 */
	private static <A> Valence calculateNonAromatic(MoleculeWithValence<A> molecule, A atom) {
		int used = ValenceCalculatorUtil.usedNonAromatic(molecule, atom);
		int valenceProperty = molecule.getValenceProperty(atom);
		if (valenceProperty >= 0) {
			return valenceProperty >= used ? Valence.valueOf(valenceProperty - used) : Valence.error();
		}
		int[] valences = ValenceCalculatorUtil.valences(molecule.getAtomicNumber(atom),
				molecule.getCharge(atom));
		for (int i = 0; i < valences.length; i++) {
			if (valences[i] >= used) {
				return Valence.valueOf(valences[i] - used);
			}
		}
		return Valence.error();
	}

	/**
	 * Returns the valence of an aromatic atom whose system gave no valid electron count (an
	 * ambiguous or default valence) from the atom alone: the two-connected form if it has one,
	 * else the three-connected form.
	 */
	private static Valence settle(MoleculeWithValence molecule, Object atom, Valence valence) throws ValenceException {
		if (valence != null && valence.getType() != Valence.Type.AMBIGUOUS
				&& valence.getType() != Valence.Type.DEFAULT) {
			return valence;
		}
		ValenceCalculatorUtil.AromaticValenceInfo info = ValenceCalculatorUtil.getAromaticValenceInfo(molecule, atom);
		int[] values = info.getValenceValue();
		if (values.length == 0) {
			return Valence.error();
		}
		Valence twoConnected = info.getValence();
		return values[0] == 1 ? twoConnected : Valence.valueOf(twoConnected.getFreeValenceElectronCount() + 1);
	}
}
