/*
 * Holds static lookup tables for MDL molfile parsing: a map from each S-group type name to its
 * index in SGROUP_TYPENAMES, a set of generic atom labels, and a pair of helpers that pack and
 * unpack a two-bit hydrogen isotope mass at bit 9 of an integer code.
 */
package beldetia.marvin.io.formats.mdl;

import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class MolfileUtil {
    /**
     * The index in this array is the numeric S-group type, and the static block inverts it into
     * SGROUP_TYPES; slot 14 is null, so no name maps to 14.
     */
    public static final String[] SGROUP_TYPENAMES = new String[]{"SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD", "MIX", "FOR", "DAT", "ANY", "GEN", "COM", null, "GRA"};
    private static final Map<String, Integer> SGROUP_TYPES = new TreeMap<>();
    private static final Set<String> SPEC_BEILSTEIN_GENERICS = new TreeSet<>();
    private static final int H_ISOTOPE_OFFSET = 9;

    static {
        for(int i = 0; i < SGROUP_TYPENAMES.length; ++i) {
            if (SGROUP_TYPENAMES[i] != null) {
                SGROUP_TYPES.put(SGROUP_TYPENAMES[i], new Integer(i));
            }
        }

        StringTokenizer st = new StringTokenizer("M AH QH XH MH G G* GH GH* ACY ACH ABC ABH AYL AYH ALK ALH AEL AEH AHC AHH AOX AOH CYC CYH CBC CBH ARY ARH CAL CAH CEL CEH CHC CHH HAR HAH CXX CXH");

        while(st.hasMoreElements()) {
            String label = st.nextToken();
            SPEC_BEILSTEIN_GENERICS.add(label);
        }

    }

    public static Integer getSgroupType(String aTypeName) {
        return SGROUP_TYPES.get(aTypeName);
    }

    public static boolean isSpecBeilsteinGeneric(String aLabel) {
        return SPEC_BEILSTEIN_GENERICS.contains(aLabel);
    }

    public static int decodeHIsotopeMass(int hISOCode) {
        // Shifts right by 9 and masks with 3, so only 0 to 3 come back; e.g. 1536 >> 9 is 3, and 3
        // & 3 gives 3.
        return hISOCode >> 9 & 3;
    }

    public static int codeHIsotopeMass(int resultISOCode, int mass) {
        // The mass is not masked, so it must be 0 to 3 for decodeHIsotopeMass to return it
        // unchanged; e.g. code 5 with mass 2 gives 5 | 1024 = 1029.
        return resultISOCode | mass << 9;
    }
}
