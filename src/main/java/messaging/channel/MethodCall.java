package messaging.channel;

import java.util.Map;

/**
 * One call on a channel: the method's name and its arguments, a Map when the caller names them.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(Object arguments, String method) {
        this.arguments = arguments;
        this.method = method;
    }

    /**
     * The named argument, or null when it is missing or the arguments are no Map.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
