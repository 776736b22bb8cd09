/*
 * Empty abstract type under Model30, which extends RootModel directly.
 */
package app.model;

public abstract class Model62 extends Model30 {
}
