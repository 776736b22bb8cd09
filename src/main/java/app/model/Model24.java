/*
 * Empty abstract type under Model39, a sibling of Model23 and Model25.
 */
package app.model;

public abstract class Model24 extends Model39 {
}
