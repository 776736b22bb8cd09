/*
 * Empty abstract direct subtype of RootModel, inheriting only Cloneable.
 */
package app.model;

public abstract class Model53 extends RootModel {
}
