/*
 * Empty abstract direct subtype of RootModel, so it inherits Cloneable.
 */
package app.model;

public abstract class Model03 extends RootModel {
}
