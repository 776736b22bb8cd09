/*
 * Receives a call's outcome: success with a value, an error with code, message and details, or
 * notImplemented.
 */
package messaging.channel;

public interface MethodResult {
    void notImplemented();

    void error(String code, String message, Object details);

    void success(Object result);
}
