/*
 * Empty abstract direct subtype of RootModel, inheriting its Cloneable marking.
 */
package app.model;

public abstract class Model09 extends RootModel {
}
