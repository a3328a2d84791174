/*
 * Turns the numeric object-type and property codes of the skc format into readable constant names,
 * using reflection over the nested holder classes below. Each holder that declares a
 * package-private OBJ_TYPE ties its public int codes to one object type from ObjectTypes.
 * getConstantName searches the holders whose OBJ_TYPE equals the requested type, and CXNConstants
 * for every type, then returns the name of the first public field whose value matches. getTypeName
 * reads only ObjectTypes. Holders without OBJ_TYPE are never searched by name and only supply
 * shared values or plain constants.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import java.lang.reflect.Field;

public class Constants {
    /**
     * Returns the field name, or a fallback text, so the result is never null; for example
     * getConstantName(ObjectTypes.BOND, 0x0028) finds BondConstants by its OBJ_TYPE of 32 and
     * returns "BONDTYPE".
     */
    public static String getConstantName(int type, int constant) {
        // getClasses yields the public member classes. Java does not specify their order, so when
        // two searched holders share a value, the one visited first wins.
        for (Class classx : Constants.class.getClasses()) {
            try {
                // getDeclaredField is used because OBJ_TYPE is package-private, and getField finds
                // only public fields. SgroupTypes, SkcBracketTypes, HelperConstants and
                // ShapeConstants declare no OBJ_TYPE, so this line throws NoSuchFieldException for
                // them and the catch below skips them.
                Field objType = classx.getDeclaredField("OBJ_TYPE");
                int objTypeInt = objType.getInt(null);
                // CXNConstants matches for any requested type. For example,
                // getConstantName(ObjectTypes.ATOM, 0x2330) returns "HASDATA" unless a holder
                // visited earlier also has that value. None of the shown holders uses codes in the
                // 0x2328 to 0x2338 range.
                if (objTypeInt == type || objTypeInt == CXNConstants.OBJ_TYPE) {
                    // getFields lists only public fields, so OBJ_TYPE itself is never compared
                    // with the wanted constant.
                    for (Field field : classx.getFields()) {
                        // AtomConstants and SuperAtomConstants both carry OBJ_TYPE 33, and both
                        // hold 0x0017 and 0x003c. For those codes the returned name depends on the
                        // class order noted above. A public field that is not an int would throw
                        // here and end the search of its class through the outer catch.
                        if (field.getInt(null) == constant) {
                            return field.getName();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when no searched holder has the value, including when the type matches no
        // OBJ_TYPE at all.
        return "Unkown property: " + constant;
    }

    /**
     * Maps a type id back to its ObjectTypes field name; for example getTypeName(33) returns
     * "ATOM". getTypeName(5) falls through to the fallback, because no field holds 5.
     */
    public static String getTypeName(int objectType) {
        Class classx = ObjectTypes.class;
        try {
            for (Field field : classx.getFields()) {
                // Only public fields are compared, so the package-private OBJ_TYPE (0) and
                // CXN_CONSTANTS are never reported; getTypeName(0) returns the fallback text.
                if (field.getInt(null) == objectType) {
                    return field.getName();
                }
            }
        } catch (Exception e) {
        }
        return "Unkown object, " + objectType;
    }

    public static class ObjectTypes {
        /**
         * ObjectTypes has an OBJ_TYPE of its own, so getConstantName(0, c) searches its public
         * type ids too.
         */
        static final int OBJ_TYPE = 0;
        /**
         * This value lies far above every public type id, so the OBJ_TYPE of CXNConstants never
         * equals a real object type.
         */
        static final int CXN_CONSTANTS = Integer.MAX_VALUE - 1;
        public static final int HEADER = 1;
        public static final int RECTANGLE = 2;
        public static final int ROUNDED_RECTANGLE = 3;
        public static final int LINE = 4;
        public static final int ELLIPSE = 6;
        
        public static final int ARC = 7;
        public static final int SPLINE = 8;
        public static final int TEXTBOX = 9;
        public static final int FRAGMENT = 10;
        public static final int MOLECULE = 12;
        public static final int RXN_ARROW = 14;

        public static final int RGROUP_ID = 17;

        public static final int CHIRAL = 19;
        public static final int RLOGIC = 20;
        public static final int CIRCLE_ARC = 24;
        public static final int BOND = 32;
        public static final int ATOM = 33;
        public static final int SGROUP = 34;
        public static final int ATTACHED_DATA = 35;
    }

    public static class RgroupIdConstants {
        static final int OBJ_TYPE = ObjectTypes.RGROUP_ID;
        public static final int RGROUP_DEFINITION_ID = 49;
    }

    public static class MoleculeConstants {
        static final int OBJ_TYPE = ObjectTypes.MOLECULE;
        public static final int OBJECT_COUNT = 2;
        public static final int RGROUP_DEFINITION = 59;

    }

    /**
     * No OBJ_TYPE is declared here, so getConstantName never returns these names; the values are
     * sgroup kinds, not property codes.
     */
    public static class SgroupTypes {
        public static final int LINKNODE = 1;
        public static final int ST_SUPERATOM = 0x0002;
        public static final int ST_SRU = 0x0003;
        public static final int ST_MONOMER = 0x0004;
        public static final int ST_MER = 0x0005;

        public static final int ST_COPOLYMER = 0x0006;
        public static final int ST_COPOLYMER_ALT = 0x0007;
        public static final int ST_COPOLYMER_RAN = 0x0008;
        public static final int ST_COPOLYMER_BLK = 0x0009;

        public static final int ST_CROSSLINK = 0x000a;
        public static final int ST_GRAFT = 0x000B;
        public static final int ST_MODIFICATION = 0x000c;

        public static final int ST_COMPONENT = 0x000d;
        public static final int ST_MIXTURE = 0x000e;
        public static final int ST_FORMULATION = 0x000f;

        public static final int ST_MULTIPLE = 0x0010;
        public static final int ST_GENERIC = 0x0011;
        public static final int ST_ANY = 0x0012;

        /**
         * Accepts 2 through 18 inclusive, so ST_SUPERATOM up to ST_ANY pass; LINKNODE (1) and 0
         * are rejected, as is anything above 0x0012.
         */
        public static final boolean isValidSgroupType(int sgroupType) {
            return (sgroupType >= ST_SUPERATOM && sgroupType <= ST_ANY);
        }

    }

    /**
     * Holds no OBJ_TYPE, so these bracket kinds are not reachable through getConstantName.
     */
    public static class SkcBracketTypes {
        public static final int SQUARE = 0;
        public static final int ROUND = 1;
    }

    public static class SgroupConstants {
        static final int OBJ_TYPE = ObjectTypes.SGROUP;
        /**
         * BRACKET_THICKNESS, BRACKET_STYLE, BRACKET_LINE_COLOR and BRACKET_FILL_COLOR repeat the
         * ShapeConstants values 0x0005, 0x0009, 0x0058 and 0x0059 as literals, so a change there
         * is not carried over here.
         */
        public static final int BRACKET_TYPE = 0x00f7;
        public static final int BRACKET_WIDTH = 0x00f9;
        public static final int BRACKET_COORDINATE = 0x00f2;
        public static final int BRACKET_THICKNESS = 0x0005;
        public static final int BRACKET_STYLE = 0x0009;
        public static final int BRACKET_LINE_COLOR = 0x0058;
        public static final int BRACKET_FILL_COLOR = 0x0059;
        public static final int COMPONENT_ORDER = 0x00f5;
        public static final int CONNECTIVITY = 0x00f1;
        public static final int REPEAT_COUNT = 0x00f4;
        public static final int SRU_LABEL = 0x00f8;
        public static final int TYPE = 0x0036;
        public static final int SUPERATOM_TYPE = 0x00ca;
        public static final int ATTACH_POINTS = 0x00a4;
        public static final int CONTRACTED = 0x003d;
        public static final int ALIAS = 0x0034;
        public static final int CORRESPONDENCE = 0x00f6;
        public static final int SUPERATOM_COORDINATE = 0x0016;
        public static final int SUPERATOM_ATTACHMENT_BONDS = 0x003c;

    }

    public static class AttachedDataConstants {
        static final int OBJ_TYPE = ObjectTypes.ATTACHED_DATA;
        public static final int TRANSPARENT = 0x0008;
        /**
         * COORDINATE and TEXTBOX use the same codes as TextBoxConstants.COORDINATE and TEXT. Their
         * OBJ_TYPE values differ, so a lookup resolves them by the requested type.
         */
        public static final int COORDINATE = 0x000d;
        public static final int TEXTBOX = 0x0015;
        public static final int RELATION_COUNT = 0x00fa;
        public static final int RELATIONS = 0x00fb;
        public static final int NAME = 0x00fc;
        public static final int TYPE = 0x00fd;
        public static final int UNIT = 0x00fe;
        public static final int TAG_ALIGN_POSITION = 0x00ff;
        public static final int ALIGN_POSITION = 0x0100;
    }

    public static class HeaderConstants {
        static final int OBJ_TYPE = ObjectTypes.HEADER;
        public static final int MOLECULE_NAME = 0x0040;
        public static final int FONT = 0x000B;
        public static final int COLOR = 0x0058;
        /**
         * The value 2 also appears as OBJECT_COUNT in MoleculeConstants and AtomConstants; the
         * requested type decides which holder answers.
         */
        public static final int OBJECT_COUNT = 2;
        public static final int VERSION_INFORMATION = 0x0041;
    }

    public static class AtomConstants {
        static final int OBJ_TYPE = ObjectTypes.ATOM;
        public static final int OBJECT_COUNT = 2;
        public static final int IMPLICITH_DISPLAY = 0x0062;
        public static final int IMPLICITH_POSITION = 0x0026;
        public static final int ATOMIC_NUMBER = 0x0017;
        public static final int SYMBOL = 0x00e8;
        public static final int COORDINATE = 0x0016;
        public static final int ISOTOPE = 0x001d;
        public static final int CHARGE = 0x001b;
        public static final int RADICAL = 0x001c;
        public static final int LABEL_MARGIN_WIDTH = 0x00d0;
        public static final int EXTRA_LABEL = 0x0024;
        public static final int ALIAS = 0x0019;
        public static final int ATOM_NUMBER = 0x001a;
        public static final int VALENCE = 0x001e;
        public static final int INDEX_POSITION = 0x003e;
        public static final int ATOM_DISPLAY = 0x0025;
        public static final int SUBSTITUENT_COUNT = 0x0020;
        public static final int ATOM_LIST = 0x0018;
        public static final int RING_BOND_COUNT = 0x001f;
        public static final int FONT = 0x000B;
        public static final int COLOR = 0x0058;
        public static final int ATOM_MAP = 0x0060;
        public static final int RGROUP_ATOM = 0x0113;
        public static final int RGROUP_ATTACHMENT = 0x0035;
        public static final int ATTACHMENT_BONDS = 0x003c;
        public static final int R_ATOM_LIGAND_SWAP = 0x0102;
        public static final int REACTION_STEREO = 0x0050;
    }

    public static class BondConstants {
        static final int OBJ_TYPE = ObjectTypes.BOND;
        public static final int HEADATOMS = 0x0027;
        public static final int BONDTYPE = 0x0028;
        public static final int STEREOINFORMATION = 0x0029;
        public static final int CHAINORRING = 0x002a;
        public static final int TOPOLOGY = 0x002b;
        public static final int REACTING_CENTER = 0x002c;
        public static final int STEREO_SEARCH = 0x002d;
        public static final int INNERFLAG = 0x002e;
        public static final int GENERICLENGTH = 0x002f;
        public static final int ISBONDCROSSED = 0x0051;
        public static final int BOLD_OR_HASHED_FLAG = 0x0052;
        public static final int GENERICDISTANCE = 0x00ce;
        /**
         * Aliased to ShapeConstants, so editing that value changes the bond code as well.
         */
        public static final int THICKNESS = ShapeConstants.THICKNESS;
        public static final int COLOR = 0x0058;
        public static final int MULTICENTER_BOND = 0x00cf;
    }

    public static class TextBoxConstants {
        static final int OBJ_TYPE = ObjectTypes.TEXTBOX;
        public static final int COORDINATE = 0x000d;
        public static final int TEXT = 0x0015;
        public static final int FONT_COLOR = 0x0058;
    }

    public static class SuperAtomConstants {
        /**
         * Shares the atom object type with AtomConstants, so both holders are searched for type
         * 33. Their equal codes make the name returned for 0x0017 or 0x003c depend on class order.
         */
        static final int OBJ_TYPE = ObjectTypes.ATOM;
        public static final int CROSSING_BONDS = 0x003c;
        public static final int TYPE = 0x0017;
    }

    public static class RLogicConstants {
        static final int OBJ_TYPE = ObjectTypes.RLOGIC;
        public static final int POSITION = 0x000d;
        public static final int TYPE = 0x0032;

    }
    
    /**
     * These are doubles in a holder without OBJ_TYPE, so the reflective lookups never read them.
     */
    public static class HelperConstants {
        public static final double BONDLENGTH_SCALE_FACTOR = 129.8;
        public static final double X_OFFSET = 1435;
        public static final double Y_OFFSET = 959;
    }

    public static class ArrowConstants {
        static final int OBJ_TYPE = ObjectTypes.RXN_ARROW;
        public static final int ARROW_TYPE = 0x00dc;
        public static final int ARROW_SIZE = 0x00e5;
        public static final int ARROW_STYLE = 0x0039;
        public static final int ARROW_DIRECTION = 0x0038;
        public static final int REACTION_ATTACH_POINT = 0x0030;
        public static final int POSITION = 0x000d;
        public static final int ARROW_SHAFT_SP = 0x00e6;

    }

    /**
     * Without OBJ_TYPE, these codes are named only through the holders that alias them, such as
     * LineConstants, SplineConstants and CircleArcConstants.
     */
    public static class ShapeConstants {
        public static final int COORDINATE = 0x000d;

        public static final int THICKNESS = 0x0005;
        public static final int STYLE = 0x0009;
        public static final int LINE_COLOR = 0x0058;
        public static final int FILL_COLOR = 0x0059;
        public static final int CURVE = 0x000f;

    }

    public static class LineConstants {
        static final int OBJ_TYPE = ObjectTypes.LINE;
        /**
         * Like the spline and circle-arc holders, this one reuses ShapeConstants and
         * ArrowConstants for thickness, colors, arrow style and arrow type, so those values must
         * agree across all three.
         */
        public static final int THICKNESS = ShapeConstants.THICKNESS;
        public static final int STYLE = 0x0006;
        public static final int ARROW_FULL = 0x0009;
        public static final int COORDINATE = 0x000d;
        public static final int ARROW_ELEMENT = 0x0038;
        public static final int ARROW_STYLE = ArrowConstants.ARROW_STYLE;
        public static final int STYLE_ISIS = 0x0054;
        public static final int LINE_COLOR = ShapeConstants.LINE_COLOR;
        public static final int FILL_COLOR = ShapeConstants.FILL_COLOR;
        public static final int ARROW_TYPE = ArrowConstants.ARROW_TYPE;
        public static final int ARROW_SIZES = 0x00e5;
        public static final int ARROW_SPACING = 0x00e6;

    }

    public static class SplineConstants {
        static final int OBJ_TYPE = ObjectTypes.SPLINE;
        public static final int THICKNESS = ShapeConstants.THICKNESS;
        public static final int STYLE = 0x0006;
        public static final int ARROW_FULL = 0x0009;
        public static final int COORDINATE = 0x000d;
        public static final int POINTS = 0x0011;
        public static final int ARROW_ELEMENT = 0x0038;
        public static final int ARROW_STYLE = ArrowConstants.ARROW_STYLE;
        public static final int STYLE_ISIS = 0x0054;
        public static final int LINE_COLOR = ShapeConstants.LINE_COLOR;
        public static final int FILL_COLOR = ShapeConstants.FILL_COLOR;
        public static final int ARROW_TYPE = ArrowConstants.ARROW_TYPE;
        public static final int ARROW_SIZES = 0x00e5;
        public static final int ARROW_SPACING = 0x00e6;
    }

    public static class CircleArcConstants {

        static final int OBJ_TYPE = ObjectTypes.CIRCLE_ARC;
        public static final int THICKNESS = ShapeConstants.THICKNESS;
        public static final int STYLE = 0x0006;

        public static final int ARROW_FULL = 0x0009;
        
        public static final int COORDINATE = 0x000d;
        
        public static final int ARROW_ELEMENT = 0x0038;
        public static final int ARROW_STYLE = ArrowConstants.ARROW_STYLE;
        public static final int STYLE_ISIS = 0x0054;
        public static final int LINE_COLOR = ShapeConstants.LINE_COLOR;
        public static final int FILL_COLOR = ShapeConstants.FILL_COLOR;
        public static final int ARC_ANGLE = 0x00cd;
        public static final int ARROW_TYPE = ArrowConstants.ARROW_TYPE;
        public static final int ARROW_SIZES = 0x00e5;
        public static final int ARROW_SPACING = 0x00e6;
    }

    public static class CXNConstants {
        /**
         * Tied to ObjectTypes.CXN_CONSTANTS, which getConstantName treats as matching every
         * requested type.
         */
        static final int OBJ_TYPE = ObjectTypes.CXN_CONSTANTS;
        public static final int IGNORE = 0x2328;
        public static final int ATTACHMENT_ORDER = 0x2329;
        public static final int BOND_ATTACHMENT_NUMBER1 = 0x232A;
        public static final int BOND_ATTACHMENT_NUMBER2 = 0x232B;
        public static final int CROSSING_BOND = 0x232C;
        public static final int SGROUP_ATTACHMENT_POINT = 0x232D;
        public static final int LINKNODE = 0x232E;
        public static final int PARSED = 0x232f;
        public static final int HASDATA = 0x2330;
        public static final int ORENHANCEDSTEREO = 0x2331;
        public static final int ANDENHANCEDSTEREO = 0x2332;
        public static final int ABSENHANCEDSTEREO = 0x2333;
        public static final int MULTICENTER_MEMBER = 0x2334;
        public static final int MULTICENTER_RELATED = 0x2335;
        public static final int LEAVING_GROUP = 0x2336;
        public static final int LEAVING_GROUP_RELATED = 0x2337;
        public static final int INDEX_IN_MOLECULE = 0x2338;
    }

}
