/*
 * Empty abstract direct subtype of RootModel; concrete subclasses supply all behavior.
 */
package app.model;

public abstract class Model08 extends RootModel {
}
