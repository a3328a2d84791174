/*
 * Works out aromatic atom valences by walking aromatic bonds from one atom and tracking free
 * electrons. An atom with one option gets its value directly, and an atom with two options is
 * recorded as boron-like or nitrogen-like in an AromaticGroupCollection. After the walk, the code
 * first tries an assignment based on implicit hydrogens. If that fails the 4n+2 count or the
 * pairing check, it searches electron totals and asks the collection for a valid set of atoms to
 * lower. assignAlternating writes the final values, and setRemainingToDefault is the fallback when
 * nothing fits.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

class AromaticValenceCalculator {

	public static Valence getAromaticValence(MoleculeWithValence molecule, 
			Object atom, 
			boolean checkSingle, 
			int columnStart) throws ValenceColumnException 
	{
		if (ValenceCalculatorUtil.hasNoValenceRule(molecule, atom)) {
			return Valence.valueOf(0);
		}
		else {
			ValenceCalculatorUtil.AromaticValenceInfo info = ValenceCalculatorUtil.getAromaticValenceInfo(molecule, atom);
			int[] values = info.getValenceValue();
			switch (values.length) {
			case 0:
				return Valence.error();
			case 1:
				// A single value of 1 marks a two-connected atom kept as is; any other value is
				// treated as three-connected and raised by one free electron.
				if (checkSingle) {
					int index;
					if (values[0] == 1) {
						index = 0;
					} else {
						index = 1;
					}
					return adjustFreeElectrons(info.getValence(), index);
				} else { // do it the ugly way
					// With checkSingle false, the whole system is solved and only this atom's
					// entry is read back.
					return computeAromaticValences(molecule, atom, true, columnStart).getValence(atom);
				}
			default:
				if (checkSingle) {
					return Valence.ambiguous();
				} else { // do it the ugly way
					return computeAromaticValences(molecule, atom, true, columnStart).getValence(atom);
				}
			}
		}
	}
	
	/**
	 * Computes valences of all the atoms in the aromatic system containing {@code atom}
	 * 
	 * @throws ValenceColumnException
	 */
	public static HashMapValenceCollection getAromaticValences(MoleculeWithValence molecule, 
			Object atom, 
			int columnStart) throws ValenceColumnException
	{
		return computeAromaticValences(molecule, atom, false, columnStart);
	}

	/*
	 * In order to avoid code duplication, {@code onlySingle} parameter is used
	 * to distinct between getAromaticValence(MoleculeWithValence, Object, boolean, int) (onlySingle is true)
	 * and getAromaticValences(MoleculeWithValence, Object, int) (onlySingle is false)
	 */
	private static HashMapValenceCollection computeAromaticValences(MoleculeWithValence molecule, 
			Object atom,  
			boolean onlySingle, 
			int columnStart) throws ValenceColumnException
	{
		AromaticGroupCollection groups = new AromaticGroupCollection(molecule);
		
		HashMapValenceCollection values = new HashMapValenceCollection(columnStart, 1.0f);
		HashMap visitedAtoms = new HashMap();
		// {@code pendingAtoms} is traversed first; {@code pendingAromaticAtoms} collects ligands
		// to continue from once {@code pendingAtoms} is empty.
		Stack pendingAtoms = new Stack(); 
		// Ligands of three-connected atoms go here without being marked visited, so popUnvisited
		// must skip any that were reached another way in the meantime.
		Stack pendingAromaticAtoms = new Stack(); 
		int freeElectronCount = 0; 
		// Sums of the smaller and larger option over all two-option atoms; these bound the
		// electron totals tried later.
		int nThreeConnectedMin = 0;
		int nThreeConnectedMax = 0;
		int implicitHsSum = 0;
		
		boolean hasDoubleBonds = false;
		// Cleared as soon as any two-option atom has two or more implicit hydrogens, which
		// disables the hydrogen-based shortcut.
		boolean atMostOneImplicitH = true;
		
		List threeConnected = new ArrayList();
		List threeConnectedValences = new ArrayList();
		List implicitHThreeConnected = new ArrayList();

		pendingAtoms.push(atom);
		visitedAtoms.put(atom, true);
		groups.startNewSystem();
		Valence valence = null;
		
		while(!pendingAtoms.isEmpty()) {
			
			Object currentAtom = pendingAtoms.pop();
			
			// With onlySingle false, the atoms still on pendingAtoms and their aromatic neighbours
			// get valences one by one before returning.
			if (ValenceCalculatorUtil.hasNoValenceRule(molecule, currentAtom)) {
				values.setValence(currentAtom, Valence.valueOf(0));
				// if {@code onlySingle} is false we assign valences to all the atoms 
				// remaining in the stacks in a straightforward way.  
				if (!onlySingle) {
					pushAndMarkAromaticLigands(molecule, currentAtom, visitedAtoms, pendingAtoms);
					assignRemaining(molecule, values, visitedAtoms, pendingAtoms, columnStart);
				}
				return values;
			}
			
			ValenceCalculatorUtil.AromaticValenceInfo info = ValenceCalculatorUtil.getAromaticValenceInfo(molecule, currentAtom);
			int[] valenceValues = info.getValenceValue();
			Valence currentValence;
			valence = info.getValence();
			
			switch (valenceValues.length) {
			case 1:
				if (valenceValues[0] == 1) { // Let {@code currentAtom} be two connected
					groups.addCarbonLike(currentAtom);
					hasDoubleBonds = true;
					currentValence = valence;
					pushAndMarkAromaticLigands(molecule, currentAtom, visitedAtoms, pendingAtoms);					
				} else { // 3 connected
					// Its ligands go to pendingAromaticAtoms, so the walk does not cross this atom
					// while it is still inside the current system.
					currentValence = adjustFreeElectrons(valence, 1);
					pushAromaticLigands(molecule, currentAtom, visitedAtoms, pendingAromaticAtoms);
				}
				freeElectronCount += valenceValues[0];
				values.setValence(currentAtom, currentValence);
				break;
			case 2:
				threeConnected.add(currentAtom);
				threeConnectedValences.add(valence);
				// nElectrons is the option other than 1 when one option is 1, otherwise the
				// smaller one. {1, 2} gives 2 (nitrogen-like), and {0, 1} gives 0 (boron-like).
				int vmin = Math.min(valenceValues[0], valenceValues[1]);
				int vmax = Math.max(valenceValues[0], valenceValues[1]);
				nThreeConnectedMin += vmin;
				nThreeConnectedMax += vmax;
				int nElectrons = vmin == 1 ? vmax : vmin;
				if(nElectrons == 0) {
					groups.addBoronLike(currentAtom, hasDoubleBonds);
				} else {
					groups.addNitrogenLike(currentAtom, hasDoubleBonds);
				}
				int implicitHCount = 0;
				if(atMostOneImplicitH) {
					// No implicit hydrogen makes the atom a candidate for lowering and counts 1
					// electron, while one hydrogen counts its full nElectrons.
					switch(molecule.getImplicitHCount(currentAtom)) {
					case 0:
						implicitHThreeConnected.add(currentAtom);
						implicitHCount = 1;
						break;
					case 1:
						implicitHCount = nElectrons;
						break;
					default:
						atMostOneImplicitH = false;
					}
				}
				implicitHsSum += implicitHCount;
				pushAromaticLigands(molecule, currentAtom, visitedAtoms, pendingAromaticAtoms);
				// Stays ambiguous until assignAlternating sets a final value.
				currentValence = Valence.ambiguous();
				values.setValence(currentAtom, currentValence);
				break;
			default:
				// Three or more options cannot be resolved, so the walk stops here.
				values.setValence(currentAtom, Valence.error());
				if (!onlySingle) {
					pushAndMarkAromaticLigands(molecule, currentAtom, visitedAtoms, pendingAtoms);
					assignRemaining(molecule, values, visitedAtoms, pendingAtoms, columnStart);
				}
				return values;
			}
			// Continues from a stacked aromatic ligand, and resets the carbon group and the
			// double-bond flag for the new system.
			if (pendingAtoms.isEmpty()) { // Current system disconnected; Taking atoms from {@code pendingAromaticAtoms}
				atom = popUnvisited(pendingAromaticAtoms, visitedAtoms);
				if (atom != null) { // new aromatic system found							
					pendingAtoms.push(atom);
					visitedAtoms.put(atom, true);
					groups.startNewSystem();
					hasDoubleBonds = false;
				}
			}
		}
		
		// The shortcut needs a 4n+2 total and even-sized carbon-like regions once the
		// hydrogen-free candidates are retyped.
		if (!atMostOneImplicitH || !isValidElectronCount(freeElectronCount + implicitHsSum) || !groups.isBalanced(implicitHThreeConnected)) {
			
			// Each candidate total keeps freeElectronCount + nEN in 4n+2 form, starting at the
			// smallest possible contribution.
			int nEN = nextCandidate(freeElectronCount, nThreeConnectedMin);
			
			while(nEN <= nThreeConnectedMax) {
				List chosenAtoms = groups.findValidSet(nEN);
				if(chosenAtoms != null) {
					assignAlternating(valence, values, threeConnected, threeConnectedValences, chosenAtoms);
					return values;
				}
				nEN = nextCandidate(freeElectronCount, nEN + 1);
			}
			
			// No valid set is found, fallback
			setRemainingToDefault(values);
		} else {
			// Lowers exactly the atoms that carry no implicit hydrogen.
			assignAlternating(valence, values, threeConnected, threeConnectedValences, implicitHThreeConnected);
		}
		return values;
	}
	
	private static void pushAromaticLigands(MoleculeWithValence molecule, Object atom, HashMap visited, Stack pendingAtoms) {
		Object[] ligands = molecule.getLigands(atom);
		for (int i = 0; i < ligands.length; i++) {
			if (molecule.getLigandBondType(atom, i) == BondType.AROMATIC) {
				if (!visited.containsKey(ligands[i])) {
					pendingAtoms.push(ligands[i]);
				}
			}
		}
	}

	/**
	 * Unlike pushAromaticLigands, this marks each atom as visited when it is pushed, so an atom is
	 * never stacked twice.
	 */
	private static void pushAndMarkAromaticLigands(MoleculeWithValence molecule, Object atom, HashMap visited, Stack pendingAtoms) {
		Object[] ligands = molecule.getLigands(atom);
		for (int i = 0; i < ligands.length; i++) {
			if (molecule.getLigandBondType(atom, i) == BondType.AROMATIC) {
				if (!visited.containsKey(ligands[i])) {
					pendingAtoms.push(ligands[i]);
					visited.put(ligands[i],true);
				}
			}
		}
	}
	
	private static void assignRemaining(MoleculeWithValence molecule, 
			HashMapValenceCollection values, 
			HashMap visited, 
			Stack pendingAtoms, 
			int columnStart) throws ValenceColumnException {
		while(!pendingAtoms.isEmpty()) {
			Object atom = pendingAtoms.pop();
			// Each remaining atom is solved through getAromaticValence with checkSingle false,
			// which can run computeAromaticValences again from that atom.
			values.setValence(atom, getAromaticValence(molecule, atom, false, columnStart));
			pushAndMarkAromaticLigands(molecule, atom, visited, pendingAtoms);
		}
	}
	
	private static void assignAlternating(Valence valence,            
			HashMapValenceCollection values, 
			List threeConnected,
			List threeConnectedValences,
			List chosenAtoms) throws ValenceColumnException 
	{
		// Every two-option atom is raised by one and each chosen atom is lowered back, so chosen
		// atoms end at their original free count.
		for(int i = 0; i < threeConnected.size(); i++) {
			values.setValence(threeConnected.get(i), adjustFreeElectrons((Valence) threeConnectedValences.get(i), 1));
		}
		for(Iterator atoms = chosenAtoms.iterator(); atoms.hasNext();) {
			Object chosenAtom = atoms.next(); 
			values.setValence(chosenAtom, adjustFreeElectrons(values.getValence(chosenAtom), -1));
		}
	}

	private static int nextCandidate(int n, int startFrom) {
		return startFrom + paddingFor(n + startFrom);
	}
	
	private static int paddingFor(int currentElectrons) {
		// Returns how much must be added to reach the next 4n+2 count. For 5 this is (4 - 3) % 4 =
		// 1, giving 6; for 0, Java's negative remainder gives (4 + 2) % 4 = 2.
		return (4 - (currentElectrons - 2) % 4) % 4;
	}
	
	private static boolean isValidElectronCount(int n) {
		return (n - 2 ) % 4 == 0;
	}
	
	private static void setRemainingToDefault(HashMapValenceCollection values) {
		// Overwrites every atom stored so far, including values already set during the walk.
		for(Iterator atoms = values.getContainedAtoms().iterator(); atoms.hasNext();) {
			Object atom = atoms.next();
			values.setValence(atom, Valence.defaultValence());
		}
	}
	
	/*
	 * Pops an element from the stack that is not contained in {@code visited} map. 
	 */
	private static Object popUnvisited(Stack stack, HashMap visited) {
		while(!stack.isEmpty()) {
			Object candidate = stack.pop();
			if(!visited.containsKey(candidate)) {
				return candidate;
			}
		}
		return null;
	}
	
	/**
	 * When ValenceTypeException is thrown, the input valence is returned unchanged.
	 */
	private static Valence adjustFreeElectrons(Valence v, int adjustment) {
		try {
			return Valence.valueOf(v.getFreeValenceElectronCount() + adjustment);
		} catch (ValenceTypeException e) {
			return v;
		}		
	}
}
