package beldetia.calculations.clean.fixers.interfaces;

/**
 * Checks one geometric property of a structure.
 *
 * @param <T> the structure type
 */
public interface Checker<T> {

    /**
     * @return <code>true</code> when the structure is valid
     */
    boolean check(T structure);
}
