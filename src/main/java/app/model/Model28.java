/*
 * Empty abstract type under Model37, one level below RootModel's child.
 */
package app.model;

public abstract class Model28 extends Model37 {
}
