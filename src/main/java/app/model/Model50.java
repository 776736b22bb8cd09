/*
 * Empty abstract direct subtype of RootModel; it holds no state.
 */
package app.model;

public abstract class Model50 extends RootModel {
}
