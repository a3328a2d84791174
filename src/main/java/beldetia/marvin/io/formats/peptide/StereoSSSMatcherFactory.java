/*
 * Creates a new StereoSSSMatcher for each query and target pair it receives, so chirality is
 * compared within those two molecules.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

class StereoSSSMatcherFactory implements CustomMatcherFactory {
    @Override
    public CustomMatcher create(Molecule query, Molecule target) {
        return new StereoSSSMatcher(query, target);
    }
}
