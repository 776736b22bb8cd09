/*
 * Stand-in for the App Center SDK's event channel, as AppCenterProvider uses it inline: one
 * instance, created on first use. No events leave the app here.
 */
package dispatch;

public class EventSink {
    public static EventSink instance;
}
