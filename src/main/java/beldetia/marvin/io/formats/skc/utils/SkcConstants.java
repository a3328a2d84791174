/*
 * Maps SKC code values to the names of the constants that define them, one map per object type or
 * property family, by reading the public static int fields of the code classes of Constants
 * through reflection. Each map is filled once, when the class initializes, and is wrapped
 * unmodifiable so every caller shares the same table. Where a map joins two classes, as
 * commonProps and atomProps do, a value defined in both keeps its name from the class listed
 * first.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the SKC codes for {@link SkcObject}: the object types, the S-group types and the
 * properties of each kind of object, taken from the code classes of {@link Constants}.
 */
public class SkcConstants {

    public static final Map<Integer, String> skcObjects = names(Constants.ObjectTypes.class);
    /**
     * Header names win over molecule names for any value the two classes share.
     */
    public static final Map<Integer, String> commonProps = names(Constants.HeaderConstants.class,
            Constants.MoleculeConstants.class);
    public static final Map<Integer, String> lineProps = names(Constants.LineConstants.class);
    /**
     * rectProps, ellipseProps and chiralProps are separate map instances with the same content,
     * all built from ShapeConstants.
     */
    public static final Map<Integer, String> rectProps = names(Constants.ShapeConstants.class);
    public static final Map<Integer, String> ellipseProps = names(Constants.ShapeConstants.class);
    public static final Map<Integer, String> circleProps = names(Constants.CircleArcConstants.class);
    public static final Map<Integer, String> textProps = names(Constants.TextBoxConstants.class);
    public static final Map<Integer, String> splineProps = names(Constants.SplineConstants.class);
    public static final Map<Integer, String> arrowProps = names(Constants.ArrowConstants.class);
    public static final Map<Integer, String> chiralProps = names(Constants.ShapeConstants.class);
    public static final Map<Integer, String> rlogicProps = names(Constants.RLogicConstants.class);
    public static final Map<Integer, String> rgroupProps = names(Constants.RgroupIdConstants.class);
    public static final Map<Integer, String> sgroupProps = names(Constants.SgroupConstants.class);
    public static final Map<Integer, String> atomProps = names(Constants.AtomConstants.class,
            Constants.SuperAtomConstants.class);
    public static final Map<Integer, String> bondProps = names(Constants.BondConstants.class);
    public static final Map<Integer, String> dataSgroupProps = names(Constants.AttachedDataConstants.class);
    public static final Map<Integer, String> sgroupTypes = names(Constants.SgroupTypes.class);

    private SkcConstants() {
    }

    /**
     * Maps the values of the public int constants of the classes to their names; the first class
     * naming a value wins.
     */
    private static Map<Integer, String> names(Class<?>... classes) {
        Map<Integer, String> names = new HashMap<Integer, String>();
        for (Class<?> c : classes) {
            // getFields returns only public fields, inherited ones included, so non-public
            // constants never get a name.
            for (Field field : c.getFields()) {
                // The static check lets getInt(null) read the value without an instance.
                if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                    try {
                        Integer value = field.getInt(null);
                        // Within one class, getFields has no fixed order, so which name a
                        // duplicated value keeps is not fixed either.
                        if (!names.containsKey(value)) {
                            names.put(value, field.getName());
                        }
                    } catch (IllegalAccessException e) {
                        // The checked exception is rethrown unchecked, so a failure here stops
                        // SkcConstants from initializing.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return Collections.unmodifiableMap(names);
    }
}
