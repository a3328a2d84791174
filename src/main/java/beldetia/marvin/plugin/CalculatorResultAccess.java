package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Read access to the results of one calculation on one molecule, as the Calculator command line
 * writes them: a table cell, an SDF tag value or result molecules.
 */
public interface CalculatorResultAccess {

    /**
     * The column header of the results, the result types joined by the separator.
     */
    String getHeader();

    String getResult(Molecule mol) throws PluginException;

    /**
     * The single result molecule, or null if there is none.
     */
    Molecule getResultMolecule(Molecule mol) throws PluginException;

    /**
     * The molecules written beside the table when molecular output is asked for, or null.
     */
    Molecule[] getResultMolecules(Molecule mol) throws PluginException;

    /**
     * The error of a failed calculation, or null if it ran.
     */
    Throwable getThrowable();

    /**
     * False when the calculation left a message about its result.
     */
    boolean isOK();

    String getResultMessage();

    String getRemark();
}
