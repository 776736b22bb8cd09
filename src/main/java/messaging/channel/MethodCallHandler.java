/*
 * Takes a decoded method call and a result through which to answer it.
 */
package messaging.channel;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
