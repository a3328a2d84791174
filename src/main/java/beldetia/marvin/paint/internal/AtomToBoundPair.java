/*
 * Holds an atom together with the rectangle its drawing occupies, so that BorderAtomCache can
 * compare atoms by their bounds.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

import java.awt.geom.Rectangle2D;

class AtomToBoundPair {

    private final MolAtom atom;
    private final Rectangle2D bounds;

    public AtomToBoundPair(MolAtom atom, Rectangle2D bounds) {
        super();
        this.atom = atom;
        this.bounds = bounds;
    }

    public MolAtom getAtom() {
        return this.atom;
    }

    public Rectangle2D getBounds() {
        return this.bounds;
    }
}
