/*
 * Describes one selectable option: its name, an optional inverse name, a type code from parseType
 * (BOOL or NONNEGATIVE_REAL), a description, and three lists of other option names. Values are set
 * only in the constructor. The three lists are copied on the way in and again on every getter
 * call, so changes to a caller's array never reach the stored ones.
 */
package beldetia.marvin.util;

public class OptionDescriptor
{
	public static final int BOOL = 0;
	public static final int NONNEGATIVE_REAL = 1;

	private String name;
	private String inverseName;
	private int type;
	private String description;
	private String[] optionsToDisable;
	private String[] optionsToEnable;
	private String[] optionsToDeselect;

	public OptionDescriptor(String name, String inverseName, int type,
			String description, String[] optionsToDisable,
			String[] optionsToEnable, String[] optionsToDeselect)
	{
		this.name = name;
		this.inverseName = inverseName;
		this.type = type;
		this.description = description;

		// A null list is stored as an empty array, so the getters never return null.
		if (optionsToDisable != null)
		{
			int nd = optionsToDisable.length;
			String[] od = new String[nd];
			System.arraycopy(optionsToDisable, 0, od, 0, nd);
			this.optionsToDisable = od;
		}
		else
		{
			this.optionsToDisable = new String[0];
		}

		if (optionsToEnable != null)
		{
			int ne = optionsToEnable.length;
			String[] oe = new String[ne];
			System.arraycopy(optionsToEnable, 0, oe, 0, ne);
			this.optionsToEnable = oe;
		}
		else
		{
			this.optionsToEnable = new String[0];
		}

		if (optionsToDeselect != null)
		{
			int nd = optionsToDeselect.length;
			String[] od = new String[nd];
			System.arraycopy(optionsToDeselect, 0, od, 0, nd);
			this.optionsToDeselect = od;
		}
		else
		{
			this.optionsToDeselect = new String[0];
		}
	}

	public String getName()
	{
		return name;
	}

	public String getInverseName()
	{
		return inverseName;
	}

	public boolean isDefaultSelected()
	{
		// An option counts as selected by default exactly when it has an inverse name.
		return inverseName != null;
	}

	public int getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public String[] getOptionsToDisable()
	{
		int n = optionsToDisable.length;
		String[] o = new String[n];
		System.arraycopy(optionsToDisable, 0, o, 0, n);
		return o;
	}

	public String[] getOptionsToEnable()
	{
		int n = optionsToEnable.length;
		String[] o = new String[n];
		System.arraycopy(optionsToEnable, 0, o, 0, n);
		return o;
	}

	public String[] getOptionsToDeselect()
	{
		int n = optionsToDeselect.length;
		String[] o = new String[n];
		System.arraycopy(optionsToDeselect, 0, o, 0, n);
		return o;
	}

	public static int parseType(String s)
	{
		// Type names match ignoring case; any other string throws IllegalArgumentException.
		if (s.equalsIgnoreCase("BOOL"))
			return BOOL;
		else if (s.equalsIgnoreCase("NONNEGATIVE_REAL"))
			return NONNEGATIVE_REAL;
		else
			throw new IllegalArgumentException("Unknown option type \"" + s +
					"\"");
	}

	public String toString()
	{
		// Object.toString gives the fully qualified class name, '@' and a hex hash code;
		// everything up to the last '.' is dropped, giving OptionDescriptor@<hash>[name/inverse].
		String cls = super.toString();
		int k = cls.lastIndexOf('.');
		StringBuffer buf = new StringBuffer(k >= 0 ? cls.substring(k + 1) : cls);
		buf.append('[');
		buf.append(getName());
		if (inverseName != null)
		{
			buf.append("/");
			buf.append(inverseName);
		}
		buf.append(']');
		return buf.toString();
	}
}
