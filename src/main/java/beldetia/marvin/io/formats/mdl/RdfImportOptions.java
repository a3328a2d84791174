/*
 * Extends the molfile options with one extra flag for RDfile import; its builder inherits every
 * molfile setter and adds convertMoleculeDataFields, and build() returns RdfImportOptions.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

/**
 * The RDF Import format options.
 * This class contains the format specific options.
 */
@ImportFormat(name = "rdf")
public class RdfImportOptions extends MolImportOptions
{
    @ImportOption(name = "convertMoleculeDataFields", description = "Reads molecule type data fields ($DTYPE $MFMT and $RFMT in RDfiles) as strings instead of Molecule objects.", string = "nomolp", order = 1)
    private final boolean convertMoleculeDataFields;

    /**
     * Because T is the concrete builder, molfile setters like bondLength(...) can be chained
     * before or after convertMoleculeDataFields(...) without casts.
     */
    public static abstract class Builder<T extends Builder<T>> extends MolImportOptions.Builder<T>
    {
        private boolean convertMoleculeDataFields;

        public T convertMoleculeDataFields(final boolean convertMoleculeDataFields)
        {
            this.convertMoleculeDataFields = convertMoleculeDataFields;
            return self();
        }

        public RdfImportOptions build()
        {
            return new RdfImportOptions(this);
        }
    }

    private static class Builder2 extends Builder<Builder2>
    {
        @Override
        public Builder2 self()
        {
            return this;
        }
    }

    /**
     * Hides MolImportOptions.builder(); call this one to get RdfImportOptions from build().
     */
    public static Builder<?> builder()
    {
        return new Builder2();
    }

    /**
     * The molfile constructor copies the inherited settings before the extra flag is copied here;
     * left unset, the flag stays false.
     */
    protected RdfImportOptions(final Builder<?> builder)
    {
        super(builder);
        this.convertMoleculeDataFields = builder.convertMoleculeDataFields;
    }

    public RdfImportOptions()
    {
        this(builder());
    }

    public boolean isConvertMoleculeDataFields()
    {
        return this.convertMoleculeDataFields;
    }
}
