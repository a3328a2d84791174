package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.io.PrintStream;
import java.util.Properties;

/**
 * Formats the results of a plugin for the Calculator command line: one cell per result type,
 * joined by the separator. A plugin with its own formatting has a subclass named after it with
 * "Output" appended, which is loaded in place of this class.
 */
public class CalculatorPluginOutput implements CalculatorResultAccess {

    /** The parameter that asks for result molecules in the given format beside the table. */
    private static final String FORMAT_PARAMETER = "format";

    protected CalculatorPlugin plugin = null;
    protected Properties parameters = new Properties();
    protected String separator = "\t";
    protected PrintStream outputStream = null;
    protected Object[] outputTypes = new Object[0];
    private Throwable throwable = null;

    public CalculatorPluginOutput() {
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Sets the parameters given on the command line.
     */
    public void setParameters(Properties parameters) {
        this.parameters = parameters;
    }

    /**
     * The parameters to give the plugin.
     */
    public Properties getPluginParameters() {
        return parameters;
    }

    public void setOutputStream(PrintStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Sets the result types to write, in order.
     */
    public void setOutputParameters(Object[] types) {
        outputTypes = types;
    }

    /**
     * True when result molecules are written instead of result values.
     */
    public boolean isMolecular() {
        return parameters.getProperty(FORMAT_PARAMETER) != null;
    }

    /**
     * True for outputs that write to the output stream themselves.
     */
    public boolean isStreamOutput() {
        return false;
    }

    /**
     * Ends the output. This class writes nothing itself, so it has nothing to flush or close.
     * @param mode the close mode of the Calculator run
     */
    public void close(int mode) throws Exception {
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String getHeader() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outputTypes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(plugin.getTypeString(outputTypes[i]));
        }
        return sb.toString();
    }

    /**
     * The results of the last run, one per result type, joined by the separator. Empty for
     * molecular output, whose molecules are written instead.
     */
    @Override
    public String getResult(Molecule mol) throws PluginException {
        if (isMolecular()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outputTypes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(plugin.getResultAsString(outputTypes[i], plugin.getResult(outputTypes[i])));
        }
        return sb.toString();
    }

    @Override
    public Molecule getResultMolecule(Molecule mol) throws PluginException {
        return plugin.getResultMolecule();
    }

    @Override
    public Molecule[] getResultMolecules(Molecule mol) throws PluginException {
        Molecule result = isMolecular() ? plugin.getResultMolecule() : null;
        return (result == null) ? null : new Molecule[] { result };
    }

    @Override
    public boolean isOK() {
        return getResultMessage() == null;
    }

    @Override
    public String getResultMessage() {
        return plugin.getResultMessage();
    }

    @Override
    public String getRemark() {
        return plugin.getRemark();
    }

    /**
     * Runs the plugin on the molecule and returns its result of the type named by the species
     * string, as a number.
     */
    public double getSpecResult(Molecule mol, String species) throws PluginException {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            throw new PluginException(plugin.getResultMessage());
        }
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            if (plugin.getTypeString(types[i]).equalsIgnoreCase(species)) {
                Object result = plugin.getResult(types[i]);
                if (result instanceof Number) {
                    return ((Number) result).doubleValue();
                }
                try {
                    return Double.parseDouble(plugin.getResultAsString(types[i], result));
                } catch (NumberFormatException e) {
                    throw new PluginException("Not a number: " + species + " = " + result);
                }
            }
        }
        throw new PluginException("No such result: " + species);
    }
}
