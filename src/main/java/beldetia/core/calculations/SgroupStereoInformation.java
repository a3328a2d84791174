/*
 * Pairs an sgroup with a 3D location and orders such pairs by position: y descending, then x
 * ascending, then z descending, each compared with a 0.00001 tolerance.
 */
package beldetia.core.calculations;

import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;

public class SgroupStereoInformation implements Comparable<SgroupStereoInformation> {
    
    private static final double EPSILON=0.00001;
    
    private final Sgroup sgroup;
    private final DPoint3 location;
    
    public SgroupStereoInformation(Sgroup sgroup, DPoint3 location) {
        this.sgroup=sgroup;
        this.location=location;
    }
    
    public SgroupStereoInformation(Sgroup sgroup) {
        this.sgroup=sgroup;
        this.location=new DPoint3();
    }

    /**
     * Example: with this at y=2 and o at y=1, neither of the first three checks applies, so it
     * returns -1 and this sorts first.
     */
    public int compareTo(SgroupStereoInformation o) {
        if (location.y<o.location.y && hasRealDiff(location.y,o.location.y)) return 1;
        if (!hasRealDiff(location.y,o.location.y) && location.x>o.location.x && hasRealDiff(location.x,o.location.x)) return 1;
        if (!hasRealDiff(location.y,o.location.y) && !hasRealDiff(location.x,o.location.x) 
                && location.z<o.location.z && hasRealDiff(location.z,o.location.z)) return 1;
        if(!hasRealDiff(location.y,o.location.y) && !hasRealDiff(location.x,o.location.x) 
                && !hasRealDiff(location.z,o.location.z)) return 0;
        return -1;
    }

    private boolean hasRealDiff(double a, double b) {
        return Math.abs(a-b)>EPSILON;
    }

    /**
     * Equality and hash use only the sgroup's identity, ignoring location.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SgroupStereoInformation) {
            return sgroup==((SgroupStereoInformation) obj).sgroup;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return sgroup.hashCode();
    }
    
    public Sgroup getSgroup() {
        return sgroup;
    }
}
