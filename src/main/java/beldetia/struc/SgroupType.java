package beldetia.struc;

/**
 * S-group types. The ordinals 0 to 16 equal the Sgroup.ST_* type codes; the copolymer subtypes
 * follow.
 */
public enum SgroupType {
    SUPERATOM("SUP"),
    MULTIPLE("MUL"),
    SRU("n"),
    MONOMER("mon"),
    MER("mer"),
    COPOLYMER("co"),
    CROSSLINK("xl"),
    MODIFICATION("mod"),
    MIXTURE("mix"),
    FORMULATION("f"),
    DATA("DAT"),
    ANY("any"),
    GENERIC("GEN"),
    COMPONENT("c"),
    MULTICENTER("MCN"),
    GRAFT("grf"),
    AMINOACID("AA"),
    COPOLYMER_ALT("alt"),
    COPOLYMER_RAN("ran"),
    COPOLYMER_BLK("blk");

    private final String shortName;

    SgroupType(String shortName) {
        this.shortName = shortName;
    }

    /**
     * @return the short name, for polymer and component types the subscript drawn at the bracket
     */
    public String getShortName() {
        return shortName;
    }
}
