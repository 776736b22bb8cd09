/*
 * Empty abstract direct subtype of RootModel with no methods.
 */
package app.model;

public abstract class Model70 extends RootModel {
}
