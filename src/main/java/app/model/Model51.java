/*
 * Empty abstract direct subtype of RootModel declaring no methods.
 */
package app.model;

public abstract class Model51 extends RootModel {
}
