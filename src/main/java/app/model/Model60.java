/*
 * Empty abstract direct subtype of RootModel with an empty body.
 */
package app.model;

public abstract class Model60 extends RootModel {
}
