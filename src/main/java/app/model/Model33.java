/*
 * Empty abstract type under Model39, adding nothing to that parent.
 */
package app.model;

public abstract class Model33 extends Model39 {
}
