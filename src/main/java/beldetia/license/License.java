package beldetia.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents a simple License -- the data fields of which
 * can be accessed directly.
 * Optional parameters of a license are stored as named restrictions.
 */
public class License implements Cloneable
{
  /**
   * Must equal the number of entries put into FIELD_INDEX; FIELD_NAMES and each fieldValues array
   * have this size.
   */
  private static final int DEFAULT_FIELD_COUNT = 7;

  /*
   * root of license xml file
   */
  public static final String ROOT = "BeldeTia";

  /*
   * license element
   */
  public static final String LICENSE_TAG = "License";

  /*
   * note
   */
  public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE " +
      "AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";

  /*
   * software information
   */
  public static final String SOFTWARE = "Software";

  /*
   * type of license
   */
  public static final String LICENSE_TERM = "License Term";

  /*
   * owner who will use the software
   */
  public static final String LICENSEE = "Licensee";

  /*
   * licensed unit count of software to be used
   */
  public static final String LICENSED_UNIT_COUNT = "Number of Users";

  /*
   * latest date for using the software with given license
   */
  public static final String EXPIRATION_DATE = "Expiration Date";

  /*
   * latest date for using the software with support
   */
  public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";

  public static final String RESTRICTION = "Restriction";

  public static final String SINGLE_BATCH_RESTRICTION = "Single/Batch";

  public static final String BSP_RESTRICTION = "B/S/P";

  public static final String BSPE_RESTRICTION = "B/S/P/E";

  /*
   * maximum search number per minute allowed
   */
  public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";

  /*
   * whether password is allowed
   */
  public static final String PASSWORD_ALLOWED = "Password Allowed";

  /*
   * whether password is not allowed
   */
  public static final String PASSWORD_NOT_ALLOWED = "Password Not Allowed";

  /*
   * whether only held content is allowed
   */
  public static final String HELD_CONTENT = "Held Content Only";

  /*
   * indicates whether integration is allowed
   */
  public static final String INTEGRATION_NOT_ALLOWED = "Integration Not Allowed";

  /*
   * indicates the software the current software is integrated with
   */
  public static final String INTEGRATED = "Integrated With";

  /*
   * indicates whether software usage is allowed by server
   */
  public static final String SERVER_USE = "Server Use";

  /*
   * license types
   */
  public static final String BASIC = "Basic";
  public static final String STANDARD = "Standard";
  public static final String PROFESSIONAL = "Professional";
  public static final String ENTERPRISE = "Enterprise";

  /*
   * license terms
   */
  public static final String LICENSE_TERM_ANNUAL = "Annual";
  public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
  public static final String LICENSE_TERM_EVALUATION = "Evaluation";
  public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
  public static final String LICENSE_TERM_ACADEMIC = "Academic";


  public static final String COMMENT = "Comment";

  public static final String SIGNATURE = "Signature";

  public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";

  public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";

  public static final String NEVER_EXPIRES = "Never";

  public static final String SERVER_USE_ALLOWED = "Allowed";

  public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";



  public static final String VALIDATION = "Validation";

  public static final String VALID = "Valid";

  public static final String INVALID = "Invalid";

  public static final String EXPIRED = "Expired";

  public static final String ABOUT_TO_EXPIRE = "About to Expire";

  /**
   * Field name to Integer index; the only source of valid names for setField and
   * getFieldValue(String).
   */
  private static HashMap FIELD_INDEX = new HashMap();

  private static String[] FIELD_NAMES = new String[DEFAULT_FIELD_COUNT];

  /**
   * Indices must be unique and below DEFAULT_FIELD_COUNT; FIELD_NAMES is rebuilt as the inverse of
   * FIELD_INDEX.
   */
  static
  {
    FIELD_INDEX.put(SOFTWARE, new Integer(0));
    FIELD_INDEX.put(LICENSE_TERM, new Integer(1));
    FIELD_INDEX.put(LICENSEE, new Integer(2));
    FIELD_INDEX.put(LICENSED_UNIT_COUNT, new Integer(3));
    FIELD_INDEX.put(EXPIRATION_DATE, new Integer(4));
    FIELD_INDEX.put(SUPPORT_EXPIRATION_DATE, new Integer(5));
    FIELD_INDEX.put(COMMENT, new Integer(6));

    for(Iterator it = FIELD_INDEX.keySet().iterator();(it != null) && it.hasNext();)
    {
      String s = (String)it.next();
      int i = ((Integer)FIELD_INDEX.get(s)).intValue();
      FIELD_NAMES [i] = s;
    }
  }

  /**
   * Bounds the loops of getLicenseData, toString and equals; fieldValues is sized once from the
   * initial value.
   */
  private int fieldCount = DEFAULT_FIELD_COUNT;

  private String[] fieldValues = new String[fieldCount];

  private HashMap restrictions = new HashMap(); //String,String

  /**
   * Kept apart from the fields: not part of getLicenseData, toString or equals.
   */
  private String signature = null;

  /**
   * Set by LicenseReader on the licenses it accepted after their signature was verified.
   */
  boolean verified = false;

  /**
   * Default constructor.<p>
   *
   * Use getLicenseData() method to get the data that can be signed.
   *
   * @see #getLicenseData()
   */
  public License()
  {
    // do nothing
  }

  /**
   * Creates a copy of this object with its own field values and restrictions.
   */
  public Object clone() throws CloneNotSupportedException
  {
    License copy = (License)super.clone();
    // super.clone would share the array and map; copying them keeps setField and setRestriction on
    // the copy from changing this object. Strings are immutable, so shallow copies suffice.
    copy.fieldValues = (String[])this.fieldValues.clone();
    copy.restrictions = (HashMap)this.restrictions.clone();
    return copy;
  }
  /**
   * Returns the data that can be signed.
   */
  public String getLicenseData()
  {
    // One "name=value" line per set field and restriction, unset fields omitted, each ending in
    // "\n". Sorting makes the text independent of HashMap order: Software "A" and term "Annual"
    // give "License Term=Annual\nSoftware=A\n".
    ArrayList lst = new ArrayList();
    String s = "";
    for(int i=0; i<fieldCount; i++)
    {
      if(fieldValues[i] != null)
        lst.add(FIELD_NAMES[i] + "=" + fieldValues[i]);
    }

    for(Iterator it = restrictions.keySet().iterator();(it != null) && it.hasNext();)
    {
      String name = (String)it.next();
      lst.add(name + "=" + restrictions.get(name));
    }

    // String order is by UTF-16 code unit, so uppercase sorts before lowercase.
    Collections.sort(lst,new StringComparator());
    for(int i=0;i<lst.size();i++)
    {
      s += lst.get(i)+"\n";
    }

    return s;
  }

  /**
   * Gives visual string of the <tt>License</tt> object.
   */
  public String toString( )
  {
    String s = "";
    for(int i=0; i<fieldCount; i++)
    {
      if(fieldValues[i] != null)
        s += FIELD_NAMES[i] + ": " + fieldValues[i] + "\n";
    }
    // Unlike getLicenseData, restrictions appear here in HashMap order.
    for(Iterator it = restrictions.keySet().iterator();(it != null) && it.hasNext();)
    {
      String name = (String)it.next();
      s += name + ": " + restrictions.get(name) + "\n";
    }
    return s;
  }

  /**
   * Gets the number of information fields.
   *
   * @return the number of information fields.
   */
  public int getFieldCount()
  {
    return fieldCount;
  }

  /**
   * Sets the number of information fields.
   */
  public void setFieldCount(int count)
  {
    // Count must stay at most DEFAULT_FIELD_COUNT; a larger value makes the field loops index past
    // both arrays.
    fieldCount = count;
  }

  /**
   * Gets the name of the field specified by the index.
   *
   * @return the name of the field specified by the index.
   */
  public String getFieldName(int index)
  {
    // Index must be 0 to DEFAULT_FIELD_COUNT - 1.
    return FIELD_NAMES[index];
  }

  /**
   * Gets the value of the field specified by the index.
   *
   * @return the value of the field specified by the index.
   */
  public String getFieldValue(int index)
  {
    return fieldValues[index];
  }

  /**
   * Gets the value of the field specified by the name.
   *
   * @return the value of the field specified by the name.
   */
  public String getFieldValue(String FIELD_NAME)
  {
    // A name not in FIELD_INDEX gives index -1 and an ArrayIndexOutOfBoundsException.
    return fieldValues[indexOfField(FIELD_NAME)];
  }

  /**
   * Sets the value of a field specified by the field name.
   */
  public void setField(String FIELD_NAME, String value)
  {
    // Unknown names throw the same way instead of adding a field.
    fieldValues[indexOfField(FIELD_NAME)] = value;
  }

  /**
   * Returns -1 for unknown names; callers index with it directly.
   */
  private int indexOfField(String FIELD_NAME)
  {
    return
      FIELD_INDEX.containsKey(FIELD_NAME) ?
      ((Integer)FIELD_INDEX.get(FIELD_NAME)).intValue() :
      -1;
  }

  /**
   * Gets the software description of the license.
   *
   * @return a <tt>String</tt> object representing the software description of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getSoftware()
  {
    return getFieldValue(SOFTWARE);
  }

  /**
   * Sets the software description of the license.
   */
  public void setSoftware(String software)
  {
    setField(SOFTWARE,software);
  }

  /**
   * Gets the license term of the license.
   *
   * @return a <tt>String</tt> object representing the license term of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getLicenseTerm()
  {
    return getFieldValue(LICENSE_TERM);
  }

  /**
   * Sets the license term of the license.
   */
  public void setLicenseTerm(String licenseTerm)
  {
    setField(LICENSE_TERM,licenseTerm);
  }

  /**
   * Gets the licensee of the license.
   *
   * @return a <tt>String</tt> object representing the licensee of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getLicensee()
  {
    return getFieldValue(LICENSEE);
  }

  /**
   * Sets the licensee of the license.
   */
  public void setLicensee(String licensee)
  {
    setField(LICENSEE,licensee);
  }

  /**
   * Gets the number of users value of the license.
   *
   * @return a <tt>String</tt> object representing the number of users value of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getLicensedUnitCount()
  {
    return getFieldValue(LICENSED_UNIT_COUNT);
  }

  /**
   * Sets the number of users value of the license.
   */
  public void setLicensedUnitCount(String licensedUnitCount)
  {
    setField(LICENSED_UNIT_COUNT,licensedUnitCount);
  }

  /**
   * Gets the expiration date of the license.
   *
   * @return a <tt>String</tt> object representing the expiration date of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getExpirationDate()
  {
    return getFieldValue(EXPIRATION_DATE);
  }

  /**
   * Sets the expiration date of the license.
   */
  public void setExpirationDate(String expirationDate)
  {
    setField(EXPIRATION_DATE,expirationDate);
  }

  /**
   * Gets the support expiration date of the license.
   *
   * @return a <tt>String</tt> object representing the support expiration date of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getSupportExpirationDate()
  {
    return getFieldValue(SUPPORT_EXPIRATION_DATE);
  }

  /**
   * Sets the support expiration date of the license.
   */
  public void setSupportExpirationDate(String supportExpirationDate)
  {
    setField(SUPPORT_EXPIRATION_DATE,supportExpirationDate);
  }

  /**
   * Gets the signature of the license.
   *
   * @return a <tt>String</tt> object representing the signature of the license, or
   * <code>null</code> if the field was not set.
   */
  public String getSignature()
  {
    return signature;
  }

  /**
   * Sets the signature of the license.
   */
  public void setSignature(String signature)
  {
    this.signature = signature;
  }

  /**
   * Sets the value of a restriction specified by the restriction name.
   */
  public void setRestriction(String RESTRICTION_NAME,String value)
  {
    restrictions.put(RESTRICTION_NAME,value);
  }

  /**
   * Gets the names of the restrictions.
   */
  public Set getRestrictionNames()
  {
    // Live key set of the map; removing from it removes the restriction.
    return restrictions.keySet();
  }

  /**
   * Gets the value of a restriction specified by the restriction name.
   */
  public String getRestriction(String RESTRICTION_NAME)
  {
    return (String)restrictions.get(RESTRICTION_NAME);
  }

  /**
   * Gives visual string of restrictions.
   */
  public String getRestrictions()
  {
    String s = "";
    for(Iterator it = restrictions.keySet().iterator();(it != null) && it.hasNext();)
    {
      String name = (String)it.next();
      s += name + ": " + restrictions.get(name) + " \n";
    }
    return s;
  }

  /**
   * Determines whether this object equals to another.<br>
   *
   * Two <tt>License</tt> objects count as equal, if contain exactly the
   * same values of fields and restrictions.
   *
   * @param   obj   an object representation of the license.
   * @return  <code>true</code> if this <tt>License</tt> objects equals to an other
   *   <tt>License</tt> object; <code>false</code> otherwise.
   */
  public boolean equals(Object obj)
  {
    if(obj == null || !(obj instanceof License) )
      return false;
    License license = (License) obj;
    // The signature is not compared.
    if( fieldCount != license.getFieldCount() )
      return false;
    for(int i=0; i<fieldCount; i++)
    {
      // Only fields set on this object are compared; a null here matches any value on the other.
      if(fieldValues[i] != null && !fieldValues[i].equals(license.getFieldValue(i)) )
        return false;
    }

    // With equal sizes, matching every value of this map also means the key sets are the same.
    if( restrictions.keySet().size() != license.getRestrictionNames().size() )
      return false;
    for(Iterator it = restrictions.keySet().iterator();(it != null) && it.hasNext();)
    {
      String name = (String)it.next();
      if(!restrictions.get(name).equals(license.getRestriction(name)) )
        return false;
    }
    return true;
  }

  /**
   * Null safe string comparison.
   *
   * @param s1 a string.
   * @param s2 a string.
   * @return a negative integer, zero, or a positive integer as the
   *   first argument is less than, equal to, or greater than the second.
   *
   * @see java.lang.String#compareTo(String)
   */
  private static int compareNullSafe(String s1, String s2)
  {
    if (s1 == null)
    {
      // null sorts before any string; two nulls are equal.
      return s2 == null ? 0 : -1;
    }
    if (s2 == null)
    {
      return 1;
    }
    return s1.compareTo(s2);
  }

  /**
   * Natural sort order of string values.
   *
   * @param v1 a string.
   * @param v2 a string.
   * @return a negative integer, zero, or a positive integer as the
   *   first argument is less than, equal to, or greater than the second.
   *
   * @see java.lang.String#compareTo(String)
   */
  static int compareValues(String v1, String v2)
  {
    return compareNullSafe(v1, v2);
  }

  /**
   * Orders getLicenseData lines; it casts, so every element must be a String or null.
   */
  private class StringComparator implements Comparator {
    public int compare(Object o1, Object o2)
    {
      return compareValues((String) o1,(String) o2);
    }
  }

}
