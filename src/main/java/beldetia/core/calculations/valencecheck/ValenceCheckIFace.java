/*
 * Declares valence checking for either a single atom or a whole molecule graph.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public interface ValenceCheckIFace {

	public abstract void checkValence(MolAtom atom);

	public abstract void checkValence(MoleculeGraph m);

}
