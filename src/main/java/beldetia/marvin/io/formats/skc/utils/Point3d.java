/*
 * Mutable 3D point with conversions between two coordinate systems and an angle helper. The skc
 * values are the mrv values scaled by FACTOR_VALUE, with y negated and fixed offsets added to x
 * and y. The mrv conversions only divide by the factor and negate y, adding no offset.
 * getArcOrCircleAngle uses the private distance helpers to get the angle at this point by the law
 * of cosines, and equals and hashCode compare the raw bit patterns of the three coordinates.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

public class Point3d {
	private double x;
	private double y;
	private double z;

 
	private static final double ZERO_POINT=0.0;
	private static final double CF_VALUE= 0.001;
	private static final int MF_VALUE=2;
	
	private static final float FACTOR_VALUE=129.8f;
	
	private static final int X_OFF_SET_FOR_SKC=1435;
	private static final int Y_OFF_SET_FOR_SKC=959;

	private static final int MINUS_1=-1;
	
	
	
	private double subtract(double xsk, double xsc) {
		return xsk - xsc;
	}

	private double sumOfThree(double begin, double end, double radius) {
		return begin + end + radius;
	}

	private double square(double num) {
		return num * num;
	}

	private boolean isSignificant(double num) {
		return Math.abs(num) >= CF_VALUE;
	}

	private double squaredDistanceTo(Point3d other) {
		return sumOfThree(square(subtract(other.getX(), x)), square(subtract(
				other.getY(), y)), square(subtract(other.getZ(), z)));
	}

	/**
	 * Law of cosines on squared lengths: acos((head + tail - opposite) / (2 * sqrt(head * tail))).
	 * Returns 0 when either adjacent squared length is below CF_VALUE, which also avoids dividing
	 * by zero.
	 */
	private double angleFromSides(double oppositeSq, double headSq, double tailSq) {
		double result = 0;
		double numerator = subtract(sumOfThree(headSq, tailSq, ZERO_POINT), oppositeSq);
		double denominator = Math.sqrt(headSq * tailSq) * MF_VALUE;
		if (isSignificant(headSq) && isSignificant(tailSq)) {
			result = Math.acos(numerator / denominator);
		}
		return result;
	}

	public Point3d() {
	}

	public Point3d(double number) {
		super();
		this.x = number;
		this.y = number;
		this.z = number;
	}

	public Point3d(Point3d point) {
		super();
		this.x = point.getX();
		this.y = point.getY();
		this.z = point.getZ();
	}

	public Point3d(double x, double y) {
		super();
		this.x = x;
		this.y = y;
		this.z = 0;
	}

	public Point3d(double x, double y, double z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Ignores this point's own coordinates and converts only the arguments. E.g. (1, 1, 0) gives
	 * about (1564.8, 829.2, 0).
	 */
	public Point3d getSkcPoint3d(double x, double y, double z) {
		return new Point3d(x * FACTOR_VALUE + X_OFF_SET_FOR_SKC, y *FACTOR_VALUE*MINUS_1 + Y_OFF_SET_FOR_SKC,
				z * FACTOR_VALUE);
	}

	public static float getXOfSkc(double x) {
		return (float) (x * FACTOR_VALUE + X_OFF_SET_FOR_SKC);
	}

	public static float getYOfSkc(double y) {
		return (float) (y * FACTOR_VALUE * MINUS_1 + Y_OFF_SET_FOR_SKC);
	}

	public static double getXOfMrv(double x) {
		return x / FACTOR_VALUE;
	}

	public static double getYOfMrv(double y) {
		return y / FACTOR_VALUE * MINUS_1;
	}
	
	public static double getZOfMrv(double z) {
		return z / FACTOR_VALUE;
	}
	
	public DPoint3 getMrvDPoint3() {
		double x = getXOfMrv(this.getX());
		double y = getYOfMrv(this.getY());
		double z = getZOfMrv(this.getZ());
		return new DPoint3(x, y, z);
	}

	public static DPoint3 getMrvDPoint3(double x2, double y2, double z2) {
		double x = x2 / FACTOR_VALUE;
		double y = y2 / FACTOR_VALUE * MINUS_1;
		double z = z2 / FACTOR_VALUE;
		return new DPoint3(x, y, z);
	}

	/**
	 * Angle at this point between the directions to end and radius, in radians. E.g. with this at
	 * the origin, end at (1,0,0) and radius at (0,1,0), the opposite side is 2 and the head and
	 * tail sides are 1, so the numerator is 0 and the result is acos(0) = pi/2.
	 */
	public double getArcOrCircleAngle(Point3d end, Point3d radius) {
		double oppositeSq = end.squaredDistanceTo(radius);
		double headSq = this.squaredDistanceTo(end);
		double tailSq = this.squaredDistanceTo(radius);
		return angleFromSides(oppositeSq, headSq, tailSq);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp = 0;

		// Mixes each coordinate the way Double.hashCode does, so points that are equal under
		// equals hash alike.
		temp = Double.doubleToLongBits(x);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		temp = Double.doubleToLongBits(y);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		temp = Double.doubleToLongBits(z);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Point3d other = (Point3d) obj;

		// Comparing bits makes 0.0 and -0.0 unequal and NaN equal to itself, matching hashCode.
		if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x)) {
			return false;
		}

		if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y)) {
			return false;
		}
		if (Double.doubleToLongBits(z) != Double.doubleToLongBits(other.z)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "x:" + x + ",y:" + y + ",z:" + z;
	}
}
