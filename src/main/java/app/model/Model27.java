/*
 * Empty abstract direct subtype of RootModel; it declares no state.
 */
package app.model;

public abstract class Model27 extends RootModel {
}
