/*
 * Rewrites an SKC node tree in place before it is read. Each fragment child of the root (type 33
 * with children) is fixed recursively first. A fragment whose property 60 count exceeds 2 is then
 * flagged with property 9000, gets its attachment points marked, and has its abbreviation nodes,
 * atoms and bonds adjusted through SkcParserUtil. A type 34 child with state 2, no property 61 and
 * property 164 above 2 has both values reset to zeros. SkcTreeParser.readGraphicalStructure runs
 * this on each type 12 root child when fixAbbreviations is set.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixes wrong abbreviation definitions in an SKC node tree.
 * 
 */
public class SkcWrongAbbreviationFixer {

    private SkcTreeNode root;

    public SkcWrongAbbreviationFixer(SkcTreeNode root) {
        this.root = root;
    }

    /**
     * Fixes wrong abbreviation and stereo definitions among the children of
     * the root node, recursing into fragment nodes.
     *
     */
    public void fix() throws MolFormatException {

        // Shared by every fragment of this root, so each liftBonds call also gets entries gathered
        // from earlier fragments, and putAll lets a later fragment override an earlier key.
        Map<Integer, Integer> liftedBonds = new HashMap<Integer, Integer>();

        for (int j = 0; j < this.root.getChildCount(); j++) {
            SkcTreeNode node = this.root.getChild(j);
            /* FIX abbreviations */
            if (node.getType() == 33
                    && node.getChildCount() > 0) {
                // Nested fragments are fixed first, so this fragment's properties are read after
                // its subtree has changed.
                SkcWrongAbbreviationFixer subFixer = new SkcWrongAbbreviationFixer(node);
                subFixer.fix();

                byte[] atomCount = node.getProperty(60);
                int iAtomCount = ConversionUtil.joinToInt(atomCount, 0, 1);
                // A fragment with a count of 2 or fewer is changed only by the recursion above.
                if (iAtomCount > 2) {
                    /* flag the fragment with property 9000 */
                    node.addProperty(9000, null);

                    atomCount = node.getProperty(60);
                    iAtomCount = ConversionUtil.joinToInt(atomCount, 0, 1);

                    // May be null when no type 34 child has both property 61 and state 2.
                    byte[] attachmentProp = findAttachmentProperty(node);
                    List<Integer> attachmentInt = SkcParserUtil.markAbbreviationAttachmentPoints(node, attachmentProp, iAtomCount);

                    Map<Integer, Integer> atomsToLiftBonds =
                            SkcParserUtil.fixWrongAbbreviationNodes(
                                    attachmentInt,
                                    SkcParserUtil.getCrossingBondIndices(atomCount), node, j);

                    liftedBonds.putAll(atomsToLiftBonds);
                    liftedBonds.putAll(SkcParserUtil.liftAtoms(node));
                    SkcParserUtil.liftBonds(node, liftedBonds);
                }
            }
            /* FIX stereocenters of abbreviations*/
            if (node.getType() == 34) {
                // Counterpart of findAttachmentProperty: the same state 2, but only on nodes
                // without property 61.
                int state = ConversionUtil.joinToInt(node.getProperty(54));
                if (state == 2
                        && !node.hasProperty(61)) {
                    byte[] parity = node.getProperty(164);
                    int iParity = ConversionUtil.joinToInt(parity, 0, 1);
                    if (iParity > 2) {
                        node.addProperty(54, new byte[]{0});
                        node.addProperty(164, new byte[]{0, 0});
                    }
                }

            }
        }
    }

    /**
     * Finds the attachment points pattern property of a fragment.
     */
    private byte[] findAttachmentProperty(SkcTreeNode fragment) {
        // Returns property 164 of the first matching type 34 child, or null when none matches.
        byte[] attachmentProp = null;
        for (SkcTreeNode child : fragment.getChildrenWithType(34)) {
            int atomType = ConversionUtil.joinToInt(child.getProperty(54));
            if (child.hasProperty(61) && atomType == 2) {
                attachmentProp = child.getProperty(164);
                break;
            }
        }
        return attachmentProp;
    }
}
