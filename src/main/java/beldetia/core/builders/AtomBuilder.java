package beldetia.core.builders;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;

/**
 * Builds one atom; the setters may come in any order, and the atom is made by {@link #add()}.
 *
 * @param <A> the type of the built atom
 */
public interface AtomBuilder<A> {

    /**
     * The stereo change of an atom in a reaction.
     */
    enum ReactionStereo {
        INVERSION, RETENTION
    }

    void setAtomicNumber(int atomicNumber);

    void setCoordinates(double x, double y);

    void setCharge(int charge);

    /**
     * @param massNumber the mass number of the isotope
     */
    void setIsotope(int massNumber);

    void setRadical(AtomProperty.Radical radical);

    void setAlias(String alias);

    void setExtraLabel(String label);

    /**
     * Shows a hydrogen isotope by its own symbol (D, T).
     *
     * @param special true for the own symbol
     */
    void setSpecialSymbol(boolean special);

    void setQueryAtom(AtomPropertyType.QueryAtom queryAtom);

    /**
     * @param key the query property, such as "s" or "rb"
     * @param value its value
     */
    void setQueryProperty(String key, int value);

    /**
     * @param atomicNumbers the elements of the atom list
     */
    void setList(int[] atomicNumbers);

    void setRgroupId(int rgroupId);

    void setMap(int map);

    void setReactionStereo(ReactionStereo stereo);

    /**
     * @param type the type of the enhanced stereo group
     * @param group the number of the group
     */
    void setEnhancedStereo(AtomPropertyType.EnhancedStereo type, int group);

    void setValenceProp(int valence);

    /**
     * Makes the atom a link node.
     *
     * @param maxRepetitions the largest number of repetitions
     */
    void setLinkNode(int maxRepetitions);

    /**
     * Adds the atom to the molecule.
     *
     * @return the atom
     */
    A add();
}
