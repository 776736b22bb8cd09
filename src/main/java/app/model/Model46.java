/*
 * Empty abstract direct subtype of RootModel; Model44 extends it.
 */
package app.model;

public abstract class Model46 extends RootModel {
}
