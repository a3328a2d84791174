/*
 * Builds messages for license processing failures from an integer type code and an optional
 * license location. The two type-based constructors go through buildMessage, which picks a fixed
 * sentence for the code and then lets appendDetail end it with a full stop or with ": " and the
 * location; the String constructor keeps its text unchanged.
 */
package beldetia.license;

public class LicenseProcessingException extends Exception {
    
    public final static int XML_FORMING_EXCEPTION= 1;
    public final static int IO_EXCEPTION= 2;
    public final static int BAD_LOCATION_EXCEPTION= 3;
    public final static int NO_CRYPTOGRAPHY_ALG_EXCEPTION= 4;
    
    private final static String xmlMalformedMessage= "The license is not a well-formed xml";
    private final static String processingProblemMessage= "License processing problem occured";
    private final static String readingProblemMessage= "License reading problem occured";
    private final static String notFoundMessage= "License is not found";
    private final static String cryptoUnavailableMessage= "Fatal error - required java cryptography algorithm is not available.";
    
    
    public LicenseProcessingException(int type,Exception ex) {
        super(buildMessage(type,ex,null));
    }
    
    public LicenseProcessingException(int type,Exception ex,String licenseLocation) {
        super(buildMessage(type,ex,licenseLocation));
    }
    
    public LicenseProcessingException(String detail) {
        super(detail);
    }
    
    /**
     * Example: type 3 with location "a.xml" gives "License is not found: a.xml"; an unknown code
     * such as 0 with no location gives "License processing problem occured.".
     */
    private static String buildMessage(int type,Exception ex,String licenseLocation) {
        StringBuffer buffer= new StringBuffer();
        switch (type) {
            case XML_FORMING_EXCEPTION:
                buffer.append(xmlMalformedMessage);
                break;
            case IO_EXCEPTION:
                buffer.append(readingProblemMessage);
                break;
            case BAD_LOCATION_EXCEPTION:
                buffer.append(notFoundMessage);
                break;
            case NO_CRYPTOGRAPHY_ALG_EXCEPTION:
                buffer.append(cryptoUnavailableMessage);
                break;
            default:
                buffer.append(processingProblemMessage);
                break;
        }
        appendDetail(buffer,licenseLocation);
        return buffer.toString();
    }
    
    private static void appendDetail(StringBuffer buffer,String licenseLocation) {
        // A null location ends the sentence with a period; an empty one still takes the colon
        // branch, leaving a trailing ": ".
        if (licenseLocation==null) {
            buffer.append(".");
        }
        else {
            buffer.append(": ").append(licenseLocation);
        }
    }
}
