package beldetia.calculations.clean;

import java.io.InputStream;

/**
 * Creates a template iterator over a stream; the kind of source is named by {@link TemplateType}.
 */
public interface MoleculeIteratorFactory {

    MoleculeIterator createIterator(InputStream ins);
}
