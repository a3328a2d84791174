package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.lang.reflect.Array;

/**
 * The result of a service or calculator call on one molecule. A molecule result is written as a
 * molecule in the result format; any other result as its text, arrays comma-separated.
 */
public class ServiceOutput implements CalculatorResultAccess {

    private static final String MOLECULE_FORMAT = "smiles";

    private String name;
    private Object result;

    public ServiceOutput(String name, Object result) {
        this.name = name;
        this.result = result;
    }

    /**
     * The format of the result molecules, or null if the result holds no molecule.
     */
    public String getResultFormat() {
        return (getResultMolecules(null) != null) ? MOLECULE_FORMAT : null;
    }

    @Override
    public String getHeader() {
        return name;
    }

    @Override
    public String getResult(Molecule mol) {
        if ((result == null) || (getResultMolecules(mol) != null)) {
            return "";
        }
        if (result.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Array.getLength(result); i++) {
                sb.append((i > 0) ? "," : "").append(Array.get(result, i));
            }
            return sb.toString();
        }
        return String.valueOf(result);
    }

    @Override
    public Molecule getResultMolecule(Molecule mol) {
        Molecule[] mols = getResultMolecules(mol);
        return (mols == null) ? null : mols[0];
    }

    @Override
    public Molecule[] getResultMolecules(Molecule mol) {
        if (result instanceof Molecule) {
            return new Molecule[] { (Molecule) result };
        }
        if ((result instanceof Molecule[]) && (((Molecule[]) result).length > 0)) {
            return (Molecule[]) result;
        }
        return null;
    }

    @Override
    public Throwable getThrowable() {
        return null;
    }

    @Override
    public boolean isOK() {
        return true;
    }

    @Override
    public String getResultMessage() {
        return null;
    }

    @Override
    public String getRemark() {
        return null;
    }
}
