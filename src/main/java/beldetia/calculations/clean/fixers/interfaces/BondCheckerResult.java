package beldetia.calculations.clean.fixers.interfaces;

import java.util.Set;

/**
 * The bonds a checker found invalid, with the structure that was checked.
 *
 * @param <T> the structure type
 */
public interface BondCheckerResult<T> {

    Set<Integer> getInvalidBonds();

    T getStructure();
}
