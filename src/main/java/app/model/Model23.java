/*
 * Empty abstract type under Model39, adding no fields or methods.
 */
package app.model;

public abstract class Model23 extends Model39 {
}
