/*
 * Builds the text label for one molecule atom in one of two forms. generate() picks the form from
 * bit 1 of localFlags. The bracket form writes a SMILES-like "[...]" with isotope, element or
 * list, chirality, H count, query properties, charge, the query string and atom class. The normal
 * form writes a TeX-style label with a mass superscript, charge and an implicit-H part placed by
 * the label direction. Both forms append to one StringBuffer and record the symbol's position in
 * the optional firstChar array. A static table, filled once at class load, maps generic atom keys
 * to their bracket text and their atomic-number lists.
 */
package beldetia.struc.util.atomutil;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AtomSymbol {
    /**
     * Chosen once in the static block below and used by appendCharge only for a charge of exactly
     * -1.
     */
    public static char NEGATIVE_CHARGE_CHAR;
    public static char RADICAL_CHAR;

    /**
     * Maps each generic key read from the table text to the rest of its line, which
     * toStringSqBrackets writes as the symbol for an atom with atomic number 136.
     */
    private static final Map<String, String> GENERIC_HASH = new HashMap<>();
    /**
     * Shares its keys with GENERIC_HASH, and each value is the row of atomLists with the same
     * index as the key's line.
     */
    private static final Map<String, int[]> GENERIC_HASH_ATOMLIST = new HashMap<>();

    static {
        String javaVersion = System.getProperty("java.version");

        // On Windows with a Java version string starting "1.3", or on any "1.1", the first pair of
        // characters is used; every other runtime gets the second pair.
        if ((System.getProperty("os.name").startsWith("Windows") && javaVersion.startsWith("1.3")) ||
                javaVersion.startsWith("1.1")) {
            RADICAL_CHAR = '·';
            NEGATIVE_CHARGE_CHAR = '-';
        } else {
            RADICAL_CHAR = '•';
            NEGATIVE_CHARGE_CHAR = '–';
        }

        // Each newline-separated token is one entry: its first two characters form the key and the
        // remainder is the value.
        StringTokenizer t = new StringTokenizer(
                "AH*,#1\n" +
                        "QH#1,!#6\n" +
                        "X F,Cl,Br,I\n" +
                        "XHF,Cl,Br,I,#1\n" +
                        "M !#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86\n" +
                        "MH!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86\n",
                "\n");

        // Rows must stay in the same order as the lines above, because the loop pairs line i with
        // atomLists[i]. Six lines and six rows, so adding a line without a row would throw
        // ArrayIndexOutOfBoundsException.
        int[][] atomLists = {
                {1, 131},        //AH
                {1, 132},        //QH
                {9, 17, 35, 53}, //X
                {1, 9, 17, 35, 53}, //XH
                {3, 4, 11, 12, 13, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 37, 38, 39, 40, 41, 42, 43,
                        44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109},
                {1, 3, 4, 11, 12, 13, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 37, 38, 39, 40, 41, 42, 43,
                        44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109}
        };

        int i = 0;
        while (t.hasMoreTokens()) {
            String line = t.nextToken();
            // Trimming lets one-letter keys use a space as padding. "X F,Cl,Br,I" gives key "X"
            // and value "F,Cl,Br,I", while "XHF,Cl,Br,I,#1" gives key "XH" and value
            // "F,Cl,Br,I,#1".
            String key = line.substring(0, 2).trim();
            String value = line.substring(2);
            GENERIC_HASH.put(key, value);
            GENERIC_HASH_ATOMLIST.put(key, atomLists[i]);
            ++i;
        }
    }

    /**
     * Get the symbol to be displayed for a <CODE> MolAtom </CODE>.
     * According to the last four arguments the symbol might contain TeX markup, isotope
     * and charge specification, chirality symbols etc.
     *
     * @param at A <CODE> MolAtom </CODE>.
     * @param localFlags Flags that affect how the symbol is composed.
     * @param atomFlags The atom flags to use, or -1 to take them from the atom.
     * @param firstChar If not null, receives the start index (-1 if none) and the length of the
     * symbol in the result, and in normal mode the vertical position of the implicit H label.
     * @param tr The transformation used to determine the label direction.
     * @return The string representation of the name of an atom.
     */
    public static String generate(MolAtom at, int localFlags, int atomFlags, int[] firstChar, CTransform3D tr) {
        // A non-empty alias replaces the whole label in the normal form, except on atoms with
        // atomic number 136, whose alias is a generic key. On this early return firstChar is left
        // untouched, so callers must not rely on its reset.
        if ((localFlags & 1) == 0 && at.getAtno() != 136 && at.getAliasstr() != null) {
            String alias = at.getAliasstr();
            if (!alias.equals("")) {
                return ShortTeXDocument.replaceTokens(new
                        SimpleTeXTokenExchanger(), alias);
            }
        }
        StringBuffer buff = new StringBuffer();
        if (firstChar != null) {
            // A start index of -1 tells the caller no symbol position was recorded. A dummy atom
            // with no chirality bits in the bracket form leaves it this way.
            firstChar[0] = -1;
        }

        boolean isaromatic = false;

        // Aromaticity is derived from bonds only for the bracket form, and it only decides whether
        // the element symbol is written in lower case or with ";a".
        if ((localFlags & 1) != 0) {
            // an atom with an aromatic bond is written as aromatic
            for (int i = at.getBondCount() - 1; i >= 0; --i) {
                if (at.getBond(i).getType() == MolBond.AROMATIC) {
                    isaromatic = true;
                    break;
                }
            }
        }

        // Passing -1 means use the atom's own flags. Any other value overrides them, including the
        // chirality bits and the atom class bits read later.
        if (atomFlags == -1) {
            atomFlags = at.getFlags();
        }
        if ((localFlags & 1) != 0) {
            toStringSqBrackets(at, buff, localFlags, atomFlags, firstChar, isaromatic);
            return buff.toString();
        }
        toStringNormal(at, buff, localFlags, atomFlags, firstChar, isaromatic, tr);
        return buff.toString();
    }

    /**
     * Writes the atom between '[' and ']' in a fixed order. That order is isotope, symbol or list,
     * chirality, separator, H count, query properties, aromaticity, charge, the inner query string
     * and ":class". firstChar[0] and firstChar[1] receive the symbol's start and length.
     */
    private static void toStringSqBrackets(MolAtom at, StringBuffer buff, int localFlags, int atomFlags, int[] firstChar,
                                           boolean isaromatic) {
        buff.append('[');

        int atno = at.getAtno();

        // Atomic numbers 128 and 129 carry an explicit element list; 129 writes it negated.
        boolean isList = atno == 128 || atno == 129;
        boolean complement = atno == 129;
        String str = at.getQueryString();
        boolean strprop = str != null;

        int aromatic = at.getQueryAromaticity();

        // Runs only for a plain, non-negated atom with a query string and no query aromaticity. If
        // the estimated free valence ends above 2, aromatic is set to 3 so the element is later
        // written as "#<atno>" with no aromaticity suffix.
        if (str != null && !complement && aromatic == 0) {
            // estimate the free valences of an atom with a query string
            int maxval = MolAtom.numoxstatesOf(atno) > 0 ? Math.abs(MolAtom.oxstateOf(atno, 0)) : 4;
            int sum1 = at.twicesumbonds(true, false);
            int charge = Math.abs(at.getCharge());
            int rad = (maxval - (sum1 / 2) - charge);
            int val = at.getQPropAsInt("X");
            int nH = at.getImplicitHcount();
            if (val >= 0) {
                // The "X" property replaces the estimate. With X=4, one implicit H and two bonds,
                // val = 1 and rad = 1; any result above 1 is clamped to 3.
                val = (val - nH - at.getBondCount());
                if (val > 1) {
                    rad = 3;
                } else {
                    rad = val;
                }
            }
            val = at.getValenceProp();
            if (val >= 0) {
                // A valence property overrides both earlier estimates and is measured against half
                // of the doubled bond sum.
                rad = (val - sum1 / 2);
            }

            // Atomic numbers 7, 8 and 16 get one extra free valence. An estimate of 2 therefore
            // becomes 3 and switches aromatic to 3.
            if (atno == 7 || atno == 8 || atno == 16) {
                rad = rad + 1;
            }
            if (atno != 132 && rad > 2) {
                aromatic = 3;
            }
        }
        boolean wroteQProp = false;
        boolean wroteQSymbol = false;
        int massno = 0;
        // The mass number goes before the symbol, as in "[13C]", unless flag 0x20 is set.
        if ((massno = at.getMassno()) != 0 && ((localFlags & 0x20) == 0)) {
            buff.append(massno);
        }
        boolean isdummy = atno == 0;
        int[] alist = at.getList();

        if (isList && alist != null) {
            // For the list {6,7} this writes "C,N". The negated form writes "!C!N" with no commas,
            // and with query aromaticity set it writes "#6,#7".
            for (int i = 0; i < alist.length; i++) {
                int alistatno = alist[i];
                if (complement) {
                    buff.append('!');
                }
                String sym = null;
                sym = MolAtom.symbolOf(alistatno);
                if (aromatic != 0) {
                    sym = '#' + String.valueOf(alistatno);
                }
                // Under flag 0x10, hydrogen in a list is written by number: "#1A" or "#1a", or
                // plain "#1" in a negated list.
                if (((localFlags & 0x10) != 0)
                        && (sym.equals("H") || sym.equals("h"))) {
                    if (complement) {
                        sym = "#1";
                    } else if (sym.equals("H")) {
                        sym = "#1A";
                    } else if (sym.equals("h")) {
                        sym = "#1a";
                    }
                }
                // Overwritten on each element, so for a list firstChar ends up describing only the
                // last element written.
                if (firstChar != null) {
                    firstChar[0] = buff.length();
                    firstChar[1] = sym.length();
                }
                buff.append(sym);
                if (i != alist.length - 1 && !complement) {
                    buff.append(',');
                }
            }
            // Only aromatic values 1 and 2 add a suffix. Value 3 from the estimate above adds
            // nothing.
            switch (aromatic) {
                case 1:
                    buff.append(";a");
                    break;
                case 2:
                    buff.append(";A");
                    break;
            }
            wroteQSymbol = true;
        } else if (isList) {
            buff.append("*");
            wroteQSymbol = true;
        } else if (!isdummy || ((atomFlags & 7) != 0)) {

            String symbol = null;
            int sqAtmNo = atno;
            if (sqAtmNo == 136) {
                // The alias is the lookup key. If it is found, the table value is written and the
                // atom is handled like a list when deciding the later ';' separator.
                symbol = GENERIC_HASH.get(at.getAliasstr());
            }

            if (symbol != null) {
                wroteQSymbol = true;
                isList = true;
            } else if (sqAtmNo == 131 || sqAtmNo == 136 && symbol == null) {
                symbol = "";
                // An atom with atomic number 131, or with 136 and an unknown alias, becomes "*",
                // "*;A" or "*;a". It becomes an empty symbol when a query string is present and
                // query aromaticity is neither 1 nor 2.
                if (!strprop || aromatic == 2 || aromatic == 1) {
                    if ((aromatic != 2 && aromatic != 1) || (localFlags & 0x20) != 0) {
                        symbol = "*";
                        wroteQSymbol = true;
                    }
                    if (aromatic == 2) {
                        symbol = "*;A";
                        wroteQSymbol = true;
                    } else if (aromatic == 1) {
                        symbol = "*;a";
                        wroteQSymbol = true;
                    }
                }
            } else if (sqAtmNo == 132) {
                wroteQSymbol = true;
                symbol = "!#1!#6";
            } else if (sqAtmNo == 134) {
                // An R-group atom is written as "R" followed by its R-group number, so number 0
                // gives "R0".
                int rgn = at.getRgroup();
                symbol = "R" + rgn;
                wroteQSymbol = true;
            } else {
                symbol = MolAtom.symbolOf(sqAtmNo);
                // A bond-aromatic atom with no query aromaticity is written in lower case when
                // isAromaticSMILESSubset accepts it or the flag condition holds. Otherwise it
                // becomes "#<atno>;a", for example "#5;a" for atomic number 5.
                if (isaromatic && aromatic == 0) {
                    if ((localFlags & 0x10) == 0 && ((localFlags & 0x40) != 0) ||
                            MolAtom.isAromaticSMILESSubset(sqAtmNo)) {
                        symbol = symbol.toLowerCase();
                    } else {
                        symbol = '#' + String.valueOf(sqAtmNo) + ";a";
                    }
                } else if (!isaromatic && aromatic == 0 &&
                        (0 != (localFlags & 0x20))) {
                            symbol = '#' + String.valueOf(sqAtmNo);

                } else if (aromatic == 1) {
                    symbol = '#' + String.valueOf(sqAtmNo) + ";a";
                } else if (aromatic == 3 ||
                        ((aromatic > 0) && ((localFlags & 0x10) == 0))) {
                    symbol = '#' + String.valueOf(sqAtmNo);
                } else if (aromatic == 2) {
                    symbol = '#' + String.valueOf(sqAtmNo) + ";A";
                }
                // Under flag 0x10 a lower-case hydrogen symbol is replaced by its numeric aromatic
                // form.
                if (((localFlags & 0x10) != 0) && symbol.equals("h")) {
                    symbol = "#1a";
                }
                wroteQSymbol = true;
            }

            if (firstChar != null) {
                firstChar[0] = buff.length();
                firstChar[1] = symbol.length();
            }
            buff.append(symbol);
            // With query aromaticity 2, flag 0x20 and a query string, the aromaticity is appended
            // right after the symbol behind a ';'. The later aromaticity block skips this case
            // because strprop is true.
            if (aromatic == 2 && ((localFlags & 0x20) != 0) && strprop) {
                if (buff.length() > 0 && buff.charAt(buff.length() - 1) != ';') {
                    buff.append(";");
                }
                LabelHelper.appendQueryAromaticity(buff, aromatic);
            }
        }

        int localChiSyms = (atomFlags & 7);
        int siblen = at.getBondCount();
        // addChiSyms may also append "H", and the H-count step below reads its return value so the
        // H is not written twice.
        boolean wroteChiSyms = addChiSyms(buff, siblen, localChiSyms, at.getAtno());

        //charge written later
        int charge = at.getCharge();
        int hcnt = at.getNonQueryImplicitHcount();
        int hval = at.getQPropAsInt("H");
        boolean wroteSep = false;
        // Under flags 0x10 or 0x20 a ';' is inserted after a query symbol before H or valence
        // properties. This happens only when the atom has a valence property or is a query and one
        // of the listed list, charge, valence, "Hac" or "H" conditions holds.
        if (wroteQSymbol && !isdummy && ((localFlags & 0x30) != 0) &&
                (at.getValenceProp() != -1 || at.isQuery()) &&
                ((isList || complement || atno == 132 || atno == 131) && (hcnt > 0 || charge != 0) ||
                        at.getValenceProp() >= 0 || QueryUtil.hasQueryProp(at, "Hac") ||
                        (hval != -1 && (isList || complement || atno == 132)))) {
            buff.append(';');
            wroteSep = true;
        }

        // The plain H count is written only when neither 0x10 nor 0x20 is set. For example,
        // chirality "@@H" with three implicit hydrogens becomes "@@H3", because only the letter is
        // skipped.
        if (hcnt > 0 && (localFlags & 0x30) == 0) {
            if (!wroteChiSyms) {
                buff.append('H');
            }
            if (hcnt > 1) {
                buff.append(hcnt);
            }
        }
        if (hval != -1) {
            // After a chirality mark an H property needs its own ';', unless the separator above
            // was already written.
            if (buff.indexOf("@") != -1 && wroteSep == false) {
                buff.append(";");
            }
            wroteQProp |= LabelHelper.appendQProp(buff, 'H', hval);
        }
        wroteQProp |= LabelHelper.appendQProp(buff, 'h',
                at.getQPropAsInt("h"));

        if ((localFlags & 0x30) != 0) {
            int valprop = at.getValenceProp();
            wroteQProp = wroteQProp | LabelHelper.appendQProp(buff, 'v', valprop);
        }

        wroteQProp = wroteQProp | LabelHelper.appendQProp(buff, 'X',
                at.getQPropAsInt("X"));

        if ((localFlags & 0x20) == 0) {
            int rb = at.getQPropAsInt("rb");
            // A ring-bond property of -2 is resolved to a count of this atom's bonds in the
            // parent's SSSR bond set. An atom without a parent counts as 0.
            if (rb == -2) {
                // count the ring bonds
                rb = 0;
                if (at.getParent() != null) {
                    BitSet bs = at.getParent().getSSSRBondSet();
                    for (int i = at.getBondCount() - 1; i >= 0; --i) {
                        if (bs.get(at.getParent().indexOf(at.getBond(i)))) {
                            ++rb;
                        }
                    }
                }
            }
            wroteQProp = wroteQProp | LabelHelper.appendQProp(buff, 'x', rb);
        }

        wroteQProp = wroteQProp |
                LabelHelper.appendQProp(buff, 'D',
                        at.getQPropAsInt("D")) |
                LabelHelper.appendQProp(buff, 'R',
                        at.getQPropAsInt("R")) |
                LabelHelper.appendQProp(buff, 'r',
                        at.getQPropAsInt("r"));

        if ((localFlags & 0x20) == 0) {
            int deg = at.getQPropAsInt("s");
            // A degree of -2 is resolved by counting ligands. Plain hydrogens are skipped, but a
            // hydrogen with a mass number counts.
            if (deg == -2) {
                // count the ligands that are not plain hydrogens
                deg = 0;
                for (int ii = at.getBondCount() - 1; ii >= 0; --ii) {
                    MolAtom ligand = at.getLigand(ii);
                    if (ligand.getAtno() != 1 || ligand.getMassno() != 0) {
                        deg++;
                    }
                }
            }
            wroteQProp = wroteQProp |
                    LabelHelper.appendQProp(buff, 'D', deg);
            if (at.getQPropAsInt("u") == 1) {
                buff.append("$([*,#1]=,#,:[*,#1])");
                wroteQProp = true;
            }
        }

        // Query aromaticity is appended here for negated lists, atomic number 132, and flag 0x20
        // without a query string. Values 3 and atomic number 131 are excluded, since they were
        // written in the symbol already or not at all.
        if ((((localFlags & 0x20) != 0) && !strprop)
                || complement || (atno == 132)) {
            if (aromatic != 0 && ((localFlags & 0x10) == 0) &&
                    aromatic != 3 && atno != 131) {
                if (buff.length() > 0 && buff.charAt(buff.length() - 1) != ';') {
                    buff.append(";");
                }
                LabelHelper.appendQueryAromaticity(buff, aromatic);
            }
        }

        // Charges map as +1 "+", +2 "++", -1 "-" and -2 "--". Others keep the sign from the
        // number: +3 gives "+" then "3" = "+3", and -3 gives "-3".
        if (charge != 0) {
            if (charge > 0) {
                buff.append('+');
            }
            if (charge == 2) {
                buff.append('+');
            } else if (charge == -2) {
                buff.append("--");
            } else if (charge == -1) {
                buff.append('-');
            } else if (charge != 1) {
                buff.append(charge);
            }
            wroteQProp = true;
        }

        if (strprop) {
            if ((wroteQProp || wroteQSymbol) && buff.length() > 0 && buff.charAt(buff.length() - 1) != ';') {
                buff.append(";");
            }
            // The first and last characters of the query string are dropped and the rest is copied
            // verbatim after a ';' when something was written before it.
            buff.append(str.substring(1, str.length() - 1));
        }

        // Bits 18-27 of the atom flags hold the atom class; atomFlags = 5 << 18 appends ":5".
        int atomclass = (atomFlags & 0xffc0000) >> 18;
        if (atomclass != 0) {
            buff.append(':');
            buff.append(String.valueOf(atomclass));
        }
        buff.append(']');
    }

    /**
     * Builds a TeX-style label: "^{mass}" before the symbol, "^{charge}" after it, and "H_{n}"
     * placed by the label direction. Tab and newline characters in the result mark an H part on
     * its own line.
     */
    private static void toStringNormal(MolAtom at, StringBuffer buff, int localFlags, int atomFlags, int[] firstChar,
                                       boolean isaromatic, CTransform3D tr) {
        final int atno = at.getAtno();
        final int massno = at.getMassno();
        final String ms = ((massno != 0) && !at.isSpecIsotopeSymbolUsed())
                ? ("^{" + massno + "}") : "";
        // Implicit hydrogens are shown only when flag 2 or 4 is set and the atom is not a query.
        boolean writestereo = ((localFlags & 6) != 0) && !at.isQuery();
        String s;
        if (atno == 131) {
            s = "A";
        } else if (atno == 134) {
            int rn = at.getRgroup();
            s = (rn != 0) ? ("R" + rn) : "R";
        } else if (atno == 136) {
            s = at.getSymbol();
            if (s == null) {
                s = "";
            }
        } else {
            s = at.getSymbol();
        }
        // Atomic number 0 writes its query properties instead of a symbol. Each property appears
        // only when its value is set, so an atom with none produces only a possible charge.
        if (atno == 0) {
            // dummy atoms show their query properties
            LabelHelper.appendQProp(buff, 'v', at.getValenceProp());
            LabelHelper.appendQProp(buff, 'X',
                    at.getQPropAsInt("X"));
            LabelHelper.appendQProp(buff, 'D',
                    at.getQPropAsInt("D"));
            LabelHelper.appendQProp(buff, 'R',
                    at.getQPropAsInt("R"));
            LabelHelper.appendQProp(buff, 'r',
                    at.getQPropAsInt("r"));
            LabelHelper.appendQProp(buff, 'H',
                    at.getQPropAsInt("H"));
            LabelHelper.appendQProp(buff, 'h',
                    at.getQPropAsInt("h"));
            LabelHelper.appendQProp(at, buff, "u");
            appendQProp(buff, "rb",
                    at.getQPropAsInt("rb"));
            LabelHelper.appendQProp(buff, 's',
                    at.getQPropAsInt("s"));
            int aromatic = at.getQueryAromaticity();
            if (aromatic != 0) {
                LabelHelper.appendQueryAromaticity(buff, aromatic);

            }
        }
        // Flag 8 suppresses the charge entirely in this form.
        int charge = ((localFlags & 8) == 0)
                ? at.getCharge() : 0;
        int hcnt = at.getNonQueryImplicitHcount();
        int explh = hcnt;
        boolean wr_r_implh = true;
        // Flag 4 adds explicit hydrogens to the shown count and tells the direction helper that
        // implicit H is not written to the right.
        if ((localFlags & 4) != 0) {
            explh += at.getExplicitHcount();
            wr_r_implh = false;
        }

        // The direction value picks the layout. Value 1 puts charge and H before the symbol, 0
        // puts H after it, 2 puts the H line first and 3 puts it after a newline.
        int valency = AtomLabelDirection.getPreferredLabelDir0(at, tr, explh, wr_r_implh);
        // A charged atom with more than one hydrogen that would get the layout-2 H line is moved
        // to layout 3.
        if (valency == 2 && charge != 0 && hcnt > 1) {
            valency = 3;
        }

        if (atno != 0) {
            if (valency != 1) {
                if ((writestereo && explh != 0) && (valency == 2)) {
                    buff.append('\t');
                    appendImplH(buff, explh);
                    buff.append('\n');
                }
                buff.append(ms);
                if (firstChar != null) {
                    firstChar[0] = buff.length();
                    firstChar[1] = s.length();
                }
                buff.append(s);
                if (writestereo && explh != 0) {
                    if (valency == 0) {
                        appendImplH(buff, explh);
                    }
                }
                if (charge != 0) {
                    appendCharge(at, buff, charge);
                }
                if (writestereo && explh != 0) {
                    if (valency == 3) {
                        buff.append('\n');
                        buff.append('\t');
                        appendImplH(buff, explh);
                    }
                }
            } else {
                if (charge != 0) {
                    appendCharge(at, buff, charge);
                }
                if (writestereo && explh != 0) {
                    appendImplH(buff, explh);
                }
                buff.append(ms);
                if (firstChar != null) {
                    firstChar[0] = buff.length();
                    firstChar[1] = s.length();
                }
                buff.append(s);
            }
        } else {
            if (charge != 0) {
                appendCharge(at, buff, charge);
            }
        }
        // firstChar[2] is 1 when the H line precedes the symbol, -1 when it follows and 0 when
        // there is no separate H line. This slot is written only in the normal form.
        if (firstChar != null) {
            if (writestereo && explh != 0 &&
                    (valency == 2 || valency == 3)) {
                firstChar[2] = (valency == 2) ? 1 : -1;
            } else {
                firstChar[2] = 0;
            }
        }
    }

    /**
     * Returns whether anything was written. A value of 256 writes the tag alone, 257 writes
     * tag+"+", 255 writes tag+"-" and -2 writes tag+"*". Other negatives write nothing; ("rb", 2)
     * gives "rb2".
     */
    private static boolean appendQProp(StringBuffer buff, String tag, int value) {
        if (value >= 0) {
            buff.append(tag);
            if (value != 256) {
                buff.append((value == 257) ? "+" :
                        ((value == 255) ? "-" : String.valueOf(value)));
            }
            return true;
        } else if (value == -2) {
            buff.append(tag + '*');
            return true;
        }

        return false;
    }

    /**
     * One hydrogen gives "H" and three give "H_{3}"; a count of 0 would still write "H", so
     * callers check it first.
     */
    private static void appendImplH(StringBuffer buff, int hcnt) {
        buff.append('H');
        if (hcnt > 1) {
            buff.append("_{");
            buff.append(hcnt);
            buff.append('}');
        }
    }

    /**
     * Append the chiral H atom symbol to a <CODE> StringBuffer</CODE> holding a
     * SMILES.
     * The chiral H occurence is determined based on the number of bonds.
     * In case of N, P, S it is clear that the chiral H is not present.
     *
     * @param buff             A SMILES string holder.
     * @param siblen           The number of connections of an atom, chiral H might be added if it has 3 bonds.
     * @param chiralSymbolBits The chiral symbol bits.
     * @param atno             The atomic number of the atom.
     * @return True if the H suffix was added to the chiral symbol.
     */
    private static final boolean addChiSyms(StringBuffer buff, int siblen, int chiralSymbolBits, int atno) {
        boolean wroteChiSyms = false;

        // Bits 0-1 choose "@" (value 1 or 3) or "@@" (value 2), and bit 2 appends "?". Bits 4 with
        // 3 bonds on atomic number 6 give "@?H" and return true.
        if ((chiralSymbolBits & 7) > 0) {
            buff.append("@");
            if ((chiralSymbolBits & 3) == 2) {
                buff.append("@");
            }
            if ((chiralSymbolBits & 4) == 4) {
                buff.append("?");
            }
            if (siblen == 3) {
                if (atno != 7 && atno != 15 && atno != 16) {
                    buff.append("H");
                    wroteChiSyms = true;
                }
            }
        }
        return wroteChiSyms;
    }

    /**
     * Writes "^{+}", "^{2+}" or "^{3-}" with the magnitude before the sign. Only -1 uses
     * NEGATIVE_CHARGE_CHAR, and atomic number 137 omits the braces.
     */
    private static void appendCharge(MolAtom a, StringBuffer buff, int charge) {
        boolean isPos = charge > 0;
        final char ch = isPos ? '+' : (charge == -1 ? NEGATIVE_CHARGE_CHAR : '-');
        final int c = isPos ? charge : -charge;
        if (a.getAtno() != 137) {
            buff.append("^{");
        }
        if (c <= 1) {
            buff.append(ch);
        } else {
            buff.append(c);
            buff.append(ch);
        }
        if (a.getAtno() != 137) {
            buff.append('}');
        }
    }

    /**
     * Surrounding whitespace is ignored, so "X " matches the key "X". A null symbol throws
     * NullPointerException.
     */
    public static boolean isGenericAtom(String symbol) {
        String trimmed = symbol.trim();

        return GENERIC_HASH.containsKey(trimmed);
    }

    /**
     * Returns the array held in the table itself, or null for an unknown key, so changing its
     * elements changes later lookups.
     */
    public static final int[] getGenericAtomAsList(final String symbol) {
        String trimmed = symbol.trim();

        return GENERIC_HASH_ATOMLIST.get(trimmed);
    }


}
