/*
 * Empty abstract direct subtype of RootModel, inheriting Cloneable and nothing else.
 */
package app.model;

public abstract class Model26 extends RootModel {
}
