package beldetia.struc;

/**
 * Stereo information of a bridgehead atom in a bicyclic system: on which side of the ring
 * formed by the two given bridges the connection atom lies. The stereo value is 4 (higher), 5
 * (lower) or 6 (either).
 */
public class BicycloStereoDescriptor {

    private final MolAtom connectionAtom;
    private final int stereoValue;
    /** The high bridge atoms. */
    final MolAtom[] bridge1;
    /** The low bridge atoms. */
    final MolAtom[] bridge2;

    /**
     * @param connectionAtom the atom connected to the bridgehead
     * @param stereoValue 4 (higher), 5 (lower) or 6 (either)
     * @param bridge1 the atoms of the high bridge
     * @param bridge2 the atoms of the low bridge
     */
    public BicycloStereoDescriptor(MolAtom connectionAtom, int stereoValue, MolAtom[] bridge1, MolAtom[] bridge2) {
        this.connectionAtom = connectionAtom;
        this.stereoValue = stereoValue;
        this.bridge1 = bridge1;
        this.bridge2 = bridge2;
    }

    public MolAtom getConnectionAtom() {
        return connectionAtom;
    }

    public int getStereoValue() {
        return stereoValue;
    }

    public MolAtom[] getHighBridgeAtoms() {
        return bridge1;
    }

    public MolAtom[] getLowBridgeAtoms() {
        return bridge2;
    }
}
