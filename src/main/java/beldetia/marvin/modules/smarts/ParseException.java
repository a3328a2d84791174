package beldetia.marvin.modules.smarts;

/**
 * This exception class is used by smarts parser.
 */
public
class ParseException extends Exception {
    /**
     * Constructor used to create this object with tokenImage and expectedTokenSequences.
     * @param currentTokenVal
     * @param expectedTokenSequencesVal
     * @param tokenImageVal
     */
    public
    ParseException(Token currentTokenVal,
            int[][] expectedTokenSequencesVal,
            String[] tokenImageVal
            )
    {
	    // Passing an empty message is fine because getMessage builds the text from the token
	    // fields whenever specialConstructor is true.
	    super("");
	    specialConstructor = true;
	    currentToken = currentTokenVal;
	    expectedTokenSequences = expectedTokenSequencesVal;
	    tokenImage = tokenImageVal;
    }

    /** Constructor without message. */
    public
    ParseException() {
	    super();
	    specialConstructor = false;
    }

    /** Constructor with message. */
    public
    ParseException(String message) {
	    super(message);
	    specialConstructor = false;
    }

    /**
     * <p>This method has the standard behavior when this object has been
     * created using the standard constructors.  Otherwise, it uses
     * "currentToken" and "expectedTokenSequences" to generate a parse
     * error message and returns it.  If this object has been created
     * due to a parse error, and you do not catch it (it gets thrown
     * from the parser), then this method is called during the printing
     * of the final stack trace, and hence the correct error message
     * gets displayed.
     */
    public String getMessage() {
	    // The standard constructors leave the token fields null, so only the superclass message
	    // can be used here.
	    if (!specialConstructor) {
	        return super.getMessage();
	    }
	    String expected = "";
	    // maxSize is the length of the longest expected sequence, and that many input tokens are
	    // echoed. For example, sequences of lengths 1 and 3 echo up to 3 tokens.
	    int maxSize = 0;
	    for (int i = 0; i < expectedTokenSequences.length; i++) {
	        if (maxSize < expectedTokenSequences[i].length) {
		        maxSize = expectedTokenSequences[i].length;
	        }
	        for (int j = 0; j < expectedTokenSequences[i].length; j++) {
		        expected += tokenImage[expectedTokenSequences[i][j]] + " ";
	        }
	        // A sequence whose last ordinal is not 0 gets "..." appended. Each inner array must be
	        // non-empty, or this index is -1.
	        if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
		        expected += "...";
	        }
	        expected += eol + "    ";
	    }
	    String retval = "Encountered \"";
	    // currentToken.next must not be null: it is the first token that failed to parse.
	    Token tok = currentToken.next;
	    for (int i = 0; i < maxSize; i++) {
	        if (i != 0) retval += " ";
	        // A kind 0 token ends the echo, so its image is printed once and the loop stops early.
	        if (tok.kind == 0) {
		        retval += tokenImage[0];
		        break;
	        }
	        retval += add_escapes(tok.image);
	        tok = tok.next;
	    }
	    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
	    retval += "." + eol;
	    // A single expected sequence gets the singular heading. Any other count, including zero,
	    // gets "one of".
	    if (expectedTokenSequences.length == 1) {
	        retval += "Was expecting:" + eol + "    ";
	    } else {
	        retval += "Was expecting one of:" + eol + "    ";
	    }
	    retval += expected;
	    return retval;
    }

    /**
     * This variable determines which constructor was used to create
     * this object and thereby affects the semantics of the
     * "getMessage" method (see below).
     */
    protected boolean specialConstructor;

    /**
     * This is the last token that has been consumed successfully.  If
     * this object has been created due to a parse error, the token
     * followng this token will (therefore) be the first error token.
     */
    public Token currentToken;

    /**
     * Each entry in this array is an array of integers.  Each array
     * of integers represents a sequence of tokens (by their ordinal
     * values) that is expected at this point of the parse.
     */
    public int[][] expectedTokenSequences;

    /**
     * This is a reference to the "tokenImage" array of the generated
     * parser within which the parse error occurred.  This array is
     * defined in the generated ...Constants interface.
     */
    public String[] tokenImage;

   /**
    * The end of line string for this machine.
    */
    protected String eol = System.getProperty("line.separator", "\n");

     /**
      * Used to convert raw characters to their escaped version
      * when these raw version cannot be used as part of an ASCII
      * string literal.
      */
    protected String add_escapes(String str) {
	    StringBuffer retval = new StringBuffer();
	    char ch;
	    for (int i = 0; i < str.length(); i++) {
	        switch (str.charAt(i)) {
	            // NUL characters are dropped rather than escaped.
	            case 0: continue;
	            case '\b': retval.append("\\b"); continue;
	            case '\t': retval.append("\\t"); continue;
	            case '\n': retval.append("\\n"); continue;
	            case '\f': retval.append("\\f"); continue;
	            case '\r': retval.append("\\r"); continue;
	            case '\"': retval.append("\\\""); continue;
	            case '\'': retval.append("\\\'"); continue;
	            case '\\': retval.append("\\\\"); continue;
	            default:
		            if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            		    String s = "0000" + Integer.toString(ch, 16);
		                retval.append("\\u" + s.substring(s.length() - 4, s.length()));
		            } else {
            		    retval.append(ch);
	        	    }
	                continue;
	        }
	    }
	    return retval.toString();
    }

}
