package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Decides whether the charge sign of an atom is drawn.
 */
public class ChargePainter {

    private ChargePainter() {
    }

    /**
     * A charge is drawn unless the atom's alias text already ends in a charge sign, as in "NH3+".
     *
     * @param atom the atom
     * @return true if the atom's charge sign is to be drawn
     */
    public static boolean isChargeVisible(MolAtom atom) {
        String alias = atom.getAliasstr();
        if (alias == null || alias.length() == 0) {
            return true;
        }
        char last = alias.charAt(alias.length() - 1);
        return last != '+' && last != '-';
    }
}
