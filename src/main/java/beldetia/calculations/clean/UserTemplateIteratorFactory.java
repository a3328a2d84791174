/*
 * Tagged with the "file" template type. It returns null instead of throwing when building the
 * iterator fails with an IOException.
 */
package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

@TemplateType(type = "file")
public class UserTemplateIteratorFactory implements MoleculeIteratorFactory {

    public MoleculeIterator createIterator(InputStream ins) {
        try {
            return new UserTemplateIterator(ins);
        } catch (IOException ex) {
        }
        return null;

    }
}
