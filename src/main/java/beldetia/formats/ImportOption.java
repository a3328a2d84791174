/*
 * Runtime-retained field annotation giving an import option its name, description, display string
 * and sort order, all required.
 */
package beldetia.formats;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ImportOption {

    String name();

    String description();

    String string();

    int order();
}
