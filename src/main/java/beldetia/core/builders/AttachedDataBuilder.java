package beldetia.core.builders;

/**
 * Builds a data S-group; it is made by {@link #add()}.
 *
 * @param <A> the type of the built atoms
 */
public interface AttachedDataBuilder<A> {

    /**
     * What the data belongs to.
     */
    enum ContextType {
        ATOM, BOND, SINGLEBOND, DOUBLEBOND, GROUP
    }

    /**
     * The comparison of a query value.
     */
    enum OperatorType {
        BETWEEN, CONTAINS, LIKE, GREATEROREQUAL, LESSOREQUAL, LESSGREATER, GREATER, LESS
    }

    void setName(String name);

    void setValue(String value);

    void setTag(char tag);

    void setContext(ContextType context);

    void setQueryOperator(OperatorType operator);

    void setCoordinates(double x, double y);

    void addAtom(A atom);

    /**
     * Adds the data to the molecule.
     */
    void add();
}
