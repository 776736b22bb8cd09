/*
 * Stand-in for the App Center SDK's process-wide state, as AppCenterProvider uses it inline: one
 * instance, created on first use. No App Center SDK runs here.
 */
package core;

public class SharedState {
    public static SharedState instance;

    public SharedState(int kind) {
    }
}
