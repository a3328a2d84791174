package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * S-group helpers of the SKC export.
 */
public class SgroupUtil {

    private SgroupUtil() {
    }

    /**
     * @param sgroup the S-group
     * @return its type code in SKC (see {@link Constants.SgroupTypes}), 0 for the types SKC has
     *         no code for
     */
    public static byte getSkcGroupType(Sgroup sgroup) {
        switch (sgroup.getType()) {
            case Sgroup.ST_SUPERATOM:
                return Constants.SgroupTypes.ST_SUPERATOM;
            case Sgroup.ST_SRU:
                return Constants.SgroupTypes.ST_SRU;
            case Sgroup.ST_MONOMER:
                return Constants.SgroupTypes.ST_MONOMER;
            case Sgroup.ST_MER:
                return Constants.SgroupTypes.ST_MER;
            case Sgroup.ST_COPOLYMER:
                switch (sgroup.getSubType()) {
                    case Sgroup.SST_ALTERNATING:
                        return Constants.SgroupTypes.ST_COPOLYMER_ALT;
                    case Sgroup.SST_RANDOM:
                        return Constants.SgroupTypes.ST_COPOLYMER_RAN;
                    case Sgroup.SST_BLOCK:
                        return Constants.SgroupTypes.ST_COPOLYMER_BLK;
                    default:
                        return Constants.SgroupTypes.ST_COPOLYMER;
                }
            case Sgroup.ST_CROSSLINK:
                return Constants.SgroupTypes.ST_CROSSLINK;
            case Sgroup.ST_GRAFT:
                return Constants.SgroupTypes.ST_GRAFT;
            case Sgroup.ST_MODIFICATION:
                return Constants.SgroupTypes.ST_MODIFICATION;
            case Sgroup.ST_COMPONENT:
                return Constants.SgroupTypes.ST_COMPONENT;
            case Sgroup.ST_MIXTURE:
                return Constants.SgroupTypes.ST_MIXTURE;
            case Sgroup.ST_FORMULATION:
                return Constants.SgroupTypes.ST_FORMULATION;
            case Sgroup.ST_MULTIPLE:
                return Constants.SgroupTypes.ST_MULTIPLE;
            case Sgroup.ST_GENERIC:
                return Constants.SgroupTypes.ST_GENERIC;
            case Sgroup.ST_ANY:
                return Constants.SgroupTypes.ST_ANY;
            default:
                return 0;
        }
    }

    /**
     * @param sgroup the S-group
     * @return "HT" for head-to-tail, "HH" for head-to-head and "EU" for either or unknown
     *         connectivity
     */
    public static String getSkcConnectivity(Sgroup sgroup) {
        switch (sgroup.getConnectivity()) {
            case Sgroup.SCN_HEAD_TO_TAIL:
                return "HT";
            case Sgroup.SCN_HEAD_TO_HEAD:
                return "HH";
            default:
                return "EU";
        }
    }

    /**
     * @param sgroup a superatom S-group
     * @return true if it is shown expanded
     */
    public static boolean isSgroupExpanded(Sgroup sgroup) {
        return ((SuperatomSgroup) sgroup).isExpanded();
    }
}
