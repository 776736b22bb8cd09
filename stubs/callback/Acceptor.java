/*
 * Stand-in for the App Center SDK's consumer of a future's value, as AppCenterProvider uses it.
 */
package callback;

public interface Acceptor {
    void accept(Object value);
}
