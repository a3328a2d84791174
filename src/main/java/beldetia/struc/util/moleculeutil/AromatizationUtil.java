package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.ResonancePluginIFace;

/**
 * Utility class to perform aromatization considering canonical resonant structure.
 * Static methods operate on the given molecule.
 */
public class AromatizationUtil {

    /**
     * Aromatizes the molecule based on the calculation of the canonical resonant structure.
     *
     * @param mol molecule object to aromatize
     */
    public static void aromatizeCanonicalResonant(Molecule mol) {
        aromatizeCanonicalResonant(mol, 2);
    }

    /**
     * Aromatizes the molecule based on the calculation of the canonical resonant structure.
     *
     * @param mol         molecule object to aromatize
     * @param properties the properties of the <code>aromatize()</code> method
     */
    public static void aromatizeCanonicalResonant(Molecule mol, int properties) {
        // When the resonance plugin cannot be loaded, charged is mol itself, so the aromatize call
        // below changes mol directly and the copy-back only copies mol onto itself.
        Molecule charged = calcCanonicalResonant(mol);
        long char_grin_inv = charged.getGrinvCC();
        charged.aromatize(properties);
        // The copy-back runs only when aromatizing changed the getGrinvCC value of the resonant
        // structure. Otherwise mol keeps its own charges, radicals and bond types.
        if (charged.getGrinvCC() != char_grin_inv) {
            copyChargesBondTypesRadicals(charged, mol);
            mol.valenceCheck();
        }
    }

    /**
     * Copies an aromatized structure's (source) atomic charges and radicals and the source's aromatic bond
     * types to the target of aromatization.
     *
     * @param source where the chemical graph changes originated from
     * @param target to whom apply these changes
     */
    private static void copyChargesBondTypesRadicals(Molecule source, Molecule target) {
        transferChargeAndRadical(source, target);
        transferBondTypes(source, target);
    }

    /**
     * Copies an aromatized structure's (source) atomic charges and radicals to the target of aromatization.
     *
     * @param source where the changes originated from
     * @param target to whom apply these changes
     */
    private static void transferChargeAndRadical(Molecule source, Molecule target) {
        // Assumes atom i of source is atom i of target. The loop is bounded by the target's atom
        // count.
        for (int atomIdx = 0; atomIdx < target.getAtomCount(); atomIdx++) {
            MolAtom targetAtom = target.getAtom(atomIdx);
            MolAtom sourceAtom = source.getAtom(atomIdx);
            targetAtom.setRadical(sourceAtom.getRadical());
            targetAtom.setCharge(sourceAtom.getCharge());
        }
    }

    /**
     * Copies an aromatized structure's (source) aromatic bond types to the target of aromatization.
     *
     * @param source where the bond type changes originated from
     * @param target to whom apply these changes
     */
    private static void transferBondTypes(Molecule source, Molecule target) {
        // the low 4 bits hold the bond type, the bits of 0x1c0 are copied along with it
        for (int bondIdx = 0; bondIdx < target.getBondCount(); bondIdx++) {
            MolBond bond = target.getBond(bondIdx);
            int aromaticBondType = source.getBond(bondIdx).getType();
            int stereoFlags = source.getBond(bondIdx).getFlags() & 0x1c0;
            // & binds tighter than |. The low 4 bits are cleared and the source type is put in,
            // then the 0x1c0 bits are cleared and the source's are put in. Example: target flags
            // 0x1c1, source type 4 and source flags 0x040 give 0x044.
            bond.setFlags((bond.getFlags() & ~0xf | aromaticBondType & 0xf)
                    & ~0x1c0 | stereoFlags);
        }
    }

    /**
     * Loads the plugin by class name at run time. Any failure to load or instantiate it falls back
     * to returning mol itself, not a copy.
     */
    private static Molecule calcCanonicalResonant(Molecule mol) {
        ResonancePluginIFace resonancePlugin = null;
        try {
            Class<?> resonancePluginImplClass = Class.forName("beldetia.calculations.ResonancePluginImpl");
            resonancePlugin = (ResonancePluginIFace) resonancePluginImplClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // plugin not available: the input molecule is used as it is
        }
        return resonancePlugin != null ? resonancePlugin.calcCanonicalResonant(mol) : mol;
    }

}
