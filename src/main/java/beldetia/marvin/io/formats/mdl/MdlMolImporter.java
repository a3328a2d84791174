/*
 * Collects the options for reading MDL molfiles and exposes them through query methods. A
 * self-typed generic Builder gathers the flags and the bond length setting, and the protected
 * constructor copies them into final fields. The annotations on those fields give each option's
 * name, option-string token and order. Subclasses such as the RDF importer extend both this class
 * and its Builder, so chained builder calls return the subclass builder type. The bond length
 * setting is a single string with three modes: a number, "0" to keep coordinates as they are, or
 * "A" to rescale by the average bond length.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name = "mol")
public class MdlMolImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {
    @FormatOption(name = "expandAllSgroups", description = "Expand all s-groups.", string = "Xsg", order = 1)
    private final boolean expandAllSgroups;
    @FormatOption(name = "ungroupAllSgroups", description = "Ungroup all s-groups.", string = "Usg", order = 2)
    private final boolean ungroupAllSgroups;
    @FormatOption(name = "skipBeldetiaInformation",
            description = "Neglect BeldeTia/Marvin specific lines in the properties block. Such lines are in the following format: M  MRV ... " +
                    "They should be skipped if the file is converted with non-BeldeTia software, which preserved them but made them invalid, " +
                    "e.g. by changing the total number of atoms and bonds.",
            string = "skipMMRV", order = 4)
    private final boolean skipBeldetiaInformation;
    @FormatOption(name = "bondLengthScale",
            description = "Set the C-C bond length used in the molfile. The molecule file is supposed to store coordinates in 1.54Å/XXX units. " +
                    "Marvin uses Å units internally, thus coordinates are rescaled by factor 1.54/XXX at import if XXX is a nonzero number. " +
                    "If XXX = 0, then coordinates are not rescaled (default for 3D molfiles). " +
                    "If XXX = A, then coordinates are rescaled to transform the molfile's average C-C bond length to 1.54 Å (default for 2D V2 molfiles). " +
                    "Examples: \"caffeine.mol{b0}\" or \"caffeine.mol{b1.54}\" (bond lengths are in angstroms), " +
                    "\"caffeine.mol{b0.825}\" (bond lengths are in ISISDraw's units), " +
                    "\"caffeine-V3.mol{bA}\" (forces average bond length calculation for V3 molfile).",
            string = "b%s", order = 7)
    private final String bondLengthRescale;
    @FormatOption(name = "convertZAtoms",
            description = "Carbon atoms with \"Z\" as alias string are converted to r-group attachment points.",
            string = "z", order = 8)
    private final boolean convertZAtoms;
    @FormatOption(name = "skipAtomValue", description = "Disables the import of \"Atom values\" from the given file.",
            string = "skipAtomValue", order = 9)
    private final boolean skipAtomValue;

    /**
     * T is the concrete builder type that self() returns, so chained setter calls keep it.
     */
    public static abstract class Builder<T extends Builder<T>> {
        private boolean expandAllSgroups;
        private boolean ungroupAllSgroups;
        private boolean skipBeldetiaInformation;
        /**
         * Stays null unless one of the three bond length methods is called; each call overwrites
         * the previous value, so the last call wins.
         */
        private String bondLengthRescale;
        private boolean convertZAtoms;
        private boolean skipAtomValue;

        /**
         * Each concrete builder implements this to return itself with its own static type.
         */
        protected abstract T self();

        public T expandAllSgroups() {
            expandAllSgroups = true;
            return self();
        }

        public T ungroupAllSgroups() {
            ungroupAllSgroups = true;
            return self();
        }

        public T skipBeldetiaInformation() {
            skipBeldetiaInformation = true;
            return self();
        }

        /**
         * Stores Double.toString text: 1.54 gives "1.54", and 0 gives "0.0", which parses to zero
         * but does not equal "0".
         */
        public T rescaleBondLength(double rescale) {
            this.bondLengthRescale = Double.valueOf(rescale).toString();
            return self();
        }

        public T keepBondLength() {
            this.bondLengthRescale = "0";
            return self();
        }

        /**
         * "A" is not a number, so with this setting isBondLengthRescaledByDouble is false and
         * getBondLengthRescaleValue throws.
         */
        public T rescaleBondLengthToCXN() {
            this.bondLengthRescale = "A";
            return self();
        }

        public T convertZAtoms() {
            this.convertZAtoms = true;
            return self();
        }

        public T skipAtomValue() {
            this.skipAtomValue = true;
            return self();
        }

        /**
         * Subclass builders override this to build their own importer type.
         */
        public MdlMolImporter build() {
            return new MdlMolImporter(this);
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
     * All options are copied once here; the fields are final, so the importer does not change
     * after construction.
     */
    protected MdlMolImporter(Builder<?> b) {
        this.expandAllSgroups = b.expandAllSgroups;
        this.ungroupAllSgroups = b.ungroupAllSgroups;
        this.skipBeldetiaInformation = b.skipBeldetiaInformation;
        this.bondLengthRescale = b.bondLengthRescale;
        this.convertZAtoms = b.convertZAtoms;
        this.skipAtomValue = b.skipAtomValue;
    }

    /**
     * With no builder calls every flag is false and the bond length setting is null.
     */
    public MdlMolImporter() {
        this(builder());
    }

    public boolean areAllSgroupsExpanded() {
        return expandAllSgroups;
    }

    public boolean areAllSgroupsUngrouped() {
        return ungroupAllSgroups;
    }

    public boolean isBeldetiaInformationSkipped() {
        return skipBeldetiaInformation;
    }

    public String getBondLengthRescale() {
        return bondLengthRescale;
    }

    /**
     * Returns the number only for numeric, nonzero text, e.g. "1.54" gives 1.54; null, "A" and any
     * text that parses to zero end in IllegalStateException, and the zero case is raised inside
     * the try without being caught by the NumberFormatException handler.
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

    /**
     * Matches only the exact text "0" set by keepBondLength, not "0.0".
     */
    public boolean isBondLengthKeepingForced() {
        return "0".equals(bondLengthRescale);
    }

    /**
     * True only when rescaleBondLengthToCXN was the last bond length call.
     */
    public boolean isBondLengthRescaleToCXNForced() {
        return "A".equals(bondLengthRescale);
    }

    public boolean isBondLengthRescaledByDouble() {
        if (bondLengthRescale == null) {
            return false;
        }
        try {
            // "A" and other non-numeric text fall into the catch and give false, as null does
            // above.
            return Double.parseDouble(bondLengthRescale) != 0;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Carbon atoms with "Z" alias are converted to r-group attachment points.
     *
     * @return true if the convertZAtoms option is set, false otherwise.
     */
    public boolean areZAtomsConverted() {
        return convertZAtoms;
    }

    /**
     * Returns whether atom values are ignored or not.
     *
     * @return true if atom values are ignored, else false.
     */
    public boolean isAtomValueSkipped() {
        return skipAtomValue;
    }
}
