/*
 * Empty abstract type under Model39 with nothing of its own.
 */
package app.model;

public abstract class Model66 extends Model39 {
}
