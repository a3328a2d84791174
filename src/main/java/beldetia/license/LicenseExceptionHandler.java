/*
 * Builds the text shown to users when a license check fails, using one shared instance whose three
 * fields record where the license was looked for, whether it was read and whether it had expired.
 * Callers set those fields through the setters, then call generateMessage, which picks a problem
 * line from the two flags and adds the product name, the license path and the contact text. The
 * two getLicenseExceptionMessage variants ignore that state and return fixed text.
 */
package beldetia.license;

public class LicenseExceptionHandler {
    
    static final String noLicenseFileMessage = "No license file found";
    static final String licenseExpiredMessage = "License is expired";
    static final String noValidLicenseMessage = "No valid license has been found";
    static final String evaluationModeMessage = "The product will run in Evaluation Mode.";
    static final String contactSalesMessage = 
        "Please contact sales@vendor.example to obtain the corresponding license.\n" +
        "Students and academic researchers are entitled of free use\n" + 
        "through our Academic Package, for more information\n" +
        "please visit: http://www.vendor.example/acpack_conditions.html";
    static final String contactSalesHtmlMessage =
        "Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> " +
        "to obtain the corresponding license.<br>\n" +
        "Students and academic researchers are entitled of free use through our " +
        "Academic Package, for more information\n" +
        "please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";
    static final String disableDialogHtmlMessage =
        "To disable this dialog please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> " +
        "to obtain the corresponding license.<br>\n" +
        "Students and academic researchers are entitled of free use through our " +
        "Academic Package, for more information\n" +
        "please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";
    
    
    /**
     * Stays empty until setLicensePath is called, so describeLicensePath then yields a bare
     * "License path: " line.
     */
    private String licensePath= "";
    /**
     * Both flags start false, so before any setter call getProblemMessage reports that no license
     * file was found.
     */
    private boolean licenseRead= false;
    private boolean licenseExpired= false;
    
  
    
    /** Protected constructor; use {@link #getInstance()}. */
    protected LicenseExceptionHandler() {
    }
    
    /**
      * Retrieves the <code>LicenseExceptionHandler</code> singleton instance.
      */
    public static LicenseExceptionHandler getInstance() {
        // The holder class is initialized only when first touched here, so the instance is built
        // lazily, and JVM class initialization makes that creation happen once even across
        // threads.
        return SingletonHolder.instance;
    }
    
    public void setLicensePath(String licensePath) {
        this.licensePath=licensePath;
    }
    
    public void setLicenseRead(boolean licenseRead) {
        this.licenseRead=licenseRead;
    }
    
    public String generateMessage(String productName) {        
        // Example: with the license read, not expired, and product "X", the text begins "No valid
        // license has been found.\nProduct name: X\nLicense path: ...\n" and ends with the contact
        // text; a null product name appends the word null.
        StringBuilder message= new StringBuilder();
        message.append(getProblemMessage()).append(".\n");
        message.append("Product name: ").append(productName).append("\n");
        message.append(describeLicensePath());
        message.append(contactSalesMessage);
        return message.toString();
    }
    
    public void setLicenseExpired(boolean licenseExpired) {
        this.licenseExpired=licenseExpired;
    }
    
    public String getProblemMessage() {
        // The read flag is tested first, so an expired flag left true counts only when a license
        // was read; otherwise the missing-file message wins.
        if (!licenseRead) {
            return noLicenseFileMessage;
        }
        else {
            if (licenseExpired) {
                return licenseExpiredMessage;
            }
            else {
                return noValidLicenseMessage;
            }
        }
    }    

    private String describeLicensePath() {
        return "License path: "+licensePath+"\n";
    }
    
    
    /** 
     * Returns the default message regarding missing license.
     */
    public String getLicenseExceptionMessage() {
        return "No valid license has been found.\n"+
            "Please contact sales@vendor.example to obtain the corresponding license.\n" +
            "Students and academic researchers are entitled of free use\n" + 
            "through our Academic Package, for more information\n" +
            "please visit: http://www.vendor.example/acpack_conditions.html";
        
    }
    
    /** 
     * Returns the default message regarding a concrete product's missing license.
     */
    public String getLicenseExceptionMessage(String productName) {
        // String concatenation turns a null productName into the word null inside the sentence.
        return "No valid license has been found for "+productName+".\n"+
            "Please contact sales@vendor.example to obtain the corresponding license.\n" +
            "Students and academic researchers are entitled of free use\n" + 
            "through our Academic Package, for more information\n" +
            "please visit: http://www.vendor.example/acpack_conditions.html";
    }
    
	/**
	 * Inner static class to hold the singleton instance.
	 */
	private static class SingletonHolder {
	    private static final LicenseExceptionHandler instance = new LicenseExceptionHandler();
	}
}
