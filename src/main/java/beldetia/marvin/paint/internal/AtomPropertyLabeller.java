package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.GraphicalPropertyKey;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Set;

/**
 * Implements {@link AtomLabelProp} to provide additional property information about an atom. This label is visible only when the atom
 * has properties.
 *
 */
public class AtomPropertyLabeller extends AtomLabelProp {

    private static final String PROPERTY_SEPARATOR = ";";

    /**
     * Returns true if {@code atom} has any property set.
     *
     */
    @Override
    public boolean isVisible(final MolAtom atom) {
        // Also true when every property is graphical, in which case appendLabel adds nothing.
        return atom.propertyCount() > 0;
    }

    /**
     * Appends the Label to the {@code sb}.
     *  @param sb the {@link StringBuilder} is appended
     * @param atom the atom of the label
     * @param counter unused
     */
    @Override
    public void appendLabel(final StringBuilder sb, final MolAtom atom, final int counter) {
        Set<String> keySet = atom.propertyKeySet();
        if (!keySet.isEmpty()) {
            boolean addSeparator = false;

            // Set order is not reliable.
            for (String key : keySet) {
                // Graphical property keys and null values are skipped, so they never appear in the
                // label.
                if (!GraphicalPropertyKey.isGraphicalPropertyKey(key)) {
                    Object value = atom.getProperty(key);
                    if (value != null) {
                        addSeparator = true;
                        sb.append(value.toString());
                        sb.append(PROPERTY_SEPARATOR);
                    }
                }
            }

            // The removed last character is the separator just appended, so the label ends with
            // exactly one ';' like the other labellers' output.
            if (addSeparator) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(PROPERTY_SEPARATOR);
            }
        }

    }

    @Override
    public void setMol(final MoleculeGraph mol) {
    }
}
