/*
 * Empty abstract type under Model46, which extends RootModel directly.
 */
package app.model;

public abstract class Model44 extends Model46 {
}
