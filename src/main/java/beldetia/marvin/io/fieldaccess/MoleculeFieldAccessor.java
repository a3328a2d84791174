/*
 * Exposes a molecule's properties as named record fields for reading and writing. A plain name
 * looks up one property. The wildcard names "[*", "*]" and "[*]" are read-only and render a run of
 * properties as "key = value" lines, bounded by the neighbouring field names. getFields shares one
 * set of already-rendered keys across all of its wildcard fields, so a property printed by an
 * earlier wildcard is not repeated by a later one.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.util.HashSet;
import java.util.Set;

public class MoleculeFieldAccessor extends MFieldAccessor
{

    public Molecule getMainMolecule(int recordIndex, Molecule record)
    {
        return record;
    }

    /**
     * Returns the property keys in the container's index order; the record must be non-null.
     */
    public String[] getKeys(int recordIndex, Molecule record)
    {
        int i, sz;
        MPropertyContainer c = record.properties();
        sz = c.size();
        String[] ret = new String[sz];
        for(i = 0;i < sz;i++)
            ret[i] = c.getKey(i);
        return ret;
    }

    /**
     * Fills output in step with fieldNames, so output must be at least as long. A null record
     * yields an empty string property for each non-null name, and a missing plain property also
     * yields an empty string rather than null.
     */
    public void getFields(int recordIndex, Molecule record, String[] fieldNames, MProp[] output)
    {
        int i;
        Set containedNames = new HashSet();
        for(i = 0;i < fieldNames.length;i++) {
            String fn = fieldNames[i];
            if (fn == null) {
                output[i] = null;
                continue;
            }
            boolean isLeft = isLeft(fn);
            boolean isRight = isRight(fn);
            if (record == null)
                output[i] = new MStringProp("");
            else if (!isLeft && !isRight) {
                MProp prop = record.properties().get(fn);
                output[i] = prop != null ? prop : new MStringProp("");
            } else {
                String value = buildFieldValue(record, fieldNames, i, isLeft, isRight, containedNames);
                output[i] = new MStringProp(value);
            }
        }

    }

    /**
     * Writes each value to the property of the same name; wildcard names, null names and a null
     * record are skipped without error.
     */
    public void setFields(int recordIndex, Molecule record, String fieldNames[], MProp values[])
    {
        for(int i = 0;i < fieldNames.length;i++)
        {
            String fn = fieldNames[i];
            if(record == null || !isEditable(recordIndex, record, fn))
                continue;
            record.properties().set(fn, values[i]);
        }

    }

    public boolean isEditable(int recordIndex, Molecule record, String fieldName)
    {
        return fieldName != null && !isLeft(fieldName) && !isRight(fieldName);
    }

    public static boolean isSpecialKey(String key)
    {
        return isLeft(key) || isRight(key) || key.equals("*");
    }

    private static boolean isLeft(String fieldName)
    {
        return fieldName.equals("[*") || fieldName.equals("[*]");
    }

    private static boolean isRight(String fieldName)
    {
        return fieldName.equals("*]") || fieldName.equals("[*]");
    }

    /**
     * A left wildcard skips properties up to and including the one named by the previous field,
     * and a right wildcard stops before the one named by the next field. With fields A, [* and
     * properties X, A, Y, Z, the result lists Y and Z. At index 0 the left bound is never found,
     * so a left wildcard there returns an empty string.
     */
    private String buildFieldValue(Molecule record, String keys[], int idx, boolean leftSpecial, boolean rightSpecial, Set containedNames)
    {
        String key = keys[idx];
        if(key == null || key.equals("*") || leftSpecial || rightSpecial)
        {
            StringBuilder stringbuilder = new StringBuilder();
            boolean leadFound = false;
            for(int i = 0;i < record.getPropertyCount();i++)
            {
                String nkey = record.getPropertyKey(i);
                // $REGNO is never rendered by a wildcard.
                if(nkey.equalsIgnoreCase("$REGNO"))
                    continue;
                if(leftSpecial && !leadFound)
                {
                    if(idx != 0 && nkey.equals(keys[idx - 1]))
                        leadFound = true;
                    continue;
                }
                if(rightSpecial && idx < keys.length - 1 && nkey.equals(keys[idx + 1]))
                    break;
                if(containedNames.contains(nkey))
                    continue;
                MProp prop = record.properties().get(nkey);
                if(stringbuilder.length() != 0)
                    stringbuilder.append('\n');
                stringbuilder.append(nkey);
                // Keys containing a colon put the value on its own line after "= ".
                if(nkey.indexOf(':') >= 0)
                    stringbuilder.append("\n= ");
                else
                    stringbuilder.append(" = ");
                stringbuilder.append(propToString(prop));
                containedNames.add(nkey);
            }

            return stringbuilder.toString();
        }
        containedNames.add(key);
        return MPropHandler.convertToString(record.properties(), key);
    }
}
