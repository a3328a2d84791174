package beldetia.struc;

/**
 * Helpers for {@link RgMolecule}.
 */
public final class RgMoleculeUtil {

    private RgMoleculeUtil() {
    }

    /**
     * Makes an existing R-group the R-group of a bridge.
     *
     * @param mol the structure
     * @param rgroupIndex the index of the R-group
     * @param id the bridge
     */
    public static void addRgroupBridgeReference(RgMolecule mol, Integer rgroupIndex, RgroupBridgeId id) {
        if (mol.rgroupContainer == null) {
            mol.rgroupContainer = new RgroupContainer();
        }
        mol.rgroupContainer.rgroupBridgeMap.put(id, rgroupIndex);
    }

    /**
     * Tells whether an R-group has R-logic: a rest-H flag, a defining R-group or an
     * occurrence range.
     */
    public static boolean hasRlogic(RgMolecule mol) {
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int rlogic = mol.getRlogic(i);
            if ((rlogic & (RgMolecule.RG_RESTH | RgMolecule.RG_ID2_FLAG)) != 0) {
                return true;
            }
            String range = mol.getRlogicRange(i);
            if (range != null && !range.equals(RgMolecule.DEFAULT_RLOGIC_RANGE)) {
                return true;
            }
        }
        return false;
    }
}
