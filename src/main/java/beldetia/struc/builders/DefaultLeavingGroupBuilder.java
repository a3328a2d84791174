/*
 * Sets the leaving group of one attachment point of a superatom S-group from values collected
 * beforehand. The setters only store values, and nothing reaches the S-group until add() is
 * called, so the setters may come in any order before it. Without any setter calls, add() makes a
 * leaving group of atomic number 1 on a single crossing bond, with no alternative name and no
 * coordinates.
 */
package beldetia.struc.builders;

import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.struc.BondType;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Sets the leaving group of an attachment point of a superatom S-group.
 */
public class DefaultLeavingGroupBuilder implements LeavingGroupBuilder {

    private final SuperatomSgroup sgroup;
    private final int order;
    private int atomicNumber = 1;
    private String alternativeName;
    private BondType crossingBondType = BondType.SINGLE;
    private double x;
    private double y;
    private boolean located;

    /**
     * @param sgroup the S-group
     * @param order the order of the attachment point
     */
    public DefaultLeavingGroupBuilder(SuperatomSgroup sgroup, int order) {
        this.sgroup = sgroup;
        this.order = order;
    }

    @Override
    public void setAtomicNumber(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    @Override
    public void setAlternativeName(String name) {
        this.alternativeName = name;
    }

    @Override
    public void setCrossingBondType(BondType type) {
        this.crossingBondType = type;
    }

    @Override
    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
        this.located = true;
    }

    /**
     * The leaving group is created first and then looked up again through the attachment point,
     * because its atom exists only after setLeavingGroup has run; coordinates are applied only if
     * setCoordinates was called, so an unplaced atom keeps whatever place the utility gave it.
     */
    @Override
    public void add() {
        SuperatomSgroupUtil.setLeavingGroup(sgroup, order, atomicNumber, alternativeName, crossingBondType);
        if (located) {
            sgroup.getAttachmentPoint(order).getLeavingGroupAtom().setXY(x, y);
        }
    }
}
