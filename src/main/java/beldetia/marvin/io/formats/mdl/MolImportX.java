/*
 * Reads reaction files (V2 and V3000), V2 RGfiles and V3000 connection tables into Molecule,
 * RxnMolecule and RgMolecule objects. Every reader works through a MolImport that holds the input
 * stream, the current line and a column cursor. Each V3000 helper reads from mi.currentLine at
 * mi.column and moves the cursor on, so the result of one call depends on where the previous call
 * stopped. readLineV3 supplies joined logical lines, atoiV3, atofV3 and readWordV3 take fields
 * from them, and readCtabV3 builds each structure from its COUNTS, atom, bond and optional blocks.
 * Expanded S-groups, the superatom fix-up list and the template info list are written here and
 * read back by the caller.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds only static helpers. Each helper takes the MolImport whose stream and cursor it reads and
 * moves, and leaves that cursor on the line it stopped at for the next helper.
 */
class MolImportX implements StereoConstants {

    /**
     * Recalculates the components of an RxnMolecule if it is reasonable to think
     * that in the original rxn file the components were originally not existant
     * or they were out of the arrangement.
     */
    static void reCalcRxn(Molecule mol) {
        // A null result skips the step, so a molecule that holds no reaction is left unchanged.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null && unarrangedComponents(rxn)) {
            // Rearrangement runs only when unarrangedComponents finds an empty component, a
            // reversed step or an overlap; components that are already well laid out keep their
            // coordinates.
            GeomUtil.arrangeComponents(mol, true, true);
        }
    }
    
    /* Tells if the reactants and products of a reaction are out of the
       arrangement. */
    private static boolean unarrangedComponents(RxnMolecule rxn) {
        // ux, uy and uz hold the vector between the centres of the previous pair; they start at
        // zero, so the first step's dot product is 0 and cannot pass the reversal test.
        double ux = 0.0, uy = 0.0, uz = 0.0;
        // in and fn receive calcOutRect results, which overlapping uses as box sizes; ic and fc
        // receive the matching centres. The "i" pair is the previous component and the "f" pair
        // the current one.
        DPoint3 in = new DPoint3(), ic = new DPoint3();
        DPoint3 fn = new DPoint3(), fc = new DPoint3();
        int reactantCount = rxn.getReactantCount();
        // Only reactants and then products are walked; components of any other kind are not
        // examined.
        int count = reactantCount + rxn.getProductCount();
        
        // With no reactants or products there is nothing to arrange.
        if (count == 0) {
            return false;
        }
        
        // The walk starts at the first reactant, or at the first product when there are no
        // reactants.
        Molecule comp = reactantCount > 0 ?
            rxn.getReactant(0) : rxn.getProduct(0);
        
        comp.calcOutRect(in);
        comp.calcOutRectCenter(ic);
        
        for (int i = 1; i < count; ++i) {
            // Checks the component from the previous step before comp is replaced; an empty one
            // inside the list forces a rearrangement.
            if (comp.isEmpty()) {
                return true; // reactant/product bracket is not empty, but an empty component is there
            }
            // Indexes past the reactants map into the products; with 2 reactants, i = 3 selects
            // product 1.
            comp = i < reactantCount ?
                rxn.getReactant(i) :
                    rxn.getProduct(i - reactantCount);
            comp.calcOutRect(fn);
            comp.calcOutRectCenter(fc);
            
            // Vector from the previous component's centre to the current one.
            double ux2 = fc.x - ic.x, uy2 = fc.y - ic.y, uz2 = fc.z - ic.z;
            // A negative dot product means this step runs against the previous one: previous
            // (5,0,0) and current (-3,1,0) give -15. The -0.0001 bound keeps a perpendicular step,
            // whose dot product is 0, from counting as a reversal.
            if (ux2*ux + uy2*uy + uz2*uz <= -0.0001 || overlapping(in, ic, fn, fc)) {
                return true;
            }
            // The current vector, box and centre become the previous ones for the next pair.
            ux = ux2; uy = uy2; uz = uz2;
            in.set(fn);
            ic.set(fc);
        }
        
        // Every consecutive pair moved the same way and none of them overlapped.
        return false;
    }
    
    /* Tells if the two rectangles partially overlap. If they do, it is
     * reasonable to assume that they were originally not positioned to overlap
     * so properly. */
    private static boolean overlapping(DPoint3 in, DPoint3 ic, DPoint3 fn, DPoint3 fc) {
        /* overlap is allowed until the rectangles' dimensions in any direction
         * does not exceed the sum of the half dimensions of the rectangles: */
        
        return Math.abs(fc.x - ic.x) <= 0.4*(fn.x + in.x) &&
            Math.abs(fc.y - ic.y) <= 0.4*(fn.y + in.y) &&
            Math.abs(fc.z - ic.z) <= 0.4*(fn.z + in.z) + 0.0001;
    }
    
    /**
     * Reads a V2 Rxnfile into a reaction: three header lines, a title line, a counts line, then
     * one $MOL block per component, each read by a second importer that shares the stream. Returns
     * -1 when the header is missing or the first line is not $RXN; otherwise it returns the OR of
     * the component format flags.
     */
    static int readRxnV2(MolImport mi, Molecule mol)
                         throws MolFormatException, IOException {
        RxnMolecule rxn = null;
        RgMolecule rg = null;

        /* Process the argument to determine whether we should
         * import a reaction or an rgroup file. */

        if ((mol instanceof RxnMolecule)) {
            rxn = (RxnMolecule) mol;
            // The input format is "rdf" inside an RD file and "rxn" otherwise; it is changed to
            // the cs form further down if any component sets bit 1.
            rxn.setInputFormat(mi.rdfMode ? "rdf" : "rxn");
        } else if ((mol instanceof RgMolecule)) {
            rg = (RgMolecule) mol;
            // clearForImport resets the R-group molecule before anything is read into it.
            rg.clearForImport(mi.rdfMode ? "rdf" : "rxn");
            // An existing reaction root is filled in place; otherwise a new reaction is built and
            // installed as the root by setRoot at the end.
            Molecule mol1 = rg.getRoot();
            if ((mol1 instanceof RxnMolecule)) {
                rxn = (RxnMolecule) mol1;
            } else {
                rxn = new RxnMolecule();
            }
            rxn.setInputFormat(mi.rdfMode ? "rdf" : "rxn");
        }

        // Any argument that is neither an RxnMolecule nor an RgMolecule leaves rxn null and is
        // rejected here.
        if (rxn == null) {
            throw new MolFormatException(
                "Cannot read Rxnfile, argument is not a RxnMolecule");
        }

        /* Read and check first three lines. */

        MolInputStream in = mi.input;
        // The three lines are consumed even when the method then returns -1; a file shorter than
        // three lines gives -1 and no exception.
        String arr[] = new String[3];
        for (int i = 0; i < 3; ++i) {
            arr[i] = in.readLine();
            if (arr[i] == null) {
                return -1;
            }
        }

        // Only the first line is checked; the other two lines are read and not used.
        if (!(arr[0].startsWith("$RXN"))) {
            return -1;
        }

        // readNextLine loads the following line into mi.currentLine, which becomes the title.
        mi.readNextLine();

        String title = mi.currentLine;
        // The same title is set on the reaction and, for an RGfile, on the R-group molecule as
        // well.
        rxn.setComment(title);
        if (rg != null) {
            rg.setComment(title);
        }

        /* Fourth line contains the number of reactants etc. */

        mi.readNextLine();
        // Column reset so the fixed-width integer fields are read from the start of the counts
        // line.
        mi.column = 0;

        // Three 3-character fields: reactant count, product count and the count of the third
        // component group (type 2 in addComponent).
        int nr = mi.readIntField(3);
        int np = mi.readIntField(3);
        int nb = mi.readIntField(3);
        // A negative third count is treated as zero so it cannot shrink the total.
        if (nb < 0) {
            nb = 0;
        }
        // Indexes below nr are reactants, indexes up to nrp are products and the rest go to group
        // 2; for nr=2, np=1, nb=1, i=0 and 1 give reactants, i=2 a product and i=3 group 2.
        int nrp = nr + np;
        int count = nrp + nb;

        /* Read reactants etc. */

        int flags = 0;
        /* Create a MolImport to read reactants and products. */
        MolImport mi2 = new MolImport();
        // A separate importer reads each component's connection table from the same stream, so mi
        // and mi2 share one read position.
        mi2.setOptions("b1.54");
        mi2.setStream(in);

        for (int i = 0; i < count; ++i) {
            // When the previous component left "$MOL" as the current line no extra line is read;
            // otherwise the next line must start with "$MOL".
            if (mi.currentLine == null || !mi.currentLine.startsWith("$MOL")) {
                /* First look for a "$MOL" on the next line. */
                String line = in.readLine();
                // The message names the component being looked for; with nr=2 and i=3 it reads
                // "product 2".
                if (line == null) {
                    /* If the line is null, end of file is reached. */
                    throw new MolFormatException(
                        "Unexpected end of Rxnfile before " +
                        (i < nr ? "reactant " + (i + 1) :
                         "product " + (i - nr + 1)));
                }
                if (!line.startsWith("$MOL")) {
                    throw new MolFormatException
                        ("Unexpected line in Rxnfile ($MOL expected)");
                }
            }

            // Reads the header lines of this component through mi.
            Object[] hdr = mi.readHeaderBlock();
            if (hdr == null) {
                throw new MolFormatException("Unexpected end of Rxnfile");
            }

            // Each component gets its own new Molecule.
            Molecule mol1 = new Molecule();

            try {
                // Options and stream are set again before every component.
                mi2.setOptions("b1.54");
                mi2.setStream(in);
                // The null arguments mean no second header, Rlogic or range lists are collected
                // for a component.
                int flags1 = mi2.readCtabBlock(mol1, hdr, null, null, null, null);
                // Set mi.currentLine because we have used mi2:
                mi.currentLine = mi2.currentLine;
                // mi's column is reset to match the line it just took over from mi2.
                mi.column = 0;

                // A negative result means the component could not be read.
                if (flags1 < 0) {
                    throw new MolFormatException(
                        "Reactant or product in bad format");
                }

                // Flags collect over all components, so one component with bit 1 set marks the
                // whole reaction.
                flags |= flags1;
                // flags1 is used directly as the index into MolImport.FORMATS.
                mol1.setInputFormat(MolImport.FORMATS[flags1]);
                // Group 0 for reactants, 1 for products and 2 for the rest, by the index ranges
                // above.
                rxn.addComponent(mol1, i < nr ? 0 : (i < nrp ? 1 : 2));
            } catch (NumberFormatException e) {
                // A NumberFormatException from a numeric field is reported as a format error.
                throw new MolFormatException(
                   "Cannot read Rxnfile, molecule is not in MDL mol format");
            }
        }

        // File is in chemically significant format
        if ((flags & 1) != 0) {
            // Bit 1 of the combined flags switches the reaction to the cs format name, and the
            // R-group molecule to "csrgf".
            rxn.setInputFormat(mi.rdfMode ? "csrdf" : "csrxn");
            if (rg != null) {
                rg.setInputFormat("csrgf");
            }
        }

        // Valences are checked once, after every component has been added.
        rxn.valenceCheck();

        if (rg != null) {
            // Properties of the current root and of rxn are combined before setRoot replaces the
            // root.
            MolImportUtil.addProperties(rxn.properties(),
                                     rg.getRoot().properties());

            rg.setRoot(rxn);
        }

        // Records that the last structure read was V2.
        mi.molfileVersion = 2;
        return flags;
    }

    /**
     * Reads a V3000 reaction: title, COUNTS line, REACTANT, PRODUCT and AGENT blocks of V3000
     * connection tables, then any RGROUP blocks into the R-group molecule. Returns -1 when the
     * header is missing or wrong, and 4 after a successful read.
     */
    static int readRxnV3(MolImport mi, Molecule mol, int version,
			 List<MDLTemplateAtomInfo> templateInformation)
                        throws MolFormatException, IOException {
        RxnMolecule rxn = null;
        RgMolecule rg = null;
        int flags;

        /* Process the argument to determine whether we should
         * import a reaction or an rgroup file. */

        if ((mol instanceof RxnMolecule)) {
            rxn = (RxnMolecule) mol;
        } else if ((mol instanceof RgMolecule)) {
	    rg = (RgMolecule) mol;
            // The R-group molecule is reset with the V3 format name before its root is reused or
            // replaced.
            rg.clearForImport(mi.rdfMode ? "rdf:V3" : "rxn:V3");
            Molecule mol1 = rg.getRoot();
            // An existing reaction root is filled in place; otherwise a new reaction is set as the
            // root at the end.
            if ((mol1 instanceof RxnMolecule)) {
                rxn = (RxnMolecule) mol1;
            } else {
                rxn = new RxnMolecule();
            }
        } else {
            // For a plain molecule argument a new reaction is created and filled.
            rxn = new RxnMolecule();
        }

        // Every V3 reaction gets the same format name; unlike readRxnV2 there is no cs variant.
        rxn.setInputFormat(mi.rdfMode ? "rdf:V3" : "rxn:V3");

        /* Read and check first three lines. */

        MolInputStream in = mi.input;
        String arr[] = new String[3];
        // The three lines are consumed before the check; fewer than three give -1.
        for (int i = 0; i < 3; ++i) {
            arr[i] = in.readLine();
            if (arr[i] == null) {
                return -1;
            }
        }

        // Only the first line is checked, and it must start with the V3000 marker.
        if (!(arr[0].startsWith("$RXN V3000"))) {
            return -1;
        }

        // The fourth physical line is stored as the title on both objects.
        mi.readNextLine();

        String title = mi.currentLine;
        rxn.setComment(title);
        if (rg != null) {
            rg.setComment(title);
        }

        // readLineV3 drops the first seven characters of each physical line and joins continued
        // lines.
        String s = readLineV3(mi);

        // The COUNTS line must come first after the title.
        if (s == null || !s.startsWith("COUNTS ")) {
            throw new MolFormatException("COUNTS line expected");
        }

        // Column 7 is just past the seven characters of "COUNTS ".
        mi.column = 7;
        int count[] = new int[3];
        // atoiV3 returns -1 for a missing number, so a missing agent count becomes -1 and the
        // agent loop then runs zero times.
        count[0] = atoiV3(mi);
        count[1] = atoiV3(mi);
        count[2] = atoiV3(mi);
        // a missing agent count is accepted
        if (count[0] < 0 || count[1] < 0) {
            throw new MolFormatException("Numbers in COUNTS line are missing or negative");
        }

        s = readLineV3(mi);
        // Blocks are matched in this fixed order. A block whose count is nonzero must be present,
        // and a block with count 0 may be left out.
        String tokens[] = {"REACTANT", "PRODUCT", "AGENT"};
        for (int j = 0; j < tokens.length; ++j) {
            // s always holds the line to test next, so a missing block leaves s unchanged for the
            // next keyword.
            if (s != null && s.startsWith("BEGIN " + tokens[j])) {
                for (int i = 0; i < count[j]; ++i) {
                    // Each component must open with BEGIN CTAB; readCtabV3 then reads it up to END
                    // CTAB.
                    if (!readLineV3(mi).startsWith("BEGIN CTAB")) {
                        throw new MolFormatException("BEGIN CTAB expected");
                    }

                    // Each component gets its own molecule and the V3 format name.
                    Molecule mol1 = new Molecule();
                    readCtabV3(mi, mol1, version, templateInformation);
                    mol1.setInputFormat(mi.rdfMode ? "rdf:V3" : "rxn:V3");
                    // The block index maps directly onto the component group: reactant 0, product
                    // 1, agent 2.
                    rxn.addComponent(mol1, j == 0 ? 0 : (j == 1 ? 1 : 2));
                }
                // After the last component the next line must close the same block.
                s = readLineV3(mi);
                if (s == null || !s.startsWith("END " + tokens[j])) {
                    throw new MolFormatException("END " + tokens[j] + " expected");
                }
                // Reads the line that the next keyword test will look at.
                s = readLineV3(mi);
            } else if (count[j] > 0) {
                // A nonzero count whose block is missing is an error.
                throw new MolFormatException(tokens[j] + " block expected");
            }
        }

        // At least one line must follow the component blocks.
        if (s == null) {
            throw new MolFormatException("Unexpected end of file");
        }

        // Any number of RGROUP blocks may follow; each one is read fully by readRgroupBlockV3.
        while (s != null && s.startsWith("BEGIN RGROUP ")) {
            // R-group blocks need an RgMolecule argument to hold them.
            if (rg == null) {
                throw new MolFormatException("Cannot read Rgroups into RxnMolecule, use RgMolecule instead");
            }
            readRgroupBlockV3(mi, rg, version, templateInformation);
            // readRgroupBlockV3 has already read the line after END RGROUP, so the loop takes it
            // from mi.currentLine instead of reading again.
            s = mi.currentLine;
        }

        // checkMolfileEnd handles the end of the record and leaves the next line in
        // mi.currentLine.
        mi.checkMolfileEnd();
        s = mi.currentLine;
        // A following $RXN line belongs to the next record, so it is pushed back for the next
        // read.
        if (s != null && s.startsWith("$RXN")) {
            in.putBackLine();
        }

        // Valences are checked after every component and R-group has been read.
        rxn.valenceCheck();
        if (rg != null) {
            // Properties are combined before the root is replaced, as in readRxnV2.
            MolImportUtil.addProperties(rxn.properties(), rg.getRoot().properties());
            rg.setRoot(rxn);
        }

        // Records version 3; the returned flags are always 4 for a V3 reaction.
        mi.molfileVersion = 3;
        flags = 4;

        return flags;
    }

    /**
     * Reads a V2 RGfile: a header, a root structure that is either a molecule or a $RXN reaction,
     * then $RGP blocks that each hold an integer id and one or more $CTAB members. Collected
     * Rlogic values are applied to the R-groups at the end. Returns false when the opening lines
     * are missing or do not start with "$MDL ", and true once reading has got past them. endmol
     * says whether the record terminator is read after "$END MOL".
     */
    static boolean readRgfV2(MolImport mi, Molecule mol, boolean endmol)
                             throws MolFormatException, IOException {
        if (!(mol instanceof RgMolecule)) {
            throw new MolFormatException(
                "Cannot read RGfile, argument is not RgMolecule");
        }

        RgMolecule rg = (RgMolecule) mol;

        /* Read and check first three lines. */

        MolInputStream in = mi.input;
        // The first three lines are consumed; a short file gives false without an exception.
        String arr[] = new String[3];
        for (int i = 0; i < 3; ++i) {
            arr[i] = in.readLine();
            if (arr[i] == null) {
                return false;
            }
        }

        if (!(arr[0].startsWith("$MDL "))) {
            return false;
        }

        // The second and third lines must match their markers exactly, with no trailing text.
        if (!(arr[1].equals("$MOL")) || !(arr[2].equals("$HDR"))) {
            throw new MolFormatException(
                "Not in MDL RGfile format");
        }

        /* Header block. */

        MolImport mi2 = new MolImport();
        // One header block is read here through mi2 and reused for the root and for every R-group
        // member.
        mi2.setOptions("b1.54");
        mi2.setStream(in);
        Object[] hdr = mi2.readHeaderBlock();

        /* Next two lines should be "$END HDR" and "$CTAB". */

        for (int i = 0; i < 2; ++i) {
            // The two lines after the header must be present and are checked just below.
            arr[i] = in.readLine();
            if (arr[i] == null) {
                throw new MolFormatException("Unexpected end of RGfile");
            }
        }

        // Any other text on these two lines is rejected.
        if (!(arr[0].equals("$END HDR")) || !(arr[1].equals("$CTAB"))) {
            throw new MolFormatException("Bad RGfile");
        }

        /* Root structure: a molecule or a reaction ($RXN),
           followed by "$END CTAB". */
        Object[] hdr2 = new Object[2];
        // Parallel lists: entry i of rlogics is the packed Rlogic value and entry i of logicrngs
        // is its range string.
        List<Integer> rlogics = new ArrayList<Integer>();
        List<String> logicrngs = new ArrayList<String>();

        // Looks at the next line without consuming it: putBackLine returns it to the stream for
        // the reader chosen next.
        String line = in.readLine();
        in.putBackLine();

        int flags;
          // A $RXN root is read by readRxnV2 with mi2, so mi2.currentLine is where reading goes
          // on.
          if (line.equals("$RXN")) {
            flags = readRxnV2(mi2, rg);
            // Rlogic lines following the root reaction
            while (true) {
              // Lines after the root reaction that start with "M  LOG" are Rlogic lines; the first
              // line that does not start so ends the loop.
              if ((line = mi2.currentLine) == null) {
                throw new MolFormatException("Unexpected end of RGfile after the root structure (a reaction)");
              }
              if (!line.startsWith("M  LOG")) {
                break;
              }
              // rgref is passed as 0 because the V2 form reads the R-group id from the line
              // itself.
              readRlogicLine(mi2, 0, false, hdr2);
              rlogics.add((Integer)hdr2[0]); logicrngs.add((String)hdr2[1]);
              // Moves to the next line so the loop can test it.
              mi2.readNextLine();
            }
          } else { // $CTAB is implied
            // A molecule root is read straight into the R-group molecule, and readCtabBlock adds
            // any Rlogic lines it meets to rlogics and logicrngs.
            flags = mi2.readCtabBlock(rg, hdr, hdr2, rlogics, logicrngs, null);
            // S-groups that mi2 marked to stay expanded are copied into mi so they are kept when
            // mi finishes; the HashSet drops repeats.
            if (mi2.keepExpandedSgroups != null) {
              if (mi.keepExpandedSgroups == null) {
                mi.keepExpandedSgroups = new HashSet();
              }
              mi.keepExpandedSgroups.addAll(mi2.keepExpandedSgroups);
            }
            // A negative result means the root could not be read.
            if (flags < 0) {
              throw new MolFormatException("Root structure in bad format");
            }
          }

        if (mi.rdfMode) {
            // Bit 1 of the root's flags chooses the cs format name, both inside an RD file and in
            // a plain RGfile.
            rg.setInputFormat((flags & 1) != 0 ? "csrdf" : "rdf");
        } else {
            rg.setInputFormat((flags & 1) != 0 ? "csrgf" : "rgf");
        }

        /* The root structure must end with "$END CTAB". */
        if ((line = mi2.currentLine) == null) {
            // The line after the root must exist and be exactly "$END CTAB".
            throw new MolFormatException("Unexpected end of RGfile after the root structure");
        }
        if (!line.equals("$END CTAB")) {
            throw new MolFormatException("Bad RGfile");
        }

        /* $RGP blocks. Note that the $END RGP block is immediately
         * followed by the $RGP block for the next R group. */
        while ((line = in.readLine()) != null && line.equals("$RGP")) {
            // The line right after $RGP holds the R-group id.
            if ((line = in.readLine()) == null) { // $Rgroup ID
                throw new MolFormatException("Unexpected end of RGfile");
            }

            int id = 0;
            // The id is trimmed before parsing, so " 1" gives 1; anything that is not an integer
            // is an error.
            String idstr = line.trim();
            try {
              id = Integer.parseInt(idstr);
            } catch(NumberFormatException e) {
              throw new MolFormatException("Rgroup id \"" + idstr + "\" is not an integer");
            }
            // Read the $CTABs in the $RGP block.
            while ((line = in.readLine()) != null && line.equals("$CTAB")) {
                // Each member is a fresh molecule read with the shared header.
                Molecule r = new Molecule();
                mi2.setOptions("b1.54");
                mi2.setStream(in);
                if (mi2.readCtabBlock(r, hdr, null, null, null, null) < 0) {
                    throw new MolFormatException("Rgroup in bad format");
                }
                // Expanded S-groups of each member are merged into mi, as for the root.
                if (mi2.keepExpandedSgroups != null) {
                  if (mi.keepExpandedSgroups == null) {
                    mi.keepExpandedSgroups = new HashSet();
                  }
                  mi.keepExpandedSgroups.addAll(mi2.keepExpandedSgroups);
                }
                // The program line seen by mi2 is copied onto mi.
                mi.programLine = mi2.programLine;
                // Several $CTAB blocks under the same id all become members of that R-group.
                rg.addRgroup(id, r);

                // Every member must be followed by "$END CTAB".
                if ((line = mi2.currentLine) != null && !line.equals("$END CTAB")) {
                    throw new MolFormatException("Bad RGfile");
                }
            }
            /* After the last $CTAB in the $RGP block
             * the next line is the $END RGP. */
            if (line == null) { // $CTAB or $END RGP is expected
                // A missing line after the members means the file ended inside an $RGP block.
                throw new MolFormatException("Unexpected end of RGfile");
            }
            // The line that ended the member loop must be $END RGP; the outer loop then reads the
            // next line to look for another $RGP.
            if (!line.equals("$END RGP")) { // $END RGP
                throw new MolFormatException("Bad RGfile");
            }
        }

        /* Apply the collected Rlogic values to the Rgroups. */
        for (int i = 0; i < rlogics.size(); ++i) {
          // The low 15 bits of a packed value are the R-group id, so 0x80000002 refers to R-group
          // 2.
          int l = rlogics.get(i).intValue();
          int idx = rg.findRgroupIndex(l & 0x00007FFF);
          // Rlogic for an id that has no members is dropped without error.
          if (idx >= 0) {
            String ls = logicrngs.get(i);
            try {
              // Rejected values from setRlogic or setRlogicRange are reported as format errors.
              rg.setRlogic(idx, l);
              rg.setRlogicRange(idx, ls);
            }
            catch(IllegalArgumentException iae) {
              throw new MolFormatException(iae.getMessage());
            }
          }
        }

        // Valences are checked after the root and every member have been read.
        rg.valenceCheck();
        
        // line is the one that ended the $RGP loop; unless it is "$END MOL", reading stops here
        // and the terminator is not read.
        if (line == null || !line.equals("$END MOL")) {
            return true;
        }
        // Moves past "$END MOL" so mi can read the record terminator when endmol asks for it.
        mi.readNextLine();
        if (endmol) {
            mi.readRecordTerminator(rg, flags);
        }

        return true;
    }

    /**
     * Reads a V3000 connection table and then consumes the one line that follows END CTAB.
     */
    static void readCtab2V3(MolImport mi, Molecule mol, int version, List<MDLTemplateAtomInfo> templateInformation)
		 	 throws MolFormatException, IOException {
        readCtabV3(mi, mol, version, templateInformation);
        readLineV3(mi);
    }

    /**
     * Reads a V3000 connection table into a local molecule only to fill templateInformation, from
     * CLASS tokens in the atom block and from the S-group block. Unlike readCtabV3 it sets no
     * absolute stereo, has no LINKNODE or OBJ3D branches and adds no attachment points, and it
     * also consumes the line after END CTAB.
     */
    static void readTemplateCtab(MolImport mi, int version, List<MDLTemplateAtomInfo> templateInformation) throws IOException {
    
        String s = readLineV3(mi);

        // The COUNTS line must come first.
        if (!s.startsWith("COUNTS ")) {
            throw new MolFormatException("COUNTS line missing from V30 CTAB");
        }

        // The molecule is local, so only what the template info objects hold on to is kept after
        // the return.
        Molecule mol = new Molecule();
        // Column 7 is just past "COUNTS "; all five counts must be non-negative, and a missing one
        // reads as -1.
        mi.column = 7;
        int  natoms = atoiV3(mi), nbonds = atoiV3(mi), nsgroups = atoiV3(mi),
                n3dconstraints = atoiV3(mi), 
                chiral = atoiV3(mi);
        if (natoms < 0 || nbonds < 0 || nsgroups < 0 || n3dconstraints < 0 || chiral < 0) {
            throw new MolFormatException("Bad COUNTS: less than 5 nonnegative numbers specified");
        }
        // A sixth COUNTS number is read and not used.
        atoiV3(mi);

        // With no atom block and no atoms, endReuse(0) is called at once.
        s = readLineV3(mi);
        if (!s.startsWith("BEGIN ATOM")) {
            if (natoms == 0) {
                mol.endReuse(natoms);
            }
        }

        /* Atom indices as given in the atom block. */
        int atomidx2i[] = new int[natoms];
        // The superatom fix-up list is cleared before this table is read.
        mi.sgroupList = null;

        /* Atom block. */
        readAtomBlockV3(mi, mol, natoms, version, atomidx2i, null);

	s = readLineV3(mi);
        // The bond block is optional; without it s is already the next block line.
        if (s != null && s.startsWith("BEGIN BOND")) {
          /* Reading bonds. */
	  readBondBlockV3(mi, mol, nbonds, atomidx2i);

          /* Read the next line. */
          s = readLineV3(mi);
        }

        /* Optional blocks. The structure of
         * the special blocks is "BEGIN blockname", "contents",
         * "END blockname". The contents may be empty. */
        while (s != null && !s.startsWith("END CTAB")) {
          // S-groups are read with the template rules and then passed to reparentEmptySgroups.
          if (s.startsWith("BEGIN SGROUP")) {
	    readTemplateSgroupBlock(mi, mol, nsgroups, templateInformation);
	    MolImportUtil.reparentEmptySgroups(mol);
          } else {
	  if (s.startsWith("BEGIN COLLECTION")) {
            readCollectionBlockV3(mi, mol);
	  } else {
            // An unknown block is skipped line by line until its matching END; "BEGIN FOO" reads
            // up to a line that starts with "END FOO".
            if (s.startsWith("BEGIN ")) { // Special block
              // Read lines until "END <blockname>" is reached.
              String blockname = s.substring(6).trim();
              while (s != null && !s.startsWith("END " + blockname)) {
                s = readLineV3(mi);
              }
              // The file ended inside a skipped block.
              if (s == null) {
                throw new MolFormatException("Premature end of file");
              }
            } else {
              // Any line in this part that is not a BEGIN line is an error.
              throw new MolFormatException("Unexpected line in CTAB");
            }
          }
          }
          // Reads the line after the block just handled for the next test.
          s = readLineV3(mi);
        }

        // The loop also ends when the file runs out before END CTAB.
        if (s == null) {
          throw new MolFormatException("Premature end of file");
        }
        
        // Consumes the line after END CTAB.
        readLineV3(mi);
    }

    /**
     * Reads nsgroups S-group lines with the template rules. A group whose CLASS and LABEL equal
     * the first template's class type and alternate name becomes the main S-group of every
     * template. Groups of class LGRP are gathered and then set as leaving groups on that main
     * S-group's attachment points. templateInformation must hold at least one entry, and the main
     * S-group must be a superatom.
     */
    private static void readTemplateSgroupBlock(MolImport mi, Molecule mol, int nsgroups, List<MDLTemplateAtomInfo> templateInformation) 
		throws IOException {
	int index;
	// Three parallel lists, one entry per LGRP group: its first atom, its first crossing bond and
	// its subscript.
	List<MolAtom> ligandatoms = new ArrayList<MolAtom>();
	List<MolBond> ligandbonds = new ArrayList<MolBond>();
	List<String> ligandsubscripts = new ArrayList<String>();

		// Each S-group is one logical line.
		for (int j = 0; j < nsgroups; j++) {
			String token, tmpCLASS, tmpAN;
			// Class and label default to empty strings when the line does not set them.
			tmpCLASS = ""; tmpAN = ""; // default
			MolBond[] xbonds = null;

			// Loads the next logical line; the S-group index on it is read and not used.
			readLineV3(mi);

			// read sgroup information
			atoiV3(mi); // index of the S-group
			// The type word is mapped through MolfileUtil, and an unknown word is an error.
			token = readWordV3(mi); // sgroup TYPE
			Integer type = MolfileUtil.getSgroupType(token);
			if (null == type) {
				throw new MolFormatException("Unknown S-group type \"" + token + "\"");
			}
			Sgroup sg = mi.createSgroup(mol, type.intValue());
							
			// Keywords are tested with separate if statements, so the words of one line may come
			// in any order.
			while ((token = readWordV3(mi)) != null) {
				if (token.startsWith("ATOMS=(")) {
					// Reading down the atoms
					MolAtom[] atoms = readAtomsV3(mi, mol, token);
					for (index = 0; index < atoms.length; index++) {
						mol.setSgroupParent(atoms[index], sg, true);
						atoms[index].setResidueSeq(j);
					}
				}

				// Bracket coordinates are not used here.
				if (token.startsWith("BRKXYZ=(")) {
					// Not supporting
					// Display information for the sgroups attachment bracket
				}

				// Attachment points are read by readSAPV3.
				if (token.startsWith("SAP=(")) {
					readSAPV3(mi, sg, mol, token);
				}

				// The label is kept in tmpAN for the template match whether or not the group is
				// converted below.
				if (token.startsWith("LABEL=")) {
					String subscript = token.substring(6);
					tmpAN = subscript;
					// A type-0 group of one atom whose label isV3BeilsteinGeneric accepts is
					// dissolved: the atom leaves the group, gets atomic number 136, residue 0 and
					// the upper-case label as its alias.
					if (sg.getType() == 0 && sg.countAllAtoms() == 1 && isV3BeilsteinGeneric(subscript)) {
						MolAtom a = sg.getAtom(0);

						mol.setSgroupParent(a, sg, false);
						mol.ungroupSgroup(sg);
						a.setAtno(136);
						a.setResidueSeq(0);
						a.setAliasstr(subscript.toUpperCase());
					} else {
						// Any other label becomes the group's subscript.
						MolImport.setSgroupSubscript(sg, subscript);
					}
				}

				if (token.startsWith("ESTATE=")) {
					// Only the exact value "E" marks the group to be kept expanded.
					if (token.substring(7).equals("E")) {
                        // sgroup expanded sgroups
						if (mi.keepExpandedSgroups == null) {
							mi.keepExpandedSgroups = new HashSet<Sgroup>();
						}
						mi.keepExpandedSgroups.add(sg);
					}
				}

				// The crossing bonds are kept for the LGRP case below.
				if (token.startsWith("XBONDS=(")) {
					xbonds = readBondsV3(mi, mol, token.substring(8));
				}

				if (token.startsWith("CLASS=")) {
					tmpCLASS = token.substring(6);
				}
			}
			// gather class information
			if (tmpCLASS.equals(templateInformation.get(0).getClassType()) &&
					tmpAN.equals(templateInformation.get(0).getAlternateName())) {
				// Template SGroup
				if (sg instanceof SuperatomSgroup) {
					// Every template info object gets this same superatom as its main S-group.
					SuperatomSgroup sgroup = (SuperatomSgroup) sg;
					for (int ti = 0; ti < templateInformation.size(); ti++) {
						MDLTemplateAtomInfo template = templateInformation.get(ti);
						template.setMainSgroup(sgroup);
					}
				}
			} else {
				// An LGRP group adds its first atom, its first crossing bond and its subscript; it
				// must have an XBONDS list.
				if (tmpCLASS.equals("LGRP")) {
					ligandatoms.add(sg.getAtom(0));
					ligandbonds.add(xbonds[0]);
					ligandsubscripts.add(sg.getSubscript());
				}
			}
		}

		// The main S-group is taken from the first template, so a matching group must have been
		// read before any leaving group is set.
		SuperatomSgroup sgroup = (SuperatomSgroup)templateInformation.get(0).getMainSgroup();

		for  (int ii = 0; ii < ligandatoms.size(); ii++) {
			// For each leaving group, the attachment order is the first one the main S-group gives
			// to the atom at the other end of the crossing bond.
			MolAtom ligandatom = ligandatoms.get(ii);
			MolBond ligandbond = ligandbonds.get(ii);
			int order = sgroup.getAttachmentPointOrders(ligandbond.getOtherAtom(ligandatom)).get(0);
			// The leaving group keeps the atom's atomic number, the subscript and a bond type made
			// from the crossing bond's type.
			sgroup.setLeavingGroup(order, ligandatom.getAtno(),  ligandsubscripts.get(ii), BondType.createBondType(ligandbond.getType()));
			// The leaving-group atom is placed at the position of the atom it was read from.
			sgroup.getAttachmentPoint(order).getLeavingGroupAtom().setLocation(ligandatom.getLocation());
		}
    
		// The block must close with END SGROUP right after the last group line.
		readLineV3(mi); // END SGROUP

		if (!mi.currentLine.startsWith("END SGROUP")) {
			throw new MolFormatException(
				"S-group block does not end with `END SGROUP'");
		}
	}

    /**
     * Reads one V3000 connection table whose BEGIN CTAB line has already been read: COUNTS, atom
     * block, optional bond block, then optional blocks up to END CTAB. R-group attachment points
     * are added after everything else is read, and endReuse is called with the final atom count.
     * currentLine is left on the END CTAB line.
     */
    private static void readCtabV3(MolImport mi, Molecule mol, int version, List<MDLTemplateAtomInfo> templateInformation)
	    	throws MolFormatException, IOException {
        String s = readLineV3(mi);

        // The COUNTS line must come first.
        if (!s.startsWith("COUNTS ")) {
            throw new MolFormatException("COUNTS line missing from V30 CTAB");
        }

        // get natoms, nbonds
        // then read atoms to an array
        mi.column = 7;
        // Counts read from column 7, past "COUNTS ": atoms, bonds, S-groups, 3D constraints and a
        // chiral flag; a missing one reads as -1 and is rejected.
        int natoms = atoiV3(mi), nbonds = atoiV3(mi),
                nsgroups = atoiV3(mi), n3dconstraints = atoiV3(mi),
                chiral = atoiV3(mi);
        if (natoms < 0 || nbonds < 0 || nsgroups < 0 || n3dconstraints < 0
                || chiral < 0) {
            throw new MolFormatException("Bad COUNTS: less than 5 nonnegative numbers specified");
        }
        // Any nonzero chiral flag marks the molecule as absolute stereo.
        mol.setAbsStereo(chiral != 0);
        // A sixth number is read and not used.
        atoiV3(mi);
        s = readLineV3(mi);
        // With no atom block and no atoms, endReuse(0) is called at once.
        if (!s.startsWith("BEGIN ATOM")) {
            if (natoms == 0) {
                mol.endReuse(natoms);
            }
        }
	/* Atom indices as given in the atom block. */
        int atomidx2i[] = new int[natoms];
        // The superatom fix-up list is cleared for each table; readSgroupBlockV3 may fill it
        // again.
        mi.sgroupList = null;
        // The atom block returns a map from atoms to their ATTCHPT values, filled only for version
        // 0 or below, or 541 and above.
        HashMap<MolAtom,ArrayList<Integer>> rgroupAtoms = readAtomBlockV3(mi, mol, natoms, version, atomidx2i, templateInformation);

        s = readLineV3(mi);

        // The bond block is optional; without it s is already the next block line.
        if (s != null && s.startsWith("BEGIN BOND")) {
            /* Reading bonds. */
            readBondBlockV3(mi, mol, nbonds, atomidx2i);
            /* Read the next line. */
            s = readLineV3(mi);
        }

        /* Optional blocks. The structure of
         * the special blocks is "BEGIN blockname", "contents",
         * "END blockname". The contents may be empty. */
        while (s != null && !s.startsWith("END CTAB")) {
            // The column is moved past the eight characters of "LINKNODE" so readLinkNodeV3 starts
            // at its numbers.
            if (s.startsWith("LINKNODE")) {
                mi.column += 8;
                readLinkNodeV3(mi, mol);
            } else if (s.startsWith("BEGIN SGROUP")) {
                // S-groups are read with the full rules and then passed to reparentEmptySgroups.
                readSgroupBlockV3(mi, mol, nsgroups, templateInformation);
                MolImportUtil.reparentEmptySgroups(mol);
            } else if (s.startsWith("BEGIN OBJ3D")) {
                // The 3D block's lines are skipped; only its END line is checked.
                read3DBlockV3(mi, n3dconstraints);
            } else if (s.startsWith("BEGIN COLLECTION")) {
                readCollectionBlockV3(mi, mol);
            } else {
                // An unknown block is skipped up to the line that starts with its matching END.
                if (s.startsWith("BEGIN ")) {
                    // Special block
                    // Read lines until "END <blockname>" is reached.
                    String blockname = s.substring(6).trim();
                    while (s != null && !s.startsWith("END " + blockname)) {
                        s = readLineV3(mi);
                    }
                    if (s == null) {
                        throw new MolFormatException("Premature end of file");
                    }
                } else {
                    // A line here that is not a known keyword or a BEGIN line is an error.
                    throw new MolFormatException("Unexpected line in CTAB");
                }
            }
            // Reads the line after the part just handled for the next test.
            s = readLineV3(mi);
        }

        // The loop also ends when the file runs out before END CTAB.
        if (s == null) {
            throw new MolFormatException("Premature end of file");
        }

        // Attachment points are added after every block is read, so every atom and bond is in
        // place.
        addAttachmentPoints(rgroupAtoms, mol);

        // endReuse is given the atom count as it stands after reading.
        mol.endReuse(mol.getAtomCount());

    }

    /**
     * Corrects a MultipleSgroup in which the RU atoms are not determined
     * explicitly. It calculates the RU atoms:
     * finding all not similar subgraphs into the MultipleSgroup's graph, and
     * setting all the atoms in these subgraphs as repeatable.
     * If the RU atoms are defined then nothing is done.
     */
    static void correctMUL(MultipleSgroup sgroup) {
        // Only a group with no repeating-unit atoms is changed; a group with explicit ones is left
        // as it is.
        if (sgroup.getRepeatingUnitAtomCount() == 0) {
            MoleculeGraph graph = sgroup.getSgroupGraph();

            // first, find all subgraphs (fragments),
            // then select one of each duplicates
            MoleculeGraph[] frags = graph.findFrags(SelectionMolecule.class, 1);

            // The first fragment of each similarity class is kept: for fragments A, B, A2, C with
            // A2 similar to A the list is A, B, C.
            List<MoleculeGraph> list = new ArrayList<MoleculeGraph>();
            list.add(frags[0]);
            for (int i = 1; i < frags.length; i++) {
                int j = 0;
                for (; j < list.size(); j++) {
                    if (list.get(j).isSimilarTo(frags[i])) {
                        break;
                    }
                }
                // j reaches the list size only when no kept fragment is similar, so only then is
                // the fragment new.
                if (j == list.size()) {
                    list.add(frags[i]);
                }
            }

            // calculate the repeating unit atoms:
            for (int i = 0; i < list.size(); i++) {
                // Every atom of every kept fragment is marked as a repeating-unit atom.
                MoleculeGraph mg = list.get(i);
                for (int j = 0; j < mg.getAtomCount(); j++) {
                    sgroup.setRepeatingUnitAtom(mg.getAtom(j), true);
                }
            }
        }
    }

    /**
     * Parses an Rlogic line into hdr[0], an Integer packing the R-group id, the rest-H flag and
     * the if/then group, and hdr[1], the range string. It starts at column 6 and leaves hdr
     * untouched when hdr is null.
     */
    static void readRlogicLine(MolImport mi, int rgref, boolean v3, Object[] hdr)
            throws MolFormatException, IOException {
        /* Reads an Rlogic line: if/then group number, rest H flag
           and occurrence range. */

        mi.column = 6;

        // With no hdr only the column is set and nothing is read.
        if (hdr != null) {
          int rlogic, ifthengpno;
          String classalias;
          if (v3) {
            // The V3 form is read from column 6: the if/then group, then the rest-H flag, and the
            // range is the text after the next character to the end of the line.
            ifthengpno = atoiV3(mi);
            rlogic = atoiV3(mi);
            String s = mi.currentLine; int p = mi.column;
            classalias = s.length() >= p+1 ? s.substring(p+1).trim() : "";
          } else {
            // The V2 form uses fixed widths: a 3-character field that is not used, then
            // 4-character fields for the R-group id, which replaces rgref, the if/then group and
            // the rest-H flag, and the range from column 24.
            mi.readIntField(3);
            rgref = mi.readIntField(4);
            ifthengpno = mi.readIntField(4);
            rlogic = mi.readIntField(4);

            // read quoted or unquoted strings too:
            String s = mi.currentLine;
            classalias = s.length() > 24 ? s.substring(24).trim() : "";
          }
          // A lone quote is rejected; a range enclosed in quotes loses them, so "\">2\"" becomes
          // ">2". An opening quote with no closing one is kept.
          if (classalias.startsWith("\"")) {
            if (classalias.length() == 1) {
              throw new MolFormatException("Invalid R-logic range " + classalias);
            }
            if (classalias.endsWith("\"")) {
              classalias = classalias.substring(1, classalias.length() - 1);
            }
          }

          // pack the Rgroup id, the rest H flag and the if/then group into one value:
            rgref &= 0x00007FFF;
            // The id and the if/then group are each cut to 15 bits.
            ifthengpno &= 0x00007FFF;
            // Any nonzero rest-H value becomes the top bit.
            rlogic = rlogic != 0 ? 0x80000000 : 0;
            // An empty range and a pair of empty quotes both become the empty string.
            if (classalias.length() == 0 || classalias.equals("\"\"")) {
              classalias = "";
            }
            // Packing example: id 2, rest-H 1 and if/then group 3 give 0x80000000 | 2 | 0x8000 |
            // 0x30000 = 0x80038002.
            rgref = rgref | rlogic;
            // Bit 0x8000 and the shifted if/then group are set only when an if/then group is
            // given.
            if (ifthengpno > 0) {
              rgref = rgref | 0x8000 | (ifthengpno<<16);
            }

          // The packed value and the range are handed back through hdr.
          hdr[0] = new Integer(rgref);
          hdr[1] = classalias;
        }
    }

    /**
     * Reads natoms atom lines: index, type, coordinates, map number and then keyword=value words.
     * It fills atomidx2i, adds atoms to mol in file order, sets the molecule dimension and returns
     * atoms with their new-style ATTCHPT values. templateInformation must not be null when an atom
     * has a CLASS word.
     */
    static HashMap<MolAtom,ArrayList<Integer>> readAtomBlockV3(MolImport mi, Molecule mol, int natoms, int version, int atomidx2i[], List<MDLTemplateAtomInfo> templateInformation) 
		   throws MolFormatException, IOException, NumberFormatException {
        String token;
        MolAtom atom;
        boolean planar = true;
		      // Filled by readATTCHPT only for version 0 or below, or 541 and above, and used
		      // later by addAttachmentPoints.
		      HashMap<MolAtom,ArrayList<Integer>> rgroupAtoms = new HashMap<MolAtom,ArrayList<Integer>>(); 

        for (int i = 0; i < natoms; i++) {
            readLineV3(mi);
            // Each position i gets the declared index minus one; readBondBlockV3 looks up
            // atomidx2i[a - 1] for each bond end and checks the result against the atom count.
            int idx = atoiV3(mi);
            atomidx2i[i] = idx - 1;

            // The atom is added first and its type and properties are then set on it in place.
            atom = new MolAtom(0);
            mol.add(atom);
            readTypeV3(mi, atom);
            // A missing coordinate reads as 0.0.
            double x = atofV3(mi), y = atofV3(mi), z = atofV3(mi);
            atom.setXYZ(x, y, z);
            // The charge is reset so that only a CHG word gives a nonzero charge.
            atom.setCharge(0);

            // planar stays true only while every atom has x, y and z within 0.00005 of zero; any
            // atom with a nonzero z sets dimension 3.
            boolean noz = x > -0.00005 && x < 0.00005 &&
                    y > -0.00005 && y < 0.00005;
            if (z < -0.00005 || z > 0.00005) {
                mol.setDim(3);
                noz = false;
            }
            planar &= noz;

            // A missing map number reads as -1 from atoiV3 and is stored as given.
            int mapno = atoiV3(mi); // atom number for mapping
            atom.setAtomMap(mapno);

            // The remaining words are keyword=value pairs until the end of the logical line.
            while ((token = readWordV3(mi)) != null) {
                if (token.startsWith("CHG=")) {
                    // A leading '+' is skipped, so "CHG=+2" gives 2 and "CHG=-1" gives -1.
                    String charge = token.substring(token.charAt(4) == '+' ? 5 : 4);
                    try {
                        atom.setCharge(Integer.parseInt(charge));
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Charge \"" + charge + "\" is not an integer");
                    }
                } else if (token.startsWith("CFG=")) {
                    String pstr = token.substring(4);
                    try {
                        // The decoded parity is written under flag mask 7.
                        atom.setFlags(MolImport.decodeMDLParity(Integer.parseInt(pstr)), 7);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Parity \"" + pstr + "\" is not an integer");
                    }
                } else if (token.startsWith("RAD=")) {
                    String rstr = token.substring(4);
                    try {
                        MolImport.setRadical(atom, Integer.parseInt(rstr));
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Radical \"" + rstr + "\" is not an integer");
                    }
                } else if (token.startsWith("MASS=")) {
                    // A bad mass number is not wrapped and reaches the caller as a
                    // NumberFormatException.
                    atom.setMassno(Integer.parseInt(token.substring(5)));
                } else if (token.startsWith("VAL=")) {
                    // Values 0 and -1 are swapped before storing: VAL=0 is stored as -1 and VAL=-1
                    // as 0; other values are kept.
                    int valence = Integer.parseInt(token.substring(4));
                    switch (valence) {
                        case 0:
                            valence = -1;
                            break;
                        case -1:
                            valence = 0;
                            break;
                    }
                    atom.setValenceProp(valence);
                } else if (token.startsWith("HCOUNT=")) {
                    // -1 and 0 are swapped, and only results of 0 or more are stored: HCOUNT=3
                    // stores 3, HCOUNT=-1 stores 0 and HCOUNT=0 stores nothing.
                    int hcount = Integer.parseInt(token.substring(7));
                    switch (hcount) {
                        case -1:
                            hcount = 0;
                            break;
                        case 0:
                            hcount = -1;
                            break;
                    }
                    if (hcount >= 0) {
                        atom.setQProp("h", hcount);
                    }
                } else if (token.startsWith("ATTCHPT=")) {
		    // readATTCHPT decides by version whether the value goes on the atom or into
		    // rgroupAtoms.
		    readATTCHPT(version, rgroupAtoms, atom, token);
		} else if (token.startsWith("RGROUPS=")) {
		    // The R-group number is taken from the next word with any ')' removed: "RGROUPS=(1"
		    // followed by "2)" sets R-group 2.
		    token = readWordV3(mi);
		    if (token.endsWith(")")) {
			token = token.substring(0, token.length() - 1);
		    }
		    atom.setRgroup(Integer.parseInt(token));
		} else if (token.startsWith("INVRET=")) {
		    atom.setReactionStereo(Integer.parseInt(token.substring(7)));
		} else if (token.startsWith("SUBST=")) {
              // SUBST=0 is ignored, -1 is stored as 0 and other values are stored as read.
              int subst = Integer.parseInt(token.substring(6));
              if (subst == 0) {
                ; // default, do nothing
              } else {
                if (subst == -1) {
                  // unknown, store as zero
                  subst = 0;
                }
                atom.setQProp("s", subst);
              }
            } else if (token.startsWith("UNSAT=")) {
              // UNSAT=0 is ignored and any other value is stored as read.
              int unsat = Integer.parseInt(token.substring(6));
              if (unsat == 0) {
                // default, do nothing
              } else {
                atom.setQProp("u", unsat);
              }
            } else if (token.startsWith("RBCNT=")) {
              // RBCNT=0 is ignored, -1 is stored as 0 and other values are stored as read.
              int rbcnt = Integer.parseInt(token.substring(6));
              if (rbcnt == 0) {
                // default, do nothing
              } else {
                if (rbcnt == -1) {
                  // unknown, store as zero
                  rbcnt = 0;
                }
                atom.setQProp("rb", rbcnt);
              }
            } else if (token.startsWith("CLASS=")) { 
                // template atom class and attachment information
				MDLTemplateAtomInfo classAtom = new MDLTemplateAtomInfo();
				// readTemplateInfos reads every word left on the line, so words after CLASS are
				// only seen as template data.
				classAtom.setClassType(token.substring(6));
				readTemplateInfos(mi,classAtom);
				// The template records the atom's position in the file order and the atom's
				// symbol.
				classAtom.setIndex(i);
				classAtom.setName(atom.getSymbol());
				templateInformation.add(classAtom);
			}
            }
        }
        
        // All-zero coordinates give dimension 0; otherwise the dimension is at least 2, or 3 when
        // set above.
        if (planar) {
          mol.setDim(0);
        } else if (mol.getDim() < 2) {
          mol.setDim(2);
        }

        // The atom block must close with END ATOM right after the last atom line.
        readLineV3(mi);

        if (!mi.currentLine.startsWith("END ATOM")) {
            throw new MolFormatException("Atom block does not end with `END ATOM'");
        }
        return rgroupAtoms;
    }

	/**
	 * Reads the words left on an atom line into the template info object: ATTCHORD pairs and
	 * SEQID.
	 */
	private static void readTemplateInfos(MolImport mi, MDLTemplateAtomInfo classAtom) throws IOException {
		String token;
		while ((token = readWordV3(mi)) != null) {
			if (token.startsWith("ATTCHORD=(")) {
			/* (ATTACHORD=(nentries<atpos>,<attchord>...
			 * atpos - atom position in the atom block
			 * attchord - attachment order of this atom in this SGroup
			 */
				int nentries = Integer.parseInt(token.substring(10)) / 2;
				
				// nentries is half the leading number. "ATTCHORD=(4 2 A 7 B)" gives two pairs:
				// index 1 with order 1 and index 6 with order 2.
				for (int i = 0; i < nentries; i++) {
					int atpos = Integer.parseInt(readWordV3(mi)); 
					String attchord = readWordV3(mi); // 1 - A, 2 - B, 3 - C, etc.
					// The order comes from the letter: A gives 1, B gives 2 and so on; a trailing
					// ')' after the letter does not change it.
					int order = attchord.charAt(0)-'A'+1;
					/* -1 to calculate with the index of atoms, not with the atom numbers */
					classAtom.addIndex(atpos-1);
					classAtom.addOrder(order);
				}
			} else if (token.startsWith("SEQID=")) {
				// SEQID holds the template's sequence id as an integer.
				int seqID = Integer.parseInt(token.substring(6));
				classAtom.setSeqID(seqID);
			}
		}				
	}

    /**
     * Adds R-group attachment points for the collected atoms and returns how many were added.
     * Atoms are handled in ascending molecule index so the result does not depend on HashMap
     * order.
     */
    private static int addAttachmentPoints(HashMap<MolAtom,ArrayList<Integer>> rgroupAtoms, Molecule mol) {
        int res = 0;
        Set<MolAtom> keySet = rgroupAtoms.keySet();
        List<Integer> list = new ArrayList<Integer>();
        for (Iterator<MolAtom> it = keySet.iterator(); it.hasNext(); ) {
	    MolAtom atom = it.next();
	    // Atoms are stored as their indexes so they can be sorted.
	    list.add(Integer.valueOf(mol.indexOf(atom)));
	}
	Collections.sort(list);
        for (Iterator<Integer> it = list.iterator(); it.hasNext(); ) {
	    Integer idx = it.next(); 
            MolAtom atom = mol.getAtom(idx);
	    // Every ATTCHPT value seen for the atom is handled in the order it was read.
	    ArrayList<Integer> rgnums = rgroupAtoms.get(atom);
	    for (Iterator<Integer> rgit = rgnums.iterator(); rgit.hasNext(); ) {
		int rgnum = rgit.next();
		// -1 adds attachment points 1 and 2 and counts 2; any other value adds that one point and
		// counts 1.
		if (rgnum == -1) {  // rgnum == -1 means first and second rgroup are used
		    // setBestLigandPosition places the ligand made by addRgroupAttachmentPoint.
		    GeomUtil.setBestLigandPosition(atom, atom.getLigand(atom.addRgroupAttachmentPoint(1, 1)), -1);
		    GeomUtil.setBestLigandPosition(atom, atom.getLigand(atom.addRgroupAttachmentPoint(2, 1)), -1);
		    res += 2;
		} else {
		    GeomUtil.setBestLigandPosition(atom, atom.getLigand(atom.addRgroupAttachmentPoint(rgnum, 1)), -1);
		    ++res;
		}
	    }
        }
	return res;
     }

    /**
     * Stores one ATTCHPT value. Versions 1 to 540 put it on the atom directly; version 0 or below
     * and 541 or above gather it in rgroupAtoms for addAttachmentPoints.
     */
    private static void readATTCHPT(int version, HashMap<MolAtom,ArrayList<Integer>> rgroupAtoms, MolAtom atom, String token) {
       	// The value follows the eight characters of "ATTCHPT=".
       	int rgnum = Integer.parseInt(token.substring(8));
	if (version < 541 && version > 0) { // older ctab versions store the attachment on the atom
		// In the older form -1 is stored as 3 on the atom.
		if (rgnum == -1) {  // Translation between old+new styles
		   rgnum = 3; // Means first and second rgroup are used
		}
		atom.setAttach(rgnum);
	} else {
	    // An atom may carry several ATTCHPT words; each value is added to its list.
	    ArrayList<Integer> rgnums = rgroupAtoms.get(atom);
	    if (rgnums == null) {
		rgnums = new ArrayList<Integer>();
		rgnums.add(Integer.valueOf(rgnum));
		rgroupAtoms.put(atom, rgnums);
	    } else {
		rgnums.add(Integer.valueOf(rgnum));
	    }
	}
    }

    /**
     * Reads nbonds V3000 bond lines and adds each bond between two atoms that are not already
     * bonded. Stereo, topology, reacting-center and related flags are ORed into the bond type, and
     * multicenter endpoint lists turn a bond into a MulticenterSgroup. The block must close with
     * END BOND.
     */
    static void readBondBlockV3(MolImport mi, Molecule mol, int nbonds, int atomidx2i[]) 
	    throws MolFormatException, IOException, NumberFormatException {
        String token;
        for (int i = 0; i < nbonds; i++) {
            readLineV3(mi);
            // The bond index is read and not used; bonds are added in file order.
            atoiV3(mi); // this is actually the index of the bond
            int type = readBondType(mi);
            // Both ends must be within 1..natoms and differ: with 3 atoms, "1 4" and "2 2" are
            // rejected.
            int a1 = atoiV3(mi), a2 = atoiV3(mi);
            if (a1 < 1 || a1 > atomidx2i.length || a2 < 1 || a2 > atomidx2i.length ||
                    a1 == a2) {
                throw new MolFormatException("Invalid atom indices in bond definition (" + a1 + ", " + a2 + ")");
            }
            // The file numbers are mapped through atomidx2i and checked again against the current
            // atom count.
            a1 = atomidx2i[a1 - 1];
            a2 = atomidx2i[a2 - 1];
            if (a1 < 0 || a1 >= mol.getAtomCount() || a2 < 0 || a2 >= mol.getAtomCount()) {
                throw new MolFormatException("Invalid atom indices in bond definition (" + (a1 + 1) + ", " + (a2 + 1) + ")");
            }

            int stereo;
            // Endpoint atom numbers of this bond, kept as 1-based numbers.
            List<Integer> radbonds = new ArrayList<Integer>();

            while ((token = readWordV3(mi)) != null) {
                if (token.startsWith("CFG=")) {
                    // Only the low 4 bits, the base bond order, pick the valid CFG codes; the
                    // stereo bits that come back are ORed in.
                    type |= readBondConfiguration(type & 15, token);
                } else if (token.startsWith("ENDPTS=(")) {
                    /* This block specifies the 1-based indices of 
                     * all of the attached pseudo atoms for multi-center 
                     * attachment point (chemistry extension). */
                    int len = Integer.parseInt(token.substring(8));
                    // The last endpoint word loses its ')'; getAtomV3 is called to check each
                    // number is a valid atom.
                    for (int j = 0; j < len; j++) {
                        token = readWordV3(mi);
                        if (j == len - 1) {
                            token = token.substring(0, token.length() - 1);
                        }
                        int endpt = Integer.parseInt(token);
                        getAtomV3(mol, endpt);
                        radbonds.add(endpt);
                    }
                } else if (token.startsWith("TOPO=")) {
                    // TOPO=1 sets 0x400 and TOPO=2 sets 0x800; other values add nothing.
                    switch (token.charAt(5)) {
                        case '1':
                            type |= 0x400;
                            break;
                        case '2':
                            type |= 0x800;
                            break;
                    }
                } else if (token.startsWith("STBOX=")) {
                    // Only STBOX=1 sets 0x200.
                    if (token.charAt(6) == '1') { // Enhanced Stereochemistry
                        type |= 0x200;
                    }
                } else if (token.startsWith("RXCTR=")) {
                    // The reacting-center value is turned into bits by readReactingCenterFlags and
                    // ORed in.
                    stereo = readReactingCenterFlags(token); // Reaction Center
                    type |= stereo;
                }

            }
            
            // A bond between atoms that are already bonded is skipped, so a repeated bond line
            // adds nothing.
            MolAtom a1m = mol.getAtom(a1), a2m = mol.getAtom(a2);
	    if (!a1m.isBoundTo(a2m)) { 
                // Endpoints only matter when one bond end has atomic number 133; that end is
                // changed to 137 and becomes the central atom of a new MulticenterSgroup.
                if (radbonds.size() > 0) {
                    boolean ok = false;
                    if (a1m.getAtno() == 133 ||
                            a2m.getAtno() == 133) {
                        MolAtom ma = a1m.getAtno() == 133 ? a1m : a2m;
                        ma.setAtno(137);
                        MulticenterSgroup sg = new MulticenterSgroup(mol); 
                        sg.setCentralAtom(ma);
                        ok = true;
                        // Every endpoint joins the group; ok stays true only if every endpoint has
                        // radical value 1.
                        for (Iterator lit = radbonds.iterator(); lit.hasNext(); ) {
                            MolAtom a = mol.getAtom(((Integer) lit.next()).intValue() -1);
                            mol.setSgroupParent(a, sg, true);
                            if (a.getRadical() != 1) {
                                ok = false;
                            }
                        }
                    }
                    
                    // Multi-Center Attachment Point (chemistry extension):
                    // if all end points are radicals, clear the radicals and
                    // turn the bonds between the end points aromatic.
                    if (ok) {
                        // When all endpoints had radical 1, their radicals are cleared and each
                        // existing bond between two endpoints is set to type 4.
                        for (Iterator lit = radbonds.iterator(); lit.hasNext(); ) {
                            int ai = ((Integer) lit.next()).intValue() - 1;
                            MolAtom a = mol.getAtom(ai);
                            a.setRadical(0);
                            for (Iterator lit2 = radbonds.iterator(); lit2.hasNext(); ) {
                                int aj = ((Integer) lit2.next()).intValue() - 1;
                                if (ai != aj) {
                                    MolBond bab = mol.getAtom(ai).getBondTo(
                                            mol.getAtom(aj));
                                    if (bab != null) {
                                        bab.setType(4);
                                    }
                                }
                            }
                        }
                    }
                }
		// The bond is added with the base order and every flag bit collected above.
		mol.add(new MolBond(a1m, a2m, type));
            }
        }

        // The block must close with END BOND right after the last bond line.
        readLineV3(mi);

        if (!mi.currentLine.startsWith("END BOND")) {
            throw new MolFormatException("Bond block does not end with `END BOND'");
        }
    }

    /**
     * Turns an RXCTR value into reaction-center bits. The text after the last '=' is the number; a
     * value that is not in the table gives 0, and text that is not a number throws
     * NumberFormatException.
     */
    private static int readReactingCenterFlags(String s) {
        int stereo;
        String num = "";
        StringTokenizer st = new StringTokenizer(s, "=");
        while (st.hasMoreTokens()) {
	    num = st.nextToken();
        }
        // For example "RXCTR=4" gives 8192, and -1 and 15 both give 20480.
        switch (new Integer(num)) {
            case -1:
	    case 15:
	        stereo = 20480;
		break;
            case 1:
                stereo = 4096;
                break;
	    case 2:
		stereo = 24576;
		break;		 
	    case 4:
		stereo = 8192;
		break;
            case 8:  
		stereo = 12288;
		break;
            case 12: 
                stereo = 16384;
                break;
            default:
                stereo = 0;
                break;
        }
        return stereo;
    }

    /**
     * Gives the stereo bits for a CFG value given the base order. Orders 1 and 4 take CFG 1, 2 or
     * 3 and ignore other codes; order 2 takes only CFG 2; any other order rejects every CFG.
     */
    private static int readBondConfiguration(int type, String token) throws MolFormatException {
        int stereo = 0; // default
        // Only the single character after "CFG=" is looked at.
        char cfg = token.charAt(4);
        switch (type) {
          case 1:
          case 4:
            // For orders 1 and 4, CFG 1 gives 0x10, 2 gives 0x30 and 3 gives 0x20.
            switch (cfg) {
              case '1':
                stereo |= 0x10;
                break;
              case '2':
                stereo |= 0x30;
                break;
              case '3':
                stereo |= 0x20;
                break;
              default:
                break;
            }
            break;
          case 2:
            // For order 2 only CFG 2 is allowed and gives 0xc0.
            if (cfg != '2') {
              throw new MolFormatException("Invalid CFG=" + cfg + " value for bond type " + type + ".");
            } else {
              stereo |= 0xc0;
            }
            break;
          default:
	    // A CFG word on a bond of any other order is an error.
	    throw new MolFormatException("Invalid CFG=" + cfg + " value for bond type " + type + ".");
        }
        return stereo;
    }

    /**
     * Reads the bond order word. Values 1 to 10 are accepted and 8 is stored as 0; a missing word,
     * which atoiV3 returns as -1, and 0 are rejected.
     */
    private static int readBondType(MolImport mi) throws MolFormatException {
        /* Read the bond type. */
        int type = atoiV3(mi);
        /* Bond type 8 is read as 0. */
        if (type == 8) {
          type = 0;
        } else if (type < 1 || type > 10) {
          throw new MolFormatException("Bad bond type " + type);
        }
        return type;
    }

    private static void readLinkNodeV3(MolImport mi, Molecule mol) throws NumberFormatException {
        /* LINKNODE <repetitions min> <repetitions max>
         *          <num pairs> <atom numbers...>
         * atom numbers   : 1-based indices of the two end atoms
         */
        int min = atoiV3(mi);
        // The LINKNODE line gives the minimum and maximum repetitions, then the number of atom
        // pairs.
        int max = atoiV3(mi);
        int count = atoiV3(mi);
        // For each pair the first atom gets the repetition range, and slot i of its outer atoms
        // gets the ligand index of the second atom, or -1 when the second number is 0.
        for (int i = 0; i < count; i++) {
            int a1 = atoiV3(mi), a2 = atoiV3(mi);
            MolAtom atom = mol.getAtom(a1 - 1);
            atom.setMinRepetitions(min);
            atom.setMaxRepetitions(max);
            MolAtom a2m = mol.getAtom(a2 - 1);
            atom.setLinkNodeOuterAtom(i, a2 == 0 ? -1 : atom.getLigandIndex(a2m));
        }
    }

    /**
     * Reads nsgroups V3000 S-group lines, handling atoms, repeating units, brackets, attachment
     * points, labels, data fields, crossing bonds and parent links. After that it links children
     * to parents, numbers residues, runs corrections and works out superatom attachment points.
     * After END SGROUP, nested SMMX data groups set template classes and are dissolved, and LGRP
     * groups may become leaving groups.
     */
    private static void readSgroupBlockV3(MolImport mi, Molecule mol, int nsgroups, List<MDLTemplateAtomInfo> templateInformation)
	    throws MolFormatException, IOException, NumberFormatException {
        int index;

        // PARENT links are kept in insertion order and resolved after all groups exist, since a
        // parent may come later in the block.
        Map<Sgroup,Integer> parents = new LinkedHashMap<Sgroup,Integer>();
        // Set by each FIELDNAME word and read by later FIELDDISP words; it is declared outside the
        // loop, so its value carries into the next group until another FIELDNAME.
        boolean fromIsF_SMMX = false;
        // Groups in file order; PARENT numbers index into this list.
        List<Sgroup> sgvector = new ArrayList<Sgroup>();
        List<Sgroup> sm_mxsgroups = new ArrayList<Sgroup>();
        List<Sgroup> lgrpsgs = new ArrayList<Sgroup>();

        for (int j = 0; j < nsgroups; j++) {
            // Each S-group is one logical line; its index is read and not used.
            readLineV3(mi);

            // read sgroup information
            atoiV3(mi); // index of the S-group
		
            String token = readWordV3(mi); // sgroup TYPE
            // The type word is mapped through MolfileUtil, and an unknown word is an error.
            Integer type = MolfileUtil.getSgroupType(token);
            if (null == type) {
                throw new MolFormatException("Unknown S-group type \"" + token + "\"");
            }
            // A SEQID or "CLASS=AA" anywhere on the line forces the amino acid type, whatever type
            // word was given.
            if (isAminoAcid(mi)) {
                type = SgroupType.AMINOACID.ordinal();
            }
            Sgroup sg = mi.createSgroup(mol, type.intValue());
            sgvector.add(sg);

            while ((token = readWordV3(mi)) != null) {
                // Each atom joins the group and gets the group's position j as its residue
                // sequence.
                if (token.startsWith("ATOMS=(")) {
                    // Reading down the atoms
                    MolAtom[] atoms = readAtomsV3(mi, mol, token);
                    for (index = 0; index < atoms.length; index++) {
                        mol.setSgroupParent(atoms[index], sg, true);
                        atoms[index].setResidueSeq(j);
                    }
                } else if (token.startsWith("PATOMS=(")) {
                    // Reading down the repetable substructure
                    MultipleSgroup parent = (MultipleSgroup) sg;
                    // The count is either part of the word, as in "PATOMS=(3", or the next word
                    // with any ')' removed.
                    token = token.substring(8);
                    if (token.length() == 0) {
                        token = readWordV3(mi);
                        if (token.endsWith(")")) {
                            token = token.substring(0, token.length() - 1);
                        }
                    }
                    int len = Integer.parseInt(token);

                    // Each listed atom joins the group and is marked as a repeating-unit atom; the
                    // last word loses its ')'.
                    for (int i = 0; i < len; i++) {
                        token = readWordV3(mi);
                        if (i == len - 1 && token.endsWith(")")) {
                            token = token.substring(0, token.length() - 1);
                        }
                        MolAtom atom = getAtomV3(mol, Integer.parseInt(token));
                        mol.setSgroupParent(atom, sg, true);
                        parent.setRepeatingUnitAtom(atom, true);
                        atom.setResidueSeq(j);
                    }
                }

                if (token.startsWith("BRKXYZ=(")) {
                    // Superatom groups ignore the bracket coordinates.
                    if (sg instanceof SuperatomSgroup) {
                        // Not supporting
                        // superatom sgroup bracket position is
                        // based on the attached positions
                    } else {
                        // The first six numbers make two 3D bracket points; the other values are
                        // read and not used.
                        double[] bx = readDisplayInfoV3(mi, token);
                        DPoint3[] coords = new DPoint3[2];
                        if (bx != null) {
                            coords[0] = new DPoint3(bx[0], bx[1], bx[2]);
                            coords[1] = new DPoint3(bx[3], bx[4], bx[5]);
                        }
                        // The bracket points and the factor 0.385 are passed on to readBrackets.
                        MolImportUtil.readBrackets(sg, coords, true, 0.385);
                    }
                } else if (token.startsWith("SAP=(")) {
                    // read-in attachment atoms
                    readSAPV3(mi, sg, mol, token);
                } else if (token.startsWith("LABEL=")) {
                    String subscript = token.substring(6);
                    // A type-0 group of one atom whose label isV3BeilsteinGeneric accepts is
                    // dissolved into an atom with atomic number 136 and the upper-case label as
                    // its alias.
                    if (sg.getType() == 0 && sg.countAllAtoms() == 1 && isV3BeilsteinGeneric(subscript)) {
                        MolAtom a = sg.getAtom(0);
                        mol.setSgroupParent(a, sg, false);
                        mol.ungroupSgroup(sg);
                        a.setAtno(136);
                        a.setResidueSeq(0);
                        a.setAliasstr(subscript.toUpperCase());
                    } else {
                        MolImport.setSgroupSubscript(sg, subscript);
                    }
                } else if (token.startsWith("MULT=")) {
                    // MULT must be an integer and is set on the group as a MultipleSgroup.
                    String mstr = token.substring(5);
                    try {
                        int mult = Integer.parseInt(mstr);
			((MultipleSgroup) sg).setMultiplier(mult);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Multiple group multipler \"" + mstr + "\" is not a positive integer");
                    }
                } else if (token.startsWith("CONNECT=")) {
		    // The connectivity text after "CONNECT=" is converted by MolImport.
		    sg.setConnectivity(MolImport.readSgroupConnectivity(token.substring(8)));
                } else if (token.startsWith("PARENT=")) {
                    // PARENT is 1-based; it is stored 0-based for the lookup in sgvector.
                    int par = Integer.parseInt(token.substring(7)) - 1;
                    parents.put(sg, Integer.valueOf(par));
                } else if (token.startsWith("COMPNO=")) {
                    // COMPNO=2 sets the subscript "c2".
                    int compno = Integer.parseInt(token.substring(7));
                    sg.setSubscript("c" + Integer.toString(compno));
                } else if (token.startsWith("BRKTYP=")) {
                    // PAREN sets type 0 on the brackets the group already has when this word is
                    // read.
                    if (token.substring(7).startsWith("PAREN")) {
                        ArrayList brackets = sg.getBrackets();
                        for (int i = 0; i < brackets.size(); i++) {
                            ((MBracket) brackets.get(i)).setType(0); // force round brackets
                        }
                    }
                } else if (token.startsWith("ESTATE=")) {
                    // Only the exact value "E" marks the group to be kept expanded.
                    if (token.substring(7).equals("E")) {
                        // sgroup expanded sgroups
                        if (mi.keepExpandedSgroups == null) {
                            mi.keepExpandedSgroups = new HashSet();
                        }
                        mi.keepExpandedSgroups.add(sg);
                    }
                } else if (token.startsWith("CBONDS=")) {
                    // Not supporting
                } else if (token.startsWith("FIELDNAME=")) {
                    String fieldName = token.substring(10);
                    // Field names containing SMMX or the residue attachment order name are kept
                    // for the handling after END SGROUP; both kinds keep their field name.
                    if (fieldName.contains("SMMX") || fieldName.contains("MDL_RESIDUE_ATTACHMENT_ORDER")) {
                        sm_mxsgroups.add(sg);
                        ((DataSgroup) sg).setFieldName(fieldName);
                        fromIsF_SMMX = true;
                    } else {
                        fromIsF_SMMX = false;
                        ((DataSgroup) sg).setFieldName(fieldName);
                    }
                } else if (token.startsWith("FIELDINFO=")) {
                    // set defaults,
                    // set it correctly, if there is information
                    String s = token.substring(10);
                    // More than two characters split into a two-character code and the units;
                    // "FIELDINFO=NMkg" gives code "NM" and units "kg". Shorter text gives code "
                    // " with the whole text as units.
                    DataSgroup dsg = (DataSgroup) sg;
                    String units = null;
                    String code;
                    if (s.length() > 2) {
                        code = s.substring(0, 2);
                        units = s.substring(2);
                    } else {
                        code = "  ";
                        units = s;
                    }
                    dsg.setFieldType(code);
                    // Empty units are not stored.
                    if (units != null && !units.equals("")) {
                        dsg.setUnits(units);
                    }
                } else if (token.startsWith("FIELDDISP=")) {
                    // Display details are skipped while the latest field name was an SMMX kind.
                    if (!fromIsF_SMMX) { // disregard SMMX extras
                        String fd = token.substring(10);
                        mi.readDataSgroupDetails((DataSgroup) sg, fd);
                    }
                } else if (token.startsWith("MRV_FIELDDISP=")) {
                    // The text after "MRV_FIELDDISP=" is parsed as an integer context.
                    String fd = token.substring(14);
                    ((DataSgroup) sg).setContext(Integer.parseInt(fd));
                } else if (token.startsWith("QUERYTYPE=")) {
                    String s = token.substring(10);
                    ((DataSgroup) sg).setQueryCode(s);
                } else if (token.startsWith("QUERYOP=")) {
                    String s = token.substring(8);
                    ((DataSgroup) sg).setQueryOp(s);
                } else if (token.startsWith("FIELDDATA=")) {
                    // Each FIELDDATA word adds one data line.
                    String s = token.substring(10);
                    ((DataSgroup) sg).addDataLine(s);
                } else if (token.startsWith("XBONDS=(")) {
		    readBondsV3(mi, mol, token.substring(8));
                } else if (token.startsWith("XBHEAD=(")) {
                    // The first XBHEAD list sets the head bonds. When head bonds already exist and
                    // this pair equals the tail pair in either order, head and tail are swapped.
                    MolBond[] bonds = readBondsV3(mi, mol, token.substring(8));
                    if (sg instanceof RepeatingUnitSgroup) {
                        RepeatingUnitSgroup murepsg = (RepeatingUnitSgroup) sg;
                        MolBond[] headbonds = murepsg.getHeadCrossingBonds();
                        MolBond[] tailbonds = murepsg.getTailCrossingBonds();
                        if (headbonds == null) {
                            murepsg.setHeadCrossingBonds(bonds);
                        } else {
                            // The comparison reads the first two bonds of each list, so the tail
                            // list and this list must each hold at least two.
                            if (tailbonds != null && (tailbonds[0] == bonds[0] &&
                                    tailbonds[1] == bonds[1] ||
                                    tailbonds[0] == bonds[1] &&
                                    tailbonds[1] == bonds[0])) {
                                // head-tail swapped
                                murepsg.swapHeadTail();
                            }
                        }
                    }
                } else if (token.startsWith("XBCORR=(")) {
                    // Bond correspondence is stored only on repeating-unit groups.
                    MolBond[] bonds = readBondsV3(mi, mol, token.substring(8));
                    if (sg instanceof RepeatingUnitSgroup) {
                        ((RepeatingUnitSgroup) sg).setBondCorrespondence(bonds);
                    }
                } else if (token.startsWith("SUBTYPE=")) {
                    String subtypestring = token.substring(8);
		    // The subtype word is mapped by MolImport, and an unknown word is an error.
		    Integer subtype = MolImport.readSubtype(subtypestring);
                    if (null == subtype) {
                        throw new MolFormatException("Unknown S-group subtype \"" + subtypestring + "\"");
                    }
                    sg.setSubType(subtype);
                } else if (token.startsWith("SEQID=")) {
		    // This defines that SGroup is a template
                    int seqID = Integer.parseInt(token.substring(6));
                    // A SEQID adds a template for amino acid groups only.
                    if (sg instanceof AminoAcidSgroup) {
                        templateInformation.add(createTemplate(sg, seqID));
                    }
                } else if (token.startsWith("CLASS=")) {
                    String tokenCopy = token.substring(6);
                    // Groups of class LGRP are gathered for createLeavingGroup.
                    if (tokenCopy.equals("LGRP")) {
                        lgrpsgs.add(sg);
                    }
                }
            }
            // If SGroup is a template, but has no SEQID, we build a template class and set its values.
            if (!mi.currentLine.contains("SEQID") && sg instanceof AminoAcidSgroup && templateInformation != null) {
                // An amino acid group whose line has no SEQID still gets a template, with sequence
                // id 0.
                templateInformation.add(createTemplate(sg, 0));
            }
        }

        // Parents are resolved only now, when every group exists; a child not yet in the molecule
        // is added before it is linked.
        for (Map.Entry<Sgroup, Integer> entry : parents.entrySet()) {
            Sgroup sg = entry.getKey();
            Sgroup parent = sgvector.get(entry.getValue());
            if (mol.indexOf(sg) < 0) {
                mol.addSgroup(sg, true);
            }
            parent.addChildSgroup(sg);
        }

        // Top-level groups get residue numbers in order: with A at the top, B a child of A and C
        // at the top, A gets 0 and C gets 1.
        int residue = 0;
        for (index = 0; index < mol.getSgroupCount(); index++) {
            Sgroup sg = mol.getSgroup(index);
            if (sg.getParentSgroup() == null) {
                MolImport.setResidues(sg, residue);
                residue++;
            }
            // Corrections are applied to every group, child groups included.
            mi.applySgroupCorrections(sg);
            // need to set SAPs for the superatoms to set attachment points
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup a = (SuperatomSgroup) sg;
                // Attachment points are worked out from the superatom's atoms and bonds.
                a.calculateAttachmentPoints();
                // When fixSgroups is set, superatoms with more than two attachment points are
                // queued in mi.sgroupList.
                if (mi.fixSgroups && a.getAttachmentPointCount() > 2) {
                    if (mi.sgroupList == null) {
                          mi.sgroupList = new ArrayList<Sgroup>();
                    }
                    mi.sgroupList.add(a);
                }
            }
        }
        // Parent links are then set and attach parents fixed from the group tree.
        MolImportUtil.setSgroupParentSgroups(mol);
        MolImportUtil.fixAttachParentsFromHierarchy(mol);

        // recalculate bracket coordinates:
        MolImportUtil.recalcBrackets(mol, 0.385);

        // The block must close with END SGROUP right after the last group line.
        readLineV3(mi); // END SGROUP

        if (!mi.currentLine.startsWith("END SGROUP")) {
            throw new MolFormatException("S-group block does not end with `END SGROUP'");
        }

        // sm_mxsgroups
        for (Iterator<Sgroup> it = sm_mxsgroups.iterator(); it.hasNext(); ) {
            // A nested SMMX group sets the class of its parent's template and is moved to the top
            // level; every SMMX group is then dissolved.
            Sgroup sg = it.next();
            Sgroup parent = sg.getParentSgroup();
            if (parent != null) { // we should consider this data S-Group as a template data
                setTemplateClass(sg, templateInformation);

                // we should admit the members to be children of the template sgroup
                parent.removeChildSgroup(sg);
                mol.addSgroup(sg, true);
            }
            mol.ungroupSgroup(sg);
        }

        // handling non-template SGroups as leaving groups
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            // Leaving groups are made only when the feature switch allows it.
            createLeavingGroup(mol, lgrpsgs);
        }
    }

    /**
     * Builds a template info object for an S-group: the group is its main S-group, amino acid
     * groups get class "AA", the alternate name is empty and the name is the group's subscript.
     */
    private static MDLTemplateAtomInfo createTemplate(Sgroup sg, int seqID) {
        MDLTemplateAtomInfo tai = new MDLTemplateAtomInfo();
        tai.setMainSgroup(sg);
        if (sg instanceof AminoAcidSgroup) {
            tai.setClassType("AA");
        }
        tai.setSeqID(seqID);
        tai.setAlternateName("");
        tai.setName(sg.getSubscript());
        tai.setState(true);
        return tai;
    }

    private static boolean isAminoAcid(MolImport mi) {
        // The whole current line is searched, so a SEQID or "CLASS=AA" anywhere on it counts.
        if (mi.currentLine.contains("SEQID") || mi.currentLine.contains("CLASS=AA")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the class attribute of the first TemplateAtomInfo object belonging to
     * the parent of a DataSgroup to the value of that DataSgroup.
     * @param sg DataSgroup containing the class
     * @param templateInformation List of available templates.
     */
    private static void setTemplateClass(Sgroup sg, List<MDLTemplateAtomInfo> templateInformation) {
        // Only the "SMMX:class" field is used; its data becomes the class of the first template
        // whose main S-group is this group's parent.
        DataSgroup sm_mxsg = (DataSgroup) sg;
        String fieldname = sm_mxsg.getFieldName();
        if (fieldname.equals("SMMX:class")) {
            String classAlias = sm_mxsg.getData();
            for (Iterator<MDLTemplateAtomInfo> ite = templateInformation.iterator(); ite.hasNext();) {
                MDLTemplateAtomInfo ttemplate = ite.next();
                if (ttemplate.getMainSgroup() == sm_mxsg.getParentSgroup()) {
                    ttemplate.setClassType(classAlias);
                    return;
                }
            }
        }
    }

    /**
     * For each LGRP group that is an expanded superatom, its first atom is taken out of the group
     * and put into the superatom its neighbour belongs to.
     */
    static void createLeavingGroup(Molecule mol, List<Sgroup> lgrpsgs) {
        for (Iterator<Sgroup> it = lgrpsgs.iterator(); it.hasNext();) {
            Sgroup sg = it.next();
            MolAtom mainAtom = sg.getAtom(0);
            if (((SuperatomSgroup) sg).isExpanded()) {
                // The neighbour is found through the first atom's first bond.
                MolAtom ligandAtom = mainAtom.getBond(0).getOtherAtom(mainAtom);
                SuperatomSgroup parent = (SuperatomSgroup) ligandAtom.getAttachParentSgroup();
                // ligand atom is in expanded sgroup
                mol.ungroupSgroup(sg); // remove main atom from sgroup
                // After ungroupSgroup the atom belongs to no group, and replaceAtom then places it
                // in the parent superatom.
                SuperatomSgroupUtil.replaceAtom(parent, mainAtom);
            }
        }
    }

    /**
     * Reads one SAP list. Only lists of three entries are read; a list of any other length is left
     * for the caller's word loop.
     */
    private static void readSAPV3(MolImport mi, Sgroup sg, Molecule mol, String token)
            throws IOException {
        // The count is part of the word, as in "SAP=(3", or the next word with any ')' removed.
        String stmp = token.substring(5);
        if (stmp.length() == 0) {
            stmp = readWordV3(mi);
            if (stmp.endsWith(")")) {
                stmp = stmp.substring(0, stmp.length() - 1);
            }
        } else if (stmp.endsWith(")")) {
            stmp = stmp.substring(0, stmp.length() - 1);
        }
        int len = Integer.parseInt(stmp); // Number of entries that follow
        if (len == 3) {
            // The three entries are the attached atom, a bond word that is not used, and the
            // attachment order with its ')'.
            int iatom = Integer.parseInt(readWordV3(mi));
	    readWordV3(mi); // bond
            stmp = readWordV3(mi);
	    // 1 - Al, 2 - Br, 3 - Cx = Al+Br
            String lv = stmp.substring(0, stmp.length() - 1);
            // "Al" gives order 1, "Br" 2 and "Cx" 3; any other text must be an integer.
            int attachOrder = 0;
            if (lv.equals("Al")) {
		attachOrder = 1;
            } else if (lv.equals("Br")) {
		attachOrder = 2;
            } else if (lv.equals("Cx")) {
		attachOrder = 3;
	    } else {
                attachOrder = Integer.parseInt(lv);
	    }
            // Superatoms record the point directly. Other groups update the atom's attach value: 0
            // takes order 1 or 2, and 1 with 2 or 2 with 1 becomes 3. So SAP order 1 and then
            // order 2 on the same atom gives 3; other combinations leave it unchanged.
            MolAtom attatom = getAtomV3(mol, iatom);
            if (sg instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sg).addAttachmentPoint(attatom, attachOrder);
            } else if (attatom.getAttach() == 0 && (attachOrder == 1 || attachOrder == 2)) {
                attatom.setAttach(attachOrder, sg);
            } else if (attatom.getAttach() == 1 && attachOrder == 2
		    || attatom.getAttach() == 2 && attachOrder == 1) {
                attatom.setAttach(3, sg);
            }
        }
    }

    private static boolean isV3BeilsteinGeneric(String s) {
        // The label is upper-cased before MolfileUtil checks it.
        return MolfileUtil.isSpecBeilsteinGeneric(s.toUpperCase());
    }

    /**
     * Reads one V3000 RGROUP block: the id on the BEGIN line, optional RLOGIC lines and one or
     * more member tables, up to END RGROUP. The Rlogic of the last RLOGIC line is applied to the
     * id. On return the line after END RGROUP is current.
     */
    static void readRgroupBlockV3(MolImport mi, RgMolecule rg,
				  int version, List<MDLTemplateAtomInfo> templateInformation)
		    throws MolFormatException, IOException {
        String s;
        Object[] hdr = null;
        // Column 12 is just past "BEGIN RGROUP", where the id starts.
        mi.column = 12;
        int rgref = atoiV3(mi);
        s = readLineV3(mi);
        // RLOGIC and BEGIN CTAB lines may come in any order; any other line before END RGROUP is
        // an error.
        while (!s.startsWith("END RGROUP")) {
            if (s.startsWith("RLOGIC")) {
                // A new holder for each RLOGIC line, so a later line replaces the earlier one.
                hdr = new Object[2];
		// The block's id is passed in, since the V3 line does not carry it.
		readRlogicLine(mi, rgref, true, hdr);
            } else if (!s.startsWith("BEGIN CTAB")) {
                throw new MolFormatException("RLOGIC or BEGIN CTAB expected");
            } else {
                Molecule r = new Molecule();
		// Each member table is read up to END CTAB, given a format name and added under this id.
		readCtabV3(mi, r, version, templateInformation);
		r.setInputFormat(mi.rdfMode ? "rdf:V3" : "mol:V3");
		rg.addRgroup(rgref, r);
            }
            s = readLineV3(mi);
        }

        if (hdr != null) {
            int rl = ((Integer) hdr[0]).intValue();
            // Rlogic is applied only when the id has at least one member.
            int idx = rg.findRgroupIndex(rgref);
            if (idx >= 0) {
                String ls = (String) hdr[1];
                try {
                    rg.setRlogic(idx, rl);
                    rg.setRlogicRange(idx, ls);
                }
                catch(IllegalArgumentException iae) {
                    // Rejected values are reported as format errors.
                    throw new MolFormatException(iae.getMessage());
                }
            }
        }
        // Reads the line after END RGROUP; readRxnV3 takes it from mi.currentLine.
        readLineV3(mi);

    }

    /**
     * Skips n3dconstraints lines of the 3D block and checks that END OBJ3D comes right after them.
     */
    private static void read3DBlockV3(MolImport mi, int n3dconstraints)
            throws MolFormatException, IOException, NumberFormatException {
        for (int j = 0; j < n3dconstraints; j++) {
            readLineV3(mi); // skip these lines
        }
        readLineV3(mi);
        if (!mi.currentLine.startsWith("END OBJ3D")) {
            throw new MolFormatException("3D block does not end with `END OBJ3D'");
        }
    }

    /**
     * Reads the COLLECTION block: stereo group lines set stereo group type and number on their
     * atoms, and highlight lines mark atoms and bonds. Lines of other kinds are passed over.
     */
    private static void readCollectionBlockV3(MolImport mi, Molecule mol)
            throws MolFormatException, IOException, NumberFormatException {
        /*
         * Collection block
         * BEGIN COLLECTION
         *
         * MDLV30/STEABS ATOMS=(1 ...), the atoms belonging to an absolute stereo group.
         *
         * MDLV30/STEREL<n> ATOMS=<list>, the atoms belonging to the numbered ("n") relative group, where n is a
         * positive integer.
         *
         * MDLV30/STERAC<n> ATOMS=<list>, the atoms belonging to the numbered ("n") racemic group, where n is a
         * positive integer.
         *
         * MDLV30/HILITE ATOMS=<list> BONDS=<list> - the list of the atoms and bonds belonging to the hilite set.
         * END COLLECTION
         */
        String s = readLineV3(mi);

        while (s != null && !s.startsWith("END COLLECTION")) {
            String token;
            MolAtom[] atoms;
            MolBond[] bonds;
            if (s.startsWith("MDLV30/STE")) {
                // Stereo group for absolute, relative and racemic groups
                int setType = 0;
                int setNumber = 0;
                // Absolute groups get type 1 and number 1; column 14 is past the keyword and the
                // space after it.
                if (s.startsWith("MDLV30/STEABS ")) {
                    setType = 1;
                    setNumber = 1; // abs groups are all "1"
                    mi.column = 14;
                } else if (s.startsWith("MDLV30/STEREL")) {
                    // Relative groups get type 2 and racemic groups type 3; column 13 is right
                    // after the keyword, where the group number starts.
                    setType = 2;
                    mi.column = 13;
                    setNumber = atoiV3(mi);
                } else if (s.startsWith("MDLV30/STERAC")) {
                    setType = 3;
                    mi.column = 13;
                    setNumber = atoiV3(mi);
                } else {
                    throw new MolFormatException("Invalid stereo group specification");
                }
                // Relative and racemic groups need a positive number; a missing one reads as -1.
                if ((setType == 2 || setType == 3) && setNumber <= 0) {
                    throw new MolFormatException("Invalid stereo group number");
                }
                // Only ATOMS lists may follow a stereo group keyword.
                while ((token = readWordV3(mi)) != null) {
                    if (token.startsWith("ATOMS=(")) {
                        // Set stereo group properties for every atom:
                        atoms = readAtomsV3(mi, mol, token);
                        // Every listed atom gets the group type and number.
                        for (int k = 0; k < atoms.length; ++k) {
                            atoms[k].setStereoGroupType(setType);
                            atoms[k].setStereoGroupNumber(setNumber);
                        }
                    } else {
                        throw new MolFormatException("Unexpected token " + token);
                    }
                }
            } else if (s.startsWith("MDLV30/HILITE ")) {
                // This is an atom/bond set collection: Hilite Set
                mi.column = 13;
                // Words other than ATOMS and BONDS on a highlight line are ignored.
                while ((token = readWordV3(mi)) != null) {
                    if (token.startsWith("ATOMS=(")) {
                        // Set hilite property for every atom:
                        atoms = readAtomsV3(mi, mol, token);
                        // Highlighted atoms and bonds get set sequence 1.
                        for (int k = 0; k < atoms.length; ++k) {
                            atoms[k].setSetSeq(1);
                        }
                    } else if (token.startsWith("BONDS=(")) {
                        // Set hilite property for every bond:
                        bonds = readBondsV3(mi, mol, token.substring(7));
                        for (int k = 0; k < bonds.length; ++k) {
                            bonds[k].setSetSeq(1);
                        }
                    }
                }
            }
            // Reads the next line of the collection block.
            s = readLineV3(mi); // next line
        }
        // The file ended before END COLLECTION.
        if (s == null) {
            throw new MolFormatException("Premature end of file");
        }
    }

    /**
     * Reads an ATOMS list: the count, either in the word after "ATOMS=(" or in the next word, then
     * that many 1-based atom numbers. "ATOMS=(3" "1" "2" "5)" gives atoms 1, 2 and 5.
     */
    private static MolAtom[] readAtomsV3(MolImport mi, MoleculeGraph mol, String token)
            throws IOException {
        String s = token.substring(7);
        if (s.length() == 0) {
            s = readWordV3(mi);
            if (s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
        } else if (s.endsWith(")")) {
            s = s.substring(0, s.length() - 1);
        }
        int len = Integer.parseInt(s);
        List<MolAtom> a = new ArrayList<MolAtom>();

        for (int j = 0; j < len; j++) {
            token = readWordV3(mi);
            if (j == len - 1 && token.endsWith(")")) {
                token = token.substring(0, token.length() - 1);
            }
            a.add(getAtomV3(mol, Integer.parseInt(token)));
        }
        // The atoms are returned in list order.
        return a.toArray(new MolAtom[a.size()]);
    }

    private static MolAtom getAtomV3(MoleculeGraph mol, int n) throws MolFormatException {
        // Numbers are 1-based and must be within the atom count.
        if (n < 1 || n > mol.getAtomCount()) {
            throw new MolFormatException("Invalid atom index " + n);
        }
        return mol.getAtom(n - 1);
    }

    private static MolBond getBondV3(MoleculeGraph mol, int n) throws MolFormatException {
        // Numbers are 1-based and must be within the bond count.
        if (n < 1 || n > mol.getBondCount()) {
            throw new MolFormatException("Invalid bond index " + n);
        }
        return mol.getBond(n - 1);
    }

    /**
     * token is the text after the opening '(' as the caller cut it; an empty token means the count
     * is in the next word.
     */
    private static MolBond[] readBondsV3(MolImport mi, MoleculeGraph mol, String token)
            throws IOException {
        String s = token;
        if (s.length() == 0) {
            s = readWordV3(mi);
            if (s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        int len = Integer.parseInt(s);
        List<MolBond> b = new ArrayList<MolBond>();

        for (int j = 0; j < len; j++) {
            token = readWordV3(mi);
            // Only the last bond word loses its ')'.
            if (j == len - 1 && token.endsWith(")")) {
                token = token.substring(0, token.length() - 1);
            }
            b.add(getBondV3(mol, Integer.parseInt(token)));
        }
        return b.toArray(new MolBond[b.size()]);
    }

    /**
     * Reads a BRKXYZ list: the count, either after "BRKXYZ=(" or in the next word, then that many
     * numbers.
     */
    private static double[] readDisplayInfoV3(MolImport mi, String token)
            throws IOException {
        String s = token.substring(8);
        if (s.length() == 0) {
            s = readWordV3(mi);
            if (s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        int len = Integer.parseInt(s);
        double[] a = new double[len];

        for (int j = 0; j < len; j++) {
            token = readWordV3(mi);
            if (j == len - 1 && token.endsWith(")")) {
                token = token.substring(0, token.length() - 1);
            }
            a[j] = Double.parseDouble(token);
        }
        return a;
    }

    /**
     * Moves mi.column past spaces and tabs to the start of the next word and returns false when
     * the column is already at or past the end. A line that ends in whitespace leaves the column
     * on its last character and returns true; readWordV3 then gets an empty word.
     */
    private static boolean goToWordStartV3(MolImport mi) {
        String line = mi.currentLine;
        int i = mi.column;
        if (i >= line.length()) {
            return false;
        }
        char c = line.charAt(i);
        while ((c == ' ' || c == '\t') && i < line.length() - 1) {
            i++;
            c = line.charAt(i);
        }
        mi.column = i;
        return i < line.length();
    }

    /**
     * Finds the index just past the word starting at mi.column. A quoted part is skipped to its
     * closing quote, with a doubled quote counting as an escaped one, so spaces inside quotes do
     * not end the word. An unclosed quote is an error.
     */
    private static int findWordEndV3(MolImport mi)
            throws MolFormatException, IOException {
        String line = mi.currentLine;
        int i = mi.column;
        char c = line.charAt(i);

        while (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
            if (c == '\"') {
                do {
                    i = line.indexOf('\"', i + 1);
                    if (i == -1) {
                        throw new MolFormatException("Unclosed quotation mark.");
                    }
                    // The closing quote is found unless a second quote follows it, in which case
                    // the search goes on past the pair.
                    if (i + 1 >= line.length() || line.charAt(i + 1) != '\"') {
                        break;
                    }
                    i++;
                } while (true);
            }
            i++;
            if (i >= line.length()) {
                break;
            }
            c = line.charAt(i);
        }
        return i;
    }

    /**
     * Reads an unsigned integer at the next word. It returns -1 when the line has no more words or
     * the word does not start with a digit, and then the column stays at the word start; "-5" also
     * gives -1. For "12 34" from column 0 it returns 12 and leaves the column at 2.
     */
    private static int atoiV3(MolImport mi) {
        boolean ok = goToWordStartV3(mi);
        if (!ok) {
            return -1;
        }
        String line = mi.currentLine;
        int i = mi.column;
        char c = line.charAt(i);
        if (c < '0' || c > '9') {
            return -1;
        }

        int value = 0;

        while (c >= '0' && c <= '9') {
            value = 10 * value + (c - '0');
            i++;
            if (i >= line.length()) {
                break;
            }
            c = line.charAt(i);
        }
        mi.column = i;
        return value;
    }

    /**
     * Reads a number at the next word and returns 0.0 when there is none. A leading '+' is
     * skipped; digits, '.', '-', 'e' and 'E' are collected, so "-1.5e-3" is read whole. A run that
     * Double.valueOf cannot parse throws NumberFormatException.
     */
    private static double atofV3(MolImport mi) {
        boolean ok = goToWordStartV3(mi);
        if (!ok) {
            return 0.0;
        }
        String line = mi.currentLine;
        int i = mi.column;
        char c = line.charAt(i);
        if (c == '+') {
            ++i;
            mi.column = i;
            if (i >= line.length()) {
                return 0.0;
            }
            c = line.charAt(i);
        }

        if (!(c >= '0' && c <= '9' || c == '.' || c == '-')) {
            return 0.0;
        }

        int pos = i;
        while (c >= '0' && c <= '9' || c == '.' || c == '-'
                || c == 'e' || c == 'E') {
            i++;
            if (i >= line.length()) {
                break;
            }
            c = line.charAt(i);
        }
        mi.column = i;
        return Double.valueOf(line.substring(pos, i)).doubleValue();
    }

    /**
     * Returns the next word with its quotes removed, or null when the line has no more words or
     * only whitespace is left; the column is moved past the word either way.
     */
    private static String readWordV3(MolImport mi) throws IOException {
        boolean ok = goToWordStartV3(mi);
        if (!ok) {
            return null;
        }
        String line = mi.currentLine;
        String s = null;
        int begin = mi.column;
        int end = findWordEndV3(mi);
        mi.column = end;
        if (end > begin) {
            s = line.substring(begin, end);
            s = dequotify(s);
        }
        return s;
    }

    /**
     * Removes quote characters, with each doubled quote giving one quote: "\"x\"" becomes x and
     * a""b becomes a"b.
     */
    private static String dequotify(String s) {
        int begin = 0, end;

        while ((end = s.indexOf("\"", begin)) != -1) {
            // After a doubled quote the search starts past the quote that is kept, so that quote
            // is not removed too.
            if (end + 1 < s.length() && s.charAt(end + 1) == '\"') {
                begin = end + 1;
            } else {
                begin = end;
            }
            s = s.substring(0, end) + s.substring(end + 1);
        }
        return s;
    }

    /**
     * Reads the atom type word and sets the atomic number. A type in single or double quotes may
     * hold spaces. Lists such as "[C,N]" get 128 and "NOT[...]" gets 129, along with their element
     * numbers. Any other unknown symbol gets 136 with a converted alias.
     */
    private static void readTypeV3(MolImport mi, MolAtom atom)
            throws MolFormatException, IOException {
        if (!goToWordStartV3(mi)) {
            throw new MolFormatException("Cannot read atom type");
        }
        String line = mi.currentLine;
        int begin = mi.column, end = begin;
        char c = line.charAt(begin), c2 = c;

        // check for quotation mark(s),
        // atom list is enclosed either in single quotation marks or
        // in a pair of double quotation marks

        if (c == '\'' || c == '\"') {
            // The opening quote is skipped, and the scan runs to the next matching quote or to the
            // end of the line.
            begin++;
            end++;
            if (end >= line.length()) {
                throw new MolFormatException("Cannot read atom type");
            }
            c = line.charAt(end);
            while (c != c2 && end < line.length()) {
                end++;
                if (end < line.length()) {
                    c = line.charAt(end);
                }
            }
        } else {
            // An unquoted type runs to the next space or the end of the line.
            c = line.charAt(end);
            while (c != ' ' && end < line.length()) {
                end++;
                if (end < line.length()) {
                    c = line.charAt(end);
                }
            }
        }

        // atom label end is space in all cases (even with quotation marks)
        mi.column = end + 1;
        // The column is already one past the closing quote or the space.
        String atomSymbol = line.substring(begin, end);
        if (atomSymbol.startsWith("NOT") || atomSymbol.startsWith("[")) {
            // atom list
            int atno = atomSymbol.startsWith("NOT") ? 129 : 128;
            // The bracket pair must be present and in order; "NOT[C" is rejected.
            int obrk = atomSymbol.indexOf('[');
            int cbrk = atomSymbol.indexOf(']');
            if (obrk < 0 || cbrk < 0 || obrk > cbrk) {
                throw new MolFormatException("atom list with unmatched square bracket");
            }
            String list = atomSymbol.substring(obrk + 1, cbrk);
            StringTokenizer st = new StringTokenizer(list, ",");
            int ntokens = st.countTokens();
            int values[] = new int[ntokens];

            // Each element goes through getAtomicNumber; a symbol it rejects with
            // IllegalArgumentException becomes 0, and only a negative result is an error.
            for (int a = 0; a < ntokens; a++) {
                String element = st.nextToken().trim();
                try {
                    values[a] = MolAtom.getAtomicNumber(element);
                } catch (IllegalArgumentException e) {
                    values[a] = 0;
                }
                if (values[a] < 0) {
                    throw new MolFormatException("unknown atom type \"" + element + "\"");
                }
            }
            atom.setAtno(atno);
            atom.setList(values);
        } else {
            int atno = 0;
            try {
                // A symbol that getAtomicNumber rejects leaves atno at 0, and 0 becomes 136.
                atno = MolAtom.getAtomicNumber(atomSymbol);
            } catch (IllegalArgumentException e) {
            }
            if (atno == 0) {
                atno = 136;
            }
            atom.setAtno(atno);
            // The symbol is passed to setForSpecIsotopeSymbol after the atomic number is set.
            atom.setForSpecIsotopeSymbol(atomSymbol);

            // Only atoms with atomic number 136 get an alias, converted by MolImport.
            if (atno == 136) {
                atom.setAliasstr(MolImport.convertMDL2Short(atomSymbol));
            }
        }
    }

    /**
     * Reads one logical V3000 line. The first seven characters of each physical line are dropped,
     * a trailing backslash with an optional line break is removed, and a line ending in '-' is
     * joined with the next one. Bodies "BEGIN AT-" and "OM" give "BEGIN ATOM". The result is
     * stored in mi.currentLine with column 0.
     */
    private static String readLineV3(MolImport mi)
            throws IOException {
        String s;
        StringBuffer sb = new StringBuffer();

        do {
            String in = mi.input.readLine();
            // A null or shorter line is stored and returned as it is, and no characters are
            // dropped.
            if (in == null || in.length() < 7) {
                mi.currentLine = in;
                mi.column = 0;
                return in;
            }
            s = in.substring(7);
            // The longer endings are tested first, so a backslash with CR and LF loses all three
            // characters.
            if (s.endsWith("\\\r\n")) { // Windows new line
                s = s.substring(0, s.length() - 3);
            } else if (s.endsWith("\\\r")) { // Macintosh new line
                s = s.substring(0, s.length() - 2);
            } else if (s.endsWith("\\\n")) { // Unix new line
                s = s.substring(0, s.length() - 2);
            } else if (s.endsWith("\\")) { // line continuation w/o new line
                s = s.substring(0, s.length() - 1);
            }
            // The '-' is dropped and the next physical line is added directly after, with no
            // space.
            if (s.endsWith("-")) { // line continuation with "-" sign
                sb.append(s.substring(0, s.length() - 1));
            } else {
                sb.append(s);
            }
        } while (s.endsWith("-"));

        // The joined line becomes the current line, and every field helper starts again from
        // column 0.
        mi.currentLine = sb.toString();
        mi.column = 0;

        return mi.currentLine;
    }
}
