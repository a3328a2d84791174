/*
 * Holds the options for writing molecules as MOL, SDF or RDF text and runs the export through
 * MolExporter or MoleculeWriter. A self-typed Builder collects the options, and the protected
 * constructor copies them into final fields. toString builds the option string with the chosen
 * format name at its front, and that string is what the export calls receive as the format.
 * Builder choices therefore reach the writer only through that string.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.CloseableWriter;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@beldetia.formats.Format(name = "mol")
public class MdlExporter extends GeneralExportOptions implements TextExporter<Molecule> {
    @FormatOption(name = "bondLengthScale",
            description = "Set the C-C bond length used in the molfile. The molecule file is supposed to store coordinates in 1.54Å/XXX units. " +
                    "Marvin uses Å units internally, thus coordinates are rescaled by factor 1.54/XXX at import if XXX is a nonzero number. " +
                    "If XXX = 0, then coordinates are not rescaled (default for 3D molfiles). " +
                    "If XXX = A, then coordinates are rescaled to transform the molfile's average C-C bond length to 1.54 Å (default for 2D V2 molfiles). " +
                    "Examples: \"caffeine.mol{b0}\" or \"caffeine.mol{b1.54}\" (bond lengths are in angstroms), " +
                    "\"caffeine.mol{b0.825}\" (bond lengths are in ISISDraw's units), " +
                    "\"caffeine-V3.mol{bA}\" (forces average bond length calculation for V3 molfile).",
            string = "b%s", order = 1)
    private final String bondLengthRescale;

    @FormatOption(name = "omitClean0D",
            description = "Omits the clean operation while exporting 0D molecules into ctfile format with V2 compatibility " +
                    "which is the default. This clean was introduced in 5.4 because the ctfile format cannot contain stereo information without coordinates.\n" +
                    "Example: \"mol:omitClean0D\"",
            string = "omitClean0D", order = 2)
    private final boolean omitCleanIn0Dimension;

    public enum Format {
        MOL("mol"), SDF("sdf"), RDF("rdf");

        private final String name;

        private Format(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The builder defaults this to MOL, so the no-argument constructor yields a mol exporter.
     */
    private final Format format;

    @Override
    public String exportToString(Molecule mol) throws IOException {
        // The format string comes from toString, so the chosen Format and the inherited options
        // travel together.
        return MolExporter.exportToFormat(mol, toString());
    }

    @Override
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        return new MoleculeWriter(writer, toString());
    }

    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        private String bondLengthRescale;
        private boolean omitCleanIn0Dimension = false;
        /**
         * Defaults: no bond length setting (null), cleaning not omitted, and MOL format.
         */
        private Format format = Format.MOL;

        public T format(Format format) {
            this.format = format;
            return self();
        }

        public T rescaleBondLength(double rescale) {
            // Stores the decimal text of the value, e.g. 1.54 becomes "1.54" and 0 becomes "0.0";
            // "0.0" is not matched by isBondLengthKeepingForced, and isBondLengthRescaled also
            // reports false for it.
            this.bondLengthRescale = Double.valueOf(rescale).toString();
            return self();
        }

        public T keepBondLength() {
            // The exact text "0" is what isBondLengthKeepingForced looks for.
            this.bondLengthRescale = "0";
            return self();
        }

        public T omitCleanIn0Dimension() {
            omitCleanIn0Dimension = true;
            return self();
        }

        @Override
        public MdlExporter build() {
            return new MdlExporter(this);
        }
    }

    /**
     * Concrete builder whose self() returns itself, so chained calls starting from builder() keep
     * the Builder type.
     */
    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    protected MdlExporter(Builder<?> b) {
        super(b);
        bondLengthRescale = b.bondLengthRescale;
        omitCleanIn0Dimension = b.omitCleanIn0Dimension;
        format = b.format;
    }

    public MdlExporter() {
        this(builder());
    }

    public Format getFormat() {
        return format;
    }

    public String getBondLengthRescale() {
        return bondLengthRescale;
    }

    /**
     * Null, a value that parses to zero, and non-numeric text each end in IllegalStateException;
     * the zero case is thrown inside the try and passes the NumberFormatException handler
     * untouched.
     */
    public double getBondLengthRescaleValue() throws IllegalStateException {
        if (bondLengthRescale == null) {
            throw new IllegalStateException("Bond length rescaling by an exact value is not set.");
        }
        try {
            double value = Double.parseDouble(bondLengthRescale);
            if (value == 0) {
                throw new IllegalStateException("Bond length is set to be kept as is.");
            }
            return value;
        } catch (NumberFormatException nfe) {
            throw new IllegalStateException("Bond length rescaling by an exact value is not set.", nfe);
        }
    }

    public boolean isBondLengthKeepingForced() {
        return "0".equals(bondLengthRescale);
    }

    public boolean isBondLengthRescaled() {
        if (bondLengthRescale == null) {
            return false;
        }
        try {
            // True only for text that parses to a nonzero number; null or unparsable text gives
            // false.
            return Double.parseDouble(bondLengthRescale) != 0;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public boolean isCleanIn0DimensionOmitted() {
        return omitCleanIn0Dimension;
    }

    @Override
    public String toString() {
        // All three format names have three letters, so exactly three leading characters of the
        // inherited string are replaced by the chosen name; the inherited string must be at least
        // that long.
        String f = format.toString();
        return f + super.toString().substring(f.length());
    }
}
