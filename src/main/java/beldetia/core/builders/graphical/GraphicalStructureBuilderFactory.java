package beldetia.core.builders.graphical;

import beldetia.core.builders.StructureBuilderFactory;

/**
 * Creates the builders of a document: structures with their graphics.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface GraphicalStructureBuilderFactory<A, B> extends StructureBuilderFactory<A, B> {

    /**
     * Creates the builder of the document.
     *
     * @return the builder
     */
    DocumentBuilder<A, B> createDocumentBuilder();
}
