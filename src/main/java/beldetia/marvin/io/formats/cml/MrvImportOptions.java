/*
 * Marvin XML import settings reuse the CML options unchanged, adding only builders whose build()
 * yields MrvImportOptions; the document-builder factory map and general options pass through the
 * CML constructor.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.ImportFormat;

/**
 * The Marvin XML Import format options.
 * This class contains the format specific options.
 */
@ImportFormat(name = "mrv")
public class MrvImportOptions extends CmlImportOptions
{
    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends CmlImportOptions.AbstractBuilder<T>
    {
        public MrvImportOptions build()
        {
            return new MrvImportOptions(this);
        }
    }

    private static class MrvBuilder extends AbstractBuilder<MrvBuilder>
    {
        @Override
        public MrvBuilder self()
        {
            return this;
        }
    }

    /**
     * Hides CmlImportOptions.builder(), so builders obtained here build MrvImportOptions rather
     * than the CML type.
     */
    public static AbstractBuilder<?> builder()
    {
        return new MrvBuilder();
    }

    protected MrvImportOptions(final AbstractBuilder<?> builder)
    {
        super(builder);
    }

    public MrvImportOptions()
    {
        this(builder());
    }
}
