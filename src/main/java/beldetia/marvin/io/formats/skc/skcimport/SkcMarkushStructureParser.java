/*
 * Builds a Markush structure from the SKC tree rooted at rootNode. parse first builds the core and
 * wraps it in a Markush builder. The core is a reaction when the root looks like one; otherwise it
 * is one molecule merged from every type-12 child that is not an R-group definition. R-group
 * definitions then add members to that builder, and each type-20 child supplies R-logic. The later
 * steps rely on markushBuilder, which only the first step creates, so they must run in that order.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.List;

public class SkcMarkushStructureParser<A, B> {

    private final transient SkcTreeNode rootNode;

    /**
     * Null until buildStructure runs; every later step writes into it.
     */
    private transient MarkushStructureBuilder<A, B> markushBuilder;

    private final transient StructureBuilderFactory<A, B> structureBuilderFactory;

    /**
     * Optional; when null, builders come from structureBuilderFactory instead.
     */
    private final transient DocumentBuilder<A, B> documentBuilder;

    public SkcMarkushStructureParser(
            DocumentBuilder<A, B> documentBuilder,
            SkcTreeNode rootNode,
            StructureBuilderFactory<A, B> structureBuilderFactory) {
        this.documentBuilder = documentBuilder;
        this.rootNode = rootNode;
        this.structureBuilderFactory = structureBuilderFactory;
    }

    public MarkushStructureForBuilder parse() throws MolFormatException {
        // Must run first: it creates markushBuilder, which the R-group and R-logic readers use.
        buildStructure();
        readRgroupDefinitions();
        readRLogic();
        return this.markushBuilder.construct();
    }

    private void readRgroupDefinitions() throws MolFormatException {
        final List<SkcTreeNode> children = rootNode.getChildren();
        for (SkcTreeNode child : children) {
            // Type-12 children are either R-group definitions or parts of the core; only
            // definitions are handled here, the reverse of the filter in buildStructure.
            if (child.getType() == 12) {
                if (SkcParserUtil.isItRgDefinition(child)) {
                    readRgroup(child);
                }
            }
        }
    }

    private void buildStructure() throws MolFormatException {
        // For a reaction the whole root goes to the reaction parser, so R-group definition
        // children are not filtered out on this path.
        if (SkcParserUtil.isItReaction(rootNode)) {
            // The two branches differ only in where the reaction and Markush builders come from.
            if (null == this.documentBuilder) {
                final ReactionBuilder<A, B> builder = this.structureBuilderFactory.createReactionBuilder();
                new SkcReactionMoleculeParser<>(rootNode, structureBuilderFactory, builder).parse();
                this.markushBuilder = this.structureBuilderFactory.createMarkushStructureBuilder(builder.construct());
            } else {
                final ReactionBuilder<A, B> builder = this.documentBuilder.createReactionBuilder();
                new SkcReactionMoleculeParser<>(rootNode, structureBuilderFactory, builder).parse();
                this.markushBuilder = this.documentBuilder.createMarkushStructureBuilder(builder.construct());
            }
        } else {
            if (null == this.documentBuilder) {
                final MoleculeBuilder<A, B> builder = this.structureBuilderFactory.createMoleculeBuilder();
                final List<SkcTreeNode> children = rootNode.getChildren();
                // All non-definition type-12 children are read into one builder, so several
                // fragments become one core molecule.
                for (final SkcTreeNode child : children) {
                    if (child.getType() == 12) {
                        if (!SkcParserUtil.isItRgDefinition(child)) {
                            readMoleculeInto(child, builder);
                        }
                    }
                }
                this.markushBuilder = this.structureBuilderFactory.createMarkushStructureBuilder(builder.construct());
            } else {
                final MoleculeBuilder<A, B> builder = this.documentBuilder.createMoleculeBuilder();
                final List<SkcTreeNode> children = rootNode.getChildren();
                for (final SkcTreeNode child : children) {
                    if (child.getType() == 12) {
                        if (!SkcParserUtil.isItRgDefinition(child)) {
                            readMoleculeInto(child, builder);
                        }
                    }
                }
                this.markushBuilder = this.documentBuilder.createMarkushStructureBuilder(builder.construct());
            }
        }
        // The name is set on the Markush builder whichever branch created it.
        this.markushBuilder.setName(SkcParserUtil.readMoleculeName(rootNode));
    }

    private void readRLogic() {
        final List<SkcTreeNode> children = rootNode.getChildren();
        for (SkcTreeNode child : children) {
            // Each type-20 child gets its own parser, and all of them write into the same Markush
            // builder.
            if (child.getType() == 20) {
                final SkcRLogicParser<A, B> parser =
                        new SkcRLogicParser<>(child, this.markushBuilder);
                parser.parse();
            }
        }
    }

    private void readRgroup(final SkcTreeNode treeNode) throws MolFormatException {
        // The index is read before the members because each member builder is created for that
        // index.
        readRgroupMembers(treeNode, readRgroupIndex(treeNode));
    }

    private void readRgroupMembers(final SkcTreeNode rgroupMemberContainer,
            final int rgroupIndex) throws MolFormatException {
        for (SkcTreeNode subcontainer : rgroupMemberContainer.getChildren()) {
            // Each type-12 child is one member; other children, such as the type-17 index node,
            // are ignored here.
            if (subcontainer.getType() == 12) {
                final MoleculeBuilder<A, B> moleculeBuilder =
                        this.markushBuilder.createRgroupMemberBuilder(rgroupIndex);
                final SkcMoleculeParser<A, B> parser =
                        new SkcMoleculeParser<>(subcontainer, moleculeBuilder,
                                this.structureBuilderFactory);
                parser.parse();
                // construct finishes the member after parsing; its return value is not kept here.
                moleculeBuilder.construct();
            }
        }
    }

    private int readRgroupIndex(final SkcTreeNode rgroupMemberContainer) {
        // Stays 0 when no type-17 child exists; with several, the last one wins.
        int rgroupIndex = 0;
        List<SkcTreeNode> rgroupMemberContainerChildren = rgroupMemberContainer.getChildren();
        for (SkcTreeNode subcontainer : rgroupMemberContainerChildren) {
            if (subcontainer.getType() == 17) {
                // Property 49 holds the index bytes, joined into one int.
                rgroupIndex =
                        ConversionUtil.joinToInt(subcontainer.getProperty(49));
            }
        }
        return rgroupIndex;
    }

    private void readMoleculeInto(SkcTreeNode objectNode,
            MoleculeBuilder<A, B> builder) throws MolFormatException {

        new SkcMoleculeParser<>(objectNode, builder, this.structureBuilderFactory).parse();
    }
}
