package beldetia.struc.graphics;

/**
 * Occupation of a radical or lone pair slot of an atom by the electron flow arrows that start
 * there.
 */
enum ElectronOccupationLevel {
    /** No electron of the slot is used. */
    Empty,
    /** One electron of a lone pair is used. */
    HalfTaken,
    /** All electrons of the slot are used. */
    Full
}
