package beldetia.calculator;

/**
 * Builds the calculator of one command of the Calculator command line. Builders are found with
 * java.util.ServiceLoader: a jar lists its builder classes in
 * META-INF/services/beldetia.calculator.CalculatorBuilder, and each has a public constructor
 * without arguments.
 * @param <T> the type of calculator built
 */
public interface CalculatorBuilder<T> {

    /**
     * The command name.
     */
    String getName();

    /**
     * The group the command is listed in.
     */
    String getGroup();

    String getHelpText();

    CalculatorRunner.CalculatorParameter[] getParameters();

    /**
     * Sets a parameter given on the command line.
     * @param name  the long name with "--" before it
     * @param value the value, or "true" for a flag
     */
    void setParameter(String name, String value);

    /**
     * The column header of the results, or null for output without a header or ID column.
     */
    String getHeader();

    T build() throws Exception;
}
