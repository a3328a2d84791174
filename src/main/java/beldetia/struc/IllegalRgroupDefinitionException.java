package beldetia.struc;

/**
 * Thrown when a the specified atom in the Sgroup cannot be defined as an Rgroup related atom or attached atom.
 */
public class IllegalRgroupDefinitionException extends Exception {

    /**
     * Checked exception, so callers must handle it. The constructors mirror those of Exception.
     */
    public IllegalRgroupDefinitionException() {
        super();
    }

    public IllegalRgroupDefinitionException(final String message,
                                            final Throwable cause) {
        super(message, cause);
    }

    public IllegalRgroupDefinitionException(final String message) {
        super(message);
    }

    public IllegalRgroupDefinitionException(final Throwable cause) {
        super(cause);
    }
}
