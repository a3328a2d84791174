/*
 * Converts VMN_-prefixed query properties on atoms into the molecule's own structures. A
 * multiplier becomes a repeating-unit Sgroup with a "min-max" subscript, and deuterium/tritium
 * counts, carbon-ring flags and free-text notes become named atom properties. The molecule-level
 * method walks its graph union and hands each atom to the per-atom method, which reads each packed
 * integer and calls the matching setter. Every packed field is split with getAttributeValue, which
 * masks the integer and shifts it down by the mask's lowest set bit, as found by getOffset.
 */
package beldetia.marvin.util;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupBracketGenerator;

public class VMNAttributeUtil {

    /**
     * Prepended to the VMNAttribute codes and to AMN to form the query property keys read below.
     */
    public final static String ATTRIBUTE_PREFIX = "VMN_";
    public final static String AMN = "AMN";

    /**
     * Convert VMN atom attributes (MU, DT, CR, AMN) to custom atom attributes.
     * @param mol
     */
    public static void convertAtomAttributes(Molecule mol) {

        final MoleculeGraph moleculeGraph = mol.getGraphUnion();
        // The count is read once, before any atom is converted.
        int mn = moleculeGraph.getAtomCount();
        for (int i = mn - 1; i >= 0; --i) {
            MolAtom atom = moleculeGraph.getAtom(i);
            convertAtomAttributes(atom);
        }

    }

    /**
     * Convert VMN atom attributes (MU, DT, CR, AMN) to custom atom attributes.
     * @param atom
     */
    public static void convertAtomAttributes(MolAtom atom) {
        int property;

        // A result of -1 from getQPropAsInt is treated as the attribute being absent. Each branch
        // then sets its key to null after converting, so the VMN_ value is not left beside its
        // replacement.
        property = atom.getQPropAsInt(ATTRIBUTE_PREFIX + VMNAttribute.Multiplier);
        if (property != -1) {
            setMultiplier(atom, property);
            atom.setQProp(ATTRIBUTE_PREFIX + VMNAttribute.Multiplier, null);
        }

        property = atom.getQPropAsInt(ATTRIBUTE_PREFIX + VMNAttribute.DeuteriumTritium);
        if (property != -1) {
            // Both counts come from one packed value: for 0x0302 the low byte gives deuterium 2,
            // and the high byte shifted by 8 gives tritium 3.
            setDeuteriumTritium(atom, getDeuteriumCount(property), getTritiumCount(property));
            atom.setQProp(ATTRIBUTE_PREFIX + VMNAttribute.DeuteriumTritium, null);
        }

        property = atom.getQPropAsInt(ATTRIBUTE_PREFIX + VMNAttribute.CarbonRing);
        if (property != -1) {
            setCarbonRing(atom, property);
            atom.setQProp(ATTRIBUTE_PREFIX + VMNAttribute.CarbonRing, null);
        }

        // AMN is read as a String rather than an int and is stored unchanged as TEXTNOTES.
        String propertyS = (String) atom.getQProp(ATTRIBUTE_PREFIX + AMN);
        if (propertyS != null) {
            setTextNotes(atom, propertyS);
            atom.setQProp(ATTRIBUTE_PREFIX + AMN, null);
        }

    }

    /**
     * Set multiplier atom attribute.
     * @param atom
     * @param attribute
     */
    public static void setMultiplier(MolAtom atom, int attribute) {

        // MU_MIN takes bits 4-15 and MU_MAX takes bits 0-3, so for 0x0025 min is 2 and max is 5,
        // which gives the subscript "2-5".
        int min = getAttributeValue(attribute, VMNAttribute.MU_MIN);
        int max = getAttributeValue(attribute, VMNAttribute.MU_MAX);

        Molecule parent = (Molecule) atom.getParent();
        // A new repeating-unit Sgroup is created on the atom's parent, and the atom is made its
        // member; the cast assumes the parent is a Molecule.
        RepeatingUnitSgroup sgroup = new RepeatingUnitSgroup(parent, 2);
        parent.setSgroupParent(atom, sgroup, true);
        // When the atom stands for an existing Sgroup, that Sgroup is moved under the new one so
        // the Sgroup nesting matches the atom membership.
        if (atom instanceof SgroupAtom) {
            setParentSgroup(((SgroupAtom) atom).getSgroup(), sgroup);
        }
        // Brackets are generated after membership is set, so they are placed around the member
        // atom.
        SgroupBracketGenerator.generateBracketCoords(sgroup, 1);
        sgroup.setSubscript("" + min + "-" + max);

    }

    /**
     * Set Deuterium and Tritium atom attributes.
     * @param atom
     * @param deuterium
     * @param tritium
     */
    public static void setDeuteriumTritium(MolAtom atom, int deuterium, int tritium) {

        atom.putProperty("DTCOUNT", HomologyPropertyTypes.DeuteriumTritium.getPropertyString("" + deuterium, "" + tritium));

    }

    public static int getDeuteriumCount(int attribute) {

        return getAttributeValue(attribute, VMNAttribute.DT_DEU);

    }

    public static int getTritiumCount(int attribute) {

        return getAttributeValue(attribute, VMNAttribute.DT_TRI);

    }

    /**
     * Set carbon ring query-related atom attributes: branching, saturation, size, ring type.
     * @param atom
     * @param attribute
     */
    public static void setCarbonRing(MolAtom atom, int attribute) {

        //branched vs straight
        final int CR_ALL = 0;
        // For each pair of opposite flags, a property is written only when exactly one flag is
        // set; with both or neither set, nothing is written. For 0x2012, BRA is 1 and STR is 0, so
        // BRANCHING is BRA; SAT is 1, so SATURATION is SAT; MON is 1, so RINGTYPE is MON.
        final int BRA = getAttributeValue(attribute, VMNAttribute.CR_BRA);
        final int STR = getAttributeValue(attribute, VMNAttribute.CR_STR);
        if (BRA == CR_ALL || STR == CR_ALL) {
            if (BRA != CR_ALL) {
                atom.putProperty("BRANCHING", "BRA");
            } else if (STR != CR_ALL) {
                atom.putProperty("BRANCHING", "STR");
            }
        }

        //size
        final boolean long_ = (getAttributeValue(attribute, VMNAttribute.CR_LO) != 0);
        final boolean med = (getAttributeValue(attribute, VMNAttribute.CR_MID) != 0);
        final boolean short_ = (getAttributeValue(attribute, VMNAttribute.CR_HI) != 0);
        // HomologyPropertyTypes combines the three size flags, and SIZE is written only when it
        // returns a non-null string.
        String size = HomologyPropertyTypes.Size.getPropertyString(long_, med, short_);
        if (size != null) {
            atom.putProperty("SIZE", size);
        }

        //saturation
        final int SAT = getAttributeValue(attribute, VMNAttribute.CR_SAT);
        final int UNS = getAttributeValue(attribute, VMNAttribute.CR_UNS);
        if (SAT == CR_ALL || UNS == CR_ALL) {
            if (SAT != CR_ALL) {
                atom.putProperty("SATURATION", "SAT");
            } else if (UNS != CR_ALL) {
                atom.putProperty("SATURATION", "UNS");
            }
        }

        //ring type
        final int MON = getAttributeValue(attribute, VMNAttribute.CR_MON);
        final int FU = getAttributeValue(attribute, VMNAttribute.CR_FU);
        if (MON == CR_ALL || FU == CR_ALL) {
            if (MON != CR_ALL) {
                atom.putProperty("RINGTYPE", "MON");
            } else if (FU != CR_ALL) {
                atom.putProperty("RINGTYPE", "FU");
            }
        }

    }

    /**
     * Set Marvin Text attribute of atom.
     * @param atom
     * @param property
     */
    public static void setTextNotes(MolAtom atom, String property) {

        atom.putProperty("TEXTNOTES", property);

    }

    /**
     * Get bits of attribute.
     * @param attribute
     * @param mask
     * @return
     */
    public static int getAttributeValue(int attribute, int mask) {
        
        // -1 passes through unchanged, so an absent attribute yields -1 for every mask instead of
        // masked bits.
        if (attribute == -1) {
            return -1;
        }

        final int offset = getOffset(mask);
        // Single-bit masks such as CR_UNS (offset 5) yield 0 or 1, while multi-bit masks such as
        // DT_TRI yield the whole field as a number.
        int value = (attribute & mask) >> offset;

        return value;

    }

    /**
     * Return the bit position for the mask
     * @return
     * Ex:
     * 		User input: 0xFF00
     * 		Binary: 1111 1111 0000 0000
     * 		Return: 8
     */
    private static int getOffset(int mask) {
        int offset = 0;
        // Shifts until the lowest set bit reaches position 0; for MU_MIN 0xFFF0 this stops after 4
        // shifts. The mask must have at least one set bit.
        while ((mask & 0x01) == 0) {
            mask = mask >> 1;
            offset++;

        }
        return offset;
    }

    /**
     * Set parent sgroup.
     * @param child
     * @param parent
     */
    private static void setParentSgroup(Sgroup child, Sgroup parent) {
        final Sgroup sgroupParent = child.getParentSgroup();
        // The child is first detached from its current parent, if any, so it is not listed under
        // both its old and its new parent.
        if (sgroupParent != null) {
            sgroupParent.removeChildSgroup(child);
        }
        parent.addChildSgroup(child);
    }

}
