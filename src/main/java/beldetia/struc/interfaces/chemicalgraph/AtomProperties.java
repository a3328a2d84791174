package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.AtomProperty;

/**
 * Charge, isotope and radical of the atoms.
 */
public interface AtomProperties {

    int getCharge(int atomIndex);

    /**
     * @return the mass number, 0 for the natural isotope mix
     */
    int getIsotope(int atomIndex);

    AtomProperty.Radical getRadical(int atomIndex);
}
