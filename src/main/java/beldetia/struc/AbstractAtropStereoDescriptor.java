package beldetia.struc;

/**
 * Abstract base class for the atropisomeric descriptors.
 *
 * @param <T> the type of the stereo descriptor
 */
public abstract class AbstractAtropStereoDescriptor<T extends CIPStereoDescriptorIface.CIPValue> implements CIPStereoDescriptorIface {
    /**
     * Always two slots, filled in constructor argument order.
     */
    protected final StereoActivePart[] activeParts = new StereoActivePart[2];
    protected final T stereoValue;

    /**
     * Creates CIP representation of atropisomeric center
     * with one of the enum-s representing forms of atropo
     * stereoisomers
     */
    public AbstractAtropStereoDescriptor(T stereoValue, StereoActivePart part1, StereoActivePart part2) {
        activeParts[0] = part1;
        activeParts[1] = part2;
        this.stereoValue = stereoValue;
    }
    
    public CIPType getType() {
        return CIPType.ATROP;
    }
    
    @Override
    public StereoActivePart[] getStereoActiveParts(){
        // Returns the internal array, not a copy, so writes to it change this descriptor.
        return activeParts;
    }
    
    public T getStereoValue(){
        return stereoValue;
    }
    
    @Override
    public String toString() {
        // Format is "AT: part1,part2 value", using each part's toString().
        return "AT: " + activeParts[0] + "," + activeParts[1] + " " + stereoValue;
    }
    
}
