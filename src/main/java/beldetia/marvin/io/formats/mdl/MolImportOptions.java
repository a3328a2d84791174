/*
 * Carries the molfile import settings, eight boolean flags and one bond length, on top of the
 * general import options. A self-typed builder collects them, each setter storing its value
 * unchecked and returning the concrete builder so calls can chain. build() hands the builder to
 * the protected constructor, which copies every value into a final field. Unset values keep Java
 * defaults: false for each flag and 0.0 for the bond length.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

/**
 * The Mol Import format options.
 * This class contains the format specific options.
 */
@ImportFormat(name = "mol")
public class MolImportOptions extends GeneralImportOptions
{
    @ImportOption(name = "expandAllSgroups", description = "Expand all s-groups.", string = "Xsg", order = 1)
    private final boolean expandAllSgroups;
    @ImportOption(name = "ungroupAllSgroups", description = "Ungroup all s-groups.", string = "Usg", order = 2)
    private final boolean ungroupAllSgroups;
    @ImportOption(name = "ungroupSgroups", description = "Ungroup S-groups with 3 or more attachment points.", string = "Fsg", order = 3)
    private final boolean ungroupSgroups;
    @ImportOption(name = "skipBeldetiaInformation", description = "Neglect BeldeTia/Marvin specific lines in the properties block. Such lines are in the following format: M  MRV ... They should be skipped if the file is converted with non-BeldeTia software, which preserved them but made them invalid, e.g. by changing the total number of atoms and bonds.", string = "skipMMRV", order = 4)
    private final boolean skipBeldetiaInformation;
    /**
     * Stored as given; nothing here rejects negative, zero or NaN values, so their meaning rests
     * with the code that reads getBondLength().
     */
    @ImportOption(name = "bondLength", description = "Set the C-C bond length used in the molfile. The molecule file is supposed to store coordinates in 1.54\u00c5/XXX units. Marvin uses \u00c5 units internally, thus coordinates are rescaled by factor 1.54/XXX at import if XXX is a nonzero number. If XXX = 0, then coordinates are not rescaled (default for 3D V2 molfiles and for V3 molfiles). Examples: \"caffeine.mol{b0}\" or \"caffeine.mol{b1.54}\" (bond lengths are in angstroms), \"caffeine.mol{b0.825}\" (bond lengths are in ISISDraw's units).", string = "b%s", order = 5)
    private final double bondLength;
    /**
     * Kept independently of bondLength; both may be set at once, and this class does not decide
     * which applies.
     */
    @ImportOption(name = "averageBondLength", description = "Rescales the coordinates to transform the molfile's average C-C bond length to 1.54 \u00c5 (default for 2D V2 molfiles). Example: \"caffeine-V3.mol{bA}\" (forces average bond length calculation for V3 molfile).", string = "bA", order = 6)
    private final boolean averageBondLength;
    @ImportOption(name = "convertZAtoms", description = "Carbon atoms with \"Z\" as alias string are converted to r-group attachment points.", string = "z", order = 7)
    private final boolean convertZAtoms;
    @ImportOption(name = "skipAtomValue", description = "Disables the import of \"Atom values\" from the given file.", string = "skipAtomValue", order = 8)
    private final boolean skipAtomValue;
    @ImportOption(name = "withoutMissingLeavingGroups", description = "Switches off the guessing of the missing leaving groups.", string = "noLG", order = 9)
    private final boolean withoutMissingLeavingGroups;

    /**
     * T is the concrete builder type, so chains such as expandAllSgroups(true).bondLength(1.54)
     * keep returning it, and subclass builders like the RDF one add their own setters on top.
     */
    public static abstract class Builder<T extends Builder<T>> extends GeneralImportOptions.Builder<T>
    {
        /**
         * Builder state mirrors the option fields and stays at Java defaults until a setter runs.
         */
        private boolean expandAllSgroups;
        private boolean ungroupAllSgroups;
        private boolean ungroupSgroups;
        private boolean skipBeldetiaInformation;
        private double bondLength;
        private boolean averageBondLength;
        private boolean convertZAtoms;
        private boolean skipAtomValue;
        private boolean withoutMissingLeavingGroups;

        /**
         * Each setter overwrites the previous value, so the last call for an option wins.
         */
        public T expandAllSgroups(final boolean expandAllSgroups)
        {
            this.expandAllSgroups = expandAllSgroups;
            return self();
        }

        public T ungroupAllSgroups(final boolean ungroupAllSgroups)
        {
            this.ungroupAllSgroups = ungroupAllSgroups;
            return self();
        }

        public T ungroupSgroups(final boolean ungroupSgroups)
        {
            this.ungroupSgroups = ungroupSgroups;
            return self();
        }

        public T skipBeldetiaInformation(final boolean skipBeldetiaInformation)
        {
            this.skipBeldetiaInformation = skipBeldetiaInformation;
            return self();
        }

        /**
         * Example: bondLength(1.54) makes getBondLength() return 1.54 on the built options;
         * leaving it unset gives 0.0.
         */
        public T bondLength(final double bondLength)
        {
            this.bondLength = bondLength;
            return self();
        }

        public T averageBondLength(final boolean averageBondLength)
        {
            this.averageBondLength = averageBondLength;
            return self();
        }

        public T convertZAtoms(final boolean convertZAtoms)
        {
            this.convertZAtoms = convertZAtoms;
            return self();
        }

        public T skipAtomValue(final boolean skipAtomValue)
        {
            this.skipAtomValue = skipAtomValue;
            return self();
        }

        public T withoutMissingLeavingGroups(final boolean withoutMissingLeavingGroups)
        {
            this.withoutMissingLeavingGroups = withoutMissingLeavingGroups;
            return self();
        }

        /**
         * Subclass builders override this to return their own options type; the same builder may
         * be built repeatedly, each time yielding a new instance with the current values.
         */
        public MolImportOptions build()
        {
            return new MolImportOptions(this);
        }
    }

    /**
     * The only concrete builder here; its self() closes the generic recursion by returning this.
     */
    private static class Builder2 extends Builder<Builder2>
    {
        @Override
        public Builder2 self()
        {
            return this;
        }
    }

    /**
     * Entry point for callers: returns a new builder with all defaults, typed by wildcard because
     * the concrete class is private.
     */
    public static Builder<?> builder()
    {
        return new Builder2();
    }

    /**
     * Each value is copied, so later setter calls on the same builder do not alter an instance
     * already built.
     */
    protected MolImportOptions(final Builder<?> builder)
    {
        super(builder);
        this.expandAllSgroups = builder.expandAllSgroups;
        this.ungroupAllSgroups = builder.ungroupAllSgroups;
        this.ungroupSgroups = builder.ungroupSgroups;
        this.skipBeldetiaInformation = builder.skipBeldetiaInformation;
        this.bondLength = builder.bondLength;
        this.averageBondLength = builder.averageBondLength;
        this.convertZAtoms = builder.convertZAtoms;
        this.skipAtomValue = builder.skipAtomValue;
        this.withoutMissingLeavingGroups = builder.withoutMissingLeavingGroups;
    }

    /**
     * Equivalent to builder().build(): every flag false and bond length 0.0.
     */
    public MolImportOptions()
    {
        this(MolImportOptions.builder());
    }

    /**
     * These getters return the values fixed at construction, which never change afterwards.
     */
    public boolean isExpandAllSgroups()
    {
        return this.expandAllSgroups;
    }

    public boolean isUngroupAllSgroups()
    {
        return this.ungroupAllSgroups;
    }

    public boolean isUngroupSgroups()
    {
        return this.ungroupSgroups;
    }

    public boolean isSkipBeldetiaInformation()
    {
        return this.skipBeldetiaInformation;
    }

    /**
     * Returns 0.0 when the builder never set a length.
     */
    public double getBondLength()
    {
        return this.bondLength;
    }

    public boolean isAverageBondLength()
    {
        return this.averageBondLength;
    }

    public boolean isConvertZAtoms()
    {
        return this.convertZAtoms;
    }

    public boolean isSkipAtomValue()
    {
        return this.skipAtomValue;
    }

    public boolean isWithoutMissingLeavingGroups()
    {
        return this.withoutMissingLeavingGroups;
    }
}
