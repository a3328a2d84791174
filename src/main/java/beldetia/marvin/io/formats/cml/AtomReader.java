package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.core.util.ResidueInfo;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static class for reading atoms from CML.  It is responsible for reading atoms from the CML files.
 *
 */
public class AtomReader {


    /**
     * Sets the selection state of an atom, based on the string value parsed from the file.
     *
     * @param a the Atom.
     * @param s the string value parsed from the file, giving the "isSelected" property of the atom.
     */
    static void setSelection(MolAtom a, String s) {
        // A null value deselects, while strings other than "true" and "false" leave the state
        // unchanged.
        if (s != null) {
            if (s.equals("true")) {
                a.setSelected(true);
            } else if (s.equals("false")) {
                a.setSelected(false);
            }
        } else {
            a.setSelected(false);
        }
    }

    /**
     * Used for tokenizing atom reference string to a List of Strings.
     *
     * @param str atom reference string
     * @param tokens List to put tokens
     */
    static boolean readAtomRefs2(String str, List<String> tokens) {
        // Tokens are appended to the list, which is not cleared first. Null input leaves it
        // untouched and returns false.
        if (str != null) {
            StringTokenizer tok = new StringTokenizer(str);
            while (tok.hasMoreTokens()) {
                tokens.add(tok.nextToken());
            }
            return true;
        }
        return false;
    }

    /**
     * Reads atom parity
     *
     * @param refs       the atom references, the last slot receives the parity value
     * @param atomParity the parity value
     * @param atom       the atom whose parity is read
     * @param hash       map to store the references of the atom
     */
    static void readAtomParity(String[] refs, String atomParity, MolAtom atom, Map<MolAtom, String[]> hash) throws MolFormatException {
        if (atomParity != null) {
            // Overwrites the spare last slot from getRefsArray. A second parity for the same atom
            // replaces the first map entry.
            refs[refs.length - 1] = atomParity;
            hash.put(atom, refs);
        } else {
            throw new MolFormatException("empty <atomParity> element");
        }
    }

    static String[] getRefsArray(String refs) throws MolFormatException {
        if (refs == null) {
            throw new MolFormatException("Missing atom reference list attribute");
        }
        StringTokenizer st = new StringTokenizer(refs);
        // Allocates one slot more than the token count; readAtomParity later stores the parity
        // there. For example, "a1 a2 a3" gives {"a1","a2","a3",null}.
        String[] refarr = new String[st.countTokens() + 1];
        for (int i = 0; i < refarr.length - 1; i++) {
            refarr[i] = st.nextToken();
        }
        return refarr;
    }

    /**
     * Creates an atom.
     *
     * @param mol        the Molecule the one we would like to create the atom.
     * @param data       the object which holds the identifier-atom pairs and vice-versa
     * @param identifier the identifier of the atom
     * @return MolAtom the created atom
     */
    public static MolAtom createAtom(Molecule mol, ParsedData data, String identifier) {
        //create atoms with new identifier or forward reference
        MolAtom a = data.atomsById.get(identifier);
        if (a == null) {
            // The new atom's index is the number of identifiers already known, so atoms are
            // numbered in order of first mention, forward references included.
            a = mol.reuseAtom(6, data.atomsById.size());
            data.atomsById.put(identifier, a);
            data.idsByAtom.put(a, identifier);
        }
        return a;
    }

    /**
     * Stores outer linked node atom information in the atom.
     *
     * @param a       Atom whose connectivity table would like to fill up
     * @param s       the string value parsed from the file, which describes outer linked nodes for the atom
     * @param hasaqpv hasaqpv true if there is at least 1 atom property hash filled up
     * @return true if there is at least 1 atom property hash filled up
     */
    static boolean storeLinkNodeOuters(MolAtom a, String s, boolean hasaqpv) {
        // Starts from the caller's flag so that, across calls, it stays true once any atom needs
        // later resolution.
        boolean undone = hasaqpv;
        int li;
        String ids;
        int outer0 = -1;
        int outer1 = -1;

        // The format is "outer0,outer1", a single outer index, or "-" for none. A comma at
        // position 0 is not treated as a separator.
        if ((li = s.indexOf(',')) > 0) {
            ids = s.substring(0, li);
            // A value starting with 'a' is an atom identifier, not an index. It is parked as a
            // query property and resolved by setLinkNodeOuters once every atom exists. For
            // example, "3,a7" gives outer0 = 3 and leaves outer1 at -1 with LINKNODE_OUTER1 =
            // "a7".
            if (ids.charAt(0) == 'a') {
                a.setQProp("LINKNODE_OUTER0", ids);
                undone = true;
            } else {
                outer0 = Integer.parseInt(ids);
            }
            ids = s.substring(li + 1);
            if (ids.charAt(0) == 'a') {
                a.setQProp("LINKNODE_OUTER1", ids);
                undone = true;
            } else {
                outer1 = Integer.parseInt(ids);
            }
        } else if (!s.equals("-")) {
            outer0 = Integer.parseInt(s);
        }//singly bonded to the first outer
        a.setLinkNodeOuterAtom(0, outer0);
        a.setLinkNodeOuterAtom(1, outer1);
        return undone;
    }

    /**
     * Sets the value of the atno property of a MolAtom.
     *
     * @param a      Atom whose atno property we would like to set
     * @param values the string value parsed from the file, which describe the atno for the atom
     */
    static void setElementType(MolAtom a, String values) {
        int atno;
        if (values.equals("X")) {
            atno = 137;
        } else if (values.equals("R")) {
            atno = 134;
        } else {
            // numOf returning 0 is taken as "not an element symbol". A token starting with a digit
            // is then read as an attachment point order. For example, "2" gives atno 138 and order
            // 2, while "2x" fails to parse and leaves atno 0.
            atno = MolAtom.numOf(values);
            if (atno == 0 && values.length() > 0 && Character.isDigit(values.charAt(0))) {
                try {
                    int rgroup = Integer.parseInt(values);
                    atno = 138;
                    a.setRgroupAttachmentPointOrder(rgroup);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        a.setAtno(atno);
    }

    /**
     * Sets the information of the attach property of a MolAtom.
     *
     * @param a           Atom whose attach property we would like to set
     * @param att         the attach value parsed from the file
     * @param parentGraph the Molecule the atom belongs to.
     * @throws MolFormatException if the reading fails
     */
    static void setAtomAttach(MolAtom a, String att, MoleculeGraph parentGraph)
            throws MolFormatException {
        // Accepted values are "both" (stored as 3) and integers 0 to 3. The value 0 clears the
        // attachment with no Sgroup.
        if (att.equals("both")) { //spec: attach1+attach2 if attachmentPoint="both"
            a.setAttach(3, ReaderUtil.getSgroup(a, parentGraph));
        } else {
            int i;
            try {
                i = Integer.parseInt(att);
            } catch (NumberFormatException nex) {
                throw new MolFormatException("invalid attachmentPoint value");
            }
            if (i < 0 || i > 3) {
                throw new MolFormatException("invalid attachmentPoint value " + i);
            }
            a.setAttach(i, i > 0 ? ReaderUtil.getSgroup(a, parentGraph)
                    : null);
        }
    }

    /**
     * Sets the reference to the Sgroup of the atom.
     *
     * @param mol    the molecule whose atom we would like to set the Sgroup reference
     * @param atomId the atom's index
     * @param ref    the Sgroup reference string
     * @param parent the parent Sgroup, can be null
     * @param hasref true if there was an explicit reference
     * @param data   wrapper object for some hashmaps
     * @return the atom, or the superatom that replaced it
     */
    static MolAtom setAtomSgroupRef(MoleculeGraph mol, int atomId, String ref, Sgroup parent, boolean hasref, ParsedData data) {
        // A reference of "0" means the atom belongs to no group; the atom is returned unchanged.
        if (ref.equals("0")) {
            return mol.getAtom(atomId);
        }
        MolAtom a = mol.getAtom(atomId);
        // A missing explicit reference on an atom whose atno is 134 (the value setElementType
        // gives "R") marks a generated superatom, so the atom itself is swapped for the group's
        // superatom below.
        boolean gen = !hasref && a.getAtno() == 134 ? true : false;
        Sgroup sup = data.sgroupsById.get(ref);
        Molecule mpar = null;
        if (parent != null) {
            mpar = parent.getParentMolecule();
        } else if (mol instanceof Molecule) {
            mpar = (Molecule) mol;
        }
        if (sup == null) {
            // Groups are created once per reference string and shared by every atom that names it.
            // An "aa" prefix always gives an amino acid group, whatever the atom's atno.
            if (ref.startsWith("aa")) {
                data.sgroupsById.put(ref, sup = new AminoAcidSgroup(mpar, !gen));
            } else if (a.getAtno() == 134) {
                data.sgroupsById.put(ref, sup = new SuperatomSgroup(mpar, !gen));
            } else {
                data.sgroupsById.put(ref, sup = SgroupFactory.createSgroup(mpar, SgroupType.GENERIC));
            }
        }
        // Replaces the atom at the same index with the superatom and moves both identifier maps to
        // the new object. Later lookups by identifier, such as bond ends, ligand order and parity
        // references, then resolve to the replacement instead of the dropped atom.
        if (gen && sup.getType() == 0) {
            SgroupAtom sgatoma = ((SuperatomSgroup)sup).getSuperAtom();
            final MolAtom atmoma = mol.getAtom(atomId);
            final String atomid = data.idsByAtom.get(atmoma);
            data.idsByAtom.remove(atmoma);
            mol.setAtom(atomId, sgatoma);
            data.idsByAtom.put(sgatoma,atomid);
            data.atomsById.put(atomid,sgatoma);
            return sgatoma;
        }
        // Only atoms already present in the parent molecule are attached to the group.
        if (mpar.indexOf(a) > -1) {
            mpar.setSgroupParent(a, sup, true);
        }
        return a;
    }


    /**
     * Sets the information of the rgroupRef property of a MolAtom.
     *
     * @param a              Atom whose rgroupRef property we would like to set
     * @param rgroupRef      sring representation of the rgroupRef
     * @param lastchanceFlag if true, a zero rgroupRef is not set
     * @return true if the rgroup was set
     * @throws MolFormatException if the reading fails
     */
    static boolean setAtomRgroupRef(MolAtom a, String rgroupRef, boolean lastchanceFlag)
            throws MolFormatException {
        boolean done = false;
        int i;
        try {
            i = Integer.parseInt(rgroupRef);
        } catch (NumberFormatException nex) {
            throw new MolFormatException("invalid rgroupRef");
        }
        // Zero is stored only when lastchanceFlag is false; with the flag set it returns false and
        // leaves the atom's R-group untouched. Negative values are always rejected.
        if (i > 0 || i == 0 && !lastchanceFlag) {
            a.setRgroup(i);
            done = true;
        } else if (i < 0) {
            throw new MolFormatException("negative rgroupRef values are not allowed");
        }
        return done;
    }

    /**
     * Sets the information of the MrvStereoGroup property of a MolAtom.
     *
     * @param a              Atom whose MrvStereoGroup property we would like to set
     * @param stereoGroupRef The stereo group reference, entries can be "abs", "and1", "or1", "and2", "or2", etc.
     */
    static void setAtomStereoGroup(MolAtom a, String stereoGroupRef) {
        // A group with no number, such as "and", sets the type but keeps the atom's previous group
        // number. Unknown strings reset the type to 0.
        if (stereoGroupRef.equals("abs")) {
            a.setStereoGroupType(1);
        } else if (stereoGroupRef.startsWith("and")) {
            a.setStereoGroupType(3);
            try {
                int letters = Integer.parseInt(stereoGroupRef.substring("and".length()));
                a.setStereoGroupNumber(letters);
            } catch (NumberFormatException nfe) {
            }
        } else if (stereoGroupRef.startsWith("or")) {
            a.setStereoGroupType(2);
            try {
                int letters = Integer.parseInt(stereoGroupRef.substring("or".length()));
                a.setStereoGroupNumber(letters);
            } catch (NumberFormatException nfe) {
            }
        } else {
            a.setStereoGroupType(0);
        }
    }

    /**
     * Sets the information of the reactionStereo property of a MolAtom.
     *
     * @param a              Atom whose reactionStereo property we would like to set
     * @param reactionStereo the stereo property of reaction
     */
    static void setAtomRxnStereo(MolAtom a, String reactionStereo) {
        int retval = 0;
        // Any value other than "Inv" or "Ret" clears the reaction stereo to 0.
        if (reactionStereo.equals("Inv")) {
            retval = 1;
        } else if (reactionStereo.equals("Ret")) {
            retval = 2;
        }
        a.setReactionStereo(retval);
    }

    /**
     * Sets the information of the residueAtomName property of a MolAtom.
     *
     * @param a    Atom whose residueAtomName property we would like to set
     * @param name residueAtomName in String format
     */
    static void setResidueAtomId(MolAtom a, String name) {
        // The name lookup uses the residue type already on the atom, so residue types must be read
        // before residue atom names. A name the lookup does not know falls back to a plain
        // integer.
        int id = ResidueInfo.getAtomId(a.getResidueType(), name);
        if (id == 0) {
            try {
                id = Integer.parseInt(name);
            } catch (NumberFormatException nfe) {
            }
        }
        a.setResidueAtomId(id);
    }

    /**
     * Sets the information of the residueId property of a MolAtom.
     *
     * @param a        Atom whose residueId property we would like to set
     * @param idString residue identifier in String format
     * @param seqhash  map from residue identifiers to sequence numbers
     */
    static void setResidueSeq(MolAtom a, String idString, Map<String, Integer> seqhash) {
        // "0" resets the sequence number and never enters the map.
        if (idString.equals("0")) {
            a.setResidueSeq(0); //reset residue seq number
        } else {
            Integer seq = seqhash.get(idString);
            // Numbers are handed out from 1 in order of first appearance and kept in the caller's
            // map across calls. For example, "A7 B2 A7" gives 1, 2, 1.
            if (seq == null) {
                seq = seqhash.size() + 1;
                seqhash.put(idString, seq);
            }
            a.setResidueSeq(seq);
        }
    }

    /**
     * Sets the information of the residueType property of a MolAtom.
     *
     * @param a    Atom whose residueType property we would like to set
     * @param name residueType in String format
     */
    static void setResidueType(MolAtom a, String name) {
        int id = Molecule.residueTypeOf(name);
        // A name like "UNK12" carries its type number after the prefix, giving 12. A bare "UNK" is
        // left to residueTypeOf.
        if (id == 0 && name.startsWith("UNK") && name.length() != 3) {
            try {
                id = Integer.parseInt(name.substring("UNK".length()));
            } catch (NumberFormatException nfe) {
            }
        }
        a.setResidueType(id);
    }

    /**
     * Attribute Name: mrvSpecIsotopeSymbolPreferredValues
     *
     * @param a                            Atom whose isotopic symbol property we would like to set.
     * @param specIsotopeSymbolPreferredValue "1" if we use D- or T- prefix (for deuterium or tritium)
     */
    public static void setSpecIsotopeSymbolPreferred(MolAtom a, String specIsotopeSymbolPreferredValue) {
        a.setSpecIsotopeSymbolPreferred(specIsotopeSymbolPreferredValue.equals("1"));
    }

    /**
     * Attribute Name: radical
     *
     * @param a      Atom whose radical property we would like to set
     * @param values the values of the radical property
     */
    static void setAtomRadical(MolAtom a, String values) {
        if (values.equals("monovalent")) {
            a.setRadicalValue(AtomProperty.Radical.MONOVALENT);
        } else if (values.equals("divalent")) {
            a.setRadicalValue(AtomProperty.Radical.DIVALENT);
        } else if (values.equals("divalent1")) {
            a.setRadicalValue(AtomProperty.Radical.DIVALENT_SINGLET);
        } else if (values.equals("divalent3")) {
            a.setRadicalValue(AtomProperty.Radical.DIVALENT_TRIPLET);
        } else if (values.equals("triplet")) {
            a.setRadicalValue(AtomProperty.Radical.DIVALENT_TRIPLET);
        } else if (values.equals("trivalent")) {
            a.setRadicalValue(AtomProperty.Radical.TRIVALENT);
        } else if (values.equals("trivalent2")) {
            a.setRadicalValue(AtomProperty.Radical.TRIVALENT_DOUBLET);
        } else if (values.equals("trivalent4")) {
            a.setRadicalValue(AtomProperty.Radical.TRIVALENT_QUARTET);
        } else {
            // Non-keyword values are read as a raw radical number, and unparsable ones clear it to
            // 0.
            int rad = 0;
            try {
                rad = Integer.parseInt(values);
            } catch (NumberFormatException nfe) {
            }
            a.setRadical(rad);
        }
    }

    /**
     * Reads an atom list or a not-list.
     *
     * @param a      Atom whose element type property(atno) we would like to set
     * @param c      the separator character(',' or '!')
     * @param values the list of elements
     */
    static void readAtomList(MolAtom a, char c, String values) throws MolFormatException {
        // The separator ',' makes a list (atno 128) and '!' a not-list (atno 129). The atno is set
        // before the elements are checked, so a bad element leaves the atom as an empty list type.
        StringTokenizer st = new StringTokenizer(values, String.valueOf(c));
        a.setAtno(c == ',' ? 128 : 129);
        IntVector atomlist = new IntVector();
        while (st.hasMoreElements()) {
            String elem = st.nextToken();
            int atno = MolAtom.numOf(elem);
            // Only atomic numbers 1 to 109 are accepted in a list; any other element symbol aborts
            // reading.
            if (atno < 1 || atno > 109) {
                throw new MolFormatException("unknown element in atom list: " + elem);
            }
            atomlist.add(atno);
        }
        a.setList(atomlist.toArray());
    }

    /**
     * Attribute Name: mrvQueryProps
     *
     * @param a    Atom whose mrvQueryProps property we would like to set
     * @param mrvQueryProps the mrvQueryProps property of atom
     */
    static void setAtomQueryProps(MolAtom a, String mrvQueryProps)
            throws MolFormatException {
        // Format: an optional atom-list ("L," or "L!"), "A:" or "Q:" prefix, then ';'-separated
        // key/integer pairs, and optionally a trailing "str:" SMARTS text. "0" means no query
        // properties. For example, "L,C,N:H2;a1" sets a list of C and N, then H=2 and a=1.
        String v = mrvQueryProps;
        if (v.equals("0")) return;
        //parse SMARTS atom list to atno
        int i, k;
        k = 0;
        if (v.startsWith("L!") || v.startsWith("L,")) {
            // k marks the end of the list part. Without a ':', the whole string is the list.
            k = v.indexOf(':'); //[,C,N,O:2]
            if (k < 0) {
                k = v.length();
            }
            // The character after "L" is both the list kind and the separator passed to
            // readAtomList.
            readAtomList(a, v.charAt(1), v.substring(2, k));
        } else if (v.startsWith("A:")) {
            // With k = 1, the substring after k + 1 starts right after the "A:" or "Q:" prefix.
            k = 1;
            a.setAtno(131);
        } else if (v.startsWith("Q:")) {
            k = 1;
            a.setAtno(132);
        }
        //store SMARTS String of atom
        i = v.indexOf("str:");
        if (i >= 0) {
            SmartsAtomQuerifier.setQuerystr(a, v.substring(i + 4));
            v = v.substring(0, i);
        }
        // Nothing is left after the prefix, for example "L!C!N" or a string that is only a SMARTS
        // part.
        if (k == v.length()) return; //all v string was an atom list or "str" string

        if (k > 0) {
            v = v.substring(k + 1);
        }
        StringTokenizer st = new StringTokenizer(v, ";");
        while (st.hasMoreTokens()) {
            String arg = st.nextToken();
            i = 0;
            // The key is the leading run of characters before the first '*', '-', '+' or digit.
            // For example, "rb2" gives key "rb" and argument 2.
            while (i < arg.length()) {
                char c = arg.charAt(i);
                if (c == '*' || c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                    break;
                }
                i++;
            }
            String k1 = arg.substring(0, i);
            int k2 = 0;
            // Special forms: "s-1" and "rb-1" store 0, while "s*" and "rb*" store -2. Every other
            // argument must parse as an int or the whole read fails.
            if (arg.equals("s-1") || arg.equals("rb-1")) {
                k2 = 0;
            } else if (arg.equals("s*") || arg.equals("rb*")) {
                k2 = -2;
            } else {
                try {
                    k2 = Integer.parseInt(arg.substring(i));
                } catch (NumberFormatException nfe) {
                    throw new MolFormatException("SMARTS or MDL property does not have an integer argument");
                }
            }
            if (k1.equals("v")) {
                a.setValenceProp(k2);
            } else if (k1.equals("a")) {
                // Any "a" value of 2 or more is stored as -1. For example, "a3" is stored as a =
                // -1, while "a0" and "a1" are kept.
                if (k2 >= 2) {
                    k2 = -1;
                }
                a.setQProp("a", k2);
            } else {
                a.setQProp(k1, k2);
            }
        }//next substring
    }

    /**
     * Reads property string value and remove escapes and surrounding single quotes, if present.
     *
     * @param a Atom whose propertyfrom we read
     * @param sv property string value
     * @return unescaped property string value
     */
    static String getUnescapedProperty(MolAtom a, String sv) {
        // Returns null for "0" so callers leave the property unset, and an empty string for ".".
        String s = sv;
        String ret = null;
        if (!s.equals("0")) {
            // Surrounding single quotes are only stripped for atno 131 (the value "A:" query props
            // set) and only when something lies between them. A bare "''" is unescaped as it is.
            if (a.getAtno() == 131 && s.length() > 2 && s.charAt(0) == '\'' && s.endsWith("'")) {
                s = s.substring(1, s.length() - 1);
                ret = EncodingUtil.unescape(s);
            } else if (s.equals(".")) {
                ret = "";
            } else {
                ret = EncodingUtil.unescape(s);
            }
        }
        return ret;
    }

    /**
     * Attribute Name: mrvExtraLabel
     *
     * @param a                    Atom whose mrvExtraLabel property we would like to set
     * @param mrvExtraLabelValue the value of mrvExtraLabel property
     */
    public static void setAtomExtraLabel(MolAtom a, String mrvExtraLabelValue) {
        String s = getUnescapedProperty(a, mrvExtraLabelValue);
        if (s != null) {
            a.setExtraLabel(s);
        }
    }

    /**
     * Attribute Name: mrvAlias
     *
     * @param a              Atom whose mrvAlias property we would like to set
     * @param mrvAliasValues the values of mrvAlias property
     */
    public static void setAtomAlias(MolAtom a, String mrvAliasValues) {
        String s = getUnescapedProperty(a, mrvAliasValues);
        if (s != null) {
            a.setAliasstr(s);
        }
    }

    /**
     * Attribute Name: mrvPseudo
     *
     * @param a           MolAtom whose pseudoAtom property (atno) we would like to set
     * @param mrvPseudo   the mrvPseudo property
     */
    public static void setPseudoAtomName(MolAtom a,
                                         String mrvPseudo) {
        String s = mrvPseudo;
        // "0" leaves the atom untouched; any other value turns it into atno 136 with the name as
        // its alias, where "." means an empty name.
        if (!s.equals("0")) {
            a.setAtno(136);
            a.setAliasstr(s.equals(".") ? "" : EncodingUtil.unescape(s));
        }
    }


    /**
     * Attribute Name: mrvLinkNodeRep
     *
     * @param a               Atom whose mrvLinkNodeRep property we would like to set
     * @param mrvLinkNodeRep the values of mrvLinkNodeRep property
     */
    public static void setLinkNodeRep(MolAtom a, String mrvLinkNodeRep) {
        // "min-max" sets both bounds, and a single number sets max with min left at 1. For
        // example, "1-4" gives 1..4, and "3" gives 1..3.
        int i = mrvLinkNodeRep.indexOf('-');
        int min = 1;
        int max = 1;
        // A dash at index 0 is part of a negative single value, not a range separator.
        if (i > 0) {
            min = Integer.parseInt(mrvLinkNodeRep.substring(0, i));
            max = Integer.parseInt(mrvLinkNodeRep.substring(i + 1));
        } else {
            max = Integer.parseInt(mrvLinkNodeRep);
        }
        a.setMinRepetitions(min);
        a.setMaxRepetitions(max);
    }

    /**
     * Attribute Name: mrvAtomIdentifier
     *
     * @param mol       the Molecule to create the atoms in
     * @param data       the object which holds the identifier-atom pairs and vice-versa
     * @param mrvAtomIdentifier the values of mrvAtomIdentifier property
     * @return the number of atoms created
     */
    public static int readAtomIdentifiers(Molecule mol, ParsedData data,
                                                 String mrvAtomIdentifier) {
        // Each token gets a fresh placeholder atom at index n, so later bonds and attributes can
        // refer to identifiers before the atom's other data is read. The count returned is the
        // number of tokens.
        StringTokenizer st = new StringTokenizer(mrvAtomIdentifier);
        int n = 0;
        //create placeholder atoms with identifiers to allow for forward references
        Map atomsById = data.atomsById;
        Map idsByAtom = data.idsByAtom;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            MolAtom a = mol.reuseAtom(6, n);
            atomsById.put(s, a);
            idsByAtom.put(a,s);
            n++;
        }
        return n;
    }

    /**
     * Attribute Name: isSelected
     *
     * @param mol        the Molecule whose selection states we would like to set.
     * @param isSelected the property  value of  isSelected attribute
     */
    public static void readIsSelected(Molecule mol, String isSelected)
            throws MolFormatException {
        // Each token applies to the atom at the same position. More tokens than atoms raises
        // MolFormatException; fewer tokens leave the remaining atoms unchanged. The other per-atom
        // readers below follow the same rule.
        StringTokenizer st = new StringTokenizer(isSelected);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // Any token other than "true" deselects.
                if (s.equals("true")) {
                    mol.getAtom(i).setSelected(true);
                } else {
                    mol.getAtom(i).setSelected(false);
                }
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute isSelected", ex);
        }
    }

    /**
     * Attribute Name: elementType
     *
     * @param mol         the Molecule whose atoms we would like to set the element type (atno)
     * @param elementType element type values in string format
     */
    public static void readElementTypes(Molecule mol, String elementType)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(elementType);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setElementType(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute elementType", ex);
        }
    }

    /**
     * Attribute Name: leavingGroupAtom
     *
     * @param mol        the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param leavingGroupAtom leavingGroupAtom values in string format
     * @param data       the object which holds the identifier-atom pairs and vice-versa
     */
    public static void readLeavingAtom(Molecule mol, String leavingGroupAtom,
                                       ParsedData data) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(leavingGroupAtom);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                // Only the token "l" converts the atom; any other token just advances to the next
                // atom.
                if (st.nextToken().equals("l")) { //leaving atom
                    setLeavingGroupAtom(mol.getAtom(i), mol, data);
                }
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute leavingGroupAtom", ex);
        }
    }

    /**
     * Attribute Name: rgroupRef
     *
     * @param mol       the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param rgroupRef rgroupRef values in string format
     * @return boolean array, which can be used to select already processed atoms
     */
    public static boolean[] readRgroupReferences(Molecule mol,
                                                              String rgroupRef) throws MolFormatException {
        // The array is sized to the atom count at entry. Extra tokens overflow it and are reported
        // through the IndexOutOfBoundsException handler.
        boolean[] rgroupseldone = new boolean[mol.getAtomCount()];
        StringTokenizer st = new StringTokenizer(rgroupRef);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                rgroupseldone[i] = AtomReader.setAtomRgroupRef(mol.getAtom(i), s, true);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute rgroupRef", ex);
        }
        return rgroupseldone;
    }

    /**
     * Attribute Name: attachmentPoint
     *
     * @param mol             the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param attachmentPoint attachmentPoint values in string format
     */
    public static void readAttachmentPoints(Molecule mol, String attachmentPoint) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(attachmentPoint);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomAttach(mol.getAtom(i), s, mol);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute attachmentPoint or sgroupAttachmentPoint", ex);
        }
    }

    /**
     * Attribute Name: attachmentOrder
     *
     * @param mol             the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param attachmentOrder attachmentOrder values in string format
     */
    public static void readAttachmentOrders(Molecule mol, String attachmentOrder) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(attachmentOrder);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int attachnum = Integer.valueOf(s);                
                mol.getAtom(i).setRgroupAttachmentPointOrder(attachnum);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute attachmentOrder", ex);

        }
    }

    /**
     * Attribute Name: isotop
     *
     * @param mol     the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param isotope isotope values in string format
     */
    public static void readIsotopes(Molecule mol, String isotope) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(isotope);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // A non-numeric token ends the pass without an error; the remaining atoms keep
                // their mass numbers.
                int j = Integer.parseInt(s);
                mol.getAtom(i).setMassno(j);
                i++;
            }
        } catch (NumberFormatException ex) {
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute isotope", ex);
        }
    }

    /**
     * Attribute Name: formalCharge
     *
     * @param mol          the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param formalCharge formalCharge values in string format
     */
    public static void readFormalCharges(Molecule mol, String formalCharge) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(formalCharge);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // A leading '+' is removed before parsing, so "+1" and "1" both give a charge of
                // 1.
                if (s.charAt(0) == '+') {
                    s = s.substring(1);
                }
                // A non-numeric token ends the pass without an error; the remaining atoms keep
                // their charges.
                int j = Integer.parseInt(s);
                mol.getAtom(i).setCharge(j);
                i++;
            }
        } catch (NumberFormatException ex) {
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute formalCharge", ex);
        }
    }

    /**
     * Sets charges to 0.
     *
     * @param mol the Molecule whose atoms we would like to set the connectivity table peroperties
     */
    public static void initCharges(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setCharge(0);
        }
    }

    /**
     * Attribute Name: hydrogenCount
     *
     * @param mol           the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param implicitAtoms The list of storing who we would like to set Hydrogen properties.
     * @param hydrogenCount hydrogenCount values in string format
     */
    public static void readHydrogenCounts(Molecule mol, Set<MolAtom> implicitAtoms,
                                          String hydrogenCount) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(hydrogenCount);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // A non-numeric token ends the whole pass without an error; atoms from that index
                // on keep their previous counts.
                int j = Integer.parseInt(s);
                MolAtom a = mol.getAtom(i);
                // The file gives the total hydrogen count, so explicit hydrogens must already be
                // bonded before this runs. For example, a count of 3 with one explicit H gives 2
                // implicit.
                a.setImplicitHcount(j - a.getExplicitHcount());
                implicitAtoms.add(a);
                i++;
            }
        } catch (NumberFormatException ex) {
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute hydrogenCount", ex);
        }
    }

    /**
     * Attribute Name: mrvValence
     *
     * @param mol          the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param mrvValence values in string format
     */
    public static void readMrvValences(Molecule mol, String mrvValence) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvValence);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // A "-" token skips that atom but still advances the index.
                if (!s.equals("-")) {
                    int j = Integer.parseInt(s);
                    mol.getAtom(i).setValenceProp(j);
                }
                i++;
            }
        } catch (NumberFormatException ex) {
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvValence", ex);
        }
    }

    /**
     * Attribute Name: residueType
     *
     * @param mol         the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param residueType residueType values in string format
     */
    public static void readResidueTypes(Molecule mol, String residueType) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(residueType);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setResidueType(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute residueType", ex);
        }
    }

    /**
     * Attribute Name: residueId
     *
     * @param mol       the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param seqhash   map from residue identifiers to sequence numbers
     * @param residueId residueId values in string format
     */
    public static void readResidueIdentifiers(Molecule mol,
                                              Map<String, Integer> seqhash, String residueId)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(residueId);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setResidueSeq(mol.getAtom(i), s, seqhash);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute residueId", ex);
        }
    }


    /**
     * Attribute Name: residueAtomName
     *
     * @param mol             the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param residueAtomName residueAtomName values in string format
     */
    public static void readResidueAtomNames(Molecule mol,
                                            String residueAtomName) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(residueAtomName);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setResidueAtomId(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute residueAtomName", ex);
        }
    }

    /**
     * Attribute Name: mrvMap
     *
     * @param mol    the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param mrvMap mrvMap values in string format
     */
    public static void readMrvMappings(Molecule mol, String mrvMap) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvMap);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // A non-numeric token ends the pass without an error; the remaining atoms keep
                // their maps.
                int k = Integer.parseInt(s);
                mol.getAtom(i).setAtomMap(k);
                i++;
            }
        } catch (NumberFormatException ex) {
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvMap", ex);
        }
    }

    /**
     * Attribute Name:reactionStereo
     *
     * @param mol            the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param reactionStereo reactionStereo values in string format
     */
    public static void readReactionStereos(Molecule mol, String reactionStereo)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(reactionStereo);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomRxnStereo(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute reactionStereo", ex);
        }
    }

    /**
     * Attribute Name: mrvStereoGroup
     *
     * @param mol            the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param mrvStereoGroup mrvStereoGroup values in string format
     */
    public static void readMrvStereoGroups(Molecule mol, String mrvStereoGroup)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvStereoGroup);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomStereoGroup(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvStereoGroup", ex);
        }
    }

    /**
     * Attribute Name: mrvSpecIsotopeSymbolPreferred
     *
     * @param mol                       the Molecule whose atoms we would like to set the connectivity table peroperties
     * @param mrvSpecIsotopeSymbolPreferred mrvSpecIsotopeSymbolPreferred values in string format
     */
    public static void readMrvSpecIsotopes(Molecule mol, String mrvSpecIsotopeSymbolPreferred)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvSpecIsotopeSymbolPreferred);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setSpecIsotopeSymbolPreferred(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSpecIsotopeSymbolPreferred", ex);
        }
    }

    /**
     * Attribute Name: radical
     *
     * @param mol      the Molecule whose atoms we would like to set
     * @param radicals radical values in string format
     */
    public static void readRadicals(Molecule mol, String radicals) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(radicals);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomRadical(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute radical", ex);
        }
    }

    /**
     * Attribute Name: lonePair
     *
     * @param mol        the Molecule whose atoms we would like to set
     * @param lonePairs lonePair values in string format
     */
    public static void readLonePairs(Molecule mol, String lonePairs) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(lonePairs);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                mol.getAtom(i).setElectronProp(Integer.valueOf(s));
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute lonePair", ex);
        }
    }

    /**
     * Attribute Name: mrvQueryProps
     *
     * @param mol       the Molecule whose atoms we would like to set
     * @param mrvQueryProps mrvQueryProps values in string format
     */
    public static void readMrvQueryProps(Molecule mol,
                                         String mrvQueryProps) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvQueryProps);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomQueryProps(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvQueryProps", ex);
        }
    }

    /**
     * Attribute Name: mrvAlias
     *
     * @param mol       the Molecule whose atoms we would like to set
     * @param mrvAliasValues mrvAlias values in string format
     */
    public static void readMrvAliasValues (Molecule mol,
                                           String mrvAliasValues)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvAliasValues);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomAlias(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvAlias", ex);
        }
    }

    /**
     * Attribute Name: mrvExtraLabel
     *
     * @param mol       the Molecule whose atoms we would like to set
     * @param mrvExtraLabel mrvExtraLabel values in string format
     */
    public static void readMrvExtraLabels(Molecule mol,
                                          String mrvExtraLabel)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvExtraLabel);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomExtraLabel(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvExtraLabel", ex);
        }
    }

    /**
     * Attribute Name: mrvPseudo
     *
     * @param mol      the Molecule whose atoms we would like to set
     * @param mrvPseudo mrvPseudo values in string format
     */
    public static void readMrvPseudos(Molecule mol, String mrvPseudo)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvPseudo);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setPseudoAtomName(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvPseudo", ex);
        }
    }

    /**
     * Attribute Name: mrvSetSeq
     *
     * @param mol     the Molecule whose atoms we would like to set peroperties
     * @param mrvSetSeq mrvSetSeq values in string format
     */
    public static void readMrvSetSeq(Molecule mol, String mrvSetSeq) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvSetSeq);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int k = Integer.parseInt(s);
                mol.getAtom(i).setSetSeq(k);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSetSeq", ex);
        }
    }

    /**
     * Attribute Name: mrvSetExtraLabelSeq
     *
     * @param mol     the Molecule whose atoms we would like to set peroperties
     * @param mrvSetExtraLabelSeq mrvSetExtraLabelSeq values in string format
     */
    public static void readMrvSetExtraLabelSeq(Molecule mol, String mrvSetExtraLabelSeq)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvSetExtraLabelSeq);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int k = Integer.parseInt(s);
                mol.getAtom(i).setExtraLabelSetSeq(k);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSetExtraLabelSeq", ex);
        }
    }

    /**
     * Attribute Name: mrvLinkNodeRep
     *
     * @param mol             the Molecule whose atoms we would like to set peroperties
     * @param mrvLinkNodeRep mrvLinkNodeRep values in string format
     */
    public static void readMrvLinkNodeRepetitions(Molecule mol, String mrvLinkNodeRep)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(mrvLinkNodeRep);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setLinkNodeRep(mol.getAtom(i), s);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvLinkNodeRep", ex);
        }
    }

    /**
     * Attribute Name: mrvLinkNodeOut
     *
     * @param mol             the Molecule whose atoms we would like to set peroperties
     * @param mrvLinkNodeOut mrvLinkNodeOut values in string format
     * @param dataholder          if hasaqpv true then there is at least 1 atom property hash filled up
     */
    public static boolean readMrvLinkNodeOutValues(Molecule mol, String mrvLinkNodeOut, boolean dataholder)
            throws MolFormatException {
        // The flag is threaded through every atom; pass the result to setLinkNodeOuters as its
        // undone argument.
        boolean hasaqpv = dataholder;
        StringTokenizer st = new StringTokenizer(mrvLinkNodeOut);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                hasaqpv = storeLinkNodeOuters(mol.getAtom(i), s, hasaqpv);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvLinkNodeOut", ex);
        }
        return hasaqpv;
    }

    /**
     * Reads one coordinate of the atoms.
     *
     * @param mol         the Molecule whose atoms we would like to set coordinates
     * @param dim         the current dimension
     * @param dimension   the dimension of the coordinate attribute
     * @param coord       0 for x, 1 for y, otherwise z
     * @param coordinates coordinate values in string format
     * @return the resulting dimension
     */
    public static int readCoordinates(Molecule mol, int dim, int dimension, int coord, String coordinates)
            throws MolFormatException {
        // The dimension only grows. A 2D attribute raises it to 2, a 3D attribute always sets 3,
        // and a 2D attribute after 3D keeps 3.
        if (dimension == 2 && dim < 2) {
            dim = 2;
        } else if (dimension == 3) {
            dim = 3;
        }
        StringTokenizer st = new StringTokenizer(coordinates);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String dx = st.nextToken();
                MolAtom a = mol.getAtom(i);
                try {
                    double v = Double.valueOf(dx);
                    if (coord == 0) {
                        a.setX(v);
                    } else if (coord == 1) {
                        a.setY(v);
                    } else {
                        a.setZ(v);
                    }
                } catch (NumberFormatException nex) {
                }
                // non-numeric values leave the coordinate unchanged
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in atom coordinate attributes", ex);
        }
        return dim;
    }

    /**
     * Must run after all atoms and bonds are read, because getLigandIndex searches the atom's
     * current neighbours. The temporary query properties are removed once they are resolved.
     */
    public static void setLinkNodeOuters(Molecule mol, ParsedData data, boolean undone) throws MolFormatException {
        try {
            if (undone) {
                int natoms = mol.getAtomCount();
                for (int i = 0; i < natoms; i++) {
                    MolAtom a = mol.getAtom(i);
                    Object ref = a.getQProp("LINKNODE_OUTER0");
                    if (ref != null) {
                        a.setLinkNodeOuterAtom(0, a.getLigandIndex(data.atomsById.get(ref)));
                        a.setQProp("LINKNODE_OUTER0", null);
                    }
                    ref = a.getQProp("LINKNODE_OUTER1");
                    if (ref != null) {
                        a.setLinkNodeOuterAtom(1, a.getLigandIndex(data.atomsById.get(ref)));
                        a.setQProp("LINKNODE_OUTER1", null);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in link node outer information", ex);
        }
    }

    public static void processLigandOrderHash(Molecule mol, ParsedData data) throws MolFormatException {
        try {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                // Only atoms with atno 134 (the value "R" maps to) take a ligand order. Positions
                // start at 1 in the order the identifiers are listed.
                if (a.getAtno() == 134) {
                    String sref = data.ligandOrderRefs.get(a);
                    if (sref != null && sref.length() > 0) {
                        StringTokenizer st = new StringTokenizer(sref);
                        int n = 1;
                        while (st.hasMoreTokens()) {
                            sref = st.nextToken();
                            a.setLigandOrder(n, data.atomsById.get(sref));
                            n++;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in ligand order information", ex);
        }
    }

    public static void setAtomParities(MoleculeGraph mol, ParsedData data) throws MolFormatException {
        Map p = data.parityRefs;
        Map h = data.atomsById;
        try {
            for (MolAtom a : (Set<MolAtom>)p.keySet()) {
                String[] refs = (String[]) p.get(a);
                // The refs array carries one extra last slot holding the parity (see
                // getRefsArray), so four references give four ligand indexes and refs[4] is the
                // parity.
                int[] refarr = new int[refs.length - 1];
                for (int i = 0; i < refarr.length; i++) {
                    refarr[i] = a.getLigandIndex((MolAtom) h.get(refs[i]));
                }
                int par = Integer.valueOf(refs[refarr.length]);
                // A parity of -1 in the file is read as 2 before the sign correction, so both
                // forms give the same result.
                par = involveParitySign(refarr, par == -1 ? 2 : par);
                mol.setParity(mol.indexOf(a), par);
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException("Reference to non-existing atom index in input in atom parity information", ex);
        }
    }

    /**
     * Multiplies atom parity of a triplet
     *
     * @param refarr4 the ligand indexes of the referenced atoms
     * @param parity  the parity value read
     * @return possibly multiplied atom parity
     */
    private static int involveParitySign(int[] refarr4, int parity) {
        // The sign stays 0 unless exactly three or four references were given, so any other count
        // clears the parity.
        int sign = 0;
        if (refarr4.length == 3) {
            //3 neighbours + implicit H case
            sign = MolAtom.paritySign(refarr4[0], refarr4[1], refarr4[2], Integer.MAX_VALUE);
        } else if (refarr4.length == 4) {
            //4 neighbours
            sign = MolAtom.paritySign(refarr4[0], refarr4[1], refarr4[2], refarr4[3]);
        }
        if (sign == 0) {
            parity = 0;
        } else if (sign == -1) {
            // A sign of -1 means the file's reference order is an odd permutation of the ligand
            // order. The low two bits are then swapped and higher bits are kept. For example, 2
            // becomes 1, and 6 (binary 110) becomes 5 (binary 101); 0 and 3 pass through
            // unchanged.
            if ((parity & 3) == 2) {
                parity = (parity & ~2) | 1;
            } else if ((parity & 3) == 1) {
                parity = (parity & ~1) | 2;
            }
        }
        return parity;
    }


    /**
     * Sets an atom to a leaving group atom.
     *
     * @param a    the Atom which we would like to set to leaving group
     * @param mol  the Molecule the atom belongs to.
     * @param data the object which holds the identifier-atom pairs and vice-versa
     */
    public static void setLeavingGroupAtom(MolAtom a, Molecule mol,
                                           ParsedData data) {
        // The identifier is fetched before the maps are rewired. The replacement takes the same
        // index and atno, so later identifier lookups yield the leaving group atom.
        String id = data.idsByAtom.get(a);
        final LeavingGroupAtom lga = SuperatomSgroupUtil.createLeavingGroupAtom(a.getAtno());
        mol.setAtom(mol.indexOf(a), lga);
        data.idsByAtom.remove(a);
        data.atomsById.remove(id);
        data.idsByAtom.put(lga, id);
        data.atomsById.put(id,lga);
    }

}
