package beldetia.struc;

/**
 * Calculates the canonical resonance structure of a molecule. An
 * implementation is loaded by name when it is present.
 */
public interface ResonancePluginIFace {

    /**
     * Calculates the canonical resonance structure.
     *
     * @param mol the molecule
     * @return the canonical resonant form
     */
    Molecule calcCanonicalResonant(Molecule mol);
}
