/*
 * Empty abstract direct subtype of RootModel; Model68 extends it.
 */
package app.model;

public abstract class Model63 extends RootModel {
}
