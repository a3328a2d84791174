/*
 * SDF import uses exactly the molfile settings; this subclass adds no fields, only a builder chain
 * whose build() returns SdfImportOptions instead of MolImportOptions.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.ImportFormat;

/**
 * The SDF Import format options.
 * This class contains the format specific options.
 */
@ImportFormat(name = "sdf")
public class SdfImportOptions extends MolImportOptions
{
    public static abstract class Builder<T extends Builder<T>> extends MolImportOptions.Builder<T>
    {
        public SdfImportOptions build()
        {
            return new SdfImportOptions(this);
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

    public static Builder<?> builder()
    {
        return new Builder2();
    }

    protected SdfImportOptions(final Builder<?> builder)
    {
        super(builder);
    }

    /**
     * Gives an SDF options object with every molfile default: flags false, bond length 0.0.
     */
    public SdfImportOptions()
    {
        this(builder());
    }
}
