package beldetia.util;

import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * This class can be used to convert between Enhanced Stereodescriptor and MDL-Block  
 */
@Deprecated
public class EnhStereoConverter implements StereoConstants {

    /**
     * Sets the Enhanced Stereodescriptor information on the molecule.
     * @param mol the molecule
     * @param indicate passed on to the converter in beldetia.marvin.io.formats.mdl
     * @see Molecule
     * @deprecated now similar utils can be found in marvin (beldetia.marvin.io.formats.mdl)
     */
    @Deprecated
    public static void convert(Molecule mol, boolean indicate) {
        // Delegates unchanged to the converter in beldetia.marvin.io.formats.mdl; this class adds
        // no behaviour, so both overloads must keep matching that converter's signatures.
        beldetia.marvin.io.formats.mdl.EnhStereoConverter.convert(mol, indicate);
    }
    
       
    /**
    * Sets the Enhanced Stereodescriptor information on the molecule.
    * @param mol the molecule
    * @param indicate passed on to the converter in beldetia.marvin.io.formats.mdl
    * @param pledge How much and how precise to check the Enhanced Stereodescriptor informations
    * @see Molecule
    * @deprecated now similar utils can be found in marvin (beldetia.marvin.io.formats.mdl)
    */
    @Deprecated
    public static void convert(Molecule mol, boolean indicate, int pledge) {
        // The pledge value is passed through as given, with no range check here.
        beldetia.marvin.io.formats.mdl.EnhStereoConverter.convert(mol, indicate, pledge);
    }        
}
