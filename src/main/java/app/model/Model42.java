/*
 * Empty abstract direct subtype of RootModel; Model05 extends it.
 */
package app.model;

public abstract class Model42 extends RootModel {
}
