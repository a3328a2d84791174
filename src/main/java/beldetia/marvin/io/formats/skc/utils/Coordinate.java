package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 * Coordinate storage and conversion to MRV coordinates.
 *
 */
public class Coordinate {

    private double x;
    private double y;
    private double z;

    /***************************
     *** CONSTANTS  ***
     **************************/
    private static final double ZERO_POINT = 0.0;

    /**
     * significance threshold
     */
    private static final double CF_VALUE = 0.001;

    /**
     * multiplier of the denominator in the law of cosines
     */
    private static final int MF_VALUE = 2;

    /** Scaling factor between MRV and SKC coordinates. */
    private static final float FACTOR_VALUE = 129.8f;
    /** x offset for SKC */
    private static final int X_OFF_SET_FOR_SKC = 1435;
    /** y offset for SKC */
    private static final int Y_OFF_SET_FOR_SKC = 959;

    /**
     * Minus 1 for calculation.
     */
    private static final int MINUS_1 = -1;

    /* ******************************
     *          private
     * *****************************/
    /**
     * Subtracts two doubles.
     * @param a firstNumber
     * @param b secondNumber
     * @return difference
     */
    private double subtract(double a, double b) {
        return a - b;
    }

    /**
     * Adds three doubles.
     * @param a firstNumber
     * @param b secondNumber
     * @param c thirdNumber
     * @return sum
     */
    private double sum(double a, double b, double c) {
        return a + b + c;
    }

    /**
     * Calculates the square of a number.
     * @param a the number
     * @return the number squared
     */
    private double square(double a) {
        return a * a;
    }

    /**
     * Returns true if |a| is (significantly) non-zero, or false otherwise.
     * @param a the given double
     * @return true if |a| is at least the significance threshold (cf),
     * otherwise false
     */
    private boolean isSignificant(double a) {
        return (Math.abs(a) >= CF_VALUE);
    }

    /**
     * Distance from this point squared (no need for sq. roots).
     * @param point Other point
     * @return square of the distance
     */
    private double distanceSquared(Coordinate point) {
        // Squared distance over x, y and z. Example: (0,0,0) to (3,4,0) gives 25.
        return this.sum(this.square(this.subtract(point.getX(), this.x)),
                this.square(this.subtract(point.getY(), this.y)),
                this.square(this.subtract(point.getZ(), this.z)));
    }

    /**
     * Calculates, by the law of cosines, the angle between the two sides
     * with squared lengths rSideSq and arcSideSq, opposite the side with
     * squared length oppSideSq.
     * If there cannot be a valid angle, zero is returned.
     *
     * @param oppSideSq the opposite side squared
     * @param rSideSq the first adjacent side squared
     * @param arcSideSq the second adjacent side squared
     * @return value of acos((rsq+arcsq-opsq)/(2*Math.sqrt(rsq*arcsq)));
     * OR zero, if the arc angle can't be calculate
     */
    private double angleFromSideLengths(double oppSideSq, double rSideSq, double arcSideSq) {

        double retVal = ZERO_POINT;

        // Law of cosines numerator r² + a² − o². Example: r² = 1, a² = 1 and o² = 2 give 0 / 2 =
        // 0, so the angle is π/2.
        double dSubNum = subtract(sum(rSideSq, arcSideSq, ZERO_POINT), oppSideSq);
        // Computed before the check but used only when both squared sides reach 0.001, i.e. both
        // sides are at least about 0.0316 long. Otherwise 0 is returned.
        double dCDNum = Math.sqrt(rSideSq * arcSideSq) * MF_VALUE;
        if (isSignificant(rSideSq) && isSignificant(arcSideSq)) {
            retVal = Math.acos(dSubNum / dCDNum);
        }
        return retVal;

    }

    /* ******************************
     *          constructor
     * *****************************/
    public Coordinate() {
    }

    /**
     * One number coordinate for 3D
     * @param point coordinate number
     */
    public Coordinate(double point) {
        this.x = point;
        this.y = point;
        this.z = point;
    }

    /**
     * Intializes object from the other one.
     * @param other coordinate
     */
    public Coordinate(Coordinate other) {
        this.x = other.getX();
        this.y = other.getY();
        this.z = other.getZ();
    }

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
        this.z = ZERO_POINT;
    }

    public Coordinate(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /* ***************************************
     *       coordinate transformation
     * **************************************/
    public Coordinate getSkcPoint3d(double x, double y, double z) {

        // Uses only the arguments, not this object's fields. Example: (1, 1, 1) gives (1564.8,
        // 829.2, 129.8).
        x = x * FACTOR_VALUE + X_OFF_SET_FOR_SKC;
        // The y axis is flipped, so MRV y grows as SKC y shrinks.
        y = y * FACTOR_VALUE * MINUS_1 + Y_OFF_SET_FOR_SKC;
        z = z * FACTOR_VALUE;

        return new Coordinate(x, y, z);
    }

    /**
     * Transform x-coordinate MRV to SKC.
     * @param x MRV x coordinate
     * @return SKC x coordinate
     */
    public static float getXOfSkc(final double x) {
        // The result is narrowed to float, so it inverts getXOfMrv only up to float rounding.
        // Example: 0 gives 1435 and 2 gives 1694.6.
        return (float) (x * FACTOR_VALUE + X_OFF_SET_FOR_SKC);
    }

    /**
     * Transform y-coordinate MRV to SKC.
     * @param y MRV y coordinate
     * @return SKC y coordinate
     */
    public static float getYOfSkc(final double y) {
        // Example: 0 gives 959 and 1 gives 829.2.
        return (float) (y * FACTOR_VALUE * MINUS_1 + Y_OFF_SET_FOR_SKC);
    }

    /**
     * Transform SKC x-coordinate to MRV.
     * @param x SKC x coordinate
     * @return MRV x coordinate
     */
    public static double getXOfMrv(final double x) {
        // Example: 1564.8 gives 1.0.
        return (x - (double) X_OFF_SET_FOR_SKC) / FACTOR_VALUE;
    }

    /**
     * Transform SKC y-coordinate to MRV.
     * @param y SKC y coordinate
     * @return MRV y coordinate
     */
    public static double getYOfMrv(final double y) {
        // Example: 829.2 gives 1.0. SKC y values below 959 give positive MRV y.
        return MINUS_1 * (y - (double) Y_OFF_SET_FOR_SKC) / FACTOR_VALUE;
    }

    /**
     * Transform SKC z-coordinate to MRV.
     * @param z SKC z coordinate
     * @return MRV z coordinate
     */
    public static double getZOfMrv(final double z) {
        return z / FACTOR_VALUE;
    }

    /**
     * Returns with an mrv coordinate equivalent with an SKC coordinate.
     * @return mrv coordinate
     */
    public DPoint3 getMrvDPoint3() {
        double posX;
        double posY;
        double posZ;

        // Same formulas as getXOfMrv, getYOfMrv and getZOfMrv; the fields are read as SKC values.
        posX = (this.getX() - X_OFF_SET_FOR_SKC) / FACTOR_VALUE;
        posY = (this.getY() - Y_OFF_SET_FOR_SKC) / FACTOR_VALUE * MINUS_1;
        posZ = this.getZ() / FACTOR_VALUE;

        return new DPoint3(posX, posY, posZ);
    }

    public static DPoint3 getMrvDPoint3(double posX, double posY, double posZ) {
        return new DPoint3((posX - X_OFF_SET_FOR_SKC) / FACTOR_VALUE, (posY - Y_OFF_SET_FOR_SKC) / FACTOR_VALUE * MINUS_1, posZ / FACTOR_VALUE);
    }

    /* ******************************
     *             arc
     * *****************************/

    /**
     * Calculate an angle of an arc or circle arc.
     * @param middlePoint
     * @param endPoint
     * @return Angle value in radian
     */
    public double getArcOrCircleAngle(Coordinate middlePoint, Coordinate endPoint) {
        // The angle is at this point, between the directions to middlePoint and endPoint. The
        // middle-to-end distance is the opposite side.
        return this.angleFromSideLengths(middlePoint.distanceSquared(endPoint),
                this.distanceSquared(middlePoint), this.distanceSquared(endPoint));
    }

    /* ******************************
     *       getters and setters
     * *****************************/
    /**
     * Returns x-coordinate.
     *
     * @return double The x-coordinate.
     */
    public double getX() {
        return this.x;
    }

    /**
     * Sets the x-coordinate.
     * @param x double The x-coordinate.
     */
    public void setX(double x) {
        this.x = x;
    }

    /**
     * Returns y-coordinate.
     *
     * @return double The y-coordinate.
     */
    public double getY() {
        return this.y;
    }

    /**
     * Sets the y-coordinate.
     * @param y double The y-coordinate.
     */
    public void setY(double y) {
        this.y = y;
    }

    /**
     * Returns z-coordinate.
     *
     * @return double The z-coordinate.
     */
    public double getZ() {
        return this.z;
    }

    /**
     * Sets the z-coordinate.
     * @param z double The z-coordinate.
     */
    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Provides a string representing this coordinate.
     */
    @Override
    public String toString() {
        return "x:" + this.x + ",y:" + this.y + ",z:" + this.z;
    }

}
