package beldetia.marvin.paint;

import beldetia.marvin.paint.constants.RenderingStyle;

/**
 * Names of the display option values kept in the dispopts bit field of the painters and panels.
 * The position of a name in its array is the value stored in the bits:
 * <dl>
 * <dt>bits 0-1</dt><dd>implicit hydrogens, {@link #IMPLICITH_LEVELS}</dd>
 * <dt>bit 2</dt><dd>explicit hydrogens shown</dd>
 * <dt>bits 3-5</dt><dd>mouse navigation mode, {@link #MM_MODES}</dd>
 * <dt>bits 6-7</dt><dd>colour scheme, {@link #COLOR_SCHEMES}</dd>
 * <dt>bit 8</dt><dd>set colouring</dd>
 * <dt>bit 9</dt><dd>graph invariants shown</dd>
 * <dt>bit 10</dt><dd>atom symbols shown in 3D</dd>
 * <dt>bit 11</dt><dd>atom numbers shown</dd>
 * <dt>bit 12</dt><dd>atom maps shown</dd>
 * <dt>bit 13</dt><dd>bond lengths shown</dd>
 * <dt>bits 14-15</dt><dd>R/S labels, {@link #RS_OPTIONS}</dd>
 * <dt>bit 16</dt><dd>E/Z labels shown</dd>
 * <dt>bits 17-19</dt><dd>rendering style, {@link #RENDERING_STYLES}</dd>
 * <dt>bit 20</dt><dd>down wedge convention, {@link #DOWNWEDGE_MODES}</dd>
 * <dt>bits 21-22</dt><dd>any bond style</dd>
 * <dt>bit 23</dt><dd>display quality</dd>
 * <dt>bit 24</dt><dd>lone pairs shown</dd>
 * <dt>bit 25</dt><dd>absolute stereo label shown</dd>
 * <dt>bit 26</dt><dd>R-group definitions shown</dd>
 * <dt>bit 27</dt><dd>lone pairs calculated automatically</dd>
 * <dt>bits 28-29</dt><dd>carbon label visibility, {@link #CARBON_VIS_STYLES}</dd>
 * </dl>
 * The low two bits of the extended options hold {@link #LIGAND_ORDER_STYLES}.
 */
public interface DispOptConsts {

    /**
     * No implicit H, H on heteroatoms, H on heteroatoms and terminal atoms, H on every atom.
     */
    String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};

    /**
     * Monochrome, element colours, residue type colours, residue sequence colours.
     */
    String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group"};

    /**
     * The narrow end of a hashed wedge is at the stereo centre, or the wide end is.
     */
    String[] DOWNWEDGE_MODES = {"mdl", "daylight"};

    /**
     * Carbon symbols hidden, shown where the implicit H setting shows hydrogens, always shown.
     */
    String[] CARBON_VIS_STYLES = {"off", "on", "all"};

    String[] LIGAND_ORDER_STYLES = {"off", "showOnlyWithDefinition", "showAll"};

    /**
     * R/S labels: none, on atoms of absolute stereo groups, on all stereo centres, also on
     * possible stereo centres.
     */
    String[] RS_OPTIONS = {"off", "selected", "all", "allPossible"};

    /**
     * Mouse navigation modes.
     */
    String[] MM_MODES = {"rotZ", "rot3d", "zoomRect", "zoom", "translate"};

    String[] RENDERING_STYLES = RenderingStyle.styles();
}
