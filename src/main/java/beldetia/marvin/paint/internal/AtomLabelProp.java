package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of extra text shown beside an atom. {@link AtomLabeller} asks each of its labellers
 * whether it has something to show and collects their texts, each ending in ',' or ';'.
 */
public abstract class AtomLabelProp {

    /**
     * Tells whether this labeller adds text to the atom.
     */
    public abstract boolean isVisible(MolAtom atom);

    /**
     * Appends the text of this labeller for the atom, ending in ',' or ';'.
     *
     * @param sb the text collected so far
     * @param atom the atom
     * @param index the index of the atom in its molecule
     */
    public abstract void appendLabel(StringBuilder sb, MolAtom atom, int index);

    /**
     * Tells the labeller which molecule is labelled next.
     */
    public abstract void setMol(MoleculeGraph mol);
}
