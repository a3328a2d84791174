package beldetia.struc;

/**
 * Abstract base class for the axial descriptors.
 *
 * @param <T> the type of the stereo descriptor
 */
public abstract class AbstractAxialStereoDescriptor<T extends CIPStereoDescriptorIface.CIPValue> implements CIPStereoDescriptorIface {

    /**
     * Always two slots, filled in constructor argument order.
     */
    protected final StereoActivePart[] activeParts = new StereoActivePart[2];
    protected final T stereoValue;
    
    /** central atom of the stereo descriptor */
    protected final int centralAtomIndex;

    /**
     * Creates CIP representation from a given input.
     *
     * @param stereoValue the actual stereo value
     * @param centralAtomIndex index of the central atom
     * @param part1 the first active part of the descriptor
     * @param part2 the second active part of the descriptor
     */
    public AbstractAxialStereoDescriptor(T stereoValue, int centralAtomIndex, StereoActivePart part1, StereoActivePart part2) {
        activeParts[0] = part1;
        activeParts[1] = part2;
        this.stereoValue = stereoValue;
        this.centralAtomIndex = centralAtomIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CIPType getType() {
        return CIPType.AXIAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Returns the internal array, not a copy, so writes to it change this descriptor.
        return activeParts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getStereoValue() {
        return stereoValue;
    }

    /**
     * Returns index of the central atom.
     *
     * @return the index of the central atom
     */
    public int getCentralAtomIndex() {
        // Stored as given, with no range check.
        return centralAtomIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The central atom index is not printed, so descriptors that differ only in it print the
        // same text.
        return "AX: " + activeParts[0] + "," + activeParts[1] + " " + stereoValue;
    }
}
