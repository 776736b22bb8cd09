/*
 * Empty abstract type under Model39 with no members of its own.
 */
package app.model;

public abstract class Model25 extends Model39 {
}
