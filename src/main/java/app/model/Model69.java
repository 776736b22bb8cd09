/*
 * Empty abstract direct subtype of RootModel adding no state.
 */
package app.model;

public abstract class Model69 extends RootModel {
}
