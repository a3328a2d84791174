package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Runs a pooled plugin instance on a molecule. Its input is {plugin, molecule}; it returns the
 * plugin itself, whose results are read before it goes back to the pool. A failed run returns its
 * error wrapped in a PluginExecutionException that carries the plugin.
 */
public class ReusablePluginWorkUnit implements WorkUnit {

    private CalculatorPlugin plugin = null;
    private Molecule molecule = null;

    @Override
    public void setInput(Object input) throws ExecutionException {
        Object[] inputs = (Object[]) input;
        plugin = (CalculatorPlugin) inputs[0];
        molecule = (Molecule) inputs[1];
    }

    @Override
    public Object call() throws Exception {
        try {
            plugin.checkMolecule(molecule);
            plugin.setMolecule(molecule);
            if (!plugin.run()) {
                throw new PluginException(plugin.getResultMessage());
            }
            return plugin;
        } catch (Exception ex) {
            // the header of the plugin's result types, as the plain output writes it
            CalculatorPluginOutput output = new CalculatorPluginOutput();
            output.setPlugin(plugin);
            output.setOutputParameters(plugin.getResultTypes());
            return new CalculatorPluginCachedResults(output.getHeader(), null, null, null,
                    plugin.getResultMessage(), plugin.getRemark(),
                    new PluginExecutionException(plugin, ex), false);
        }
    }
}
