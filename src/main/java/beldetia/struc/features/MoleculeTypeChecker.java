/*
 * Classifies a molecule graph as a reaction, Markush or plain molecule by its runtime class. An
 * RgMolecule counts as Markush only if its simplified form is still an RgMolecule. Otherwise the
 * simplified form is classified again recursively.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * {@link MoleculeTypeChecker} is responsible for checking {@link MoleculeType} of a molecule.
 * 
 */
class MoleculeTypeChecker {

    public static MoleculeType getMoleculeType(MoleculeGraph m) {
        if (m instanceof RxnMolecule) {
            return MoleculeType.REACTION;
        } else if (m instanceof RgMolecule) {
            Molecule simplified = ((RgMolecule) m).getSimplifiedMolecule();
            if (simplified instanceof RgMolecule) {
                return MoleculeType.MARKUSH;
            } else {
                return getMoleculeType(simplified);
            }
        }
        return MoleculeType.MOLECULE;
    }
}
