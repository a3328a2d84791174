/*
 * Collects atom properties through setters; add() then creates one MolAtom at the placed
 * coordinates, puts it into the molecule and copies over only the properties that were set, with
 * 0, null or an empty map meaning unset. The atomic number comes from atomicNumber(), where a
 * query kind overrides the plain number. atomSet is also called by the abbreviation atom builder,
 * to find or create a document atom set for a colour and font pair.
 */
package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link MolAtom}. Query kinds become the special atomic numbers; the generic groups
 * (AH, QH, X, XH, M, MH) become pseudo atoms named after them. Colour and font go to an atom set
 * of the document.
 */
public class DefaultAtomBuilder extends PlacedAtomBuilder implements GraphicalAtomBuilder<MolAtom> {

    private final Molecule molecule;
    private final MDocument document;
    /**
     * Carbon unless setAtomicNumber is called; it is ignored whenever a query kind is set.
     */
    private int atomicNumber = 6;
    private int charge;
    private int massNumber;
    private AtomProperty.Radical radical;
    private String alias;
    private String extraLabel;
    private boolean specialSymbol;
    private AtomPropertyType.QueryAtom queryAtom;
    /**
     * Insertion ordered, so add() applies the query properties in the order they were set; setting
     * a key again replaces its value.
     */
    private final Map<String, Integer> queryProperties = new LinkedHashMap<String, Integer>();
    private int[] list;
    private int rgroupId;
    private int map;
    private int reactionStereo;
    private AtomPropertyType.EnhancedStereo enhancedStereo;
    private int stereoGroup;
    /**
     * Boxed so that null means unset while an explicit valence of 0 can still be applied.
     */
    private Integer valence;
    /**
     * Maximum repetitions; add() applies only values above 0.
     */
    private int linkNode;

    public DefaultAtomBuilder(Molecule molecule, MDocument document) {
        this.molecule = molecule;
        this.document = document;
    }

    @Override
    public void setAtomicNumber(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    @Override
    public void setCharge(int charge) {
        this.charge = charge;
    }

    @Override
    public void setIsotope(int massNumber) {
        this.massNumber = massNumber;
    }

    @Override
    public void setRadical(AtomProperty.Radical radical) {
        this.radical = radical;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public void setExtraLabel(String label) {
        this.extraLabel = label;
    }

    @Override
    public void setSpecialSymbol(boolean special) {
        this.specialSymbol = special;
    }

    @Override
    public void setQueryAtom(AtomPropertyType.QueryAtom queryAtom) {
        this.queryAtom = queryAtom;
    }

    @Override
    public void setQueryProperty(String key, int value) {
        queryProperties.put(key, value);
    }

    @Override
    public void setList(int[] atomicNumbers) {
        this.list = atomicNumbers;
    }

    @Override
    public void setRgroupId(int rgroupId) {
        this.rgroupId = rgroupId;
    }

    @Override
    public void setMap(int map) {
        this.map = map;
    }

    @Override
    public void setReactionStereo(ReactionStereo stereo) {
        // the reaction stereo codes of MolAtom: 1 inversion, 2 retention
        this.reactionStereo = stereo == ReactionStereo.INVERSION ? 1 : 2;
    }

    @Override
    public void setEnhancedStereo(AtomPropertyType.EnhancedStereo type, int group) {
        this.enhancedStereo = type;
        this.stereoGroup = group;
    }

    @Override
    public void setValenceProp(int valence) {
        this.valence = valence;
    }

    @Override
    public void setLinkNode(int maxRepetitions) {
        this.linkNode = maxRepetitions;
    }

    @Override
    public MolAtom add() {
        // The atom joins the molecule before any of its properties are set.
        MolAtom atom = new MolAtom(atomicNumber(), x, y, 0);
        molecule.add(atom);
        // Only an atom that got code 136 from a generic-group kind takes the kind's enum name as
        // its alias; an explicit alias, a pseudo atom or a Beilstein generic is left as it is. The
        // name is stored in the alias field, so a later add() reuses it.
        if (alias == null && queryAtom != null && atom.getAtno() == 136
                && queryAtom != AtomPropertyType.QueryAtom.PSEUDO
                && queryAtom != AtomPropertyType.QueryAtom.BEILSTEINGENERIC) {
            // a generic group is named after its kind
            alias = queryAtom.name();
        }
        if (alias != null) {
            atom.setAliasstr(alias);
        }
        if (massNumber != 0) {
            atom.setMassno(massNumber);
        }
        if (specialSymbol) {
            atom.setSpecIsotopeSymbolPreferred(true);
        }
        if (charge != 0) {
            atom.setCharge(charge);
        }
        if (radical != null) {
            atom.setRadicalValue(radical);
        }
        if (extraLabel != null) {
            atom.setExtraLabel(extraLabel);
        }
        for (Map.Entry<String, Integer> qprop : queryProperties.entrySet()) {
            atom.setQProp(qprop.getKey(), qprop.getValue().intValue());
        }
        if (list != null) {
            atom.setList(list);
        }
        if (rgroupId != 0) {
            atom.setRgroup(rgroupId);
        }
        if (map != 0) {
            atom.setAtomMap(map);
        }
        if (reactionStereo != 0) {
            atom.setReactionStereo(reactionStereo);
        }
        if (enhancedStereo != null) {
            // The enum ordinal is stored as the stereo group type; every type except ABS also gets
            // the group number.
            atom.setStereoGroupType(enhancedStereo.ordinal());
            if (enhancedStereo != AtomPropertyType.EnhancedStereo.ABS) {
                atom.setStereoGroupNumber(stereoGroup);
            }
        }
        if (valence != null) {
            atom.setValenceProp(valence.intValue());
        }
        if (linkNode > 0) {
            atom.setMaxRepetitions(linkNode);
        }
        // Every atom gets a set index, 0 when neither colour nor font was given.
        atom.setSetSeq(atomSet(document, color, font));
        return atom;
    }

    private int atomicNumber() {
        if (queryAtom == null) {
            return atomicNumber;
        }
        // A, Q, STAR, R, LIST and NOTLIST each map to their own code, e.g. Q gives 132.
        switch (queryAtom) {
            case A:
                return 131;
            case Q:
                return 132;
            case STAR:
                return 133;
            case R:
                return 134;
            case LIST:
                return 128;
            case NOTLIST:
                return 129;
            default:
                // pseudo atoms and the generic groups AH, QH, X, XH, M, MH
                return 136;
        }
    }

    /**
     * Finds or makes the atom set of a colour and a font.
     *
     * @param document the document
     * @param color the colour, or null
     * @param font the font, or null
     * @return the set, 0 if neither is given
     */
    static int atomSet(MDocument document, Color color, Font font) {
        // Set 0 stands for no set, so an atom with neither colour nor font needs none.
        if (color == null && font == null) {
            return 0;
        }
        // The alpha byte is masked off, e.g. opaque red 0xFFFF0000 gives 0xFF0000, and -1 marks
        // that no colour was given.
        int rgb = color != null ? color.getRGB() & 0xffffff : -1;
        MFont mfont = font != null ? new MFont(font.getName(), font.getStyle(), font.getSize2D()) : null;
        // Reuses the first set, from index 1, with the same colour code and the same font; two
        // null fonts count as equal.
        for (int i = 1; i < document.getAtomSetSize(); i++) {
            MFont setFont = document.getAtomSetFont(i);
            if (document.getAtomSetRGB(i) == rgb && (mfont == null ? setFont == null : mfont.equals(setFont))) {
                return i;
            }
        }
        // Otherwise a free index is taken; the colour is written only when one was given, and the
        // font is always written, possibly as null.
        int set = document.getFreeAtomSetIndex();
        if (color != null) {
            document.setAtomSetRGB(set, rgb);
        }
        document.setAtomSetFont(set, mfont);
        return set;
    }
}
