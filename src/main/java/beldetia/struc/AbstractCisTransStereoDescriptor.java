package beldetia.struc;

/**
 * Abstract base class for the cis/trans stereo descriptors.
 *
 * @param <T> the type of the stereo descriptor
 */
public abstract class AbstractCisTransStereoDescriptor<T extends CIPStereoDescriptorIface.CIPValue> implements CIPStereoDescriptorIface {

    /**
     * Always two slots, filled in constructor argument order.
     */
    protected final StereoActivePart[] activeParts = new StereoActivePart[2];
    protected final T stereoValue;
    

    /**
     *
     * @param stereoValue the stereo value object that describes the rotatable
     * bond
     * @param part1 the first active part
     * @param part2 the second active part
     */
    public AbstractCisTransStereoDescriptor(T stereoValue, StereoActivePart part1, StereoActivePart part2) {
        activeParts[0] = part1;
        activeParts[1] = part2;
        this.stereoValue = stereoValue;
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
     * {@inheritDoc}
     */
    @Override
    public CIPType getType() {
        return CIPType.CISTRANS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Format is "CT: part1,part2 value", using each part's toString().
        return "CT: " + activeParts[0] + "," + activeParts[1] + " " + stereoValue;
    }
}
