package beldetia.struc;

/**
 * Document of the selected part of another document. Its main molecule graph
 * is a {@link SelectionMolecule} of the selected atoms and bonds, and its
 * objects are the selected graphics objects.
 */
public class MSelectionDocument extends MDocument {

    private static final long serialVersionUID = -1489437040711406358L;

    /**
     * Creates a selection document.
     *
     * @param selection the selected atoms and bonds
     */
    public MSelectionDocument(SelectionMolecule selection) {
        super(selection);
    }
}
