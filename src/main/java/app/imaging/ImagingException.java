/*
 * Checked exception built from either a message text or a wrapped cause.
 */
package app.imaging;

public final class ImagingException extends Exception {
    public ImagingException(String message) {
        super(message);
    }

    public ImagingException(Throwable exception) {
        super(exception);
    }
}
