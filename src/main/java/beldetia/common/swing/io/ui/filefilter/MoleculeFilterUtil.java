/*
 * Builds javax.swing file filters for molecule files, one MolFileFilter per format that
 * MFileFormatUtil.findFormats returns for a pair of bit masks. The import list puts first a
 * combined filter that accepts a file whenever any of the per-format filters does. The export list
 * picks its masks from whether the molecule is a reaction.
 */
package beldetia.common.swing.io.ui.filefilter;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class MoleculeFilterUtil {

    public static final String ALL_IMPORTABLE_FORMAT = "All supported file formats";

    private static List<FileFilter> generateMoleculeFilters(long mask1, long mask2) {
        List<FileFilter> filterList = new ArrayList<FileFilter>();
        for (MFileFormat f : MFileFormatUtil.findFormats(null, mask1, mask2)) {
            filterList.add(new MolFileFilter(f));
        }
        return filterList;
    }

    public static Collection<FileFilter> generateImportMoleculeFileFilters() {
        List<FileFilter> filters = generateMoleculeFilters(2L, 2L);
        
        // The combined filter copies the list in its constructor before it is inserted at index 0,
        // so it never holds itself and accept cannot recurse into itself.
        filters.add(0, new AllImportableFileFilter(filters));
        return filters;
    }

    /**
     * Returns a list of MoleculeFileFilters based on the molecule
     */
    public static Collection<FileFilter> generateExportFileFilters(Molecule molecule) {
        long mask1 = (long)0;
        long mask2 = (long)0;

        // After the lines below, a reaction yields mask1 0x41 and mask2 0x341, and any other
        // molecule yields 0x21 and 0x321.
        if (molecule.isReaction()) {
            mask1 |= 0x40L;
            mask2 |= 0x40L;
        } else {
            mask1 |= 0x20L;
            mask2 |= 0x20L;
        }

        mask1 |= 1L;
        mask2 |= 0x301L;
        
        return generateMoleculeFilters(mask1, mask2);
    }
    
    public static Collection<FileFilter> getAllExportFileFilters() {
        return generateMoleculeFilters(1L, 1L);
    }

    private static class AllImportableFileFilter extends MolFileFilter {

        Collection<FileFilter> filters;

        public AllImportableFileFilter(Collection<FileFilter> filters) {
            super("fake");
            this.filters = new ArrayList<FileFilter>();
            this.filters.addAll(filters);
        }

        @Override
        public boolean accept(File f) {
            // Returns true on the first filter that accepts the file; when no formats were found
            // the list is empty and every file is rejected.
            for (FileFilter mFilter : filters) {
                if (mFilter.accept(f)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return ALL_IMPORTABLE_FORMAT;
        }

        @Override
        public String getFormat() {
            return getDescription();
        }

        @Override
        public String getExtension() {
            return "mrv";
        }

        @Override
        public String toString() {
            return getDescription() + "filter";
        }
    }
}
