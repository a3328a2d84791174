package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Abstract base class for classes responsible for low level molecular
 * information importing.
 */
public abstract class MolImportModule {

	public static enum PreferredView{
		Matrix,
		Spreadsheet,
		Default;
	}
	
    /**
     * Set only by initMolImport(MRecord, String). Until then getLineCount returns 0.
     */
    private MolInputStream molInputStream = null;

    /**
     * Instructs me how to behave in the importing process.
     *
     * @exception IllegalArgumentException if anything prevents
     *            me from running
     */
    public void setOptions(String options)
        throws IllegalArgumentException {
        // The base class accepts only null or empty options. Subclasses with options must override
        // this.
        if (options == null || options.length() == 0)
            return;
        throw new IllegalArgumentException("Unknown options \"" + options + "\"");
    }

    /**
     * Initializes importing the molecule stored in the
     * given record.
     */
    public void initMolImport(MRecord mrecord, String options) throws MolFormatException, IOException {
        String molString = mrecord.getMolString();
        String encoding = mrecord.getEncoding();
        // The string is encoded with the record's encoding, or the platform default when it is
        // null. The same encoding goes to the stream, so decoding matches. An unknown encoding
        // name throws UnsupportedEncodingException, an IOException.
        byte[] bytes = encoding != null ? molString.getBytes(mrecord.getEncoding()) : molString.getBytes();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        
        molInputStream = new MolInputStream(in, mrecord.getFormat(), encoding, options); 
        
        initMolImport(molInputStream);
    }
    
    /**
     * Initializes importing the molecule from the given stream.
     * Does nothing by default.
     */    
    public void initMolImport(MolInputStream minput) throws MolFormatException, IOException{
    }

    /**
     * Reads the next molecule from the input.
     *
     * @return <code>false</code> iff no more molecule
     *
     * @param mol the molecule object that must be already
     *            prepared to pick up the data
     *
     * @exception MolFormatException if an error encountered
     *            during reading (parsing, missing or incorrect
     *            data, etc.)
     * @exception IOException if reading fails
     */
    public abstract boolean readMol(Molecule mol)
        throws MolFormatException, IOException;

    /**
     * Creates an empty molecule.
     */
    public abstract Molecule createMol();
    
    /**
     * Is me a document importer?
     * May override me.
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * After calling <code>initMolImport();</code>, it populates
     * <code>container</code> with data coming from reader.
     * Returns <code>null</code> by default.
     * <p>
     * Note: Modules which implement this method should override the
     *       isDocumentImporter() method as well.
     *
     * @param container  null is allowed
     *
     */
    public MDocument readDocument(MDocument container)
        throws IOException {
        // Returns null unless overridden, so callers should check isDocumentImporter first.
        return null;
    }
    
    public int getLineCount(){
        return molInputStream != null ? molInputStream.getLineCount() : 0;
    }

    /**
     * Returns the preferred view for the importer
     */
	public PreferredView getPreferredView() {
		return PreferredView.Default;
	}
}
