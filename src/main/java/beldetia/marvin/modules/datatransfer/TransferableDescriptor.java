package beldetia.marvin.modules.datatransfer;

/**
 * Describes a clipboard transferable: its name, the class that implements it (an
 * {@link MTransferable} with a public no-argument constructor), the Java version it needs, and
 * where it is used.
 */
public class TransferableDescriptor {

    private final String name;
    private final String className;
    /**
     * Lowest Java version ("1.6" is 1 and 6, "17" is 17 and 0) the transferable needs; null means
     * any.
     */
    private final Integer majorVersion;
    private final Integer minorVersion;
    /** Used when data are read from the clipboard. */
    private final boolean input;
    /** Put on the clipboard by a plain copy. */
    private final boolean output;
    /** Offered by Copy As. */
    private final boolean copy;

    /**
     * Creates a descriptor that Copy As offers when it is an output one.
     */
    public TransferableDescriptor(String name, String className, Integer majorVersion,
            Integer minorVersion, boolean input, boolean output) {
        this(name, className, majorVersion, minorVersion, input, output, output);
    }

    public TransferableDescriptor(String name, String className, Integer majorVersion,
            Integer minorVersion, boolean input, boolean output, boolean copy) {
        this.name = name;
        this.className = className;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.input = input;
        this.output = output;
        this.copy = copy;
    }

    public String getName() {
        return name;
    }

    String getClassName() {
        return className;
    }

    boolean isInput() {
        return input;
    }

    boolean isOutput() {
        return output;
    }

    boolean isCopy() {
        return copy;
    }

    /**
     * Tells whether the running Java is at least the version the transferable needs.
     */
    boolean isSupportedByJava() {
        if (majorVersion == null) {
            return true;
        }
        String[] v = System.getProperty("java.specification.version").split("\\.");
        int major = Integer.parseInt(v[0]);
        int minor = (v.length > 1) ? Integer.parseInt(v[1]) : 0;
        int needMinor = (minorVersion != null) ? minorVersion.intValue() : 0;
        return major > majorVersion.intValue() || (major == majorVersion.intValue() && minor >= needMinor);
    }
}
