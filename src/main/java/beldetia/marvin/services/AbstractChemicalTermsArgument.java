package beldetia.marvin.services;

import beldetia.struc.Molecule;

/**
 * A service argument whose value is a Chemical Terms expression evaluated on the input molecule.
 * Subclasses bring the evaluator.
 */
public abstract class AbstractChemicalTermsArgument extends ServiceArgument {

    private String expression;

    protected AbstractChemicalTermsArgument(String name, String alias, Class type, String expression) {
        super(name, alias, type, null);
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Evaluates the expression on the molecule.
     */
    public abstract Object evaluate(Molecule mol) throws ServiceException;
}
