package beldetia.formats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds the "format:options" string of an options object from its
 * {@link ImportOption} fields and {@link ImportFormat} annotation.
 * <p>
 * The fields of superclasses come first, then each class's fields by their
 * order. A true boolean gives its option string; another value that is not
 * null or zero is put into the option string's "%s". The format is the name
 * of the nearest {@link ImportFormat}; without one the string starts with
 * the colon.
 */
public class OptionStringifier {

    public static String stringify(Object options) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String format = null;
        String separator = "";
        for (Class<?> c = options.getClass(); c != null; c = c.getSuperclass()) {
            classes.add(0, c);
            ImportFormat f = c.getAnnotation(ImportFormat.class);
            if (format == null && f != null) {
                format = f.name();
                separator = f.separator();
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Class<?> c : classes) {
            List<Field> fields = new ArrayList<Field>();
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ImportOption.class)) {
                    fields.add(field);
                }
            }
            Collections.sort(fields, new Comparator<Field>() {
                public int compare(Field a, Field b) {
                    return a.getAnnotation(ImportOption.class).order() - b.getAnnotation(ImportOption.class).order();
                }
            });
            for (Field field : fields) {
                String option = optionString(field, options);
                if (option != null) {
                    sb.append(sb.length() != 0 ? separator : "").append(option);
                }
            }
        }
        String opts = sb.toString();
        if (opts.length() == 0) {
            return format != null ? format : "";
        }
        return (format != null ? format : "") + ":" + opts;
    }

    private static String optionString(Field field, Object options) {
        Object value;
        try {
            field.setAccessible(true);
            value = field.get(options);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String string = field.getAnnotation(ImportOption.class).string();
        if (value instanceof Boolean) {
            return ((Boolean) value) ? string : null;
        }
        if (value == null || (value instanceof Number && ((Number) value).doubleValue() == 0)) {
            return null;
        }
        if (value instanceof Map) {
            // "{...}" repeats the option string in the braces for each entry
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(String.format(string.substring(1, string.length() - 1), e.getKey(), e.getValue()));
            }
            return sb.length() != 0 ? sb.toString() : null;
        }
        return String.format(string, value);
    }
}
