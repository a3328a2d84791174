/*
 * Holds the SKC import settings: the general import options plus one boolean, fixSgroups. Values
 * are set on a self-typed builder and copied into a final field by the protected constructor when
 * build() runs.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

/**
 * The SKC import format options.
 * This class contains the format specific options.
 */
@ImportFormat(name = "skc")
public class SkcImportOptions extends GeneralImportOptions
{
    @ImportOption(name = "fixSgroups", description = "The s-groups having more than 2 attachment points will be ungrouped.", string = "Fsg", order = 1)
    private final boolean fixSgroups;

    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends GeneralImportOptions.Builder<T>
    {
        /**
         * Explicitly false, matching the Java default; it stays so unless fixSgroups(true) is
         * called.
         */
        private boolean fixSgroups = false;

        public T fixSgroups(final boolean fixSgroups)
        {
            this.fixSgroups = fixSgroups;
            return self();
        }

        public SkcImportOptions build()
        {
            return new SkcImportOptions(this);
        }
    }

    /**
     * Package-private rather than private, so classes in this package can refer to it directly.
     */
    static class SkcBuilder extends AbstractBuilder<SkcBuilder>
    {
        public SkcBuilder self()
        {
            return this;
        }
    }

    public static AbstractBuilder<?> builder()
    {
        return new SkcBuilder();
    }

    protected SkcImportOptions(final AbstractBuilder<?> builder)
    {
        super(builder);
        this.fixSgroups = builder.fixSgroups;
    }

    public SkcImportOptions()
    {
        this(builder());
    }

    /**
     * Returns the flag fixed at construction; false by default.
     */
    public boolean fixSgroups()
    {
        return this.fixSgroups;
    }
}
