/*
 * Empty abstract type under Model10, reaching RootModel through Model35.
 */
package app.model;

public abstract class Model67 extends Model10 {
}
