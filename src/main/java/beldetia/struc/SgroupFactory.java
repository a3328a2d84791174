package beldetia.struc;

import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Creates an empty S-group of the class that belongs to an S-group type.
 */
public final class SgroupFactory {

    private SgroupFactory() {
    }

    /**
     * Creates an empty S-group of the given type. Polymer types give a repeating unit S-group,
     * the copolymer subtypes a copolymer with that subtype; types without a class of their own
     * (monomer, mer, mixture, formulation, generic, component) give a plain S-group.
     *
     * @param mol the parent molecule
     * @param type the type
     * @return the new S-group
     */
    public static Sgroup createSgroup(Molecule mol, SgroupType type) {
        switch (type) {
        case SUPERATOM:
            return new SuperatomSgroup(mol);
        case AMINOACID:
            return new AminoAcidSgroup(mol);
        case MULTIPLE:
            return new MultipleSgroup(mol);
        case DATA:
            return new DataSgroup(mol);
        case MULTICENTER:
            return new MulticenterSgroup(mol);
        case SRU:
        case COPOLYMER:
        case CROSSLINK:
        case MODIFICATION:
        case ANY:
        case GRAFT:
            return new RepeatingUnitSgroup(mol, type.ordinal());
        case COPOLYMER_ALT:
        case COPOLYMER_RAN:
        case COPOLYMER_BLK:
            Sgroup copolymer = new RepeatingUnitSgroup(mol, Sgroup.ST_COPOLYMER);
            copolymer.setSubType(type == SgroupType.COPOLYMER_ALT ? Sgroup.SST_ALTERNATING
                    : type == SgroupType.COPOLYMER_RAN ? Sgroup.SST_RANDOM : Sgroup.SST_BLOCK);
            return copolymer;
        default:
            return new Sgroup(mol, type);
        }
    }
}
