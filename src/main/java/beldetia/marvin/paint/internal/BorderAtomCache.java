/*
 * Tracks which registered atoms reach furthest left, right, up and down. Each registerAtom call
 * compares the new pair against the four current holders and replaces any it exceeds. getAtoms
 * returns whichever holders are set, reset clears them before a new pass, and isValid reports
 * whether all four are set and their atoms still have a parent.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

class BorderAtomCache {

    private AtomToBoundPair leftmost = null;
    private AtomToBoundPair rightmost = null;
    private AtomToBoundPair topmost = null;
    private AtomToBoundPair bottommost = null;

    public BorderAtomCache() {
        super();
    }

    public List<MolAtom> getAtoms() {

        // One atom can hold several extremes, so it may appear more than once; after registering a
        // single atom, all four entries are that atom.
        List<MolAtom> ret = new ArrayList<>();
        if (leftmost != null) {
            ret.add(leftmost.getAtom());
        }
        if (rightmost != null) {
            ret.add(rightmost.getAtom());
        }
        if (topmost != null) {
            ret.add(topmost.getAtom());
        }
        if (bottommost != null) {
            ret.add(bottommost.getAtom());
        }
        return ret;
    }

    public void reset() {
        leftmost = null;
        rightmost = null;
        topmost = null;
        bottommost = null;
    }

    public void registerAtom(AtomToBoundPair pair) {
        this.updateLeftmost(pair);
        this.updateRightmost(pair);
        this.updateTopmost(pair);
        this.updateBottommost(pair);
    }

    private void updateBottommost(AtomToBoundPair pair) {
        if (this.bottommost == null) {
            this.bottommost = pair;
        } else {
            // Comparisons are strict, so on a tie the earlier registered pair keeps its place;
            // bottom tracks the greatest maxY, top the smallest minY.
            if (this.bottommost.getBounds().getMaxY() < pair.getBounds().getMaxY()) {
                this.bottommost = pair;
            }
        }
    }

    private void updateTopmost(AtomToBoundPair pair) {
        if (this.topmost == null) {
            this.topmost = pair;
        } else {
            if (pair.getBounds().getMinY() < this.topmost.getBounds().getMinY()) {
                this.topmost = pair;
            }
        }
    }

    private void updateRightmost(AtomToBoundPair pair) {
        if (this.rightmost == null) {
            this.rightmost = pair;
        } else {
            if (this.rightmost.getBounds().getMaxX() < pair.getBounds().getMaxX()) {
                this.rightmost = pair;
            }
        }
    }

    private void updateLeftmost(AtomToBoundPair pair) {
        if (this.leftmost == null) {
            this.leftmost = pair;
        } else {
            if (pair.getBounds().getMinX() < this.leftmost.getBounds().getMinX()) {
                this.leftmost = pair;
            }
        }
    }

    public boolean isValid() {
        boolean valid = true;
        // Any empty slot or parentless atom makes the result false, so it is false right after
        // reset.
        valid &= (this.leftmost != null && this.leftmost.getAtom() != null && this.leftmost.getAtom().getParent() != null);
        valid &= (this.rightmost != null && this.rightmost.getAtom() != null && this.rightmost.getAtom().getParent() != null);
        valid &= (this.topmost != null && this.topmost.getAtom() != null && this.topmost.getAtom().getParent() != null);
        valid &= (this.bottommost != null && this.bottommost.getAtom() != null && this.bottommost.getAtom().getParent() != null);
        return valid;
    }
}
