package beldetia.calculations.clean.hydrogenclean;

/**
 * Gives the 2D directions of the terminal hydrogens of an atom: the bonds of the atom occupy
 * sectors around their directions, and the hydrogens go into the free sectors
 * ({@link SectorHandler}).
 */
public final class HydrogenCleaner {

    private static final double TWO_PI = 2.d * Math.PI;

    /** Half width of the sector a bond occupies. */
    private static final double BOND_HALF_WIDTH = Math.PI / 6;

    private HydrogenCleaner() {
    }

    /**
     * @param bondAngles the directions of the other bonds of the atom, in radians
     * @param hydrogenCount the number of hydrogens to place
     * @return the directions of the hydrogens, in radians
     */
    public static double[] getHydrogenAngles(double[] bondAngles, int hydrogenCount) {
        SectorHandler handler = new SectorHandler();
        for (double angle : bondAngles) {
            handler.invalidate(new Sector(normalize(angle - BOND_HALF_WIDTH), normalize(angle + BOND_HALF_WIDTH)));
        }
        return handler.getOptimalAngles(hydrogenCount);
    }

    private static double normalize(double angle) {
        angle %= TWO_PI;
        return angle < 0 ? angle + TWO_PI : angle;
    }
}
