package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.AtomPropertyType;

/**
 * Enhanced stereo groups of the atoms and the absolute stereo flag of the structure.
 */
public interface StructureWithEnhancedStereo {

    boolean isAbsoluteStereo();

    AtomPropertyType.EnhancedStereo getEnhancedStereoGroupType(int nodeIndex);

    int getEnhancedStereoGroupNumber(int nodeIndex);
}
