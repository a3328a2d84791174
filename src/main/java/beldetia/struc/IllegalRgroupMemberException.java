package beldetia.struc;

/**
 * Thrown when a atom in the Sgroup cannot be member of the Rgroup.
 */
public class IllegalRgroupMemberException extends Exception {

    /**
     * Checked exception; its constructors pass their arguments straight to Exception.
     */
    public IllegalRgroupMemberException() {
        super();
    }

    public IllegalRgroupMemberException(final String message,
                                        final Throwable cause) {
        super(message, cause);
    }

    public IllegalRgroupMemberException(final String message) {
        super(message);
    }

    public IllegalRgroupMemberException(final Throwable cause) {
        super(cause);
    }
}
