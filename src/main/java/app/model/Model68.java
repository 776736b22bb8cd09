/*
 * Empty abstract type under Model63, which extends RootModel directly.
 */
package app.model;

public abstract class Model68 extends Model63 {
}
