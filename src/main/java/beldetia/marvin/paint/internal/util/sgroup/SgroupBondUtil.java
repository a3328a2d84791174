package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Utility class to get the paint-related SgroupBondContainer
 * from a MDocument.
 */
public class SgroupBondUtil {

    /**
     * Checks if a bond is an Sgroup bond or not.
     * @param b which to check
     * @return the result
     */
    public static boolean isBondRegisteredAsSgroupBond (MolBond b) {
        // A null bond, or a bond whose document has no container, is never reported as an Sgroup
        // bond.
        if (b == null) return false;
        SgroupBondContainer bondContainer = initBondContainerFromMoleculeGraph(b.getParent());
        if (bondContainer == null) return false;
        return bondContainer.contains(b);
    }

    /**
     * Gets the first temporary SgroupBondContainer object which contains
     * the bonds for paint purposes.
     * @param doc document to get temp object from
     * @return first SgroupBondContainer in the document, or null
     */
    public static SgroupBondContainer initBondContainerFromDocument (MDocument doc) {
        SgroupBondContainer bondContainer = null;
        if (doc != null) {
            // A selection document does not carry the container itself. It is read from the
            // document that owns the selected atoms.
            if (doc instanceof MSelectionDocument)
            {
                bondContainer = getBondContainerOfSelectiondocumentThroughItsFirstAtom((MSelectionDocument) doc);
            }
            else
            {
                MDocumentUtil docUtil = new MDocumentUtil(doc);
                bondContainer = (SgroupBondContainer)docUtil.getTemporaryObject(SgroupBondHelper.BOND_LIST);
            }
        }
        return bondContainer;
    }

    private static SgroupBondContainer getBondContainerOfSelectiondocumentThroughItsFirstAtom(MSelectionDocument doc)
    {
        MoleculeGraph moldocMoleculeGraph = doc.getMainMoleculeGraph();
        if (moldocMoleculeGraph == null) return null;

        MolAtom firstSelectedAtom = null;
        // An empty selection has no atom to reach the owning document through, so the result is
        // null.
        if ( moldocMoleculeGraph.getAtomCount() > 0 ) {
            firstSelectedAtom = moldocMoleculeGraph.getAtom(0);
        }
        if (firstSelectedAtom == null) return null;

        // A detached atom or a graph without a document also gives null.
        MoleculeGraph parent = firstSelectedAtom.getParent();
        if (parent == null) return null;

        MDocument parentDoc = parent.getDocument();
        if (parentDoc == null ) return null;

        MDocumentUtil docUtil = new MDocumentUtil(parentDoc);
        return (SgroupBondContainer)docUtil.getTemporaryObject(SgroupBondHelper.BOND_LIST);
    }

    /**
     * Gets the first temporary SgroupBondContainer object which contains
     * the bonds for paint purposes from a MoleculeGraph.
     * @param mol which contains temp object
     * @return first SgroupBondContainer in the MoleculeGraph, or null
     */
    public static SgroupBondContainer initBondContainerFromMoleculeGraph (MoleculeGraph mol) {
        SgroupBondContainer bondContainer = null;
        if (mol != null) {
            // A graph with no document gives null.
            bondContainer = initBondContainerFromDocument(mol.getDocument());
        }
        return bondContainer;
    }

    /**
     * Gets the first temporary SgroupBondContainer object which contains
     * the bonds for paint purposes. Creates it if needed
     * @param doc document to get temp object from
     * @return first SgroupBondContainer in the document
     */
    public static SgroupBondContainer initBondContainerFromDocument (MDocument doc, CTransform3D transform, MolPainterCommon painter) {
        SgroupBondContainer bondContainer = initBondContainerFromDocument(doc);
        // Bonds are registered only when no container exists yet and the document has a primary
        // molecule.
        if (bondContainer == null && doc != null &&  doc.getPrimaryMolecule() != null) {
            new SgroupBondContainer();
            SgroupBondHelper sbh = new SgroupBondHelper(doc.getPrimaryMolecule(), painter, transform, null);
            // Only bonds whose two ends are both SgroupAtoms are registered.
            for (MolBond b : doc.getMainMoleculeGraph().getGraphUnion().getBondArray()) {
                if (b.getAtom1() instanceof SgroupAtom && b.getAtom2() instanceof SgroupAtom) {
                    sbh.registerSgroupBond((SgroupAtom)b.getAtom1(), (SgroupAtom)b.getAtom2(), b);
                }
            }
            // The container is read back from the document after registration, so the result is
            // whatever registration stored there.
            return initBondContainerFromDocument(doc);
        }
        return bondContainer;
    }
}
