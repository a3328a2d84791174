package beldetia.calculator;

/**
 * A calculation that turns an input into a result.
 * @param <I> the input type, a molecule for the Calculator command line
 * @param <O> the result type
 */
public interface Calculator<I, O> {

    O calculate(I input) throws Exception;
}
