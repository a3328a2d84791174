/*
 * Converts molecules, reactions and R-group structures into molfile-family text: V2000 and V3000
 * connection tables, RXN blocks, R-group file records, and SD and RD file records. Everything is
 * built by appending to the inherited stringBuffer. parseOption and open set per-stream options:
 * coordinate scaling, the requested version, enhanced-stereo conversion, raw number output and
 * cleaning. convert runs preconvert, adjusts stereo, chooses between V2000 and V3000, adds helper
 * data S-groups, sends the structure to the reaction, R-group or plain molfile writers, and then
 * appends data fields. The writers share mutable instance fields: useBase64 switches writeIntField
 * and writeCoord between fixed-width decimal and compact 6-bit digits, coordScale scales every
 * coordinate, and lineStart with an auxiliary buffer lets flushWrapped wrap V3000 lines using
 * continuation marks.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.common.util.text.SimpleTeX;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.beldetia.version.VersionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolExport extends MolExportModule implements StereoConstants {
    /**
     * Indexed by Sgroup.getSubType(). The static block fills only indexes 1 to 3, and the writers
     * read the table only for a non-zero subtype, so slot 0 stays null.
     */
    private static final String[] SGROUP_SUBTYPES;
    /**
     * Indexed by Sgroup.getConnectivity(). The static block fills indexes 0 to 2 and leaves index
     * 3 null; the writers read the table only for a non-zero connectivity.
     */
    private static final String[] SGROUP_CONNECTIVITIES;
    /**
     * Digit alphabet for the compact encoding: entry i is the character written for the 6-bit
     * value i. writeIntField and writeCoord use it while useBase64 is on.
     */
    private static final char[] CHARS64;
    /**
     * Set by the P option. It makes writeFloat and appendFloat print Java's default double text
     * instead of the trimmed four-decimal form. open resets it for each stream.
     */
    private boolean useRawNumbers = false;
    /**
     * Mode switch read by writeIntField and writeCoord. writeCtabV2000 sets it for each atom line
     * and each bond line, then clears it before the remaining blocks. appendTimestamp also clears
     * it, so fields written after a header start out decimal.
     */
    private boolean useBase64;
    /**
     * Scratch buffer shared by the number formatters. formatFixed4 and formatTrimmed append to it
     * without clearing, so every caller empties it first and may add a sign or padding prefix that
     * ends up in the returned text.
     */
    private StringBuffer numberBuffer = new StringBuffer();
    /**
     * Captured once in the constructor and never refreshed by this class. Every timestamp this
     * instance writes therefore shows the moment the exporter was created, not the moment of
     * conversion.
     */
    private Calendar calendar;
    /**
     * Multiplier applied to every written coordinate, bracket point and data S-group position. The
     * b option fixes it; otherwise writeMolfile recomputes it for each connection table, and later
     * writers reuse whatever value is current.
     */
    private double coordScale;
    private boolean bondLengthSet;
    /**
     * True once V2, V3 or V3e appeared in the options. convert then keeps an explicit V2 request
     * instead of upgrading silently, and it throws when V3000 is required.
     */
    private boolean versionSpecified;
    private boolean useV3Option;
    /**
     * Version chosen by convert for the current record. getMolfileVersion maps it to 3 or 2, and
     * the S-group counting and writing code skips type 14 S-groups only while it is set.
     */
    private boolean v3Output;
    /**
     * Offset in stringBuffer where the current V3000 output line begins. flushWrapped measures the
     * line length from here and moves it whenever it starts a continuation line, so every V3000
     * line writer sets it before appending properties.
     */
    private int lineStart;
    /**
     * Set by V3ea or V3ec. convert then runs EnhStereoConverter, passing enhancedStereoAbs as true
     * for the a form. Unlike the version and scale flags, open does not reset these two.
     */
    private boolean enhancedStereoOption = false;
    private boolean enhancedStereoAbs = false;
    /**
     * Set by omitClean0D. It stops convert from cleaning zero-dimensional structures before V2000
     * output.
     */
    private boolean skipCleaning = false;
    /**
     * Set by the cc option. convert then calls stripEnhancedStereo on the working structure before
     * choosing the version.
     */
    private boolean removeEnhStereo = false;
    private final Logger logger = Logger.getLogger(MolExport.class.getName());
    
    public MolExport() {
        calendar = Calendar.getInstance();
    }
    
    @Override
    protected void getOptionDescriptors(String module, String param, List<OptionDescriptor> list) {
        super.getOptionDescriptors(null,null,list);
        getOptionDescriptors(LocaleUtil.getResourceBundle(MolExport.class.getName(),null),module,null,list);
    }

    @Override
    public Object open(String filename, MPropertyContainer options) throws MolExportException {
        // These five fields are reset before super.open for each new stream. The enhanced-stereo,
        // cleaning and cc flags keep their values from earlier calls.
        coordScale = 1;
        bondLengthSet = false;
        versionSpecified = false;
        useV3Option = false;
        useRawNumbers = false;
        super.open(filename,options);
        String format = getFormat();
        // For rdf and csrdf the returned header is the $RDFILE line followed by a $DATM line. The
        // $DATM line holds month/day/two-digit year and hour:minute, each zero-padded to two
        // digits from the captured calendar. Other formats get null.
        if (format != null && (format.equals("rdf") || format.equals("csrdf"))) {
            StringBuffer sb = stringBuffer;
            sb.setLength(0);
            sb.append("$RDFILE 1\n$DATM    ");
            appendRight(calendar.get(Calendar.MONTH)+1,2,'0');
            sb.append('/');
            appendRight(calendar.get(Calendar.DATE),2,'0');
            sb.append('/');
            appendRight(calendar.get(Calendar.YEAR)%100,2,'0');
            sb.append(' ');
            appendRight(calendar.get(Calendar.HOUR_OF_DAY),2,'0');
            sb.append(':');
            appendRight(calendar.get(Calendar.MINUTE),2,'0');
            sb.append('\n');
            return sb.toString();
        }
        return null;
    }
    
    @Override
    protected int parseOption(String options, int index) throws IllegalArgumentException {
        // Returns the index just past the consumed option, or index itself when nothing matched.
        // Inherited options are tried first, so they take precedence over every option tested
        // below.
        int count = super.parseOption(options,index);
        if (count != index) {
            return count;
        }
        char ch = options.charAt(index);
        // Consumes b plus any following run of digits and dots. For example, b3.08 gives 3.08/1.54
        // = 2.0, and b0 keeps the scale at 1.0. A run that does not parse, such as a bare b or
        // b1.2.3, throws NumberFormatException. The exception is caught, so the characters are
        // consumed but coordScale and bondLengthSet stay unchanged.
        if (ch == 'b') {
            count = index+1;
            while(count < options.length()) {
                ch = options.charAt(count);
                if ((ch >= '0' && ch <= '9') || ch == '.') {
                    count++;
                } else {
                    break;
                }
            }
            String coord = options.substring(index+1,count);
            try {
                double bondLength = Double.valueOf(coord).doubleValue();
                coordScale = bondLength == 0 ? 1.0 : bondLength/1.54;
                bondLengthSet = true;
            } catch(NumberFormatException nfe) {
                return count;
            }
            return count;
        }
        if ((count = nextOpt(options,index,"V2")) > index) {
            versionSpecified = true;
            useV3Option = false;
            return count;
        }
        // V3e is tested before V3 because the V3 test would otherwise match the start of V3ea or
        // V3ec and leave the suffix unparsed. The character after V3e must be a or c; any other
        // character, or the end of the option string, throws IllegalArgumentException.
        if ((count = nextOpt(options,index,"V3e")) > index) {
            versionSpecified = true;
            useV3Option = true;
            if (count < options.length()) {
                char c = options.charAt(count);
                if ( c != 'a' && c != 'c') {
                    throw new IllegalArgumentException("Illegal enhanced stereo conversion specified:" + c
                            + ", must be V3ec or V3ea.");
                } else {
                    enhancedStereoOption = true;
                    enhancedStereoAbs = (c == 'a'); 
                    return count + 1;
                }
            } else {
                throw new IllegalArgumentException("export option V3e requires an argument");
            }
        }            
        if ((count = nextOpt(options,index,"V3")) > index) {
            versionSpecified = true;
            useV3Option = true;  
            return count;
        }        
        // P is matched as a single character.
        if (ch == 'P') {
            useRawNumbers = true;
            return index + 1;
        }
        
        if ((count = nextOpt(options,index,"omitClean0D")) > index) {
            skipCleaning = true;  
            return count;
        }
        
        if ((count = nextOpt(options,index,"cc")) > index) {
            removeEnhStereo = true;  
            return count;
        }

        return index;
    }    
    
    /**
     * Appends a space-led RD registry tag built from the two-letter prefix and the rest of the
     * number; for example, MI123 gives " $MIREG 123". A number without one of the four prefixes
     * adds nothing. At most one branch fires, because a string has only one prefix.
     */
    private void appendRegNumber(String regno, StringBuffer sb) {
        if (regno.startsWith("RI")) {
            sb.append(" $RIREG " + regno.substring(2));
        } else if (regno.startsWith("RE")) {
            sb.append(" $REREG " +  regno.substring(2));
        }        
        if (regno.startsWith("MI")) {
            sb.append(" $MIREG " +  regno.substring(2));        
        } else if (regno.startsWith("ME")) {
            sb.append(" $MEREG " +  regno.substring(2));
        }         
    }    
    
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        stringBuffer.setLength(0);
        
        // Save the original mol for logging.
        Molecule original = mol;
        
        boolean clonewithcoords = true; 
        // All later steps work on chemobj, the value returned by preconvert. They add data
        // S-groups to it and may change its bond types.
        Molecule chemobj  = preconvert(mol,true,1,clonewithcoords);
        
        // The conversion runs before the version check, so stereo groups created here can make
        // isV3recommended ask for V3000.
        if (enhancedStereoOption) {
            EnhStereoConverter.convert(chemobj,enhancedStereoAbs);
        }
        
        // Stripping also happens before the version check. Once all stereo group types are
        // cleared, stereo groups alone can no longer push the output to V3000.
        if (removeEnhStereo) {
            stripEnhancedStereo(chemobj, original);
        }
        
        v3Output = useV3Option;
        // Worked cases: a structure with 1200 atoms and no version option is upgraded to V3000.
        // With V2 requested, the same structure throws, because isV3required holds. With V2
        // requested and only a stereo group present, a V2000 table is written, and writeCtabV2000
        // emits no stereo group lines.
        if (isV3recommended(chemobj) && !useV3Option) {
            // V2 option was used but some features are not possible in V2
            if (versionSpecified) {
               if (isV3required(chemobj)) {
                 throw new MolExportException("molecule cannot be represented in V2 format");
               }
            } else {
              //  Plain MDL export of big molecules works by upgrading automatically  
              v3Output = true;
            }              
        }
        
        // Runs only for zero-dimensional structures headed for V2000 output. V3000 output and the
        // omitClean0D option both skip it. Cleaner is called with dimension argument 2.
        if (!skipCleaning && chemobj.getDim() == 0 && !v3Output) {
            Cleaner.clean(chemobj,2,""); 
        }
        
        // Built from chemobj before the data S-groups below are added. The V2000 writer asks it
        // for simple-attachment atoms and the V3000 writer for multiple-attachment atoms.
        AttachmentConverter ac = new AttachmentConverter(chemobj);
        convertPageSettingsToData(chemobj);
        
        addImplicitHydrogenData(chemobj);
        // Coordinate bonds become data S-groups only for V2000. In V3000 output they stay bonds
        // with their original type.
        if (!v3Output) {
            convertCoordinateBondsToData(chemobj);
        } 
        addChargeOnGroupData(chemobj);
        
        RgMolecule rgmol = null;
        RxnMolecule rxnmol = null;
        String format = getFormat();
        if (format == null) {
            format = "mol";
        }
        // rgf and csrgf force the R-group file layout even for a plain molecule. Such a molecule
        // is copied by clonelesscopy into a fresh RgMolecule further below.
        boolean isRgf =     format.equals("rgf") || format.equals("csrgf");
        
        boolean useFormatRgf = isRgf;
        
        // Reactions, R-group structures and plain molecules take different paths. An RgMolecule
        // whose root is a reaction also sets rxnmol. An RgMolecule without R-groups is treated as
        // a plain molecule unless an rgf format was requested. An R-group reaction is upgraded to
        // V3000 when no version option was given.
        if (chemobj instanceof RxnMolecule) {
            rxnmol = (RxnMolecule)chemobj;
        } else if (chemobj instanceof RgMolecule) {
            rgmol = (RgMolecule)chemobj;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                rxnmol = (RxnMolecule)root;
            }            
            useFormatRgf |= (rgmol.getRgroupCount()!=0);
            if (!useFormatRgf) {
                // This molecule is not an R-group structure.
                rgmol = null;
            } else if (rxnmol != null && !versionSpecified){
                // No version option was used.
                v3Output = true; 
            }                
        } else if (useFormatRgf) {
            // create RgMolecule for R-group format
            rgmol = new RgMolecule();
            chemobj.clonelesscopy(rgmol);
        }
        
        boolean usedRDFile = false;
        
        boolean writeRecord = true;
        // RD records may start with the registry number. When $REGNO exists and the structure is
        // empty, or one of its valid properties has the structure or its root as its value, only a
        // reference line such as "$MIREG 123" is written and no structure follows. An unrecognised
        // prefix falls back to a full record.
        if (format.equals("rdf") || format.equals("csrdf")) {
            
            usedRDFile = true;
            StringBuffer sb = stringBuffer;
            String regNo = MPropHandler.convertToString(chemobj.properties(), "$REGNO");
                
            if (regNo != null) {
                Molecule root = null;
                if (chemobj instanceof RgMolecule) {
                    root = ((RgMolecule)chemobj).getRoot();
                }
               
                // Check if the molecule is an empty one.
                // If the molecule contains a property which points into itself
                // or to the owning molecule then the molecule is an empty one.
                MPropertyContainer properties = chemobj.properties();
                if (!chemobj.isEmpty()) {
                    for (int i = 0; i < properties.size() && writeRecord; i++) {
                        MProp prop = properties.get(properties.getKey(i));
                        if (properties.isValid(prop)) {
                            Object owner = prop.getPropValue();
                            if (owner == chemobj || owner == root) {
                                writeRecord = false;
                            }
                        }
                    }
                } else {
                    writeRecord = false;                    
                }
                
                if (!writeRecord) {
                    if (regNo.startsWith("MI")) {
                        sb.append("$MIREG ");
                    } else if (regNo.startsWith("ME")) {
                        sb.append("$MEREG ");
                    } else if (regNo.startsWith("RI")) {
                        sb.append("$RIREG ");
                    } else if (regNo.startsWith("RE")) {
                        sb.append("$REREG ");
                    } else {
                        writeRecord = true;
                    }
                }
                if (!writeRecord) {
                    sb.append(regNo.substring(2));
                    sb.append('\n');                    
                }
            }
            
            if (writeRecord) {
                // A full RD record opens with $RFMT for reactions or $MFMT otherwise, plus the
                // optional registry tag; for example, "$MFMT $MIREG 123".
                stringBuffer.append(rxnmol!=null ? "$RFMT" : "$MFMT");
                if (regNo != null) {
                    appendRegNumber(regNo,stringBuffer);
                }
                stringBuffer.append("\n");
            }
        }
        
        if (writeRecord) {
            // V3000 reactions go through writeRxnV3000, which also writes any R-groups. V2000
            // reactions in an R-group format go through writeSdfRecord with the reaction as root.
            // V2000 R-group structures also use writeSdfRecord. Everything else gets a header and
            // a molfile, and a V3000 RgMolecule writes its R-groups inside writeMolfile.
            if (rxnmol != null) {
                int V = getMolfileVersion();
                if (V == 3) {
                    writeRxnV3000(rxnmol,coordScale,rgmol,ac);
                } else if (useFormatRgf) {
                    writeSdfRecord(rgmol,format,ac);
                } else {
                    writeRxnV2000(rxnmol,format,ac);
                }
            } else if (rgmol != null && getMolfileVersion() < 3) {
                writeSdfRecord(rgmol,format,ac);
            } else {
                writeMolHeader(chemobj);
                writeMolfile(chemobj,format,ac);
            }
        }
        
        // Data fields follow the structure only for RD and SD formats. For SD, writeDataProperties
        // also appends the $$$$ terminator.
        if (usedRDFile || format.equals("sdf") || format.equals("cssdf")) {
            writeDataProperties(chemobj);
        }
        return stringBuffer.toString();
    }

    /**
     * Clears every atom's stereo group type and maps what it found onto the absolute-stereo flag.
     * Any type 1 atom sets the flag and any other non-zero type clears it. The clearing runs
     * second, so it wins when both kinds occur. For example, atom 0 with type 1 and atom 3 with
     * type 2 leave the flag false, and atoms 0 and 3 are logged.
     */
    private void stripEnhancedStereo(Molecule mol, Molecule original) throws MolExportException {
        boolean hasabs = false;
        boolean hasrelabs = false;        
        IntVector atomsWithERS = new IntVector(mol.getAtomCount());
        for (int i =0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int gt = a.getStereoGroupType();
            if (gt == 1) {
                hasabs = true;
                atomsWithERS.add(i);
            } else if (gt != 0) {
                hasrelabs = true;
                atomsWithERS.add(i);
            }
            a.setStereoGroupType(0);
        }
        
        if (hasabs) {
            mol.setAbsStereo(true);
        }
        
        if (hasrelabs) {
            mol.setAbsStereo(false);
        }
        
        // The warning lists the affected atom indexes and any change of the flag compared with the
        // original. It also includes the original exported by a new MolExport created with default
        // options.
        if (!atomsWithERS.isEmpty() && logger.isLoggable(Level.WARNING)) {
            StringBuilder message = new StringBuilder();
            message.append("The following atoms had enhanced stereo which "
                    + "was removed during mol v2000 export:\n");
            message.append(atomsWithERS.toString() + "\n");
            if (mol.isAbsStereo() != original.isAbsStereo()) {
                if (mol.isAbsStereo()) {
                    // a new CHIRAL flag was set
                    message.append("CHIRAL flag was set on the molecule.\n");
                } else {
                    // the CHIRAL flag was removed
                    message.append("CHIRAL flag was removed from the molecule.\n");
                }
            }

            message.append("The original molecule:\n");
            message.append(new MolExport().convert(original));
            logger.warning(message.toString());
        }
    }

    /**
     * Returns on the first MulticenterSgroup found in the top-level S-group array.
     */
    private static boolean hasMulticenterSgroup(Molecule mol) {
        boolean result = false;
        Sgroup[] sgroups  = mol.getSgroupArray(); 
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup) {
                result = true;
                break;
            }
        }
        return result;
    }  
    
    // Converts leaving group atoms to superatom S-groups labelled with the
    // atom symbol, its implicit hydrogens and the |CXN_LGRP marker.
    private void addImplicitHydrogenData(Molecule mol) {
        // Every leaving group atom must have a first ligand whose attach-parent S-group is a
        // SuperatomSgroup, because that cast is unconditional. The label counts the replacement
        // atom's implicit hydrogens after valenceCheck: one gives OH|CXN_LGRP for oxygen, two give
        // NH2|CXN_LGRP for nitrogen, and none leaves the bare symbol. The new S-groups are
        // collected and inserted together after the loop.
        List<SuperatomSgroup> leaveSgrList = new ArrayList<SuperatomSgroup>();
        MolAtom[] atoms = mol.getAtomArray();       
        for (MolAtom a : atoms) {
            if (a instanceof LeavingGroupAtom) {       
                LeavingGroupAtom leavingAtom = (LeavingGroupAtom)a;
                // Replace the leaving group atom with a plain atom
                MolAtom centeratom = SuperatomSgroupUtil.replaceLeavingGroupAtom((SuperatomSgroup)leavingAtom.getLigand(0).getAttachParentSgroup(),leavingAtom);
                SuperatomSgroup subst = new SuperatomSgroup(mol);
                String h = "";
                centeratom.valenceCheck();
                int ihc = centeratom.getImplicitHcount();
                if (ihc > 1){
                    h = "H"+ihc;
                } else if (ihc == 1){
                    h = "H";
                }
                subst.setSubscript(centeratom.getSymbol()+h+"|CXN_LGRP");
                mol.setSgroupParent(centeratom, subst, true);
                subst.calculateAttachmentPoints();
                leaveSgrList.add(subst);
            }
        }
        if (!leaveSgrList.isEmpty()){
            MoleculeUtil.insertSgroup(leaveSgrList,mol);
        }
    }

    protected int getMolfileVersion() {
        // Returns 3 when convert chose V3000 for the current record, otherwise 2. The value is
        // only meaningful after convert has set v3Output.
        return v3Output ? 3 : 2;
    }

    /**
     * True when V3000 is required, or when the structure has features the V2000 writer here does
     * not carry: stereo group types on any atom of the graph union, R-groups on a reaction root,
     * or R-group ids above 999. Such ids do not fit the three-character id field and are skipped
     * by the V2000 R-group writers.
     */
    private static boolean isV3recommended(Molecule mol) {
        if (isV3required(mol)) {
            return true;
        }
        
        MoleculeGraph mg = mol.getGraphUnion();
        MolAtom a;
        
        for(int i=0;i<mg.getAtomCount();i++) {
            a = mg.getAtom(i);
            if (a.getStereoGroupType()!= 0) {
                return true;
            }
        }
        
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            if (rgmol.getRoot() instanceof RxnMolecule && rgmol.getRgroupCount()!=0) {
                // Reaction R-group molecule.
                return true;
            }
            
            for(int i=0;i<rgmol.getRgroupCount();i++) {
                if (rgmol.getRgroupId(i) > 999) {
                    return true;
                }
            }
            mg = rgmol.getGraphUnion();
            for(int i=0;i<mg.getAtomCount();i++) {
                a = mg.getAtom(i);
                if (a.getAtno() == 134 && a.getRgroup() > 999) {
                    return true;
                }
            }
        }
        return false;
    }    
    
    private static boolean isV3required(Molecule mol) {
        // More than 999 atoms or bonds overflow the three-character counts fields of the V2000
        // counts line. Multicenter S-groups and hydrogen bonds also make V3000 mandatory here.
        if(mol.getAtomCount() > 999 || mol.getBondCount() > 999 || hasMulticenterSgroup(mol) || hasHydrogenBond(mol)) {
            return true;
        } 
        return false;
    }
    
    /**
     * Compares each bond type with the ordinal of BondType.HYDROGEN. Only the top-level bonds of
     * mol are checked, not the graph union.
     */
    private static boolean hasHydrogenBond(Molecule mol) {
        boolean hasHbond = false;
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() == BondType.HYDROGEN.ordinal()) {
                hasHbond = true;
                break;
            }
        }
        return hasHbond;
    }

    /**
     * Writes three header lines. The first is the name, with newlines escaped as backslash-n. The
     * second is the program line: two spaces, Mrv, the version code, a timestamp with a two-digit
     * year, the dimension digit followed by D, ten spaces and the optional energy field. The third
     * is the comment.
     */
    private void writeMolHeader(Molecule mol) {
        stringBuffer.append(mol.getName().replace("\n","\\n"));
        stringBuffer.append("\n");
        stringBuffer.append("  ");
        stringBuffer.append("Mrv");
        stringBuffer.append(getMrvVersionCode()); // store the current version code
        appendTimestamp(100,2);
        stringBuffer.append(mol.getDim());
        stringBuffer.append("D");
        stringBuffer.append("          ");
        writeEnergyField(mol);
        stringBuffer.append('\n');
        writeCommentLine(mol.getComment().replace("\n","\\n"));
    }

    /**
     * Builds the version code from the major version string: the major number,
     * the minor number in hexadecimal and the third number padded to two
     * characters.
     * @return the version code, or "UNK  " if the version cannot be parsed.
     */
    private String getMrvVersionCode(){
        StringBuilder sb = new StringBuilder(8);
        String[] versionInfo;
        String majorVersion;
        String minorVersion;
        String dotVersion;
        try {
            versionInfo = VersionInfo.getMajorVersion().split("\\.");
            majorVersion = versionInfo[0];
            // The minor part is printed in hexadecimal, so 10 becomes a and 11 becomes b. A
            // one-character third part gets a trailing space, so the code width stays the same for
            // one-digit and two-digit third parts. Any failure, including a string with fewer than
            // three parts, lands in the catch.
            minorVersion = Integer.toHexString(Integer.parseInt(versionInfo[1]));
            dotVersion = versionInfo[2].length() == 2 ? versionInfo[2] : versionInfo[2]+" ";
            sb.append(majorVersion);
            sb.append(minorVersion);
            sb.append(dotVersion);
        } catch (Exception ex) {
            sb.append("UNK  ");
        }
        return sb.toString();
    }

    /**
     * Writes the Energy property as a whole part right-aligned in six characters, a dot and
     * exactly five fraction digits, truncated or zero-padded. For example, -12.5 becomes "
     * -12.50000" and 3.1234567 becomes "     3.12345". Unparsable text writes nothing, and so do
     * whole parts of 1000000 or more.
     */
    private void writeEnergyField(Molecule mol) {
        Double energy = null;
        String energyStr = MPropHandler.convertToString(mol.properties(), "Energy");
        if (energyStr != null) {
            try {
                energy = new Double(energyStr);
            } catch (NumberFormatException nfe) {
            }
        }
        if (energy != null) {
            // toPlainString avoids the exponent notation that Double.toString uses for very large
            // or very small values, so the dot search finds the real decimal point. NaN and
            // infinities have no dot and return early.
            String str = energy.isNaN() || energy.isInfinite() ? energy.toString() : java.math.BigDecimal.valueOf(energy).toPlainString();
            int p = str.indexOf('.');
            if (p < 0) {
                return;
            }

            String whole = str.substring(0, p);
            int energyInt = Integer.parseInt(whole);
            if (energyInt < 1000000) {
                for (int i = 0; i < 6 - whole.length(); i++) {
                    stringBuffer.append(' ');
                }
                stringBuffer.append(whole);
                stringBuffer.append('.');
                int fraction = str.length() - p - 1;
                int nzeros;
                int nend;
                if (fraction >= 5) {
                    nzeros = 0;
                    nend = p + 6;
                } else {
                    nzeros = 5 - fraction;
                    nend = str.length();
                }

                stringBuffer.append(str.substring(p + 1, nend));

                for (int i = 0; i < nzeros; i++) {
                    stringBuffer.append('0');
                }
            }
        }
    }    
    
    private void appendTimestamp(int mod, int babelwidth) {
        // Clears compact mode so that fields written after the header through writeIntField and
        // writeCoord start out decimal. The year part is (year - 1900) modulo mod, padded to
        // babelwidth. Molfile and SD headers use 100 with width 2; reaction headers use 10000 with
        // width 4.
        useBase64 = false;
        appendRight(calendar.get(Calendar.MONTH)+1,2,'0');
        appendRight(calendar.get(Calendar.DATE),2,'0');
        appendRight((calendar.get(Calendar.YEAR) - 1900)%mod,babelwidth,'0');
        appendRight(calendar.get(Calendar.HOUR_OF_DAY),2,'0');
        appendRight(calendar.get(Calendar.MINUTE),2,'0');        
    }
    
    private void writeMolfile(Molecule mol, String format, AttachmentConverter attConv) throws MolExportException {
        // The cs-prefixed formats allow the compact atom and bond lines in writeCtabV2000. Plain
        // names such as mol, sdf or rgf always give full-width lines.
        boolean csFormat = format.equals("csmol") || format.equals("cssdf")  || format.equals("csrdf") 
            || format.equals("csrgf") || format.equals("csrxn");
        int atomcount = mol.getAtomCount();
        int bondcount = mol.getBondCount();
        
        // Without a b option the scale is recomputed on every call: 15/28.0 for a 2D V2000 table
        // and 1 otherwise. Each component of a reaction therefore gets its own value.
        if (!bondLengthSet) {
            coordScale = getMolfileVersion() < 3 && mol.getDim() == 2 ? 15/28.0 : 1;
        } 
        
        if (getMolfileVersion() == 3) {
            // In V3000 the counts line carries only the version marker; the real counts follow in
            // the COUNTS line inside the CTAB block.
            stringBuffer.append("  0  0  0     0  0            999 V3000\n");            
            writeCtabV3000(mol,atomcount,bondcount,coordScale,false,attConv);
            // R-group members are written with csFormat true. isSgroupExported then keeps S-groups
            // only for molecules whose parent is an RgMolecule.
            if (mol instanceof RgMolecule) {
                writeRgroupsV3000((RgMolecule)mol,coordScale,true,attConv);
            }                
        } else {        
            writeCtabV2000(mol,atomcount,bondcount,coordScale,csFormat,attConv);
        }
        
        appendMEnd(mol);
    }

    /**
     * Makes two passes over atoms and bonds. The first only counts, to size the index arrays. The
     * second writes the atom and bond lines and fills those arrays for the property blocks that
     * follow. The conditions in both passes must stay identical, or the fill indexes run past an
     * array or leave zero entries that are later written as atom 1.
     */
    private void writeCtabV2000(Molecule mol, int atomcount, int bondcount, double coordScale, boolean csFormat, AttachmentConverter attConv) throws MolExportException {
        int alsatomcount = 0;
        int chgcount = 0;
        int radcount = 0;
        int isocount = 0;
        int smartscount = 0;

        int rgroupAtomCount = 0;
        
        int linkNodeAtomCount = 0;

        int substCount = 0;
        int rbcCount = 0;
        int unsZntCount = 0;
        ArrayList apoAtomList = attConv.getAtomListForSimpleAttachment();
        int apoCount = apoAtomList.size();
        int atno;

        int maxRgroupId = 0; 
        int rgroupAtomIdx = 0;
        int upboundRGroupNum = 1000;

        int ctuBondCount = 0;
        
        int[] list;
        StringBuffer sb = stringBuffer;
        MolAtom a;
        MolBond b;
        double z;
        
        for (int i = 0; i < atomcount; i++) {
            a = mol.getAtom(i);
            atno = a.getAtno();
            // An atomic number of zero cannot be written, so the export stops with an exception.
            if (atno == 0) {
                throw new MolExportException("Cannot export atom with atomic number zero.");
            }            
            if (atno == 128 || atno == 129) {
                alsatomcount++;
            }
            if (a.getCharge() != 0) {
                ++chgcount;
            }
            if (a.getRadical() != 0) {
                ++radcount;
            }
            if (a.getMassno() != 0 && !a.isSpecIsotopeSymbolUsed()) {
                ++isocount;
            }
            if (hasSMARTSOnlyProps(a)) {
                ++smartscount;
            }
            if (atno == 134) {
                int rg = a.getRgroup();
                // Only R-group ids from 1 to 999 get an RGP entry. Larger ids are left to V3000,
                // which isV3recommended asks for.
                if (rg > 0 && rg < upboundRGroupNum) {
                    rgroupAtomCount++;
                }
            }

            if (a.isLinkNode()) {
                linkNodeAtomCount++;
            }
            if (a.getQPropAsInt("s") != -1) {
                substCount++;
            }
            if (a.getQPropAsInt("rb") != -1) {
                rbcCount++;
            }
            if (a.getQPropAsInt("u") != -1) {
                unsZntCount++;
            }
        }
        
        for (int i = 0; i < bondcount; i++) {
            b = mol.getBond(i);
            // Only bit 0x100 survives both masks. Bonds with that bit are listed on the single MRV
            // CTU line at the end of the table.
            if ((b.getFlags() & 0x1c0 & 0x100) != 0) {
                ctuBondCount++;
            }
        }        
        
        
        int[] chgAtomCharges = new int[chgcount];
        int[] radAtomIndices = new int[radcount];
        int[] isoAtomIndices = new int[isocount];
        int[] rgroupAtomIndices = new int[rgroupAtomCount];
        int[] rgroupIds = new int[rgroupAtomCount];
        int[] substAtoms = new int[substCount];
        int[] rbcAtoms = new int[rbcCount];
        int[] unsZntAtoms = new int[unsZntCount];

        // These arrays stay null when nothing qualifies. Their fill and write loops are then never
        // entered, because the matching index never leaves zero.
        int[] linkNodeAtoms = linkNodeAtomCount != 0 ? new int[linkNodeAtomCount] : null;
        int[] smartsAtoms = smartscount != 0 ? new int[smartscount] : null;
        int[] ctuBonds = ctuBondCount != 0 ? new int[ctuBondCount] : null;

        int[] apoAtoms = (apoCount != 0 ? new int[apoCount] : null);

        int chgIdx = 0, radIdx = 0, isoIdx = 0, smartsIdx = 0, linkIdx = 0, apoIdx = 0, substIdx = 0, rbcIdx = 0, unsZntIdx = 0;
        
        // The counts line holds the atom count, the bond count and the number of atoms numbered
        // 128 or 129, each in three characters, followed by the absolute-stereo flag as 1 or 0.
        writeIntField(atomcount, 3);
        writeIntField(bondcount, 3);
        writeIntField(alsatomcount, 3);
        sb.append("  0  ");
        sb.append(mol.isAbsStereo() ? '1' : '0');
        sb.append("  0            999 V2000\n");       
        
        for (int i = 0; i < atomcount; i++) {
            a = mol.getAtom(i);
            int charge = a.getCharge();
            int stereocenter = mol.getLocalParity(i);
            int implhcnt = a.getValenceProp();
            int amap = a.getAtomMap();
            int invret = a.getReactionStereo();
            int mass = a.getMassno();
            atno = a.getAtno();
            boolean sb2 = a.getStereoCare();
            boolean specAtomSymbol = isImplicitHcountImportant(a);
            // The compact base-64 atom line is used only in cs formats, and only when none of the
            // fields it drops carries a value: valence, a significant implicit hydrogen count,
            // stereo care, atom map and reaction stereo. Atomic numbers above 109 always get the
            // full line.
            useBase64 = csFormat && implhcnt == -1 && 
                        !specAtomSymbol && !sb2  && 
                        amap == 0 && invret == 0 && atno <= 109;
            z = a.getZ();

            if (charge != 0) {            
                chgAtomCharges[chgIdx++] = i;
            }
            if (a.getRadical() != 0) {
                radAtomIndices[radIdx++] = i;
            }
            if (mass != 0 && !a.isSpecIsotopeSymbolUsed()) {
                isoAtomIndices[isoIdx++] = i;
            }
            if (hasSMARTSOnlyProps(a)) {
                smartsAtoms[smartsIdx++] = i;
            }
            if (atno == 134) {
                int rgroupId = a.getRgroup();
                if (rgroupId > 0  && rgroupId < upboundRGroupNum) {
                    rgroupAtomIndices[rgroupAtomIdx] = i;
                    if (rgroupId > maxRgroupId) {
                        maxRgroupId = rgroupId;
                    }
                    rgroupIds[rgroupAtomIdx++] = rgroupId;
                }
            }
            if (apoAtomList.contains(a)) {
                apoAtoms[apoIdx++] = i;
            }

            if (a.isLinkNode()) {
                linkNodeAtoms[linkIdx++] = i;
            }
            if (a.getQPropAsInt("s") != -1) {
                substAtoms[substIdx++] = i;
            }
            if (a.getQPropAsInt("rb") != -1) {
                rbcAtoms[rbcIdx++] = i;
            }
            if (a.getQPropAsInt("u") != -1) {
                unsZntAtoms[unsZntIdx++] = i;
            }

            writeCoord(coordScale * a.getX());
            writeCoord(coordScale * a.getY());

            if (useBase64) {
                double scaledZ = coordScale * z;
                // z is written only when its scaled value differs from zero at four decimals, so a
                // flat atom gets just two coordinate groups.
                if (scaledZ < -0.00005 || scaledZ > 0.00005) {
                    writeCoord(scaledZ);
                }
                // Parity is packed above the atomic number, from bit 7 up, and isotope-symbol
                // atoms fold their mass in through codeHIsotopeMass. For example, atomic number 6
                // with parity 2 gives 6 | 256 = 262, which is written as two 6-bit digits.
                atno = atno | (toMdlParity(stereocenter) << 7);
                if (a.isSpecIsotopeSymbolUsed()) {
                    atno = MolfileUtil.codeHIsotopeMass(atno, mass);
                }
                writeIntField(atno, 2);
                sb.append('\n');
            } else {
                writeCoord(coordScale * z);
                sb.append(' ');
                appendLeft(symbolOf(a), 3);
                sb.append(" 0"); // mass difference
                // toMdlCharge turns charges from -3 to 3 into the code 4 - charge. Any other
                // charge gives 0 here and is carried only by the M  CHG lines.
                writeIntField(toMdlCharge(charge), 3);

                sb.append("  ");
                sb.append(toMdlParity(stereocenter));
                // The query H count is written plus one: absent (-1) gives 0, zero gives 1 and two
                // gives 3. Counts of 9 or more are written as 0.
                int hcountint = a.getQPropAsInt("H");
                sb.append("  ");
                if (hcountint < 9) {
                    sb.append(hcountint+1);
                } else {
                    sb.append(0);
                }

                sb.append("  ");
                sb.append(sb2 ? '1' : '0');

                // Valence field: an explicit valence of 0 is written as 15, a positive valence as
                // itself, and no valence (-1) as 0.
                writeIntField(implhcnt == 0 ? 15 : implhcnt > 0 ? implhcnt : 0, 3);
                sb.append("  0  0  0");
                writeIntField(amap, 3);
                writeIntField(invret, 3);
                sb.append("  0\n");
            }
        }

        int ctuIdx = 0;
        for (int i = 0; i < bondcount; i++) {
            b = mol.getBond(i);
            int flags = b.getFlags();
            MolAtom batom1 = b.getAtom1();
            MolAtom batom2 = b.getAtom2();
            int atom1 = mol.indexOf(batom1);
            int atom2 = mol.indexOf(batom2);

            // Flag fields used here: the low four bits hold the order, 0x30 and 0x1c0 hold stereo
            // bits, 0xc00 holds topology (0x400 is written as 1 and any other non-zero value as
            // 2), and the 0xf000 nibble holds the reaction-centre state.
            int b_topo = (flags & 0xc00);
            int b_rxncenter = flags & 0xf000;
            int ord = flags & 0xf;
            int b_stereo = flags & 0x30;            
            int b_stereoAny = flags & 0x1c0;
            
            if ((b_stereoAny & 0x100) != 0) {
              ctuBonds[ctuIdx++] = i;
            }

            int b_state = 0;
            
            if (b.isBold()) {
                b_state = 1;                
            }
            
            // For double bonds, only both 0xc0 bits together set state 3. For other orders the
            // 0x30 value picks state 1, 6 or 4, replacing the state set by a bold bond.
            if (ord == 2) {
                // double bond
                if ((b_stereoAny & 0xc0) == 0xc0) {
                   // either cis or trans
                   b_state = 0x3;
                }
            } else {            
                if (b_stereo == 0x10) {
                    b_state = 1;
                } else if (b_stereo == 0x20) {
                    b_state = 6;
                } else if (b_stereo == 0x30) {
                    b_state = 4;
                }
            }

            // Bonds with topology always get the full line, because the compact line has no
            // topology field.
            useBase64 = b_topo == 0 ? csFormat : false;

            int atomSpacing = useBase64 ? 2 : 3;
            writeIntField(atom1 + 1, atomSpacing);
            writeIntField(atom2 + 1, atomSpacing);
            if (useBase64) {
                // The compact bond line holds two-digit atom numbers and then one 6-bit digit,
                // made from the order ORed with the state shifted left by three. For example,
                // order 1 with state 6 packs to 1 | 48 = 49.
                writeIntField((ord | (b_state << 3)), 1);
                sb.append('\n');
            } else {
                sb.append("  ");
                // Order 0 is written as 8; orders 1 to 9 are written as their digit.
                sb.append((char) (ord == 0 ? '8' : '0' + ord));
                sb.append("  ");
                sb.append((char) ('0' + b_state));                
                sb.append("  0");
                sb.append("  ");
                sb.append(b_topo != 0 ? b_topo == 0x400 ? '1' : '2' : '0');
                // The reaction-centre nibbles 0x5000, 0x1000, 0x6000, 0x2000, 0x3000 and 0x4000
                // map to -1, 1, 2, 4, 8 and 12. Any other non-zero nibble writes 0.
                if (b_rxncenter > 0) {
                    if ((flags&0xf000) == 0x5000) {
                        sb.append(" -1\n");
                    } else if ((flags&0xf000) == 0x1000) {
                        sb.append("  1\n");
                    } else if ((flags&0xf000) == 0x6000) {
                        sb.append("  2\n");
                    } else if ((flags&0xf000) == 0x2000) {
                        sb.append("  4\n");
                    } else if ((flags&0xf000) == 0x3000) {
                        sb.append("  8\n");
                    } else if ((flags&0xf000) == 0x4000) {
                        sb.append(" 12\n");
                    } else {
                        sb.append("  0\n");
                    }
                } else {
                    sb.append("  0\n");
                }
            }
        }

        // All remaining V2000 blocks are decimal, so compact mode is switched off here for the
        // rest of the table.
        useBase64 = false;
        for (int i = 0; i < atomcount; i++) {
            a = mol.getAtom(i);
            atno = a.getAtno();
            list = a.getList();

            // This block lists at most five atomic numbers per atom, with F for 128 and T for 129.
            // The M  ALS lines below repeat the complete list as element symbols.
            if (list != null && list.length > 0 && (atno == 128 || atno == 129)) {
                int nlist = list.length;

                if (nlist > 5) {
                    nlist = 5;
                }

                writeIntField(i + 1, 3);
                sb.append(atno == 128 ? " F" : " T");
                writeIntField(nlist, 5);

                for (int j = 0; j < nlist; j++) {
                    writeIntField(list[j], 4);
                }

                sb.append('\n');
            }
        }

        {
            String alias;
            boolean isBeilstein;
            boolean isSpecBeilsteinGensub;
            for (int j = 0; j < atomcount; j++) {
                MolAtom a_ = mol.getAtom(j);
                alias = convert2MDL(a_.getAliasstr());

                // Aliases pass through convert2MDL, and an empty result writes no A line. Atoms
                // numbered 136 with an alias of three characters or fewer are skipped unless the
                // alias is a special generic, because symbolOf already put such short aliases into
                // the atom block.
                if (alias == null || alias.length() == 0) {
                    continue;
                }
                isBeilstein = a_.getAtno() == 136;
                isSpecBeilsteinGensub = isBeilstein && MolfileUtil.isSpecBeilsteinGeneric(alias);
                if (isBeilstein && alias.length() <= 3 && !isSpecBeilsteinGensub) {
                    continue;
                }

                sb.append("A  ");
                writeIntField(j + 1, 3);
                sb.append('\n');

                // Aliases of atoms numbered 136 that are not special generics are written between
                // single quotes.
                if (isBeilstein && !isSpecBeilsteinGensub) {
                    sb.append('\'');
                }

                sb.append(alias);

                if (isBeilstein && !isSpecBeilsteinGensub) {
                    sb.append('\'');
                }

                sb.append('\n');
            }
        }
        for (int i = 0; i < atomcount; i++) {
            String extraLabel = mol.getAtom(i).getExtraLabel();
            if (extraLabel != null && extraLabel.length() > 0) {
                sb.append("V  ");
                writeIntField(i + 1, 3);
                sb.append(" ");
                sb.append(extraLabel);
                sb.append('\n');
            }
        }
        {            
            int lcount = 0;
            int i = -1;
            // Each round scans forward from the previous hit to the next atom numbered 128 or 129.
            // It relies on alsatomcount from the first pass to stop after the last such atom, and
            // writes the number of list entries before the symbols.
            while (lcount < alsatomcount) {
                do {
                    a = mol.getAtom(++i);
                    atno = a.getAtno();
                } while (atno != 128 && atno != 129);

                sb.append("M  ALS ");
                writeIntField(i + 1, 3);
                list = a.getList();
                int nlist = list != null ? list.length : 0;
                writeIntField(nlist, 3);
                sb.append(atno == 128 ? " F " : " T ");

                if (list != null) {
                    for (int j = 0; j < list.length; j++) {
                        appendLeft(MolAtom.symbolOf(list[j]), 4);
                    }
                }

                sb.append('\n');
                ++lcount;
            }
        }

        if (chgIdx != 0) {
            int mcount = 0;

            int cnt;
            while (mcount < chgIdx) {
                // Property lines hold at most eight entries, so 11 charged atoms give one line of
                // 8 and one of 3. The charge written here is the real value, not the legacy code
                // used in the atom block.
                cnt = chgIdx - mcount < 8 ? chgIdx - mcount : 8;

                if (cnt == 0) {
                    cnt = 8;
                }

                sb.append("M  CHG");
                writeIntField(cnt, 3);

                for (int i = 0; i < cnt; i++) {
                    writeIntField(chgAtomCharges[mcount] + 1, 4);
                    writeIntField(mol.getAtom(chgAtomCharges[mcount]).getCharge(), 4);
                    ++mcount;
                }

                sb.append('\n');
            }

        }

        if (radIdx != 0) {            
           int mcount = 0;  
           int cnt;
            
            while (mcount < radIdx) {
                cnt = radIdx - mcount < 8 ? radIdx - mcount : 8;                
                if (cnt == 0) {
                    cnt = 8;
                }
    
                sb.append("M  RAD");
                writeIntField(cnt, 3);
    
                for (int i = 0; i < cnt; i++) {
                    writeIntField(radAtomIndices[mcount] + 1, 4);
                    // convertRadical maps the stored radical value to the file code, so values it
                    // does not know are written as 0.
                    writeIntField(convertRadical(mol.getAtom(radAtomIndices[mcount]).getRadical()), 4);
                    ++mcount;
                }
    
                sb.append('\n');
            }  
          
        }

        if (isoIdx != 0) {
            int mcount = 0;
            while (mcount < isoIdx) {
                int cnt = (isoIdx - mcount < 8 ? isoIdx - mcount : 8);
                if (cnt == 0) {
                    cnt = 8;
                }
                sb.append("M  ISO");
                writeIntField(cnt, 3);
                for (int i = 0; i < cnt; i++) {
                    writeIntField(isoAtomIndices[mcount] + 1, 4);
                    writeIntField(mol.getAtom(isoAtomIndices[mcount]).getMassno(), 4);
                    ++mcount;
                }
                sb.append('\n');
            }
        }
        
        // Write RLOGIC lines
        writeRlogicLines(mol);
        
        if (rgroupAtomCount != 0) {
            int mcount = 0;
            while (mcount < rgroupAtomCount) {
                int cnt = (rgroupAtomCount - mcount < 8 ? rgroupAtomCount - mcount : 8);
                if (cnt == 0) {
                    cnt = 8;
                }
                sb.append("M  RGP");
                writeIntField(cnt, 3);
                for (int i = 0; i < cnt; i++) {
                    writeIntField(rgroupAtomIndices[mcount] + 1, 4);
                    int rgroup = rgroupIds[mcount];
                    if (rgroup < 0) {
                        rgroup = (maxRgroupId - rgroup);
                    }
                    writeIntField(rgroup, 4);
                    ++mcount;
                }
                sb.append('\n');
            }
        }
        
        // All attachment atoms share one APO line, each followed by the order value from the
        // AttachmentConverter. Unlike the other property lines, this one is not split into chunks.
        if (apoIdx != 0) {
            sb.append("M  APO");
            writeIntField(apoIdx, 3);
            for (int j = 0; j < apoIdx; j++) {
                int ind = apoAtoms[j];
                writeIntField(ind + 1, 4);
                writeIntField(attConv.getOrderValue(mol.getAtom(ind)), 4);
            }
            sb.append('\n');
        }
        
        if (linkIdx != 0) {
            int mcount = 0;
            while (mcount < linkIdx) {
                // Link node lines hold up to four entries. Each entry gives the atom number, the
                // maximum repetitions and the two outer neighbours, sorted and made 1-based; a
                // missing neighbour (-1) is written as 0. For example, outer neighbours at indexes
                // 7 and 2 are written as 3 and 8.
                int cnt = (linkIdx - mcount < 4 ? linkIdx - mcount : 4);
                if (cnt == 0) {
                    cnt = 4;
                }
                sb.append("M  LIN");
                writeIntField(cnt, 3);
                for (int i = 0; i < cnt; i++) {
                    writeIntField(linkNodeAtoms[mcount] + 1, 4);
                    MolAtom atom = mol.getAtom(linkNodeAtoms[mcount]);
                    writeIntField(atom.getMaxRepetitions(), 4);
                    int val1 = atom.getLinkNodeOuterAtom(0);
                    int val2 = atom.getLinkNodeOuterAtom(1);
                    int index1 = (val1 == -1 || val1 >= atom.getBondCount() ? -1 : mol.indexOf(atom.getLigand(val1)));
                    int index2 = (val2 == -1 || val2 >= atom.getBondCount() ? -1 : mol.indexOf(atom.getLigand(val2)));
                    if (index1 > index2) {
                        int temp = index1;
                        index1 = index2;
                        index2 = temp;
                    }
                    writeIntField(index1 + 1, 4);
                    writeIntField(index2 + 1, 4);
                    ++mcount;
                }
                sb.append('\n');
            }
        }
        
        if (substIdx != 0) {
            int mcount = 0;
            while (mcount < substIdx) {
                int cnt = (substIdx - mcount < 8 ? substIdx - mcount : 8);
                if (cnt == 0) {
                    cnt = 8;
                }
                sb.append("M  SUB");
                writeIntField(cnt, 3);
                for (int i = 0; i < cnt; i++) {
                    writeIntField(substAtoms[mcount] + 1, 4);
                    int substValue = mol.getAtom(substAtoms[mcount]).getQPropAsInt("s");
                    if (substValue == 0) {
                        substValue = -1; // any substitution
                    }
                    writeIntField(substValue, 4);
                    ++mcount;
                }
                sb.append('\n');
            }
        }

        if (rbcIdx != 0) {
            int mcount = 0;
            while (mcount < rbcIdx) {
                int cnt = (rbcIdx - mcount < 8 ? rbcIdx - mcount : 8);
                if (cnt == 0) {
                    cnt = 8;
                }
                sb.append("M  RBC");
                writeIntField(cnt, 3);
                for (int i = 0; i < cnt; i++) {
                    writeIntField(rbcAtoms[mcount] + 1, 4);
                    int rbcValue = mol.getAtom(rbcAtoms[mcount]).getQPropAsInt("rb");
                    if (rbcValue == 0) {
                        rbcValue = -1; // any rb count
                    }
                    writeIntField(rbcValue, 4);
                    ++mcount;
                }
                sb.append('\n');
            }
        }

        if (unsZntIdx != 0) {
            int mcount = 0;
            while (mcount < unsZntIdx) {
                int cnt = (unsZntIdx - mcount < 8 ? unsZntIdx - mcount : 8);
                if (cnt == 0) {
                    cnt = 8;
                }
                sb.append("M  UNS");
                writeIntField(cnt, 3);
                for (int i = 0; i < cnt; i++) {
                    writeIntField(unsZntAtoms[mcount] + 1, 4);
                    writeIntField(mol.getAtom(unsZntAtoms[mcount]).getQPropAsInt("u"), 4);
                    ++mcount;
                }
                sb.append('\n');
            }
        }
        
        
        // STY lines number the S-groups by their 1-based position. On the way, parentPairs
        // collects (child, parent) position pairs for the SPL lines.
        int sgcount = mol.getSgroupCount();
        List parentPairs = null;
        
        if (sgcount != 0) {
        
            int mcount = 0;
            Sgroup sg;
            while (mcount < sgcount) {

                int cnt = sgcount - mcount < 8 ? sgcount - mcount : 8;

                if (cnt == 0) {
                    cnt = 8;
                }

                sb.append("M  STY");
                writeIntField(cnt, 3);

                for (int i = 0; i < cnt; i++) {
                    sg = mol.getSgroup(mcount);
                    writeIntField(mcount + 1, 4);
                    sb.append(' ');
                    int sgtype = sg.getType();
                    sb.append(MolfileUtil.SGROUP_TYPENAMES[sgtype]);
                    Sgroup parent = sg.getParentSgroup();
                    if (parent != null) {
                        if (parentPairs == null) {
                            parentPairs = new ArrayList();
                        }
                        parentPairs.add(new Integer(mcount));
                        parentPairs.add(new Integer(mol.indexOf(parent)));
                    }
                    ++mcount;
                }
                sb.append('\n');
            }
        }
        
        if (parentPairs != null) {
            int mcount = 0;
            int size = parentPairs.size() / 2;

            while (mcount < size) {
                int cnt = size - mcount < 8 ? size - mcount : 8;

                if (cnt == 0) {
                    cnt = 8;
                }

                sb.append("M  SPL");
                writeIntField(cnt, 3);

                for (int i = 0; i < cnt; i++) {
                    // Each SPL entry holds the child's and the parent's 1-based S-group numbers;
                    // for example, S-group 3 with parent 1 gives "   3   1".
                    int index1 = ((Integer) parentPairs.get(2 * mcount)).intValue();
                    int index2 = ((Integer) parentPairs.get(2 * mcount + 1)).intValue();
                    writeIntField(index1 + 1, 4);
                    writeIntField(index2 + 1, 4);
                    ++mcount;
                }

                sb.append('\n');
            }

        }
        
        // For each ordered component S-group, writes its number and the integer parsed from its
        // subscript without the first character. mcount keeps running across lines, and the inner
        // while skips S-groups that are not ordered components. A remainder that is not an integer
        // makes Integer.parseInt throw.
        int ordcomponentSgCount = mol.countOrderedComponentSgroups(); 
        int sgCount = mol.getSgroupCount();
        {
            if (ordcomponentSgCount != 0) {
                int mcount = 0;
                int processedComponentCount = 0;
                Sgroup sg;
                while(mcount < sgCount && processedComponentCount < ordcomponentSgCount) {
                    int cnt = ordcomponentSgCount - processedComponentCount < 8 ? 
                              ordcomponentSgCount - processedComponentCount : 8;
                              
                    if (cnt == 0) {
                        cnt = 8;
                    }
                    
                    sb.append("M  SNC");
                    writeIntField(cnt, 3);
                    
                    for (int i = 0; i < cnt; i++) {
                        while(!mol.getSgroup(mcount).isOrderedComponentSgroup()) {
                            mcount++; 
                        }
                        sg = mol.getSgroup(mcount);
                        writeIntField(mcount + 1, 4);
                        writeIntField(Integer.parseInt(sg.getSubscript().substring(1)), 4);
                        processedComponentCount++;
                        mcount++;
                    }
                    sb.append('\n');
                }
            }
        }
        
        // Every S-group whose first stored bracket has type 0 is listed with the value 1, all on
        // one line.
        ArrayList parenBracketSgroupList = findParenBracketSgroups(mol);
        int bracketSgrCount = parenBracketSgroupList.size();
        
        if (bracketSgrCount != 0) {
            sb.append("M  SBT");
            writeIntField(bracketSgrCount, 3);
            for (int i = 0; i < bracketSgrCount; i++) {
                writeIntField(((Integer)parenBracketSgroupList.get(i)).intValue() + 1, 4);
                writeIntField(1, 4);
            }
            sb.append('\n');
        }
        
        {
            Sgroup sg;

            // Per-S-group lines. sgi is the same 1-based number the STY lines used.
            for (int sgi = 1; sgi <= sgcount; sgi++) {
                sg = mol.getSgroup(sgi - 1);
                int sgType = sg.getType();
                int sgSubtype = sg.getSubType();

                if (sgSubtype != 0) {
                    sb.append("M  SST  1");
                    writeIntField(sgi, 4);
                    sb.append(' ');
                    sb.append(SGROUP_SUBTYPES[sgSubtype]);
                    sb.append('\n');
                }
                int sgConnectivity = sg.getConnectivity();

                if (sgConnectivity != 0) {
                    sb.append("M  SCN  1");
                    writeIntField(sgi, 4);
                    sb.append(' ');
                    sb.append(SGROUP_CONNECTIVITIES[sgConnectivity]);
                    sb.append(" \n");
                }

                int nsgatom = sg.getAtomCount();
                final int maxLength = 15;

                // Atom lists are split into lines of 15: 20 atoms give one line of 15 and one of
                // 5, and exactly 15 give a single line.
                for (int j = 0; j < nsgatom; j += maxLength ) {
                    int writeLength = j < nsgatom - maxLength ? maxLength : nsgatom - j;
                    
                    sb.append("M  SAL");
                    writeIntField(sgi, 4);
                    writeIntField(writeLength, 3);

                    for (int k = j, k_ = k + writeLength; k < k_; k++) {
                        writeIntField(mol.indexOf(sg.getAtom(k)) + 1, 4);
                    }

                    sb.append('\n');
                }

                if (sg instanceof MultipleSgroup) {
                    MultipleSgroup msg = (MultipleSgroup) sg;
                    int nrpatom = msg.getRepeatingUnitAtomCount();

                    for (int j = 0; j < nrpatom; j += maxLength ) {
                      int writeLength = j < nrpatom - maxLength ? maxLength : nrpatom - j;
                        
                        sb.append("M  SPA");
                        writeIntField(sgi, 4);
                        writeIntField(writeLength, 3);

                        for (int k = j, k_ = k + writeLength; k < k_; k++) {
                            writeIntField(mol.indexOf(msg.getRepeatingUnitAtom(k)) + 1, 4);
                        }

                        sb.append('\n');
                    }
                }

                // S-groups of types other than 0 and 10 that want brackets but have none stored
                // get brackets computed by GeomUtil. With two rows, row 1 is written before row 0,
                // and only x and y of each point are written (indexes 0, 1, 3 and 4).
                if (sgType != 0 && sgType != 10 
                      && sg.hasBrackets() && sg.getBracketCount() == 0) {
                    double[][] coords = GeomUtil.getBracketCoords(sg);

                    for (int j = 0; j < coords.length; j++) {
                        sb.append("M  SDI");
                        writeIntField(sgi, 4);
                        writeIntField(4, 3);

                        for (int k = 0; k < 6; k++) {
                            if (k % 3 != 2) {
                                writeCoord(coordScale * coords[1 - j][k]);
                            }
                        }
                        sb.append('\n');
                    }
                }
                
                // Stored brackets are written in the order computeBracketCoords returns them,
                // again only x and y of each point.
                if (sg.getBracketCount() != 0) {
                    double coords[][] = computeBracketCoords(sg);
                    for (int i=0; i<coords.length;i++) {
                        sb.append("M  SDI");
                        writeIntField(sgi, 4);
                        writeIntField(4, 3);
                        for (int k=0;k<6;k++) {
                            if (k % 3 != 2) {
                                writeCoord(coordScale*coords[i][k]);
                            }
                        }
                        sb.append('\n');                    
                    }
                }                

                if (sg instanceof RepeatingUnitSgroup) {
                    MolBond[] connBondInfo = ((RepeatingUnitSgroup) sg).getBondConnectionInfo();
                    
                    if (connBondInfo != null) { /*
                                         * this can occur in case of query
                                         * representation
                                         */
                        for (int j = 0; j < connBondInfo.length; j += maxLength) {
                            int writeLength = j < connBondInfo.length - maxLength ? maxLength : connBondInfo.length - j;

                            sb.append("M  CRS");
                            writeIntField(sgi, 4);
                            writeIntField(writeLength, 3);

                            for (int k = j, k_ = k + writeLength; k < k_; k++) {
                                writeIntField(mol.indexOf(connBondInfo[k]) + 1, 4);
                            }
                            sb.append('\n');
                        }
                    }
                }

                // Crossing bonds are written for types 0 and 1 and for repeating units, 15 per
                // line.
                if (sgType == 0 || sgType == 1
                            || sg instanceof RepeatingUnitSgroup) {
                    MolBond[] bonds = sg.findCrossingBonds();
                    
                    for (int j = 0; j < bonds.length; j += maxLength) {
                        int writeLength = j < bonds.length - maxLength ? maxLength : bonds.length - j;
                        
                        sb.append("M  SBL");
                        writeIntField(sgi, 4);
                        writeIntField(writeLength, 3);
                        
                        for (int k = j, k_=k+writeLength; k < k_; k++) {
                            writeIntField(mol.indexOf(bonds[k]) + 1, 4);
                        }
                        sb.append('\n');
                    }
                }

                // Label rules: for a leaving group superatom, the text before the first bar, which
                // drops the |CXN_LGRP marker. Other type 0 subscripts go through convert2MDL, and
                // repeating-unit and type 12 subscripts are written as they are. An empty label
                // writes no line.
                if (sgType == 0 || sg instanceof RepeatingUnitSgroup || 
                      sgType == 12) {
                    String subscript = null;
                    if (sgType == 0 && isLeavingGroupSgroup(sg)){
                        subscript = sg.getSubscript().substring(0,sg.getSubscript().indexOf("|"));
                    } else {
                        subscript = sgType == 0 ? 
                                        convert2MDL(sg.getSubscript()) : 
                                        sg.getSubscript();
                    }
                    if (subscript.length() != 0) {
                        sb.append("M  SMT");
                        writeIntField(sgi, 4);
                        sb.append(' ');
                        sb.append(subscript);
                        sb.append('\n');
                    }
                }

                // Type 1 S-groups write their multiplier with the same SMT tag. The cast assumes
                // every type 1 S-group is a MultipleSgroup.
                if (sgType == 1) {
                    sb.append("M  SMT");
                    writeIntField(sgi, 4);
                    sb.append(' ');
                    sb.append(((MultipleSgroup) sg).getMultiplier());
                    sb.append('\n');
                }

                if (sgType == 0) {
                    List attachmentPoints = ((SuperatomSgroup) sg).getAttachmentPoints();
                    final int chunkSize = 6;
                    // SAP entries go six per line. nlines is one more than the number of full
                    // chunks, so with exactly 6 points the second chunk is empty and the size
                    // check skips it.
                    int nlines = attachmentPoints.size() / chunkSize + 1;
                    for (int i = 0; i < nlines; i++) {
                        List attpntLine = attachmentPoints.subList(i * chunkSize,
                              i * chunkSize + chunkSize > attachmentPoints.size() ? attachmentPoints
                                    .size() : i * chunkSize + chunkSize);
                        if (attpntLine.size() != 0) {
                            writeSapLines(sb, sgi, attpntLine,mol);
                        }
                    }
                    writeSgroupClass(sb,sgi, sg);
                }
                if (sgType == 10) {
                    writeDataSgroup(sg, sgi);
                }

                // Expanded expandable S-groups get an SDS EXP line, except leaving groups.
                if ((sg.getXState() == 1) &&
                  sg instanceof Expandable &&
                  ((Expandable)sg).isExpanded() &&
                  !isLeavingGroupSgroup(sg)
                ) {
                    sb.append("M  SDS EXP  1");
                    writeIntField(sgi, 4);
                    sb.append('\n');                
                }
            }
        }
      
        // Atoms with SMARTS-only properties get their query text on an MRV SMA line, built by
        // getAtomSymbol with the arguments shown.
        for (int i = 0; i < smartsIdx; i++) {
            sb.append("M  MRV SMA");
            int atomIdx = smartsAtoms[i];
            writeIntField(atomIdx + 1, 4);
            sb.append(' ');
            sb.append(mol.getAtom(atomIdx).getAtomSymbol(33, -1, null, null));
            sb.append('\n');
        }
        if (ctuIdx != 0) {
            sb.append("M  MRV CTU");
            writeIntField(ctuIdx, 3);            
            for (int i = 0; i < ctuIdx; i++) {
              writeIntField(ctuBonds[i] + 1, 4);
            }
            sb.append('\n');    
        }
    }
    
    private void writeSgroupClass(StringBuffer sb, int sgi,Sgroup sg) {
        // Picks the SCL class: LGRP for leaving groups. For amino acids, XLINKAA when attachment
        // point 3 exists, is bonded and the atom across that bond is not in a leaving group,
        // otherwise AA. For other superatoms, DNA or RNA as ResidueRecognizer decides, and no line
        // at all for the rest. The caller invokes this only for type 0 S-groups.
        SuperatomSgroup supersg = (SuperatomSgroup) sg;
        if (isLeavingGroupSgroup(sg)) {            
            sb.append("M  SCL");
            writeIntField(sgi, 4);
            sb.append(' ');
            sb.append("LGRP");
            sb.append('\n');
        } else if (supersg instanceof AminoAcidSgroup) {
            if (supersg.getAttachmentPointCount() >= 3 && 
                  !supersg.getAttachmentPoint(3).isFree()
                  && !isLeavingGroupSgroup(supersg.getAttachmentPoint(3).
                  getBond().getOtherAtom(supersg.getAttachmentPoint(3).getAtom()).getAttachParentSgroup())) {
                sb.append("M  SCL");
                writeIntField(sgi, 4);
                sb.append(' ');
                sb.append("XLINKAA");
                sb.append('\n');
            } else {
                sb.append("M  SCL");
                writeIntField(sgi, 4);
                sb.append(' ');
                sb.append("AA");
                sb.append('\n');
            }
        } else if (ResidueRecognizer.isDNA(supersg)) {
            sb.append("M  SCL");
            writeIntField(sgi, 4);
            sb.append(' ');
            sb.append("DNA");
            sb.append('\n');
        } else if (ResidueRecognizer.isRNA(supersg)) {   
            sb.append("M  SCL");
            writeIntField(sgi, 4);
            sb.append(' ');
            sb.append("RNA");
            sb.append('\n');
        }
    }

    private boolean isLeavingGroupSgroup(Sgroup sg) {
        // Null-safe test for the |CXN_LGRP marker that addImplicitHydrogenData writes into the
        // subscript.
        if (sg != null && sg.getSubscript() != null) {
            return sg.getSubscript().contains("|CXN_LGRP");
        }
        return false;
    }

    private void writeSapLines(StringBuffer sb, int sgi,
    List<AttachmentPoint> attpntLine,Molecule parent) {
        // Writes nothing for leaving group S-groups. Each entry is the attachment atom number, the
        // number of the atom across its bond (0 without a bond) and a three-character order. For
        // amino acids, orders 1 to 3 are written as Al, Br and Cx.
        if (!isLeavingGroupSgroup(parent.getSgroup(sgi-1))){
            sb.append("M  SAP");
            writeIntField(sgi, 4);
            writeIntField(attpntLine.size(), 3);

            for (int i = 0; i < attpntLine.size(); i++) {
                AttachmentPoint attpnt = attpntLine.get(i);
                writeIntField(parent.indexOf(attpnt.getAtom()) + 1, 4);
                if (attpnt.getBond() == null) {
                    writeIntField(0, 4); // original bond atom index is absent
                } else {
                    writeIntField(parent.indexOf(attpnt.getBond().getOtherAtom(attpnt.getAtom())) + 1, 4);
                }
                // amino acid special case
                if (parent.getSgroup(sgi-1) instanceof AminoAcidSgroup) {
                    int order = attpnt.getOrder();
                    switch (order) {
                    case 1:
                        sb.append(" Al");
                        break;
                    case 2:
                        sb.append(" Br");
                        break;
                    case 3:
                        sb.append(" Cx");
                        break;
                    default:
                        writeIntField(order, 3);
                    }
                } else {
                    writeIntField(attpnt.getOrder(), 3);
                }
            }
            sb.append('\n');
        }
    }

    private static int toMdlParity(int mycode) {
        // Parity codes 0, 1 and 2 pass through unchanged, and every other value becomes 3.
        return mycode == 0 ? 0 : mycode == 1 ? 1 : mycode == 2 ? 2 : 3;
    }

    private double[][] computeBracketCoords(Sgroup sg) {
        // Returns rows of nine doubles: two points, then three zeros. With stored brackets of
        // orientation 4, each bracket gives one row from its points 0 and 3, stored at its own
        // index even though the loop runs backwards. Otherwise only the first bracket is used,
        // giving rows from points 3 and 0 and from points 1 and 2. Only the first bracket's
        // orientation is tested.
        double coords[][] = null;
        if (sg.getBracketCount() != 0) {
            ArrayList mbrList = sg.getBrackets();
            if (((MBracket) mbrList.get(0)).getBracketOrientation() == 4) {
                coords = new double[sg.getBracketCount()][];
                DPoint3 p1;
                DPoint3 p2;
                for (int i = mbrList.size() - 1; i > -1; i--) {
                    p1 = ((MBracket) mbrList.get(i)).getPoint(0).getLocation();
                    p2 = ((MBracket) mbrList.get(i)).getPoint(3).getLocation();
                    coords[i] = packBracketPoints(p1, p2);
                }
            } else {
                coords = new double[2][];
                DPoint3 p1;
                DPoint3 p2;
                p1 = ((MBracket) mbrList.get(0)).getPoint(3).getLocation();
                p2 = ((MBracket) mbrList.get(0)).getPoint(0).getLocation();
                coords[0] = packBracketPoints(p1, p2);
                p1 = ((MBracket) mbrList.get(0)).getPoint(1).getLocation();
                p2 = ((MBracket) mbrList.get(0)).getPoint(2).getLocation();
                coords[1] = packBracketPoints(p1, p2);
            }

        } else if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rusg = (RepeatingUnitSgroup) sg;
            MolBond[] crossers = rusg.findCrossingBonds();
            if (crossers.length>0) {
                if (rusg.getHeadCrossingBonds()!= null && rusg.getTailCrossingBonds() != null) {
                    coords = GeomUtil.getBracketCoords(rusg);
                } else {
                    coords = GeomUtil.getSimpleBracketCoords(rusg);
                }
            } else {
                coords = GeomUtil.getBracketCoordsfromChildren(rusg);
            }             
        } else {
            coords  = GeomUtil.getBracketCoordsfromChildren(sg);
        }
        return coords;
    }
    
    private double[] packBracketPoints(DPoint3 p1, DPoint3 p2) {
        // The layout is x, y, z of p1, then x, y, z of p2, then three zeros. The V2000 writer
        // skips the z values and the V3000 writer writes all nine.
        double result[] = new double[9];
        result[0] = p1.x;
        result[1] = p1.y;
        result[2] = p1.z;
        result[3] = p2.x;
        result[4] = p2.y;
        result[5] = p2.z;
        result[6] = result[7] = result[8] = 0;
        return result;
    }

    private void writeDataSgroup(Sgroup sg, int sgi) {
        // The SDT line holds the field name padded to 30, a two-character type code (F, N, T or
        // blanks), units padded to 20, a two-character query code and the query operator. SDD then
        // carries the display string, an MRV SDD line adds a context id when one is set, and the
        // data lines follow.
        DataSgroup dsg = (DataSgroup) sg;
        StringBuffer sb = stringBuffer;
        sb.append("M  SDT");
        writeIntField(sgi, 4);
        sb.append(' ');
        String fieldName = dsg.getFieldName();
        appendLeft(fieldName, 30);
        String s = "  ";
        if (dsg.getFieldType() == 1) {
            s = "F ";
        } else if (dsg.getFieldType() == 2) {
            s = "N ";
        } else if (dsg.getFieldType() == 3) {
            s = "T ";
        }
        appendLeft(s, 2);
        s = dsg.getUnits();
        appendLeft(s, 20);

        s = dsg.getQueryCode();
        appendLeft(s, 2);

        s = dsg.getQueryOp();
        sb.append(s == null ? "" : s);
        sb.append("\n");

        sb.append("M  SDD");
        writeIntField(sgi, 4);
        sb.append(' ');
        s = formatDataDisplay(dsg);
        sb.append(s);

        sb.append("  \n");

        if (dsg.getContextId() != -1) {
            sb.append("M  MRV SDD");
            writeIntField(sgi, 4);
            writeIntField(dsg.getContextId(), 3);
            sb.append("\n");
        }

        int lnum = 0;
        int nlines = dsg.getDataLineCount();

        while (lnum < nlines) {
            s = dsg.getDataLine(lnum++);
            writeSgroupDataLine(s, sb, sgi);
        }
    }
    
    private void writeSgroupDataLine(String dataLine, StringBuffer sb, int sgi) {
        // Emits 69-character SCD lines while more than 69 characters remain, then writes the rest
        // as one SED line. For example, 150 characters give 69, 69 and a final 12, while exactly
        // 69 characters or an empty string give a single SED.
        while(dataLine.length() > 69) {
            sb.append("M  SCD");
            writeIntField(sgi, 4);
            sb.append(' ');
            sb.append(dataLine.substring(0, 69));
            sb.append('\n');
            
            dataLine = dataLine.substring(69);
        }

        sb.append("M  SED");
        writeIntField(sgi, 4);
        sb.append(' ');
        sb.append(dataLine);
        sb.append('\n');        
    }

    private int toMdlCharge(int realcharge) {
        // Examples: +1 gives 3, -1 gives 5, +3 gives 1 and -3 gives 7.
        if (realcharge == 0) {
            return 0;
        }
        if (realcharge >= -3 && realcharge <= 3) {
            return 4 - realcharge;
        }
        return 0;
    }

    /**
     * Counts atoms numbered 136 whose alias is a special generic. In V3000 these become extra SUP
     * S-groups, so the count is added to the S-group total and shifts the numbering of the other
     * S-groups.
     */
    private static int countSpecBeilsteinSgroup(MoleculeGraph m) {
        MolAtom a;
        int count = 0;
        for (int i = 0, n = m.getAtomCount(); i < n; i++) {
            a = m.getAtom(i);
            if (a.getAtno() == 136 && 
                  MolfileUtil.isSpecBeilsteinGeneric(a.getAliasstr())) {
              count++;
            }
        }
        return count;
    }
    
    /**
     * Writes one BEGIN/END CTAB block. Atom and bond properties are built one token at a time in
     * auxSb and flushed through flushWrapped, which relies on lineStart being set at the start of
     * each line.
     */
    private void writeCtabV3000(Molecule mol, int atomcount,
          int bondcount, double coordScale, boolean csFormat, AttachmentConverter attConv)
            throws MolExportException {
        StringBuffer sb = stringBuffer;
        final StringBuffer auxSb = new StringBuffer();

        sb.append("M  V30 BEGIN CTAB\n");
        sb.append("M  V30 COUNTS ");
        sb.append(atomcount);
        sb.append(' ');
        sb.append(bondcount);
        sb.append(' ');

        int specBeilstein = countSpecBeilsteinSgroup(mol);

        // The S-group count leaves out type 14 S-groups in V3000 output, matching the skip in
        // writeV3000Sgroups. One S-group per special generic atom is added to it.
        int sgcount = countExportedSgroups(mol, csFormat);
        
        if (v3Output) {
            Sgroup[] sgroupArray = mol.getSgroupArray();
            for (Sgroup sg : sgroupArray) {
                if (sg.getType() == 14) {
                    sgcount--;
                }
            }
        }

        ArrayList apoAtomList = attConv.getAtomListForMultipleAttachment();

        sb.append(sgcount + specBeilstein); // sgroup includes superatom
        sb.append(" 0 ");
        sb.append(mol.isAbsStereo() ? '1' : '0');
        sb.append("\nM  V30 BEGIN ATOM\n");

        MolAtom a;
        List linkNodeList = null;

        for (int i = 0; i < atomcount; i++) {
            a = mol.getAtom(i);
            int charge = a.getCharge();
            int amap = a.getAtomMap();
            int atno = a.getAtno();
            
            if (atno == 0) {
                throw new MolExportException("Cannot export atom with atomic number zero.");
            }
            
            lineStart = sb.length();
            sb.append("M  V30 ");
            sb.append(i + 1);
            sb.append(' ');
            // Symbol choice: special generics are written as C, atoms 128 and 129 as a bracketed
            // symbol list (129 as "NOT [...]" in quotes), 136 as their alias, 137 as * in V3000
            // output, and everything else as the element symbol.
            boolean isSpecCycloGroup = atno == 136 &&
                  MolfileUtil.isSpecBeilsteinGeneric(a.getAliasstr());
            if (isSpecCycloGroup) {
              sb.append("C");
            } else if (atno == 128 || atno == 129) {
                sb.append(atno == 129 ? "\"NOT [" : "[");
                int[] alst = a.getList();
                for (int j = 0; j < alst.length; j++) {
                    if (j > 0) {
                        sb.append(',');
                    }
                    sb.append(MolAtom.symbolOf(alst[j]));
                }
                sb.append(atno == 129 ? "]\"" : "]");
            } else if (atno == 136) {
                sb.append(a.getAliasstr());
            } else if (atno == 137) {
                if (v3Output) { 
                    sb.append("*");
                } else {
                    sb.append("\" \"");
                }
            } else {
                sb.append(a.getSymbol());
            }
            sb.append(' ');
            writeFloat(coordScale * a.getX());
            sb.append(' ');
            writeFloat(coordScale * a.getY());
            sb.append(' ');
            writeFloat(coordScale * a.getZ());
            sb.append(' ');
            sb.append(amap);

            if (charge != 0) {
                appendIntProp("CHG", charge, auxSb);
            }
            int radical = a.getRadical();

            if (radical != 0) {
                appendIntProp("RAD", convertRadical(radical), auxSb);
            }

            int stereo = mol.getLocalParity(i);
            if (stereo != 0) {
                appendIntProp("CFG", toMdlParity(stereo), auxSb);
            }
            int mass = a.getMassno();
            if (mass != 0) {
                if (!a.isSpecIsotopeSymbolUsed()) {
                    appendIntProp("MASS", mass, auxSb);
                }
            }

            int valence = a.getValenceProp();
            if (valence != -1) {
                // Valence and query H count use -1 to mean an explicit zero, while -1 from the
                // getter means absent and writes nothing. For example, valence 0 gives VAL=-1 and
                // valence 3 gives VAL=3.
                appendIntProp("VAL", valence == 0 ? -1 : valence, auxSb);
            }

            int qHcount = a.getQPropAsInt("h");
            if(qHcount != -1) {
               appendIntProp("HCOUNT", qHcount == 0 ? -1 : qHcount, auxSb);
            }            

            if (a.getStereoCare()) {
                appendIntProp("STBOX", 1, auxSb);
            }

            int invert = a.getReactionStereo();

            if (invert != 0) {
                appendIntProp("INVRET", invert, auxSb);
            }

            int subst = a.getQPropAsInt("s");
            if (subst == 0) {
                // V3000 use (-1) tag to indicate any substitution
                appendIntProp("SUBST", -1, auxSb); 
            } else if (subst != -1) {
                appendIntProp("SUBST", subst, auxSb);
            }

            int unsZnt = a.getQPropAsInt("u");
            if (unsZnt != -1) {
                appendIntProp("UNSAT", unsZnt, auxSb);
            }

            int rbc = a.getQPropAsInt("rb");
            if (rbc == 0) {
                // V3000 use (-1) tag to indicate any rb count
                appendIntProp("RBCNT", -1, auxSb); 
            } else if (rbc != -1) {
                appendIntProp("RBCNT", rbc, auxSb);
            }

            if (apoAtomList.contains(a)) {
                writeAttachmentPoints(attConv, auxSb, a);
            }          
            
            if (a.getAtno() == 134) {
                int rgroup = a.getRgroup();
                // R-group atoms carry a one-element RGROUPS list. No id limit applies here, unlike
                // in V2000.
                appendIntArrayProp("RGROUPS", new int[] {rgroup}, auxSb);
            }
            if (a.isLinkNode()) {
                if (linkNodeList == null) {
                    linkNodeList = new ArrayList();
                }
                // Link nodes are collected here and written as LINKNODE lines after the bond
                // block.
                linkNodeList.add(a);
            }
            sb.append('\n');
        }
        sb.append("M  V30 END ATOM\n");

        if (bondcount != 0) {
            writeV3000Bonds(mol, bondcount, sb, auxSb);
        }
        if (linkNodeList != null) {
            writeLinkNodes(mol, linkNodeList);
        }
        
        writeV3000Sgroups(mol,auxSb,csFormat,specBeilstein);
        
        writeStereoCollections(mol,atomcount,auxSb);
        sb.append("M  V30 END CTAB\n");
    }    
    
    private void writeV3000Bonds(Molecule mol, int bondcount,
            StringBuffer sb,StringBuffer auxSb) {
        MolBond b;
        int batom1, batom2;
        sb.append("M  V30 BEGIN BOND\n");
        for (int i = 0; i < bondcount; i++) {
            b = mol.getBond(i);
            lineStart = sb.length();
            sb.append("M  V30 ");
            sb.append(i + 1);
            sb.append(' ');
            int order = b.getFlags() & 0xf;
            if (order == 0) {
                order = 8;
            }
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            batom1 = mol.indexOf(a1);
            batom2 = mol.indexOf(a2);

            sb.append(Integer.toString(order));
            sb.append(' ');
            sb.append(batom1 + 1);
            sb.append(' ');
            sb.append(batom2 + 1);
            
            boolean isBold = b.isBold();
            // Stereo value 0x10 maps to CFG=1, 0x20 to 3 and 0x30 to 2. Without those bits, a
            // double bond with both 0xc0 bits gets CFG=2. A bold bond adds its CFG=1 first.
            int stereo = b.getFlags() & 0x30;
            
            if (isBold) {
                appendIntProp("CFG", 1, auxSb);
            }
            if (stereo != 0) {
                int mycode = stereo == 0x10 ? 1
                        : stereo == 0x20 ? 3 : 2;
                appendIntProp("CFG", mycode, auxSb);
            } else if (order == 2 && (b.getFlags() & 0x1c0) == 0xc0) {
                appendIntProp("CFG", 2, auxSb);
            }
            int topo = b.getFlags() & 0xc00;

            if (topo != 0) {
                appendIntProp("TOPO", 
                    topo == 0x400 ? 1 : 2, auxSb);
            }
            int rxnctr = b.getFlags() & 0xf000;

            // Same nibble mapping as the V2000 bond line, except that an unrecognised non-zero
            // nibble adds no RXCTR property at all.
            if (rxnctr != 0) {
                int appendInt = 0;
                if ((b.getFlags()&0xf000) == 0x5000) {
                    appendInt = -1;
                } else if ((b.getFlags()&0xf000) == 0x1000) {
                    appendInt = 1;
                } else if ((b.getFlags()&0xf000) == 0x6000) {
                    appendInt = 2;
                } else if ((b.getFlags()&0xf000) == 0x2000) {
                    appendInt = 4;
                } else if ((b.getFlags()&0xf000) == 0x3000) {
                    appendInt = 8;
                } else if ((b.getFlags()&0xf000) == 0x4000) {
                    appendInt = 12;
                }
                
                if (appendInt!=0) {
                    appendIntProp("RXCTR", appendInt, auxSb);
                }
            }
            if ((b.getFlags() & 0x200) != 0) {
                appendIntProp("STBOX", 1, auxSb);
            }

            // For order 9 or position-variation bonds, the end atom numbered 137 (or else the
            // second atom) locates the multicenter S-group. Its atoms become ENDPTS; for example,
            // atoms at indexes 2, 4 and 5 give (3 3 5 6). ATTACH is ALL for order 9 and ANY
            // otherwise. Without a matching S-group neither property is added.
            if (order == 9 || b.isPositionVariation()) {
                // Position variation attributes
                MolAtom atno_ = a1.getAtno() == 137 ? a1  : a2;
                MulticenterSgroup clusterSgroup = mol.findContainingMulticenterSgroup(atno_);
                // Special case where multicenter sgroup is at the end of bond
                if (clusterSgroup==null && a1.getAtno()==137 && a2.getAtno()==137) {
                    clusterSgroup = mol.findContainingMulticenterSgroup(a2);
                }
                if (clusterSgroup != null) {
                    String endPoints = "(" + clusterSgroup.getAtomCount()
                            + " ";
                    for (int j = 0; j < clusterSgroup.getAtomCount(); j++) {
                        if (j != 0) {
                            endPoints += " ";
                        }
                        endPoints += mol.indexOf(clusterSgroup.getAtom(j)) + 1;
                    }
                    appendProp("ENDPTS", endPoints + ")", auxSb, false);
                    if (order == 9) {
                        appendProp("ATTACH", "ALL", auxSb,false);
                    } else {
                        appendProp("ATTACH", "ANY", auxSb,false);
                    }
                }
            }
            sb.append('\n');
        }

        sb.append("M  V30 END BOND\n");
    }
    
    // <Attachable atom implicit feature>
    private void writeAttachmentPoints(AttachmentConverter attConv, StringBuffer auxSb, MolAtom a) {
        // When orders 1 and 2 are both present, one of each is removed and replaced by a single
        // ATTCHPT=-1. For example, orders [1, 2, 3] give ATTCHPT=-1 ATTCHPT=3. The removals modify
        // the list that getOrderValues returned.
        ArrayList orderValues = attConv.getOrderValues(a);

        if (orderValues.contains(1) && orderValues.contains(2)) {
            orderValues.remove(orderValues.indexOf(1));
            orderValues.remove(orderValues.indexOf(2));
            // both attachment points 1 and 2 are written as -1
            appendIntProp("ATTCHPT", -1, auxSb); 
        }
        for (Object obj : orderValues) {
            appendIntProp("ATTCHPT", ((Integer)obj).intValue(), auxSb);
        }
    }
    
    
    /**
     * Each line is "LINKNODE min max count" followed by one "node outer" pair for each outer
     * neighbour present, sorted by index. For example, a node at index 4 with min 1, max 3 and
     * outer neighbours at indexes 7 and 2 gives "LINKNODE 1 3 2 5 3 5 8".
     */
    private void writeLinkNodes(Molecule mol, List linkNodeList) {
        StringBuffer sb = stringBuffer;

        for (int i = 0; i < linkNodeList.size(); i++) {
            MolAtom a = (MolAtom)linkNodeList.get(i);            
            int idx = mol.indexOf(a);
            sb.append("M  V30 LINKNODE ");
            sb.append(a.getMinRepetitions());
            sb.append(' ');
            sb.append(a.getMaxRepetitions());
            sb.append(' ');
            
            int val1 = a.getLinkNodeOuterAtom(0);
            int val2 = a.getLinkNodeOuterAtom(1);
            
            int index1, index2, count;
            count = 0;
            index1 = val1 == -1 || val1 >= a.getBondCount() ? -1 : mol.indexOf(a.getLigand(val1));
            index2 = val2 == -1 || val2 >= a.getBondCount() ? -1 : mol.indexOf(a.getLigand(val2));
            count = (index1 == -1 ? 0 : 1) + (index2 == -1 ? 0 : 1);

            if (index1 > index2) {
                // Order atoms by increasing index
                int temp = index1;
                index1 = index2;
                index2 = temp;
            }            
            sb.append(count);
            if (index1 != -1) {
                sb.append(' ');
                sb.append(idx + 1);
                sb.append(' ');
                sb.append(index1 + 1);
            }
            if (index2 != -1) {
                sb.append(' ');
                sb.append(idx + 1);
                sb.append(' ');
                sb.append(index2 + 1);
            }
            sb.append('\n');            
        }
    }

    /**
     * In cs formats, S-groups are exported only for a molecule whose parent is an RgMolecule.
     * Otherwise an RgMolecule drops the S-groups that belong to one of its R-group members, which
     * are written with the members' own tables, and keeps all others.
     */
    private  boolean isSgroupExported(Molecule mol, Sgroup sgr, boolean csFormat) {
        if (csFormat) {
            MoleculeGraph parent = mol.getParent();
            if (parent != null && parent instanceof RgMolecule) {
                return true;
            } else {
                return false;
            }
        }
        
        if (!csFormat && mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            int rgroupCount = rgmol.getRgroupCount();
            int rgroupMemberCount;
            
            for (int i=0; i<rgroupCount; i++) {
                rgroupMemberCount = rgmol.getRgroupMemberCount(i);
                for (int j=0;j<rgroupMemberCount;j++) {
                    Molecule rgm = rgmol.getRgroupMember(i,j);
                    if (rgm.indexOf(sgr)>=0) {
                        return false;                                         
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Decides whether the V3000 SGROUP block is opened at all. Type 14 S-groups do not count in
     * V3000 output.
     */
    private boolean hasExportedSgroups(Molecule mol, boolean csFormat) {
        int sgcount = mol.getSgroupCount();
        for (int i = 0; i < sgcount; ++i) {
            Sgroup sgr = mol.getSgroup(i);
            // S-groups of type 14 are skipped in V3000 export
            if (!v3Output || sgr.getType() != 14) {
                if (isSgroupExported(mol, sgr, csFormat)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Unlike hasExportedSgroups, this count includes type 14 S-groups; writeCtabV3000 subtracts
     * them separately.
     */
    private int countExportedSgroups(Molecule mol, boolean csFormat) {
        int sgcount = mol.getSgroupCount();
        int exportedSgCount = 0;
        Sgroup sgr;
        for (int i = 0; i < sgcount; ++i) {
            sgr  = mol.getSgroup(i);
            if (isSgroupExported(mol, sgr, csFormat)) {
                exportedSgCount++;
            }
        }        
        return exportedSgCount;
    }
    
    // <S-groups>
    private void writeV3000Sgroups(Molecule mol, StringBuffer auxSb, boolean csFormat, int specBeilsteinSgroupCount) {
        final StringBuffer sb = stringBuffer;
        int sgcount = mol.getSgroupCount();

        if (specBeilsteinSgroupCount != 0 || hasExportedSgroups(mol, csFormat)) {  
            if ((sgcount + specBeilsteinSgroupCount) != 0) {
                sb.append("M  V30 BEGIN SGROUP\n");
                // Sgroup export with atom list, if there is an SpecBeilstein-Gensub
                if (specBeilsteinSgroupCount!=0) {
                    int specBeilsteinSgrIdx=0;
                    int atomCount = mol.getAtomCount();        
                    MolAtom a;
                    for (int z=0; z<atomCount && specBeilsteinSgrIdx<specBeilsteinSgroupCount; z++) {
                        a = mol.getAtom(z);    
                        if (a.getAtno() == 136 && 
                              MolfileUtil.isSpecBeilsteinGeneric(a.getAliasstr())) { 
                            specBeilsteinSgrIdx++;
                            sb.append("M  V30 ");                    
                            sb.append(specBeilsteinSgrIdx); // sg label  
                            sb.append(" SUP 0 -\nM  V30 ATOMS=(1 ");
                            sb.append(z+1);                       
                            sb.append(") -\nM  V30 LABEL=\"");
                            sb.append(a.getAliasstr());
                            sb.append("\"\n");
                        }
                    }
                }
                int sgrExportedIdx = 0;
                Sgroup sg;
                for (int i = 1; i <= sgcount; ++i) {
                    sg = mol.getSgroup(i - 1);
                    if (!v3Output || sg.getType() != 14) {
                        sgrExportedIdx++;
                        if (isSgroupExported(mol, sg, csFormat)) { 
                            int sgtype = sg.getType();                 
                            lineStart = sb.length();
                            sb.append("M  V30 ");                    
                            sb.append(specBeilsteinSgroupCount+sgrExportedIdx); // sg label  
                            sb.append(' ');
                            sb.append(MolfileUtil.SGROUP_TYPENAMES[sgtype]);
                            sb.append(" 0");
                            // ATOMS lists the 1-based atom numbers in the S-group's own atom
                            // order.
                            int atoms[] = new int[sg.getAtomCount()];
                            for (int j=0; j<atoms.length;j++) {
                                atoms[j] = mol.indexOf(sg.getAtom(j))+1;
                            }
                            appendIntArrayProp("ATOMS",atoms,auxSb);                       
                            // output TYPE SPECIFIC DATA and FIELD DATA and other common fields                   
                            if (sgtype == 0 && !isLeavingGroupSgroup(sg)) { // non leaving SGROUP
                                for (AttachmentPoint attp : ((SuperatomSgroup)sg).getAttachmentPoints()) {
                                    writeSapEntry(mol,attp,auxSb, sg instanceof AminoAcidSgroup);                  
                                }
                            }
                            // Type 1 S-groups get placeholder SAP entries from their atoms' attach
                            // values: 1 or 2 give one entry with that order, and 3 gives entries
                            // for orders 1 and 2.
                            if (sgtype == 1) {
                                MolAtom crossingatom;
                                for (MolAtom a : sg.getAtomArray()) {
                                    if (a.getAttach()==1 || a.getAttach() == 2) {
                                        crossingatom = a;
                                        writeSapPlaceholder(mol,mol.indexOf(crossingatom),crossingatom.getAttach(),auxSb);
                                    } else if (a.getAttach() == 3) {
                                        crossingatom = a;
                                        writeSapPlaceholder(mol,mol.indexOf(crossingatom),1,auxSb);
                                        writeSapPlaceholder(mol,mol.indexOf(crossingatom),2,auxSb);
                                    }
                                }
                            }
                            if (sgtype == 0 || 
                                  sgtype == 1 || 
                                  sg instanceof RepeatingUnitSgroup) {
                                MolBond[] crossingBonds = sg.findCrossingBonds();
                                
                                if (crossingBonds.length != 0) {      
                                    int bbonds[] = new int[crossingBonds.length];
                                    for (int k=0; k<bbonds.length;k++) {
                                        bbonds[k] = mol.indexOf(crossingBonds[k])+1;
                                    }                                
                                    appendIntArrayProp("XBONDS",bbonds,auxSb);                                  
                                }
                            }                            
                            if (sg instanceof RepeatingUnitSgroup) {
                                RepeatingUnitSgroup rusg = (RepeatingUnitSgroup)sg;
                                MolBond[] HcrossingBonds = rusg.getHeadCrossingBonds();
                                
                                if (HcrossingBonds != null) {
                                    int hcxbonds[] = new int[HcrossingBonds.length];
                                    for (int k=0; k<hcxbonds.length;k++) {
                                        hcxbonds[k] = mol.indexOf(HcrossingBonds[k])+1;
                                    }                                    
                                    appendIntArrayProp("XBHEAD",hcxbonds,auxSb);
                                }
                            }
                            // Type 2 S-groups are cast to RepeatingUnitSgroup to read the bond
                            // correspondence, which becomes XBCORR.
                            if (sg.getType() == 2) {
                                MolBond[] brcoresp = ((RepeatingUnitSgroup)sg).getBondCorrespondence();
                                if (brcoresp != null) {
                                    int brbond[] = new int[brcoresp.length];
                                    for (int k=0; k<brbond.length;k++) {
                                        brbond[k] = mol.indexOf(brcoresp[k])+1;
                                    }                                    
                                    appendIntArrayProp("XBCORR",brbond,auxSb);                                    
                                }
                            }
                            // Computed brackets are scaled in place, and only their first two rows
                            // are written, each as a nine-value BRKXYZ.
                            if (sg.hasBrackets() && sg.getBracketCount() == 0 && 
                                  (sgtype != 0 && sgtype != 10)) {
                                double [][] coords = GeomUtil.getBracketCoords(sg);
                                for (int j=0;j<2;j++) {
                                    for (int k=0; k<coords[j].length;k++) {
                                          coords[j][k] *= coordScale;
                                    }
                                    appendDoubleArrayProp("BRKXYZ",coords[j],auxSb);                                    
                                }
                            }
                            // Stored brackets are written through scaleBracketCoords, which scales
                            // a new array and leaves the rows from computeBracketCoords unscaled.
                            if (sg.hasBrackets() && sg.getBracketCount() != 0) {
                                double[][] brCoords = computeBracketCoords(sg);
                                for (int j = 0; j < brCoords.length; j++) {
                                    appendDoubleArrayProp("BRKXYZ", scaleBracketCoords(brCoords[j]), auxSb);
                                }
                            }
                            // BRKTYP=PAREN is added when the first stored bracket has type 0.
                            if (sg.hasBrackets() && sg.getBracketCount() != 0) {
                                MBracket mbr = sg.getBrackets().get(0);
                                int brType = mbr.getType();
                                if (brType == 0) {
                                    appendProp("BRKTYP","PAREN",auxSb,true);
                                }
                            }
                            if (sg instanceof MultipleSgroup) {
                                MultipleSgroup msg = (MultipleSgroup) sg;
                                int nrpatom = msg.getRepeatingUnitAtomCount();
                                if (nrpatom != 0) {
                                    int patoms[] = new int[nrpatom];
                                    for (int k=0; k<patoms.length;k++) {
                                        patoms[k] = mol.indexOf(msg.getRepeatingUnitAtom(k))+1;
                                    }
                                    
                                    appendIntArrayProp("PATOMS",patoms,auxSb);                                  
                                }
                            }                    
                         
                         
                            int sgSubtype = sg.getSubType();
                            if (sgSubtype != 0) {
                                appendProp("SUBTYPE",SGROUP_SUBTYPES[sgSubtype],auxSb,true);
                            }
                                                    
                            int sgConnectivity = sg.getConnectivity();
                            if (sgConnectivity != 0) {
                                appendProp("CONNECT",SGROUP_CONNECTIVITIES[sgConnectivity], auxSb,true);
                            }
                            
                            Sgroup psg = sg.getParentSgroup();
                            if (psg != null) {
                                // PARENT is the parent's position in the S-group list plus one.
                                appendIntProp("PARENT",mol.indexOf(psg) + 1,auxSb);
                            }
                            
                            // COMPNO is the subscript without its first character, written as text
                            // and quoted when it contains a space, quote or hyphen.
                            if (sg.isOrderedComponentSgroup()) {
                                appendProp("COMPNO",
                                      sg.getSubscript().substring(1), auxSb, true);
                            }
                        
                        
                            if (sgtype == 0 || sg instanceof RepeatingUnitSgroup 
                                  || sgtype == 12) {
                                String subscript = null;
                                if (sgtype == 0) {
                                        subscript = convert2MDL(sg.getSubscript());  
                                } else {
                                        subscript = sg.getSubscript();                           
                                }
                                
                                // The leaving group marker and everything after the first bar are
                                // dropped from the label.
                                if (subscript.contains("|CXN_LGRP")) {
                                    subscript = subscript.substring(0, subscript.indexOf("|"));
                                }
                                if (subscript.length() != 0) {                                   
                                    appendProp("LABEL",subscript,auxSb,true);
                                }
                                
                            } else if (sgtype == 1) {
                                appendIntProp("MULT",((MultipleSgroup) sg).getMultiplier(),auxSb);
                            } else if (sgtype == 10) {
                                writeDataSgroupV3((DataSgroup)sg,auxSb);
                            }
                                                    
                            if (sg.getXState() == 1 && 
                                  sg instanceof Expandable && 
                                  ((Expandable)sg).isExpanded()) {
                                appendProp("ESTATE","E",auxSb,true);                              
                            }
                            
                            
                            // Only the LGRP and AA classes are written in V3000 output.
                            if (sgtype == 0) {
                                if (isLeavingGroupSgroup(sg)) {
                                  appendProp("CLASS", "LGRP", auxSb, true);
                                }  else if (sg instanceof AminoAcidSgroup) {
                                  appendProp("CLASS", "AA", auxSb, true);
                                }
                            }
                            
                            sb.append('\n');
                        }
                    }
                }
                sb.append("M  V30 END SGROUP\n"); 
            }        
        }
    }
    
    /**
     * Writes SAP=(3 atom other order) one token at a time through flushWrapped, so a line break
     * can fall between any two of the four parts. other is 0 when the attachment point has no
     * bond. For amino acids, orders 1 to 3 are written as Al, Br and Cx.
     */
    private void writeSapEntry(Molecule molecule, AttachmentPoint attp, StringBuffer auxSb, boolean isAminoAcidSgroup) {
        StringBuffer sb = stringBuffer; 
        startProp("SAP",auxSb);
        auxSb.append('3');
        flushWrapped(sb.length()-lineStart, auxSb);
        
        auxSb.setLength(0);
        auxSb.append(' ');
        auxSb.append(Integer.toString(molecule.indexOf(attp.getAtom()) + 1));
        flushWrapped(sb.length()-lineStart, auxSb);

        auxSb.setLength(0);
        auxSb.append(' ');
        if (attp.getBond() == null){
            auxSb.append(0);
        } else {
            auxSb.append(molecule.indexOf(attp.getBond().getOtherAtom(attp.getAtom())) + 1);
        }
        flushWrapped(sb.length()-lineStart, auxSb);
        
        auxSb.setLength(0);
        auxSb.append(' ');
        if (isAminoAcidSgroup) {
            switch(attp.getOrder()) {
                case 1:
                    auxSb.append("Al)");
                    break;
                case 2:
                    auxSb.append("Br)");
                    break;
                case 3:
                    auxSb.append("Cx)");
                    break;
                default: 
                    auxSb.append(Integer.toString(attp.getOrder())+")");
                    break;
            }
        } else {
            auxSb.append(Integer.toString(attp.getOrder())+")");
        }
        flushWrapped(sb.length()-lineStart, auxSb);
    }
    
    /**
     * Same layout as writeSapEntry, with 0 as the other atom and the order given by the caller.
     */
    private void writeSapPlaceholder(Molecule molecule, int atomIndex, int order, StringBuffer auxSb) {
        StringBuffer sb = stringBuffer; 
        startProp("SAP",auxSb);
        auxSb.append('3');
        flushWrapped(sb.length()-lineStart, auxSb);
        
        auxSb.setLength(0);
        auxSb.append(' ');
        auxSb.append(Integer.toString(atomIndex+1));
        flushWrapped(sb.length()-lineStart, auxSb);
        
        auxSb.setLength(0);
        auxSb.append(' ');
        auxSb.append(0);
        flushWrapped(sb.length()-lineStart, auxSb);
        
        auxSb.setLength(0);
        auxSb.append(' ');
        auxSb.append(Integer.toString(order)+")");
        flushWrapped(sb.length()-lineStart, auxSb);
    }    

    private void appendPaddedText(StringBuffer auxSb, String text, boolean append) {
        StringBuffer sb = stringBuffer;  
        auxSb.setLength(0);        
        if (append) {
            auxSb.append(' ');
        }
        auxSb.append(text);
        flushWrapped(sb.length()-lineStart, auxSb);
    }
   
    /**
     * Returns a new nine-element array: the six point values scaled by coordScale, followed by
     * three zeros. The input array is left unchanged.
     */
    private double[] scaleBracketCoords(double[] coords) {
        double ret[] = new double[9];
        ret[0] = coords[0]*coordScale;
        ret[1] = coords[1]*coordScale;
        ret[2] = coords[2]*coordScale;
        ret[3] = coords[3]*coordScale;
        ret[4] = coords[4]*coordScale;
        ret[5] = coords[5]*coordScale;
        ret[6] = 0;
        ret[7] = 0;
        ret[8] = 0;
        return ret;
    }
    
    private void writeDataSgroupV3(DataSgroup dsg, StringBuffer auxSb) {
        // Each data line becomes its own FIELDDATA property. appendProp quotes values that contain
        // quotes, spaces or hyphens.
        appendProp("FIELDNAME",dsg.getFieldName() ,auxSb, true);
        String type = "";
        if (dsg.getFieldType() == 1) {
            type = "F ";
        } else if (dsg.getFieldType() == 2) {
            type = "N ";
        } else if (dsg.getFieldType() == 3) {
            type = "T ";
        }
        String units = dsg.getUnits();
        if (units == null) {
          units = "";
        }   
        // FIELDINFO combines the type code and the units and is left out when both are empty.
        if (type.length() + units.length() > 0) {
          appendProp("FIELDINFO", type + units, auxSb, true);
        }
        appendProp("FIELDDISP",formatDataDisplay(dsg),auxSb, true);
        if (dsg.getContextId() != -1) {
            appendIntProp("MRV_FIELDDISP",dsg.getContextId(),auxSb);
        }
        if (dsg.getQueryCode() != null) {
            appendProp("QUERYTYPE",dsg.getQueryCode(),auxSb,true);
        }
        if (dsg.getQueryOp() != null) {
            appendProp("QUERYOP",dsg.getQueryOp(),auxSb,true);
        }
        for (int i=0;i<dsg.getDataLineCount();i++) {
            appendProp("FIELDDATA",dsg.getDataLine(i),auxSb, true);
        } 
    }
    
    /**
     * The display string holds x and y at the current coordScale, then letters for
     * detached/attached, absolute/relative and unit display, then ALL or the shown character
     * count, the line count, the tag and the position digit. The finally block restores the main
     * buffer even when a writer throws.
     */
    private String formatDataDisplay(DataSgroup dsg) {                
        StringBuffer sb;
        sb = new StringBuffer(80); 
        // the shared writers append to stringBuffer, so it is swapped temporarily
        StringBuffer tmp = stringBuffer;
        stringBuffer = sb;
        try {
            writeCoord(coordScale*dsg.getX());
            writeCoord(coordScale*dsg.getY());
            appendChars(4,' ');
            sb.append(dsg.isDataDetached() ? 'D' : 'A');
            sb.append(dsg.isAbsolutePlacement() ? 'A' : 'R');
            sb.append(dsg.isUnitDisplayed() ? 'U' : ' ');
            appendChars(3,' ');
            if (dsg.getDisplayedChars()==0) {
                sb.append("ALL");
            } else {
                writeIntField(dsg.getDisplayedChars(),3);
            }
            writeIntField(dsg.getDisplayedLines(),3);
            appendChars(4,' ');
            sb.append(dsg.getTag());
            sb.append("  ");
            writeIntField(dsg.getPos(),1);
            
        } finally {
            stringBuffer = tmp;
        }
        return sb.toString();
    }
    
    /**
     * The first pass counts atoms for each stereo group type and finds the largest group number.
     * The second pass fills the type 1 atom list and counts atoms per group number for types 2 and
     * 3; writeStereoGroup uses those counts to size each line's list. The group arrays have
     * maxGroupNo + 1 slots.
     */
    private void writeStereoCollections(Molecule mol,int atomcount, StringBuffer auxSb){
        
        int absAtomCount = 0;
        int orAtomCount = 0;
        int andAtomCount = 0;
        int groupNumber = 0;
        int maxGroupNo = 0;
        
        MolAtom currentAtom;
        for (int i=0;i<atomcount;i++) {
           currentAtom = mol.getAtom(i);
           int stereoGroup = currentAtom.getStereoGroupType();            
           if (stereoGroup != 0) {
               if (stereoGroup == 1) {
                 absAtomCount++;
               } else if (stereoGroup == 2) {
                 orAtomCount++;
               } else if (stereoGroup == 3) {
                 andAtomCount++;
               }
               groupNumber = currentAtom.getStereoGroupNumber();
               if (groupNumber > maxGroupNo) {
                 maxGroupNo = groupNumber;
               }
           }    
        }
        
        if (absAtomCount != 0 || orAtomCount != 0 || andAtomCount != 0) {
                
            StringBuffer sb = stringBuffer;
            sb.append("M  V30 BEGIN COLLECTION\n");
            int[] atoms = new int[absAtomCount];            
            int[] orAtoms = new int[maxGroupNo+1];
            int[] andAtoms = new int[maxGroupNo+1];
            
            int absIdx = 0;
            for (int i=0;i<atomcount;i++) {
               currentAtom = mol.getAtom(i);
               int stereoGroup = currentAtom.getStereoGroupType();            
               if (stereoGroup != 0) {
                   if (stereoGroup == 1) {
                     atoms[absIdx++] = i+1;                                                
                   } else if (stereoGroup == 2) {
                     groupNumber = currentAtom.getStereoGroupNumber();
                     orAtoms[groupNumber]++;
                   } else if (stereoGroup == 3) {
                     groupNumber = currentAtom.getStereoGroupNumber();
                     andAtoms[groupNumber]++;
                   }                   
               }    
            }
            
            if (absAtomCount > 0) {
                lineStart = sb.length();
                sb.append("M  V30 MDLV30/STEABS");
                appendIntArrayProp("ATOMS",atoms,auxSb);
                sb.append('\n');                
            }  
            if (orAtomCount > 0) {
                writeStereoGroup(2,orAtoms,mol,auxSb);
            }
            if (andAtomCount > 0) {
                writeStereoGroup(3,andAtoms,mol,auxSb);
            }
            sb.append("M  V30 END COLLECTION\n");
        }        
    }
    
    /**
     * Writes one line per group number with a non-zero count, in increasing number order: type 2
     * as STEREL<n> and type 3 as STERAC<n>. For example, OR group 1 holding atoms at indexes 0 and
     * 3 gives "M  V30 MDLV30/STEREL1 ATOMS=(2 1 4)".
     */
    private void writeStereoGroup(int type, int[] groupAtomCount, Molecule mol, StringBuffer auxSb) {
      MolAtom currentAtom;
      StringBuffer sb = stringBuffer;
      for (int j=0; j<groupAtomCount.length; j++) {
          if (groupAtomCount[j] != 0) {
              int[] atomIdxs = new int[groupAtomCount[j]];
              int atIdx = 0;
              for (int i=0; i< mol.getAtomCount(); i++) {
                  currentAtom = mol.getAtom(i);
                  if (currentAtom.getStereoGroupType() == type && 
                        currentAtom.getStereoGroupNumber()==j) {
                      atomIdxs[atIdx++] = i+1;
                  }
              }
              lineStart = sb.length(); 
              sb.append("M  V30 MDLV30/STER");
              sb.append(type == 2 ? "EL" : "AC");
              sb.append(j);
              appendIntArrayProp("ATOMS",atomIdxs,auxSb);
              sb.append('\n');
          }
      }
    }
    
    /**
     * Only ids 1 to 999 are written, each as a $RGP block with the id in three characters and one
     * $CTAB per member. writeMolfile recomputes coordScale and appends M  END for every member.
     */
    private void writeRgroupsV2000(RgMolecule rgmol, String format, AttachmentConverter attConv) throws MolExportException {
        StringBuffer sb = stringBuffer;        
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {            
            int rgid = rgmol.getRgroupId(i);
            if (rgid > 0 && rgid < 1000) {
                sb.append("$RGP\n");
                writeIntField(rgmol.getRgroupId(i),3);
                sb.append("\n");
                for (int j  = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    Molecule mol = rgmol.getRgroupMember(i,j);
                    sb.append("$CTAB\n");
                    writeMolfile(mol, format, attConv);
                    sb.append("$END CTAB\n");   
                }
                sb.append("$END RGP\n");
            }
        }        
    }
    
    /**
     * Unpacks each R-group's logic word: the low 15 bits become occ1, bits 16 to 30 become occ2,
     * bit 0x8000 tells whether occ2 is set, and the top bit becomes the 1/0 flag. For example,
     * 0x80038002 gives "BEGIN RGROUP 2" and "RLOGIC 3 1" followed by the range, with an empty
     * range written as "".
     */
    private void writeRgroupsV3000(RgMolecule rgmol, double coordScale, boolean csFormat, AttachmentConverter attConv) throws MolExportException {
        StringBuffer sb = stringBuffer;        
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            int rlogic = rgmol.getRlogic(i);
            int occ1 = rlogic&0x7fff;
            int occ2 = (rlogic>>16)&0x7fff;
            // We check if the logic part was set.
            if ((rlogic & 0x8000) == 0) {
                occ2 = -1;
            }
            sb.append("M  V30 BEGIN RGROUP " + occ1 + "\n");  
            sb.append("M  V30 RLOGIC ");  
            sb.append(occ2 > 0 ? occ2 : 0);
            sb.append((rlogic&0x80000000)!=0 ? " 1 " : " 0 ");
            String hh = rgmol.getRlogicRange(i);
            sb.append(hh.equals("") ? "\"\"" : hh);
            sb.append('\n');
            for (int j  = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                Molecule mol = rgmol.getRgroupMember(i,j);
                writeCtabV3000(mol, mol.getAtomCount(), mol.getBondCount(), coordScale, csFormat, attConv);
            }
            sb.append("M  V30 END RGROUP\n");
        }        
    }
    
    // rlogic line 
    private void writeRlogicLines(Molecule mol) {
        // Writes M  LOG lines only when mol is the root of its RgMolecule parent. R-groups whose
        // occ1, or whose occ2 when set, falls outside 1 to 999 are skipped. Each line holds occ1,
        // occ2 or 0, the top-bit flag as 1 or 0, and the range text.
        StringBuffer sb = stringBuffer;
        MoleculeGraph parent = mol.getParent();
        if (parent != null && parent instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)parent;
            if (rgmol.getRoot()==mol) {
                for (int i=0; i<rgmol.getRgroupCount(); i++) {
                    int rlogic = rgmol.getRlogic(i);
                    int occ1 = rlogic&0x7fff;
                    int occ2 = (rlogic>>16)&0x7fff;
                    if ((rlogic & 0x8000) == 0) {
                        occ2 = -1;
                    }
                    if (occ1 > 0 && occ1 < 1000 && 
                            ((occ2>0 && occ2<1000) || occ2 == -1)) {
                        sb.append("M  LOG  1");                        
                        writeIntField(occ1,4);  
                        writeIntField(occ2>0? occ2 : 0,4);
                        sb.append((rlogic&0x80000000)!=0? "   1   " : "   0   ");
                        sb.append(rgmol.getRlogicRange(i));
                        sb.append('\n');
                    } 
                }
            }
        }
    }

    /**
     * Writes every valid property except $REGNO, as an SD field or as an RD $DTYPE/$DATUM pair.
     * Molecule-valued properties are allowed only in RD files. They are embedded as a nested $MFMT
     * or $RFMT record exported through MolExporter as mol, rxn or their cs forms, with :V3 added
     * when V3 was requested or is recommended for that molecule.
     */
    private void writeDataProperties(Molecule mol) throws MolExportException {
        StringBuffer sb = stringBuffer;
        String format = getFormat();
        boolean isRdf = format.equals("rdf") || format.equals("csrdf");
        MPropertyContainer props = mol.properties();
        MProp prop;
        String sval, propName;
        String key;
        String additional = "";
        for (int i = 0; i < props.size(); i++) {
            key = props.getKey(i);
            if (key.equals("$REGNO")) {
                continue;
            }
            prop = props.get(key);
            if (prop == null || !props.isValid(prop)) {
                continue;
            }
            if (prop instanceof MMoleculeProp) {
                if (!isRdf) {
                    throw new MolExportException("The molecule type property is not supported in " +
                          format + " format. Use rdf format instead.");
                }
                Molecule mprop = ((MMoleculeProp)prop).getMolecule();
                String regNo = getRegNumber(mprop);
                String regNoTag = regTagOf(regNo);
                boolean cs = format.equals("csrdf");
                sb.append("$DTYPE ");
                sb.append(key);
                sb.append("\n$DATUM ");
                String moltype;
                if (mprop.isReaction()) {
                    sb.append("$RFMT" + regNoTag + "\n");
                    moltype = cs ? "csrxn" : "rxn";
                } else {
                    sb.append("$MFMT" + regNoTag + "\n");
                    moltype = cs ? "csmol" : "mol";
                }                    
                if((versionSpecified && useV3Option) || isV3recommended(mprop)) {
                    moltype = moltype + ":V3";
                }
                try {
                    sb.append(MolExporter.exportToFormat(mprop, moltype));
                } catch (IOException exc) {
                    throw new MolExportException(exc);
                }                
                continue;
            }
            // Numeric ENERGY or Energy string properties are skipped, and so are properties that
            // refer back to the molecule.
            if (isEnergyProp(key, prop) || mol.isSelfReference(prop)) {
                continue;
            }
            additional = "";
            // String properties are written as they are. Other types are converted, escaped and
            // tagged: an array of three elements gives " [MProp:array:3:" plus getPropType() and
            // "]", and anything else gives the scalar form.
            if (prop instanceof MStringProp) {
                sval = ((MStringProp) prop).stringValue();
            } else {
                try {
                    sval = MPropHandler.convertToString(prop,format.startsWith("cs") ? "csmol": "mol");
                } catch (IllegalArgumentException iae) {
                    throw new MolExportException(iae);
                }
                sval = EncodingUtil.escape(sval, 1);
                int len = prop.getPropArraySize();
                if (len >= 0) {
                    additional = " [MProp:array:" + String.valueOf(len) +
                                ":" + prop.getPropType() + "]";
                } else {
                    additional = " [MProp:scalar:" +
                        prop.getPropType() + "]";
                }                
            }
            // Properties whose text is empty are dropped entirely, with no field name written.
            if (sval.length() == 0) {
                continue;
            }
            propName = key;
            if (isRdf) {
                sb.append("$DTYPE ");
            } else {
                // SD layout: ">  <name>" plus any type tag, the value, then a blank line. RD
                // layout writes $DTYPE name and hands the value to appendDataLines.
                sb.append(">  <");
            }
            sb.append(propName);
            if (isRdf) {
                appendDataLines(sb, sval);
            } else {
                sb.append(">" + additional + "\n");
                sb.append(sval);
                sb.append('\n');
            }
            if (!isRdf) {
                sb.append('\n');
            }
        }
        if (!isRdf) {
            sb.append("$$$$\n");
        }
    }
    
    /**
     * Builds " $XXREG rest" from the first two characters and the remainder; for example, MI123
     * gives " $MIREG 123". The number must have at least two characters, and null gives an empty
     * tag.
     */
    private String regTagOf(String regNo) {
        if (regNo == null) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(" $");
        sb.append(regNo.charAt(0));
        sb.append(regNo.charAt(1));
        sb.append("REG ");
        for(int i = 2; i < regNo.length(); i++ ) {
            sb.append(regNo.charAt(i));
        }
        
        return sb.toString();
    }
    
    /**
     * The $REGNO value is cast to String, so a property of any other value type would fail the
     * cast.
     */
    private String getRegNumber(Molecule mol) {
        
        // Check if the molecule contains a regno property
        MPropertyContainer pc = mol.properties();
        if (pc != null) {
            MProp prop = pc.get("$REGNO");
            if (prop != null) {
                return (String)prop.getPropValue();
            }
        }
        
        return null;
    }
    
    /**
     * True only for an ENERGY or Energy key whose string value parses as a Double. Such properties
     * are left out of the data fields; writeEnergyField writes the Energy property into the header
     * line.
     */
    private static boolean isEnergyProp(String key, MProp prop) {
        String s;
        if (!(key.equals("ENERGY") || key.equals("Energy"))) {
            return false;
        }
        if (!(prop instanceof MStringProp)) {
            return false;
        }
        s  = ((MStringProp)prop).stringValue();
        try {
            Double.valueOf(s);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
    
    /**
     * The first line may take up to 74 characters; a longer first line is cut after 73 with a "+"
     * continuation. Later lines are cut every 80 characters. For example, a single 100-character
     * value gives 73 characters plus "+" and then the remaining 27. "ab\ncd" gives two plain
     * lines.
     */
    private void appendDataLines(StringBuffer sb, String sval) {
        sb.append("\n$DATUM ");
        int max = 80;
        int SD_LINE_LONG = 74;
        int idx;
        int prevIdx = 0;
        idx = sval.indexOf('\n');
        if (idx < 0) {
            idx = sval.length();
        }
        
        if (idx <= SD_LINE_LONG) {
            // the first line is ok
            sb.append(sval.substring(prevIdx, idx));
            sb.append('\n');
            prevIdx = idx + 1;
            idx = sval.indexOf('\n', prevIdx);
            if (idx < 0) {
                idx = sval.length();
            }
        } else {
            // break the first line
            sb.append(sval.substring(0, SD_LINE_LONG - 1));
            sb.append("+\n");
            prevIdx = SD_LINE_LONG - 1;
        }
        
        while (prevIdx < sval.length() && prevIdx <= idx) {
            // check if the line has to be broken
            
            while (idx - prevIdx > max) {
                // long line, break it
                sb.append(sval.substring(prevIdx, prevIdx + max));
                sb.append("+\n");
                prevIdx += max;
            }
            sb.append(sval.substring(prevIdx, idx));
            sb.append('\n');
            prevIdx = idx + 1;
            idx = sval.indexOf('\n', prevIdx);

            if (idx < 0) {
                idx = sval.length();
            }
        }
    }

    /**
     * Replaces CR and LF with spaces so the comment takes exactly one line. writeMolHeader has
     * already escaped LF, so only CR still reaches this point from there.
     */
    private void writeCommentLine(String comment) {
        StringBuffer sb = stringBuffer;
        char c;
        for (int i = 0; i < comment.length(); i++) {
            c = comment.charAt(i);
            if (c == '\r' || c == '\n') {
                c = ' ';
            }
            sb.append(c);
        }
        sb.append('\n');
    }

    /**
     * Writes the $RXN line, a blank name line, the Marvin program line with a four-digit year
     * part, the comment and the counts. The agent count is added only when non-zero. Each
     * reactant, product and agent then follows as $MOL with its own header, molfile and M  END.
     */
    private void writeRxnV2000(RxnMolecule rxnmol, 
            String format, AttachmentConverter attConv) throws MolExportException {
        StringBuffer sb = stringBuffer;
        sb.append("$RXN\n\n  Marvin       ");
        appendTimestamp(10000,4);
        sb.append('\n');
        writeCommentLine(rxnmol.getComment());
        int reactantCount = rxnmol.getReactantCount();
        int productCount = rxnmol.getProductCount();
        int agentCount = rxnmol.getAgentCount();

        writeIntField(reactantCount, 3);
        writeIntField(productCount, 3);

        if (agentCount > 0) {
            writeIntField(agentCount, 3);
        }
        sb.append("\n");
        int mcount = reactantCount + productCount + agentCount;
        Molecule m;
        for (int i = 0; i < mcount; i++) {
            sb.append("$MOL\n");
            if (i < reactantCount) {
                m = rxnmol.getReactant(i);
            } else if (i < reactantCount + productCount){
                m = rxnmol.getProduct(i-reactantCount);
            } else {
                m = rxnmol.getAgent(i-reactantCount-productCount);
            }
            writeMolHeader(m);
            writeMolfile(m, format, attConv);
        }
        writeRlogicLines(rxnmol);
    }
    
    /**
     * Component tables are written without their own headers or M  END. One M  END closes the
     * whole reaction, after any R-groups. This path uses the current coordScale field as it stands
     * and does not recompute it.
     */
    private void writeRxnV3000(RxnMolecule rxnmol, double coordScale, RgMolecule rgmol, AttachmentConverter attConv) throws MolExportException {      
        StringBuffer sb = stringBuffer;
        sb.append("$RXN V3000\n\n  Marvin       ");
        appendTimestamp(10000,4);
        sb.append('\n');   
        writeCommentLine(rxnmol.getComment());
        int reactantCount = rxnmol.getReactantCount();
        int productCount = rxnmol.getProductCount();
        int agentCount = rxnmol.getAgentCount();
        Molecule m;
        sb.append("M  V30 COUNTS ");
        sb.append(reactantCount);
        sb.append(' ');
        sb.append(productCount);
        if (agentCount > 0) { 
           sb.append(' ');
           sb.append(agentCount);
        }
        sb.append("\nM  V30 BEGIN REACTANT\n");
        for (int i=0;i<reactantCount;i++) {
            m = rxnmol.getReactant(i);
            writeCtabV3000(m,m.getAtomCount(),m.getBondCount(), coordScale,false,attConv);
        }
        sb.append("M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n");
        for (int i=0;i<productCount;i++) {
            m = rxnmol.getProduct(i);
            writeCtabV3000(m,m.getAtomCount(),m.getBondCount(),coordScale,false,attConv);           
        }
        sb.append("M  V30 END PRODUCT\n");
        if (agentCount > 0) { 
           sb.append("M  V30 BEGIN AGENT\n");
           for (int i=0;i<agentCount;i++) {
               m = rxnmol.getAgent(i);
               writeCtabV3000(m,m.getAtomCount(),m.getBondCount(), coordScale,false,attConv);                  
           }
           sb.append("M  V30 END AGENT\n");
        }
        if (rgmol != null) {
            writeRgroupsV3000(rgmol, coordScale, false, attConv);
        }
        appendMEnd(rgmol != null ? rgmol : rxnmol); 
    }
        
    

    /**
     * Wraps an R-group structure as $MDL, $MOL, $HDR, $CTAB and $RGP blocks. sdf and cssdf map to
     * mol and csmol; any other format, such as rgf or csrgf, is passed on unchanged, and a cs
     * prefix enables compact lines.
     */
    private void writeSdfRecord(RgMolecule rgmol, String format, AttachmentConverter attConv) throws MolExportException {
        StringBuffer sb = stringBuffer;      
        sb.append("$MDL  REV  1 ");
        appendTimestamp(100,2);
        sb.append("\n$MOL\n$HDR\n");
        writeMolHeader(rgmol);
        sb.append("$END HDR\n$CTAB\n");
        String mformat;
        if (format.equals("sdf")) {
            mformat = "mol";
        } else if (format.equals("cssdf")) {
            mformat = "csmol";
        } else {
            mformat = format;
        }
        Molecule rootmol = rgmol.getRoot();
        if (rootmol instanceof RxnMolecule) {
            writeRxnV2000((RxnMolecule)rootmol,mformat, attConv);
        } else {
            writeMolfile(rootmol,mformat, attConv);
        }
        sb.append("$END CTAB\n");
        writeRgroupsV2000(rgmol,mformat, attConv);
        sb.append("$END MOL\n");
    }
    
    // Appends the closing "M  END" line.
    protected void appendMEnd(Molecule mol) {
        stringBuffer.append("M  END\n");        
    }

    /**
     * Atom-block symbol rules: a special generic is written as C. An atom numbered 136 is written
     * as its alias, or A when the alias is longer than three characters, in which case the alias
     * goes to an A line. 129 is written as L, isotope-symbol atoms with their mass, and 134
     * without an R-group id as R.
     */
    private static String symbolOf(MolAtom a) {
        String aliasstr = a.getAliasstr();
        boolean isBeilstein = a.getAtno() == 136;
        boolean isSpecBeilsteinGensub = isBeilstein && MolfileUtil.isSpecBeilsteinGeneric(aliasstr);

        if (isSpecBeilsteinGensub) {
          return "C";
        } else if (isBeilstein) {
          return aliasstr.length() > 3 ? "A" : aliasstr;
        } else {
          int mass = a.getMassno();
          int atno = a.getAtno();

            if (atno == 129) {
                return "L";
            } else if (mass != 0 && a.isSpecIsotopeSymbolUsed()) {
                return MolAtom.symbolOf(atno, mass);
            } else if (atno == 134 && a.getRgroup() == 0) {
                return "R";
            } else {
                return MolAtom.symbolOf(atno);
            }
        }
    }

    /**
     * In compact mode writes len 6-bit digits, least significant first, and drops any higher bits;
     * for example, 262 with len 2 gives digits 6 and 4. Otherwise the decimal value is
     * right-aligned with spaces in len characters.
     */
    private void writeIntField(int value, int len) {
        if (useBase64) {
            StringBuffer sb = stringBuffer;
            char[] charbuf = CHARS64;

            for (int i = 0; i < len; i++) {
                sb.append(charbuf[value & 63]);
                value >>= 6;
            }
        } else {
            appendRight(value, len, ' ');
        }
    }

    /**
     * Compact form: the value times 10000, offset by 2^23, becomes four 6-bit digits. 1.5 becomes
     * 8403608, and only values within about ±838.8608 fit the 24 bits. Decimal form: a sign prefix
     * plus formatFixed4, keeping the last ten characters; for example, -1.5 gives "   -1.5000" and
     * 12.3456 gives "   12.3456".
     */
    private void writeCoord(double vv) {
        StringBuffer sb = this.stringBuffer;

        if (useBase64) {
            int value = (int) (vv*10000 + 8388608.5);
            sb.append(CHARS64[value & 63]);
            sb.append(CHARS64[(value >> 6) & 63]);
            sb.append(CHARS64[(value >> 12) & 63]);
            sb.append(CHARS64[(value >> 18) & 63]);
        } else {
            StringBuffer t = this.numberBuffer;

            t.setLength(0);
            

            t.append(vv < 0.0 ? "    -" : "     ");

            String segment = formatFixed4(Math.abs(vv));
            int len = segment.length();
            sb.append(segment.substring(len - 10, len));
        }
    }
    
    /**
     * The minus sign goes into numberBuffer first and formatTrimmed appends the absolute value
     * after it, so the returned text carries the sign. For example, -1.25 gives -1.25, 2.0 gives
     * 2, and 0.99996 rounds up to 1.
     */
    private void writeFloat(double v) {
        if (useRawNumbers) {
            stringBuffer.append(v);
        } else  {
            numberBuffer.setLength(0);
            if (v < 0.0) {
                numberBuffer.append('-');
            }
            String segment = formatTrimmed(Math.abs(v));
            stringBuffer.append(segment);
        }
    }
    
    /**
     * Same as writeFloat, but writes into the given buffer; appendDoubleArrayProp uses it for
     * BRKXYZ values.
     */
    private void appendFloat(StringBuffer sb, double v) {
        if (useRawNumbers) {
            sb.append(v);
        } else  {
            numberBuffer.setLength(0);
            if (v < 0.0) {
                numberBuffer.append('-');
            }
            String segment = formatTrimmed(Math.abs(v));
            sb.append(segment);
        }
    }    

    /**
     * Appends integer-part.dddd to numberBuffer, rounded to four decimals. For example, 1.23456
     * gives 1.2346, 0.05 gives 0.0500, and 2.99996 carries over to 3.0000. Callers pass a
     * non-negative value.
     */
    private String formatFixed4(double v) {
        StringBuffer sb = this.numberBuffer;
        int intpart = (int) v;
        int frac = (int) (10000*(v - intpart) + 0.5);

        if (frac == 10000) {
            sb.append(intpart + 1);
            sb.append(".0000");
        } else {
            String intval = "0000" + frac;
            int len = intval.length();

            sb.append(intpart);
            sb.append('.');
            sb.append(intval.substring(len - 4, len));
        }

        return sb.toString();
    }

    /**
     * Like formatFixed4, but drops trailing zeros and the dot. For example, 1.25 has fraction
     * 2500, the loop finds the 5, and the result is 1.25; 3.0 gives 3 and 0.0001 gives 0.0001.
     */
    private String formatTrimmed(double v) {
        StringBuffer sb = this.numberBuffer;
        
        int intpart = (int) v;
        int frac = (int) (10000*(v - intpart) + 0.5);

        if (frac == 10000) {
            sb.append(intpart + 1);
        } else if (frac == 0) {
            sb.append(intpart);
        } else {
            String intval = "0000" + frac;
            int len = intval.length();

            sb.append(intpart);
            sb.append('.');

            for (int i = len - 1; i >= len - 4; i--) {
                if (intval.charAt(i) != '0') {
                    sb.append(intval.substring(len - 4, i + 1));

                    break;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Maps radical values to file codes: 1 becomes 2, both 2 and 6 become 1, 10 becomes 3, and
     * anything else becomes 0.
     */
    private static int convertRadical(int radical) {
        switch (radical) {
        case 1:
            return 2;

        case 2:
        case 6:
            return 1;

        case 10:
            return 3;

        default:
            return 0;
        }
    }

    private void appendIntProp(String name, int value, StringBuffer auxSb) {
        appendProp(name,String.valueOf(value),auxSb, false);
    }
    
    /**
     * Quotes the value when quote is true and the value contains a quote, space or hyphen. It then
     * writes " NAME=value" as one token through flushWrapped, with the line offset taken before
     * the token is built.
     */
    private void appendProp(String name,String valspec,StringBuffer auxSb,
            boolean quote) {
        StringBuffer sb = stringBuffer;
        if (quote && (
                valspec.indexOf('"') > -1 ||
                valspec.indexOf(' ') > -1 ||
                valspec.indexOf('-') > -1)) {
            valspec = quoteProp(valspec);
        }
        int offset = sb.length() - lineStart;
        auxSb.setLength(0);
        auxSb.append(' ');
        auxSb.append(name);
        auxSb.append('=');
        auxSb.append(valspec);
        flushWrapped(offset, auxSb);        
    }
    
    /**
     * Doubles every embedded quote and wraps the result in quotes. For example, a"b becomes
     * "a""b". The search restarts two places past each insertion, so the newly doubled quote is
     * not found again.
     */
    private String quoteProp(String valspec) {
        // Any string embedded in double quotation must repeat the 
        // double quotation intentionally
        StringBuffer auxSb = new StringBuffer(valspec);
        // search from beginning 
        int doubleQuoteIndex = indexOfChar(auxSb,'"',0);
        while (doubleQuoteIndex != -1) {
            auxSb.insert(doubleQuoteIndex,'"');
            
            // search next available index,
            // the previous prefix might have grown since the last search
            doubleQuoteIndex = indexOfChar(auxSb,'"',doubleQuoteIndex+2);
        }
        
        // finally quote
        auxSb.insert(0, '"');
        auxSb.append('"');
        return auxSb.toString();        
    }
    
    private int indexOfChar(StringBuffer sb, char ch, int fromIndex) {
       int result = -1;
       for (int z=fromIndex;z < sb.length();z++){
         if (sb.charAt(z)==ch) {
            result = z;
            break;
         }
       }
       return result;
    }
    
    /**
     * Writes NAME=(n v1 ... vn), with each value as its own token so that line breaks fall between
     * values. An empty array gives NAME=(0).
     */
    private void appendIntArrayProp(String name, int[] array, StringBuffer auxSb) {
        StringBuffer sb = stringBuffer;
        int offset = sb.length() - lineStart;
        startProp(name,auxSb);
        auxSb.append(array.length);
        if (array.length == 0) {
            auxSb.append(')');
        }
        flushWrapped(offset, auxSb);
        for (int j = 0; j < array.length; j++) {
            offset = sb.length()-lineStart;
            auxSb.setLength(0);
            auxSb.append(' ');
            auxSb.append(array[j]);
            if (j == array.length - 1) {
                auxSb.append(')');
            }
            flushWrapped(offset, auxSb);
        }
    }
    
    /**
     * Same token scheme as appendIntArrayProp, with the values formatted by appendFloat.
     */
    private void appendDoubleArrayProp(String name, double[] array, StringBuffer auxSb) {
        StringBuffer sb = stringBuffer;
        int offset = sb.length() - lineStart;
        startProp(name,auxSb);
        auxSb.append(array.length);
        if (array.length == 0) {
            auxSb.append(')');
        }
        flushWrapped(offset, auxSb);
        
        for (int j = 0; j < array.length; j++) {
            offset = sb.length()-lineStart;
            auxSb.setLength(0);            
            auxSb.append(' ');
            appendFloat(auxSb, array[j]); 
            if (j == array.length - 1) {
                auxSb.append(')');
            }
            flushWrapped(offset, auxSb);
        }
    }

    /**
     * Resets auxSb to " NAME=(", ready for the count and values to follow.
     */
    private void startProp(String name, StringBuffer auxSb) {
        auxSb.setLength(0);
        auxSb.append(' ');
        auxSb.append(name);
        auxSb.append("=(");        
    }
    

    /**
     * When the token would push the line past column 77, the line is ended with " -" and a new "M
     * V30" line is started. A token longer than 73 characters is split: 73 characters, then "-"
     * and a new line. The remainder is shifted by 72 and its first character replaced by a space.
     * For example, a 100-character token continues as a space plus its last 27 characters.
     */
    private void flushWrapped(int offset, StringBuffer auxSb) {
        StringBuffer sb = stringBuffer;
        if (offset + auxSb.length() > 77) {
            sb.append(" -\n");
            lineStart = sb.length();
            sb.append("M  V30");
        }
        while (auxSb.length() > 73) {
            char[] chars = new char[73];           
            auxSb.getChars(0,73,chars,0);
            sb.append(chars);
            sb.append("-\n");
            lineStart = sb.length();
            sb.append("M  V30");
            
            int len = auxSb.length()-72;
            for (int j=0;j<len;j++) {
              auxSb.setCharAt(j,auxSb.charAt(j+72));
            }
            auxSb.setCharAt(0,' ');  
            auxSb.setLength(len);  
        }
        
        sb.append(auxSb.toString());
    }
    
    /**
     * True when the atom has SMARTS properties other than those named by the letters in "vrbsu",
     * when it has a query string, or when its valence property is above 14.
     */
    private static boolean hasSMARTSOnlyProps(MolAtom a) {
        if (SmartsAtomQuerifier.hasSMARTSPropsExcluding(a, "vrbsu") || 
            a.getQueryString() != null){
            return true;
        } 
        return a.getValenceProp() > 14;
    }


    static {
        // The character for each digit value is computed from character codes, in increasing digit
        // order.
        CHARS64 = new char[64];

        for (int i = 0; i < 64; i++) {
            int c = i == 62 ? 43 : i == 63 ? 45 : i >= 36 ? 97 + (i - 36) : i >= 10 ? 65 + (i - 10) : 48 + i;          
            CHARS64[i] = (char) c;
        }
        // Only the slots the S-group writers can reach with a non-zero subtype or connectivity
        // hold text; the extra connectivity slot 0 is never read by them.
        SGROUP_SUBTYPES = new String[4];
        SGROUP_CONNECTIVITIES = new String[4];
        SGROUP_SUBTYPES[1] = "ALT";
        SGROUP_SUBTYPES[2] = "RAN";
        SGROUP_SUBTYPES[3] = "BLO";
        SGROUP_CONNECTIVITIES[1] = "HH";
        SGROUP_CONNECTIVITIES[2] = "HT";
        SGROUP_CONNECTIVITIES[0] = "EU";
    }
    
    /**
     * Converts the text to TeX form and back to the short form with the arguments shown, so
     * subscripts and charges follow one normalised notation.
     */
    private static String convert2MDL(String input){
        return SimpleTeX.convertTeX2Short(SimpleTeX.convertShort2TeX(input,0),1);
    }
    
    /**
     * Not used at export.
     * @deprecated 
     */
    @Deprecated
    protected void convertMultiCenterSgroupsToData(Molecule mol) {
        for (int i = 0; i< mol.getSgroupCount(); i++ ) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                ungroupMulticenter(mol, (MulticenterSgroup)sg);
                i--;
            }
        }
    }
    
    /**
     * Needs a document and at least one atom. When the page settings are enabled, nine page values
     * are added as data entries on atom 0, with doubles and integers written through their
     * toString forms.
     */
    protected void convertPageSettingsToData(Molecule mol) {
        if (mol.getDocument() == null || mol.getAtomCount() == 0) {
            return;
        }        
        PageSettings settings = mol.getDocument().getPageSettings();
        if (settings.isEnabled()) {
            addData(mol, mol.getAtom(0), "MRV_PAGE_WIDTH", Double.toString(settings.getWidth()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_HEIGHT", Double.toString(settings.getHeight()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_COLUMN_COUNT", Integer.toString(settings.getColumnCount()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_ROW_COUNT", Integer.toString(settings.getRowCount()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_SELECTED", Integer.toString(settings.getSelectedPage()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_LEFT_MARGIN", Double.toString(settings.getLeftMargin()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_RIGHT_MARGIN", Double.toString(settings.getRightMargin()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_TOP_MARGIN", Double.toString(settings.getTopMargin()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_BOTTOM_MARGIN", Double.toString(settings.getBottomMargin()));
        }
    }

    /**
     * Walks the graph union, so bonds of R-group members are included. Each type 9 bond gets a
     * data S-group holding its 1-based index within its own parent graph, and its type is then
     * reset to 0.
     */
    protected void convertCoordinateBondsToData(Molecule mol) {
        MoleculeGraph graph = mol.getGraphUnion();
        if (graph.getBondCount() == 0) {
            return;
        }
        
        for (int i=0; i<graph.getBondCount(); i++) {
            MolBond bond = graph.getBond(i);
            if (bond.getType() == 9) {
                // Store coordinate bond as data sgroup
                MoleculeGraph parent = bond.getParent();
                addBondData(bond, "MRV_COORDINATE_BOND_TYPE", ""+(parent.indexOf(bond)+1));
                
                // Reset its bond type
                bond.setType(0);
            }
        }
    }
    
    /**
     * Each S-group whose charge location is 2 gets a child data S-group carrying its total charge.
     */
    private void addChargeOnGroupData(Molecule mol){
        for (int i=0; i<mol.getSgroupCount();i++){
            Sgroup sgr = mol.getSgroup(i);
            if (sgr.getChargeLocation()==2){
                addChargeData(mol, sgr, "MRV_CHARGE_ON_GROUP"); 
            }
        }
    }
    
    /**
     * The data S-group is detached, uses relative placement at (0, 0), and is registered both as a
     * child of the S-group and in the molecule.
     */
    private void addChargeData(Molecule mol, Sgroup parent, String fieldName){
        DataSgroup sg = new DataSgroup(mol);
        sg.setFieldName(fieldName);
        sg.setData(""+parent.getTotalCharge()); 
        sg.setDataDetached(true);
        sg.setAbsolutePlacement(false);
        sg.setX(0);
        sg.setY(0);
        parent.addChildSgroup(sg);
        mol.addSgroup(sg,true);
    }
    
    /**
     * Does nothing unless the bond's parent is a Molecule. Both bond atoms are placed in the new
     * detached data S-group, so it is tied to the bond through its atoms.
     */
    private void addBondData(MolBond bond, String fieldName, String data){
        MoleculeGraph parent = bond.getParent();
        if (parent instanceof Molecule) {
            Molecule mol = (Molecule) parent;
            DataSgroup sg = new DataSgroup(mol);
            sg.setFieldName(fieldName);
            sg.setData(data);
            sg.setDataDetached(true);
            sg.setAbsolutePlacement(false);
            sg.setX(0);
            sg.setY(0);
            mol.setSgroupParent(bond.getAtom1(),sg, true);
            mol.setSgroupParent(bond.getAtom2(),sg, true);
        }
    }
    
    /**
     * Stores the central atom's 1-based index in a detached data S-group that covers the group's
     * atoms, clears the central atom and then ungroups the multicenter S-group.
     */
    private void ungroupMulticenter(Molecule mol, MulticenterSgroup sg) {
        Molecule parent = sg.getParentMolecule();
        DataSgroup dataSg = new DataSgroup(parent);
        dataSg.setFieldName("MRV_MULTICENTER_ATOM_INDEX");
        dataSg.setData(Integer.toString(parent.indexOf(sg.getCentralAtom())+1));
        dataSg.setDataDetached(true);
        dataSg.setAbsolutePlacement(false);
        dataSg.setX(0);
        dataSg.setY(0);

        for (int i=0; i<sg.getAtomCount(); i++) {
            parent.setSgroupParent(sg.getAtom(i), dataSg, true);
        }
        
        MolAtom centralAtom = sg.getCentralAtom();
        MolBond[] bonds = new MolBond[centralAtom.getBondCount()];
        for (int i=centralAtom.getBondCount()-1; i>=0; i--) {
            bonds[i] = centralAtom.getBond(i);
        }
        
        sg.setCentralAtom(null);
        parent.ungroupSgroup(sg);
    }

    /**
     * Returns the positions of the S-groups whose first stored bracket has type 0; the SBT line
     * lists them 1-based.
     */
    private ArrayList<Integer> findParenBracketSgroups(Molecule mol) {
        ArrayList<Integer> parenSgs = new ArrayList<Integer>();
        for (int i=0; i<mol.getSgroupCount();i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getBracketCount() != 0) {
                MBracket brk = sg.getBrackets().get(0);
                if (brk.getType() == 0) {
                    parenSgs.add(i);
                }
            }
        }
        return parenSgs;
    }
}
