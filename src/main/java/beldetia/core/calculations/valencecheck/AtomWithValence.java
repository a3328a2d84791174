package beldetia.core.calculations.valencecheck;

/**
 * Declares the interface methods for valence calculation.
 */
public interface AtomWithValence {
	
	/**
	 * Returns the ligands (atoms bonded to this atom) of the current atom.
	 */
	public AtomWithValence[] getLigands();
	
	/**
	 * Returns the number of radicals of the atom. 0 if the current atom
	 * has no explicitly set radical type.
	 */
	public int getRadicalCount();

	/**
	 * Returns the valence property which can be nonzero if the 
	 * were set explicitly.
	 */
	public int getValenceProp();
	
	/**
	 * These accessors carry no documented range here; callers should not assume bounds from this
	 * interface alone.
	 */
	public int getAtno();

	public int getCharge();

	public int getRadical();

	public int twicesumbonds(boolean includeSingle, boolean includeHydrogens);
}
