package beldetia.marvin.util;

/**
 * Two-letter codes name the atom attributes read under the "VMN_" prefix. The int masks select bit
 * fields of one attribute value.
 */
public class VMNAttribute
{
	//Atom attributes property names for manual convertation
	public static final String CarbonRing = "CR";

	public static final String Peptide = "DL";

	public static final String Polymer = "PA";

	public static final String DeuteriumTritium = "DT";

	public static final String AbnormalMass = "AM";

	public static final String AbnormalValence = "AV";

	public static final String Multiplier = "MU";

	public static final String Numerotation = "NU";

	public static final String Position = "SP";

	public static final int CR_MON = 0x2000;	//Monocyclic ring
	public static final int CR_FU = 0x1000;	//Fused ring
	public static final int CR_LO = 0x0400;	//Long chain
	public static final int CR_MID = 0x0200;	//Medium chain
	public static final int CR_HI = 0x0100;	//Short chain
	public static final int CR_UNS = 0x0020;	//Unsaturated ring or chain
	public static final int CR_SAT = 0x0010;	//Saturated ring or chain
	public static final int CR_BRA = 0x0002;	//Branched carbon chain
	public static final int CR_STR = 0x0001;	//Straight carbon chain

	public static final int DL_DL = 0x0001;
	public static final int DL_L = 0x0002;
	public static final int DL_D = 0x0004;

	public static final int PA_MC = 0x0010;
	public static final int PA_XL = 0x0008;
	public static final int PA_EG = 0x0004;
	public static final int PA_DE = 0x0002;
	public static final int PA_GM = 0x0001;

	/**
	 * Deuterium count is in the low byte and tritium count in the next byte. Example: 0x0302 gives
	 * 2 deuterium and 3 tritium.
	 */
	public static final int DT_DEU = 0x00FF;
	public static final int DT_TRI = 0xFF00;

	/**
	 * Minimum is in the bits above the low four and maximum in the low four. Example: 0x0025 gives
	 * 2 and 5.
	 */
	public static final int MU_MIN = 0xFFF0;
	public static final int MU_MAX = 0x000F;

}
