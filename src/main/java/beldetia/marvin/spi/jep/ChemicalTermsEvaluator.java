package beldetia.marvin.spi.jep;

import beldetia.struc.Molecule;

/**
 * Service that evaluates a chemical terms expression on a molecule. The applets take the first
 * implementation registered for java.util.ServiceLoader.
 */
public interface ChemicalTermsEvaluator {

    /**
     * @param chemicalTerm the expression
     * @param molecule the molecule
     * @return the result
     * @throws Exception if the expression cannot be evaluated
     */
    String evaluate(String chemicalTerm, Molecule molecule) throws Exception;
}
