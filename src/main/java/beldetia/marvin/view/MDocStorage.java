package beldetia.marvin.view;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents of the viewer, one record for each cell, by 0-based record index. A record may
 * be empty.
 */
public class MDocStorage {

    /**
     * Thrown when a record holds no document, or there is no record of the index.
     */
    public static class RecordUnavailableException extends IOException {

        private static final long serialVersionUID = -3350163524766925871L;

        public RecordUnavailableException(String message) {
            super(message);
        }
    }

    private final List<MDocument> records = new ArrayList<MDocument>();

    /**
     * @return the number of records, the empty ones included
     */
    public synchronized int getSize() {
        return records.size();
    }

    /**
     * Returns the document of a record.
     *
     * @param index 0-based record index
     * @param pm progress monitor, not used: the records are in memory
     * @return the document
     * @throws RecordUnavailableException if the record is empty or there is none of the index
     */
    public synchronized MDocument getDoc(int index, MProgressMonitor pm) throws RecordUnavailableException {
        MDocument doc = index >= 0 && index < records.size() ? records.get(index) : null;
        if (doc == null) {
            throw new RecordUnavailableException("No document in record " + index);
        }
        return doc;
    }

    /**
     * Puts a document in a record; the storage grows with empty records up to the index.
     *
     * @param index 0-based record index
     * @param doc the document, or null to empty the record
     */
    public synchronized void setDoc(int index, MDocument doc) {
        while (records.size() <= index) {
            records.add(null);
        }
        records.set(index, doc);
    }
}
