/*
 * Parses an export spec of the form "format:options" in open, keeping the format and the option
 * flags (aromatize, hydrogenize, addNumbering) that subclasses read while implementing convert.
 * The preconvert family turns those flags into a modified clone of the molecule, applying in a
 * fixed order: property flattening, hydrogen change, (de)aromatization, S-group expansion,
 * numbering and implicit-H data groups. Option descriptors come from a resource bundle, where
 * format-specific keys take precedence over generic ones. The shared stringBuffer and the append
 * helpers build fixed-width column output. open must run before convert, because open resets the
 * flags and then sets them from the spec.
 */
package beldetia.marvin.io;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Abstract base class for classes responsible for low level molecular
 * information exporting.
 *
 */
public abstract class MolExportModule {
    private String format;
    private String options;
    /**
     * Set by '+' or '-' in parseOption and cleared by separators consumed there; it decides
     * whether 'a' and 'H' mean add (0 or +1) or remove (-1).
     */
    private int optionSign = 0; // -1, 0 or +1

    protected StringBuffer stringBuffer = new StringBuffer();
    /**
     * Zero means untouched; a positive value v is passed to aromatize(v - 1) and a negative one to
     * dearomatize(-v - 1). For example, "a" gives 3, so aromatize(2) is called, while "-a" gives
     * -1, so dearomatize(0) is called.
     */
    protected int aromatize = 0;
    /**
     * Set to +1 by "H" or "+H", which adds hydrogens, and to -1 by "-H", which removes them.
     */
    protected int hydrogenize = 0;
    protected boolean addNumbering = false;
    private String encoding = null;
    
    public final OptionDescriptor[] getOptionDescriptors(String format) {
        List<OptionDescriptor> list = new ArrayList<OptionDescriptor>();
        // Passing null options makes every option named under the bundle's "options" key become a
        // descriptor.
        getOptionDescriptors(format, null, list);
        OptionDescriptor[] uods = new OptionDescriptor[list.size()];
        list.toArray(uods);
        return uods;
    }

    protected void getOptionDescriptors(String format, String options,
            List<OptionDescriptor> list) {
        // The bundle is looked up under this base class's name, so each format finds its options
        // through format-prefixed keys in that bundle.
        ResourceBundle bundle = LocaleUtil.getResourceBundle(MolExportModule.class.getName(), null);
        getOptionDescriptors(bundle, format, options, list);
    }
    
    /**
     * Initializes the exporter.
     *
     * @param  spec specifies the desired output format and
     *              options of that format.
     *
     * @exception MolExportException if there is syntax error in the spec.
     */
    public Object open(String spec) throws MolExportException {
        return open(spec, null);
    }
    
    /**
     * Initializes the exporter.
     *
     * @param  spec specifies the desired output format and
     *              options of that format.
     *
     * @exception MolExportException if there is syntax error in the spec.
     */
    public Object open(String spec, MPropertyContainer mpc) throws MolExportException {
        // Clears the flags, so a spec from an earlier open does not carry over when the exporter
        // is reopened.
        aromatize = hydrogenize = 0;
        addNumbering = false;
        if (spec != null) {
            // Only the first colon splits the spec. For example, "SMILES:a-H" gives format
            // "smiles" and options "a-H", kept with their case.
            int cx = spec.indexOf(':');
            if (cx >= 0) {
                format = spec.substring(0, cx).toLowerCase();
                options = spec.substring(cx + 1);
                optionSign = 0; // clear

                int i = 0;
                // Each pass skips at most one leading separator and then requires parseOption to
                // advance. A separator at the very end, as in "a,", throws "No more options".
                while (i < options.length()) {
                    // The separator skipped here does not reset optionSign; only separators
                    // consumed inside parseOption do. So in "-a,H" the 'H' still sees the minus
                    // sign.
                    if (" ,\n\r\t".indexOf(options.substring(i, i + 1)) >= 0) {
                        if (++i >= options.length())
                            throw new IllegalArgumentException("No more options");
                    }
                    int j = parseOption(options, i);
                    // parseOption returns its start index when it recognizes nothing, so an
                    // unrecognized option stops parsing with an IllegalArgumentException rather
                    // than a MolExportException.
                    if (j == i)
                        throw new IllegalArgumentException("Unknown option(s) \"" + options.substring(i) + '"');
                    i = j;
                }

            } else {
                // Without a colon the whole spec is the format, and all flags keep the values
                // reset above.
                format = spec.toLowerCase();
                options = null;
            }
        } else {
            format = null;
            options = null;
        }
        return null;
    }

    /**
     * Exports the given molecule.
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Ends the exporting.
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Returns the string describing the format and
     * options of exporting.
     */
    public final String getFormat() {
        return format;
    }
    
    protected final String getOptions(){
        return options;
    }

    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Whether the data exported from sequential molecules may influence each
     * other
     */
    public boolean isCleanable() {
        return true;
    }
    
    public static boolean isImplicitHcountImportant(MolAtom atom) {
        // Only atoms with exactly one implicit hydrogen can qualify; every other count returns
        // false at once.
        if (atom.getImplicitHcount() != 1)
            return false;

        int atno = atom.getAtno();
        int chg = atom.getCharge();
        if (atno == 16 && chg == 0 && atom.getValence() == 4)
            return true;

        if (!atom.hasAromaticBond())
            return false;

        // Squaring the charge folds +1 and -1 into one branch. For example, O with charge -1 gives
        // chg2 = 1 and then returns chg == 1, which is false.
        int chg2 = chg * chg;
        if (chg2 == 0) {
            switch (atno) {
            case 7:
            case 15:
            case 5:
            case 33:
                return true;
            default:
                return false;
            }
        } else if (chg2 == 1) {
            if (atno == 6)
                return true;
            if (atno == 8 || atno == 16)
                return chg == 1;
        }

        return false;
    }
    
    public boolean isImplicitHcountImportant(MoleculeGraph mol){
        // True as soon as one atom qualifies; a molecule with no atoms gives false.
        for (int i = 0, lim = mol.getAtomCount(); i < lim; ++i) {
            if (isImplicitHcountImportant(mol.getAtom(i)))
                return true;
        }
        return false;
    }
    
    public String setEncoding(String options, String defaultEncoding){
        // The first array element holds the encoding. The default encoding is used only when the
        // options name none. When neither gives one, the stored encoding is left unchanged. The
        // caller receives the second element.
        String[] enc = MFileFormatUtil.getEncodingFromOptions(options);
        if (enc[0] == null && defaultEncoding != null)
            enc[0] = Encoding.canonicalName(defaultEncoding);
        if (enc[0] != null)
            encoding = enc[0];
        return enc[1];
    }
    
    public String getEncoding(){
        return encoding;
    }

    /**
     * Consumes signs, 'a' variants, 'H', "+numbering" and separators starting at i, and returns
     * the index just after the first real option. If it reaches the end, or meets an unrecognized
     * character, before any option, it returns start. A lone trailing "-" is therefore reported as
     * unknown, although optionSign has already been changed.
     */
    protected int parseOption(String options, int i) throws IllegalArgumentException {
        int start = i;
        int ktarend;
        while (i < options.length()) {
            char c = options.charAt(i);
            if (c == '+') {
                ++i;
                optionSign = 1;

            } else if (c == '-') {
                ++i;
                optionSign = -1;

            } else if (c == 'a') {
                aromatize = optionSign >= 0 ? 1 : -1;

                // "a_" introduces a named variant. Because nextOpt matches prefixes, the longer
                // names "a_daylight" and "a_huckel_ex" must be tested before "a_day" and
                // "a_huckel".
                if (options.length() > i + 1) {
                    if (options.charAt(i + 1) == '_') {
                        // aromatization variants
                        ktarend = nextOpt(options, i, "a_beldetia");
                        if (ktarend > i) {
                            aromatize = 2;
                        } else if ((ktarend = nextOpt(options, i, "a_cx")) > i) {
                            aromatize = 2;
                        } else if ((ktarend = nextOpt(options, i, "a_bas")) > i) {
                            aromatize = 2;
                        } else if ((ktarend = nextOpt(options, i, "a_gen")) > i) {
                            // "a_gen" follows the sign: after '-' aromatize stays -1. The other
                            // variants overwrite it regardless of sign.
                            if (aromatize > 0)
                                aromatize = 3;
                        } else if ((ktarend = nextOpt(options, i, "a_loose")) > i) {
                            aromatize = 4;
                        } else if ((ktarend = nextOpt(options, i, "a_daylight")) > i) {
                            aromatize = 3;
                        } else if ((ktarend = nextOpt(options, i, "a_day")) > i) {
                            aromatize = 3;
                        } else if ((ktarend = nextOpt(options, i, "a_ambig")) > i) {
                            aromatize = 6;
                        } else if ((ktarend = nextOpt(options, i, "a_huckel_ex")) > i) {
                            aromatize = -3;
                        } else if ((ktarend = nextOpt(options, i, "a_huckel")) > i) {
                            aromatize = -2;
                        } else {
                            throw new IllegalArgumentException("Unknown aromatization option \"" +
                                    options.substring(i) + '"');
                        }
                        // Returns the index right after the matched variant name, so a following
                        // option needs no separator.
                        return ktarend;
                    } else {
                        // Plain "a" with a non-negative sign becomes 3; after '-' it stays -1.
                        if (aromatize > 0)
                            aromatize = 3;
                    }
                } else {
                    if (aromatize > 0)
                        aromatize = 3;
                }
                return i + 1;

            } else if (c == 'H') {
                hydrogenize = optionSign >= 0 ? 1 : -1;
                return i + 1;
            } else if (optionSign==1 && options.substring(i).startsWith("numbering")) { 
                addNumbering = true;
                return i+"numbering".length();  
            } else if (" ,\n\t".indexOf(c) >= 0) {
                // A separator met here drops the pending sign. For example, in "-a, H" the space
                // resets it, so H adds hydrogens.
                optionSign = 0;
                ++i;

            } else
                return start; // unknown option
        }
        return start;
    }

    static protected int nextOpt(String options, int i, String opt) {
        // Returns the index past opt on a prefix match and i otherwise, so callers test for a
        // result greater than i.
        if (options.substring(i).startsWith(opt))
            return i + opt.length();
        return i;
    }
    
    protected final int getOptionSign(){
        return optionSign;
    }

    /**
     * Reads a '+' or '-' char from <code>options</code> starting at <code>i</code>.
     *
     * @return the index of the first char that is not yet read or <code>i</code>.
     */
    protected int parseCharIfOptionSign(String options, int i) {
        // At the end of the string, or on any other character, nothing is consumed and optionSign
        // stays as it was.
        if (i >= options.length())
            return i;
        char c = options.charAt(i);
        if (c == '-' || c == '+') {
            optionSign = c == '+' ? 1 : -1;
            return i + 1;
        }
        return i;
    }
    
    /**
     * Overrides me to do some extra preconversion on this molecule
     * instead of the original (which can't be modified and must
     * be given!).
     * <p>
     * Please make sure to do "return preconvert(mol, true, 0, false);"
     *
     * @return the preconverted molecule
     */
    protected Molecule preconvert(Molecule mol) {
        // The default keeps S-group expansion on, with expand options 0 and without implicit-H
        // data.
        return preconvert(mol, true, 0, false);
    }
    
    /**
     * @see Molecule#expandSgroups(int)
     */
    protected final Molecule preconvert(Molecule mol, boolean expandSgroups) {
        return preconvert(mol, expandSgroups, 0, false);
    }

    /**
     * @param sgroupExpandopts see {@link Molecule#expandSgroups(int)}.
     * @param addImplicits true to keep implicit H count information
     */
    protected final Molecule preconvert(Molecule mol, boolean expandSgroups, int sgroupExpandopts, boolean addImplicits) {
        return (Molecule) preconvert((MoleculeGraph) mol, expandSgroups, sgroupExpandopts, addImplicits);
    }

    @Deprecated
    protected final MoleculeGraph preconvert(MoleculeGraph mol, boolean expandSgroups, int sgroupExpandopts, boolean addImplicits) {
        // First decides which S-group work is needed. Expansion is kept only if the molecule has
        // an expandable group, and graphs that are not Molecules never expand. With no S-groups at
        // all, the caller's expandSgroups value stays in force.
        boolean multipleSg = false, expanded = false;
        final boolean hierarchic = mol.properties().isHierarchic();
        if (expandSgroups) {            
            if (mol instanceof Molecule) {
                final Molecule molecule = (Molecule)mol;
                final int sgCount = molecule.getSgroupCount();
                if (sgCount != 0) {
                    // there is an expandable group that has to be exported in expanded form
                    expandSgroups = molecule.findExpandableSgroup() != null;

                    // Bit 1 also forces expansion for any unexpanded MultipleSgroup. The scan
                    // stops once expansion is chosen and marks groups in xstate 3 for the
                    // re-expansion branch below.
                    if ((sgroupExpandopts & 1) != 0) {
                        for (int s=0; !expandSgroups && s < sgCount; s++) {
                            final Sgroup sgroup   = molecule.getSgroup(s);
                            if (sgroup instanceof MultipleSgroup) {
                                if (!((MultipleSgroup)sgroup).isExpanded())
                                    expandSgroups = true;
                                multipleSg = true;
                            } else {
                                if (sgroup.getXState() == 3) {
                                    expanded = true;
                                }
                            }
                        }
                    }
                }
            } else {
                expandSgroups = false;
            }
        }
        
        // The molecule is cloned only when some change is pending or it has no document. Otherwise
        // the caller's own object comes back, so exporters must not modify the result.
        if ( aromatize   != 0 || 
             hydrogenize != 0 ||
             expandSgroups    || 
             multipleSg       || 
             expanded         || 
             addImplicits     ||
             addNumbering     ||
             hierarchic       ||
             mol.getDocument()==null 
           ) {
            
            final MDocument originalDoc = mol.getDocument();
            final int originalAtomCount = mol.getAtomCount();
            // Must be computed on the original, because it compares identity with the simplified
            // form of the original document's main molecule.
            final boolean simplified = isSimplified(originalDoc, mol);
            
            // clone
            mol = (originalDoc!=null) ? ((Molecule) mol).cloneMoleculeWithDocument() : mol.clone();
            
            
            if (mol.getDocument() == null) {
                // The constructor attaches the new document to the clone; the returned reference
                // is not needed.
                new MDocument(mol);
            }

            // Cloning must keep the atom count, so the simplified form can be taken from the copy.
            assert originalAtomCount == mol.getAtomCount();			
            
            // get the simplified version
            if (simplified) {
                mol = ((Molecule)mol).getSimplifiedMolecule();
            }
            
            if (hierarchic)
                mol.properties().flatten();
            
            // Hydrogens are changed before aromatization, so aromaticity is perceived on the final
            // hydrogen set.
            if (hydrogenize > 0)
                changeHydrogens(mol, false, 33);
            if (hydrogenize < 0)
                changeHydrogens(mol, true, 4128);
            
            if (aromatize > 0)
                mol.aromatize(aromatize - 1);
            else if (aromatize < 0)
                mol.dearomatize(-aromatize - 1);
            
            if (expandSgroups) {
                ((Molecule)mol).expandSgroups(sgroupExpandopts);
            } else if (multipleSg || expanded) {
                Molecule molecule = (Molecule)mol;
                molecule.setGUIContracted(true);
                Sgroup[] sgroups = molecule.getSortedSgroups();
                for (int s=0; s < sgroups.length; s++) {
                    final Sgroup sgroup = sgroups[s];
                    if (sgroup instanceof Expandable) {
                        final Expandable expandable = (Expandable)sgroup;
                        if (sgroup instanceof MultipleSgroup) {
                            expandable.expand(sgroupExpandopts); 
                            // Expanding changes the S-group list, so it is fetched again; the
                            // index s then continues in the new array.
                            sgroups = molecule.getSortedSgroups(); // expand modifies sgroup list
                        } else {
                            if (sgroup.getXState() == 2) {
                                expandable.expand(sgroupExpandopts | 4);
                                sgroup.setXState(3);                                
                            }
                        }
                    }
                }
            }
            
            if(addNumbering){
                if (mol instanceof Molecule){
                    ((IUPACNumberingIFace) MarvinModule.load("beldetia.marvin.io.formats.name.nameexport.IUPACNumbering"))
                            .numberMolecule((Molecule)mol, false);
                }
            }
            
            // Runs last, so the check sees the structure after hydrogen changes, aromatization and
            // expansion.
            if (mol instanceof Molecule && addImplicits && isImplicitHcountImportant((Molecule) mol))
                addImplicitHydrogenData((Molecule) mol);
            
        }
        return mol;
    }

    private void changeHydrogens(MoleculeGraph m, boolean dehydrogenize, int option) {
        HydrogenizeIface hyd = null;
        try {
            // The hydrogenize module is loaded by class name. A SecurityException is rethrown, but
            // any other loading failure is only printed and the hydrogen step is skipped.
            hyd = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hyd != null) {
            if (dehydrogenize)
                hyd.removeHAtoms(m, null, option);
            else
                hyd.addHAtoms(m, null, option);
        }
    }

    /**
     * True only when the molecule is the simplified form of its document's main molecule and not
     * that main molecule itself.
     */
    private static boolean isSimplified(final MDocument mdoc, final MoleculeGraph molecule){
        
        if (mdoc == null) {
            return false;
        }

        final MoleculeGraph m = mdoc.getMainMoleculeGraph();
        
        if (!(m instanceof Molecule) || m == molecule) {
            return false;
        }
        
        final Molecule sim = ((Molecule)m).getSimplifiedMolecule();
        return (sim == molecule);
    }
    
    private void addImplicitHydrogenData(Molecule mol) {
        for (int a = 0, lim = mol.getAtomCount(); a < lim; ++a) {
            final MolAtom atom = mol.getAtom(a);
            if (isImplicitHcountImportant(atom)) {
                // Records the total hydrogen count. For example, one implicit and no explicit
                // hydrogen gives "IMPL_H1".
                int hcount = atom.getNonQueryImplicitHcount() + atom.getExplicitHcount();
                addData(mol, atom, "MRV_IMPLICIT_H", "IMPL_H" + hcount);
            }
        }

        // Each R-group member is handled recursively in the same way.
        if (mol instanceof RgMolecule) {
            final RgMolecule rg = (RgMolecule) mol;
            for (int r = 0, rgrLim = rg.getRgroupCount(); r < rgrLim; ++r) {
                for (int m = 0, rgmLim = rg.getRgroupMemberCount(r); m < rgmLim; ++m) {
                    addImplicitHydrogenData(rg.getRgroupMember(r, m));
                }
            }
        }
    }

    protected void addData(Molecule mol, MolAtom atom, String fieldName,
            String fieldData) {
        // Creates a detached data group placed relative to its atom at offset 0,0; the atom
        // becomes its parent.
        DataSgroup sgroup = new DataSgroup(mol);
        sgroup.setFieldName(fieldName);
        sgroup.setData(fieldData);
        sgroup.setDataDetached(true);
        sgroup.setAbsolutePlacement(false);
        sgroup.setX(0d);
        sgroup.setY(0d);
        mol.setSgroupParent(atom, sgroup, true);
    }
    
    protected final void appendChars(int cnt, char ch) {
        // A count of zero or less appends nothing.
        while ((--cnt) >= 0)
            stringBuffer.append(ch);
    }

    /**
     * Writes exactly len characters: null is treated as empty, longer text is cut and shorter text
     * is padded with spaces. For example, "CH3" with len 5 gives "CH3  ".
     */
    protected final void appendLeft(String str, int len) {
        if (str == null)
            str = "";
        if (str.length() > len)
            str = str.substring(0, len);
        stringBuffer.append(str);
        appendChars(len - str.length(), ' ');
    }

    /**
     * Pads on the left but never truncates. For example, 42 with width 5 and ' ' gives "   42",
     * while 123456 gives "123456".
     */
    protected final void appendRight(String str, int len, char fillup) {
        appendChars(len - str.length(), fillup);
        stringBuffer.append(str);
    }

    protected final void appendRight(int value, int len, char fillup) {
        appendRight(String.valueOf(value), len, fillup);
    }
    
    /**
     * Reads the space-separated option names under "options". With null options every name becomes
     * a descriptor and null is returned. Otherwise only the requested names that exist become
     * descriptors, in request order, and the rest are returned space-joined. For example, a bundle
     * listing "a H" with requested "H x y" adds H and returns "x y".
     */
    protected static String getOptionDescriptors(ResourceBundle bundle,
            String format, String options, List<OptionDescriptor> list) {
        String opts = getString(bundle, format, "options");
        if (options != null) {
            StringTokenizer st = new StringTokenizer(opts);
            Set<String> exists = new HashSet<String>();
            while (st.hasMoreTokens())
                exists.add(st.nextToken());
            st = new StringTokenizer(options);
            StringBuffer sb = new StringBuffer();
            while (st.hasMoreTokens()) {
                String option = st.nextToken();
                if (exists.contains(option)) {
                    OptionDescriptor od = getOptionDescriptor(bundle, format, option);
                    list.add(od);
                } else {
                    if (sb.length() != 0)
                        sb.append(' ');
                    sb.append(option);
                }
            }
            return sb.toString();
        } else {
            StringTokenizer st = new StringTokenizer(opts);
            while (st.hasMoreTokens())
                list.add(getOptionDescriptor(bundle, format, st.nextToken()));
            return null;
        }
    }

    private static OptionDescriptor getOptionDescriptor(ResourceBundle bundle,
            String format, String option) {
        // Only the ".desc" key is required; a missing one propagates MissingResourceException. The
        // other keys default to null, or to type 0 for ".type".
        String object = "option." + option;
        String i18n = null;
        try {
            i18n = getString(bundle, format, object + ".inv");
        } catch (MissingResourceException e) {}
        String desc = getString(bundle, format, object + ".desc");
        int type = 0;
        try {
            String typeString = getString(bundle, format, object + ".type");
            type = OptionDescriptor.parseType(typeString);
        } catch (MissingResourceException e) {}
        String[] disable = null;
        try {
            String str = getString(bundle, format, object + ".disable");
            StringTokenizer st = new StringTokenizer(str);
            int sz = st.countTokens();
            disable = new String[sz];
            for (int i = 0; i < sz; ++i)
                disable[i] = st.nextToken();
        } catch (MissingResourceException e) {}
        String[] enable = null;
        try {
            String str = getString(bundle, format, object + ".enable");
            StringTokenizer st = new StringTokenizer(str);
            int sz = st.countTokens();
            enable = new String[sz];
            for (int i = 0; i < sz; ++i)
                enable[i] = st.nextToken();
        } catch (MissingResourceException e) {}
        String[] deselect = null;
        try {
            String str = getString(bundle, format, object + ".deselect");
            StringTokenizer st = new StringTokenizer(str);
            int sz = st.countTokens();
            deselect = new String[sz];
            for (int i = 0; i < sz; ++i)
                deselect[i] = st.nextToken();
        } catch (MissingResourceException e) {}
        return new OptionDescriptor(option, i18n, type, desc, disable, enable, deselect);
    }

    private static String getString(ResourceBundle bundle, String format, String key) {
        // The format-specific key "<format>.<key>" is tried first and the generic key second; if
        // both are missing, MissingResourceException is thrown.
        if (format != null) {
            String frm = formatKey(format);
            try {
                return bundle.getString(frm + "." + key);
            } catch (MissingResourceException e2) {}
        }
        return bundle.getString(key);
    }
    
    private static String formatKey(String format) {
        if (format != null) {
            // Cuts at the first space (only past position 0) and turns colons into underscores.
            // For example, "mol:V3 x" gives "mol_V3".
            int idx = format.indexOf(' ');
            if (idx > 0)
                format = format.substring(0, idx);
            return format.replaceAll(":", "_");
        }
        return null;
    }

    public void setGlobalGUIProperties(MPropertyContainer mpc){
        // The base class supports no GUI properties, so exporters that accept them must override
        // this.
        throw new UnsupportedOperationException("GUI properties can't be set in " + getFormat() + ".");
    }
}
