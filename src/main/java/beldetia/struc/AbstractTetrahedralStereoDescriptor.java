package beldetia.struc;

/**
 * Abstract class for representing the stereo information of a tetrahedral
 * stereo center.
 *
 * @param <T> the type of the stereo descriptor
 */
public abstract class AbstractTetrahedralStereoDescriptor<T extends CIPStereoDescriptorIface.CIPValue> implements CIPStereoDescriptorIface {

    /** The active part of the descriptor. */
    protected final StereoActivePart[] activeParts = new StereoActivePart[1];
    /** The actual stereo value. */
    protected final T stereoValue;
    /**
     * The explicit H index; a negative value means there is no explicit H.
     */
    protected final int explicitHindex;

    /**
     * Constructs a descriptor.
     *
     * @param stereoValue
     * the actual stereo value object that describes the stereocenter
     * @param part
     * the active part of the stereo information
     * @param explicitHindex the index of the explicit hydrogen
     */
    AbstractTetrahedralStereoDescriptor(T stereoValue, StereoActivePart part, int explicitHindex) {
        // Values are stored as given, with no check. Any negative H index counts as "no explicit
        // H".
        activeParts[0] = part;
        this.stereoValue = stereoValue;
        this.explicitHindex = explicitHindex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CIPType getType() {
        return CIPType.TETRAHEDRAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Returns the internal single-slot array, not a copy, so writes to it change this
        // descriptor.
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
     * {@inheritDoc}
     */
    @Override
    public abstract boolean equalsTo(Object sd, int[] atomMap);

    /**
     * Returns the index of the explicit hydrogen.
     *
     * @return the explicit hydrogen index, negative if there is none
     */
    public int getExplicitHydrogenIndex() {
        return explicitHindex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TH: ");
        sb.append(activeParts[0]);
        // The H index is printed only when it is zero or more. Example: "TH: part,3 value" with
        // index 3, and "TH: part value" with index -1.
        if (explicitHindex >= 0) {
            sb.append(",");
            sb.append(explicitHindex);
        }
        sb.append(" ");
        sb.append(stereoValue);
        return sb.toString();
    }
}
