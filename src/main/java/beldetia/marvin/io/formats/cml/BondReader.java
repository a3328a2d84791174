/*
 * Turns CML bond attribute strings into bond flag integers and Molecule bonds. The read helpers
 * each parse one kind of value into a bit group of an int, clearing that group first where they
 * own it. readOrder and readAtomRefs1 fill ParsedData lists whose entries line up by bond index.
 * processBondArrays consumes those lists: it looks up both atoms by ID, builds plain or query
 * bonds, rejects parallel bonds and adds them to the molecule. It applies double-bond stereo in a
 * second pass. processBondCorrespondence resolves bond indices against the molecule, so the bonds
 * must already be added.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class contains static methods for processing CML bonds.
 */

public class BondReader {

    /**
     * Each token loses its first character and the rest is parsed as a 1-based number, so "b3"
     * gives index 2. A one-character or non-numeric token throws MolFormatException, and null
     * input gives an empty vector.
     */
    static IntVector readBondList(String atomRefs) throws MolFormatException {
        IntVector bonds = new IntVector();

        if (atomRefs != null) {
            StringTokenizer st = new StringTokenizer(atomRefs);

            while (st.hasMoreTokens()) {
                final String nextStr = st.nextToken();
                int bondIndex = -1;
                try {
                    bondIndex = Integer.parseInt(nextStr.substring(1)) - 1;
                } catch (NumberFormatException e) {
                    throw new MolFormatException("unknown bond ID \""+nextStr+"\"");
                }
                bonds.add(bondIndex);
            }
        }
        return bonds;
    }

    /**
     * ORs one of the codes 0x1000 to 0x7000 into origFlags without clearing those bits first, so
     * the result holds a single code only if they started at zero. Both 15 and -1 map to 0x5000,
     * unlisted values leave the flags unchanged, and a non-integer string throws
     * NumberFormatException.
     */
    static int readReactingCenterProperty(String str, int origFlags) {
        switch (Integer.parseInt(str)) {
            case 1: origFlags |= 0x1000; break;
            case 0: origFlags |= 0x7000; break;
            case 2: origFlags |= 0x6000; break;
            case 4: origFlags |= 0x2000; break;
            case 8: origFlags |= 0x3000; break;
            case 12: origFlags |= 0x4000; break;
            case 15:case -1: origFlags |= 0x5000; break;
            default: break;
        }
        return origFlags;
    }

    static int readBondTopology(String str, int origFlags) throws MolFormatException {
        // The two topology bits are cleared first, so ring and chain are exclusive.
        origFlags &= ~0xc00;
        if (str.equals("ring")) {
            return origFlags|0x400;
        } else if (str.equals("chain")) {
            return origFlags|0x800;
        }
        throw new MolFormatException("unknown topology \""+str+"\", must be \"ring\" or \"chain\"");
    }

    /**
     * Replaces the low four bits: SD, SA and DA give 5, 6 and 7, Any leaves them zero, and a
     * non-negative integer is ORed in. The MolFormatException for a negative number is thrown
     * inside the try but is not caught by the NumberFormatException handler, so it keeps its own
     * message.
     */
    static int readBondQueryType(String str, int origFlags) throws MolFormatException {
        origFlags &= ~0xf;
        if (str.equals("SD")) {
            origFlags |= 5;
        } else if (str.equals("SA")) {
            origFlags |= 6;
        } else if (str.equals("DA")) {
            origFlags |= 7;
        } else if (str.equals("Any")) {
            origFlags |= 0;
        } else {
            try {
                int i = Integer.parseInt(str);
                if (i < 0) {
                    throw new MolFormatException("Bond query type must be non negative number");
                }
                origFlags |= i;
            } catch (NumberFormatException e) {
                throw new MolFormatException("Unknown query type in bond \""+str+"\", must be SD, SA, DA, Any or an integer");
            }
        }
        return origFlags;
    }

    /**
     * Replaces the low four bits with 9 for cxn:coord or 0xa for cxn:hydrogen. Any other text must
     * parse as an integer, negative values included, which is ORed in and returned at once.
     */
    static int readBondConvention(String str, int origFlags) throws MolFormatException {
        origFlags &= ~0xf;
        if (str.equals("cxn:coord")) {
            origFlags |= 9;
        } else if (str.equals("cxn:hydrogen")) {
            origFlags |= 0xa;
        } else {
            try{
                return origFlags |= Integer.parseInt(str);
            } catch (NumberFormatException e){
                throw new MolFormatException("Bond convention must be cxn:coord or cxn:hydrogen");
            }
        }
        return origFlags;
    }

    /**
     * Replaces the low four bits with S=1, D=2, T=3, A=4 or COORD=9, the same 9 that
     * readBondConvention uses for cxn:coord. Otherwise a non-negative integer is ORed in, and a
     * negative one throws from inside the try with its own message.
     */
    static int readBondOrder(String str, int origFlags) throws MolFormatException {
        origFlags &= ~0xf;
        if (str.equals("S")) {
            origFlags |= 1;
        } else if (str.equals("D")) {
            origFlags |= 2;
        } else if (str.equals("T")) {
            origFlags |= 3;
        } else if (str.equals("A")) {
            origFlags |= 4;
        } else if (str.equals("COORD")) {
            origFlags |= 9;
        } else {
            try {
                final int order = Integer.parseInt(str);
                if (order < 0) {
                    throw new MolFormatException("Bond order must be non negative number");
                }
                origFlags |= order;
            } catch (NumberFormatException e) {
                throw new MolFormatException("Bond order must be S, D, T, A, COORD or an integer");
            }
        }
        return origFlags;
    }

    /**
     * Appends each whitespace-separated token to pendingLabels in input order and reports whether
     * the attribute was present. An empty non-null string returns true and adds nothing.
     */
    static boolean readAtomRefs1(String atomRefs, List<String> pendingLabels) {
        if (atomRefs != null) {
            StringTokenizer st = new StringTokenizer(atomRefs);
            while (st.hasMoreTokens()) {
                pendingLabels.add(st.nextToken());
            }
            return true;
        }
        return false;
    }

    /**
     * For each order token, appends its flags, computed from zero, to bondFlags and a one-slot
     * array to bondExtras, keeping both lists aligned by bond index. Slot 0 stays null, which
     * processBondArrays treats as a plain bond.
     */
    static boolean readOrder(String str, ParsedData data) throws MolFormatException {
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str);
            IntVector  bondValues  = data.bondFlags;
            List       rows        = data.bondExtras;
            while (st.hasMoreTokens()) {
                final int order = readBondOrder(st.nextToken(), 0);
                bondValues.add(order);
                rows.add(new Object[1]);
            }
            return true;
        }
        return false;
    }

    /**
     * Comma-separated tokens are ORed together: C 0x80, T 0x40, CTUnspec 0x100 and CARE 0x200.
     * Unknown tokens are ignored, so "C,CARE,x" gives 0x280.
     */
    static int convertBeldetiaStereo2ToFlags(String stereos) {
        StringTokenizer stereoTokenizer = new StringTokenizer(stereos, ",");
        int retVal = 0;
        while(stereoTokenizer.hasMoreTokens()){
            String curStereo = stereoTokenizer.nextToken();
            if(curStereo.equals("C")){
                retVal |= 0x80;
            }else if(curStereo.equals("T")){
                retVal |= 0x40;
            }else if(curStereo.equals("CTUnspec")){
                retVal |= 0x100;
            }else if(curStereo.equals("CARE")){
                retVal |= 0x200;
            }
        }
        return retVal;
    }

    /**
     * Codes 1, 6 and 4 map into the 0x30 group as 0x10, 0x20 and 0x30, matching the W and H bits
     * of setStereoValue. Code 3 maps to 0xc0, the C and T bits together, and any other code gives
     * 0.
     */
    static int convertMDLStereoToFlags(int stereo) {
        if (stereo == 1) return 16;
        if (stereo == 6) return 32;
        if (stereo == 4) return 48;
        if (stereo == 3) return 192;
        return 0;
    }

    /**
     * With the MDL convention, the mapped value replaces only its own group: 0x10 to 0x30 replace
     * bits 0x30, and 0xc0 replaces bits 0x1c0. A code that maps to 0 passes the first test and
     * clears 0x30. Non-numeric MDL values and unknown conventions return flags unchanged, while
     * BeldeTia clears 0x3f0 before ORing.
     */
    static int readStereoValue(int flags, String convention, String value) {
        if (convention.equalsIgnoreCase("mdl")) {
            try {
                int mdlFlags = convertMDLStereoToFlags(Integer.parseInt(value));
                if (mdlFlags == (mdlFlags & 0x30)) {
                    flags = flags & ~0x30 | mdlFlags;
                } else if (mdlFlags == (mdlFlags & 0x1c0)) {
                    flags = flags & ~0x1c0 | mdlFlags;
                }
            } catch (NumberFormatException e) {}
        } else if (convention.equalsIgnoreCase("BeldeTia")) {
            flags &= ~0x3f0;
            flags |= convertBeldetiaStereo2ToFlags(value);
        }
        return flags;
    }

    /**
     * W and H replace the 0x30 group with 0x10 or 0x20, and C and T set 0x80 or 0x40 while
     * clearing only the other one, leaving 0x100 untouched. Other strings return flags unchanged.
     */
    static int setStereoValue(int flags, String stereo) throws MolFormatException {
        if (stereo == null) {
            throw new MolFormatException("empty <bondStereo> element");
        }
        if (stereo.equals("W")) {
            flags &= ~0x30;
            flags |= 0x10;
        } else if (stereo.equals("H")) {
            flags &= ~0x30;
            flags |= 0x20;
        } else if (stereo.equals("C")) {
            flags &= ~0x40;
            flags |= 0x80;
        } else if (stereo.equals("T")) {
            flags &= ~0x80;
            flags |= 0x40;
        }
        return flags;
    }

    /**
     * Writes the stereo string into the last slot of the given array in place and returns that
     * same array. processDbStereo reads it at index 4, so the two agree only for five-element
     * arrays.
     */
    static String[] readDbBondStereo(String[] array, String stereo) throws MolFormatException{
        if (stereo == null) {
            throw new MolFormatException("empty <bondStereo> element");
        }
        array[array.length-1] = stereo;
        return array;
    }

    public static boolean processBondArrays(Molecule mol, ParsedData data) throws MolFormatException {
        List   order                = data.pendingAtomRefs1;
        List   dest                 = data.pendingAtomRefs2;
        IntVector  bondValues       = data.bondFlags;
        List       rows             = data.bondExtras;
        List   propertyReferences   = data.bondPropertyBondIndices;
        List   propNames            = data.bondPropertyNames;
        List   propValues           = data.bondPropertyValues;

        final int size = order.size();
        // No pending bonds means nothing is added and the lists are not cleared.
        if (size == 0) {
            return false;
        }
        // pendingLabels is not checked here, yet when non-empty it is indexed by i below, so it
        // must be at least as long.
        if (dest.size() != size || bondValues.size() != size || rows.size() != size) {
            throw new MolFormatException("Bond arrays must have equal size");
        }
        Map atomById = data.atomsById;
        List<MolBond> addedBonds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String a1Id = (String)order.get(i);
            String a2Id = (String)dest.get(i);
            MolAtom atom1 = (MolAtom)atomById.get(a1Id);
            MolAtom atom2 = (MolAtom)atomById.get(a2Id);

            if (atom1 == null || atom2 == null) {
                throw new MolFormatException("Atom "+(atom1 == null ? a1Id : a2Id)+" does not exist in bond definition " + a1Id + "-"+ a2Id);
            }
            int bondValue = bondValues.get(i);
            Object [] others = (Object [])rows.get(i);
            String attr = (String)others[0];
            MolBond b;

            // A null or "0" attribute gives an ordinary bond with the parsed flags. Any other
            // attribute builds a QueryBond from its text, and bondValue is then not used.
            if (attr == null || attr.equals("0")) {
                b = new MolBond(atom1, atom2, bondValue);
            } else {
                b = createQueryBond(atom1, atom2, attr);
            }
            if (atom1.getAtno() == 1) {// a bond to a hydrogen uses up one implicit hydrogen of the other atom
                int hcount = atom2.getNonQueryImplicitHcount();
                if (hcount > 0) {
                    atom2.setNonQueryImplicitHcount(hcount - 1);
                }
            }
            if (atom2.getAtno() == 1) {// a bond to a hydrogen uses up one implicit hydrogen of the other atom
                int hcount = atom1.getNonQueryImplicitHcount();
                if (hcount > 0) {
                    atom1.setNonQueryImplicitHcount(hcount - 1);
                }
            }
            // Properties are matched by recorded bond index, so every property whose index equals
            // i goes onto this bond.
            for (int j = 0; j < propertyReferences.size(); j++) {
                if (((Integer)propertyReferences.get(j)).intValue() == i) {
                    b.putProperty((String)propNames.get(j), propValues.get(j));
                }
            }
            // The new bond is compared with every bond already in mol, including those added
            // earlier in this loop. On a match it throws, and the bonds already added stay in mol.
            for (MolBond b2 : mol.getBondArray()) {
                if (MolBondUtil.equals(b2, b)) {
                    throw new MolFormatException("Parallel bonds: " + (data.pendingLabels.isEmpty() ? a1Id + "-" + a2Id : data.pendingLabels.get(i)));
                }
            }
            mol.add(b);
            addedBonds.add(b);
            if (!data.pendingLabels.isEmpty()) {
                data.bondsById.put(data.pendingLabels.get(i), b);
            }
        }
        // This runs after all bonds are added. addedBonds.get(i) is the i-th bond created by this
        // call.
        for (int i = 0; i < size; i++) {
            Object [] others = (Object [])rows.get(i);
            // Only rows longer than one slot carry a stereo array in slot 1; rows from readOrder
            // have one slot and are skipped.
            if (others.length > 1) {
                String[] dbStereo = (String[])others[1];
                MolBond bond = addedBonds.get(i);
                bond.setFlags(processDbStereo(bond, dbStereo, atomById));
            }
        }
        // Clearing these four lists readies them for the next batch. Labels and the bond property
        // lists are left as they are.
        order.clear();
        dest.clear();
        bondValues.clear();
        rows.clear();
        return true;
    }

    /**
     * Index 4 of the array holds C or T and indices 0 and 3 hold reference atom IDs. For C the
     * 0x1c0 group is replaced by transformCT of 128 (0x80), and for T of 64. Any other value or a
     * null array returns the current flags unchanged.
     */
    static int processDbStereo(MolBond bond, String[] dbStereoInfos, Map<String, MolAtom> atomsById) {
        int origFlag = bond.getFlags();
        if (dbStereoInfos != null) {
            String[] dbStereoInfo = dbStereoInfos;
            int newStereo = dbStereoInfo[4].equals("C") ? 128 : (dbStereoInfo[4].equals("T") ? 64 : 0);
            if (newStereo != 0) {
                MolAtom a1 = atomsById.get(dbStereoInfo[0]);
                MolAtom a4 = atomsById.get(dbStereoInfo[3]);
                origFlag &= ~0x1c0;
                origFlag |= bond.transformCT(a1, a4, newStereo);
            }
        }
        return origFlag;
    }

    /**
     * Only repeating-unit S-groups with both lists present are handled. A non-empty crossingBonds
     * passes both lists, resolved as bond indices, to addCrossingBonds. Otherwise exactly four
     * entries in crossingAtoms become two head and two tail bonds, and other counts are ignored.
     */
    public static void processBondCorrespondence(Molecule mol, ParsedData data) throws MolFormatException {
        Map sgroupById     = data.sgroupsById;
        Map sgroupAtoms    = data.sgroupBondLists;
        Map sgroupBonds    = data.sgroupCorrespondences;

        for (Object key : sgroupById.keySet()) {
            final String sgId = (String)key;
            Sgroup sgroup = (Sgroup)sgroupById.get(sgId);
            if (sgroup instanceof RepeatingUnitSgroup) {
                RepeatingUnitSgroup ru = (RepeatingUnitSgroup)sgroup;
                IntVector crossingBonds  = (IntVector)sgroupBonds.get(sgId);
                IntVector crossingAtoms = (IntVector)sgroupAtoms.get(sgId);
                if (crossingBonds == null || crossingAtoms == null) {
                    continue;
                }
                if (crossingBonds.size() != 0) {
                    ru.addCrossingBonds(convert(crossingBonds, mol), convert(crossingAtoms, mol));
                } else {
                    if (crossingAtoms.size() == 4) {
                        List pairs = convert(crossingAtoms, mol);
                        ru.setHeadCrossingBonds (new MolBond[]{(MolBond)pairs.get(0), (MolBond)pairs.get(1)});
                        ru.setTailCrossingBonds (new MolBond[]{(MolBond)pairs.get(2), (MolBond)pairs.get(3)});
                    }
                }
            }
        }
    }

    /**
     * Resolves each entry as a 0-based bond position in mol, keeping order. An
     * IndexOutOfBoundsException from getBond is rethrown as MolFormatException.
     */
    static List<MolBond> convert(IntVector bondIndices, Molecule mol) throws MolFormatException {
        List<MolBond> result = new ArrayList<>();
        final int size = bondIndices.size();

        try {
            for (int i = 0; i < size; i++) {
                result.add(mol.getBond(bondIndices.get(i)));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new MolFormatException("Reference to non-existing bond index in input in bond reference list", e);
        }
        return result;
    }

    /**
     * The attribute must start with "str:". The text after those four characters becomes the query
     * of the new QueryBond, so "str:xyz" passes "xyz".
     */
    static MolBond createQueryBond(MolAtom a1, MolAtom a2, String attr) throws MolFormatException {
        if (attr.startsWith("str:")) {
            return new QueryBond(a1, a2, attr.substring(4));
        } else {
            throw new MolFormatException("Error in bond definition: invalid mrvQueryProps \"" + attr +"\"");
        }
    }
}
