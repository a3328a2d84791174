package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads {@link SkcTreeNode}s and constructs a {@link StructureForBuilder}
 * or a {@link DocumentForBuilder} using the given builder factories.
 *
 * @param <A> first builder type parameter.
 * @param <B> second builder type parameter.
 */
public class SkcTreeParser<A, B> {

    private final transient SkcTreeNode rootNode;
    /**
     * Set by readHeader. The color is passed to the graphical object parser, so readHeader must
     * run before readGraphicalObjects. Both stay null when the root has no such property, and they
     * always stay null on the readStructure path.
     */
    private transient Font font;
    private transient Color color;
    
    private transient boolean fixAbbreviations;
    
    private static final Logger LOGGER = Logger.getLogger(SkcTreeParser.class.getName());

    /**
     * Constructor.
     * 
     * @param rootNode graph root node.
     * @param fixAbbreviations whether wrong abbreviations are fixed before reading a document.
     */
    public SkcTreeParser(final SkcTreeNode rootNode, boolean fixAbbreviations) {
        this.rootNode = rootNode;
        this.fixAbbreviations = fixAbbreviations;
        // The root node's text is built only when FINE is enabled, and it is printed only at
        // FINEST.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("SkcTreeParser created.");
            LOGGER.finest("With root node: " + this.rootNode.toString());
        }
    }

    /**
     * Reads the TreeNodes and their subtrees and builds a molecule.
     * @param builderFactory molecule builder factory.
     * @param builder the builder module.
     * @return StructureForBuilder The molecule of the Tree.
     * @throws MolFormatException if can't read
     */
    private StructureForBuilder readMolecule(StructureBuilderFactory<A, B> builderFactory,
                                             MoleculeBuilder<A, B> builder) throws MolFormatException {
        /*
         * Sets the molecule's name
         */
        builder.setName(SkcParserUtil.readMoleculeName(rootNode));

        // Records whether any type 12 child was seen. Only that flag and whether the count is
        // above zero decide the fallback below.
        boolean foundMolecule         = false;
        final List<SkcTreeNode> nodes = this.rootNode.getChildren();
        int numOfMolecules            = 0;
        SkcTreeNode node;
        
        for (int i = 0; i < nodes.size(); i++) {
            node = nodes.get(i);
            // Type 12 and type 10 children are parsed into the same builder, so they all end up in
            // one molecule. Only type 12 sets foundMolecule.
            if (node.getType() == 12) {
                foundMolecule = true;
                final SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<A, B>(node, builder, builderFactory);
                moleculeParser.parse();
            } else if (node.getType() == 10) {
                final SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<A, B>(node, builder, builderFactory);
                moleculeParser.parse();
            // objects of type 33 or 32 are counted
            } else if (node.getType() == 33
                    || node.getType() == 32) {
                numOfMolecules++;
            }
        }
        
        // no type 12 node, but counted objects exist: parse the root node itself
        if (!foundMolecule && numOfMolecules > 0) {
            // This applies when type 32 or 33 objects are direct children of the root. A tree with
            // type 10 children but no type 12 child is parsed by both paths.
            final SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<A, B>(this.rootNode, builder, builderFactory);
            moleculeParser.parse();
        }
        // A root with none of these child types still constructs a molecule, carrying only the
        // name set above.
        return builder.construct();
    }

    /**
     * Reads all the graphical objects into the document.
     * @param fullspectrumColor true unless the document is a reaction
     */
    private void readGraphicalObjects(final DocumentBuilder<A, B> docBuilder, boolean fullspectrumColor) {
        // color is null unless readHeader ran first and found property 88.
        final SkcGraphicalObjectParser<A, B> graphicalObjectParser = new SkcGraphicalObjectParser<A, B>(this.rootNode, docBuilder, fullspectrumColor, color);
        graphicalObjectParser.parse();
    }

    /**
     * @param builderFactory reaction builder factory.
     * @param builder the reaction builder.
     * @return StructureForBuilder The reaction of the Tree.
     * @throws MolFormatException if can't read
     */
    private StructureForBuilder readReaction(StructureBuilderFactory<A, B> builderFactory,
                                             ReactionBuilder<A, B> builder) throws MolFormatException {
        final SkcReactionMoleculeParser<A, B> reactionMoleculeParser =  new SkcReactionMoleculeParser<A, B>(this.rootNode, builderFactory, builder);
        reactionMoleculeParser.parse();
        return builder.construct();
    }

    /**
     * Reads a Markush structure.
     * 
     * @param builderFactory builder factory.
     * @return StructureForBuilder The molecule of the Tree.
     * @throws MolFormatException if can't read
     */
    private StructureForBuilder readMarkush(StructureBuilderFactory<A, B> builderFactory) throws MolFormatException {
        // No document builder is passed here, unlike readMarkushDocument.
        final SkcMarkushStructureParser<A, B> markushStructureParser = new SkcMarkushStructureParser<A, B>(null, this.rootNode, builderFactory);
        return markushStructureParser.parse();
    }

    /**
     * Reads a Markush structure into a document.
     * 
     * @param builderFactory builder factory.
     * @param builder document builder to get the molecule.
     * @return StructureForBuilder The baseMolecule of the Tree.
     * @throws MolFormatException if can't read
     */
    private StructureForBuilder readMarkushDocument(StructureBuilderFactory<A, B> builderFactory, DocumentBuilder<A, B> builder) throws MolFormatException {
        final SkcMarkushStructureParser<A, B> markushStructureParser =  new SkcMarkushStructureParser<A, B>(builder, this.rootNode, builderFactory);
        return markushStructureParser.parse();
    }

    /**
     * Reads the document font and color from the root node properties.
     *
     * @param docBuilder document builder receiving the default font.
     */
    private void readHeader(DocumentBuilder<A, B> docBuilder) {
        final Iterator<Map.Entry<Integer, byte[]>> propertyIter = this.rootNode.getPropertyIterator();
        while (propertyIter.hasNext()) {
            final Map.Entry<Integer, byte[]> next = propertyIter.next();
            // Only keys 11 (font) and 88 (color) are used, and other keys are skipped. If a key
            // repeats, the last occurrence wins.
            if (next.getKey().intValue() == 11) {
                this.font = SkcParserUtil.parseFont(next.getValue());
                // An Arial, size 10, plain font is not passed on. Any other font becomes the
                // document default.
                if (!this.font.getName().equals("Arial")
                        || this.font.getSize() != 10
                        || this.font.getStyle() != Font.PLAIN) {
                    // set document default font
                    docBuilder.setDefaultFontType(this.font);
                }
            } else if (next.getKey().intValue() == 88) {
                this.color = SkcParserUtil.parseColor(next.getValue());
            }
        }
    }

    /**
     * Reads the tree as a Markush structure, a reaction or a molecule.
     * @param builderFactory builder factory.
     * @return the built structure.
     * @throws MolFormatException if can't read
     */
    public StructureForBuilder readStructure(StructureBuilderFactory<A, B> builderFactory) throws MolFormatException {
        LOGGER.fine("Start reading a structure from SkcTreeNodes.");

        // Markush is tested first, so a tree that passes both tests is read as Markush.
        final boolean isItMarkush = SkcParserUtil.isItMarkushStructure(this.rootNode);
        final boolean isItReaction = SkcParserUtil.isItReaction(this.rootNode);

        if (isItMarkush) {
            LOGGER.fine("Reading a Markush structure.");
            return this.readMarkush(builderFactory);
        } else if (isItReaction) {
            LOGGER.fine("Reading a reaction.");
            final ReactionBuilder<A, B> reactionBuilder = builderFactory.createReactionBuilder();
            return this.readReaction(builderFactory, reactionBuilder);
        } else {
            LOGGER.fine("Reading a molecule.");
            final MoleculeBuilder<A, B> molecule = builderFactory.createMoleculeBuilder();
            return this.readMolecule(builderFactory, molecule);
        }
    }

    /**
     * Reads the tree into a document, including its graphical objects.
     * @param builderFactory graphical structure builder factory.
     * @return the built document.
     * @throws MolFormatException if can't read
     */
    public DocumentForBuilder readGraphicalStructure(GraphicalStructureBuilderFactory<A, B> builderFactory) throws MolFormatException {
        final DocumentBuilder<A, B> docBuilder = builderFactory.createDocumentBuilder();
        
        // This runs before the Markush and reaction tests and before any reading, so all of them
        // see the corrected tree. Only direct type 12 children are fixed; the fixer recurses below
        // them.
        if (this.fixAbbreviations) {
            for (final SkcTreeNode node : this.rootNode.getChildren()) {
                if (node.getType() == 12) {
                    final SkcWrongAbbreviationFixer molFixer = new SkcWrongAbbreviationFixer(node);
                    molFixer.fix();
                }
            }
        }
        LOGGER.fine("Start reading a document from SkcTreeNodes.");
        final boolean isItMarkush = SkcParserUtil.isItMarkushStructure(this.rootNode);
        final boolean isItReaction = SkcParserUtil.isItReaction(this.rootNode);

        LOGGER.fine("Reading the Header of the SKC file");
        // Must come before readGraphicalObjects, which takes the color read here.
        this.readHeader(docBuilder);

        if (isItMarkush) {
            LOGGER.fine("Reading a Markush structure.");
            // The return value is dropped; the structure reaches the document through docBuilder.
            this.readMarkushDocument(builderFactory, docBuilder);
        } else if (isItReaction) {
            LOGGER.fine("Reading a reaction.");
            // Unchecked cast; the reaction builder is used with the same A and B as the document
            // builder.
            final ReactionBuilder<A, B> reactionBuilder = docBuilder.createReactionBuilder();
            this.readReaction(builderFactory, reactionBuilder);
        } else {
            LOGGER.fine("Reading a molecule.");
            final MoleculeBuilder<A, B> molecule = docBuilder.createMoleculeBuilder();
            this.readMolecule(builderFactory, molecule);
        }
        LOGGER.fine("Reading graphical objects.");
        // Full-spectrum colors are used for Markush and molecule documents, not for reactions.
        this.readGraphicalObjects(docBuilder, !isItReaction);

        return docBuilder.construct();
    }
}
