package beldetia.struc;

import java.io.Serializable;

/**
 * Identifier of an R-group bridge: the pair of R-group identifiers it joins.
 */
public final class RgroupBridgeId implements Comparable<RgroupBridgeId>, Serializable {

    private static final long serialVersionUID = 8406358207117420405L;

    private final int rgroupId1;
    private final int rgroupId2;

    /**
     * @param rgroupId1 the first R-group identifier
     * @param rgroupId2 the second R-group identifier
     */
    public RgroupBridgeId(int rgroupId1, int rgroupId2) {
        this.rgroupId1 = rgroupId1;
        this.rgroupId2 = rgroupId2;
    }

    public int getRgroupId1() {
        return rgroupId1;
    }

    public int getRgroupId2() {
        return rgroupId2;
    }

    /**
     * Orders by the first, then by the second identifier.
     */
    @Override
    public int compareTo(RgroupBridgeId o) {
        if (rgroupId1 != o.rgroupId1) {
            return rgroupId1 < o.rgroupId1 ? -1 : 1;
        }
        return rgroupId2 < o.rgroupId2 ? -1 : (rgroupId2 == o.rgroupId2 ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RgroupBridgeId)) {
            return false;
        }
        RgroupBridgeId that = (RgroupBridgeId) o;
        return rgroupId1 == that.rgroupId1 && rgroupId2 == that.rgroupId2;
    }

    @Override
    public int hashCode() {
        return 31 * rgroupId1 + rgroupId2;
    }

    /**
     * Gives the label of the bridge, as "R1-R2".
     */
    @Override
    public String toString() {
        return "R" + rgroupId1 + "-R" + rgroupId2;
    }
}
