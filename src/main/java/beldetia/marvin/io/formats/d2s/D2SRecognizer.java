/*
 * Drops the "d2s" candidate from a RecognizerList when the input does not look like plain text.
 * Each line passed to tryToRecognize is scanned for control characters and added to running counts
 * of all characters, letters and whitespace. The candidate is removed once the totals so far fall
 * short of the text thresholds.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.ByteVector;
import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

import org.apache.tika.Tika;

public class D2SRecognizer extends Recognizer {
    private String formatName;

    public D2SRecognizer(String formatName) { this.formatName = formatName; }


    ByteVector buffer = new ByteVector();

    /**
     * These counts build up over every line of one recognizer instance and are never reset.
     */
    int charTotal, letterCount, whitespaceCount;

    @Override
    public void tryToRecognize(String line, int pos, RecognizerList al)
    {
        final int len = line.length();
        for (int i = len; --i >= 0;)
        {
            char c = line.charAt(i);
            // A single control character anywhere removes the candidate at once, before the ratio
            // test.
            if (Character.getType(c) == Character.CONTROL)
            {
                al.remove("d2s");
                return;
            }

            ++charTotal;
            if (Character.isLetter(c)) ++letterCount;
            if (Character.isWhitespace(c)) ++whitespaceCount;
        }

        if (isNotText())
                {
                    al.remove("d2s");
        }
    }

    private boolean isNotText() {
        // Fewer than half letters fails: 100 characters with 40 letters gives 40 < 50.
        if (letterCount < charTotal /2) return true;
        // Whitespace must reach a twentieth of the total: 100 characters with 4 whitespace gives 4
        // < 5. Below 20 characters the integer division gives 0, so this test cannot fail.
        if (whitespaceCount < charTotal / 20) return true;
        return false;
    }



    private enum Result { Recognized, Failed, NeedsMore }

    private Result detectMimeType() {
        Tika tika = new Tika();
        String mimeType = tika.detect(buffer.toArray());
        logger.fine("Currently recognized mime type: " + mimeType);
        if (mimeType == null) return Result.Failed;

        // maybe can still change
        return Result.NeedsMore;
    }


    private static final Logger logger = LoggingUtil.getLogger(D2SRecognizer.class);

}
