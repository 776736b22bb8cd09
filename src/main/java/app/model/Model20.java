/*
 * Empty abstract type under Model37, which extends RootModel directly.
 */
package app.model;

public abstract class Model20 extends Model37 {
}
