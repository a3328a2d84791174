/*
 * Paints an atom's graphics by delegating to a list of decorators, each painted in insertion
 * order; the atom passed in is stored but not used when painting.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.struc.MolAtom;

import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

public class MolAtomGraphics implements MGraphics {
    
    private final List<MGraphics> decorators = new LinkedList<MGraphics>();
    private final MolAtom atom;

    public MolAtomGraphics(final MolAtom atom) {
        this.atom = atom;
    }

    @Override
    public void paint(Graphics2D g) {
        for (MGraphics d : decorators) {
            d.paint(g);
        }
    }

    public void addDecorator(MGraphics g) {
        decorators.add(g);
    }

    public void removeDecorator(MGraphics g) {
        // Removes only the first decorator equal to the argument.
        decorators.remove(g);
    }

    public void clearDecorators() {
        decorators.clear();
    }
}
