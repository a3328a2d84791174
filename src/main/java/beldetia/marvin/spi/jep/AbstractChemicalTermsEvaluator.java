package beldetia.marvin.spi.jep;

import beldetia.struc.Molecule;

/**
 * Default implementation of the interface. This implementation is meant to be
 * the superclass for the implementations of the interface.
 */
public class AbstractChemicalTermsEvaluator
        implements ChemicalTermsEvaluator {

    /**
     * Override this method with the implementation you need.
     *
     * @param chemicalTerm The chemical term.
     * @param molecule Molecule to be evaluated.
     * @return The result of evaluation.
     * @throws Exception When evaluation fails.
     */
    @Override
    public String evaluate(String chemicalTerm, Molecule molecule)
            throws Exception {
        // Returns an empty string for any term and molecule, and never throws.
        return "";
    }
}
