/*
 * Finds the amino acid bond container that AminoAcidBondHelper stores on a document, and answers
 * whether a bond is registered in it. Lookup goes from bond to molecule graph to document. A
 * selection document is resolved through its main molecule graph's first atom, and the container
 * is read from the document that owns that atom. A null at any step yields null, or false for the
 * bond check.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Utility functions for registered amino acid bonds
 *
 */
public class AminoAcidBondUtil {
    public static boolean isBondRegisteredAsAminoAcidBond(MolBond bond) {
        if (bond == null) {
            return false;
        }
        AminoAcidBondContainer bondContainer = initBondContainerFromMoleculeGraph(bond.getParent());
        if (bondContainer == null) {
            return false;
        }
        return bondContainer.contains(bond);
    }
    public static AminoAcidBondContainer initBondContainerFromDocument(MDocument doc) {
        AminoAcidBondContainer result = null;
        if (doc != null) {
            if (doc instanceof MSelectionDocument) {
                result = getBondContainerOfSelectiondocumentThroughItsFirstAtom((MSelectionDocument) doc);
            } else {
                MDocumentUtil mdu = new MDocumentUtil(doc);
                result = (AminoAcidBondContainer) mdu.getTemporaryObject(AminoAcidBondHelper.BOND_LIST);
            }
        }
        return result;
    }

    private static AminoAcidBondContainer getBondContainerOfSelectiondocumentThroughItsFirstAtom(MSelectionDocument doc) {
        MoleculeGraph mgOfSelectedDocument = doc.getMainMoleculeGraph();
        if (mgOfSelectedDocument == null) {
            return null;
        }
        MolAtom firstAtom = null;
        // An empty selection has no first atom, so no container is found.
        if (mgOfSelectedDocument.getAtomCount() > 0) {
            firstAtom = mgOfSelectedDocument.getAtom(0);
        }
        if (firstAtom == null) {
            return null;
        }
        MoleculeGraph mgOfFirstAtom = firstAtom.getParent();
        if (mgOfFirstAtom == null) {
            return null;
        }
        MDocument parentOfFirstAtom = mgOfFirstAtom.getDocument();
        if (parentOfFirstAtom == null) {
            return null;
        }
        return (AminoAcidBondContainer) new MDocumentUtil(parentOfFirstAtom).getTemporaryObject(AminoAcidBondHelper.BOND_LIST);
    }

    public static AminoAcidBondContainer initBondContainerFromMoleculeGraph(MoleculeGraph mg) {
        AminoAcidBondContainer bondContainer = null;
        if (mg != null) {
            bondContainer = initBondContainerFromDocument(mg.getDocument());
        }
        return bondContainer;
    }
}
