/*
 * Empty abstract direct subtype of RootModel, Cloneable through inheritance.
 */
package app.model;

public abstract class Model65 extends RootModel {
}
