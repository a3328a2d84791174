package beldetia.marvin.services;

import beldetia.util.ArgumentException;

/**
 * An argument of a service: its name, a short alias for the command line, its type and, for a
 * constant, its value. Arguments of the molecule type are filled with the input molecule.
 */
public class ServiceArgument {

    private String name;
    private String alias;
    private Class type;
    private Object value;

    public ServiceArgument(String name, String alias, Class type, Object value) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.value = value;
    }

    /**
     * Creates a constant of the type from its text: a string as it is, any other type through
     * its static valueOf(String) method.
     * @throws ArgumentException if the text is no value of the type
     */
    public static ServiceArgument createConstantFromString(String text, Class type) throws ArgumentException {
        Object value = text;
        if (type != String.class) {
            try {
                value = type.getMethod("valueOf", String.class).invoke(null, text);
            } catch (Exception e) {
                throw new ArgumentException("Not a " + type.getSimpleName() + " value: " + text);
            }
        }
        return new ServiceArgument(null, null, type, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The short name, or the name when there is none.
     */
    public String getAlias() {
        return (alias != null) ? alias : name;
    }

    public Class getType() {
        return type;
    }

    /**
     * The value of a constant, or the default value; null if there is none.
     */
    public Object getValue() {
        return value;
    }
}
