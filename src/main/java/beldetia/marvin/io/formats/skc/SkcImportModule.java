package beldetia.marvin.io.formats.skc;

import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcParser;
import beldetia.marvin.io.formats.skc.skcimport.SkcTreeParser;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.builders.graphical.DefaultGraphicalStructureBuilderFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * SKC is read only as a whole document; readMol always throws.
 */
public class SkcImportModule extends MolImportModule {

    private transient DataInputStream input;
    /**
     * Set only by setOptions("Fsg") and passed to the tree parser. Once set, it stays set for
     * later reads.
     */
    private transient boolean fsgMode = false;
    
    /**
     * Not supported method as "skc" supports documents only
     */
    @Override
    public boolean readMol(Molecule mol) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method is not supported for SKC format.");
    }
    
    /**
     * @return an RgMolecule instance
     */
    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }
    
    @Override
    public void initMolImport(MRecord mrec, String options) throws MolFormatException, IOException {
	// The record's raw bytes are wrapped together with the record's format and encoding, then
	// handled by the stream overload.
	String enc = mrec.getEncoding();
	byte[] mb = mrec.getMolBytes();

	ByteArrayInputStream is = new ByteArrayInputStream(mb);
	
        // initialize the MolInputStream with the bit stream
	initMolImport(new MolInputStream(is, mrec.getFormat(), enc, options));
    }
    
    @Override
    public void initMolImport(MolInputStream in) throws MolFormatException, IOException {
        input = new DataInputStream(in);
    }

    @Override
    public boolean isDocumentImporter() {
        return true;
    }
    
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        // parsing input to a tree structure
        SkcTreeNode root = SkcParser.read(input);

        // constructing graphical structure to MDocument and Molecule instances
        new SkcTreeParser<>(root, fsgMode)
                .readGraphicalStructure((GraphicalStructureBuilderFactory) new DefaultGraphicalStructureBuilderFactory(doc));
        
        // set input format
        doc.setInputFormat("skc");
        // Format marking, attachment point calculation and valence checks run only when the main
        // graph is a Molecule.
        if (doc.getMainMoleculeGraph() instanceof Molecule) {
            Molecule mol = (Molecule) doc.getMainMoleculeGraph();
            mol.setInputFormat("skc");

            for (Sgroup sgroup: mol.getSgroupArray()) {
                if (sgroup instanceof SuperatomSgroup) {
                    SuperatomSgroup superatomSgroup = (SuperatomSgroup) sgroup;
                    // Attachment points are recalculated from the imported structure before
                    // valences are checked.
                    superatomSgroup.calculateAttachmentPoints();
                }

                // add hydrogens if needed
                for (MolAtom atom : sgroup.getAtomArray()) {
                    atom.valenceCheck();
                }
            }
            MoleculeUtil.checkAbsolute(mol);
        }

        // rescale the document to a standard bond length and adjust atom coordinates proportionally
	scaleToStandardBondLength(doc);

        return doc;
    }

    /*
     * Corrects the scale of the molecule so that the average bond length
     * becomes equal to the standard one.
     */
    private boolean scaleToStandardBondLength(MDocument doc) {
        // Returns false when nothing is scaled because the molecule has no bonds or all its bonds
        // have zero length. Otherwise returns true, even for a non-2D molecule left as it is.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        
        // molecules with no bonds don't have to be modified
        if(mol == null || mol.getBondCount() == 0)
            return false;
        
        // check if the molecule is a 2D
	if(mol != null && mol.getDim() == 2){
            // standard bond length in Angstrom units
            double stdblength = 1.54;
            // default bond length of the input
            double blength = 0.825;
            // clone the molecule so that the original remains intact
            Molecule mloacl = mol.cloneMolecule();
            // ungrouping S-groups so that their bond lengths are measured as usual
            mloacl.ungroupSgroups();
            // ensure if the molecule has bonds
            if(mol.getBondCount() > 0){
		// average bond length queried
		blength = mloacl.bondlength();
		// in the degenerate case of zero bond length the processing is stopped
                if (blength == 0) {
                    // put all the atoms to the same point
                    MoleculeGraph g = mol.getGraphUnion();
                    for (int i = 0; i < g.getAtomCount(); i++) {
                        g.getAtom(i).setXYZ(0.0, 0.0, 0.0);
                    }
                    // Dimension 0 marks the collapsed structure as having no usable coordinates.
                    mol.setDim(0);
                    return false;
                }
                // a value very close to the default one is treated as the default
                if (blength >= 0.82495 && blength <= 0.82505) {
                    // A measured average within 0.00005 of 0.825 is snapped to it. For example,
                    // 0.82503 gives the same ratio as the default: 1.54 / 0.825 ≈ 1.8667.
                    blength = 0.825;
                }
            }
            // calculate scale ratio as the distance ratio 
            double scaleratio = stdblength / blength;
            // if there is a need to scale by factors more than 10^-3
            if (Math.abs(scaleratio - 1) > 0.001) {
                // create transform object to apply it to the document
		CTransform3D trans = new CTransform3D();
                // set the diagonal elements of the matrix to scale it homogeneously
		trans.m00 = scaleratio;
		trans.m11 = scaleratio;
		trans.m22 = scaleratio;
		trans.m33 = scaleratio;
                // transform all the coordinates of the document
                doc.transform(trans);
            }
        }
        return true;
    }
    
    @Override
    public void setOptions(String options) {
        // Only the exact string "Fsg" enables the mode; any other value leaves it unchanged.
        if ("Fsg".equals(options)) {
            fsgMode = true;
        }
    }
}
