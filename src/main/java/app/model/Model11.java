/*
 * Empty abstract type under Model35, alongside Model10 at that level.
 */
package app.model;

public abstract class Model11 extends Model35 {
}
