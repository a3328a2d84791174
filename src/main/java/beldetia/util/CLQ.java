package beldetia.util;

import java.util.ArrayList;

/**
 * Command line query. Looks up options in an argument array by their short and long names. A
 * lookup marks the option and the values it takes as used, and notUsed() then hands out the
 * arguments that no lookup took, in command line order.
 */
public class CLQ {

    private String[] args;
    private boolean[] used;
    private String usage;

    /**
     * @param args  the command line arguments; null means none
     * @param usage text appended to the messages of the exceptions thrown, or null
     */
    public CLQ(String[] args, String usage) {
        this.args = (args == null) ? new String[0] : args;
        this.used = new boolean[this.args.length];
        this.usage = usage;
    }

    public Parameter lookup(String shortName, String longName, int count, boolean ignoreCase,
            boolean required) throws ArgumentException {
        return lookup(shortName, longName, "", count, ignoreCase, required, null);
    }

    public Parameter lookup(String shortName, String longName, String description, int count,
            boolean ignoreCase, boolean required) throws ArgumentException {
        return lookup(shortName, longName, description, count, ignoreCase, required, null);
    }

    /**
     * Finds the first unused argument equal to the short or the long name. The option takes at
     * most count - 1 following arguments as its values, so 1 is a flag and 2 an option with one
     * value. Taking stops at an argument that is used, looks like an option ("-x", while "-1"
     * and "-" are values) or is not one of the allowed values.
     * @param description   a short description of the option, for error messages
     * @param ignoreCase    whether the names are matched ignoring case
     * @param required      whether a missing option throws instead of returning null
     * @param allowedValues the values the option takes, separated by "|" and matched ignoring
     *                      case, or null for any value
     * @return the option with its values, or null if it is not given
     * @throws ArgumentException if a required option is missing
     */
    public Parameter lookup(String shortName, String longName, String description, int count,
            boolean ignoreCase, boolean required, String allowedValues) throws ArgumentException {
        for (int i = 0; i < args.length; i++) {
            if (!used[i] && (matches(args[i], shortName, ignoreCase) || matches(args[i], longName, ignoreCase))) {
                used[i] = true;
                ArrayList values = new ArrayList();
                for (int j = i + 1; (j < args.length) && (values.size() < count - 1); j++) {
                    if (used[j] || isOption(args[j]) || !isAllowed(args[j], allowedValues)) {
                        break;
                    }
                    used[j] = true;
                    values.add(args[j]);
                }
                return new Parameter(args[i], description, (String[]) values.toArray(new String[values.size()]));
            }
        }
        if (required) {
            throw new ArgumentException(message("Missing option " + longName, description));
        }
        return null;
    }

    /**
     * Returns the next argument that no lookup took and marks it used, or null if there is none.
     */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    private static boolean matches(String arg, String name, boolean ignoreCase) {
        return (name != null) && (ignoreCase ? arg.equalsIgnoreCase(name) : arg.equals(name));
    }

    private static boolean isOption(String arg) {
        return (arg.length() > 1) && (arg.charAt(0) == '-') && !Character.isDigit(arg.charAt(1)) &&
                (arg.charAt(1) != '.');
    }

    private static boolean isAllowed(String arg, String allowedValues) {
        if (allowedValues == null) {
            return true;
        }
        String[] allowed = allowedValues.split("\\|");
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i].equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    private String message(String text, String description) {
        String s = text;
        if ((description != null) && (description.length() > 0)) {
            s += " (" + description + ")";
        }
        return (usage != null) ? s + System.getProperty("line.separator") + usage : s;
    }

    /**
     * An option found on the command line, with the values it took.
     */
    public class Parameter {
        private String name;
        private String description;
        private String[] values;

        Parameter(String name, String description, String[] values) {
            this.name = name;
            this.description = description;
            this.values = values;
        }

        /**
         * Returns the number of values the option took.
         */
        public int size() {
            return values.length;
        }

        /**
         * Returns the first value.
         * @throws ArgumentException if the option took no value
         */
        public String getString() throws ArgumentException {
            if (values.length == 0) {
                throw new ArgumentException(message("Missing value of option " + name, description));
            }
            return values[0];
        }
    }
}
