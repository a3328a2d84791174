/*
 * Runtime-retained annotation for types that attaches a required name and an optional separator,
 * so reflection can read them.
 */
package beldetia.formats;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Format properties, or for more general usages: metadata.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ImportFormat {

    String name();

    String separator() default "";
}
