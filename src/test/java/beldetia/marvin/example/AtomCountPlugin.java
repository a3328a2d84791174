/*
 * Computes, for each molecule handed to it, the atom count and the formula, as a plugin of the
 * calculator framework it extends. Callers set the parameters, check and set a molecule, call run,
 * then fetch results by type key or as a result molecule. run reads the molecule stored by
 * setMolecule, so it must come after it. The getters return what the last run computed, so results
 * from one molecule stay in place until run is called again.
 */
package beldetia.marvin.example;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Example Calculator plugin, named in calc.properties: the atom count and the formula of each
 * molecule. With hydrogens=true the implicit hydrogens are counted too. Its result molecule is the
 * structure with both results as its only properties.
 */
public class AtomCountPlugin extends CalculatorPlugin {

    private static final String ATOM_COUNT = "atomCount";
    private static final String FORMULA = "formula";

    private boolean hydrogens = false;
    private Molecule molecule = null;
    private int atomCount = 0;
    private String formula = null;

    @Override
    public void setParameters(Properties params) throws PluginException {
        // A missing key reads as "false", and parseBoolean gives true only for "true" in any case,
        // so every other value leaves implicit hydrogens out of the count.
        hydrogens = Boolean.parseBoolean(params.getProperty("hydrogens", "false"));
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        // Rejects an empty molecule here, before setMolecule and run ever see it.
        if (mol.getAtomCount() == 0) {
            throw new PluginException("The molecule has no atoms.");
        }
    }

    @Override
    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    @Override
    public boolean run() {
        // For a molecule of 3 heavy atoms with 6 implicit hydrogens this gives 9 with
        // hydrogens=true, else 3.
        atomCount = molecule.getAtomCount() + (hydrogens ? molecule.getImplicitHcount() : 0);
        formula = molecule.getFormula();
        return true;
    }

    @Override
    public Object[] getResultTypes() {
        return new Object[] { ATOM_COUNT, FORMULA };
    }

    @Override
    public Object getResult(Object type) throws PluginException {
        // The keys are the same strings getResultTypes hands out. A null or unknown type matches
        // neither check and ends in the exception.
        if (ATOM_COUNT.equals(type)) {
            return Integer.valueOf(atomCount);
        }
        if (FORMULA.equals(type)) {
            return formula;
        }
        throw new PluginException("Unknown result type: " + type);
    }

    @Override
    public Molecule getResultMolecule() {
        // Works on the clone: every property key on it is set to null, then the two results are
        // stored, the count as text.
        Molecule result = molecule.cloneMolecule();
        for (String key : result.properties().getKeys()) {
            result.setProperty(key, null);
        }
        result.setProperty(ATOM_COUNT, String.valueOf(atomCount));
        result.setProperty(FORMULA, formula);
        return result;
    }
}
