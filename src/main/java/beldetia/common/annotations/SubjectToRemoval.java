/*
 * Marker annotation with a required RemovalDate; source retention keeps it out of class files.
 */
package beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface SubjectToRemoval {
    RemovalDate date();
}
