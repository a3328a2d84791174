/*
 * Holds the settings for a V2 "mol" exporter, adding two opt-in flags to the settings inherited
 * from MdlExporter. The flags are set through a self-typed Builder chain: each setter switches its
 * flag to true and returns self(), and build() passes the builder to the protected constructor,
 * which copies the flags into final fields. The no-arg constructor builds from a fresh builder, so
 * both flags are false. toString adds a "cs" prefix when compression is on.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

@Format(name = "mol")
public class MdlV2Exporter extends MdlExporter {

    @FormatOption(name = "V2", description = "V2 format forced", string = "V2", order = 1)
    private static final boolean V2_FORMAT = true;

    @FormatOption(name = "isChiralFlagForAbsStereo", description = "Write CHIRAL flag if there are only ABS " +
            "      enhanced stereo labels in the molecule.", string = "cc", order = 1)
    private final boolean chiralFlagForAbsStereo;

    private final boolean compressed;

    /**
     * T is the concrete builder type, so each setter returns self() typed as that subclass and
     * calls can be chained without casts.
     */
    public static abstract class Builder<T extends Builder<T>>
            extends MdlExporter.Builder<T> {

        private boolean chiralFlagForAbsStereo = false;

        private boolean compressed = false;

        public T chiralFlagForAbsStereo() {
            this.chiralFlagForAbsStereo = true;
            return self();
        }

        public T compress() {
            this.compressed = true;
            return self();
        }

        @Override
        public MdlV2Exporter build() {
            return new MdlV2Exporter(this);
        }
    }

    /**
     * Closes the recursive type parameter so builder() can hand out a usable instance.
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

    protected MdlV2Exporter(Builder<?> builder) {
        super(builder);
        this.chiralFlagForAbsStereo = builder.chiralFlagForAbsStereo;
        this.compressed = builder.compressed;
    }

    public boolean isChiralFlagForAbsStereo() {
        return chiralFlagForAbsStereo;
    }

    public MdlV2Exporter() {
        this(builder());
    }

    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public String toString() {
        // With compression on, a base text of "X" becomes "csX"; otherwise the inherited text is
        // returned unchanged.
        return compressed ? ("cs" + super.toString()) : super.toString();
    }

}
