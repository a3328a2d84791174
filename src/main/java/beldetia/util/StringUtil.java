package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utils
 */
public class StringUtil {
    
    private static final char[] hex =  {'0','1','2','3','4','5','6','7','8','9',
                                        'a','b','c','d','e','f'};
    
    private final static Pattern INTEGER_PARSER_PATTERN = Pattern.compile("(?<=[^0-9])*([0-9])+(?=[^0-9])*");
    
    private final static Pattern CONTAINS_ONLY_NUMBER_PATTERN = Pattern.compile("[0-9]+");
    
    private final static Pattern URL_MATCHING_PATTERN = Pattern.compile("^www[^ ]*\\.[^ ]*\\.[^ ]*");
    
    
    private static final String DEFAULT_SEPARATOR = ";";

    private static final SecureRandom KEY_RANDOM = new SecureRandom();

    
    /**
     * Splits strings, similar to the next methods in java.util.StringTokenizer.
     * All tokens will be trimmed.
     *
     * @param str input string
     * @param delimeters string containing the delimeters
     * @return an array with the resulting parts
     *
     * @see java.util.StringTokenizer
     * @see java.lang.String#trim
     */
    public static String[] split(String str, String delimeters) {
        if (str == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(str, delimeters);
        String[] words = new String[st.countTokens()];
        for (int i = 0; i < words.length; i++) {
            words[i] = st.nextToken().trim();
        }
        return words;
    }

    /**
     * Converts a one-line string into a multiline by introducing new lines
     * when it detects that it exceeds a maximum length.
     * The original separator chars are kept in the new string.
     */
    public static String convertToMultiLine(String oneLine, String separators, int maxLength) {
        return convertToMultiLine(oneLine, separators, "\n", maxLength);
    }

    /**
     * Converts a one line string into a multi-line string inserting separator 
     * string when maximum line length is exceeded.
     * The original separator chars are kept in the new string. 
     * @param oneLine the string to be splitted into multiple lines
     * @param separators the chars after which the multi-line conversion is possible
     * @param separator the final line separator string
     * @param maxLength the maximum number of chars which should be on the lines
     * @return the new string containing multiple lines
     * @see #convertToMultiLine(String oneLine, String separator, int maxLength)
     */
    public static String convertToMultiLine(String oneLine, String separators, String separator, int maxLength) {

        StringTokenizer tokens = new StringTokenizer(oneLine, separators, true);
        StringBuffer multiLine = new StringBuffer();
        // when tokens.length > 1 it expects that separator is only one character
        StringBuffer lineBuffer = new StringBuffer();

        while (tokens.hasMoreTokens()) {
            String piece = tokens.nextToken();
            // lineBuffer.length() > 0 to prevent a 0 length line at the start of the new string!!!
            if (piece.length() > 1 && lineBuffer.length() > 0 && lineBuffer.length() + piece.length() > maxLength) {
                multiLine.append(lineBuffer.toString());
                multiLine.append(separator);
                lineBuffer = new StringBuffer();
            }
            lineBuffer.append(piece);
        }
        multiLine.append(lineBuffer.toString());
        return new String(multiLine);
    }    
    
    /**
     * This should replace {@link String#replaceFirst(java.lang.String, java.lang.String) }.
     * 
     * @param str - target
     * @param regex - regexp
     * @param replacement - string to replace first occurrence
     * @return  {@code str} with the first match of {@code regex} replaced by
     *          the {@code replacement}
     */
    @Deprecated
    public static String replaceFirst(String str, String regex, String replacement) {
        return str.replaceFirst(regex, replacement);
    }
    
    @Deprecated
    public static String replaceAll(String str, String regex, String replacement) {
        return str.replaceAll(regex, replacement);
    }
    
    /**
     * @param str - target
     * @param target - literal string to be replaced
     * @param replacement - string to replace every occurrence
     * @return  {@code str} with every occurrence of {@code target} replaced by
     *          the {@code replacement}
     */
    @Deprecated
    public static String replaceString(String str, String target, String replacement) {
        return str.replace(target, replacement);
    }

    
    public static int[] parseInts(String str) throws NumberFormatException {
        Matcher m = INTEGER_PARSER_PATTERN.matcher(str);
        ArrayList<String> tokens = new ArrayList<String>();

        while (m.find()) {
            tokens.add(m.group());
        }

        int[] result = new int[tokens.size()];
        int i = 0;
        
        for (String token : tokens) {
            result[i++] = Integer.parseInt(token);
        }
        
        return result;   
    }
    
    public static String convertToUNIXStyle(String str) {
        //"\r\n" -> "\n"
        return str.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
    }
    
    /**
     * skips the non-delimeter letters and delimeters till the nth token skipBy define.
     *
     * @param str the string
     * @param delimeters the delimeters
     * @param start from where to start the skipping
     * @param skipBy how many token to skip
     * @return the position of the string after the newly skipped tokens
     */
    public static int skipDelimiters(String str, String delimeters, int start, int skipBy) {
        int tokenCount = 0;

        boolean prevIsIdx = start < str.length() && delimeters.indexOf(str.charAt(start)) != -1;

        for (int j = start; j < str.length(); j++) {
            if (delimeters.indexOf(str.charAt(j)) != -1) {
                prevIsIdx = true;
            }
            else {
                if (prevIsIdx == true) {
                    prevIsIdx = false;
                    tokenCount++;
                    if (tokenCount >= skipBy) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }
    
    
    /**
     * Encrypts the parameter and returns with a String.
     * 
     * @param str the string to encrypt
     * @return a string representation of the encrypted string
     */
    public static String encrypt(String str) {
        StringBuffer ret = new StringBuffer("$CxCr$");

        // random bytes used for key
        byte[] key = new byte[20];

        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (32 + KEY_RANDOM.nextInt(95));
        }

        byte[] bytes = null;

        try {
            bytes = str.getBytes("ASCII");
        }
        catch(UnsupportedEncodingException ex) {
            throw new AssertionError("ASCII encoding is unknown");
        }

        int len = bytes.length;
        byte[] eBytes = new byte[len];

        for (int i = 0; i < len; i++) {
            eBytes[i] = (byte) (32 + (bytes[i] + key[i % key.length] - 32) % 96);
        }

        try {
            ret.append(new String(key, "ASCII"));
            ret.append(new String(eBytes, "ASCII"));
        }
        catch(UnsupportedEncodingException ex) {
            throw new AssertionError("ASCII encoding is unknown");
        }

        ret.append("$CxCr$");

        return ret.toString();
    }

    /**
     * Generate a MD5 hashcode string from a string.
     * @param str the string to hash
     * @return md5 hash of the string as a hexa codes
     */
    public static String getMD5String(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException ex) {
            throw new AssertionError("MD5 algorithm is unknown");
        }
        
        byte[] bytes = new byte[0];
        
        try {
            bytes = str.getBytes("ASCII");
        }
        catch(UnsupportedEncodingException ex) {
            throw new AssertionError("ASCII encoding is unknown");
        }
        
        return bytesToHexString(md.digest(bytes));
        
    }
    
    /**
     * Tokenizes string such as {@link StringTokenizer}.
     *
     * @deprecated use java String.split from JDK1.4
     * @param str the string to tokenizers
     * @param tokenizers the tokenizers (substrings marking the parts splitting point, can contain more chars forming
     *                   the complete tokenizer string (like =&gt)
     * @return the list with string pieces in the same order and number as in the parsed string
     */
    @Deprecated
    public static final ArrayList<String> tokenize(String str, String tokenizers) {
        return new ArrayList<String>(Arrays.asList(str.split(tokenizers)));
    }
    
    public static final String bytesToHexString(byte b[]) {
        final int length = b.length;
        StringBuilder hexBytes = new StringBuilder( length * 2 );
        for( int index = 0; index < length; index++ ) {
            int h_b = ( b[index] >>> 4 ) & 0x0F;
            hexBytes.append( hex[h_b] );
            h_b = b[index] & 0x0F;
            hexBytes.append( hex[h_b] );
        }
        return hexBytes.toString();
    }
    
    /**
     * Joins the elements of the array with the given separator.
     */
    public static final String arrayToString(int[] a, String sep) {
        return arrayToString(a, 0, sep);
    }
    
    /**
     * Joins the elements of the array, each increased by {@code bias},
     * with the given separator.
     */
    public static final String arrayToString(int[] a, int bias, String sep) {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                ret.append(sep);
            }
            ret.append(a[i] + bias);
        }
        return new String(ret);
    }
    
    public static final boolean isBlank(String str) {
    	return isNullOrEmpty(str) || str.trim().isEmpty();
    }
    
    public static final boolean isNullOrEmpty(String str) {
    	return str==null || str.isEmpty();
    }
    
    /**
     * Appends {@code newLength} "0" elements to a copy of the
     * {@code namepartsForResidue} array. It creates a new array.
     * @param namepartsForResidue the array to extend
     * @param newLength the number of "0" elements to append
     * @return the new, extended array
     */
    public static String[] fillWithZeros(String[] namepartsForResidue, int newLength) {
        String[] newNameParts = new String[namepartsForResidue.length+newLength];
        
        System.arraycopy(namepartsForResidue, 0, newNameParts,0,namepartsForResidue.length);
        
        for (int i = namepartsForResidue.length;i<newNameParts.length;i++) {
            newNameParts[i] = "0";
        }
        return newNameParts;
    }
    
    /*
     * Common version numbers have the syntax <major>.<minor>.<micro>.<patch>
     * The fields contain 0's by default, hence 1.1.0.0 means the same as 1.1
     */
    public static int compareVersions(String ver1, String ver2) {
        if (ver1 == null) {
            return ver2 == null ? 0 : -1;
        }
        if (ver2 == null) {
            return 1;
        }
        int[] dots1 = parseInts(ver1);
        int[] dots2 = parseInts(ver2);
        int i = 0;
        
        while (i < dots1.length || i < dots2.length) {
            int dot1 = 0;
            
            if (i < dots1.length) {
                dot1 = dots1[i];
            }
            
            int dot2 = 0;
            
            if (i < dots2.length) {
                dot2 = dots2[i];
            }
            
            if (dot1 < dot2) {
                return -1;
            }
            if (dot1 > dot2) {
                return 1;
            }
            i++;
        }
        return 0;
    }
    
    public static String reverseSubscript(String strIn) {
    	if(Character.isLowerCase(strIn.charAt(0))) {
    		return strIn;
    	}
        StringBuffer tempStr = new StringBuffer();
        int offset = 1;
        while (offset<strIn.length()+1) {
           Character actor = strIn.charAt(strIn.length()-offset);
            if (Character.isDigit(actor) || Character.isLowerCase(actor)) {
                StringBuffer subscript = new StringBuffer();
                while((Character.isDigit(actor) || Character.isLowerCase(actor)) && offset< strIn.length()) {
                    subscript.append(strIn.charAt(strIn.length()-offset++));
                    actor = strIn.charAt(strIn.length()-offset);
                }
                tempStr.append(strIn.charAt(strIn.length()-offset++));
                tempStr.append(subscript.reverse().toString());
           } else { //not a part of subscript
        	   tempStr.append(strIn.charAt(strIn.length()-offset++));
           }
        }
        return tempStr.toString();
    }
    
    public static boolean isNumeric(String strToCheck) {
        return CONTAINS_ONLY_NUMBER_PATTERN.matcher(strToCheck).matches();
    }
    
    public static boolean isURL(String str) {
        try {
            URL url = new URL(str);
            return true;
        } catch (MalformedURLException ex) {
            Matcher m = URL_MATCHING_PATTERN.matcher(str);
            return m.matches();
        }
    }
    
    public static String toSeparatedValues(Iterable<?> dataholders) {
        return toSeparatedValues(dataholders, DEFAULT_SEPARATOR);
    }
    
    public static String toSeparatedValues(Iterator<?> dataholders) {
        return toSeparatedValues(dataholders, DEFAULT_SEPARATOR);
    }
    
    public static String toSeparatedValues(Iterable<?> dataholders, String separator) {
        return toSeparatedValues(dataholders.iterator(), separator);
    }
    
    public static String toSeparatedValues(Iterator<?> dataholders, String separator) {
        StringBuilder sb = new StringBuilder();
        while (dataholders.hasNext()) {
            sb.append(dataholders.next().toString());
            sb.append(separator);
        }
        sb.setLength( sb.length() > 0 ? sb.length()-separator.length() : 0);
        return sb.toString();
    }
    
    public static String toSeparatedValues(Collection<? extends Map.Entry<?, ?>> dataholders, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> actDataHolder : dataholders) {
            sb.append(actDataHolder.getValue().toString());
            sb.append(separator);
        }
        
        sb.setLength( sb.length() > 0 ? sb.length()-separator.length() : 0);
        return sb.toString();
    }
    
    public static String toSeparatedValues(Collection<? extends Map.Entry<?, ?>> dataholders) {
        return toSeparatedValues(dataholders, DEFAULT_SEPARATOR);
    }
    
    private static final boolean isCaseSwitchingCorrectInJava = checkCaseSwitchingCorrectness();
    
    /**
     * Checks version information of java and returns true if the used java 
     * will correctly change the case of Unicode characters
     * @return true if the running java changes the case of Unicode characters correctly
     */
	private static boolean checkCaseSwitchingCorrectness() {
        String versionnr = System.getProperty("java.version");
        if(versionnr.startsWith("1.6") || versionnr.startsWith("1.7")) {
            return false;
        }
        if(versionnr.startsWith("1.8")) {
            //check for >= 20
            int updateVersion = Integer.parseInt(versionnr.substring(versionnr.indexOf("_")+1).replaceAll("[^0-9]",""));
            return updateVersion>=20;
        }
        
        //check if the version is >1.8
        String majorVersion = versionnr.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1");
        if (Double.parseDouble(majorVersion) > 1.8) {
            return true;
        }
        
        return false;
    };
    
    private static final String LOWERCASE_DOTTED_I = "i";
    private static final String LOWERCASE_DOTTED_I_WITH_DOT = "i\u0307"; // contains U+0307 COMBINING DOT ABOVE
    private static final String LOWERCASE_DOTTLESS_I = "\u0131";
    private static final String LOWERCASE_DOTLESS_I_WITH_DOT = "\u0131\u0307";
    private static final String LOWERCASE_DOTTED_I_WITH_DOUBLE_DOT = "i\u0307\u0307";
    
    private static final List<String> DOTTLESS_I_COUNTRIES = Arrays.asList(new String[]{"TR", "LT", "AZ"});    
    private static final List<String>  LANGUAGES_WITH_DOTLESS_I = Arrays.asList(new String[] {"tur","lit","aze"});      
    
    private static final Pattern LOWERCASE_DOTTED_I_WITH_DOT_PATTERN = Pattern.compile(LOWERCASE_DOTTED_I_WITH_DOT);
    private static final Pattern LOWERCASE_DOTTED_I_PATTERN = Pattern.compile(LOWERCASE_DOTTED_I + "(?!\u0307)");
    private static final Pattern LOWERCASE_DOTLESS_I_WITH_DOT_PATTERN = Pattern.compile(LOWERCASE_DOTLESS_I_WITH_DOT);
    private static final Pattern LOWERCASE_DOTLESS_I_PATTERN = Pattern.compile(LOWERCASE_DOTTLESS_I + "(?!\u0307)");    
    
    private static final String UPPERCASE_DOTTED_I = "\u0130";
    private static final String UPPERCASE_DOTLESS_I_WITH_DOT = "I\u0307";
    private static final String UPPERCASE_DOTTED_I_WITH_DOT = "\u0130\u0307";      
    private static final String UPPERCASE_DOTTLESS_I = "I";
    private static final Pattern UPPERCASE_DOTTED_I_PATTERN = Pattern.compile(UPPERCASE_DOTTED_I + "(?!\u0307)");
    private static final Pattern UPPERCASE_DOTLESS_I_PATTERN = Pattern.compile(UPPERCASE_DOTTLESS_I + "(?!\u0307)");
    private static final Pattern UPPERCASE_DOTLESS_I_WITH_DOT_PATTERN = Pattern.compile(UPPERCASE_DOTLESS_I_WITH_DOT);
    private static final Pattern UPPERCASE_DOTTED_I_WITH_DOT_PATTERN = Pattern.compile(UPPERCASE_DOTTED_I_WITH_DOT);
        
    public static String toLowerCase(String toConvert) {
        if(isCaseSwitchingCorrectInJava) { //no tricky tricks are needed
            return toConvert.toLowerCase();
        }
       
        if(DOTTLESS_I_COUNTRIES.contains(Locale.getDefault().getCountry()) && 
                LANGUAGES_WITH_DOTLESS_I.contains(Locale.getDefault().getISO3Language())) { //the default locale uses dotless i
            
            String firstStep = UPPERCASE_DOTLESS_I_PATTERN.matcher(toConvert).replaceAll(LOWERCASE_DOTTLESS_I);
            String secondStep = UPPERCASE_DOTTED_I_PATTERN.matcher(firstStep).replaceAll(LOWERCASE_DOTTED_I);
            String thirdStep = UPPERCASE_DOTLESS_I_WITH_DOT_PATTERN.matcher(secondStep).replaceAll(LOWERCASE_DOTTED_I);
            String fourthStep = UPPERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(thirdStep).replaceAll(LOWERCASE_DOTTED_I_WITH_DOT);
            return fourthStep.toLowerCase();
        }
        
        String firstStep = UPPERCASE_DOTTED_I_PATTERN.matcher(toConvert).replaceAll(LOWERCASE_DOTTED_I_WITH_DOT);
        String secondStep = UPPERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(firstStep).replaceAll(LOWERCASE_DOTTED_I_WITH_DOUBLE_DOT);
        return secondStep.toLowerCase();
    }
        
	public static String toUpperCase(String toConvert) {
        if(isCaseSwitchingCorrectInJava) { //no tricky tricks are needed
           return toConvert.toUpperCase();
       }
           
       if(DOTTLESS_I_COUNTRIES.contains(Locale.getDefault().getCountry()) && 
               LANGUAGES_WITH_DOTLESS_I.contains(Locale.getDefault().getISO3Language())) { //the default locale uses dotless i
           String firstStep = LOWERCASE_DOTTED_I_PATTERN.matcher(toConvert).replaceAll(UPPERCASE_DOTTED_I);
           String secondStep = LOWERCASE_DOTLESS_I_PATTERN.matcher(firstStep).replaceAll(UPPERCASE_DOTTLESS_I);
           String thirdStep = LOWERCASE_DOTLESS_I_WITH_DOT_PATTERN.matcher(secondStep).replaceAll(UPPERCASE_DOTLESS_I_WITH_DOT);
           String fourthStep = LOWERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(thirdStep).replaceAll(UPPERCASE_DOTTED_I_WITH_DOT);
           return fourthStep.toUpperCase();
        }
                   
        return toConvert.toUpperCase();                  
    }
}
