/*
 * Empty abstract direct subtype of RootModel, Cloneable through its parent.
 */
package app.model;

public abstract class Model14 extends RootModel {
}
