package beldetia.struc.util;

import beldetia.struc.MDocument;

/**
 * A temporary object stored in a document that is cloned with the document.
 */
public interface MDocumentCloneable extends Cloneable {

    /**
     * Clones the object for a cloned document.
     */
    MDocumentCloneable clone();

    /**
     * Points the references of a clone from the old document's objects to the new document's.
     *
     * @param oldDocument the original document
     * @param newDocument the cloned document
     */
    void updateReferences(MDocument oldDocument, MDocument newDocument);
}
