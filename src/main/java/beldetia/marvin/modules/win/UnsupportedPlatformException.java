package beldetia.marvin.modules.win;

import java.io.IOException;

/**
 * Thrown when a native library is asked for on a platform it does not support.
 */
public class UnsupportedPlatformException extends IOException {

    public UnsupportedPlatformException(String message) {
        super(message);
    }
}
