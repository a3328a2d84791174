/*
 * Declares a boolean query and separate per-atom setters for the type and the number of an
 * enhanced stereo group.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.AtomPropertyType;

/**
 * Sets enhanced stereo groups.
 */
public interface EnhancedStereoSetter {

    boolean hasEnhancedStereo();

    void setEnhancedStereoGroupType(int atomIndex, AtomPropertyType.EnhancedStereo stereoType);

    void setEnhancedStereoGroupNumber(int atomIndex, int stereoNumber);
}
