package beldetia.marvin.io;

public class MRecordParseException extends Exception {

    private MRecordReader.Position position;


    public MRecordParseException(MRecordReader.Position position,
                                 String msg) {

        super(msg);
        this.position = position;
    }


    /**
     * Creates exception with custom error message and a cause exception.
     */
    public MRecordParseException(MRecordReader.Position position,
                                 String msg, Throwable e) {

        super(msg);
        this.position = position;
        // The cause is attached after construction because only the message goes through the
        // superclass constructor.
        initCause(e);
    }


    /**
     * Creates exception from a cause exception, using its message.
     */
    public MRecordParseException(MRecordReader.Position position,
                                 Throwable e) {

        // e must not be null, since its message becomes this exception's message.
        super(e.getMessage());
        this.position = position;
        initCause(e);
    }


    /**
     * Returns the position, where the error was detected.
     */
    public MRecordReader.Position getPosition() {
        return position;
    }
}
