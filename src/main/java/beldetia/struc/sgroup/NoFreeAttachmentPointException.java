package beldetia.struc.sgroup;

/**
 * NoFreeAttachmentPointException is thrown when no free attachment point is available on the atom.
 */
public class NoFreeAttachmentPointException extends RuntimeException {
	private static final long serialVersionUID = 2226630752133341633L;

	/**
	 * Stays null unless a constructor taking an SgroupAtom was used.
	 */
	private SgroupAtom sga = null;
	
	/**
	 * Default constructor.
	 */
	public NoFreeAttachmentPointException(){
	}
	
	/**
	 * Creates a NoFreeAttachmentPointException for the given sgroup atom.
	 * @param sa the sgroup atom on which there is no free attachment point
	 */
	public NoFreeAttachmentPointException(SgroupAtom sa) {
		// Stored as given, so null is accepted and is later returned by getAtom.
		sga = sa;
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 * @param message the detail message (which is saved for later retrieval by the Throwable.getMessage() method).
	 * @param cause the cause (which is saved for later retrieval by the Throwable.getCause() method). null is allowed, and indicates that the cause is nonexistent or unknown.
	 */
	public NoFreeAttachmentPointException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause is not initialized.
	 * 
	 * @param message the detail message. The detail message is saved for later retrieval by the Throwable.getMessage() method.
	 */
	public NoFreeAttachmentPointException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause is not initialized.
	 * 
	 * @param message the detail message. The detail message is saved for later retrieval by the Throwable.getMessage() method.
	 * @param sa the sgroup atom on which there is no free attachment point
	 */
	public NoFreeAttachmentPointException(String message, SgroupAtom sa) {
		super(message);
		sga = sa;
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString()) (which typically contains the class and detail message of cause).
	 * This constructor is useful for exceptions that are little more than wrappers for other throwables.
	 *
	 * @param cause the cause (which is saved for later retrieval by the Throwable.getCause() method). null is allowed, and indicates that the cause is nonexistent or unknown.
	 */
	public NoFreeAttachmentPointException(Throwable cause) {
		super(cause);
	}

	/**
	 * Gets the sgroup atom on which there is no more free attachment point.
	 * @return the sgroup atom with no free attachment point
	 */
	public SgroupAtom getAtom() {
		// Null when the exception was created without an sgroup atom.
		return sga;
	}
}
