package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.struc.Molecule;

/**
 * Reads the text of the label editor as one kind of atom label.
 */
interface LabelRecognizer {

    /**
     * Reads the edited label.
     *
     * @param context the label editor state with the edited atom and its label document
     * @return a molecule of one atom that the edited atom takes on, or null if the label is not
     * of this kind
     */
    Molecule accept(LabelEditorContext context);
}
