package beldetia.calculator;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Finds the calculators installed as CalculatorBuilder services and runs their commands for the
 * Calculator command line. A runner collects the parameters of one command run.
 */
public class CalculatorRunner {

    /**
     * A command line parameter of a calculator.
     */
    public static class CalculatorParameter {

        private String name;
        private String shortname;
        private int parameterCount;

        public String getName() {
            return name;
        }

        public String getShortname() {
            return shortname;
        }

        public int getParameterCount() {
            return parameterCount;
        }
    }

    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private String header = null;

    /**
     * The installed commands, by lower-case name.
     */
    public static Map<String, Class<CalculatorBuilder<Calculator<?, ?>>>> getAllCommands() {
        Map<String, Class<CalculatorBuilder<Calculator<?, ?>>>> commands =
                new HashMap<String, Class<CalculatorBuilder<Calculator<?, ?>>>>();
        for (CalculatorBuilder builder : ServiceLoader.load(CalculatorBuilder.class)) {
            commands.put(builder.getName().toLowerCase(), (Class) builder.getClass());
        }
        return commands;
    }

    /**
     * The lower-case names of the installed commands, by group.
     */
    public static Map<String, List<String>> getCommandGroups() {
        Map<String, List<String>> groups = new HashMap<String, List<String>>();
        for (CalculatorBuilder builder : ServiceLoader.load(CalculatorBuilder.class)) {
            if (!groups.containsKey(builder.getGroup())) {
                groups.put(builder.getGroup(), new ArrayList<String>());
            }
            groups.get(builder.getGroup()).add(builder.getName().toLowerCase());
        }
        return groups;
    }

    public static CalculatorParameter[] getAllParameter(Class<CalculatorBuilder<Calculator<?, ?>>> builderClass,
            String name) {
        return newBuilder(builderClass).getParameters();
    }

    public static String getHelpText(Class<CalculatorBuilder<Calculator<?, ?>>> builderClass, String name) {
        return newBuilder(builderClass).getHelpText();
    }

    private static CalculatorBuilder<Calculator<?, ?>> newBuilder(Class<CalculatorBuilder<Calculator<?, ?>>> builderClass) {
        try {
            return builderClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + builderClass.getName(), e);
        }
    }

    private CalculatorBuilder<Calculator<?, ?>> newConfiguredBuilder(
            Class<CalculatorBuilder<Calculator<?, ?>>> builderClass) {
        CalculatorBuilder<Calculator<?, ?>> builder = newBuilder(builderClass);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.setParameter(parameter.getKey(), parameter.getValue());
        }
        return builder;
    }

    /**
     * Sets a parameter for the builder of the command.
     */
    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * The column header of the command with the parameters set.
     */
    public String getHeader(String name, Class<CalculatorBuilder<Calculator<?, ?>>> builderClass) {
        header = newConfiguredBuilder(builderClass).getHeader();
        return header;
    }

    /**
     * False when the header asked for last is null: the output has no header or ID column.
     */
    public boolean needHeader() {
        return header != null;
    }

    /**
     * Builds the calculator of the command with the parameters set and runs it on each molecule.
     * A molecule whose calculation fails is logged and gets a null result.
     * @return the result of a single molecule, or an array of the results
     */
    public Object runCommand(String name, Class<CalculatorBuilder<Calculator<?, ?>>> builderClass,
            CalculatorLogger logger, Molecule[] mols) throws Exception {
        Calculator<Molecule, ?> calculator = (Calculator<Molecule, ?>) newConfiguredBuilder(builderClass).build();
        Object[] results = new Object[mols.length];
        for (int i = 0; i < mols.length; i++) {
            try {
                results[i] = calculator.calculate(mols[i]);
            } catch (Exception e) {
                logger.log(mols[i], name, e);
            }
        }
        return (mols.length == 1) ? results[0] : results;
    }
}
