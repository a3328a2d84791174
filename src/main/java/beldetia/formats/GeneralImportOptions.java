/*
 * Holds immutable import settings built through a builder: callers chain encoding and
 * keepLineEndings on builder(), then build() copies those values into the final fields. The
 * ImportOption annotations on the fields give each option a name, description, string and order,
 * and toString delegates to OptionStringifier.
 */
package beldetia.formats;

public class GeneralImportOptions implements ImportOptions {

    @ImportOption(name = "keepLineEndings", description = "Keep original line endings.", order = 1, string = "noLF")
    private final boolean keepLineEndings;

    @ImportOption(name = "encoding", description = "encoding", string = "enc{%s}", order = 2)
    private final String encoding;

    public static Builder<?> builder() {
        return new Builder2();
    }

    private static class Builder2 extends Builder<Builder2> {
        @Override
        public Builder2 self() {
            return this;
        }
    }

    /**
     * T is the concrete builder subtype, so each chained setter returns that subtype; subclasses
     * implement self() by returning this.
     */
    static public abstract class Builder<T extends Builder<T>> {
        private boolean keepLineEndings;
        private String encoding;

        public T encoding(String v) {
            encoding = v;
            return self();
        }

        public T keepLineEndings(boolean v) {
            keepLineEndings = v;
            return self();
        }

        public abstract T self();

        public GeneralImportOptions build() {
            return new GeneralImportOptions(this);
        }
    }


    /**
     * Builds from a fresh builder, so keepLineEndings is false and encoding is null.
     */
    public GeneralImportOptions() {
        this(builder());
    }

    protected GeneralImportOptions(Builder<?> b) {
        this.keepLineEndings = b.keepLineEndings;
        this.encoding = b.encoding;
    }

    public boolean keepLineEndings() {
        return keepLineEndings;
    }

    public String encoding() {
        return encoding;
    }

    @Override
    public String toString() {
        return OptionStringifier.stringify(this);
    }
}
