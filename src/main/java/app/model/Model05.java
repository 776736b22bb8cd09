/*
 * Empty abstract type under Model42, which extends RootModel directly.
 */
package app.model;

public abstract class Model05 extends Model42 {
}
