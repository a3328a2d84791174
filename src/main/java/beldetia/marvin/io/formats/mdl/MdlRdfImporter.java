package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

@Format(name = "rdf")
public class MdlRdfImporter extends MdlMolImporter {
    /**
     * Set only through the builder; false by default.
     */
    @FormatOption(name = "convertMoleculeDataFields",
            description = "Reads molecule type data fields ($DTYPE $MFMT and $RFMT in RDfiles) as strings instead of Molecule objects.",
            string = "nomolp", order = 1)
    private final boolean convertMoleculeDataFields;

    /**
     * Extends the base builder, so base options and this one chain in any order and build()
     * returns the RDF importer.
     */
    public static abstract class Builder<T extends Builder<T>> extends MdlMolImporter.Builder<T> {
        private boolean convertMoleculeDataFields;

        public T convertMoleculeDataFields() {
            this.convertMoleculeDataFields = true;
            return self();
        }

        @Override
        public MdlRdfImporter build() {
            return new MdlRdfImporter(this);
        }
    }

    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    /**
     * The base constructor copies the inherited options before this one is set.
     */
    protected MdlRdfImporter(Builder<?> b) {
        super(b);
        this.convertMoleculeDataFields = b.convertMoleculeDataFields;
    }

    public MdlRdfImporter() {
        this(builder());
    }

    /**
     * Returns whether the convertMoleculeDataFields option is set, that is, whether
     * molecule type data fields are read as strings instead of Molecule objects.
     *
     * @return true if the option is set, otherwise false.
     *
     */
    public boolean areMoleculeDataFieldsConverted() {
        return convertMoleculeDataFields;
    }
}
