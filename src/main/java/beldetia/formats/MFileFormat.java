package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.text.LocaleUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Data is stored in files with various formats. A file format is
 * characterised with the following entries:
 * <ul>
 *        <li>- File format name: Name of the file format, e.g. SDF - Structure
 *        Data Format,</li>
 *        <li>- Mime type: Mime type of the file format, e.g. chemical/x-mdl-sdfile,</li>
 *        <li>- Extensions: Extensions of the file format, e.g. 'sdf' 'sd' for SDF,</li>
 *        <li>- Record reader: Name of the class that creates record readers
 *        for the file format,</li>
 *        <li>- Import module: Name of the class for importing data from the file
 *        format,</li>
 *        <li>- Export module: Name of the class for exporting data to the file
 *        format,</li>
 *        <li>- Recognizer class: Name of the class for format recognition,</li>
 *        <li>- Graphics:</li>
 *        <li>- Image:</li>
 *        <li>- Molecule: true if the file format is used for storing molecules,</li>
 *        <li>- Reaction: true if the file format is used for storing reactions,</li>
 *        <li>- Archive: true if it is a zipped or packed complex format, like en
 *        MS Word .doc file,</li>
 *        <li>- Coords: true if the file format is used for storing co-ordinates,</li>
 *        <li>- Multiple records: true if the file format is allowed for storing
 *        more records,</li>
 *        <li>- Mixed: true if the file format is allowed for storing molecules
 *        and reactions together.</li>
 *        <li>- User defined: true if it is a user defined format</li>
 *        </ul>
 * Multiple file format can be defined for a file format where direct
 * switching between the given file formats are legal.
 */
public class MFileFormat {

    public static final MFileFormat MRV;

    public static final MFileFormat CML;

    public static final MFileFormat MOL;

    public static final MFileFormat MOL_V3_OUT;

    public static final MFileFormat RXN;

    public static final MFileFormat RXN_V3_OUT;

    public static final MFileFormat SDF;

    public static final MFileFormat RDF;

    public static final MFileFormat CSMDL_IN;

    public static final MFileFormat CSMOL_OUT;

    public static final MFileFormat CSRXN_OUT;

    public static final MFileFormat CSSDF_OUT;

    public static final MFileFormat CSRDF;

    public static final MFileFormat SMILES;

    public static final MFileFormat SMARTS;

    public static final MFileFormat CXSMILES;

    public static final MFileFormat CXSMARTS;

    public static final MFileFormat ABBREVGROUP;

    public static final MFileFormat INCHI;

    public static final MFileFormat INCHIKEY;

    public static final MFileFormat NAME;

    public static final MFileFormat PEPTIDE_IN;
    
    public static final MFileFormat PEPTIDE1_OUT;

    public static final MFileFormat PEPTIDE3_OUT;

    public static final MFileFormat RNA;

    public static final MFileFormat DNA;

    public static final MFileFormat XYZ;

    public static final MFileFormat GAUSSIAN_CUBE;

    public static final MFileFormat GAUSSIAN_INPUT;

    public static final MFileFormat GAUSSIAN_INPUTZ;

    public static final MFileFormat GAUSSIAN_OUTPUT;

    public static final MFileFormat SYBYLMOL;

    public static final MFileFormat MOL2;

    public static final MFileFormat PDB;

    public static final MFileFormat GZIP;

    public static final MFileFormat BASE64;

    public static final MFileFormat AWT_IMAGE;

    public static final MFileFormat JPEG;

    public static final MFileFormat PNG;

    public static final MFileFormat MSBMP;

    public static final MFileFormat PDF;

    public static final MFileFormat SVG;

    public static final MFileFormat EPS;

    public static final MFileFormat TIFF;

    public static final MFileFormat EMF;

    public static final MFileFormat POVRAY;

    public static final MFileFormat OSRA;

    public static final MFileFormat CDX;

    public static final MFileFormat CDXML;
    
    public static final MFileFormat D2S;

    public static final MFileFormat FASTA;
    
    public static final MFileFormat FASTA_DNA;
    
    public static final MFileFormat FASTA_RNA;
    
    public static final MFileFormat FASTA_PEPTIDE;

    public static final MFileFormat SKC;

    public static final MFileFormat ACCORD;
    

    /**
     * Each F_ constant is a distinct bit, from 1 up to 65536. Flags combine with | and are removed
     * with & ~, as the definitions below do.
     */
    public static final long F_EXPORT = 1;

    public static final long F_IMPORT = 2;

    public static final long F_RECOGNIZER = 4;

    public static final long F_BINARY = 8;

    public static final long F_OBJECT = 16;

    public static final long F_MOLECULE = 32;

    public static final long F_REACTION = 64;

    public static final long F_ARCHIVE = 128;

    public static final long F_GRAPHICS = 256;

    public static final long F_IMAGE = 512;

    public static final long F_COORDS = 1024;

    public static final long F_MULTIPLE_RECORDS_LEGAL = 2048;

    public static final long F_MULTIPLE_RECORDS_POSSIBLE = 4096;

    public static final long F_MIXED = 8192;

    public static final long F_XML = 16384;

    public static final long F_USER_DEFINED = 32768;

    public static final long F_SINGLE_LINE = 65536;

    private static final long DEFAULT_0D_FLAGS =
        F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT;

    /**
     * DEFAULT_0D_FLAGS is 32|2048|4096|2|1 = 6179, and adding F_COORDS gives 7203. The repeated
     * multiple-record bits are no-ops under |.
     */
    private static final long DEFAULT_MOL_FLAGS =
        DEFAULT_0D_FLAGS | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;

    /**
     * This is 64|1024|2048|4096|2|1 = 7235, which has no F_MOLECULE bit. RXN clears 2048, leaving
     * 5187.
     */
    private static final long DEFAULT_RXN_FLAGS =
        F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT;

    /**
     * This is 32|64|256|512|1024|8|1 = 1897.
     */
    private static final long DEFAULT_IMAGE_FLAGS =
        F_MOLECULE | F_REACTION | F_GRAPHICS | F_IMAGE | F_COORDS | F_BINARY | F_EXPORT;


    /**
     * File format names
     */
    final String[] formats;

    /**
     * Description of the file format.
     */
    private final String description;

    /**
     * File extensions belonging to the file format. Without leading wild cards!
     */
    private String[] extensions;

    /**
     * This is the MIME type of the file format.
     */
    private String mimeType;

    /** Constructor for the record reader. */
    private Constructor<?> recordReaderConstructor = null;

    /** Class name of the record reader. */
    private final String recordReaderName;

    /** Real name of the record reader class. */
    private String recordReaderClassName;

    /** Class instance of the import module. */
    private Class<?> importModule = null;

    /** Class name of the import module. */
    private final String importModuleName;

    /** Class instance of the export module. */
    private Class<?> exportModule = null;

    /** Class name of the export module. */
    private final String exportModuleName;

    //the given export format can get an option in String format
    // through this constructor
    private Constructor<?> stringParametrizedExportModuleConstructor = null;

    //tells if an export module has a constructor which gets option in String format
    private boolean hasStringExportModuleConstructor = true;

    /** Constructor for the recognizer. */
    private Constructor<?> recognizerConstructor = null;

    /** Class name of the recognizer. */
    private String recognizerName;

    /** Real name of the recognizer class. */
    private String recognizerClassName = null;
    
    private MFileFormat queryFormat;
    private MFileFormat nonQueryFormat;
    
    /**
     * Stores the priority of subformats which participate in recognition.
     * Subformats not present in this map cannot participate in recognition.
     */
    private static final Map<String, Integer> subformatPriorities = new HashMap<String, Integer>();

    /**
     * Flags of the file format. See description for details
     */
    long flags = 0;


    static {
        // The subformatPriorities map is declared above this block, so it already exists when
        // these constructors write to it. Moving the block above that declaration would make the
        // first constructor fail with a NullPointerException during class initialization. Every
        // format built from the bundle also needs a "<key>.name" entry, or
        // ResourceBundle.getString throws MissingResourceException and the class cannot
        // initialize.
        ResourceBundle bundle = LocaleUtil.getResourceBundle(MFileFormat.class.getName(), null);

        MRV = new MFileFormat(bundle, "mrv",
            null,
            "mrv",
            "beldetia.marvin.io.formats.cml.CMLRecordReader",
            "beldetia.marvin.io.formats.cml.MrvImport",
            "beldetia.marvin.io.formats.cml.MrvExport",
            "beldetia.formats.recognizer.CMLRecognizer 10",
            F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_XML | F_IMPORT | F_EXPORT
        );

        CML = new MFileFormat(bundle, "cml",
            "chemical/x-cml",
            "cml",
            "beldetia.marvin.io.formats.cml.CMLRecordReader",
            "beldetia.marvin.io.formats.cml.CMLImport",
            "beldetia.marvin.io.formats.cml.CMLExport",
            "beldetia.formats.recognizer.CMLRecognizer 10",
            F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_XML | F_IMPORT | F_EXPORT
        );

        // MOL lists "mol:V3" among its names, so matches("mol:V3", ...) is true for both MOL and
        // MOL_V3_OUT. DEFAULT_MOL_FLAGS is 7203; clearing F_MULTIPLE_RECORDS_LEGAL (2048) leaves
        // 5155, which keeps F_MULTIPLE_RECORDS_POSSIBLE.
        MOL = new MFileFormat(bundle, "mol rgf mol:V3",
            "chemical/x-mdl-molfile",
            "mol",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            "beldetia.formats.recognizer.MDLRecognizer mol=10 rgf=10 mol:V3=14",
            DEFAULT_MOL_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL
        );

        // This must stay after MOL. With no recognizer, this only adds "mol:V3"=10 when the key is
        // absent, so this order keeps the 14 that MOL set. It is the export-only counterpart of
        // MOL: F_IMPORT is not set.
        MOL_V3_OUT = new MFileFormat(bundle, "mol:V3",
            "chemical/x-mdl-molfile",
            "mol",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            null,
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        RXN = new MFileFormat(bundle, "rxn rxn:V3",
            "chemical/x-mdl-rxnfile",
            "rxn",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            "beldetia.formats.recognizer.MDLRecognizer rxn=10 rxn:V3=14",
            DEFAULT_RXN_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL
        );

        RXN_V3_OUT = new MFileFormat(bundle, "rxn:V3",
            "chemical/x-mdl-rxnfile",
            "rxn",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            null,
            F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        SDF = new MFileFormat(bundle, "sdf",
            "chemical/x-mdl-sdfile",
            "sdf sd",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            "beldetia.formats.recognizer.MDLRecognizer sdf=11",
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_IMPORT | F_EXPORT
        );

        RDF = new MFileFormat(bundle, "rdf",
            "chemical/x-mdl-rdfile",
            "rdf rd",
            "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            "beldetia.formats.recognizer.RDfileRecognizer 10",
            F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_IMPORT | F_EXPORT
        );

        // This input entry accepts all four cs names and sets their recognition priorities. The
        // *_OUT entries below reuse these names with no recognizer and F_EXPORT only, so only this
        // entry carries a recognizer for them.
        CSMDL_IN = new MFileFormat(bundle, "csmdl csmol csrxn cssdf",
            null,
            "csmol csrxn cssdf t",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            "beldetia.formats.recognizer.MDLRecognizer csmol=12 csrxn=12 cssdf=13 csmdl=14",
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );

        CSMOL_OUT = new MFileFormat(bundle, "csmol csrgf",
            null,
            "csmol",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            null,
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        CSRXN_OUT = new MFileFormat(bundle, "csrxn",
            null,
            "csrxn",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            null,
            F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        CSSDF_OUT = new MFileFormat(bundle, "cssdf",
            null,
            "cssdf t",
            "beldetia.marvin.io.formats.mdl.MolRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            null,
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_EXPORT
        );

        CSRDF = new MFileFormat(bundle, "csrdf",
            null,
            "csrdf",
            "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
            "beldetia.marvin.io.formats.mdl.MolImport",
            "beldetia.marvin.io.formats.mdl.MolExport",
            "beldetia.formats.recognizer.RDfileRecognizer 11",
            F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_IMPORT | F_EXPORT
        );

        SMILES = new MFileFormat(bundle, "smiles",
            "chemical/x-daylight-smiles",
            "smiles smi",
            "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
            "beldetia.marvin.io.formats.smiles.SmilesImport",
            "beldetia.marvin.io.formats.smiles.SmilesExport",
            "beldetia.formats.recognizer.SMILESRecognizer 0",
            F_MOLECULE | F_REACTION | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        SMARTS = new MFileFormat(bundle, "smarts",
            null,
            "smarts sma",
            "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
            "beldetia.marvin.io.formats.smiles.SmilesImport",
            "beldetia.marvin.io.formats.smiles.SmilesExport",
            "beldetia.formats.recognizer.SMILESRecognizer 1",
            F_MOLECULE | F_REACTION | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        // Only these two pairs link query and non-query formats, and both directions are set by
        // hand. Every other format returns null from getAssociatedQueryFormat and
        // getAssociatedNonQueryFormat.
        SMILES.queryFormat = SMARTS;
        SMARTS.nonQueryFormat = SMILES;

        CXSMILES = new MFileFormat(bundle, "cxsmiles",
            null,
            "cxsmiles cxsmi",
            "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
            "beldetia.marvin.io.formats.smiles.CxsmilesImport",
            "beldetia.marvin.io.formats.smiles.CxsmilesExport",
            "beldetia.formats.recognizer.SMILESRecognizer 2",
            F_MOLECULE | F_REACTION | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        CXSMARTS = new MFileFormat(bundle, "cxsmarts",
            null,
            "cxsmarts cxsma",
            "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
            "beldetia.marvin.io.formats.smiles.CxsmilesImport",
            "beldetia.marvin.io.formats.smiles.CxsmilesExport",
            "beldetia.formats.recognizer.SMILESRecognizer 3",
            F_MOLECULE | F_REACTION | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL |
            F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        CXSMILES.queryFormat = CXSMARTS;
        CXSMARTS.nonQueryFormat = CXSMILES;

        ABBREVGROUP = new MFileFormat(bundle, "abbrevgroup",
            null,
            "abbrevgroup",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport",
            "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupExport",
            "beldetia.formats.recognizer.AbbrevGroupRecognizer 10",
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        INCHI = new MFileFormat(bundle, "inchi",
            "chemical/x-inchi",
            "inchi",
            "beldetia.marvin.io.formats.inchi.InchiRecordReader",
            "beldetia.marvin.io.formats.inchi.InchiImport",
            "beldetia.marvin.io.formats.inchi.InchiExport",
            "beldetia.formats.recognizer.InchiRecognizer 10",
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        INCHIKEY = new MFileFormat(bundle, "inchikey",
            null,
            "inchikey",
            null,
            null,
            "beldetia.marvin.io.formats.inchi.InchikeyExport",
            null,
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        NAME = new MFileFormat(bundle, "name",
            null,
            "name",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.name.NameImport",
            "beldetia.marvin.io.formats.name.nameexport.NameExportModule",
            "beldetia.formats.recognizer.NameRecognizer 30",
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        // Peptides use the same split. This entry recognizes peptide, peptide:1 and peptide:3 for
        // import. PEPTIDE1_OUT and PEPTIDE3_OUT are export-only and have no recognizer.
        PEPTIDE_IN = new MFileFormat(bundle, "peptide peptide:1 peptide:3",
            null,
            "seq",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.peptide.PeptideImport",
            "beldetia.marvin.io.formats.peptide.PeptideExport",
            "beldetia.formats.recognizer.PeptideRecognizer peptide:1=10 peptide:3=10 peptide=11",
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );
        
        PEPTIDE1_OUT = new MFileFormat(bundle, "peptide:1",
            null,
            "seq",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.peptide.PeptideImport",
            "beldetia.marvin.io.formats.peptide.PeptideExport",
            null,
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        PEPTIDE3_OUT = new MFileFormat(bundle, "peptide:3",
            null,
            "seq",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.peptide.PeptideImport",
            "beldetia.marvin.io.formats.peptide.PeptideExport",
            null,
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_EXPORT
        );

        RNA = new MFileFormat(bundle, "rna",
            null,
            "rna",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.NucleicAcidImport",
            null,
            "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );

        DNA = new MFileFormat(bundle, "dna",
            null,
            "dna",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.NucleicAcidImport",
            null,
            "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
            F_MOLECULE | F_SINGLE_LINE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );

        XYZ = new MFileFormat(bundle, "xyz",
            "chemical/x-xyz",
            "xyz",
            "beldetia.marvin.io.formats.xyz.XYZRecordReader",
            "beldetia.marvin.io.formats.xyz.XYZImport",
            "beldetia.marvin.io.formats.xyz.XYZExport",
            "beldetia.formats.recognizer.XYZRecognizer 10",
            DEFAULT_0D_FLAGS | F_COORDS
        );

        GAUSSIAN_CUBE = new MFileFormat(bundle, "cube",
            "chemical/x-gaussian-cube",
            "cube cub",
            "beldetia.marvin.io.formats.gaussian.CubeRecordReader",
            "beldetia.marvin.io.formats.gaussian.CubeImport",
            "beldetia.marvin.io.formats.gaussian.CubeExport",
            "beldetia.formats.recognizer.CubeRecognizer 10",
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        // (6179 | 1024) & ~2 = 7201. The format writes only; no reader, import or recognizer names
        // are given.
        GAUSSIAN_INPUT = new MFileFormat(bundle, "gjf",
            "chemical/x-gaussian-input",
            "gjf com",
            null,
            null,
            "beldetia.marvin.io.formats.gaussian.GjfExport",
            null,
            (DEFAULT_0D_FLAGS | F_COORDS) & ~F_IMPORT
        );

        GAUSSIAN_INPUTZ = new MFileFormat(bundle, "gjfz",
            "chemical/x-gaussian-input",
            "gjfz",
            null,
            null,
            "beldetia.marvin.io.formats.gaussian.GjfZExport",
            null,
            (DEFAULT_0D_FLAGS | F_COORDS) & ~F_IMPORT
        );

        GAUSSIAN_OUTPUT = new MFileFormat(bundle, "gout",
            "chemical/x-gaussian-output",
            "log out gout",
            "beldetia.marvin.io.formats.gaussian.GoutRecordReader",
            "beldetia.marvin.io.formats.gaussian.GoutImport",
            null,
            "beldetia.formats.recognizer.GoutRecognizer 20",
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );

        // SYBYLMOL also claims the "mol" extension, as MOL and MOL_V3_OUT do, so one extension can
        // map to several formats. OSRA shares "pdf" with PDF in the same way.
        SYBYLMOL = new MFileFormat(bundle, "sybyl",
            null,
            "mol sybyl syb",
            "beldetia.marvin.io.formats.tripos.SybylRecordReader",
            "beldetia.marvin.io.formats.tripos.SybylImport",
            "beldetia.marvin.io.formats.tripos.SybylExport",
            "beldetia.formats.recognizer.SybylRecognizer 10",
            DEFAULT_0D_FLAGS | F_COORDS
        );

        MOL2 = new MFileFormat(bundle, "mol2",
            "chemical/x-mol2",
            "mol2",
            "beldetia.marvin.io.formats.tripos.Mol2RecordReader",
            "beldetia.marvin.io.formats.tripos.Mol2Import",
            "beldetia.marvin.io.formats.tripos.Mol2Export",
            "beldetia.formats.recognizer.Mol2Recognizer 10",
            DEFAULT_0D_FLAGS | F_COORDS
        );

        PDB = new MFileFormat(bundle, "pdb",
            "chemical/x-pdb",
            "pdb",
            "beldetia.marvin.io.formats.pdb.PDBRecordReader",
            "beldetia.marvin.io.formats.pdb.PDBImport",
            "beldetia.marvin.io.formats.pdb.PDBExport",
            "beldetia.formats.recognizer.PDBRecognizer 10",
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        GZIP = new MFileFormat(bundle, "gzip",
            "application/x-gzip",
            "gz",
            "beldetia.marvin.io.formats.GzipRecordReader",
            "beldetia.marvin.io.formats.GzipImport",
            "beldetia.marvin.io.formats.GzipExport",
            null,
            F_ARCHIVE | F_BINARY | F_IMPORT | F_EXPORT
        );

        BASE64 = new MFileFormat(bundle, "base64",
            null,
            "b64 base64",
            "beldetia.marvin.io.formats.base64.Base64RecordReader",
            "beldetia.marvin.io.formats.base64.Base64Import",
            "beldetia.marvin.io.formats.base64.Base64Export",
            "beldetia.formats.recognizer.Base64Recognizer 40",
            F_ARCHIVE | F_IMPORT | F_EXPORT
        );

        // JDK image format
        AWT_IMAGE = new MFileFormat(bundle, "image",
            null,
            null,
            null,
            null,
            "beldetia.marvin.io.image.exporter.ImageExport",
            null,
            F_EXPORT | F_OBJECT | (DEFAULT_IMAGE_FLAGS & ~F_BINARY)
        );

        JPEG = new MFileFormat(bundle, "jpeg",
            "image/jpeg",
            "jpg jpeg",
            "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            "beldetia.marvin.io.image.importer.JpegImport",
            "beldetia.marvin.io.image.exporter.JpegExport",
            null,
            DEFAULT_IMAGE_FLAGS
        );

        PNG = new MFileFormat(bundle, "png",
            "image/png",
            "png",
            "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            "beldetia.marvin.io.image.importer.PngImport",
            "beldetia.marvin.io.image.exporter.PngExport",
            null,
            DEFAULT_IMAGE_FLAGS
        );

        MSBMP = new MFileFormat(bundle, "msbmp",
            "image/x-ms-bmp",
            "bmp",
            null,
            null,
            "beldetia.marvin.io.image.exporter.MsbmpExport",
            null,
            DEFAULT_IMAGE_FLAGS
        );

        // SVG uses CMLRecognizer with a bare priority, so it registers "svg"=10 under its own
        // name.
        SVG = new MFileFormat(bundle, "svg",
            "image/svg+xml",
            "svg svgz",
            "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            "beldetia.marvin.io.image.importer.SvgImport",
            "beldetia.marvin.io.formats.vectgraphics.SvgExport",
            "beldetia.formats.recognizer.CMLRecognizer 10",
            F_MOLECULE | F_REACTION | F_GRAPHICS | F_IMAGE | F_COORDS | F_XML | F_EXPORT
        );

        EPS = new MFileFormat(bundle, "eps",
            "image/x-eps",
            "eps ps",
            null,
            null,
            "beldetia.marvin.io.formats.vectgraphics.EpsExport",
            null,
            DEFAULT_IMAGE_FLAGS
        );

        TIFF = new MFileFormat(bundle, "tiff",
            "image/tiff",
            "tif tiff",
            null,
            null,
            "beldetia.marvin.io.image.exporter.TiffExport",
            null,
            DEFAULT_IMAGE_FLAGS
        );

        PDF = new MFileFormat(bundle, "pdf",
            "application/pdf",
            "pdf",
            "beldetia.marvin.io.formats.d2s.D2SRecordReader",
            "beldetia.marvin.io.formats.d2s.D2SImportModule",
            "beldetia.marvin.io.formats.vectgraphics.PdfExport",
            null,
            F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT | F_EXPORT
        );

        EMF = new MFileFormat(bundle, "emf",
            "image/emf",
            "emf",
            null,
            null,
            "beldetia.marvin.io.formats.vectgraphics.EmfExport",
            null,
            DEFAULT_IMAGE_FLAGS
        );

        POVRAY = new MFileFormat(bundle, "pov",
            null,
            "pov",
            null,
            null,
            "beldetia.marvin.io.formats.PovExport",
            null,
            F_MOLECULE | F_REACTION | F_GRAPHICS | F_COORDS | F_BINARY | F_EXPORT
        );

        OSRA = new MFileFormat(bundle, "osraimage",
            null,
            "pdf ps gif bmp",
            "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            "beldetia.marvin.io.image.importer.ImageImportModule",
            null,
            null,
            F_MOLECULE | F_REACTION | F_GRAPHICS | F_IMAGE | F_COORDS | F_BINARY
        );
        
        CDX = new MFileFormat(bundle, "cdx",
            "chemical/chemdraw",
            "cdx",
            "beldetia.marvin.io.formats.cdx.CDXRecordReader",
            "beldetia.marvin.io.formats.cdx.CDXImport",
            "beldetia.marvin.io.formats.cdx.CDXExport",
            "beldetia.formats.recognizer.CDXRecognizer 10",
            F_MOLECULE | F_REACTION | F_COORDS | F_BINARY | F_RECOGNIZER | F_IMPORT | F_EXPORT
        );

        CDXML = new MFileFormat(bundle, "cdxml",
            "chemical/x-cdxml",
            "cdxml",
            "beldetia.marvin.io.formats.cdxml.CDXMLRecordReader",
            "beldetia.marvin.io.formats.cdxml.CDXMLImport",
            null,
            "beldetia.formats.recognizer.CDXMLRecognizer 10",
            F_MOLECULE | F_REACTION | F_COORDS | F_XML | F_IMPORT
        );
        
        // A multi-part extension such as "xml.bz2" is kept as one token, because only spaces
        // separate extensions.
        D2S = new MFileFormat(bundle, "d2s",
            null,
            "doc docx odt ppt pptx xls xlsx htm html xhtml xml xml.bz2 xml.xz",
            "beldetia.marvin.io.formats.d2s.D2SRecordReader",
            "beldetia.marvin.io.formats.d2s.D2SImportModule",
            null,
            null,
            F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );

        FASTA = new MFileFormat(bundle, "fasta",
            "chemical/seq-aa-fasta",
            "fas fasta fna ffn faa frn fa fsa seq",
            "beldetia.marvin.io.formats.fasta.FastaRecordReader",
            "beldetia.marvin.io.formats.fasta.FastaImport",
            null,
            "beldetia.formats.recognizer.FastaRecognizer 10",
            F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );
        
        FASTA_DNA = new MFileFormat(bundle, "fasta:dna", "chemical/seq-na-fasta",
    			"fas fasta fna ffn fa fsa seq",
    			"beldetia.marvin.io.formats.fasta.FastaRecordReader",
    			"beldetia.marvin.io.formats.fasta.FastaImport",
    			null, null,
    			F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );
        
        FASTA_RNA = new MFileFormat(bundle, "fasta:rna", "chemical/seq-na-fasta",
    			"fas fasta fna ffn frn fa fsa seq",
    			"beldetia.marvin.io.formats.fasta.FastaRecordReader",
    			"beldetia.marvin.io.formats.fasta.FastaImport",
    			null, null,
    			F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );
        
        FASTA_PEPTIDE = new MFileFormat(bundle, "fasta:peptide", "chemical/seq-aa-fasta",
    			"fas fasta faa fa fsa seq",
    			"beldetia.marvin.io.formats.fasta.FastaRecordReader",
    			"beldetia.marvin.io.formats.fasta.FastaImport",
    			null, null,
    			F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_IMPORT
        );

        // This is built with the public constructor, so the description is this literal text and
        // no "skc.name" bundle key is needed.
        SKC = new MFileFormat("SKC File Format",
            "skc",
            "chemical/x-mdl-isis",
            "skc",
            "beldetia.marvin.io.formats.skc.SkcRecordReader",
            "beldetia.marvin.io.formats.skc.SkcImportModule",
            "beldetia.marvin.io.formats.skc.SkcExport",
            "beldetia.formats.recognizer.SKCRecognizer 10",
            F_MOLECULE
            | F_REACTION
            | F_COORDS
            | F_BINARY
            | F_IMPORT
            | F_EXPORT
        );

        ACCORD = new MFileFormat("Accord file format",
            "accord",
            null,
            "acc",
            "beldetia.marvin.io.formats.SingleLineRecordReader",
            "beldetia.marvin.io.formats.accord.AccordImportModule",
            null,
            null,
            F_MOLECULE
            | F_COORDS
            | F_BINARY
            | F_IMPORT
        );

    }


    /**
     * Creates a file format definition.
     * @param name          file format description
     * @param formats       file format names - at least one
     * @param mimeType      mime type of the file format
     * @param extensions    file extensions
     * @param recordReaderName recordReaderName   specifies the constructor signature of the Record reader aka. RecordReader
     * 	classes (that is <code>class(InputStream, String)</code>), which handle the reading and loading the document to memory.
     * @param importModuleName importModuleName    import module
     * @param exportModuleName exportModuleName    export module
     * @param recognizerType   recognizer class name followed by the recognition priorities of the subformats
     * @param flags            format flags
     */
    public MFileFormat(String name, String formats, String mimeType,
            String extensions,  String recordReaderName, String importModuleName,
            String exportModuleName, String recognizerType,
            long flags) {
        this.description = name;
        this.mimeType = mimeType;
        if (formats == null) {
            throw new IllegalArgumentException("File format should be given.");
        }
        // Names are split on whitespace, and the first token becomes the primary name returned by
        // getName. A blank formats string yields an empty array; getName, and a recognizer token
        // without '=', then fail with ArrayIndexOutOfBoundsException.
        StringTokenizer st = new StringTokenizer(formats);
        this.formats = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            this.formats[i] = st.nextToken();
            i++;
        }
        // A null or blank extension list becomes the single entry "", so getExtensions never
        // returns an empty array.
        if (extensions == null) {
            this.extensions = new String[1];
            this.extensions[0] = "";
        } else {
            st = new StringTokenizer(extensions, " ");
            int count = st.countTokens();
            if (count == 0) { //defaults to empty array
                this.extensions = new String[1];
                this.extensions[0] = "";
            } else {
                this.extensions = new String[st.countTokens()];
                for (i = 0; i < this.extensions.length; i++) {
                    this.extensions[i] = st.nextToken();
                }
            }
        }
        this.recordReaderName = recordReaderName;
        this.importModuleName = importModuleName;
        this.exportModuleName = exportModuleName;

        if (recognizerType != null) {
            st = new StringTokenizer(recognizerType, " ");
            // The first token is always the recognizer class name. A blank recognizerType throws
            // NoSuchElementException here.
            this.recognizerName = st.nextToken();
            while (st.hasMoreTokens()) {
                String recognizerInfo = st.nextToken();
                int priority;
                String subformatName = this.formats[0];
                // The last '=' splits the name from the priority: "mol:V3=14" gives subformat
                // "mol:V3" and priority 14. A token without '=' sets the priority of the primary
                // name formats[0], so "CMLRecognizer 10" on MRV stores mrv=10. A non-numeric
                // priority throws NumberFormatException.
                int eqPos = recognizerInfo.lastIndexOf((int) '=');
                if (eqPos >= 0) {
                    subformatName = recognizerInfo.substring(0, eqPos);
                    // With mask 0 the flag test always passes, so this only checks that the
                    // subformat is one of this format's own names (ignoring case). It relies on
                    // this.formats having been filled above. "mol=10 xyz=5" on MOL would be
                    // rejected here because of "xyz".
                    if (!matches(subformatName, 0, 0)) {
                        throw new IllegalArgumentException("Unknown subformat \"" + subformatName + "\"");
                    }
                    priority = Integer.parseInt(recognizerInfo.substring(eqPos + 1));
                } else {
                    priority = Integer.parseInt(recognizerInfo);
                }
                // subformatPriorities is static and shared by every format object. A later put for
                // the same subformat name replaces the earlier value, so a priority belongs to the
                // name, not to the format that registered it.
                subformatPriorities.put(subformatName, priority);
            }
        } else {
            this.recognizerName = null;
            //set default priority if it was not set yet
            for (String fname : this.formats) {
                // Each name gets 10 unless it has a priority already: for "csmol csrgf", csmol
                // keeps the 12 that CSMDL_IN put and csrgf gets 10. "mol:V3" keeps the 14 that MOL
                // put earlier.
                if (!subformatPriorities.containsKey(fname)) {
                    subformatPriorities.put(fname, 10);
                }
            }
        }

        // F_RECOGNIZER is derived from the recognizer string, so definitions need not pass it.
        // Passing it explicitly, as CDX does, changes nothing.
        if (recognizerType != null) {
            flags |= F_RECOGNIZER;
        }
        
        this.flags = flags;
    }

    /**
     * Creates a file format definition keyed from the resource bundle "key.name".
     * @param bundle        resource bundle having the description for the format
     * @param key           first key
     * @param mimeType      mime type of the file format
     * @param extensions    file extensions
     * @param recordReaderName recordReaderName   specifies the constructor signature of the Record reader aka. RecordReader
     * 	classes (that is <code>class(InputStream, String)</code>), which handle the reading and loading the document to memory.
     * @param importModuleName importModuleName    import module
     * @param exportModuleName exportModuleName    export module
     * @param recognizerType   recognizer class name followed by the recognition priorities of the subformats
     * @param flags            format flags
     */
    private MFileFormat(ResourceBundle bundle, String key, String mimeType,
            String extensions,  String recordReaderName, String importModuleName,
            String exportModuleName, String recognizerType, long flags) {
        // The description comes from the bundle key of the first name: "mol rgf mol:V3" reads
        // "mol.name", and "fasta:dna" reads "fasta_dna.name".
        this(bundle.getString(formatKey(key) + ".name"), key, mimeType, extensions,
            recordReaderName, importModuleName, exportModuleName, recognizerType, flags);
    }

    /**
     * Returns the name of the file format.
     *
     * @return File format name.
     */
    public String getName() {
        // The primary name is the first token of the formats string: "mol" for MOL, even though
        // MOL also answers to "rgf" and "mol:V3".
        return formats[0];
    }

    /**
     * Returns a copy of the file format names as an array.
     * The first entry is the one used in the <code>MFileFormat</code>
     * constructor of this class.
     *
     * @return File format names.
     */
    public String[] getNames() {
        // This returns a copy, so callers cannot change the names that matches and toString rely
        // on.
        String[] copy = new String[formats.length];
        System.arraycopy(formats, 0, copy, 0, copy.length);
        return copy;
    }


    /**
     * Returns the description of the file format.
     * @return File format description.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Returns the file extensions of the file format.
     * @return File extensions.
     */
    public String[] getExtensions() {
        String[] copy = new String[extensions.length];
        System.arraycopy(extensions, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Returns the MIME type of the file format.
     *
     * @return a string containing the MIME type.
     */
    @Deprecated
    public String getMIMEType() {
        return mimeType;
    }

    /**
     * Returns the flags of the format.
     * See the static fields in this class
     * @return flags. Some bits are set.
     */
    public long getFlags(){
    	// The result includes F_RECOGNIZER whenever a recognizer was given, even if the definition
    	// did not list it.
    	return flags;
    }

    /**
     * Returns the file format that identifies the equivalent query format.
     * The returned value can be <code>null</code>.
     * @return MFileFormat
     */
    public MFileFormat getAssociatedQueryFormat() {
        return queryFormat;
    }
    
    /**
     * Returns the file format that identifies equivalent non-query format.
     * The returned value can be <code>null</code>.
     * @return MFileFormat
     */
    public MFileFormat getAssociatedNonQueryFormat() {
        return nonQueryFormat;
    }

    /**
     * Returns the priority of in the format's recognition.
     *
     * @param subformatName name of subformat
     * @return subformat priority
     * If the subformat given does not participate in recognition (no priority is defined),
     * an <code>IllegalArgumentException</code> is thrown.
     * @deprecated use {@link #getSubFormatPriority(String)}
     */
    @Deprecated
    public int getPriority(String subformatName) {
        // A null name means this format's primary name. The lookup goes to the shared static map,
        // so a subformat registered by any format answers. For example,
        // MOL_V3_OUT.getPriority(null) returns the 14 from MOL's entry.
        if (subformatName == null) {
            subformatName = getName();
        }
        Integer priority = subformatPriorities.get(subformatName);
        if (priority == null) {
            throw new IllegalArgumentException(
                    "Priority of subformat \"" + subformatName +
                    "\" not defined in " + this.toString());
        }
        return priority.intValue();
    }


    /**
     * Returs the recognition priority of a given format.
     * @param subformatName
     *
     * @return the recognition priority
     */
    public static int getSubFormatPriority(String subformatName){
        // This uses the same shared map as getPriority. Names must match exactly, case included,
        // unlike matches, which ignores case.
        Integer priority = subformatPriorities.get(subformatName);
        if (priority == null) {
            throw new IllegalArgumentException(
                "Priority of subformat \"" + subformatName + "\" is not defined");
        }
        return priority.intValue();
    }

    /**
     * Returns true if the file format fulfills the given flags.
     *
     * @param name      name of the required file format
     * @param value     value of the checked flags
     * @param mask      mask of the flags to check
     * @return true if the file format fulfills the given requirements, false
     *              otherwise
     */
    public boolean matches(String name, long value, long mask) {
        // Only the bits in mask are compared. matches(null, F_IMPORT, F_IMPORT) is true for any
        // importable format, and mask 0 skips the flag test entirely. A non-null name must equal
        // one of the names ignoring case, so "MOL:v3" matches MOL.
        if ((flags & mask) != (value & mask)) {
            return false;
        } else if (name != null) {
            assert name != null;
            for (String fname : formats) {
                if (name.equalsIgnoreCase(fname)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return true if the given property flag is set.
     * @param f Flag (bit mask) to check. Exactly one bit should be set.
     * @return the flag true or false
     */
    public boolean isFlagSet(long f){
        // This compares every bit of f. With several bits it is true only when all of them are
        // set, and f = 0 is always true.
        return (flags & f) == f;
    }

    /**
     * Creates a new record reader for the file format.
     * @param stream        input stream
     * @param input_encoding encoding type
     * @return a created record reader object
     * @throws MolFormatException if the module cannot be loaded or created
     */
    public MRecordReader createRecordReader(MolInputStream stream,
                                            String input_encoding) throws MolFormatException {
        // Formats without a reader class, such as INCHIKEY, return null instead of throwing, so
        // the result must be checked.
        if (recordReaderName == null) {
            return null;
        }
        Class<?> readerClass = null;
        // The class and constructor are looked up once and cached. A failed lookup leaves the
        // cache null, so the next call tries again. The reader class needs a public constructor
        // taking (InputStream, String).
        if (recordReaderConstructor == null) {
            // class loading      
            try {
                readerClass = Class.forName(recordReaderName);
                recordReaderClassName = readerClass.getName();
            } catch (ClassNotFoundException ex) {
                throw new MolFormatException("Cannot create record reader for " + description
                    + ": class " + recordReaderName + " not found", ex);
            }
            // getting the constructor
            try {
                recordReaderConstructor = readerClass.getConstructor(InputStream.class, String.class);
            } catch (NoSuchMethodException ex) {
                throw new MolFormatException("Cannot create record reader for " + description
                    + ": class " + recordReaderClassName + " has no valid constructor", ex);
            }
        }
        // creating the record reader instance
        try {
            return (MRecordReader) recordReaderConstructor.newInstance(
                new Object[]{
                    stream, input_encoding
                }
            );
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create record reader for " + description
                + ": class " + recordReaderClassName + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create record reader for " + description
                + ": access to the constructor of " + "class "
                + recordReaderClassName + " is illegal", ex);
        } catch (InvocationTargetException ex) {
            final Throwable cause = ex.getTargetException();
            // Charset and license failures raised by the reader's constructor are rethrown as
            // themselves rather than wrapped. Callers can therefore tell a bad encoding name or a
            // license problem from a format error. Any other cause is wrapped in
            // MolFormatException below.
            if (cause instanceof IllegalCharsetNameException) {
                throw (IllegalCharsetNameException) cause;
            } else if (cause instanceof UnsupportedCharsetException) {
                throw (UnsupportedCharsetException) cause;
            } else if (cause instanceof LicenseException) {
                throw (LicenseException) cause;
            }
            throw new MolFormatException("Cannot create record reader for " + description, ex.getTargetException());
        }

    }

    /**
     * Creates a new import module for the given file format.
     * @return a created import module
     * @throws MolFormatException if the module cannot be loaded or created
     */
    public MolImportModule createImportModule() throws MolFormatException {
        if (importModuleName == null) {
            return null;
        }
        // class loading if neccessary
        if (importModule == null) {
            try {
                importModule = Class.forName(importModuleName);
            } catch (ClassNotFoundException ex) {
                throw new MolFormatException("Cannot import " + description
                    + ": class " + importModuleName + " not found", ex);
            }
        }
        // return a new instance
        try {
            // Class.newInstance needs an accessible no-arg constructor. A fresh module is returned
            // on every call; only the Class object is cached. Exceptions thrown inside that
            // constructor pass through unwrapped.
            return (MolImportModule) importModule.newInstance();
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot import " + description
                + ": class " + importModule.getName() + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot import " + description
                + ": access to the constructor of " + "class "
                + importModule.getName() + " is illegal", ex);
        }
    }

    /**
     * Creates a new export module for the given file format.
     * @return a created export module
     * @throws MolExportException if the module cannot be loaded or created
     */
    public MolExportModule createExportModule() throws MolExportException {
        return createExportModule(null);
    }

    /**
     * Creates a new export module for the given file format.
     * The export module can use the option given as String parameters.
     * Some export module might not use the given parameter, but instead use the "default"
     * constructor that do not have this argument.
     * @param option for the export module
     * @return a created export module
     * @throws MolExportException if the module cannot be loaded or created
     */
    public MolExportModule createExportModule(String option) throws MolExportException {
        // Import-only formats such as RNA, DNA and CDXML return null here.
        if (exportModuleName == null) {
            return null;
        }
        // class loading if neccessary
        if (exportModule == null) {
            try {
                exportModule = Class.forName(exportModuleName);
            } catch (ClassNotFoundException ex) {
                throw new MolExportException("Cannot export " + description
                    + ": class " + exportModuleName + " not found", ex);
            }
        }
        // is there a constructor for the class that gets option as String argument?
        if (option != null && hasStringExportModuleConstructor) {
            // A non-null option goes to a public (String) constructor when the class has one. When
            // it does not, the flag is cleared for good on this shared format object, so later
            // calls go straight to the no-arg constructor and the option is dropped. A null option
            // always uses the no-arg constructor.
            try {
                //creates the constructor for the class
                if (stringParametrizedExportModuleConstructor == null) {
                    stringParametrizedExportModuleConstructor = exportModule.getConstructor(new Class<?>[]{String.class});
                }
                //creates an instance
                return (MolExportModule) stringParametrizedExportModuleConstructor.newInstance(new Object[]{option});
            } catch (NoSuchMethodException ex) {
                //there is no constructor that get option as String
                hasStringExportModuleConstructor = false;
            } catch (InstantiationException ex) {
                throw new MolExportException("Cannot export " + description
                    + ": class " + exportModule.getName() + " cannot be instantiated", ex);
            } catch (IllegalAccessException ex) {
                throw new MolExportException("Cannot export " + description
                    + ": access to the constructor of " + "class "
                    + exportModule.getName() + " is illegal", ex);
            } catch (InvocationTargetException ex) {
                // Unlike the record reader path, any failure inside the String constructor is
                // wrapped here, including charset or license errors.
                throw new MolExportException("Cannot export " + description
                    + ": the constructor of " + "class "
                    + exportModule.getName() + " throws an exception", ex);
            }
        }
        // return a new instance using the default constructor
        try {
            return (MolExportModule) exportModule.newInstance();
        } catch (InstantiationException ex) {
            throw new MolExportException("Cannot export " + description
                + ": class " + exportModule.getName() + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolExportException("Cannot export " + description
                + ": access to the constructor of " + "class "
                + exportModule.getName() + " is illegal", ex);
        }
    }


    /**
     * Create a new recognizer for the given file format.
     * @return a created recognizer
     * @throws MolFormatException
     */
    public Recognizer createRecognizer() throws MolFormatException {
        return createRecognizer(null);
    }

    /**
     * Create a new recognizer for the given file format.
     * @param recognizer the name of the subformat the recognizer is built for, null for the
     *        primary name
     * @return a created recognizer
     * @throws MolFormatException
     * @deprecated use {@link #createRecognizer()}
     */
    @Deprecated
    public Recognizer createRecognizer(String recognizer) throws MolFormatException {
        // The class named in the constructor's recognizerType needs a public constructor taking
        // the subformat name. Formats defined without a recognizer return null.
        if (recognizerName == null) {
            return null;
        }
        if (recognizerConstructor == null) {
            Class<?> recognizerClass = null;
            // class loading
            try {
                recognizerClass = Class.forName(recognizerName);
                recognizerClassName = recognizerClass.getName();
            } catch (ClassNotFoundException ex) {
                throw new MolFormatException("Cannot create recognizer for " + description
                    + ": class " + recognizerName + " not found", ex);
            }
            // getting the constructor
            try {
                recognizerConstructor = recognizerClass.getConstructor(new Class<?>[]{String.class});
            } catch (NoSuchMethodException ex) {
                throw new MolFormatException("Cannot create recognizer for " + description
                    + ": class " + recognizerClassName + " has no valid constructor", ex);
            }
        }
        // creating the recognizer instance
        try {
            return (Recognizer) recognizerConstructor.newInstance(new Object[]{recognizer != null ? recognizer : getName()});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description
                + ": class " + recognizerClassName + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description
                + ": access to the constructor of " + "class "
                + recognizerClassName + " is illegal", ex);
        } catch (InvocationTargetException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description, ex.getTargetException());
        }
    }

    /**
     * Returns a string representation of this object.
     * @return String the string representation
     */
    @Override
    public String toString(){
        //output has the form of the name of this object, but without path
        String sr = super.toString();
        // super.toString() is the class name, "@" and a hash. Cutting after the last '.' drops the
        // package, so MOL prints as "MFileFormat@<hash>[mol,rgf,mol:V3]".
        int idx = sr.lastIndexOf((int) '.');
        StringBuilder sb;
        if (idx >= 0) {
            sb = new StringBuilder(sr.substring(idx + 1));
        } else {
            sb = new StringBuilder(sr);
        }
        //output format1, format2, ... formatn
        sb.append('[');
        for (int i = 0; i < formats.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(formats[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    private static String formatKey(String key) {
        // Cuts and modify the original key for loading resources.
        // First it cuts the name of the oformat until the first space
        // then it replaces ':' to '_'
        int firstSpace = key.indexOf(' ');
        // Only a space after the first character cuts the key, so "peptide peptide:1 peptide:3"
        // becomes "peptide". replaceAll takes a regex, in which ':' has no special meaning, so
        // "peptide:1" becomes "peptide_1".
        if (firstSpace > 0) {
            key = key.substring(0, firstSpace);
        }
        return key.replaceAll(":", "_");
    }

}
