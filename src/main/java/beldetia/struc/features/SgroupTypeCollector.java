/*
 * Gathers the distinct Sgroup types present in a molecule by adding each group's type to an
 * EnumSet. Repeats collapse, and a molecule without groups yields an empty set.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.util.iterator.IteratorFactory;

import java.util.EnumSet;

/**
 * The {@link SgroupTypeCollector} is capable of collecting Sgroup types.
 * 
 */
public final class SgroupTypeCollector {

    public static EnumSet<SgroupType> collectFeatures(Molecule m) {
        EnumSet<SgroupType> retval = EnumSet.noneOf(SgroupType.class);
        IteratorFactory.SgroupIterator sgIterator = m.getSgroupIterator();
        while (sgIterator.hasNext()) {
            Sgroup sgroup = sgIterator.next();
            retval.add(sgroup.getSgroupType());
        }
        return retval;
    }
}
