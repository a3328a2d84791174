/*
 * Serves the result reads from values fixed at construction, so they stay readable after the
 * plugin has moved on. Each getter that takes a molecule ignores it and returns the stored value,
 * so an instance answers for one molecule only.
 */
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Results of one calculation copied out of the plugin, so that the plugin can go on with the next
 * molecule before they are written. A failed calculation keeps its error instead.
 */
public class CalculatorPluginCachedResults implements CalculatorResultAccess {

    private String header;
    private String result;
    private Molecule resultMolecule;
    /**
     * Set for table and SDF output; the work units leave it null when resultMolecule is copied
     * instead.
     */
    private Molecule[] resultMolecules;
    private String resultMessage;
    private String remark;
    /**
     * Null when the run finished, even if ok is false because it left a result message.
     */
    private Throwable throwable;
    private boolean ok;

    /**
     * Failed runs pass null results, their wrapped error and ok false.
     */
    public CalculatorPluginCachedResults(String header, String result, Molecule resultMolecule,
            Molecule[] resultMolecules, String resultMessage, String remark, Throwable throwable,
            boolean ok) {
        this.header = header;
        this.result = result;
        this.resultMolecule = resultMolecule;
        this.resultMolecules = resultMolecules;
        this.resultMessage = resultMessage;
        this.remark = remark;
        this.throwable = throwable;
        this.ok = ok;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public String getResult(Molecule mol) {
        return result;
    }

    @Override
    public Molecule getResultMolecule(Molecule mol) {
        return resultMolecule;
    }

    @Override
    public Molecule[] getResultMolecules(Molecule mol) {
        return resultMolecules;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public boolean isOK() {
        return ok;
    }

    @Override
    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String getRemark() {
        return remark;
    }
}
