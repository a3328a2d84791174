/*
 * Pairs an S-group with a location and orders such pairs for a priority queue by descending y,
 * then ascending x, then descending z, treating coordinates within 1e-5 as equal.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;

public class SgroupStereoInformation implements Comparable<SgroupStereoInformation> {

	private static final double EPSILON = 1e-5;
	private final Sgroup sgroup;
	private final DPoint3 location;

	public SgroupStereoInformation(Sgroup aminoAcid, DPoint3 location) {
		this.sgroup = aminoAcid;
		this.location = location;
	}

	public SgroupStereoInformation(Sgroup aminoAcid) {
		this.sgroup = aminoAcid;
		this.location = new DPoint3();
	}

	@Override
	public int compareTo(SgroupStereoInformation o) {
		// Returns 1 when this pair must come later, and 0 only when all three coordinates match
		// within EPSILON.
		if (this.location.y < o.location.y && differs(this.location.y, o.location.y)) {
			return 1;
		} else if (!differs(this.location.y, o.location.y) && this.location.x > o.location.x && differs(this.location.x, o.location.x)) {
			return 1;
		} else if (!differs(this.location.y, o.location.y) && !differs(this.location.x, o.location.x) && this.location.z < o.location.z
				&& differs(this.location.z, o.location.z)) {
			return 1;
		} else if (!differs(this.location.y, o.location.y) && !differs(this.location.x, o.location.x) && !differs(this.location.z, o.location.z)) {
			return 0;
		}
		return -1;
	}

	private boolean differs(double d1, double d2) {
		return Math.abs(d1 - d2) > EPSILON;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the group, not the location, so compareTo can return 0 for
		// pairs that are not equal.
		if (obj instanceof SgroupStereoInformation) {
			return this.sgroup == ((SgroupStereoInformation) obj).sgroup;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.sgroup.hashCode();
	}

	public Sgroup getSgroup() {
		return this.sgroup;
	}
}
