/*
 * Builds one S-group over atoms already in the molecule, choosing its class from the S-group type
 * in the constructor. Atoms given to addAtom are only collected, and they join the S-group when
 * add() or setCentralAtom() runs; each of these empties the list, so atoms are put in once even if
 * both are called. The setters for repeat count, flip and crossing bonds act only when the chosen
 * class supports them and are ignored otherwise. Attached data and brackets are built by separate
 * builders that work on the same S-group.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.builders.graphical.DefaultGraphicalObjectBuilder;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an S-group of atoms already in the molecule: multiple and multicenter S-groups, the
 * polymer kinds as repeating units, and the other kinds as plain S-groups.
 */
public class DefaultSgroupBuilder implements GraphicalSgroupBuilder<MolAtom, MolBond> {

    private final Molecule molecule;
    private final Sgroup sgroup;
    /**
     * Atoms collected since the last add() or setCentralAtom(); a later call adds only the atoms
     * collected after it.
     */
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();

    public DefaultSgroupBuilder(Molecule molecule, SgroupType type) {
        this.molecule = molecule;
        // The general polymer kinds keep the enum ordinal as their type code, while the three
        // copolymer variants share the copolymer type and differ only by subtype; any type not
        // listed becomes a plain Sgroup with the ordinal as its code.
        switch (type) {
            case MULTIPLE:
                sgroup = new MultipleSgroup(molecule);
                break;
            case MULTICENTER:
                sgroup = new MulticenterSgroup(molecule);
                break;
            case SRU:
            case MONOMER:
            case MER:
            case COPOLYMER:
            case CROSSLINK:
            case MODIFICATION:
            case GRAFT:
            case ANY:
                sgroup = new RepeatingUnitSgroup(molecule, type.ordinal());
                break;
            case COPOLYMER_ALT:
            case COPOLYMER_RAN:
            case COPOLYMER_BLK:
                sgroup = new RepeatingUnitSgroup(molecule, Sgroup.ST_COPOLYMER);
                sgroup.setSubType(type == SgroupType.COPOLYMER_ALT ? Sgroup.SST_ALTERNATING
                        : type == SgroupType.COPOLYMER_RAN ? Sgroup.SST_RANDOM : Sgroup.SST_BLOCK);
                break;
            default:
                sgroup = new Sgroup(molecule, type.ordinal());
                break;
        }
    }

    @Override
    public void addAtom(MolAtom atom) {
        atoms.add(atom);
    }

    /**
     * Puts the collected atoms into the S-group.
     */
    private void addAtoms() {
        for (MolAtom atom : atoms) {
            // The third argument is passed as true for each collected atom, in the order the atoms
            // were added.
            molecule.setSgroupParent(atom, sgroup, true);
        }
        atoms.clear();
    }

    @Override
    public MolAtom setCentralAtom(MolAtom atom) {
        // The cast holds only for an S-group built with the MULTICENTER type. Member atoms are
        // added before the centre is set, and with a null atom the S-group creates its own central
        // atom; either way the returned atom is the one the S-group now holds.
        MulticenterSgroup multicenter = (MulticenterSgroup) sgroup;
        addAtoms();
        if (atom != null) {
            multicenter.setCentralAtom(atom);
        } else {
            multicenter.addCentralAtom();
        }
        return multicenter.getCentralAtom();
    }

    @Override
    public void setLabel(String label) {
        sgroup.setSubscript(label);
    }

    @Override
    public void setRepeatCount(int count) {
        if (sgroup instanceof MultipleSgroup) {
            ((MultipleSgroup) sgroup).setMultiplier(count);
        }
    }

    @Override
    public void setFlipped(boolean flipped) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setFlipped(flipped);
        }
    }

    @Override
    public void setConnectivity(Connectivity connectivity) {
        // Only head-to-tail and head-to-head are kept; any other value, null included, becomes
        // either/unknown.
        sgroup.setConnectivity(connectivity == Connectivity.HEAD_TO_TAIL ? Sgroup.SCN_HEAD_TO_TAIL
                : connectivity == Connectivity.HEAD_TO_HEAD ? Sgroup.SCN_HEAD_TO_HEAD : Sgroup.SCN_EITHER_UNKNOWN);
    }

    @Override
    public void setHeadCrossingBonds(MolBond first, MolBond second) {
        // Both bonds are stored together as one two-element array; S-groups that are not repeating
        // units ignore the call.
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setHeadCrossingBonds(new MolBond[] {first, second});
        }
    }

    @Override
    public void setTailCrossingBonds(MolBond first, MolBond second) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setTailCrossingBonds(new MolBond[] {first, second});
        }
    }

    @Override
    public AttachedDataBuilder<MolAtom> createAttachedDataBuilder() {
        return new DefaultAttachedDataBuilder(molecule, sgroup);
    }

    @Override
    public GraphicalObjectBuilder createSgroupBracketBuilder() {
        return new DefaultGraphicalObjectBuilder(sgroup);
    }

    @Override
    public void add() {
        // The S-group itself was created with the molecule in the constructor, so adding here
        // means only attaching the collected atoms.
        addAtoms();
    }
}
