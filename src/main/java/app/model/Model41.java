/*
 * Empty abstract direct subtype of RootModel, Cloneable via inheritance only.
 */
package app.model;

public abstract class Model41 extends RootModel {
}
