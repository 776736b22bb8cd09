package messaging.channel;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import org.json.JSONException;

/**
 * If this throws a RuntimeException, ChannelAdapter sends the caller an error reply.
 */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws IOException, CertificateEncodingException, JSONException;
}
