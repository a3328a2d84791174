/*
 * Holds the CML import settings: the general import options plus a map of keys to boolean values
 * meant for the XML DocumentBuilderFactory. A self-typed builder collects them, and each setter
 * returns the concrete builder so calls can chain. build() passes the builder to the protected
 * constructor, which keeps the builder's map itself rather than a copy.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The CML Import format options. This class contains the format specific options.
 */
@ImportFormat(name = "cml")
public class CmlImportOptions extends GeneralImportOptions
{
    @ImportOption(name = "docBuilderFactoryOptions", description = "Options for the DocumentBuilderFactory of the importer.", string = "{%s#%s;}", order = 1)
    private final Map<Object, Boolean> docBuilderFactoryOptions;

    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends GeneralImportOptions.Builder<T>
    {
        private final Map<Object, Boolean> docBuilderFactoryAttributes = new HashMap<Object, Boolean>();

        /**
         * A repeated key replaces its earlier value, so the last call for a key wins.
         */
        public T addDocBuilderFactoryAttribute(final Object key, final boolean value)
        {
            this.docBuilderFactoryAttributes.put(key, value);
            return self();
        }

        /**
         * Entries from the given map overwrite keys already present; a null map makes
         * HashMap.putAll throw NullPointerException.
         */
        public T addDocBuilderFactoryAttributes(final Map<Object, Boolean> attributes)
        {
            this.docBuilderFactoryAttributes.putAll(attributes);
            return self();
        }

        public CmlImportOptions build()
        {
            return new CmlImportOptions(this);
        }
    }

    private static class CmlBuilder extends AbstractBuilder<CmlBuilder>
    {
        public CmlBuilder self()
        {
            return this;
        }
    }

    public static AbstractBuilder<?> builder()
    {
        return new CmlBuilder();
    }

    protected CmlImportOptions(final AbstractBuilder<?> builder)
    {
        super(builder);
        // The builder's own map is kept, so entries added through the same builder after build()
        // also show up in these options.
        this.docBuilderFactoryOptions = builder.docBuilderFactoryAttributes;
    }

    public CmlImportOptions()
    {
        this(builder());
    }

    /**
     * Callers get a read-only view: put on it throws UnsupportedOperationException, yet it still
     * reflects the underlying map.
     */
    public Map<Object, Boolean> getDocBuilderFactoryOptions()
    {
        return Collections.unmodifiableMap(this.docBuilderFactoryOptions);
    }
}
