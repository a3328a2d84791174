package beldetia.marvin.io;

import java.io.IOException;

/**
 * IOException thrown during molecule export.
 */
public class MolExportException extends IOException {
    /**
     * -1 means no molecule index has been set.
     */
    private int molIndex = -1;

    public MolExportException(String message) {
        super(message);
    }

    /**
     * The cause is attached with initCause, which may be called only once, so it must not be
     * called again on this exception.
     */
    public MolExportException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
    
    public MolExportException(Throwable cause) {
        // The cause is dereferenced for its message, so a null cause throws NullPointerException
        // here.
        super(cause.getMessage());
        initCause(cause);
    }
    
    /**
     * Sets the index of the molecule that caused this exception during export. 
     */
    public void setMolIndex(int molIndex) {
        this.molIndex = molIndex;
    }
    
    /**
     * Returns the index of the molecule that caused this exception during export. 
     */
    public int getMolIndex() {
        return molIndex;
    }
}
