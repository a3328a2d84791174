/*
 * Exports molecules in the mrv format. Both single-string export and streaming writers pass the
 * text of toString() to MolExporter or MoleculeWriter as the format to use. Options are fixed when
 * the object is built: builder() returns a private concrete builder, whose saveSelection switch is
 * copied into the final selectionSaved field.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@Format(name = "mrv")
public final class MrvExporter extends CmlMrvCommonExportOptions implements TextExporter<Molecule>
{


    /**
     * Declared as the format option "S", ordered first.
     */
    @FormatOption(string = "S", order = 1, name = "saveSelection", description = "Export the selected state of atoms and graphical objects")
    private final boolean selectionSaved;

    @Override
    public String exportToString(final Molecule mol) throws IOException
    {
        return MolExporter.exportToFormat(mol, this.toString());
    }

    @Override
    public CloseableWriter<Molecule> createWriter(final Writer writer) throws IOException
    {
        return new MoleculeWriter(writer, this.toString());
    }

    public MrvExporter()
    {
        // A fresh builder is used, so selection saving stays off.
        this(builder());
    }

    protected MrvExporter(final AbstractBuilder<?> builder)
    {
        super(builder);
        this.selectionSaved = builder.selectionSaved;
    }

    public boolean isSelectionSaved()
    {
        return selectionSaved;
    }

    public static AbstractBuilder<?> builder()
    {
        return new MrvExportOptionsBuilder();
    }

    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends CmlMrvCommonExportOptions.AbstractCommonBuilder<T>
    {

        /**
         * Off until saveSelection is called; build() reads it through the exporter's constructor.
         */
        private boolean selectionSaved = false;

        /**
         * Export the selected state of atoms and graphical objects.
         */
        public T saveSelection()
        {
            selectionSaved = true;
            // self() returns the concrete builder type, so chained calls keep the subclass's
            // methods.
            return self();
        }

        /**
         * Creates the immutable {@link MrvExporter} object.
         */
        @Override
        public MrvExporter build()
        {
            return new MrvExporter(this);
        }
    }

    /**
     * Closes the recursive generic type so builder() can hand out a concrete instance.
     */
    private static class MrvExportOptionsBuilder extends AbstractBuilder<MrvExportOptionsBuilder>
    {

        @Override
        protected MrvExportOptionsBuilder self()
        {
            return this;
        }

    }
}
