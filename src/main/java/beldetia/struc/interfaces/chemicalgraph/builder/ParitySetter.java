package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.Parity;

/**
 * Sets global and local atom parities and the absolute stereo flag.
 */
public interface ParitySetter {

    boolean hasGlobalParities();

    void setGlobalParity(int atomIndex, Parity parity);

    boolean hasLocalParities();

    void setLocalParity(int atomIndex, Parity parity);

    void setAbsoluteStereo(boolean isAbsolute);
}
