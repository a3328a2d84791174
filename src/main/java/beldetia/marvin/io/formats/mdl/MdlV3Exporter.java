/*
 * Holds the settings for a V3 "mol" exporter: maximum float precision and an enhanced-stereo
 * conversion mode, on top of the settings inherited from MdlExporter. It uses the same self-typed
 * builder pattern as the V2 exporter: setters record values and return self(), and build() hands
 * the builder to the protected constructor, which copies them into final fields. The no-arg
 * constructor builds from a fresh builder, which gives default precision and NO_CONVERSION.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

@Format(name = "mol")
public class MdlV3Exporter extends MdlExporter {

    @FormatOption(name = "V3", description = "V3 format forced", string = "V3", order = 1)
    private static final boolean V3_FORMAT = true;

    /**
     * Each constant's toString returns its short label rather than its name, so NO_CONVERSION
     * prints as the empty string, FROM_CHIRAL_FLAG as "ec" and FROM_ABS_STEREO as "ea".
     */
    public enum EnhancedStereoConversion {
        NO_CONVERSION(""),
        FROM_CHIRAL_FLAG("ec"),
        FROM_ABS_STEREO("ea");

        private String label;

        EnhancedStereoConversion(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    @FormatOption(name = "isMaximumFloatPrecision", description = "Write floating point numbers with maximum precision.",
            string = "P", order = 3)
    private final boolean maximumFloatPrecision;

    @FormatOption(name = "enhancedStereoConversion", description = "Convert to enhanced stereo based on chiral flag" +
            " or assuming absolute stereo chemistry.", string = "%s", order = 2)
    private final EnhancedStereoConversion enhancedStereoConversion;

    public static abstract class Builder<T extends Builder<T>>
            extends MdlExporter.Builder<T> {

        private boolean maximumFloatPrecision = false;

        /**
         * Defaults to NO_CONVERSION, so a builder that never calls enhancedStereoConversion still
         * yields a non-null mode.
         */
        private EnhancedStereoConversion enhancedStereoConversion = EnhancedStereoConversion.NO_CONVERSION;

        public T maximumFloatPrecision() {
            this.maximumFloatPrecision = true;
            return self();
        }

        /**
         * There is no null check: a null argument is stored and later returned by
         * getEnhancedStereoConversion.
         */
        public T enhancedStereoConversion (EnhancedStereoConversion enhancedStereoConversion) {
            this.enhancedStereoConversion = enhancedStereoConversion;
            return self();
        }

        @Override
        public MdlV3Exporter build() {
            return new MdlV3Exporter(this);
        }
    }

    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }

    /**
     * Same as builder().build(): maximumFloatPrecision is false and the conversion mode is
     * NO_CONVERSION.
     */
    public MdlV3Exporter() {
        this(builder());
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    protected MdlV3Exporter(Builder<?> builder) {
        super(builder);
        this.maximumFloatPrecision = builder.maximumFloatPrecision;
        this.enhancedStereoConversion = builder.enhancedStereoConversion;
    }

    public boolean isMaximumFloatPrecision() {
        return maximumFloatPrecision;
    }

    public EnhancedStereoConversion getEnhancedStereoConversion() {
        return enhancedStereoConversion;
    }

}
