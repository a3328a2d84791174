package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;

import java.io.IOException;

/**
 * Interface for objects used to read {@link MRecord}s from an input stream.
 * Used internally by the Marvin IO.
 */
public interface MRecordReader {
    /*
     * Set the progress monitor object to be used during file parsing
     */
    public void setProgressMonitor(MProgressMonitor pm);
    
    /**
     * Returns the next record. 
     * Returns <code>null</code> when the file is processed 
     * (i.e. there is no more record).
     * 
     * @return the next {@link MRecord} object or <code>null</code>.
     * 
     * @exception MRecordParseException - Error upon MRecordBuilder object constuction 
     * @exception IOException	- Occurs when the input stream is corrupted.
     * 							This kind of exceptions cannot be ignored.
     */
    public MRecord nextRecord() throws MRecordParseException, IOException;
    
    /**
     * Returns the next record and does not do any encoding/exception handling.
     * Returns <code>null</code> when the file is processed 
     * (i.e. there is no more record).
     * 
     * @return the next {@link MRecord} object or <code>null</code>.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException;

    /**
    * Returns the format recognized by this reader.
    * One of the MFileFormat constants.
    */
    public String getRecognizedFormat();

    /**
     * Returns the header string of this file. 
     */
    public String getHeaderAsString();

    /**
     * Returns the footer string of this file.
     */
    public String getFooterAsString();
    
    /**
     * Returns the options string of the format.
     */
    public String getOptions();

    /**
     * Closes the stream.
     */
    public void close() throws IOException;
    
    /**
     * Returns the encapsulated reader.
     * 
     * @return The encapsulated reader if it exists, <code>null</code> otherwise.
     */
    public MRecordReader getEncapsulatedReader();
    
    /**
     * Returns the MolInputStream used to process MRecords. If there are 
     * encapsulated RecordReaders, then the deepest of them.
     */
    public MolInputStream getMolInputStream();
    
    public long getFilePointer();
    
    public int getLineCount();
    
    /**
     * check if the record reader is seekable or not
     * @return true if the last read record can return its position 
     * (file pointer of the input stream).
     */
    public boolean isSeekable();
    
    /**
     * resets the file  pointer to the specified position
     */
    public void seek(long pos, int record, int line) throws IOException;
    
    /**
     * Record and line number pair. Both fields are set only in the constructor and there are no
     * setters, so an instance never changes.
     */
    public static class Position {
        private int recordNumber;
        private int lineNumber;

        public Position(int recordNumber, int lineNum) {
            super();
            this.recordNumber = recordNumber;
            this.lineNumber = lineNum;
        }

        public int getRecordNumber() {
            return recordNumber;
        }

        public int getLineNumber() {
            return lineNumber;
        }
        
        @Override
        public String toString() {
            // Gives, for example, "line 12 [record 3]" for a record number of 3 and a line number
            // of 12.
            return "line " + lineNumber + " [record "+recordNumber+"]"; 
        }
    }    
    
    boolean isPropertyRecord();

    LongVector detectRecordPositions(IntVector lineNis) throws MolFormatException;
}
