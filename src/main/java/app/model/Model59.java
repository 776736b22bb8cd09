/*
 * Empty abstract direct subtype of RootModel; concrete subclasses carry the data.
 */
package app.model;

public abstract class Model59 extends RootModel {
}
