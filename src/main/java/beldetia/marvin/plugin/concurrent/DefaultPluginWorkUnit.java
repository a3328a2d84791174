package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Runs the plugin of its own output on each input molecule and returns the results copied out,
 * so the plugin can take the next molecule at once. A failed run returns its error wrapped in a
 * PluginExecutionException.
 */
public class DefaultPluginWorkUnit implements WorkUnit {

    private CalculatorPluginOutput output;
    private boolean valueResults;
    private Molecule molecule = null;

    /**
     * @param output       the output holding the plugin, with its parameters set
     * @param valueResults true to copy the result values and the molecules written beside them
     *                     (table and SDF output), false to copy the result molecule (MRV output)
     */
    public DefaultPluginWorkUnit(CalculatorPluginOutput output, boolean valueResults) {
        this.output = output;
        this.valueResults = valueResults;
    }

    @Override
    public void setInput(Object input) throws ExecutionException {
        molecule = (Molecule) input;
    }

    @Override
    public Object call() throws Exception {
        CalculatorPlugin plugin = output.getPlugin();
        try {
            plugin.checkMolecule(molecule);
            plugin.setMolecule(molecule);
            if (!plugin.run()) {
                throw new PluginException(plugin.getResultMessage());
            }
            return new CalculatorPluginCachedResults(output.getHeader(),
                    valueResults ? output.getResult(molecule) : null,
                    valueResults ? null : output.getResultMolecule(molecule),
                    valueResults ? output.getResultMolecules(molecule) : null,
                    output.getResultMessage(), output.getRemark(), null, output.isOK());
        } catch (Exception ex) {
            return new CalculatorPluginCachedResults(output.getHeader(), null, null, null,
                    plugin.getResultMessage(), plugin.getRemark(),
                    new PluginExecutionException(plugin, ex), false);
        }
    }
}
