/*
 * Stand-in for the App Center SDK's typed event property (a name and a string value), as
 * AppCenterProvider fills it.
 */
package event;

public class TypedProperty {
    public String name;
    public String value;
}
